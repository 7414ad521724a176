/*
 * Debounces typing in a search field: each edit cancels the pending search, clears results and
 * schedules a new one 300 ms later. run searches only if no newer edit has come since and the
 * Discover tab is showing.
 */
package org.welnodex.doublefeature;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

final class TitleSuggestions implements TextWatcher, Runnable {
    CinemaActivity owner;
    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    int generation;
    String query;

    TitleSuggestions(CinemaActivity activity) {
        owner = activity;
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Debounce the search; the generation keeps a superseded edit from searching late.
        CinemaActivity activity = owner;
        Handler h = activity.handler;
        h.removeCallbacks(this);
        generation = ++activity.searchSeq;
        LinearLayout results = activity.results;
        // With no results view nothing is scheduled, but the counter is already bumped, so an
        // older search still pending is void.
        if (results == null) return;
        results.removeAllViews();
        query = text.toString().trim();
        // Empty and one-character queries only clear results; "ab" searches after 300 ms.
        if (query.length() >= 2) h.postDelayed(this, 300);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void run() {
        CinemaActivity activity = owner;
        if (activity.searchSeq == generation && "Discover".equals(activity.tab))
            activity.search(query);
    }
}
