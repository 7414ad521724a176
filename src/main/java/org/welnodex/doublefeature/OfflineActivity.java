/*
 * Shows a downloads screen that lists movies copied in from the device picker, movies queued
 * through DownloadManager, and a choice for the movie named in the launching intent: a direct
 * download, a helper site in a WebView, or a notice. Copy and save jobs run on background threads.
 * The static fields importing, task and importResult carry their state across activity instances,
 * and each job reports to whichever instance is visible through the weak reference, or leaves its
 * message for onStart. showLibrary rebuilds the screen after each change, openPlayer and
 * Provider.open replace it, and back returns from either.
 */
package org.welnodex.doublefeature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class OfflineActivity extends Activity {
    private static final String SITE = CinemaActivity.BASE;
    /**
     * Static so a job's callback can reach the currently started instance after recreation; weak
     * so this reference alone does not keep a finished activity in memory.
     */
    private static WeakReference<OfflineActivity> visible = new WeakReference<>(null);
    /**
     * Shared by all instances and touched only on the main thread: importing blocks a second job,
     * task is the progress text, importResult holds a message that finished while no instance was
     * visible.
     */
    private static boolean importing;
    private static String importResult, task;
    private DownloadManager manager; private SharedPreferences library;
    /**
     * playing is -1 unless a DownloadManager item plays; a non-null player means the player screen
     * is showing rather than the list.
     */
    private LinearLayout list; private VideoView player; private long playing = -1; private String playingImport;
    private WebView service;
    /**
     * offering prevents a second save dialog while one is open.
     */
    private Uri source; private String title, room, seat; private boolean offering;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        library = getSharedPreferences("offline_movies", MODE_PRIVATE);
        // Missing extras become empty strings, so an empty source makes showLibrary skip the
        // download choice.
        source = Uri.parse(extra("source"));
        title = extra("title");
        room = extra("room");
        seat = extra("seat");
        showLibrary();
        // An imported movie takes priority over a download id when restoring, and both resume at
        // the saved position.
        if (saved != null && saved.containsKey("import")) playImport(saved.getString("import"), saved.getInt("position"));
        else if (saved != null && saved.containsKey("playing")) play(saved.getLong("playing"), saved.getInt("position"));
    }

    @Override protected void onStart() {
        super.onStart();
        visible = new WeakReference<>(this);
        // Rebuilds the list on return so download statuses are fresh, but never over an open
        // player or web page.
        if (player == null && service == null) showLibrary();
        // Shows, once, the result of a job that finished while no instance was started.
        if (importResult != null) { message(importResult); importResult = null; }
    }

    @Override protected void onStop() {
        // Clears only while it still refers to this instance, so a newer instance that registered
        // itself is kept.
        if (visible.get() == this) visible.clear();
        super.onStop();
    }

    private void pick() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
        // 72 is the request code checked in onActivityResult.
        try { startActivityForResult(picker, 72); }
        catch (ActivityNotFoundException ignored) { message("This device has no file picker for videos."); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other requests, cancels, empty results and any pick made while a job is already
        // running.
        if (code != 72 || result != RESULT_OK || data == null || data.getData() == null || importing) return;
        Uri uri = data.getData();
        if (!"content".equals(uri.getScheme())) { message("Select a video from the device picker."); return; }
        // Set before showLibrary so the list shows the progress label in place of the add button.
        importing = true;
        showLibrary();
        // The thread receives the application context, not the activity.
        Context app = getApplicationContext();
        new Thread(() -> {
            String done;
            try { done = LocalMovies.copy(app, uri); }
            catch (IOException e) { done = e.getMessage() == null ? "Could not copy the movie." : e.getMessage(); }
            catch (RuntimeException ignored) { done = "Could not read this video. Check the file and available storage."; }
            final String message = done;
            // The result is delivered on the main thread, and visible is read at that moment
            // because the starting instance may be gone.
            new Handler(Looper.getMainLooper()).post(() -> {
                importing = false;
                OfflineActivity current = visible.get();
                if (current == null) { importResult = message; return; }
                if (current.player == null && current.service == null) current.showLibrary();
                current.message(message);
            });
        }, "movie-import").start();
    }

    private void playImport(String name, int position) {
        // Accepts only 36-character names of hex digits and dashes, the form of the UUID names in
        // this class, before building a file path.
        if (name == null || !name.matches("[a-f0-9-]{36}")) return;
        File file = LocalMovies.movie(this, name);
        if (!file.isFile()) { message("This movie is missing."); showLibrary(); return; }
        playingImport = name;
        openPlayer(Uri.fromFile(file), position);
    }

    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }
    private boolean roomFile() {
        // The source must be exactly SITE/film/<room>/<36-char id> with room and seat in the same
        // form; Pattern.quote keeps the prefix's dots and slashes literal.
        return room.matches("[0-9a-f-]{36}") && seat.matches("[0-9a-f-]{36}") &&
                source.toString().matches(Pattern.quote(SITE + "/film/" + room + "/") + "[0-9a-f-]{36}");
    }
    private boolean downloadable() {
        String path = source.getPath();
        return roomFile() || ("https".equals(source.getScheme()) && source.getHost() != null && path != null &&
                path.matches("(?i).+\\.(mp4|webm|m4v|mov)"));
    }

    private void label(String text, int size) {
        TextView line = new TextView(this);
        // Sizes of 20 and up are headings: white, bold, tighter spacing; smaller text is grey.
        line.setTextColor(size >= 20 ? Color.WHITE : 0xffbdbdc6);
        if (size >= 20) { line.setTypeface(Typeface.DEFAULT_BOLD); line.setLetterSpacing(-.035f); }
        // 8 density-independent pixels converted to pixels for the current screen.
        int gap = Math.round(8 * getResources().getDisplayMetrics().density);
        line.setPadding(0, gap, 0, gap); line.setTextSize(size); line.setText(text); list.addView(line);
    }
    private void button(String text, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(text);
        button.setOnClickListener(value -> action.run());
        // Styling is chosen from the label: "Add from device" gets inverted colors, labels
        // starting "Remove " get red text, all others white on dark.
        boolean primary = text.equals("Add from device");
        Screen.skin(button, primary ? 0xff08080a : text.startsWith("Remove ") ? 0xffff9797
                : 0xffffffff, primary ? 0xffffffff : 0xff202024, 14, 15);
        int gap = Math.round(8 * getResources().getDisplayMetrics().density); button.setMinHeight(6 * gap);
        button.setPadding(2 * gap, gap, 2 * gap, gap);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = gap;
        list.addView(button, params);
    }

    private void showLibrary() {
        // Every call replaces the content view, so player state is reset; player == null then
        // means the list is showing.
        playing = -1; playingImport = null; player = null;
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xff08080a);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(18 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding); scroll.addView(list); setContentView(scroll);
        label("Downloads", 30);
        // During a save, task supplies the progress text; during an import it is null and the
        // default copy text appears.
        if (importing) label(task == null ? "Copying movie to Downloads\u2026" : task, 16);
        else button("Add from device", this::pick);
        File[] imports = LocalMovies.list(this);
        for (File file : imports) {
            String name = LocalMovies.title(file);
            button("Play " + name, () -> playImport(file.getName(), 0));
            button("Remove " + name, () -> new AlertDialog.Builder(this)
                    .setMessage("Remove this app\u2019s copy of " + name + "?")
                    .setNegativeButton("Keep", null)
                    .setPositiveButton("Remove", (dialog, which) -> {
                        // Rebuilds the list only when removal succeeded.
                        try { LocalMovies.remove(file); showLibrary(); }
                        catch (IOException ignored) { message("Could not remove the movie."); }
                    }).show());
        }
        // Download choices appear only for an intent source and only while no job runs.
        if (!importing && !source.toString().isEmpty()) {
            String page = Provider.publicPage(source.toString());
            // Saved copies are named by a UUID derived from the public page, or the source when there is none.
            String exact = UUID.nameUUIDFromBytes((page == null ? source.toString() : page)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            String legacy = sourceKey();
            // Checked in order: already saved, direct download, helper-site page, then a notice.
            if (LocalMovies.movie(this, exact).exists() || library.contains(legacy)) label("Already in Downloads", 16);
            else if (downloadable()) button("Download " + movieName(), () -> saveVideo(source.toString()));
            else if (page != null) {
                label(movieName(), 20);
                label("Your chosen site will receive this public player link. No room invite or seat key is sent. Some videos are streaming only.", 15);
                label(page, 14);
                // Keeps the returned WebView so back, offer and closeService know a page is open.
                button("Find video on Sitepeel", () -> service = Provider.open(this, true, page));
                button("Find video on SaveFrom", () -> service = Provider.open(this, false, page));
            }
            else label("No supported download link for this source.", 16);
        }
        List<Long> saved = new ArrayList<>();
        for (String key : library.getAll().keySet())
            if (key.startsWith("movie:")) saved.add(Long.valueOf(key.substring(6)));
        // Highest id first.
        Collections.sort(saved, Collections.reverseOrder());
        if (saved.isEmpty() && imports.length == 0)
            label("Saved movies will appear here for offline viewing.", 16);
        // Refreshing rebuilds the list, which queries each status again.
        if (!saved.isEmpty()) button("Refresh downloads", new Runnable() { @Override public void run() { showLibrary(); } });
        for (final long id : saved) {
            String name = library.getString("movie:" + id, "Movie");
            // A missing download gives -1 and falls into the unavailable label.
            int status = status(id);
            if (status == DownloadManager.STATUS_SUCCESSFUL)
                button("Play " + name, new Runnable() { @Override public void run() { play(id, 0); } });
            else label(name + " \u00b7 " + (status == DownloadManager.STATUS_RUNNING ? "Downloading" :
                    status == DownloadManager.STATUS_PENDING ? "Queued" :
                            status == DownloadManager.STATUS_PAUSED ? "Waiting to resume" : "Unavailable \u00b7 remove to download again"), 17);
            button("Remove " + name, new Runnable() { @Override public void run() { confirmRemove(id); } });
        }
    }
    private String sourceKey() {
        // A name-based UUID, so the same source string always yields the same key.
        return "source:" + UUID.nameUUIDFromBytes(source.toString().getBytes(StandardCharsets.UTF_8));
    }
    private String movieName() {
        return title.isEmpty() || "Room movie".equals(title) ?
                (roomFile() ? "Room movie" : source.getLastPathSegment()) : title;
    }
    private int status(long id) {
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        // -1 when the query gives no cursor or no row.
        if (cursor == null) return -1;
        try { return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1; }
        finally { cursor.close(); }
    }

    void offer(String url) {
        // Called from the Provider page; ignored while a dialog is open, with no page open, during
        // a job or while finishing.
        if (offering || service == null || importing || isFinishing()) return;
        offering = true;
        // The dismiss listener resets offering whether the user saves or cancels.
        new AlertDialog.Builder(this).setTitle("Save " + movieName() + "?")
                .setMessage("Save video from " + Uri.parse(url).getHost() + " privately in Double Feature? Check the preview and make sure you have permission to save it.")
                .setNegativeButton("Cancel", null).setPositiveButton("Save offline", (dialog, which) -> saveVideo(url))
                .setOnDismissListener(dialog -> offering = false).show();
    }

    private void closeService() {
        if (service == null) return;
        // Clears the field first so a repeated call returns early, and detaches the view before
        // destroying it.
        WebView old = service; service = null; old.stopLoading();
        ((ViewGroup) old.getParent()).removeView(old); old.destroy();
    }
    @Override protected void onDestroy() { closeService(); super.onDestroy(); }

    private void saveVideo(String url) {
        if (importing) return;
        // The public page, when there is one, is passed to fetch in place of the raw source.
        String page = Provider.publicPage(source.toString());
        String sourceId = page == null ? source.toString() : page;
        // The seat key is sent only when saving the room file itself, never for a URL found on a
        // helper site.
        String name = movieName(), seatKey = roomFile() && source.toString().equals(url) ? seat : null;
        Context app = getApplicationContext();
        // The page is closed and the job marked before rebuilding, so the list shows the task
        // text.
        closeService(); importing = true; task = "Saving " + name + "\u2026 Keep the app open.";
        showLibrary();
        new Thread(() -> {
            String done;
            try { done = LocalMovies.fetch(app, sourceId, name, url, seatKey); }
            catch (Exception ignored) { done = "Couldn\u2019t save a complete video. Check storage and connection or try another file."; }
            final String message = done;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Both flags are cleared on the main thread before the result is reported.
                importing = false; task = null; OfflineActivity current = visible.get();
                if (current == null) { importResult = message; return; }
                if (current.player == null && current.service == null) current.showLibrary();
                current.message(message);
            });
        }, "private-download").start();
    }

    private void confirmRemove(long id) {
        new AlertDialog.Builder(this).setMessage("Remove this download from this device?")
                .setNegativeButton("Keep", null)
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        manager.remove(id);
                        // Drops the title and any source: keys mapped to this id in one edit,
                        // applied together.
                        SharedPreferences.Editor next = library.edit().remove("movie:" + id);
                        for (String key : library.getAll().keySet())
                            if (key.startsWith("source:") && library.getLong(key, -1) == id) next.remove(key);
                        next.apply();
                        showLibrary();
                    }
                }).show();
    }
    private void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    private void play(long id, int position) {
        // Null when the download is not complete or its file cannot be found.
        Uri uri = manager.getUriForDownloadedFile(id);
        if (uri == null) { message("The saved movie could not be opened."); return; }
        playing = id;
        // Clears the import name so saved state records this download id instead.
        playingImport = null;
        openPlayer(uri, position);
    }
    private void openPlayer(Uri uri, int position) {
        player = new VideoView(this); FrameLayout surface = new FrameLayout(this);
        surface.setBackgroundColor(Color.BLACK);
        surface.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(surface); MediaController controls = new MediaController(this);
        player.setMediaController(controls);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer media, int type, int extra) {
                message("This device could not play the saved file.");
                showLibrary();
                // Returning true marks the error handled after the notice and return to the list.
                return true;
            }
        });
        // Seeks only for positive positions, so a fresh play starts at the beginning.
        player.setVideoURI(uri); player.requestFocus(); if (position > 0) player.seekTo(position); player.start();
    }

    @Override public void onBackPressed() {
        // Back closes a web page first, then the player, and only otherwise leaves the activity.
        if (service != null) { closeService(); showLibrary(); }
        else if (player != null) { player.stopPlayback(); showLibrary(); }
        else super.onBackPressed();
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (player != null) {
            // Saves the import name or download id plus position; nothing is saved from the list
            // screen.
            if (playingImport != null) state.putString("import", playingImport);
            else state.putLong("playing", playing);
            state.putInt("position", player.getCurrentPosition());
        }
    }
}
