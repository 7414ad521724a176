/*
 * Jobs 24-29 of JOBS.md: Downloads (OfflineActivity) through the launcher against the test host, and the
 * download rules that LocalMovies.fetch keeps.
 */
package org.welnodex.doublefeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.welnodex.doublefeature.HomeTest.assertShows;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.welnodex.doublefeature.launcher.Launcher;

/**
 * Each test drives Downloads through its own Launcher; some steps build activities or call
 * LocalMovies directly beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    final Launcher phone = new Launcher();
    /**
     * The application context, which the app under test shares, used for LocalMovies,
     * DownloadManager and preferences.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @After public void close() { phone.close(); }

    /** A file the person picks: an MP4 header, or plain text. */
    static File file(String name, boolean video) throws IOException {
        // Each file gets its own new temporary folder; a video body is 2048 bytes, its header
        // followed by zeros, while a plain one is only the short text.
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        byte[] body = new byte[2048];
        if (video) System.arraycopy(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, body, 0, 12);
        else body = "not a film".getBytes();
        Files.write(file.toPath(), body);
        return file;
    }

    /** Downloads, opened from a room with these extras. */
    void downloads(String source, String title, String room, String seat) throws Exception {
        // Starts the app first, then opens OfflineActivity straight on top with the room extras
        // and no request code, and settles as a command would.
        phone.start("");
        phone.open(new Intent(context, OfflineActivity.class).putExtra("source", source).putExtra("title", title).putExtra("room", room).putExtra("seat", seat), -1);
        phone.settle(300, 10000);
    }

    @Test public void addFromDeviceCopiesOnlyNewPlayableVideos() throws Exception {
        phone.start("");
        phone.run("tap Menu");
        phone.run("tap Downloads");
        phone.run("tap Add from device");
        // Add from device must start a document picker for a result, printed once as sent and left
        // waiting for pick.
        assertShows(phone.screen(), "sent: android.intent.action.OPEN_DOCUMENT video/*");
        File movie = file("holiday.mp4", true);
        phone.run("pick " + movie);
        assertShows(phone.screen(), "toast: holiday.mp4 is ready offline.", "[Play holiday.mp4]", "[Remove holiday.mp4]");
        phone.run("tap Add from device");
        // The same file picked again must be reported as already there rather than copied twice.
        phone.run("pick " + movie);
        assertShows(phone.screen(), "toast: holiday.mp4 is already in Downloads.");
        phone.run("tap Add from device");
        // A file whose body is the short text must be refused despite its .mp4 name.
        phone.run("pick " + file("notes.mp4", false));
        assertShows(phone.screen(), "toast: Choose a playable video file.");
        // Hands a file URI straight to the top activity with request code 72 and no picker
        // involved; the expected toast shows it is refused, and the screen is read without
        // settling.
        Shadows.shadowOf(phone.top()).callOnActivityResult(72, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movie)));
        assertShows(phone.screen(), "toast: Select a video from the device picker.");
    }

    @Test public void playKeepsPositionOnRotationAndRemoveAsksFirst() throws Exception {
        phone.start("");
        // Copies a file through PickedFiles directly, without the picker.
        LocalMovies.copy(context, org.welnodex.doublefeature.launcher.PickedFiles.add(file("trip.mp4", true)));
        // A separate activity outside the launcher's stack, so recreate can be called on it as on
        // a rotation.
        ActivityController<OfflineActivity> rotating = Robolectric.buildActivity(OfflineActivity.class).setup();
        Launcher.find(rotating.get().getWindow().getDecorView(), "Play trip.mp4").performClick();
        // Seeks to 5000 ms; after recreate, the new instance's first video must report the same
        // 5000 ms.
        firstVideo(rotating.get()).seekTo(5000);
        rotating.recreate();
        assertEquals(5000, firstVideo(rotating.get()).getCurrentPosition());
        // Destroyed before the launcher is used again, so only the launcher's activities remain.
        rotating.pause().stop().destroy();
        phone.run("tap Menu");
        phone.run("tap Downloads");
        phone.run("tap Play trip.mp4");
        assertShows(phone.screen(), "(video player)");
        // back from the playing video must return to the list, where Remove can be tapped.
        phone.run("back");
        phone.run("tap Remove trip.mp4");
        assertShows(phone.screen(), "Remove this app’s copy of trip.mp4?", "[Keep]", "[Remove]");
        // The exact match comes first, and find searches only the dialog while it shows, so this
        // taps the dialog's Remove button.
        phone.run("tap Remove");
        assertFalse(phone.screen().contains("trip.mp4"));
    }

    static VideoView firstVideo(Activity activity) {
        // The content's first child's first child when that is a VideoView, else null.
        android.view.View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof android.view.ViewGroup && ((android.view.ViewGroup) content).getChildAt(0) instanceof VideoView ? (VideoView) ((android.view.ViewGroup) content).getChildAt(0) : null;
    }

    @Test public void downloadFollowsRedirectsAndSendsTheSeatOnlyForTheRoomFile() throws Exception {
        downloads("https://media.example/go/night.mp4", "Night", "", "");
        phone.run("tap Download Night");
        // The download must end with the ready toast and the title marked Already in Downloads.
        assertShows(phone.screen(), "toast: Night is ready offline.", "Already in Downloads");
        // The launcher is closed before CinemaActivity is built on its own.
        phone.close();
        CinemaActivity app = Robolectric.buildActivity(CinemaActivity.class).setup().get();
        String host = UUID.randomUUID().toString();
        // Creates a two-seat room on the host at CinemaActivity.BASE with a random key and joins
        // it with that key, so the key holds a seat; the room's id names the film path below.
        String room = app.request(CinemaActivity.BASE + "/api", app.obj("action", "create", "capacity", 2, "key", host)).getString("id");
        app.request(CinemaActivity.BASE + "/api", app.obj("action", "join", "id", room, "key", host));
        String file = CinemaActivity.BASE + "/film/" + room + "/" + UUID.randomUUID();
        downloads(file, "Room movie", room, UUID.randomUUID().toString());
        // A random seat that never joined must end with the incomplete-video toast.
        phone.run("tap Download Room movie");
        assertShows(phone.screen(), "toast: Couldn’t save a complete video.");
        phone.close();
        downloads(file, "Room movie", room, host);
        // The joined key as the seat must let the room's film save.
        phone.run("tap Download Room movie");
        assertShows(phone.screen(), "toast: Room movie is ready offline.");
    }

    @Test public void titleSourcesOfferHelperSitesThatSaveOnlyVideoLinks() throws Exception {
        downloads(CinemaActivity.BASE + "/title/tt1160419?name=Dune", "Dune", "", "");
        // The screen must list an embed address for the title and two helper sites as buttons.
        assertShows(phone.screen(), "https://vidsrc.ir/embed/movie/tt1160419", "[Find video on Sitepeel]", "[Find video on SaveFrom]");
        phone.run("tap Find video on Sitepeel");
        // The site opens in the activity's WebView, shown by its last loaded URL.
        assertShows(phone.screen(), "External site · sitepeel.dev", "(web page https://sitepeel.dev/free-tools/video-downloader/)");
        // link passes a page that is not a video through the app's WebViewClient, which must
        // refuse it.
        phone.run("link https://elsewhere.example/page");
        assertShows(phone.screen(), "Only direct HTTPS video links can be saved here. Try another result.");
        // A download with a zip type must be refused as not a direct video.
        phone.run("download https://sitepeel.dev/pack.zip application/zip");
        assertShows(phone.screen(), "This result isn’t a direct video file. Choose an MP4 or WebM.");
        // A direct .mp4 link must lead to a save prompt, and saving ends with the ready toast.
        phone.run("link https://media.example/dune.mp4");
        assertShows(phone.screen(), "Save Dune?", "[Save offline]");
        phone.run("tap Save offline");
        assertShows(phone.screen(), "toast: Dune is ready offline.");
    }

    @Test public void olderDownloadManagerEntriesShowStatusAndRemove() throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Seeds earlier DownloadManager entries, one successful and one pending, with their titles
        // saved under "movie:<id>" in the offline_movies preferences; commit writes them before
        // the app starts.
        long done = manager.enqueue(new DownloadManager.Request(Uri.parse("https://media.example/a.mp4")));
        long queued = manager.enqueue(new DownloadManager.Request(Uri.parse("https://media.example/b.mp4")));
        Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(queued)).setStatus(DownloadManager.STATUS_PENDING);
        context.getSharedPreferences("offline_movies", Context.MODE_PRIVATE).edit().putString("movie:" + done, "Alpha").putString("movie:" + queued, "Beta").commit();
        phone.start("");
        phone.run("tap Menu");
        phone.run("tap Downloads");
        // The finished entry must offer Play, and the pending one must show as Queued with Remove.
        assertShows(phone.screen(), "[Refresh downloads]", "[Play Alpha]", "Beta · Queued", "[Remove Beta]");
        phone.run("tap Remove Beta");
        assertShows(phone.screen(), "Remove this download from this device?");
        phone.run("tap Remove");
        assertFalse(phone.screen().contains("Beta"));
    }

    @Test public void fetchRefusesUnsafeAddressesTypesAndRedirectChains() throws Exception {
        for (String refused : new String[] {"http://media.example/a.mp4", "https://user@media.example/a.mp4", "https://127.0.0.1/a.mp4",
                "https://10.1.2.3/a.mp4", "https://doublefeature.example/recent/movies", "https://media.example/go/go/go/go/go/go/a.mp4"}) {
            // Each refused address must make fetch throw IOException; fail throws an
            // AssertionError, which this catch does not take, so a fetch that succeeds ends the
            // test.
            try { LocalMovies.fetch(context, refused, "Refused", refused, null); fail(refused + " was fetched"); } catch (IOException expected) {}
        }
        // The URL with five go segments must succeed, while the one with six is among the refused.
        assertEquals("Five hops is ready offline.", LocalMovies.fetch(context, "five", "Five hops", "https://media.example/go/go/go/go/go/a.mp4", null));
        // Only the accepted fetch may leave an entry in the list.
        assertEquals(1, LocalMovies.list(context).length);
    }
}
