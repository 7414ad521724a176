/*
 * Runs a shared watch party whose entire UI is built in code. Room actions are built by payload,
 * which adds the room id and seat key to each one, and are posted as JSON to BASE + "/api" on the
 * single-thread updates executor. Responses go through apply, which updates room state, chat and
 * the player. While the activity is in the foreground, a one-second loop calls tick, which polls
 * for events newer than after. Catalog lookups use the three-thread net pool. The epoch counter
 * ties every in-flight response to one room generation, so leave and onDestroy make late results
 * vanish.
 */
package org.welnodex.doublefeature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnodex.doublefeature.cinema.R;

public final class CinemaActivity extends Activity {
	/**
	 * UUID_RE matches a hex id in 8-4-4-4-12 form and is the only accepted shape for room ids and
	 * seat keys.
	 */
	static final String BASE = "https://doublefeature.example", CAT = "https://v3-cinemeta.strem.io", UUID_RE = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
	SharedPreferences prefs;
	/**
	 * Because updates has a single thread, room actions such as create, join, sync and chat reach
	 * the server in the order they were submitted. Polls, searches and recent lists share the net
	 * pool and may finish in any order.
	 */
	final ExecutorService net = Executors.newFixedThreadPool(3), updates = Executors.newSingleThreadExecutor();
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Maps an event's actor to the nickname from its latest profile event. Chat lines in messages
	 * are formatted with the nickname known at the time they arrive.
	 */
	final HashMap<String, String> names = new HashMap<>();
	final ArrayList<String> messages = new ArrayList<>();
	final ArrayList<String[]> palettes = new ArrayList<>();
	FrameLayout root;
	LinearLayout base;
	LinearLayout content;
	LinearLayout results;
	LinearLayout roomView;
	LinearLayout chatLog;
	View full;
	/**
	 * room is the current room id and key is this device's seat key for it. source is the room's
	 * media URL as last reported by the server. tab is the current screen: "Home", "Watch" or
	 * "Discover".
	 */
	String desiredJoin = "", room = "", key = "", source = "", tab = "Home";
	/**
	 * received is the elapsedRealtime when position was last set, so the current position can be
	 * worked out later. directQuiet is the time before which the VideoView's own play/pause
	 * changes are not reported back. nativeRevision is the last roomRevision the VideoView
	 * followed.
	 */
	long nativeRevision, directQuiet, received, roomRevision;
	boolean playerReady, polling, activeRoom, playing, host, locked, directLast, soloRequest, foreground;
	/**
	 * after is the highest event id seen so far and is sent with each poll, so only newer events
	 * come back. epoch changes on leave and destroy.
	 */
	int after = 0, ink, paper, accent, stage, epoch = 0;
	/**
	 * Each new search, episode list, recent list or screen rebuild increments searchSeq. Callbacks
	 * compare the value they captured and drop stale results.
	 */
	int searchSeq = 0;
	int capacity = 2, occupied = 1;
	WebView player;
	VideoView nativePlayer;
	TextView statusText, nowTitle, badge;
	ScrollView chatScroll;
	FrameLayout fullFrame;
	WebChromeClient.CustomViewCallback fullCb;
	double position;
	String playerDoc = "";
	/**
	 * Reposts itself every 1000 ms only while foreground is true. onPause also removes it, so at
	 * most one loop runs.
	 */
	final Runnable loop = new Runnable() { public void run() { tick(); if (foreground) handler.postDelayed(this, 1000); } };

	/**
	 * Arguments must alternate between String keys and values. An odd count throws an
	 * out-of-bounds error. A JSONException, such as one caused by a NaN double, is rethrown
	 * unchecked so the many inline callers need not declare it.
	 */
	JSONObject obj(Object... kv) { JSONObject j = new JSONObject(); try { for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); } return j; }
	/**
	 * Buffers the whole stream in memory, decodes it as UTF-8 and always closes the stream, even
	 * when reading fails.
	 */
	String read(InputStream in) throws IOException { try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n); return out.toString("UTF-8"); } }
	/**
	 * Sends a GET when body is null and a JSON POST otherwise. A non-2xx reply throws IOException
	 * carrying the server's "error" field when the error body parses, or "Request failed (code)"
	 * when it does not. Set-Cookie is copied into CookieManager only for BASE + "/api" replies, so
	 * the WebView and the VideoView's Cookie header for /film/ sources can use it. The connection
	 * is disconnected in every case.
	 */
	JSONObject request(String url, JSONObject body) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); try { c.setConnectTimeout(12000); c.setReadTimeout(16000); if (body != null) { c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } } int code = c.getResponseCode(); if (code < 200 || code > 299) { String text = "Request failed (" + code + ")"; if (c.getErrorStream() != null) try { text = new JSONObject(read(c.getErrorStream())).optString("error", text); } catch (Exception ignored) {} throw new IOException(text); } String cookie = c.getHeaderField("Set-Cookie"); if (cookie != null && url.equals(BASE + "/api")) CookieManager.getInstance().setCookie(BASE + "/", cookie); return new JSONObject(read(c.getInputStream())); } finally { c.disconnect(); } }
	/**
	 * Toasts are skipped once the activity is finishing or destroyed, because a late async failure
	 * can arrive after that point.
	 */
	void alert(String text) { Catalog.cancel(this); if (!isFinishing() && !isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
	// Results are dropped when the room generation changed while the request was running.
	void async(ExecutorService service, Callable<JSONObject> work, Consumer<JSONObject> success, Consumer<String> failure) { int generation = epoch; service.submit(() -> { try { JSONObject response = work.call(); runOnUiThread(() -> { if (epoch == generation && !isDestroyed()) success.accept(response); }); } catch (Exception error) { String message = error.getMessage(); runOnUiThread(() -> { if (epoch == generation && !isDestroyed()) failure.accept(message == null ? "Connection failed" : message); }); } }); }
	/**
	 * Every room action carries the room id and seat key. For example, payload("sync", "pos",
	 * 12.5, "playing", true) gives {action: sync, id: room, key: key, pos: 12.5, playing: true}.
	 * Extra fields with the same name overwrite these.
	 */
	JSONObject payload(String action, Object... fields) { JSONObject value = obj("action", action, "id", room, "key", key); try { for (int i = 0; i < fields.length; i += 2) value.put((String) fields[i], fields[i + 1]); } catch (JSONException error) { throw new IllegalArgumentException(error); } return value; }
	/**
	 * Sends a room action in order on updates. Any failure message is shown as a toast.
	 */
	void api(JSONObject value, Consumer<JSONObject> success) { async(updates, () -> request(BASE + "/api", value), success, this::alert); }
	/**
	 * Converts dp to pixels using the screen density. At density 2.0, dp(14) is 28 px.
	 */
	int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	/**
	 * Takes hex digits without the '#'. parseColor throws on a malformed palette entry.
	 */
	int color(String value) { return Color.parseColor("#" + value); }
	TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(5)); return view; }
	LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
	LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
	void weight(LinearLayout parent, View child) { parent.addView(child, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
	/**
	 * Televisions have no touch, so a focused button is scaled by 4% and underlined to show D-pad
	 * focus. The midnight palette swaps the tint for a drawable background.
	 */
	Button btn(String label, Runnable action) { Button view = new Button(this); view.setText(label); view.setAllCaps(false); view.setTextColor(ink); view.setBackgroundTintList(ColorStateList.valueOf(paper)); view.setOnClickListener(v -> action.run()); if (midnight()) { view.setBackgroundTintList(null); view.setBackgroundResource(R.drawable.cinema_button); } if (isTelevision()) view.setOnFocusChangeListener((v, focused) -> { v.setScaleX(focused ? 1.04f : 1f); v.setScaleY(focused ? 1.04f : 1f); view.setPaintFlags(focused ? view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG); }); return view; }
	Button primary(String label, Runnable action) { Button view = btn(label, action); view.setTextColor(paper); view.setBackgroundTintList(ColorStateList.valueOf(accent)); if (midnight()) { view.setBackgroundTintList(null); view.setBackgroundResource(R.drawable.cinema_primary); } return view; }
	/**
	 * The hint keeps ink's RGB but uses alpha 0xaa. For example, ink 0xff202020 gives a hint color
	 * of 0xaa202020.
	 */
	EditText input(String hint) { EditText view = new EditText(this); view.setSingleLine(); view.setHint(hint); view.setTextColor(ink); view.setHintTextColor((ink & 0x00ffffff) | 0xaa000000); return view; }
	/**
	 * Accepts either a bare room UUID or an https URI on BASE's authority whose fragment is a
	 * UUID. Every other input, including null, yields "", which callers treat as "no room".
	 */
	String parseInvite(Uri uri) {
		if (uri != null && uri.toString().matches(UUID_RE)) return uri.toString();
		if (uri == null || !"https".equals(uri.getScheme()) || !Uri.parse(BASE).getAuthority().equals(uri.getAuthority())) return "";
		String fragment = uri.getFragment();
		return fragment != null && fragment.matches(UUID_RE) ? fragment : "";
	}

	/**
	 * Both assets are required; if either is missing, startup fails with IllegalStateException.
	 * Palettes must be loaded before setColors runs, and an invite in the launch intent takes
	 * precedence over the remembered "current" room.
	 */
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		prefs = getSharedPreferences("cinema", MODE_PRIVATE);
		try {
			playerDoc = read(getAssets().open("player.html"));
			String[] palette = read(getAssets().open("themes.txt")).split("\n");
			// Each line is split on '|' into name, paper, ink, accent and stage colors, in that
			// order, as setColors and themes read them.
			for (String line : palette) palettes.add(line.trim().split("\\|"));
		} catch (IOException reason) { throw new IllegalStateException(reason); }
		// If no theme has been saved yet, palette index 1 is used.
		setColors(prefs.getInt("palette", 1));
		desiredJoin = parseInvite(getIntent().getData());
		if (desiredJoin.isEmpty()) desiredJoin = prefs.getString("current", "");
		root = new FrameLayout(this); setContentView(root);
		// The root is padded by the system bar insets so the header and player are not drawn under
		// them.
		root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
		home();
		// home is drawn first so there is a screen in place while the join request runs.
		if (!desiredJoin.isEmpty()) join(desiredJoin);
	}
	/**
	 * Only the color fields change here, and existing views keep their old colors. Callers rebuild
	 * the screen afterwards.
	 */
	void setColors(int index) { String[] c = palettes.get(index); paper = color(c[1]); ink = color(c[2]); accent = color(c[3]); stage = color(c[4]); }
	/**
	 * Clears the root and rebuilds the header, then points content at a fresh container for the
	 * caller to fill. On the Watch tab, content takes the remaining height with no ScrollView, so
	 * the player and chat can size themselves. Other screens get a scrolling, padded column with a
	 * heading.
	 */
	void layout(String title) {
		root.removeAllViews(); base = column(); base.setBackgroundColor(paper); root.addView(base);
		if (midnight()) base.setBackgroundResource(R.drawable.cinema_backdrop);
		LinearLayout header = row(); header.setPadding(dp(14), dp(4), dp(8), dp(4)); header.setBackgroundColor(stage); base.addView(header);
		TextView logo = text("Double Feature", 24, Color.WHITE); logo.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD); weight(header, logo);
		if (activeRoom) header.addView(btn("Invite", this::share));
		Button menu = btn("Menu", () -> {}); header.addView(menu);
		// "Reload player" and "Start over" are offered only on the Watch tab while a player
		// exists, and "Start over" also requires isSolo. In the playback dialog, choice 0 ("Host
		// only") sends locked=true, and tick then fetches the new state.
		menu.setOnClickListener(anchor -> { PopupMenu popup = new PopupMenu(this, menu); for (String item : new String[]{"Themes", "Nickname", "Playback controls", "Join with link", "Share", "Home"}) popup.getMenu().add(item); if (player != null && activeRoom && tab.equals("Watch")) { popup.getMenu().add("Reload player"); if (isSolo()) popup.getMenu().add("Start over"); } popup.getMenu().add("Downloads"); popup.setOnMenuItemClickListener(choice -> { String item = choice.getTitle().toString(); switch (item) { case "Themes": themes(); return true; case "Nickname": if (activeRoom) nickname(); else alert("Join a party first."); return true; case "Reload player": player.evaluateJavascript("retryPlayer()", null); return true; case "Start over": if (isSolo() && player != null) player.evaluateJavascript("startOver()", null); return true; case "Playback controls": if (host && activeRoom) new AlertDialog.Builder(this).setTitle("Playback controls").setSingleChoiceItems(new String[]{"Host only", "Everyone in the party"}, locked ? 0 : 1, (dialog, which) -> { dialog.dismiss(); api(payload("lock", "locked", which == 0), data -> tick()); }).show(); else alert("The host can change playback controls."); return true; case "Join with link": joinPrompt(); return true; case "Share": share(); return true; case "Room extras": if (activeRoom) extras(); else alert("Create or join a room first."); return true; case "Downloads": downloads(); return true; case "Home": leave(); return true; default: return true; } }); popup.show(); });
		// The Watch tab returns early, so it gets neither the heading nor the "Return to party"
		// button.
		if (activeRoom && tab.equals("Watch")) { content = column(); base.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); return; }
		if (activeRoom) base.addView(btn("Return to party", () -> roomScreen("Watch")));
		ScrollView scroll = new ScrollView(this); base.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); content = column(); content.setPadding(dp(isTelevision() ? 64 : 18), dp(10), dp(isTelevision() ? 64 : 18), dp(24)); scroll.addView(content);
		TextView heading = text(title, isTelevision() ? 46 : 34, ink); heading.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD); content.addView(heading);
	}
	/**
	 * The dialog preselects the saved index. Choosing a theme saves it, recolors and redraws
	 * whichever screen is current.
	 */
	void themes() { String[] names = new String[palettes.size()]; for (int i = 0; i < names.length; i++) names[i] = palettes.get(i)[0]; new AlertDialog.Builder(this).setTitle("Cinema theme").setSingleChoiceItems(names, prefs.getInt("palette", 1), (dialog, which) -> { prefs.edit().putInt("palette", which).apply(); setColors(which); dialog.dismiss(); if (activeRoom) roomScreen(tab); else home(); }).show(); }
	/**
	 * The first choice creates a room with capacity 2 and the second a room with capacity 50.
	 */
	private void partySize() { new AlertDialog.Builder(this).setTitle("Party size").setItems(new String[]{"Two people", "Group of up to 50"}, (dialog, choice) -> create(choice == 0 ? 2 : 50)).show(); }
	void home() { tab = "Home"; layout("Home"); Catalog.home(this); }
	/**
	 * The name must be 1–32 characters after trimming. It is sent as a profile event, which apply
	 * turns into an entry in names for later chat lines.
	 */
	void nickname() { EditText input = input("Your nickname"); new AlertDialog.Builder(this).setTitle("Party nickname").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, which) -> { String name = input.getText().toString().trim(); if (name.length() <= 0 || name.length() > 32) alert("Use 1–32 characters."); else api(payload("event", "kind", "profile", "body", name), data -> alert("Nickname saved")); }).show(); }
	/**
	 * The pasted text goes through parseInvite, so both a bare code and a full invite link are
	 * accepted.
	 */
	void joinPrompt() { EditText input = input("Paste your room code or invite"); new AlertDialog.Builder(this).setTitle("Join a room").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Join", (dialog, which) -> { String id = parseInvite(Uri.parse(input.getText().toString().trim())); if (id.isEmpty()) alert("Enter a Double Feature room invite."); else join(id); }).show(); }
	/**
	 * Increasing epoch drops every response still in flight for the old room. after resets to 0 so
	 * the next room's first poll starts from its first event. key is kept, and join or create
	 * replace it. Removing "current" stops the next launch from rejoining.
	 */
	void leave() { RoomCall.end(this); epoch++; activeRoom = false; polling = false; room = source = ""; after = 0; names.clear(); messages.clear(); Catalog.clearPlayer(this); prefs.edit().remove("current").apply(); Catalog.reset(this); }
	// A size of -2 requests a private two-seat room.
	void create(int size) { soloRequest = size == -2; if (size == -2) size = 2; leave(); key = UUID.randomUUID().toString(); api(payload("create", "capacity", size), data -> { String id = data.optString("id"); SoloShelf.created(this, id); prefs.edit().putString("seat:" + id, key).apply(); join(id); }); }
	/**
	 * Ignores anything that is not a UUID. A seat key already stored for this room is reused, so
	 * rejoining keeps the same seat. Otherwise SeatKeyClient takes the key from BASE's web storage,
	 * or a new one, and stores it before enter runs, so a retry reuses it.
	 */
	void join(String value) { if (!value.matches(UUID_RE)) return; leave(); room = value; key = prefs.getString("seat:" + value, ""); if (!key.isEmpty()) { enter(); return; } WebView web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.setWebViewClient(new SeatKeyClient(this, value, epoch)); web.loadDataWithBaseURL(BASE + "/", "", "text/html", "UTF-8", null); }
	/**
	 * On success the room is marked active and remembered, apply loads its state, and the screen
	 * opens on Discover when the room is personal and has no source, otherwise on Watch. On
	 * failure the room state is cleared before the reason is shown.
	 */
	void enter() { JSONObject action = payload("join"); async(updates, () -> request(BASE + "/api", action), data -> { activeRoom = true; prefs.edit().putString("current", room).apply(); apply(data); Catalog.joined(this, SoloShelf.personal(this) && source.isEmpty() ? "Discover" : "Watch"); }, reason -> { leave(); alert(reason); }); }
	/**
	 * Inside a room the shared text is the room id; outside one it is the app name.
	 */
	void share() { SoloShelf.shared(this); refreshSocialControls(); startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, activeRoom ? room : "Double Feature Cinema"), "Share Double Feature")); }
	/**
	 * The player views are detached from their old parents so they can be added to the rebuilt
	 * layout. searchSeq is increased so results for the previous Discover screen are dropped.
	 * chatLog and statusText are nulled so renderChat and apply leave discarded views alone until
	 * buildParty recreates them.
	 */
	void roomScreen(String target) { if (!activeRoom) { Screen.room(this); return; } if (player != null && player.getParent() != null) ((ViewGroup) player.getParent()).removeView(player); if (nativePlayer != null && nativePlayer.getParent() != null) ((ViewGroup) nativePlayer.getParent()).removeView(nativePlayer); tab = target; searchSeq++; chatLog = null; statusText = null; layout(target.equals("Watch") ? "Screening room" : target); badge = text(occupied + " / " + capacity + " seats", 14, accent); if (target.equals("Watch")) { buildParty(); refreshSocialControls(); } else { content.addView(badge); discover(); } RoomCall.attach(this); Screen.room(this); }
	boolean isTelevision() { return (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION; }
	/**
	 * The TV layout has no chat. The player fills the remaining height and focus starts on Browse
	 * for D-pad use.
	 */
	void televisionParty() { nowTitle = text(title(), 22, ink); LinearLayout controls = row(); controls.setPadding(dp(20), 0, dp(20), 0); weight(controls, nowTitle); Button browse = btn("Browse", () -> roomScreen("Discover")); controls.addView(browse); controls.addView(btn("Play / pause", this::remotePlayback)); callButtons(controls); content.addView(controls); roomView = column(); content.addView(roomView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); mountPlayer(); browse.requestFocus(); }
	/**
	 * Toggles play/pause from the estimated current position. For example, with position 100,
	 * playing and received 3 s ago, it sends pos 103 with playing false. The new state arrives
	 * through tick.
	 */
	void remotePlayback() { if (source.isEmpty()) { roomScreen("Discover"); return; } if (locked && !host) { alert("The host controls playback."); return; } double now = position + (playing ? (SystemClock.elapsedRealtime() - received) / 1000.0 : 0); api(payload("sync", "pos", now, "playing", !playing), data -> tick()); }
	/**
	 * Only the first press of the media key acts; repeats are consumed so holding the key does not
	 * toggle playback again and again.
	 */
	@Override public boolean onKeyDown(int key, KeyEvent event) { if (isTelevision() && activeRoom && tab.equals("Watch")) { if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (event.getRepeatCount() == 0) remotePlayback(); return true; } } return super.onKeyDown(key, event); }
	/**
	 * Below the player come the chat header, status line, chat log and composer. Send is disabled
	 * until the server replies, and the input is cleared only if it still holds the text that was
	 * sent, so typing done meanwhile is kept. Messages must be 1–999 characters. Focus moves to
	 * base so the input does not grab focus and open the keyboard.
	 */
	void buildParty() { if (isTelevision()) { televisionParty(); return; } nowTitle = text(title(), 20, ink); nowTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); nowTitle.setSingleLine(true); nowTitle.setEllipsize(TextUtils.TruncateAt.END); LinearLayout header = row(); header.setPadding(dp(12), 0, dp(8), 0); weight(header, nowTitle); header.addView(btn("Browse", () -> roomScreen("Discover"))); content.addView(header); roomView = column(); content.addView(roomView); mountPlayer(); LinearLayout chatHeader = row(); chatHeader.setPadding(dp(12), 0, dp(12), 0); TextView heading = text("Room chat", 19, ink); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); weight(chatHeader, heading); callButtons(chatHeader); content.addView(chatHeader); statusText = text("", 13, accent); statusText.setPadding(dp(12), 0, dp(12), dp(3)); content.addView(statusText); chatScroll = new ScrollView(this); content.addView(chatScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); chatLog = column(); chatLog.setPadding(dp(12), 0, dp(12), dp(8)); chatScroll.addView(chatLog); renderChat(); LinearLayout composer = row(); composer.setPadding(dp(4), 0, dp(4), 0); content.addView(composer); Button emoji = btn("☺", () -> {}); emoji.setContentDescription("Send a reaction"); emoji.setMinWidth(dp(46)); emoji.setMinimumWidth(dp(46)); composer.addView(emoji, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT)); emoji.setOnClickListener(view -> { PopupMenu menu = new PopupMenu(this, emoji); for (String item : new String[]{"❤️", "😂", "🍿", "😮", "👏"}) menu.getMenu().add(item); menu.setOnMenuItemClickListener(choice -> { api(payload("event", "kind", "chat", "body", choice.getTitle().toString()), data -> tick()); return true; }); menu.show(); }); EditText input = input("Message the party"); input.setImeOptions(EditorInfo.IME_ACTION_SEND); weight(composer, input); Button send = primary("Send", () -> {}); send.setOnClickListener(view -> { String value = input.getText().toString().trim(); if (value.isEmpty()) return; if (value.length() > 999) { input.setError("Use fewer than 1,000 characters"); return; } send.setEnabled(false); JSONObject action = payload("event", "kind", "chat", "body", value); async(updates, () -> request(BASE + "/api", action), data -> { send.setEnabled(true); if (input.getText().toString().trim().equals(value)) input.setText(""); tick(); }, reason -> { send.setEnabled(true); alert(reason); }); }); composer.addView(send); input.setOnEditorActionListener((view, action, key) -> { if (action != EditorInfo.IME_ACTION_SEND) return false; send.performClick(); return true; }); base.setFocusableInTouchMode(true); base.requestFocus(); }
	/**
	 * Both the Search button and the keyboard action call search with the trimmed text. Empty text
	 * is ignored there.
	 */
	void discover() { EditText input = input("Movie, series or K-drama"); content.addView(input); content.addView(primary("Search", () -> search(input.getText().toString().trim()))); input.addTextChangedListener(new TitleSuggestions(this)); input.setOnEditorActionListener((view, action, key) -> { search(input.getText().toString().trim()); return true; }); results = column(); content.addView(results); recent(); SoloShelf.render(this); }
	/**
	 * The title comes from the source URL's "name" query parameter. A source without that
	 * parameter shows "Room movie".
	 */
	String title() { if (source.isEmpty()) return "Choose something to watch"; String value = Uri.parse(source).getQueryParameter("name"); return value == null ? "Room movie" : value; }
	/**
	 * A query like "k-drama" or "korean dramas" shows a fixed list of series without a network
	 * call. Other queries run the movie and series catalogs in parallel. Each result is dropped if
	 * a newer search started or the tab changed. The first response removes the "Searching…"
	 * placeholder, which is the only leading TextView that is not a Button. Each kind adds at most
	 * 10 entries.
	 */
	void search(String query) { if (query.isEmpty()) return; int generation = ++searchSeq; results.removeAllViews(); results.addView(text("Searching…", 16, ink)); if (query.toLowerCase(Locale.ROOT).matches("(k[ -]?dramas?|korean dramas?)")) { results.removeAllViews(); for (String[] drama : new String[][]{{"tt10850932", "Crash Landing on You"}, {"tt10919420", "Squid Game"}, {"tt5182866", "Reply 1988"}, {"tt5994364", "Goblin"}, {"tt20869502", "The Glory"}}) addResult(drama[0], drama[1], "series"); return; } for (String kind : new String[]{"movie", "series"}) { String url = CAT + "/catalog/" + kind + "/top/search=" + Uri.encode(query) + ".json"; async(net, () -> request(url, null), data -> { if (generation != searchSeq || !tab.equals("Discover")) return; if (results.getChildCount() > 0 && results.getChildAt(0) instanceof TextView && !(results.getChildAt(0) instanceof Button)) results.removeViewAt(0); JSONArray result = data.optJSONArray("metas"); if (result == null) return; for (int i = 0; i < Math.min(10, result.length()); i++) { JSONObject entry = result.optJSONObject(i); if (entry != null) addResult(entry.optString("id"), entry.optString("name") + " (" + entry.optString("releaseInfo") + ")", kind); } if (results.getChildCount() == 0) results.addView(text("No titles found", 16, ink)); }, failure -> { if (generation == searchSeq) alert("Catalog unavailable. Try again."); }); } }
	/**
	 * Series open the season and episode picker; movies are selected directly with no episode
	 * suffix.
	 */
	private void openResult(String kind, String id, String name) { if (kind.equals("series")) episodes(id, name); else selectTitle(id, name, ""); }
	// Season 0 (specials) is listed after the regular seasons.
	void episodes(String id, String name) { int generation = ++searchSeq; async(net, () -> request(CAT + "/meta/series/" + id + ".json", null), data -> { if (generation != searchSeq) return; JSONArray videos = data.optJSONObject("meta") == null ? null : data.optJSONObject("meta").optJSONArray("videos"); TreeMap<Integer, TreeSet<Integer>> map = new TreeMap<>(); for (int i = 0; videos != null && i < videos.length(); i++) { JSONObject video = videos.optJSONObject(i); if (video != null && video.optInt("episode") > 0) map.computeIfAbsent(video.optInt("season"), k -> new TreeSet<>()).add(video.optInt("episode")); } ArrayList<Integer> seasons = new ArrayList<>(map.keySet()); if (seasons.remove(Integer.valueOf(0))) seasons.add(0); if (seasons.isEmpty()) { alert("No episodes listed."); return; } String[] values = new String[seasons.size()]; for (int i = 0; i < values.length; i++) values[i] = "Season " + seasons.get(i); new AlertDialog.Builder(this).setTitle(name).setItems(values, (dialog, index) -> { int season = seasons.get(index); ArrayList<Integer> list = new ArrayList<>(map.get(season)); String[] labels = new String[list.size()]; for (int i = 0; i < labels.length; i++) labels[i] = "Episode " + list.get(i); new AlertDialog.Builder(this).setTitle(values[index]).setItems(labels, (d, episode) -> selectTitle(id, name + " · S" + season + " E" + list.get(episode), "/" + season + "/" + list.get(episode))).show(); }).show(); }, this::alert); }
	void addResult(String id, String label, String kind) { Catalog.result(this, id, label, kind); }
	/**
	 * Loads seven groups at once and adds up to 4 items from each, in whatever order the responses
	 * arrive. An id of "tt" plus 7–9 digits is selected directly, with a "/season/episode" suffix
	 * when the kind is Episode. Any other id starts a title search instead. Failures are ignored.
	 */
	void recent() { int generation = ++searchSeq; results.removeAllViews(); for (String group : new String[]{"movies", "episodes", "flixgaze", "kaa", "holly", "anitaku", "crunchyroll"}) async(net, () -> request(BASE + "/recent/" + group, null), data -> { if (generation != searchSeq) return; JSONArray items = data.optJSONArray("items"); for (int i = 0; items != null && i < Math.min(4, items.length()); i++) { JSONObject item = items.optJSONObject(i); String title = item.optString("title"), value = item.optString("id"); results.addView(btn(title + " · " + item.optString("source"), () -> { if (value.matches("tt[0-9]{7,9}")) selectTitle(value, title, item.optString("kind").equals("Episode") ? "/" + item.optInt("season") + "/" + item.optInt("episode") : ""); else search(title); })); } }, failure -> {}); }
	/**
	 * Call buttons exist only in two-seat rooms. Their tags let refreshSocialControls find them on
	 * TV.
	 */
	void callButtons(LinearLayout parent) { if (capacity == 2) { View audio = btn("Audio call", new CallButton(this, "audio")); audio.setTag("audio"); parent.addView(audio); View video = btn("Video call", new CallButton(this, "video")); video.setTag("video"); parent.addView(video); } }
	/**
	 * Outside a room, the downloads screen opens with no extras.
	 */
	void downloads() { Intent intent = new Intent(this, OfflineActivity.class); if (activeRoom) intent.putExtra("source", source).putExtra("room", room).putExtra("seat", key).putExtra("title", title()); startActivity(intent); }
	/**
	 * Builds a source such as BASE/title/tt1234567/2/5?name=… for an episode. The reply is not
	 * applied here; the new source reaches source through a later poll's apply, which remounts the
	 * player.
	 */
	void selectTitle(String id, String name, String episode) { api(payload("source", "src", BASE + "/title/" + id + episode + "?name=" + Uri.encode(name)), data -> roomScreen("Watch")); }
	void extras() { roomScreen("Discover"); }
	void dial(String mode) { RoomCall.dial(this, mode); }
	/**
	 * Picks a player from source. A BASE title path or a matching movie path on one other host is
	 * turned into an embed path for the WebView page. A /film/ URL or a path ending in mp4, webm,
	 * m4v or mov plays in a VideoView. Anything else shows a prompt to choose another title.
	 */
	void mountPlayer() {
		EpisodeNav.bind(this);
		SoloShelf.rememberTitle(this);
		roomView.removeAllViews(); if (source.isEmpty()) { Button choose = primary("Choose a movie or series", () -> roomScreen("Discover")); roomView.addView(choose, ViewGroup.LayoutParams.MATCH_PARENT, dp(76)); Screen.movie(this); return; }
		Uri uri = Uri.parse(source); String path = uri.getPath() == null ? "" : uri.getPath(); String embedded;
		// For example, "/title/tt1234567/2/5" gives "tt1234567/2/5" after substring(7) and becomes
		// "/embed/tv/tt1234567/2/5". A path without an episode becomes "/embed/movie/tt1234567".
		if (source.startsWith(BASE + "/title/") && path.matches("/title/tt[0-9]{7,9}(/[0-9]+/[0-9]+)?")) { String value = path.substring(7); embedded = "/embed/" + (value.contains("/") ? "tv/" : "movie/") + value; }
		else if ("primeflix.to".equals(uri.getHost()) && path.matches("/player/movie/[0-9]+/?")) embedded = "/embed/movie/" + path.split("/")[3];
		else embedded = null;
		if (embedded == null && !source.startsWith(BASE + "/film/") && !path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|m4v|mov)")) { roomView.addView(btn("Choose a supported title", this::extras)); Screen.movie(this); return; }
		// Phones use a 16:9 height capped at the larger of 90 dp and 32% of screen height. For a
		// 1080×2400 screen that is min(608, 768) = 608 px. TVs fill the remaining space.
		int playerHeight = isTelevision() ? ViewGroup.LayoutParams.MATCH_PARENT : Math.min(Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f), Math.max(dp(90), (int)(getResources().getDisplayMetrics().heightPixels * 0.32)));
		// The VideoView is created once per source, because destroyPlayer nulls it when the source
		// changes. For /film/ sources it sends the cookie stored by request. Once prepared, it
		// marks the player ready and syncs immediately.
		if (embedded == null) { if (nativePlayer == null) { nativePlayer = new VideoView(this); nativePlayer.setMediaController(new MediaController(this)); HashMap<String, String> headers = new HashMap<>(); if (source.startsWith(BASE + "/film/")) { String cookie = CookieManager.getInstance().getCookie(source); if (cookie != null) headers.put("Cookie", cookie); } nativePlayer.setVideoURI(uri, headers); nativePlayer.setOnPreparedListener(item -> { playerReady = true; sync(); }); }
		roomView.addView(nativePlayer, ViewGroup.LayoutParams.MATCH_PARENT, playerHeight); Screen.movie(this); return; }
		// A WebView that already exists, such as one kept across roomScreen rebuilds or created by
		// warm, is reattached as it is rather than reloaded.
		if (player == null) {
	player = new WebView(this); player.setBackgroundColor(Color.BLACK);
	WebSettings settings = player.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
	// Returning true for main-frame navigations keeps the top page on the player document, while
	// subframes still load. openPlayer runs only once per WebView, guarded by playerReady.
	player.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) { return request.isForMainFrame(); } @Override public void onPageFinished(WebView web, String loaded) { if (web == player && !playerReady) { playerReady = true; web.evaluateJavascript("openPlayer(" + JSONObject.quote(embedded) + ")", null); } } });
	// Only one fullscreen view is allowed, and a second request is refused straight away.
	// Fullscreen hides base and lays the view over the whole root.
	player.setWebChromeClient(new WebChromeClient() { @Override public void onShowCustomView(View view, CustomViewCallback callback) { if (full != null) { callback.onCustomViewHidden(); return; } full = view; fullCb = callback; base.setVisibility(View.GONE); root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); } @Override public void onHideCustomView() { closeFull(); } });
	// Loading with BASE as the base URL gives the page that origin for relative URLs, storage and
	// cookies.
	player.loadDataWithBaseURL(BASE + "/", Catalog.style(this, playerDoc), "text/html", "UTF-8", null); }
		roomView.addView(player, ViewGroup.LayoutParams.MATCH_PARENT, playerHeight); Screen.movie(this);
	}
	/**
	 * Builds the player WebView the same way as mountPlayer, but opens the given path. mountPlayer
	 * later reuses it because player is no longer null.
	 */
	void warm(String path) { player = new WebView(this); player.setBackgroundColor(Color.BLACK); WebSettings settings = player.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); player.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) { return request.isForMainFrame(); } @Override public void onPageFinished(WebView web, String loaded) { if (web == player && !playerReady) { playerReady = true; web.evaluateJavascript("openPlayer(" + JSONObject.quote(path) + ")", null); } } }); player.setWebChromeClient(new WebChromeClient() { @Override public void onShowCustomView(View view, CustomViewCallback callback) { if (full != null) { callback.onCustomViewHidden(); return; } full = view; fullCb = callback; base.setVisibility(View.GONE); root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); } @Override public void onHideCustomView() { closeFull(); } }); player.loadDataWithBaseURL(BASE + "/", Catalog.style(this, playerDoc), "text/html", "UTF-8", null); }
	/**
	 * Fields are cleared before the callback so a re-entrant onHideCustomView finds full null and
	 * does nothing.
	 */
	void closeFull() { if (full != null) { root.removeView(full); full = null; base.setVisibility(View.VISIBLE); WebChromeClient.CustomViewCallback callback = fullCb; fullCb = null; callback.onCustomViewHidden(); } }
	// The native player reports its own play/pause changes, then follows newer room revisions once a quiet period has passed.
	void sync() { if (!playerReady || !activeRoom) return; double now = this.position + (playing ? (SystemClock.elapsedRealtime() - this.received) / 1000.0 : 0); if (player != null) { String expected = source; player.evaluateJavascript("tick(" + obj("pos", now, "playing", playing) + "," + host + "," + locked + "," + isSolo() + "," + roomRevision + ")", value -> { if (value != null && value.startsWith("{") && activeRoom && source.equals(expected)) try { JSONObject report = new JSONObject(value); api(payload("sync", "pos", report.getDouble("pos"), "playing", report.getBoolean("playing")), ignored -> {}); } catch (Exception ignored) {} }); } else if (nativePlayer != null) { long elapsed = SystemClock.elapsedRealtime(); boolean actual = nativePlayer.isPlaying(); double local = nativePlayer.getCurrentPosition() / 1000.0; if ((host || !locked) && elapsed > directQuiet && actual != directLast) { directLast = actual; api(payload("sync", "pos", local, "playing", actual), ignored -> {}); return; } if (roomRevision > nativeRevision) { nativeRevision = roomRevision; if (!isSolo()) { if (Math.abs(local - now) > 1.8) nativePlayer.seekTo((int) (now * 1000)); if (actual != playing) { if (playing) nativePlayer.start(); else nativePlayer.pause(); directQuiet = elapsed + 700; } directLast = playing; } } } }
	/**
	 * Personal rooms hide the social controls. On TV these are the tagged call buttons; elsewhere
	 * they are every view after roomView, meaning the chat header, status line, chat log and
	 * composer.
	 */
	void refreshSocialControls() { if (content == null || !"Watch".equals(tab)) { Screen.social(this); return; } int visibility = SoloShelf.personal(this) ? View.GONE : View.VISIBLE; if (isTelevision()) { View audio = content.findViewWithTag("audio"); if (audio != null) { audio.setVisibility(visibility); View video = content.findViewWithTag("video"); if (video != null) video.setVisibility(visibility); } Screen.social(this); return; } if (roomView != null) { int start = content.indexOfChild(roomView); if (start >= 0) for (int i = start + 1, end = content.getChildCount(); i < end; i++) content.getChildAt(i).setVisibility(visibility); } Screen.social(this); }
	/**
	 * The log auto-scrolls only if it was already at the bottom before the redraw, so reading
	 * older lines is not interrupted. Only the last 60 messages are drawn.
	 */
	void renderChat() { if (chatLog == null || chatScroll == null) { Screen.bubbles(this); return; } boolean atEnd = !chatScroll.canScrollVertically(1); chatLog.removeAllViews(); if (messages.isEmpty()) chatLog.addView(text("No messages yet.", 15, ink)); for (int i = Math.max(0, messages.size() - 60); i < messages.size(); i++) chatLog.addView(text(messages.get(i), 16, ink)); if (atEnd) chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN)); Screen.bubbles(this); }
	void apply(JSONObject response) {
		// Reads host, lock, capacity and occupancy from the response. Events are handled in order,
		// raising after to the highest id. A profile event earlier in the same batch already names
		// the chat lines after it. Chat is redrawn once per batch and only when a chat event
		// arrived. The source then drives a player remount, and sync runs after every apply.
		JSONObject state = response.optJSONObject("state"); if (state == null) return; host = response.optBoolean("host"); locked = state.optInt("locked") == 1; capacity = state.optInt("capacity", 2); occupied = response.optInt("occupied", 1); if (occupied > 1) SoloShelf.shared(this); if (badge != null) badge.setText(occupied + " of " + capacity + " seats"); JSONArray events = response.optJSONArray("events"); boolean changed = false; for (int i = 0; events != null && i < events.length(); i++) { JSONObject event = events.optJSONObject(i); after = Math.max(after, event.optInt("id")); RoomCall.event(this, event); String actor = event.optString("who"); if (event.optString("kind").equals("profile")) names.put(actor, event.optString("body")); if (event.optString("kind").equals("chat")) { Screen.sender(this, actor); messages.add((names.containsKey(actor) ? names.get(actor) : actor) + ": " + event.optString("body")); changed = true; } } if (changed) renderChat();
		// While playing, the position is advanced by the time since the server's last change.
		playing = state.optInt("playing") == 1; roomRevision = state.optLong("changed"); position = state.optDouble("pos", 0.0) + (playing ? Math.max(0, response.optLong("now") - state.optLong("changed")) / 1000.0 : 0); received = SystemClock.elapsedRealtime(); String next = state.optString("src"); if (!next.equals(source)) { destroyPlayer(); source = next; if (activeRoom && tab.equals("Watch") && roomView != null) { nowTitle.setText(title()); mountPlayer(); } } if (statusText != null) statusText.setText(source.isEmpty() ? "" : (playing ? "Playing" : "Paused") + " · " + (locked ? "Host controls playback" : "Shared controls")); sync(); refreshSocialControls(); }
	/**
	 * Resets playerReady so the next player runs openPlayer or its prepared callback before sync
	 * acts. Both player kinds are detached, stopped and released.
	 */
	void destroyPlayer() { closeFull(); playerReady = false; if (player != null) { ViewGroup parent = (ViewGroup) player.getParent(); if (parent != null) parent.removeView(player); player.destroy(); player = null; } if (nativePlayer != null) { nativePlayer.stopPlayback(); ViewGroup parent = (ViewGroup) nativePlayer.getParent(); if (parent != null) parent.removeView(nativePlayer); nativePlayer = null; } }
	@Override public void onResume() { super.onResume(); foreground = true; handler.post(loop); }
	@Override public void onPause() { foreground = false; handler.removeCallbacks(loop); super.onPause(); }
	/**
	 * The polling flag keeps at most one poll in flight. On failure the page's lostConnection is
	 * called only if it exists, and the status line shows that the connection is being retried.
	 */
	void tick() { if (Catalog.opening(this)) return; if (activeRoom && !polling && foreground) { polling = true; JSONObject action = payload("poll", "after", after); async(net, () -> request(BASE + "/api", action), data -> { polling = false; apply(data); }, reason -> { polling = false; if (player != null) player.evaluateJavascript("typeof lostConnection==='function' && lostConnection()", null); if (statusText != null) statusText.setText("Reconnecting…"); }); } }
	/**
	 * Back first closes fullscreen, then returns from Discover to Watch. On Watch it asks before
	 * leaving the room.
	 */
	@Override public void onBackPressed() { if (Catalog.cancelBack(this)) return; if (full != null) closeFull(); else if (activeRoom && !tab.equals("Watch")) roomScreen("Watch"); else if (activeRoom) new AlertDialog.Builder(this).setMessage("Return to the home screen?").setNegativeButton("Stay", null).setPositiveButton("Home", (dialog, which) -> leave()).show(); else super.onBackPressed(); }
	/**
	 * Increasing epoch drops callbacks still queued on the main thread, and shutdownNow interrupts
	 * running requests.
	 */
	@Override public void onDestroy() { Catalog.dispose(this); RoomCall.end(this); epoch++; handler.removeCallbacks(loop); destroyPlayer(); net.shutdownNow(); updates.shutdownNow(); super.onDestroy(); }
	// Solo: the host is alone in a two-seat room.
	boolean isSolo() { return host && capacity == 2 && occupied == 1; }
	// The dark palette uses drawable backgrounds instead of tints.
	boolean midnight() { return paper == 0xff151519; }
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); RoomCall.permissions(this, requestCode); }
	/**
	 * Any call ends whenever the activity is no longer visible.
	 */
	@Override protected void onStop() { RoomCall.end(this); super.onStop(); }
}
