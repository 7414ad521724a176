/*
 * The rules the jobs rest on: episode order and neighbours, public pages and video links, invites,
 * search debounce, call signalling checks and the opening's room epochs.
 */
package org.welnodex.doublefeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks the rules behind the app's screens by calling static helpers of EpisodeNav, Provider,
 * RoomCall and Catalog directly, and builds a bare CinemaActivity through Robolectric only when a
 * rule needs one. activity() keeps its controller so close() can pause, stop and destroy it; tests
 * that never call activity() leave it null, and close() skips them. Fields such as tab, results,
 * host, epoch, capacity and activeRoom are set by hand, so each rule is tested apart from the
 * screens that normally set them.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    ActivityController<CinemaActivity> controller;

    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    CinemaActivity activity() { controller = Robolectric.buildActivity(CinemaActivity.class).setup(); return controller.get(); }

    @Test public void episodesSortSkipJunkAndNeverCrossSeasonZero() throws Exception {
        // The input has a duplicate S1 E1, an entry with no season, an episode 0 and a bare
        // string. Only the four distinct valid pairs survive, ordered by season and then episode.
        List<Long> episodes = EpisodeNav.ordered(new JSONArray("[{\"season\":1,\"episode\":2},{\"season\":0,\"episode\":1},{\"season\":1,\"episode\":1},"
                + "{\"season\":1,\"episode\":1},{\"episode\":3},{\"season\":2,\"episode\":0},\"x\",{\"season\":2,\"episode\":1}]"));
        assertEquals(Arrays.asList(EpisodeNav.key(0, 1), EpisodeNav.key(1, 1), EpisodeNav.key(1, 2), EpisodeNav.key(2, 1)), episodes);
        // S0 E1 has no next and S1 E1 no previous, so season 0 is never a neighbour of the regular
        // seasons.
        assertNull(EpisodeNav.neighbor(episodes, EpisodeNav.key(0, 1), 1));
        assertNull(EpisodeNav.neighbor(episodes, EpisodeNav.key(1, 1), -1));
        // Stepping forward from the last episode of season 1 crosses into season 2.
        assertEquals(Long.valueOf(EpisodeNav.key(2, 1)), EpisodeNav.neighbor(episodes, EpisodeNav.key(1, 2), 1));
        assertNull(EpisodeNav.neighbor(episodes, EpisodeNav.key(2, 1), 1));
        // A key missing from the list has no neighbour either way.
        assertNull(EpisodeNav.neighbor(episodes, EpisodeNav.key(3, 1), -1));
    }

    @Test public void publicPagesAndSaveableLinks() {
        // Title URLs map to a movie page for a bare id and to a tv page for id/season/episode,
        // dropping the name parameter.
        assertEquals("https://vidsrc.ir/embed/movie/tt1160419", Provider.publicPage(CinemaActivity.BASE + "/title/tt1160419?name=Dune"));
        assertEquals("https://vidsrc.ir/embed/tv/tt4574334/1/2", Provider.publicPage(CinemaActivity.BASE + "/title/tt4574334/1/2?name=Stranger%20Things"));
        assertEquals("https://vidsrc.ir/embed/movie/42", Provider.publicPage("https://primeflix.to/player/movie/42"));
        // An id this short, or a page on another host, gives null.
        assertNull(Provider.publicPage(CinemaActivity.BASE + "/title/tt12?name=Short"));
        assertNull(Provider.publicPage("https://elsewhere.example/title/tt1160419"));
        // A file link must be https and end in .mp4, ignoring case and the query string; http and
        // other extensions are refused.
        assertTrue(Provider.file("https://cdn.example/a/Film.MP4?token=1"));
        assertFalse(Provider.file("http://cdn.example/film.mp4"));
        assertFalse(Provider.file("https://cdn.example/film.mkv"));
        assertTrue(Provider.asset("https://sitepeel.dev/api/tools/asset?id=1"));
        // An asset link counts only without inline=1.
        assertFalse(Provider.asset("https://sitepeel.dev/api/tools/asset?id=1&inline=1"));
    }

    @Test public void invitesAreRoomIdsOrLinksToThisService() {
        CinemaActivity activity = activity();
        String id = UUID.randomUUID().toString();
        // Accepted forms are a bare UUID or an https link to the invite host with the UUID as its
        // fragment.
        assertEquals(id, activity.parseInvite(Uri.parse(id)));
        assertEquals(id, activity.parseInvite(Uri.parse("https://doublefeature.example/#" + id)));
        // http, another host, a fragment that is not a UUID and null all give the empty string.
        assertEquals("", activity.parseInvite(Uri.parse("http://doublefeature.example/#" + id)));
        assertEquals("", activity.parseInvite(Uri.parse("https://elsewhere.example/#" + id)));
        assertEquals("", activity.parseInvite(Uri.parse("https://doublefeature.example/#room")));
        assertEquals("", activity.parseInvite(null));
    }

    @Test public void typingSearchesOnlyTheNewestTwoLetterQueryAfterAPause() {
        CinemaActivity activity = activity();
        // Results only fill while the Discover tab is current, so the tab and results view are set
        // by hand.
        activity.tab = "Discover";
        activity.results = new LinearLayout(activity);
        TitleSuggestions first = new TitleSuggestions(activity), second = new TitleSuggestions(activity);
        first.afterTextChanged(new SpannableStringBuilder("d"));
        // A single letter never searches, even after a long wait.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, activity.results.getChildCount());
        first.afterTextChanged(new SpannableStringBuilder("du"));
        // The newer edit, on a different instance, makes the first instance's "du" stale.
        second.afterTextChanged(new SpannableStringBuilder("dun"));
        // Running the stale edit by hand has no effect.
        first.run();
        assertEquals("a superseded edit does not search", 0, activity.results.getChildCount());
        // The search fires exactly 300 ms after the newest edit, adding one row at 300 ms and none
        // at 299.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(0, activity.results.getChildCount());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, activity.results.getChildCount());
    }

    @Test public void callSignalsCountOnlyWhenFreshAndFromTheOtherSeat() throws Exception {
        CinemaActivity activity = activity();
        // A host in a two-seat room, so "Host" is its own seat and "Guest" is the other seat.
        activity.activeRoom = true; activity.host = true; activity.capacity = 2;
        JSONObject offer = new JSONObject().put("type", "offer").put("callId", "c1").put("video", false)
                .put("sdp", new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        // put refreshes at on the same offer object before each send.
        RoomCall.event(activity, new JSONObject().put("kind", "call").put("who", "Host").put("body", offer.put("at", System.currentTimeMillis()).toString()));
        assertNull("the host's own signal", RoomCall.current);
        // 70 seconds old is past the one-minute limit.
        RoomCall.event(activity, new JSONObject().put("kind", "call").put("who", "Guest").put("body", offer.put("at", System.currentTimeMillis() - 70000).toString()));
        assertNull("a signal older than a minute", RoomCall.current);
        RoomCall.event(activity, new JSONObject().put("kind", "call").put("who", "Guest").put("body", offer.put("at", System.currentTimeMillis()).toString()));
        assertNotNull(RoomCall.current);
        assertEquals("Incoming audio call", RoomCall.current.status.getText().toString());
        JSONObject end = new JSONObject().put("type", "end").put("at", System.currentTimeMillis());
        // An end for another callId leaves the ringing call in place; only the matching id clears
        // it.
        RoomCall.event(activity, new JSONObject().put("kind", "call").put("who", "Guest").put("body", end.put("callId", "c2").toString()));
        assertNotNull("another call's end", RoomCall.current);
        RoomCall.event(activity, new JSONObject().put("kind", "call").put("who", "Guest").put("body", end.put("callId", "c1").toString()));
        assertNull(RoomCall.current);
    }

    @Test public void openingWaitsForItsRoomEpochAndOnlyTheHostCarriesOn() {
        CinemaActivity activity = activity();
        activity.epoch = 5;
        // A pending entry holds a title, a kind letter and the room epoch as text.
        Catalog.pending.put(activity, new String[] {Catalog.films[1], "m", "6"});
        Catalog.reset(activity);
        // With the activity at epoch 5, reset keeps the opening pending for epoch 6.
        assertTrue(Catalog.opening(activity));
        activity.epoch = 7;
        // At epoch 7, past 6, reset drops it.
        Catalog.reset(activity);
        assertFalse("a later room drops the opening", Catalog.opening(activity));
        Catalog.pending.put(activity, new String[] {Catalog.series[1], "s", "7"});
        activity.host = false;
        // Joining without host drops the opening.
        Catalog.joined(activity, "Watch");
        assertFalse("a guest seat drops the opening", Catalog.opening(activity));
        Catalog.pending.put(activity, new String[] {Catalog.series[1], "s", "7"});
        activity.host = true;
        activity.activeRoom = true;
        // A host in an active room carries the opening through, which consumes it; kind s switches
        // the tab to Watch, whatever tab was passed.
        Catalog.joined(activity, "Discover");
        assertFalse(Catalog.opening(activity));
        assertEquals("a series opens the Watch screen", "Watch", activity.tab);
    }
}
