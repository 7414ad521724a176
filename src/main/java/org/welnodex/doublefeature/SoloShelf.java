/*
 * Keeps one "personal" solo room per device and, while the activity shows that room, builds a
 * discovery shelf of saved progress above a fixed set of picks. created marks a room as personal
 * only when it was requested solo, personal gates every other step, and shared forgets that room
 * and removes the shelf. render builds the shelf and starts readProgress, whose hidden WebView
 * reads the origin's local storage and reports rows back through the page title. addSaved turns
 * each row into a resume button, reusing labels that rememberTitle stored.
 */
package org.welnodex.doublefeature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SoloShelf {
    private static final String ORIGIN = CinemaActivity.BASE + "/";
    /**
     * Preference key holding the id of the single personal room; a new solo room replaces it
     * and shared removes it.
     */
    private static final String PERSONAL_ROOM_KEY = "personal-room";
    /**
     * View tag that lets shared find and remove the shelf, since render keeps no reference to it.
     */
    private static final String TAG = "solo-discovery";
    /**
     * Each row is identifier, display title and kind; kind "Series" opens episodes and anything
     * else selects the title directly, and the identifier also names the poster asset under solo/.
     */
    private static final String[][] PICKS = {
            {"tt29569035", "My Demon", "Series"},
            {"tt0245429", "Spirited Away", "Film"},
            {"tt6710474", "Everything Everywhere All at Once", "Film"},
            {"tt10850932", "Crash Landing on You", "Series"},
            {"tt2582802", "Whiplash", "Film"},
            {"tt0359517", "Johnson Family Vacation", "Film"}
    };

    static void created(CinemaActivity activity, String roomId) {
        // Only a room created from a solo request becomes personal; clearing the flag afterwards
        // keeps the next, unrelated creation from overwriting the stored key.
        if (activity.soloRequest) activity.prefs.edit().putString(PERSONAL_ROOM_KEY, roomId).apply();
        activity.soloRequest = false;
    }

    static boolean personal(CinemaActivity activity) {
        return activity.isSolo() && activity.room.equals(activity.prefs.getString(PERSONAL_ROOM_KEY, ""));
    }

    static void shared(CinemaActivity activity) {
        // The key is forgotten only when the room being shared is the personal one, so sharing any
        // other room leaves it in place.
        if (activity.room != null && activity.room.equals(activity.prefs.getString(PERSONAL_ROOM_KEY, "")))
            activity.prefs.edit().remove(PERSONAL_ROOM_KEY).apply();
        if (activity.content != null) {
            View existing = activity.content.findViewWithTag(TAG);
            if (existing != null) activity.content.removeView(existing);
        }
    }

    static void rememberTitle(CinemaActivity activity) {
        // Only title pages opened in the personal room are labelled, under "label:" plus the URL
        // path, the same form addSaved looks up; a page at title/tt1234567 stores under
        // label:/title/tt1234567.
        if (!personal(activity) || activity.source == null ||
                !activity.source.startsWith(ORIGIN + "title/")) return;
        Uri uri = Uri.parse(activity.source);
        activity.prefs.edit().putString("label:" + uri.getPath(), activity.title()).apply();
    }

    static void render(CinemaActivity activity) {
        if (!personal(activity)) return;
        LinearLayout shelf = new LinearLayout(activity);
        shelf.setOrientation(LinearLayout.VERTICAL);
        shelf.setTag(TAG);
        activity.content.addView(shelf);
        LinearLayout progress = new LinearLayout(activity);
        progress.setOrientation(LinearLayout.VERTICAL);
        shelf.addView(progress);
        // The progress container is placed before the heading but filled later, asynchronously, so
        // resume buttons appear above the picks once the WebView reports back.
        readProgress(activity, progress);
        shelf.addView(activity.text("Movie night picks", 22, activity.ink));
        int columns = activity.isTelevision() ? 3 : 2;
        // Screen width is split across the columns less dp(38), then clamped between dp(60) and
        // dp(124), or dp(155) on television; a 1080-pixel-wide phone starts from 540 pixels minus
        // dp(38). The poster height is then 3/2 of this width.
        int width = activity.getResources().getDisplayMetrics().widthPixels / columns - activity.dp(38);
        int posterWidth = Math.max(activity.dp(60), Math.min(width, activity.dp(activity.isTelevision() ? 155 : 124)));

        LinearLayout row = null;
        for (int index = 0; index < PICKS.length; index++) {
            // A new row starts every columns picks, so six picks give three rows of two, or two
            // rows of three on television.
            if (index % columns == 0) {
                row = new LinearLayout(activity);
                shelf.addView(row);
            }
            String[] pick = PICKS[index];
            Button button = activity.btn(pick[1], () -> {
                if ("Series".equals(pick[2])) activity.episodes(pick[0], pick[1]);
                else activity.selectTitle(pick[0], pick[1], "");
            });
            button.setAllCaps(false);
            button.setContentDescription(pick[1] + ", " + pick[2]);
            try (InputStream input = activity.getAssets().open("solo/" + pick[0] + ".jpg")) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                BitmapDrawable poster = new BitmapDrawable(activity.getResources(), bitmap);
                poster.setBounds(0, 0, posterWidth, posterWidth * 3 / 2);
                button.setCompoundDrawables(null, poster, null, null);
                button.setCompoundDrawablePadding(activity.dp(5));
            } catch (Exception ignored) {}
            // Zero width with weight 1 gives every button in a row an equal share.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(4));
            row.addView(button, params);
        }
    }

    private static void readProgress(CinemaActivity activity, LinearLayout target) {
        // The WebView is never attached to the layout; loading with the origin as base URL lets
        // its script see that origin's local storage.
        WebView web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The readback document only reads local storage and needs no network.
        web.getSettings().setBlockNetworkLoads(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String value) {
                // Titles without the DF: prefix, such as any reported before the script runs, are
                // ignored.
                if (value == null || !value.startsWith("DF:")) return;
                try {
                    // After "DF:" comes at most six rows, newest "at" first, each with path (the
                    // key minus "progress:"), pos and at; the script keeps only entries whose pos
                    // is at least 1 and whose personal flag is true.
                    JSONArray rows = new JSONArray(value.substring(3));
                    for (int index = 0; index < rows.length(); index++) {
                        addSaved(activity, target, rows.getJSONObject(index));
                    }
                } catch (Exception ignored) {}
                // Destroy is posted rather than called inside the WebView's own callback, and it
                // runs even when parsing fails.
                view.post(view::destroy);
            }
        });
        web.loadDataWithBaseURL(ORIGIN,
                "<meta charset=utf-8><script>" +
                "let rows=[];for(const key of Object.keys(localStorage)){if(!key.startsWith('progress:/embed/'))continue;" +
                "try{const v=JSON.parse(localStorage[key]);if(v&&v.pos>=1&&v.personal===true)rows.push({path:key.slice(9),pos:v.pos,at:v.at||0})}catch{}}" +
                "document.title='DF:'+JSON.stringify(rows.sort((a,b)=>b.at-a.at).slice(0,6));</script>",
                "text/html", "UTF-8", null);
    }

    private static void addSaved(CinemaActivity activity, LinearLayout target, JSONObject saved) {
        Uri uri = Uri.parse(saved.optString("path"));
        List<String> segments = uri.getPathSegments();
        // From the script, /embed/movie/tt1234567 gives three segments (embed, movie, id), and
        // /embed/tv/tt1234567/2/5 gives five, ending in season and episode.
        boolean series = segments.size() == 5 && "tv".equals(segments.get(1));
        // Any other shape, an id that is not tt plus seven to nine digits, or a non-numeric season
        // or episode is dropped without a button.
        if ((!series && (segments.size() != 3 || !"movie".equals(segments.get(1)))) ||
                !segments.get(2).matches("tt[0-9]{7,9}") || (series &&
                (!segments.get(3).matches("[0-9]+") || !segments.get(4).matches("[0-9]+")))) return;
        String identifier = segments.get(2), episode = series ? "/" + segments.get(3) + "/" + segments.get(4) : "";
        String defaultLabel = series ? "Saved series" : "Saved film";
        // A pick with the same id supplies its title as the default; a label saved by
        // rememberTitle under /title/id, plus /season/episode for series, overrides it.
        for (String[] pick : PICKS) if (pick[0].equals(identifier)) defaultLabel = pick[1];
        if (series) defaultLabel += " · S" + segments.get(3) + " E" + segments.get(4);
        String label = activity.prefs.getString("label:/title/" + identifier + episode, defaultLabel);
        int position = saved.optInt("pos");
        // The heading is added only with the first valid row, so with no saved progress the
        // section stays empty.
        if (target.getChildCount() == 0) {
            target.addView(activity.text("Continue watching", 22, activity.ink));
        }
        // pos is seconds shown as minutes:seconds, so 125 becomes 2:05.
        target.addView(activity.btn(label + String.format(Locale.ROOT, " · %d:%02d",
                position / 60, position % 60), () -> activity.selectTitle(identifier, label, episode)));
    }
}
