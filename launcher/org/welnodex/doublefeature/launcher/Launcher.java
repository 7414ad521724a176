/*
 * The start: runs Double Feature's CinemaActivity on Robolectric, as a phone would, with the tests'
 * configuration, and lets a person use it from standard input, one command a line. After each command
 * the main looper and the app's threads settle, then the screen is printed. Activities the app starts
 * inside itself open here; other intents are printed, and the ones that wait for an answer (document
 * picker, install settings, permission requests) are answered by pick, allow and deny. See README for
 * the commands.
 * Options: -Dlink=<invite link> (the launch intent's data), -Dqualifiers=<Robolectric qualifiers>.
 */
package org.welnodex.doublefeature.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.welnodex.doublefeature.CinemaActivity;

/**
 * Runs under Robolectric's runner, so the one test method below executes inside an emulated
 * Android environment; native graphics mode makes View.draw paint real pixels, which the shot
 * command saves as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Runs only the phone method through JUnit, which is how the Robolectric environment gets
     * built; failure traces go to standard error, the exit code is 0 only when the run succeeded,
     * and System.exit ends the JVM even if other threads are still alive.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "phone"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** As a device reports it: the installed app is signed with the test host's update key. */
    public static void signLikeHost() throws Exception {
        // Reads update.crt from the directory named by the host.dir property and makes its encoded
        // certificate the package's only signature in the shadow package manager, so code that
        // asks the package manager for the app's signatures sees it; an unset property resolves
        // the file against the working directory, and a missing or unreadable certificate throws.
        Application app = RuntimeEnvironment.getApplication();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("host.dir"), "update.crt"))) {
            Signature signature = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};
        }
    }

    /** An activity the launcher opened, and the request code it was started for (-1 for none). */
    static final class Open {
        /**
         * The controller drives this activity's lifecycle until it is destroyed; request goes back
         * with the result through onActivityResult when follow pops it.
         */
        final ActivityController<? extends Activity> controller; final int request;
        Open(ActivityController<? extends Activity> controller, int request) { this.controller = controller; this.request = request; }
        Activity activity() { return controller.get(); }
    }

    /** An intent sent outside the app that waits for an answer. */
    static final class Waiting {
        /**
         * from is the activity that gets the answer: through callOnActivityResult for pick and
         * install settings, or through receiveResult for permission requests.
         */
        final Activity from; final int request; final Intent intent;
        Waiting(Activity from, int request, Intent intent) { this.from = from; this.request = request; this.intent = intent; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activities the launcher opened; the head (peek, push, pop) is the one on screen, and
     * each one below it was paused and stopped when the next one opened.
     */
    final Deque<Open> stack = new ArrayDeque<>();
    /**
     * Outside intents started for a result and not yet answered; answer takes the newest match for
     * an action, while allow and deny look for install settings from the oldest.
     */
    final List<Waiting> waiting = new ArrayList<>();
    /**
     * Descriptions of outside intents since the last screen; screen prints each one once and then
     * clears the list.
     */
    final List<String> sent = new ArrayList<>();
    /**
     * How many toasts screen has already reported; a toast line is printed only when the shown
     * count rises past it.
     */
    int toasts;

    @Test public void phone() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        // A non-empty value is given with a leading plus, which Robolectric reads as adding these
        // qualifiers to the current ones rather than replacing them, e.g. -Dqualifiers=land turns
        // the device to landscape.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers("+" + qualifiers);
        start(System.getProperty("link", ""));
        System.out.print(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading stops at end of input, at quit, or once no activity is left open; the line is
        // read before the stack is checked.
        for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // A failing command prints its message after "! " and the loop goes on; the screen is
            // still printed, so the state after the failure can be seen.
            try { run(line); } catch (Exception problem) { System.out.println("! " + problem.getMessage()); }
            System.out.print(screen());
            System.out.flush();
        }
        // Destroys whatever is still open, whichever way the loop ended.
        close();
    }

    /** Starts the app as the home screen does, or with an invite link. */
    public void start(String link) throws Exception {
        // Signing comes first, so the package info already holds the signature when CinemaActivity
        // is created below.
        signLikeHost();
        // Registers PickedFiles under its authority, so the content URIs that pick hands to the
        // app resolve to the picked files.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        // A television has no touch screen, so it starts out of touch mode, as a key press leaves it.
        if ((app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION)
            ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // An empty link starts the app as the home screen does, with ACTION_MAIN; otherwise
        // ACTION_VIEW carries the link as its data.
        Intent start = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setClass makes the intent explicit, since open needs a component to load the class;
        // request -1 means no result goes back when it finishes.
        open(start.setClass(app, CinemaActivity.class), -1);
        // Gives startup at least 300 ms and at most 10 s to settle.
        settle(300, 10000);
    }

    /** One command line, then the app settles. */
    public void run(String line) throws Exception {
        // The limit of 2 keeps spaces inside the argument: "tap My list" gives the verb tap and
        // the argument "My list", and a bare verb gives an empty argument.
        String[] parts = line.trim().split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        // wait uses the same number for the least and the most time, so "wait 1.5" runs the app
        // for about 1500 ms whether or not it is quiet; a missing or non-numeric argument throws
        // NumberFormatException, which phone prints.
        if (parts[0].equals("wait")) settle((long) (Double.parseDouble(argument) * 1000), (long) (Double.parseDouble(argument) * 1000));
        else { command(parts[0], argument); settle(300, 10000); }
    }

    /**
     * Pops from the top, taking each remaining activity through pause, stop and destroy;
     * afterwards the stack is empty and screen reports that the app has closed.
     */
    public void close() { while (!stack.isEmpty()) stack.pop().controller.pause().stop().destroy(); }

    /**
     * peek gives null on an empty stack, so callers need at least one open activity or this throws
     * NullPointerException.
     */
    public Activity top() { return stack.peek().activity(); }

    /** Opens one of the app's activities above the current one, as the app's startActivity would. */
    public void open(Intent intent, int request) {
        // The current top is paused and stopped first, so only one activity is resumed at a time;
        // setup then takes the new one through create, start, resume and making it visible before
        // it becomes the top.
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        stack.push(new Open(Robolectric.buildActivity(type, intent).setup(), request));
    }

    /**
     * Needs an explicit intent: without a component, getComponent is null and this throws
     * NullPointerException, and an unknown class name is rethrown as IllegalStateException.
     */
    static Class<?> classOf(Intent intent) {
        try { return Class.forName(intent.getComponent().getClassName()); } catch (ClassNotFoundException missing) { throw new IllegalStateException(missing); }
    }

    /** Runs the main looper with the clock following real time, until it is quiet or the time is up. */
    public void settle(long least, long most) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // quiet is the last time anything happened; it starts equal to start, so rounds with no
        // work let the quiet span count from the beginning.
        long start = System.currentTimeMillis(), quiet = start;
        while (true) {
            // The looper's state is read before the step, so work that was already pending counts
            // as busy even when idleFor runs all of it.
            boolean busy = !looper.isIdle();
            // Sleeping 40 ms of real time and then moving the looper's clock 40 ms keeps the app's
            // clock in step with the wall clock, and gives the app's own threads real time to post
            // their results back.
            Thread.sleep(40);
            looper.idleFor(Duration.ofMillis(40));
            // An activity that follow opened or closed also counts as activity.
            if (follow()) busy = true;
            long now = System.currentTimeMillis();
            if (busy) quiet = now;
            // Returns at the most time, or once the least time has passed and nothing has happened
            // for 1200 ms; for settle(300, 10000) with no work it returns after about 1200 ms,
            // since the quiet span outlasts the 300 ms floor, and with endless work it returns
            // after 10 s.
            if (now - start >= most || now - start >= least && now - quiet >= 1200) return;
        }
    }

    /** Opens the app's own activities, notes outside intents, and closes finished activities. */
    boolean follow() {
        boolean changed = false;
        // Intent keeps Object's equals, so this map finds a request code only for the same intent
        // object; any other started intent counts as not started for a result.
        Map<Intent, Integer> requests = new HashMap<>();
        // Drains the top activity's for-result starts, which carry the request codes; the loop
        // does nothing if the stack is empty.
        for (ShadowActivity.IntentForResult started; !stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null; )
            requests.put(started.intent, started.requestCode);
        List<Intent> intents = new ArrayList<>();
        // Drains every activity start recorded since the last round, for a result or not.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) intents.add(intent);
        // Reversing flips the drain order; when several of the app's own activities start in one
        // round, the last one handled ends on top of the stack.
        Collections.reverse(intents);
        for (Intent intent : intents) {
            int request = requests.getOrDefault(intent, -1);
            changed = true;
            // An intent for a component in this app's package opens here as an activity, keeping
            // its request code so a result can come back; other intents are recorded for the
            // screen.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) { open(intent, request); continue; }
            sent.add(describe(intent));
            // Only intents started for a result wait for pick, allow or deny; top() is the
            // activity on top at this moment, which can be one opened earlier in this same loop.
            if (request >= 0) waiting.add(new Waiting(top(), request, intent));
        }
        // A finishing activity is popped only while another lies below it, so the root activity is
        // never removed here even when it finishes.
        while (stack.size() > 1 && top().isFinishing()) {
            Open done = stack.pop();
            done.controller.pause().stop().destroy();
            // The one below is restarted and resumed before it gets the result, and the result
            // code and intent are read from the finished activity's shadow after that activity was
            // destroyed.
            stack.peek().controller.restart().resume();
            if (done.request >= 0) shadowOf(top()).callOnActivityResult(done.request, shadowOf(done.activity()).getResultCode(), shadowOf(done.activity()).getResultIntent());
            changed = true;
        }
        // true makes settle treat the round as busy.
        return changed;
    }

    static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "share chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\": " + (inner == null ? "" : inner.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return "permission request " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()) + (intent.getType() == null ? "" : " " + intent.getType());
    }

    /**
     * Only the latest dialog counts: if it has been dismissed, this returns null even when an
     * earlier dialog is still showing.
     */
    Dialog dialog() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing() ? dialog : null; }
    /**
     * The same rule for popup menus, using the shadow's showing flag.
     */
    PopupMenu popup() { PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu(); return menu != null && shadowOf(menu).isShowing() ? menu : null; }

    public void command(String verb, String argument) throws Exception {
        // Every command acts on the top activity as it stood when the command began.
        Activity activity = top();
        switch (verb) {
            // tap and hold look, in order, at a showing popup menu, then at the items of a showing
            // list dialog (both for tap only), then at views in the dialog window or, without a
            // dialog, in the activity window.
            case "tap": case "hold": {
                PopupMenu menu = popup();
                if (menu != null && verb.equals("tap")) {
                    Menu items = menu.getMenu();
                    // Two passes over the items: first an exact title, then a title that contains
                    // the argument, so "tap Remove" prefers an item titled exactly Remove over one
                    // titled "Remove trip.mp4".
                    for (int exact = 1; exact >= 0; exact--)
                        for (int i = 0; i < items.size(); i++)
                            if (matches(items.getItem(i).getTitle(), argument, exact == 1)) {
                                // The listener is taken before the menu is dismissed and called
                                // after it; when no item matches, the search falls through to
                                // dialogs and views.
                                PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
                                menu.dismiss();
                                if (listener != null) listener.onMenuItemClick(items.getItem(i));
                                return;
                            }
                }
                Dialog dialog = dialog();
                // A non-null list view marks a list-style alert dialog, whose items are clicked by
                // index through the shadow.
                if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null && verb.equals("tap")) {
                    CharSequence[] items = ((ShadowAlertDialog) shadowOf(dialog)).getItems();
                    for (int exact = 1; items != null && exact >= 0; exact--)
                        for (int i = 0; i < items.length; i++)
                            if (matches(items[i], argument, exact == 1)) { ((ShadowAlertDialog) shadowOf(dialog)).clickOnItem(i); return; }
                }
                View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), argument);
                if (view == null) throw new IllegalArgumentException("Nothing shows \"" + argument + "\"");
                while (!(verb.equals("tap") ? view.isClickable() : view.isLongClickable()) && view.getParent() instanceof View) view = (View) view.getParent();
                if (verb.equals("tap")) view.performClick(); else view.performLongClick();
                return;
            }
            // setText replaces any earlier text, so each type command sets the whole field.
            case "type": { EditText input = input(); input.requestFocus(); input.setText(argument); return; }
            case "send": {
                EditText input = input();
                // Sends the input's own IME action, or DONE when none is set and the masked value
                // is 0, through onEditorAction, which reaches the app's editor action listener.
                int action = input.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                input.onEditorAction(action == 0 ? EditorInfo.IME_ACTION_DONE : action);
                return;
            }
            case "back": {
                // back closes a popup first, then cancels a dialog, which also runs its cancel
                // listener, and only then goes to the activity.
                if (popup() != null) { popup().dismiss(); return; }
                if (dialog() != null) { dialog().cancel(); return; }
                // The content's first child is noted, so a back press that changed nothing on
                // screen can be recognised afterwards.
                View before = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                activity.onBackPressed();
                // Runs work posted by onBackPressed before comparing.
                shadowOf(Looper.getMainLooper()).idle();
                // Back at the root of an activity the app started returns to the one before.
                if (stack.size() > 1 && dialog() == null && before == ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)) activity.finish();
                return;
            }
            case "key": {
                // Names take the KEYCODE_ prefix: "key DPAD_DOWN" gives KEYCODE_DPAD_DOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + argument);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key " + argument);
                // A key press leaves touch mode, so focus can show and move.
                ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
                // Only the down event's result decides whether the app handled the key.
                boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                View focused = activity.getWindow().getDecorView().findFocus();
                if (handled || focused == null) return;
                // When the app did not handle it, the D-pad arrows move focus to the next view in
                // that direction and centre or enter clicks the focused view; other keys do
                // nothing more.
                int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
                if (direction != 0) { View next = focused.focusSearch(direction); if (next != null) next.requestFocus(); }
                else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) focused.performClick();
                return;
            }
            case "pick": {
                // Takes the newest waiting document picker request, or throws if none waits.
                Waiting picker = answer(Intent.ACTION_OPEN_DOCUMENT);
                File file = new File(argument);
                if (!file.isFile()) throw new IllegalArgumentException("No file " + argument);
                // PickedFiles.add serves the file under a content URI of its name, which goes back
                // with RESULT_OK as the chosen document.
                shadowOf(picker.from).callOnActivityResult(picker.request, Activity.RESULT_OK, new Intent().setData(PickedFiles.add(file)));
                return;
            }
            case "allow": case "deny": {
                boolean allow = verb.equals("allow");
                // Install settings requests are answered first, oldest first; returning right
                // after remove keeps the for-each loop from going on over the changed list.
                for (Waiting settings : waiting)
                    if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings.intent.getAction())) {
                        waiting.remove(settings);
                        // The flag is set before the result, so code that reads
                        // canRequestPackageInstalls in onActivityResult sees the answer.
                        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allow);
                        shadowOf(settings.from).callOnActivityResult(settings.request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                        return;
                    }
                // As the platform answers: through the activity result that Activity hands to
                // dispatchRequestPermissionsResult, which also ends its pending request.
                Waiting request = answer(PackageManager.ACTION_REQUEST_PERMISSIONS);
                String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // deny grants nothing and leaves earlier grants as they are.
                if (allow) shadowOf(app).grantPermissions(names);
                // One result per name, all with the same answer.
                int[] results = new int[names.length];
                java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(request.from).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return;
            }
            case "link": {
                // The first shown WebView in the activity's window; a WebView in a dialog is not
                // searched.
                WebView web = web(activity.getWindow().getDecorView());
                if (web == null) throw new IllegalStateException("No web page is open");
                Uri url = Uri.parse(argument);
                // Describes a main-frame GET from a user gesture, as a tapped link would be, with
                // no headers.
                WebResourceRequest request = new WebResourceRequest() {
                    public Uri getUrl() { return url; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
                };
                // The app's WebViewClient decides first; only when there is no client, or it does
                // not take over, does the page load the URL.
                if (shadowOf(web).getWebViewClient() == null || !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) web.loadUrl(argument);
                return;
            }
            case "download": {
                WebView web = web(activity.getWindow().getDecorView());
                if (web == null || shadowOf(web).getDownloadListener() == null) throw new IllegalStateException("No web page is open");
                // The argument is a URL and an optional MIME type, e.g. "pack.zip application/zip"
                // gives that URL and application/zip; a missing type becomes an empty string, the
                // content disposition is empty and -1 gives no content length.
                String[] values = argument.split("\\s+", 2);
                shadowOf(web).getDownloadListener().onDownloadStart(values[0], "Mozilla/5.0", "", values.length > 1 ? values[1] : "", -1);
                return;
            }
            case "shot": {
                // Draws the dialog's window when one shows, otherwise the activity's; the argument
                // is the PNG file's path.
                View root = dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
                // Bitmap.createBitmap rejects a zero width or height, so a view that was never
                // laid out still gives a 1×1 image.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(argument)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
                return;
            }
            // wait and quit are listed too, though run and phone handle them before command is
            // reached.
            default: throw new IllegalArgumentException("Commands: tap, hold, type, send, back, key, pick, allow, deny, link, download, shot, wait, quit");
        }
    }

    Waiting answer(String action) {
        // Searches from the newest entry back and removes the first with this action, so two
        // pending pickers are answered newest first.
        for (int i = waiting.size() - 1; i >= 0; i--) if (action.equals(waiting.get(i).intent.getAction())) return waiting.remove(i);
        throw new IllegalStateException("Nothing waits for " + action);
    }

    static boolean matches(CharSequence value, String wanted, boolean exact) {
        // Only the shown text is trimmed; null never matches, exact needs equal text, and
        // otherwise containment is enough.
        if (value == null) return false;
        String text = value.toString().trim();
        return exact ? text.equals(wanted) : text.contains(wanted);
    }

    /** The shown view whose text or description is the wanted text, else the first that contains it. */
    public static View find(View root, String wanted) {
        List<View> shown = new ArrayList<>();
        shown(root, shown);
        // The exact pass runs over all shown views before the containment pass, so an exact match
        // later in the tree beats an earlier partial one; within a pass the first view in tree
        // order wins.
        for (int exact = 1; exact >= 0; exact--)
            for (View view : shown)
                if (view instanceof TextView && matches(((TextView) view).getText(), wanted, exact == 1) || matches(view.getContentDescription(), wanted, exact == 1)) return view;
        return null;
    }

    static void shown(View view, List<View> out) {
        // Collects visible views depth first, parents before children; an invisible or gone view
        // hides its whole subtree, and a list view is added but its rows are not walked, so find
        // never reaches a row inside one.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof AbsListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
    }

    EditText input() {
        Dialog dialog = dialog();
        // Searched in the dialog window when a dialog shows; a focused EditText wins, otherwise
        // the first shown one in tree order.
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        if (root.findFocus() instanceof EditText) return (EditText) root.findFocus();
        List<View> shown = new ArrayList<>();
        shown(root, shown);
        for (View view : shown) if (view instanceof EditText) return (EditText) view;
        throw new IllegalStateException("No input is shown");
    }

    static WebView web(View root) {
        List<View> shown = new ArrayList<>();
        shown(root, shown);
        // The first shown WebView in tree order, or null.
        for (View view : shown) if (view instanceof WebView) return (WebView) view;
        return null;
    }

    /** What the screen shows now, and what happened since the last look. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty()) return "(the app has closed)\n";
        // Prints the top activity's views, then a showing dialog with any list items, a showing
        // popup's items, a new toast, and the intents sent since the last look.
        Activity activity = top();
        out.append("== ").append(activity.getClass().getSimpleName()).append(" ==\n");
        lines(activity.getWindow().getDecorView(), false, out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
            lines(dialog.getWindow().getDecorView(), false, out);
            CharSequence[] items = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null ? ((ShadowAlertDialog) shadowOf(dialog)).getItems() : null;
            if (items != null) for (CharSequence item : items) out.append("  [").append(item).append("]\n");
        }
        PopupMenu menu = popup();
        if (menu != null) {
            out.append("-- menu --\n");
            for (int i = 0; i < menu.getMenu().size(); i++) out.append("  [").append(menu.getMenu().getItem(i).getTitle()).append("]\n");
        }
        // When several toasts appeared since the last look, the count catches up and only the
        // latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n'); }
        // Each sent intent is printed once, so a second call right after shows none of them.
        for (String intent : sent) out.append("-- sent: ").append(intent).append('\n');
        sent.clear();
        return out.toString();
    }

    /** One line a shown view: [clickable], [input "hint": text], (description), * focused, (off) disabled, (error: …) an input's error. */
    static void lines(View view, boolean clickable, StringBuilder out) {
        // List views and their rows are skipped, as in shown.
        if (view.getVisibility() != View.VISIBLE || view instanceof AbsListView) return;
        // clickable passes down to every descendant, so text inside a clickable row prints in
        // brackets, like "[My list]".
        clickable |= view.isClickable();
        String mark = (view.isFocused() ? " *" : "") + (view.isEnabled() ? "" : " (off)");
        // EditText is checked before TextView, which it extends, so the hint and any text share
        // one bracket.
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            out.append("  [input \"").append(input.getHint()).append('"').append(input.length() > 0 ? ": " + input.getText() : "").append(']').append(mark)
                    .append(input.getError() == null ? "" : " (error: " + input.getError() + ")").append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Newlines become spaces, so each view stays on one line.
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            out.append("  ").append(clickable ? "[" + text + "]" : text).append(mark).append('\n');
        } else if (view instanceof WebView) {
            // Prints the last loaded URL, or "player" when none was loaded.
            out.append("  (web page ").append(shadowOf((WebView) view).getLastLoadedUrl() != null ? shadowOf((WebView) view).getLastLoadedUrl() : "player").append(")\n");
        } else if (view instanceof VideoView) {
            out.append("  (video player)\n");
        } else if (view.getContentDescription() != null) {
            out.append("  ").append(clickable ? "[" + view.getContentDescription() + "]" : "(" + view.getContentDescription() + ")").append(mark).append('\n');
        }
        // A WebView's children are not listed; its one line stands for the whole page.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lines(((ViewGroup) view).getChildAt(i), clickable, out);
    }
}
