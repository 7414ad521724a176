/*
 * Jobs 7-23 of JOBS.md: playing, rooms, joining, Discover, the player, chat, calls and leaving, used
 * through the launcher against the test host; the test plays the other phone over the room API where one
 * is needed.
 */
package org.welnodex.doublefeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.welnodex.doublefeature.HomeTest.assertShows;

import android.view.View;
import android.webkit.WebChromeClient;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.welnodex.doublefeature.launcher.Launcher;

/**
 * Drives the app end to end on simulated phones: each Launcher starts CinemaActivity and replays
 * scripted commands such as tap, type, send, wait, allow, deny, back and key, then reads its
 * screen as text. The phone under test is always read through app(), the activity on top of its
 * launcher. The second seat is played either by the second Launcher or by room API calls that
 * api() makes with a fresh key. Tests that need a room open it with room(), fill the other seat
 * with guest() or otherPhoneJoins(), and wait 1.5 seconds after each remote action before checking
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Both launchers are closed by close() after every test, including other when a test never
     * starts it.
     */
    final Launcher phone = new Launcher(), other = new Launcher();

    @After public void close() { phone.close(); other.close(); }

    CinemaActivity app() { return (CinemaActivity) phone.top(); }

    /** A room action sent by the other phone, seated with its own key. */
    JSONObject api(String key, Object... fields) throws Exception {
        // The request starts from the room that phone currently shows, paired with the given seat
        // key. The remaining fields are read as name/value pairs, so their count must be even with
        // a String at each even index; otherwise the cast or the index fails.
        JSONObject body = app().obj("id", app().room, "key", key);
        for (int i = 0; i < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
        // The parsed response is returned so callers can read its events or state, as the call and
        // television tests do.
        return app().request(CinemaActivity.BASE + "/api", body);
    }

    /** Starts the app and a room of the given size from the Party tab. */
    CinemaActivity room(String size) throws Exception {
        // Starting with an empty link opens the home screen rather than a room.
        phone.start("");
        phone.run("tap Party");
        phone.run("tap " + size);
        // Fails here if the size button opened no room, so later steps never run against the home
        // screen.
        assertTrue(app().activeRoom);
        return app();
    }

    /** The other phone takes the second seat of this room. */
    String guest() throws Exception {
        // A random UUID gives the simulated guest a seat key that differs from the host's.
        String key = UUID.randomUUID().toString();
        api(key, "action", "join");
        // The wait lets the host screen see the join before the test tries seat-dependent actions
        // such as calls.
        phone.run("wait 1.5");
        return key;
    }

    /** The other phone opens the invite link; both phones share preferences here, so the host's seat key is forgotten first. */
    void otherPhoneJoins() throws Exception {
        // If this entry were left in place, the second launcher would find the host's seat for
        // this room and reuse its key. The invite test checks for exactly that by asserting the
        // two keys differ.
        app().prefs.edit().remove("seat:" + app().room).commit();
        // The invite is the base URL with the room id as its fragment, the same shape the Join
        // dialog and parseInvite accept.
        other.start(CinemaActivity.BASE + "/#" + app().room);
    }

    @Test public void playMovieFromHomeOpensPrivateRoom() throws Exception {
        phone.start("");
        phone.command("tap", "▶   Play");
        // The opening step is visible before any room exists, with a back arrow and the title.
        assertTrue(Catalog.opening(app()));
        assertShows(phone.screen(), "[‹]", "Dune");
        // Lets the opening run to completion before the resulting room is checked.
        phone.settle(300, 10000);
        assertEquals(CinemaActivity.BASE + "/title/tt1160419?name=Dune", app().source);
        // Play lands in a solo room on the Watch tab, not in the two-seat or group rooms the Party
        // tab opens.
        assertTrue(app().isSolo() && "Watch".equals(app().tab));
        assertShows(phone.screen(), "(web page");
        assertTrue(app().playerReady);
    }

    @Test public void backCancelsTheOpening() throws Exception {
        phone.start("");
        phone.command("tap", "▶   Play");
        // Back is pressed while the opening is still in progress, so it must leave no room behind.
        phone.run("tap Back");
        assertFalse(Catalog.opening(app()));
        assertFalse(app().activeRoom);
        assertShows(phone.screen(), "Movies for tonight");
    }

    @Test public void playSeriesChoosesEpisodeAndStepsWithinSeasons() throws Exception {
        phone.start("");
        phone.run("tap Stranger Things");
        // Season 0 is offered as a choice, but the step checks below show it is not part of the
        // episode order.
        assertShows(phone.screen(), "[Season 1]", "[Season 2]", "[Season 0]");
        phone.run("tap Season 1");
        phone.run("tap Episode 2");
        assertEquals("Stranger Things · S1 E2", app().title());
        assertTrue(app().source.startsWith(CinemaActivity.BASE + "/title/tt4574334/1/2?"));
        assertTrue(Launcher.find(app().content, "Previous episode").isEnabled());
        phone.run("tap Previous episode");
        assertTrue(app().source.startsWith(CinemaActivity.BASE + "/title/tt4574334/1/1?"));
        // S1 E1 is the first step even though season 0 exists, so Previous is disabled there.
        assertFalse("season 0 is not the episode before S1 E1", Launcher.find(app().content, "Previous episode").isEnabled());
        phone.run("tap Next episode");
        // Two taps from S1 E1 go to E2 and then across the season boundary to S2 E1, so this
        // catalog's season 1 ends at E2.
        phone.run("tap Next episode");
        assertTrue(app().source.startsWith(CinemaActivity.BASE + "/title/tt4574334/2/1?"));
    }

    @Test public void groupRoomHasNoCallsAndCountsSeats() throws Exception {
        room("Start a group · up to 50");
        assertShows(phone.screen(), "[+ Invite]", "[•••]", "[＋   Choose a movie or series]", "Room chat");
        // A group room has no call buttons, while the two-seat room in the invite test shows Audio
        // and Video.
        assertFalse(phone.screen().contains("[Audio]"));
        phone.run("tap Choose a movie or series");
        // The host alone fills one of the 50 seats.
        assertShows(phone.screen(), "1 of 50 seats", "Popular movies", "Series to start");
    }

    @Test public void inviteLinkJoinsTheSameRoomAndRelaunchKeepsTheSeat() throws Exception {
        CinemaActivity host = room("Start a room for two");
        assertShows(phone.screen(), "[Audio]", "[Video]");
        phone.run("tap + Invite");
        // The share chooser text ends with the room id.
        assertShows(phone.screen(), "sent: share chooser", ": " + host.room);
        otherPhoneJoins();
        CinemaActivity guest = (CinemaActivity) other.top();
        assertTrue(guest.activeRoom && !guest.host);
        assertEquals(host.room, guest.room);
        // Different keys show the guest took the second seat instead of reusing the host's.
        assertNotEquals(host.key, guest.key);
        String seat = guest.key;
        // The guest launcher is closed, and a fresh launcher started with no link resumes the
        // saved room with the same seat key and sees both seats taken.
        other.close();
        Launcher again = new Launcher();
        again.start("");
        assertEquals(seat, ((CinemaActivity) again.top()).key);
        assertEquals(2, ((CinemaActivity) again.top()).occupied);
        again.close();
        // With its own seat forgotten, the host phone joins as a third party, so the full two-seat
        // room must refuse it.
        host.prefs.edit().remove("seat:" + host.room).commit();
        phone.run("tap •••");
        phone.run("tap Join with link");
        phone.run("type https://doublefeature.example/#" + host.room);
        phone.run("tap Join");
        assertShows(phone.screen(), "toast: This room is full.");
    }

    @Test public void joinRefusesJunkAndUnknownRooms() throws Exception {
        phone.start("");
        phone.run("tap Party");
        phone.run("tap Join with invite");
        // Free text that is neither a room id nor an invite link gets its own message, distinct
        // from the unknown-room one.
        phone.run("type see you at eight");
        phone.run("tap Join");
        assertShows(phone.screen(), "toast: Enter a Double Feature room invite.");
        phone.run("tap Party");
        phone.run("tap Join with invite");
        // A well-formed random UUID passes parsing but names no room, so the service refuses it
        // and no room becomes active.
        phone.run("type " + UUID.randomUUID());
        phone.run("tap Join");
        assertShows(phone.screen(), "toast: This room doesn’t exist.");
        assertFalse(app().activeRoom);
    }

    @Test public void discoverSearchesTheCatalogAndShowsRecentTitles() throws Exception {
        room("Start a room for two");
        phone.run("tap Choose a movie or series");
        assertShows(phone.screen(), "[Oppenheimer · Movies]", "[Stranger Things · Episodes]", "1 of 2 seats");
        // Typing alone shows matching suggestions, labelled with years and kind.
        phone.run("type stranger");
        assertShows(phone.screen(), "Stranger Things (2016–2025)", "Series");
        phone.run("type k-drama");
        // send submits the typed query as a search, which here returns a list of series.
        phone.run("send");
        assertShows(phone.screen(), "Crash Landing on You", "Squid Game", "The Glory");
        phone.run("type zzzz");
        // The Search button behaves like send; an unmatched query shows the empty message.
        phone.run("tap Search");
        assertShows(phone.screen(), "No titles found");
        phone.run("type dune");
        phone.run("tap Dune (2021)");
        phone.run("wait 1.5");
        // The chosen suggestion's label, year included, becomes the name parameter with URL
        // encoding, as in "%20" for the space.
        assertEquals(CinemaActivity.BASE + "/title/tt1160419?name=Dune%20(2021)", app().source);
        assertNotNull(app().player);
    }

    @Test public void playbackFollowsTheRoomAndPicksThePlayer() throws Exception {
        room("Start a room for two");
        // The test sends actions with the host's own key, so changes arrive as if from another
        // device and the screen must follow them.
        String key = app().key;
        api(key, "action", "source", "src", CinemaActivity.BASE + "/title/tt0816692?name=Interstellar");
        phone.run("wait 1.5");
        // A new source starts paused.
        assertShows(phone.screen(), "Paused · Shared controls");
        // A sync carrying a position and playing=true switches the status to Playing.
        api(key, "action", "sync", "pos", 30, "playing", true);
        phone.run("wait 1.5");
        assertShows(phone.screen(), "Playing · Shared controls");
        api(key, "action", "source", "src", "https://media.example/clip.mp4");
        phone.run("wait 1.5");
        // A direct .mp4 link is given the native video player instead of a web page.
        assertShows(phone.screen(), "(video player)");
        assertNotNull(app().nativePlayer);
        api(key, "action", "source", "src", "https://media.example/about.html");
        phone.run("wait 1.5");
        // A plain web page is not playable and asks for another title.
        assertShows(phone.screen(), "Choose a supported title");
    }

    @Test public void onlyTheHostSetsPlaybackControlsAndLockedGuestsCannotStep() throws Exception {
        room("Start a room for two");
        otherPhoneJoins();
        phone.run("tap •••");
        phone.run("tap Playback controls");
        assertShows(phone.screen(), "[Host only]", "[Everyone in the party]");
        // Host only is set before the guest acts, so the guest's toasts below come from this lock.
        phone.run("tap Host only");
        // An episode source gives the guest screen a Next episode button to try.
        api(app().key, "action", "source", "src", CinemaActivity.BASE + "/title/tt4574334/1/1?name=Stranger%20Things%20%C2%B7%20S1%20E1");
        phone.run("wait 1.5");
        assertShows(phone.screen(), "Host controls playback");
        // The guest phone waits to pick up the new source and the locked mode.
        other.run("wait 1.5");
        other.run("tap •••");
        other.run("tap Playback controls");
        // Even the control setting itself is closed to the guest.
        assertShows(other.screen(), "toast: The host can change playback controls.");
        other.run("tap Next episode");
        assertShows(other.screen(), "toast: The host controls playback.");
    }

    @Test public void chatLinesReachTheOtherPhoneUnderTheirNickname() throws Exception {
        room("Start a room for two");
        otherPhoneJoins();
        phone.run("tap •••");
        phone.run("tap Nickname");
        // A single space is a blank nickname, refused by the 1–32 character rule.
        phone.run("type  ");
        phone.run("tap Save");
        assertShows(phone.screen(), "toast: Use 1–32 characters.");
        phone.run("tap •••");
        phone.run("tap Nickname");
        phone.run("type Ann");
        phone.run("tap Save");
        phone.run("type Popcorn ready?");
        phone.run("send");
        // The sender sees its own line as You, while the other phone sees the saved nickname.
        assertShows(phone.screen(), "You Popcorn ready?");
        other.run("wait 1.5");
        assertShows(other.screen(), "Ann Popcorn ready?");
        phone.run("tap ☺");
        // Picking an emoji from the picker sends it as a chat line at once.
        phone.run("tap 🍿");
        assertShows(phone.screen(), "You 🍿");
        // The count taken here proves that neither of the next two sends adds a message.
        int sent = app().messages.size();
        phone.run("type  ");
        phone.run("send");
        // 1000 characters already breaks the limit; the long line stays out of messages and an
        // error is shown instead.
        phone.run("type " + "a".repeat(1000));
        phone.run("send");
        assertEquals(sent, app().messages.size());
        assertShows(phone.screen(), "* (error: Use fewer than 1,000 characters)");
    }

    @Test public void incomingVideoCallIsAnsweredAndConnects() throws Exception {
        room("Start a room for two");
        phone.run("tap Audio");
        // Before anyone else is seated, a call is refused with a hint to invite someone.
        assertShows(phone.screen(), "toast: Invite someone to your two-person room first.");
        String key = guest();
        // A minimal SDP offer with one audio and one video media line.
        String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n";
        // at is the current time because RulesTest shows signals older than a minute are ignored;
        // video true marks it as a video call.
        JSONObject offer = new JSONObject().put("type", "offer").put("at", System.currentTimeMillis()).put("callId", "call-1").put("video", true)
                .put("sdp", new JSONObject().put("type", "offer").put("sdp", sdp));
        // The offer travels as a room event of kind call, with the JSON text as its body.
        api(key, "action", "event", "kind", "call", "body", offer.toString());
        phone.run("wait 1.5");
        assertShows(phone.screen(), "Incoming video call", "[Answer]", "[Decline]");
        phone.run("tap Answer");
        // Answering asks for permissions, and allow grants them before the call screen appears.
        phone.run("allow");
        assertShows(phone.screen(), "Video call", "[Mute]", "[Cam off]", "[End call]");
        phone.run("tap Mute");
        assertShows(phone.screen(), "[Unmute]");
        // Polling from 0 returns every event, and the newest one is expected to be the phone's
        // answer to the offer.
        JSONArray events = api(key, "action", "poll", "after", 0).getJSONArray("events");
        JSONObject answer = new JSONObject(events.getJSONObject(events.length() - 1).getString("body"));
        assertEquals("answer", answer.getString("type"));
        // The answer keeps the video media line that the offer carried.
        assertTrue(answer.getJSONObject("sdp").getString("sdp").contains("m=video"));
        phone.run("tap End call");
        assertFalse(phone.screen().contains("[End call]"));
    }

    @Test public void refusedMicrophoneEndsTheCallAndTheNextCallAsksAgain() throws Exception {
        room("Start a room for two");
        guest();
        phone.run("tap Audio");
        // Denying the permission request ends that call with a toast.
        phone.run("deny");
        assertShows(phone.screen(), "toast: Enable microphone access for this call.");
        phone.run("tap Video");
        // The next call asks again for both microphone and camera instead of remembering the
        // refusal.
        assertShows(phone.screen(), "sent: permission request android.permission.RECORD_AUDIO, android.permission.CAMERA");
        phone.run("allow");
        assertShows(phone.screen(), "[Mute]", "[Cam off]", "[End call]");
    }

    @Test public void leavingAsksOnBackAndMenuGoesHome() throws Exception {
        room("Start a room for two");
        phone.run("back");
        // Back in a room does not leave at once but asks for confirmation first.
        assertShows(phone.screen(), "Return to the home screen?", "[Stay]", "[Home]");
        phone.run("tap Stay");
        assertTrue(app().activeRoom);
        phone.run("back");
        phone.run("tap Home");
        assertFalse(app().activeRoom);
        assertShows(phone.screen(), "Movies for tonight");
        // Going home also clears the saved current room entry.
        assertEquals("", app().prefs.getString("current", ""));
    }

    @Test public void menuReloadsAndRestartsThePlayerAndFullscreenClosesOnBack() throws Exception {
        phone.start("");
        phone.run("tap ▶   Play");
        phone.run("tap •••");
        assertShows(phone.screen(), "[Reload player]", "[Start over]");
        phone.command("tap", "Reload player");
        // Both menu items act by running a page function in the player web view; the shadow
        // records the last script run.
        assertEquals("retryPlayer()", Shadows.shadowOf(app().player).getLastEvaluatedJavascript());
        phone.run("tap •••");
        phone.command("tap", "Start over");
        assertEquals("startOver()", Shadows.shadowOf(app().player).getLastEvaluatedJavascript());
        // A one-element array lets the lambda record that the hide callback ran.
        boolean[] hidden = {false};
        // Fullscreen is simulated by calling the chrome client's onShowCustomView directly.
        Shadows.shadowOf(app().player).getWebChromeClient().onShowCustomView(new View(app()), () -> hidden[0] = true);
        // While fullscreen, the base view is hidden.
        assertEquals(View.GONE, app().base.getVisibility());
        // Back must first close fullscreen by calling the hide callback, restore the base view and
        // keep the room open.
        phone.run("back");
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, app().base.getVisibility());
        assertTrue(app().activeRoom);
    }

    @Test public void privateRoomShowsShelfHidesChatUntilShared() throws Exception {
        phone.start("");
        phone.run("tap Browse");
        phone.run("tap Search movies, series and K-dramas");
        // Search from Browse opens a personal room that already shows two seats.
        assertTrue(SoloShelf.personal(app()));
        String discover = phone.screen();
        assertShows(discover, "Popular movies", "1 of 2 seats");
        // The picks heading is absent, so only the Popular movies section is shown without it.
        assertFalse("the picks' heading goes with the picks", discover.contains("Movie night picks"));
        phone.run("tap ‹  Room");
        // The personal room hides chat until it is shared.
        assertFalse(phone.screen().contains("Room chat"));
        phone.run("tap + Invite");
        // Inviting turns the room shared, and chat appears.
        assertFalse(SoloShelf.personal(app()));
        assertShows(phone.screen(), "Room chat");
    }

    /**
     * The television qualifier runs the activity as a TV device, which shows remote-style buttons.
     */
    @Config(qualifiers = "television")
    @Test public void televisionRoomPlaysAndPausesFromTheRemote() throws Exception {
        room("Start a room for two");
        api(app().key, "action", "source", "src", CinemaActivity.BASE + "/title/tt0816692?name=Interstellar");
        phone.run("wait 1.5");
        // The Browse button carries the focus marker.
        assertShows(phone.screen(), "[Browse] *", "[Play / pause]", "[Audio call]", "[Video call]");
        // The remote's play/pause key toggles the room state from paused to playing, read back as
        // 1 from the service.
        phone.run("key MEDIA_PLAY_PAUSE");
        assertEquals(1, api(app().key, "action", "poll", "after", 0).getJSONObject("state").getInt("playing"));
        // The on-screen button toggles it back to 0.
        phone.run("tap Play / pause");
        assertEquals(0, api(app().key, "action", "poll", "after", 0).getJSONObject("state").getInt("playing"));
    }

    @Test public void downloadsFromARoomCarryTheRoomsSource() throws Exception {
        room("Start a room for two");
        api(app().key, "action", "source", "src", CinemaActivity.BASE + "/title/tt0816692?name=Interstellar");
        phone.run("wait 1.5");
        CinemaActivity room = app();
        phone.run("tap •••");
        phone.run("tap Downloads");
        // Downloads opens a new top activity, whose intent carries the room's source, room id,
        // seat key and the title from the source's name.
        android.content.Intent opened = phone.top().getIntent();
        assertEquals(room.source, opened.getStringExtra("source"));
        assertEquals(room.room, opened.getStringExtra("room"));
        assertEquals(room.key, opened.getStringExtra("seat"));
        assertEquals("Interstellar", opened.getStringExtra("title"));
    }
}
