/*
 * Jobs 1-6 of JOBS.md: the launcher screen's catalogue, tabs, menu and themes, used through the launcher.
 */
package org.welnodex.doublefeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welnodex.doublefeature.launcher.Launcher;

/**
 * Each test starts the app on a fresh Launcher, drives it with command lines and checks the
 * printed screen text.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own launcher and stack.
     */
    final Launcher phone = new Launcher();

    /**
     * Destroys the activities each test left open.
     */
    @After public void close() { phone.close(); }

    /**
     * Checks substrings of the screen text; a failure message includes the whole screen, so the
     * missing text can be read against what showed.
     */
    static void assertShows(String screen, String... texts) { for (String text : texts) assertTrue(text + " missing from\n" + screen, screen.contains(text)); }

    @Test public void homeFiltersPagesAndSaves() throws Exception {
        phone.start("");
        // Bracketed names are clickable, so the tabs must print as "[For you]" and "[K-drama]".
        assertShows(phone.screen(), "Double Feature", "[For you]", "[K-drama]", "Dune", "Movies for tonight", "Series", "K-dramas");
        phone.run("tap ›");
        assertShows(phone.screen(), "Stranger Things", "·●···");
        phone.run("tap My list");
        assertShows(phone.screen(), "[✓]");
        // The K-drama filter must keep the K-dramas rail and drop "Movies for tonight".
        phone.run("tap K-drama");
        String kdrama = phone.screen();
        assertShows(kdrama, "Vincenzo", "K-dramas");
        assertFalse(kdrama.contains("Movies for tonight"));
    }

    @Test public void browseTabShowsItsRails() throws Exception {
        phone.start("");
        phone.run("tap Browse");
        assertShows(phone.screen(), "Browse", "[Search movies, series and K-dramas]", "Top picks", "Big screen favourites", "Series to start", "Award winners");
    }

    @Test public void libraryFiltersAndLongPressDetails() throws Exception {
        phone.start("");
        phone.run("tap Library");
        assertShows(phone.screen(), "[All]", "[My list]", "[Movies]", "[Series]", "[↓    Downloads]");
        phone.run("tap My list");
        assertShows(phone.screen(), "Tap + on a featured title to save it here.");
        phone.run("tap All");
        // hold long-clicks the title's row, whose menu must offer Play movie and Add to My list;
        // adding shows a toast, and the title then appears under My list.
        phone.run("hold Whiplash");
        assertShows(phone.screen(), "[Play movie]", "[Add to My list]");
        phone.run("tap Add to My list");
        assertShows(phone.screen(), "toast: Added to My list");
        phone.run("tap My list");
        assertShows(phone.screen(), "Whiplash");
        phone.run("tap All");
        // A series must offer Choose an episode where a movie offers Play movie.
        phone.run("hold Stranger Things");
        assertShows(phone.screen(), "[Choose an episode]", "[Add to My list]");
    }

    @Test public void partyTabOffersRoomsAndInvite() throws Exception {
        phone.start("");
        phone.run("tap Party");
        assertShows(phone.screen(), "[Start a room for two]", "[Start a group · up to 50]", "[Join with invite]");
    }

    @Test public void menuOpensUpdatesAndDownloads() throws Exception {
        phone.start("");
        phone.run("tap Menu");
        assertShows(phone.screen(), "[Themes]", "[Update app]", "[Downloads]", "[Join with invite]");
        // Update app must open the Updates screen; back then returns to home, through the
        // activity's own back handling or the launcher finishing it, before the menu is opened
        // again.
        phone.run("tap Update app");
        assertShows(phone.screen(), "== Updates ==", "App updates");
        phone.run("back");
        phone.run("tap Menu");
        phone.run("tap Downloads");
        assertShows(phone.screen(), "== OfflineActivity ==", "[Add from device]");
    }

    @Test public void themeChoiceIsSavedAndRecolours() throws Exception {
        phone.start("");
        // The activity object is kept, so its state can be checked after the taps.
        CinemaActivity activity = (CinemaActivity) phone.top();
        assertTrue(activity.midnight());
        phone.run("tap Menu");
        phone.run("tap Themes");
        assertShows(phone.screen(), "[Daylight]", "[Midnight]", "[Ocean]");
        phone.run("tap Daylight");
        // After Daylight the palette preference holds 0; the default 1 would show only if the key
        // were missing.
        assertEquals(0, activity.prefs.getInt("palette", 1));
        assertFalse(activity.midnight());
        // The base view's background must have changed to the given colour.
        assertEquals(0xfff6f3ee, ((ColorDrawable) activity.base.getBackground()).getColor());
    }
}
