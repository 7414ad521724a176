/*
 * Jobs 30-32 of JOBS.md: the update check and download against the test host's update site, and the
 * UpdateFile provider's rules.
 */
package org.welnodex.doublefeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.welnodex.doublefeature.HomeTest.assertShows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.welnodex.doublefeature.launcher.Launcher;

/**
 * Exercises the in-app update flow through a Launcher against the test host's update site, and
 * varies each outcome by editing the installed package's info in the package manager shadow.
 * installed() returns the live mutable PackageInfo, so a change made after start and before
 * openUpdates alters what the check compares against. The last test registers UpdateFile as a
 * content provider under the package's ".updates" authority and drives it through a
 * ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    final Launcher phone = new Launcher();
    final Context context = RuntimeEnvironment.getApplication();

    @After public void close() { phone.close(); }

    PackageInfo installed() { return Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()); }

    void openUpdates() throws Exception {
        phone.run("tap Menu");
        phone.run("tap Update app");
    }

    @Test public void newerVersionDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        phone.start("");
        openUpdates();
        // With the default installed info, a newer version is offered.
        assertShows(phone.screen(), "A newer version of Double Feature is available.", "[Download update]");
        phone.run("tap Download update");
        // Downloading first sends the user to the unknown-sources setting for this package.
        assertShows(phone.screen(), "Allow Double Feature to install its update, then return here.",
                "sent: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:org.welnodex.doublefeature.cinema");
        phone.run("allow");
        String screen = phone.screen();
        // After allow, the installer gets a content URI from the updates authority that names a
        // df-update- file.
        assertShows(screen, "Confirm the update in the Android installer.",
                "sent: android.intent.action.INSTALL_PACKAGE content://org.welnodex.doublefeature.cinema.updates/df-update-");
    }

    @Test public void sameVersionIsUpToDate() throws Exception {
        phone.start("");
        // Set to match the version the site serves, so the check reports up to date.
        installed().versionCode = 2;
        installed().versionName = "2.0";
        openUpdates();
        assertShows(phone.screen(), "Version 2.0 is up to date.", "[Check again]");
    }

    @Test public void updateSignedByAnotherKeyIsRefused() throws Exception {
        phone.start("");
        // A signature that differs from the update's signing key makes verification fail.
        installed().signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        openUpdates();
        phone.run("tap Download update");
        assertShows(phone.screen(), "Couldn’t download and verify this update.", "[Try again]");
    }

    @Test public void tamperedUpdateIsRefused() throws Exception {
        // The host directory comes from the host.dir system property, and the served package sits
        // there as update.apk.
        File served = new File(System.getProperty("host.dir"), "update.apk");
        byte[] original = Files.readAllBytes(served.toPath());
        byte[] tampered = original.clone();
        // One flipped bit in the middle is enough to fail verification.
        tampered[tampered.length / 2] ^= 1;
        phone.start("");
        openUpdates();
        try {
            Files.write(served.toPath(), tampered);
            phone.run("tap Download update");
        } finally {
            // The original file is restored even if the tap throws, so later tests download the
            // genuine package.
            Files.write(served.toPath(), original);
        }
        assertShows(phone.screen(), "Couldn’t download and verify this update.");
    }

    @Test public void updateFileServesOnlyUpdatePackagesReadOnly() throws Exception {
        Robolectric.setupContentProvider(UpdateFile.class, context.getPackageName() + ".updates");
        File apk = new File(context.getCacheDir(), "df-update-42.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        ContentResolver resolver = context.getContentResolver();
        // The URI comes from UpdateFile itself, so it names the cached file by its df-update- file
        // name.
        Uri uri = UpdateFile.uri(context, apk);
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            // The display name is fixed whatever the cached name is, and the size column reports
            // the 4 bytes written.
            assertEquals("Double Feature.apk", cursor.getString(0));
            assertEquals(4, cursor.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) { assertEquals(4, in.readAllBytes().length); }
        // Opening with write access is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        Uri base = Uri.parse("content://" + context.getPackageName() + ".updates");
        // Names not in the update form, and any nested path, are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.withAppendedPath(base, "notes.txt")));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.withAppendedPath(base, "a/df-update-42.apk")));
        // Insert and delete are unsupported.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}
