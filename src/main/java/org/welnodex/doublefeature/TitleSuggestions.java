/*
 * Debounces typing in a search field: each edit cancels the pending search, clears results and
 * schedules a new one 300 ms later. run searches only if no newer edit has come since and the
 * Discover tab is showing.
 */
package org.welnodex.doublefeature;

import android.text.Editable;
import android.text.TextWatcher;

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
        owner.handler.removeCallbacks(this);
        generation = ++owner.searchSeq;
        // With no results view nothing is scheduled, but the counter is already bumped, so an
        // older search still pending is void.
        if (owner.results == null) return;
        owner.results.removeAllViews();
        query = text.toString().trim();
        // Empty and one-character queries only clear results; "ab" searches after 300 ms.
        if (query.length() >= 2) owner.handler.postDelayed(this, 300);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void run() {
        if (owner.searchSeq == generation && "Discover".equals(owner.tab))
            owner.search(query);
    }
}
