/*
 * Restyles views that CinemaActivity has already built into a themed watch-room interface: header
 * bar, search tab, watch tab, a television variant and chat bubbles. The static entry points
 * (room, social, movie, bubbles, sender) are what callers use; each builds a short-lived Screen
 * whose colours and insets come from a fresh Catalog. watch() regroups the player, media info,
 * call buttons and composer, then tags the content "cinema-room"; movie() and social() act only
 * once that tag is present. update() refreshes title, cover and metadata and then calls fit(),
 * which sizes the player from the room's current height. The static authors map is the only state
 * that outlives a call; sender() fills it and bubbles() reads it to decide which messages are the
 * local user's.
 */
package org.welnodex.doublefeature;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class Screen {
    /**
     * Keyed weakly by activity, so an entry does not by itself keep an activity alive; index i
     * holds the role recorded for the i-th message since the chat was last empty.
     */
    static final WeakHashMap<CinemaActivity, ArrayList<String>> authors = new WeakHashMap<>();
    final CinemaActivity a;
    final Catalog c;
    /**
     * line is the text colour at alpha 23 and muted the same colour at alpha 175, both built with
     * alpha(); edge is the side inset shared by every row.
     */
    final int text, bg, line, muted, edge;

    /**
     * No state is kept between calls apart from authors, because the static helpers construct a
     * new Screen, and so a new Catalog, each time.
     */
    Screen(CinemaActivity activity) {
        a = activity; c = new Catalog(a); text = c.fg; bg = c.bg; line = alpha(text, 23);
        muted = alpha(text, 175); edge = c.pad;
    }

    /**
     * Shifts take precedence over & and |, so this swaps only the top byte: alpha(0xFF202020, 23)
     * gives 0x17202020. Amounts above 255 overflow the shift; 256 ends up as alpha 0.
     */
    static int alpha(int color, int amount) { return color & 0x00ffffff | amount << 24; }
    int scale(int value) { return c.dp(value); }
    static LinearLayout.LayoutParams layoutParams(int width, int height) { return new LinearLayout.LayoutParams(width, height); }
    /**
     * Zero width with weight 1 makes the view take the leftover width of a horizontal row. fill()
     * is the vertical counterpart.
     */
    static LinearLayout.LayoutParams flex() { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); }
    static LinearLayout.LayoutParams fill() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1); }
    /**
     * The radius is in pixels; callers convert their units before passing it.
     */
    static GradientDrawable pill(int fill, float radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(radius); return shape; }

    /**
     * text and fill are colours; size is in sp, because setTextSize(float) uses sp. radius is
     * multiplied by p/10, which equals the display density, so it behaves like dp: radius 13 at
     * density 3 gives p = 30 and a 39 px corner.
     */
    static void skin(TextView b, int text, int fill, int radius, int size) {
        float d = b.getResources().getDisplayMetrics().density;
        int p = Math.round(10 * d);
        // Clearing the theme tint, the press animator and the minimum sizes lets the pill
        // background and the caller's layout params alone decide the look and size.
        b.setBackgroundTintList(null); b.setStateListAnimator(null); b.setElevation(0);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        // The ripple uses text at alpha 55 and a null mask, so the pill itself bounds the ripple.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(text, 55)), pill(fill, radius * p / 10f), null));
        b.setPadding(p, 0, p, 0); b.setAllCaps(false); b.setTextSize(size);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(text); b.setGravity(Gravity.CENTER);
        // Outline ring shown while the view has focus (D-pad navigation)
        b.setOnFocusChangeListener((view, focus) -> {
            // The ring is drawn as a foreground so it sits on top of the ripple background instead
            // of replacing it. The stroke is at least 2 px; at density 3 it is 30 / 5 = 6 px.
            GradientDrawable ring = pill(Color.TRANSPARENT, radius * p / 10f);
            ring.setStroke(Math.max(2, p / 5), text);
            view.setForeground(focus ? ring : null);
        });
    }

    void btn(TextView b, String label, boolean solid) {
        // solid swaps the colours: bg-coloured text on a solid text-coloured pill, instead of
        // text-coloured text on the faint line fill.
        b.setText(label); skin(b, solid ? bg : text, solid ? text : line, 13, 14);
        b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END);
        // Width wraps the label and height is fixed, so long labels are ellipsized instead of
        // growing the button.
        b.setLayoutParams(layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scale(42)));
    }

    void field(EditText e, String hint) {
        // Clearing the tint stops the theme underline from being drawn over the rounded
        // line-coloured background.
        e.setBackgroundTintList(null); e.setBackground(c.shape(line, 15));
        e.setTextColor(text); e.setHintTextColor(muted); e.setPadding(scale(14), 0, scale(9), 0);
        e.setHint(hint); e.setTextSize(15); e.setSingleLine(true);
    }

    void header() {
        a.base.setBackgroundColor(bg);
        // Expects child 0 of base to be the bar LinearLayout, and the bar's child 0 to be the
        // brand TextView.
        LinearLayout bar = (LinearLayout) a.base.getChildAt(0);
        bar.setBackgroundColor(bg); bar.setPadding(edge, scale(7), scale(12), scale(7)); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = (TextView) bar.getChildAt(0);
        // Narrow screens, under 380 dp wide, get 17 sp instead of 20 sp.
        brand.setTextSize(a.getResources().getConfiguration().screenWidthDp < 380 ? 17 : 20);
        brand.setTypeface(Typeface.DEFAULT_BOLD); brand.setLetterSpacing(-.04f); brand.setPadding(scale(8), 0, 0, 0); brand.setSingleLine(true);
        ImageView mark = new ImageView(a); mark.setImageDrawable(a.getApplicationInfo().loadIcon(a.getPackageManager()));
        mark.setBackground(c.shape(bg, 9)); mark.setClipToOutline(true);
        // Inserting the app icon at index 0 moves the brand to index 1, which is why the loop
        // below starts at 2.
        bar.addView(mark, 0, layoutParams(scale(32), scale(32)));
        c.action(mark, a::onBackPressed); mark.setContentDescription("Back");
        for (int i = 2; i < bar.getChildCount(); i++) {
            TextView b = (TextView) bar.getChildAt(i);
            // Only a view whose text is exactly "Menu" becomes the compact ••• control; every
            // other trailing view is relabelled "+ Invite", whatever its old text was.
            if ("Menu".contentEquals(b.getText())) {
                btn(b, "•••", false); b.setContentDescription("Menu");
                b.setBackgroundColor(Color.TRANSPARENT); b.setTextSize(18);
                b.setLayoutParams(layoutParams(scale(46), scale(42)));
            } else btn(b, "+ Invite", false);
        }
    }

    static void room(CinemaActivity a) {
        // Does nothing until the room is active and content exists. The Watch tab goes to tv() on
        // television and to watch() elsewhere; every other tab goes to search().
        if (!a.activeRoom || a.content == null) return;
        Screen s = new Screen(a); s.header();
        if ("Watch".equals(a.tab)) { if (a.isTelevision()) s.tv(a.content); else s.watch(); } else s.search();
    }

    void tv(ViewGroup g) {
        // Recurses only into LinearLayout children; views inside other kinds of ViewGroup keep
        // their old styling. Every EditText found gets the hint "Message".
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            if (child instanceof Button) { TextView b = (TextView) child; skin(b, text, line, 12, 15); b.setMinHeight(scale(42)); }
            else if (child instanceof EditText) field((EditText) child, "Message");
            else if (child instanceof LinearLayout) tv((ViewGroup) child);
        }
    }

    void search() {
        // The discovery block is looked up by tag before removeAllViews below, so it can be put
        // back afterwards.
        LinearLayout content = a.content; LinearLayout discovery = content.findViewWithTag("solo-discovery"); EditText queryField = null; Button searchButton = null;
        // The loop keeps the last EditText and the last Button it meets; if either is missing, the
        // screen is left untouched.
        for (int i = 0; i < content.getChildCount(); i++) { View child = content.getChildAt(i); if (child instanceof EditText) queryField = (EditText) child; else if (child instanceof Button) searchButton = (Button) child; }
        if (queryField == null || searchButton == null) return;
        content.removeAllViews(); content.setPadding(0, 0, 0, scale(22));
        LinearLayout title = c.row(); title.setPadding(edge, scale(6), edge, scale(14));
        TextView heading = c.text("Search", 27, text, true); heading.setLetterSpacing(-.04f); title.addView(heading, flex());
        // Move the first button of the base layout into the title row
        for (int i = 0; i < a.base.getChildCount(); i++) if (a.base.getChildAt(i) instanceof Button) {
            // The button is detached first because a view cannot be added to a second parent. Its
            // label depends on whether a source is loaded.
            Button back = (Button) a.base.getChildAt(i); a.base.removeView(back);
            btn(back, a.source.isEmpty() ? "‹  Room" : "‹  Now playing", false);
            title.addView(back); break;
        }
        content.addView(title); a.badge.setPadding(edge, a.badge.getPaddingTop(), edge, a.badge.getPaddingBottom()); content.addView(a.badge);
        LinearLayout bar = c.row(); bar.setPadding(edge, 0, edge, scale(14));
        field(queryField, "Movies, series, K-drama"); queryField.setCompoundDrawablePadding(scale(8));
        Drawable lens = c.icon(1, muted); lens.setBounds(0, 0, scale(20), scale(20));
        queryField.setCompoundDrawables(lens, null, null, null);
        // Fixed height with weight 1, so the field takes all the row width left over by the search
        // button.
        bar.addView(queryField, new LinearLayout.LayoutParams(0, scale(49), 1));
        btn(searchButton, "Search", true);
        LinearLayout.LayoutParams buttonParameters = layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scale(49));
        buttonParameters.leftMargin = scale(8); bar.addView(searchButton, buttonParameters);
        content.addView(bar); content.addView(a.results); a.results.setPadding(edge, 0, edge, 0);
        if (discovery != null) { content.addView(discovery);
            while (discovery.getChildCount() > 1) discovery.removeViewAt(1);
            View progress = discovery.getChildAt(0); if (progress != null) progress.setPadding(edge, 0, edge, 0);
        } else { discovery = c.col(); content.addView(discovery); }
        // Uses films entries 2, 7, 1, 6 and 4 in that order, so Catalog.films needs at least eight
        // entries.
        c.rail(discovery, "Popular movies", new String[]{Catalog.films[2], Catalog.films[7], Catalog.films[1], Catalog.films[6], Catalog.films[4]}, false);
        c.rail(discovery, "Series to start", Catalog.series, true);
        // discovery is reassigned above, so the anonymous watcher needs this unchanging copy.
        LinearLayout hideDiscovery = discovery;
        // Discovery rails are only shown while the query is blank
        queryField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int n, int x) {}
            // A query of only whitespace counts as blank and keeps the rails visible.
            @Override public void onTextChanged(CharSequence s, int i, int n, int m) { hideDiscovery.setVisibility(s.toString().trim().isEmpty() ? View.VISIBLE : View.GONE); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    void watch() {
        LinearLayout room = a.content; room.setTag("cinema-room");
        // Assumes nowTitle sits in a LinearLayout whose child 1 is a Button, the room's last child
        // is the composer, and the child right after roomView is the actions row.
        LinearLayout info = (LinearLayout) a.nowTitle.getParent();
        Button browse = (Button) info.getChildAt(1);
        // Emptying info detaches nowTitle and the browse button so they can be re-added in new
        // positions. Removing info from the room first keeps the indexes below counted without it.
        info.removeAllViews(); room.removeView(info);
        int playerIndex = room.indexOfChild(a.roomView); int actionsIndex = playerIndex + 1;
        LinearLayout actions = (LinearLayout) room.getChildAt(actionsIndex);
        LinearLayout composer = (LinearLayout) room.getChildAt(room.getChildCount() - 1);

        info.setTag("media-info"); info.setGravity(Gravity.CENTER_VERTICAL);
        info.setPadding(edge, scale(10), edge, scale(10));
        ImageView poster = new ImageView(a); poster.setTag("cover");
        poster.setBackground(c.shape(line, 6)); poster.setClipToOutline(true);
        info.addView(poster, scale(39), scale(57));
        LinearLayout details = c.col(); details.setPadding(scale(11), 0, scale(7), 0);
        a.nowTitle.setTextSize(19); a.nowTitle.setLetterSpacing(-.022f); a.nowTitle.setPadding(0, 0, 0, 0);
        details.addView(a.nowTitle, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView metadata = c.text("", 12, muted, false); metadata.setTag("meta"); metadata.setPadding(0, scale(4), 0, 0);
        metadata.setSingleLine(true); details.addView(metadata);
        info.addView(details, flex());
        btn(browse, "Browse", false); info.addView(browse);
        TextView save = c.control("↓", 24, text, line, a::downloads); save.setContentDescription("Downloads"); save.setTag("save");
        save.setPadding(0, 0, 0, 0); LinearLayout.LayoutParams saveParameters = layoutParams(scale(42), scale(42));
        saveParameters.leftMargin = scale(7); info.addView(save, saveParameters);
        // Inserting at actionsIndex places the media info directly under the player and pushes the
        // actions row down one.
        room.addView(info, actionsIndex, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(edge, scale(6), edge, scale(3));
        actions.setBackgroundColor(alpha(text, 8));
        TextView status = (TextView) actions.getChildAt(0); status.setTextSize(18); status.setLetterSpacing(-.02f); status.setPadding(0, 0, 0, 0);
        for (int i = 1; i < actions.getChildCount(); i++) {
            // Only a tag of "video" picks the video label and icon; any other tag is treated as an
            // audio call.
            Button call = (Button) actions.getChildAt(i); boolean videoCall = "video".equals(call.getTag());
            call.setContentDescription(videoCall ? "Video call" : "Audio call"); btn(call, videoCall ? "Video" : "Audio", false);
            call.setCompoundDrawables(callIcon(videoCall), null, null, null); call.setCompoundDrawablePadding(scale(6));
            LinearLayout.LayoutParams callParameters = layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scale(42)); callParameters.leftMargin = scale(6);
            actions.getChildAt(i).setLayoutParams(callParameters);
        }

        a.statusText.setTextSize(12); a.statusText.setPadding(edge, 0, edge, scale(7)); a.statusText.setTextColor(muted);
        a.statusText.setBackgroundColor(alpha(text, 8));
        a.chatScroll.setBackgroundColor(alpha(text, 8)); a.chatLog.setPadding(edge, scale(7), edge, scale(8));
        composer.setPadding(scale(10), scale(8), scale(10), scale(10)); composer.setGravity(Gravity.CENTER_VERTICAL);
        Button emoji = (Button) composer.getChildAt(0); btn(emoji, "☺", false); emoji.setTextSize(23); emoji.setPadding(0, 0, 0, 0);
        emoji.setLayoutParams(layoutParams(scale(44), scale(46)));
        EditText input = (EditText) composer.getChildAt(1); field(input, "Message the room");
        LinearLayout.LayoutParams inputParameters = new LinearLayout.LayoutParams(0, scale(46), 1);
        inputParameters.setMargins(scale(7), 0, scale(7), 0); input.setLayoutParams(inputParameters);
        Button send = (Button) composer.getChildAt(2); btn(send, "↑", true); send.setTextSize(24); send.setContentDescription("Send message");
        send.setLayoutParams(layoutParams(scale(46), scale(46)));
        // movie(a) runs update() only because this method tagged the room "cinema-room" at the
        // start. The listener refits only when the width or height changes, so relayouts that just
        // move the room are ignored.
        a.refreshSocialControls(); movie(a); room.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if ((b - t) != (oldB - oldT) || (r - l) != (oldR - oldL)) fit();
        });
    }

    Drawable callIcon(boolean video) {
        // The icon is scale(17) pixels square.
        Bitmap bitmap = Bitmap.createBitmap(scale(17), scale(17), Bitmap.Config.ARGB_8888);
        // Drawn on a 20x20 grid scaled to the icon size
        Canvas canvas = new Canvas(bitmap); canvas.scale(scale(17) / 20f, scale(17) / 20f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(text);
        if (video) {
            canvas.drawRoundRect(1, 4, 13, 16, 3, 3, paint);
            // The video icon is a filled rounded body with a filled lens wedge to its right.
            Path arrow = new Path(); arrow.moveTo(14, 8); arrow.lineTo(19, 5); arrow.lineTo(19, 15); arrow.lineTo(14, 12); arrow.close();
            canvas.drawPath(arrow, paint);
        } else {
            canvas.drawRoundRect(7, 1, 13, 13, 3, 3, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);
            // Angles run clockwise from three o'clock, so a sweep from 0 to 180 draws the lower
            // half of the circle, and the line below it forms the microphone stem.
            canvas.drawArc(4, 4, 16, 16, 0, 180, false, paint); canvas.drawLine(10, 16, 10, 20, paint);
        }
        Drawable result = new BitmapDrawable(a.getResources(), bitmap);
        result.setBounds(0, 0, scale(17), scale(17)); return result;
    }

    void fit() {
        // Skips the work until watch() has run, the player slot has a child and the content has
        // been measured with a height above zero.
        if (!"cinema-room".equals(a.content.getTag()) || a.roomView.getChildCount() == 0) return;
        int available = a.content.getHeight(); if (available <= 0) return;
        boolean chatHidden = a.chatScroll.getVisibility() == View.GONE;
        // On short screens with chat open, media info and episode navigation are hidden to make room
        boolean tight = available < scale(440) && !chatHidden;
        View info = a.content.findViewWithTag("media-info"); View episodes = a.content.findViewWithTag("episode-navigation");
        if (info != null) info.setVisibility(tight ? View.GONE : View.VISIBLE);
        if (episodes != null) episodes.setVisibility(tight ? View.GONE : View.VISIBLE);
        View player = a.roomView.getChildAt(0); int height;
        // With no source loaded, the player slot is a fixed scale(82) strip.
        if (a.source.isEmpty()) height = scale(82);
        else {
            // Vertical space reserved for the other controls: 200 when tight, 110 when the chat is
            // hidden, 285 when there is no episode row, otherwise 330.
            int width = a.content.getWidth() - edge * 2; int compact = scale(tight ? 200 : chatHidden ? 110 : episodes == null ? 285 : 330);
            // The height is capped at 16:9 of the inset width and floored at scale(84). For
            // example, width 1000, available 1500 and reserve 990 give min(562, max(84, 510)) =
            // 510.
            height = Math.min(width * 9 / 16, Math.max(scale(84), available - compact));
        }
        // Writing and requesting layout only when the height changes avoids needless layout
        // passes.
        if (player.getLayoutParams().height != height) { player.getLayoutParams().height = height; player.requestLayout(); }
    }
    static void social(CinemaActivity a) { if (a.content != null && "cinema-room".equals(a.content.getTag())) new Screen(a).fit(); }
    static void movie(CinemaActivity a) { if (a.content != null && "cinema-room".equals(a.content.getTag())) new Screen(a).update(); }
    void update() {
        LinearLayout room = a.content; LinearLayout episodes = room.findViewWithTag("episode-navigation");
        if (episodes != null) {
            // Re-inserting at roomView + 2 places the episode row after the player and the media
            // info, whatever its earlier position.
            room.removeView(episodes); room.addView(episodes, room.indexOfChild(a.roomView) + 2);
            episodes.setPadding(edge, 0, edge, scale(7));
            for (int i = 0; i < episodes.getChildCount(); i++) if (episodes.getChildAt(i) instanceof Button) {
                Button b = (Button) episodes.getChildAt(i); skin(b, text, line, 11, 17); b.setMinHeight(scale(42));
                // Buttons after the first get an 8-unit gap; this assumes the row hands out
                // LinearLayout params.
                if (i > 0) ((LinearLayout.LayoutParams) b.getLayoutParams()).leftMargin = scale(8);
            }
        }
        View player = a.roomView.getChildAt(0);
        if (player != null) {
            if (player == a.player) {
                // Drops the alpha byte and formats with Locale.US to give a plain hex colour:
                // 0xFF112233 becomes "#112233".
                String amber = String.format(Locale.US, "#%06x", c.gold & 0xffffff);
                // setAccent is called only if the page defines it. JSONObject.quote turns the
                // title into a quoted, escaped JavaScript string literal.
                a.player.evaluateJavascript("window.setAccent && setAccent('" + amber + "');if(document.getElementById('caption'))document.getElementById('caption').textContent=" + JSONObject.quote(a.title()), null);
            }
            if (player instanceof Button) {
                Button button = (Button) player; skin(button, text, line, 16, 17); if (a.source.isEmpty()) button.setText("＋   Choose a movie or series");
            } else { player.setBackground(c.shape(Color.BLACK, 14)); player.setClipToOutline(true); }
            // The current height is carried over so the value set by fit() survives the new
            // params.
            LinearLayout.LayoutParams parameters = layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
            parameters.leftMargin = edge; parameters.rightMargin = edge; parameters.topMargin = scale(6); player.setLayoutParams(parameters);
        }
        ImageView cover = room.findViewWithTag("cover"); TextView metadata = room.findViewWithTag("meta");
        // The player is styled even when watch() has not added the cover and meta views; only the
        // media-info part is skipped.
        if (cover == null || metadata == null) return;
        // Path segment 2 holds an IMDb-style id; segments 3 and 4 are season and episode for series
        String[] route = Uri.parse(a.source).getPath() == null ? new String[0] : Uri.parse(a.source).getPath().split("/");
        // Example: path "/x/tt1234567/2/5" splits to ["", "x", "tt1234567", "2", "5"], giving
        // movie and series with season 2 and episode 5. "/x/tt1234567" gives length 3, a movie
        // only. movie is also true for series.
        boolean movie = route.length >= 3 && route[2].matches("tt[0-9]{7,9}"); boolean series = movie && route.length == 5;
        // The switcher is inserted between the row's two buttons. The child count then becomes 3,
        // so later updates do not add it again.
        if (series && episodes != null && episodes.getChildCount() == 2) {
            TextView switcher = c.control("Episodes", 14, text, line, () -> {
                // While playback is locked, only the host can open the episode list; others get an
                // alert instead.
                if (a.locked && !a.host) { a.alert("The host controls playback."); return; }
                a.episodes(route[2], a.nowTitle.getText().toString());
            });
            LinearLayout.LayoutParams parameters = layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scale(42)); parameters.leftMargin = scale(8); episodes.addView(switcher, 1, parameters);
        }
        cover.setVisibility(movie ? View.VISIBLE : View.GONE);
        if (movie) { cover.setImageDrawable(null); Catalog.poster(c, cover, route[2]); }
        // Strips a trailing episode suffix, so "Show · S1 E2" becomes "Show".
        a.nowTitle.setText(a.source.isEmpty() ? "Watch together" : a.title().replaceFirst(" · S[0-9]+ E[0-9]+$", ""));
        metadata.setText(a.source.isEmpty() ? "Invite friends to your room" : series ? "Season " + route[3] + "   •   Episode " + route[4] : movie ? "Movie" : "Room video");
        room.findViewWithTag("save").setVisibility(a.source.isEmpty() ? View.GONE : View.VISIBLE);
        int glow = alpha(c.gold, 40);
        // The top colour is gold at alpha 40 blended over bg, and it fades into plain bg over the
        // upper part of the base. The header is then made transparent so the gradient shows behind
        // it.
        a.base.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{mix(bg, glow), bg, bg}));
        a.base.getChildAt(0).setBackgroundColor(Color.TRANSPARENT); fit();
    }

    // Blends b over a using b's alpha; result is opaque
    static int mix(int a, int b) { int amount = Color.alpha(b), inverse = 255 - amount; return Color.rgb((Color.red(a) * inverse + Color.red(b) * amount) / 255, (Color.green(a) * inverse + Color.green(b) * amount) / 255, (Color.blue(a) * inverse + Color.blue(b) * amount) / 255); }
    // Records the role of each message's sender; the list restarts when the chat is empty
    static void sender(CinemaActivity a, String role) { ArrayList<String> senders = authors.get(a); if (senders == null || a.messages.isEmpty()) authors.put(a, senders = new ArrayList<>()); senders.add(role); }
    static void bubbles(CinemaActivity a) {
        // Child 0 of chatLog is treated as the empty-state placeholder whenever there are no
        // messages.
        if (a.chatLog == null || a.chatLog.getChildCount() == 0) return;
        Screen s = new Screen(a); Catalog c = s.c;
        if (a.messages.isEmpty()) { TextView empty = (TextView) a.chatLog.getChildAt(0); empty.setText("Start the conversation"); empty.setTextColor(s.muted); empty.setTextSize(14); empty.setGravity(Gravity.CENTER); empty.setPadding(0, s.scale(18), 0, 0); return; }
        // offset lines children up with the end of messages: with 30 messages and 20 children,
        // child 0 is message 10, which is also its index in senders.
        String me = a.host ? "Host" : "Guest"; ArrayList<String> senders = authors.get(a); int offset = a.messages.size() - a.chatLog.getChildCount();
        for (int i = 0; i < a.chatLog.getChildCount(); i++) {
            TextView b = (TextView) a.chatLog.getChildAt(i); String value = b.getText().toString(); int split = value.indexOf(": "); String author = split < 0 ? "" : value.substring(0, split);
            // Guests are marked as "You" only when capacity is 2; the host is matched in any room
            // size. The text is split at the first ": ", so "Host: hi" gives author "Host" and
            // body "hi", while text with no ": " gets an empty author.
            int position = offset + i; boolean self = senders != null && position >= 0 && position < senders.size() && me.equals(senders.get(position)) && (a.capacity == 2 || a.host); if (split >= 0) value = value.substring(split + 2);
            b.setText((self ? "You" : author) + "\n" + value); b.setTextSize(15); b.setTextColor(s.text); b.setLineSpacing(s.scale(2), 1f);
            // end is the newline just inserted after the name, so the size and colour spans cover
            // only the name line. An empty author gives a zero-length span.
            SpannableString styled = new SpannableString(b.getText()); int end = styled.toString().indexOf('\n');
            styled.setSpan(new RelativeSizeSpan(.79f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new ForegroundColorSpan(self ? c.gold : s.muted), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setText(styled); b.setBackground(c.shape(self ? alpha(c.gold, 37) : s.line, 15)); b.setPadding(s.scale(14), s.scale(8), s.scale(14), s.scale(9));
            LinearLayout.LayoutParams parameters = layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); parameters.gravity = self ? Gravity.END : Gravity.START; parameters.bottomMargin = s.scale(8);
            // Bubbles from the local user sit at the end with a left inset; all others sit at the
            // start with a right inset of the same width.
            int inset = s.scale(46); if (self) parameters.leftMargin = inset; else parameters.rightMargin = inset; b.setLayoutParams(parameters);
        }
    }
}
