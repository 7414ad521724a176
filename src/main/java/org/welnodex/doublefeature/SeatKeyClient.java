/*
 * Once a page finishes loading, reads this room's seat key from its localStorage. The key is kept
 * if valid or replaced by a new UUID, then stored and used to enter the room, unless the room
 * generation changed.
 */
package org.welnodex.doublefeature;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

class SeatKeyClient extends WebViewClient {
	final CinemaActivity activity;
	private final String seatId;
	private final int gen;
	SeatKeyClient(CinemaActivity owner, String id, int generation) { activity = owner; seatId = id; gen = generation; }
	/**
	 * The JavaScript result arrives as a JSON literal, so quotes are stripped. A missing item
	 * gives null, which fails the UUID check.
	 */
	@Override public void onPageFinished(WebView web, String url) { web.evaluateJavascript("localStorage.getItem('seat:" + seatId + "')", value -> { web.destroy(); if (gen != activity.epoch) return; String saved = value == null ? "" : value.replace("\"", ""); activity.key = saved.matches(CinemaActivity.UUID_RE) ? saved : UUID.randomUUID().toString(); activity.prefs.edit().putString("seat:" + seatId, activity.key).apply(); activity.enter(); }); }
}
