/*
 * Adds a previous/next episode bar above the room view when the activity's source is a title route
 * carrying season and episode numbers. bind removes any earlier bar by its tag, parses the route
 * and the name parameter, inserts a new instance's row and starts load. load gets the sorted
 * episode keys from a shared cache, or fetches series metadata on the activity's net executor and
 * posts the result back to the UI thread. There, ready enables each button only when a neighbor
 * exists, and taps go through choose to the activity's selectTitle.
 */
package org.welnodex.doublefeature;

import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Episode traversal that never moves between specials (season 0) and regular seasons. */
public final class EpisodeNav {
  /**
   * Marks the bar so a later bind can find and remove it, keeping at most one bar in the content
   * layout.
   */
  private static final String TAG = "episode-navigation";
  /**
   * Groups: 1 is the series id, 2 the season, 3 the episode; matches() requires the whole path to
   * fit.
   */
  private static final Pattern ROUTE =
      Pattern.compile("/title/(tt[0-9]{7,9})/([0-9]+)/([0-9]+)");
  /**
   * Keyed by series id, shared by all instances and capped at 12 series.
   */
  private static final LruCache<String, List<Long>> cache = new LruCache<>(12);

  /**
   * Season goes in the upper 32 bits and episode in the lower 32, so numeric order is season then
   * episode; season 2 episode 3 gives 2·2^32 + 3 = 8589934595.
   */
  static long key(int season, int episode) {
    return ((long) season << 32) | (episode & 0xffffffffL);
  }

  /**
   * Skips non-object entries, missing seasons and episodes below 1, while keeping season 0; the
   * TreeSet drops duplicate pairs and sorts, so the list suits binarySearch.
   */
  static List<Long> ordered(JSONArray videos) {
    TreeSet<Long> episodes = new TreeSet<>();
    for (int index = 0; index < videos.length(); index += 1) {
      JSONObject video = videos.optJSONObject(index);
      if (video == null) continue;
      int season = video.optInt("season", -1);
      int episode = video.optInt("episode", -1);
      if (season >= 0 && episode > 0) {
        episodes.add(key(season, episode));
      }
    }
    return new ArrayList<>(episodes);
  }

  /**
   * Null when current isn't listed, the step runs off either end, or the neighbor crosses the
   * season-0 boundary; with [S0E1, S1E1] and current S0E1 stepping +1, the target is S1E1 and the
   * result is null.
   */
  static Long neighbor(List<Long> episodes, long current, int direction) {
    int index = Collections.binarySearch(episodes, current);
    int target = index + direction;
    if (index < 0 || target < 0 || target >= episodes.size()) return null;
    long chosen = episodes.get(target);
    return ((current >>> 32 == 0) != (chosen >>> 32 == 0)) ? null : Long.valueOf(chosen);
  }

  /**
   * Removes the old bar first, so a source that isn't a title route leaves no bar behind.
   */
  public static void bind(CinemaActivity activity) {
    LinearLayout content = activity.content;
    if (content == null) return;
    View current = content.findViewWithTag(TAG);
    if (current != null) {
      content.removeView(current);
    }

    String source = activity.source;
    if (source == null
        || !source.startsWith(CinemaActivity.BASE + "/title/")) {
      return;
    }
    Uri uri = Uri.parse(source);
    Matcher match = ROUTE.matcher(uri.getPath());
    // Inserting at roomView's index places the bar directly above it; nothing is added if roomView
    // isn't a child.
    int index = content.indexOfChild(activity.roomView);
    if (index < 0 || !match.matches()) return;
    long selected;
    try {
      // parseInt throws for numbers past int range, such as a 12-digit season, and then no bar is
      // shown.
      selected = key(Integer.parseInt(match.group(2)), Integer.parseInt(match.group(3)));
    } catch (NumberFormatException invalid) {
      return;
    }

    String name = uri.getQueryParameter("name");
    if (name == null) name = "Series";
    // Drops a trailing " · S<n> E<n>" so the suffix choose appends doesn't pile up, e.g. "Show ·
    // S1 E2" becomes "Show".
    name = name.replaceFirst(" \u00b7 S[0-9]+ E[0-9]+$", "");
    EpisodeNav navigation = new EpisodeNav(activity, source, match.group(1), name, selected);
    content.addView(navigation.bar, index);
    // Runs after addView because currentView needs the bar attached to content.
    navigation.load();
  }

  private final CinemaActivity activity;
  private final String id;
  private final String name;
  private final long current;
  private final String source;
  private final LinearLayout bar;
  private final Button prev;
  private final Button next;
  /**
   * Stays null until ready runs; choose treats null as a cue to reload.
   */
  private List<Long> episodes;

  private EpisodeNav(
      CinemaActivity owner, String source, String series, String title, long selected) {
    activity = owner;
    this.source = source;
    id = series;
    name = title;
    current = selected;
    bar = owner.row();
    bar.setTag(TAG);
    prev = button("Previous episode", -1);
    next = button("Next episode", 1);
  }

  /**
   * Starts disabled until load or ready decides; the label becomes the content description.
   */
  private Button button(String label, int direction) {
    Button value = activity.btn(label, new Runnable() {
      public void run() {
        choose(direction);
      }
    });
    value.setContentDescription(label);
    // U+FE0E asks for text rather than emoji rendering of the skip symbols.
    value.setText(direction < 0 ? "\u23ee\ufe0e" : "\u23ed\ufe0e");
    value.setEnabled(false);
    activity.weight(bar, value);
    return value;
  }

  private void ready(List<Long> ordered) {
    episodes = ordered;
    prev.setEnabled(neighbor(ordered, current, -1) != null);
    next.setEnabled(neighbor(ordered, current, 1) != null);
  }

  private void load() {
    List<Long> cached = cache.get(id);
    if (cached != null) {
      ready(cached);
      return;
    }
    prev.setEnabled(false);
    next.setEnabled(false);
    // The request runs on the net executor, and all view changes are posted back to the UI thread.
    activity.net.execute(new Runnable() {
      public void run() {
        try {
          JSONObject response =
              activity.request(CinemaActivity.CAT + "/meta/series/" + id + ".json", null);
          List<Long> ordered = ordered(response.getJSONObject("meta").getJSONArray("videos"));
          cache.put(id, ordered);
          activity.runOnUiThread(new Runnable() {
            public void run() {
              // If the activity is ending, the bar was removed, or the source changed meanwhile,
              // the list is cached but not applied.
              if (currentView()) ready(ordered);
            }
          });
        } catch (Exception unavailable) {
          // On failure both buttons are enabled while episodes stays null, so a tap reaches
          // choose's reload branch and retries.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              if (currentView()) {
                prev.setEnabled(true);
                next.setEnabled(true);
              }
            }
          });
        }
      }
    });
  }

  /**
   * True only while this bar is attached to the live activity's content and the activity still
   * shows the same source.
   */
  private boolean currentView() {
    return !activity.isFinishing()
        && !activity.isDestroyed()
        && activity.content != null
        && bar.getParent() == activity.content
        && source.equals(activity.source);
  }

  private void choose(int direction) {
    if (!currentView()) return;
    if (activity.locked && !activity.host) {
      activity.alert("The host controls playback.");
      return;
    }
    if (episodes == null) {
      activity.alert("Reloading the episode list.");
      load();
      return;
    }
    Long target = neighbor(episodes, current, direction);
    if (target == null) return;
    // The upper 32 bits give the season, and intValue keeps the lower 32 as the episode.
    int season = (int) (target >>> 32);
    int episode = target.intValue();
    activity.selectTitle(
        id, name + " \u00b7 S" + season + " E" + episode, "/" + season + "/" + episode);
  }
}
