/*
 * Runs a self-update screen that fetches a small JSON release manifest from SITE and validates it.
 * If the manifest advertises a newer versionCode than the installed package, the screen downloads
 * that APK into the cache directory, hashing it on the way. The file is accepted only if its
 * SHA-256, package name, versionCode and signatures agree with the manifest and the installed app;
 * it is then handed to the system installer through the URI from UpdateFile.uri. Network work runs
 * on background threads and reports back through ui(). check must succeed before download, because
 * download reads the fields that check sets.
 */
package org.welnodex.doublefeature;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class Updates extends Activity {
    /**
     * Both the manifest path and the APK path are appended to this base, so every request goes to
     * this one host.
     */
    static final String SITE = "https://updates.example";

    private TextView status;
    private Button action;
    /**
     * Set only on the UI thread by check when a newer version exists, and read by download's
     * worker thread; until then digest and filename are null.
     */
    private int available;
    private String digest, filename;
    /**
     * Non-null only after an archive has passed every check in download; onActivityResult relies
     * on this before reinstalling.
     */
    private File ready;
    /**
     * Volatile because onDestroy writes it on the UI thread while download's worker reads it once
     * per chunk.
     */
    private volatile boolean stopped;

    /**
     * Lets another activity add an entry point that opens this screen.
     */
    public static void addButton(Activity activity, LinearLayout layout) {
        Button button = new Button(activity);
        button.setText("Update app");
        button.setAllCaps(false);
        button.setOnClickListener(v -> activity.startActivity(new Intent(activity, Updates.class)));
        layout.addView(button);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 this gives 48 px of padding, and buttons get a
        // minimum height of 96 px (48 dp).
        int px = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(px, px, px, px);
        TextView title = new TextView(this);
        title.setText("App updates");
        title.setTextSize(30);
        title.setTextColor(0xffffffff);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(-.035f);
        root.setBackgroundColor(0xff08080a);
        status = new TextView(this);
        action = new Button(this);
        action.setAllCaps(false);
        root.addView(title);
        root.addView(status);
        root.addView(action);
        Button back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(v -> finish());
        status.setTextColor(0xffbdbdc6);
        status.setPadding(0, px, 0, px);
        status.setTextSize(16);
        Screen.skin(action, 0xff08080a, 0xffffffff, 14, 15);
        action.setMinHeight(px * 2);
        Screen.skin(back, 0xffffffff, 0xff202024, 14, 15);
        back.setMinHeight(px * 2);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.topMargin = px / 2;
        root.addView(back, backParams);
        setContentView(root);
        // Nothing is restored from the Bundle, so a recreated screen always starts over with a
        // fresh check.
        check();
    }

    @Override protected void onDestroy() { stopped = true; super.onDestroy(); }

    /**
     * Hiding the button stops a second check or download from starting while a worker thread is
     * running.
     */
    private void busy(String text) { status.setText(text); action.setVisibility(View.GONE); }
    private void show(String text, String label, Runnable next) {
        status.setText(text); action.setText(label);
        action.setOnClickListener(v -> next.run()); action.setVisibility(View.VISIBLE); action.requestFocus();
    }
    /**
     * Posts the step to the UI thread and skips it if the activity was destroyed in the meantime.
     */
    private void ui(Runnable step) { runOnUiThread(() -> { if (!stopped) step.run(); }); }

    private HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SITE + path).openConnection();
        conn.setInstanceFollowRedirects(false); conn.setUseCaches(false);
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
        // With redirects turned off, a 3xx also fails here, so callers never follow content to
        // another location.
        if (conn.getResponseCode() != 200) { conn.disconnect(); throw new IOException(); }
        return conn;
    }

    /**
     * GET_SIGNATURES fills in signatures so they can be compared with those of the downloaded
     * archive.
     */
    private PackageInfo installed() throws Exception {
        return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    }

    private void check() {
        busy("Checking for an update…");
        new Thread(() -> {
            try {
                HttpURLConnection conn = connect("/android-release.json");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The release manifest is small; reject anything over 8 KiB.
                try (InputStream in = conn.getInputStream()) {
                    // The size is checked before writing: with 7,500 bytes buffered and a
                    // 1,024-byte read, 8,524 exceeds 8,192 and the read is rejected unwritten.
                    byte[] data = new byte[1024]; int read;
                    while ((read = in.read(data)) != -1)
                        if (body.size() + read > 8192) throw new IOException();
                        else body.write(data, 0, read);
                } finally { conn.disconnect(); }
                JSONObject manifest = new JSONObject(body.toString("UTF-8"));
                int code = manifest.getInt("versionCode");
                String sha = manifest.getString("sha256"), path = manifest.getString("path");
                // The hash must be 64 lowercase hex characters, the same form download builds, and
                // the path must be a single name like /Double-Feature-1.2.apk under SITE.
                if (code <= 0 || !sha.matches("[0-9a-f]{64}") || !path.matches("/Double-Feature-[0-9.]+[.]apk") ||
                    !getPackageName().equals(manifest.getString("package"))) throw new IOException();
                PackageInfo current = installed();
                ui(() -> {
                    // An equal versionCode counts as up to date; only a strictly greater one
                    // offers a download.
                    if (code <= current.versionCode) show("Version " + current.versionName + " is up to date.", "Check again", this::check);
                    else{ available = code; digest = sha; filename = path;
                        show("A newer version of Double Feature is available.", "Download update", this::download);}
                });
            } catch (Exception error) {
                // Malformed JSON, a missing key, a rejected field and a network error all end in
                // the same retry prompt.
                ui(() -> show("Couldn’t check for updates. Check your connection and try again.", "Retry", this::check));
            }
        }).start();
    }

    private void download() {
        busy("Downloading update…");
        new Thread(() -> {
            File apk = null;
            try {
                // createTempFile gives each attempt a unique name in the cache directory.
                apk = File.createTempFile("df-update-", ".apk", getCacheDir());
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                HttpURLConnection conn = connect(filename);
                long bytes = 0;
                // Stream to a temp file, hashing as we go; cap at 128 MiB.
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] data = new byte[32768]; int read;
                    while ((read = in.read(data)) != -1) {
                        bytes += read;
                        // The count is raised before writing, so an oversized chunk is never
                        // written. A destroyed activity aborts the loop, and the catch deletes the
                        // partial file.
                        if (stopped || bytes > 128L * 1024 * 1024) throw new IOException();
                        out.write(data, 0, read); hash.update(data, 0, read);
                    }
                } finally { conn.disconnect(); }
                StringBuilder actual = new StringBuilder();
                // Masking with 255 makes the byte unsigned, so byte -1 becomes "ff" rather than a
                // negative value, matching the manifest's lowercase form.
                for (byte b : hash.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
                // This returns null when the file cannot be parsed as a package, which the check
                // below rejects.
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo current = installed();
                // The archive must match the advertised hash and version, be newer, and be signed like this app.
                if (!digest.contentEquals(actual) || archive == null || !current.packageName.equals(archive.packageName) ||
                    archive.versionCode != available || archive.versionCode <= current.versionCode || archive.signatures == null ||
                    archive.signatures.length == 0 || !Arrays.equals(current.signatures, archive.signatures)) throw new IOException();
                // Clearing apk hands ownership to the UI step, so the catch block cannot delete a
                // verified file.
                File verified = apk; apk = null;
                // Uses runOnUiThread instead of ui() so a destroyed activity still deletes the
                // verified file rather than leaving it in the cache.
                runOnUiThread(() -> {
                    if (stopped) { verified.delete(); return; }
                    ready = verified; install();
                });
            } catch (Exception error) {
                if (apk != null) apk.delete();
                ui(() -> show("Couldn’t download and verify this update.", "Try again", this::check));
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    private void install() {
        try {
            // Without permission, the retry prompt is shown first, then the settings page opens;
            // request code 10 is matched in onActivityResult.
            if (!getPackageManager().canRequestPackageInstalls()) {
                show("Allow Double Feature to install its update, then return here.", "Continue installation", this::install);
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 10);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // The read grant lets the installer open the content URI.
            intent.setDataAndType(UpdateFile.uri(this, ready), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The prompt is set before launching, so a user who backs out of the installer can
            // reopen it.
            show("Confirm the update in the Android installer.", "Open installer", this::install);
            startActivity(intent);
        } catch (RuntimeException error) {
            show("The Android installer could not open on this device.", "Try again", this::install);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Installation resumes automatically only if permission has now been granted and a
        // verified file is waiting.
        if (request == 10 && ready != null
                && getPackageManager().canRequestPackageInstalls()) install();
    }
}
