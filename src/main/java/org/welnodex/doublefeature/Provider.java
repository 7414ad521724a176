/*
 * Supports the helper-site path of OfflineActivity. publicPage turns a title or player link into
 * an embed page; open shows one of two download sites in a restricted WebView, fills its form with
 * that page through script, and sends links that file or asset accept to OfflineActivity.offer.
 * open returns the WebView so the activity can close it later.
 */
package org.welnodex.doublefeature;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class Provider {
    // Maps a title or player link to a public embed page, or null when there is none.
    static String publicPage(String source) {
        if (source.startsWith(CinemaActivity.BASE + "/title/")) {
            // Example: ".../title/tt1234567?name=X" leaves "tt1234567", a movie; "tt1234567/1/2"
            // contains a slash and becomes a tv embed.
            String media = source.substring((CinemaActivity.BASE + "/title/").length()).split("[?]name=", 2)[0];
            if (media.matches("tt[0-9]{7,9}(/[0-9]+/[0-9]+)?"))
                return "https://vidsrc.ir/embed/" + (media.contains("/") ? "tv/" : "movie/") + media;
        }
        if (source.matches("https://primeflix[.]to/player/movie/[0-9]+/?"))
            return "https://vidsrc.ir/embed/movie/" + source.split("/")[5];
        return null;
    }

    static boolean asset(String value) {
        // Asset links on the first host qualify only without an inline parameter.
        return value != null && value.startsWith("https://sitepeel.dev/api/tools/asset?") && !value.contains("&inline=");
    }

    static boolean file(String value) {
        return value != null && value.matches("(?i)https://[^/]+/[^?#]+[.](mp4|webm|m4v|mov)([?#].*)?");
    }

    // Fills the site's URL field with the page once and submits its form.
    static String script(String host, String page) {
        // Runs only on the given origin, and window.dfFilled stops refilling when onPageFinished
        // fires again; the native value setter plus input and change events let page scripts see
        // the new value, and JSONObject.quote makes the page a string literal.
        return "(function(){if(location.origin!=='https://" + host +
                "'||window.dfFilled)return;" +
                "var field=document.querySelector('#ft-url,#sf_url,input[name=sf_url],input[name=url],input[type=url]');" +
                "if(!field||!field.form)return;window.dfFilled=true;" +
                "Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set.call(field," +
                JSONObject.quote(page) + ");field.dispatchEvent(new Event('input',{bubbles:true}));" +
                "field.dispatchEvent(new Event('change',{bubbles:true}));" +
                "var b=field.form.querySelector('#ft-submit,#sf_submit,button[type=submit],input[type=submit]');if(b)b.click();})();";
    }

    static WebView open(final OfflineActivity activity, boolean first, String page) {
        final String host = first ? "sitepeel.dev" : "en1.savefrom.net";
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(activity); back.setText("\u2039 Downloads");
        back.setOnClickListener(value -> activity.onBackPressed()); layout.addView(back);
        final TextView info = new TextView(activity);
        info.setText("External site \u00b7 " + host + "\nChoose a single MP4 or WebM. Playlists and ZIPs won\u2019t work offline.");
        info.setPadding(20, 12, 20, 12); layout.addView(info);
        final WebView web = new WebView(activity);
        layout.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(layout);
        WebSettings settings = web.getSettings();
        // No file or content access, no mixed content and no third-party cookies; JavaScript and
        // DOM storage stay on for the site.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations load normally.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                // Video links are offered for saving instead of being loaded.
                if (file(uri.toString()) || asset(uri.toString())) { activity.offer(uri.toString()); return true; }
                // A main-frame navigation off the host, off https or to an explicit port is
                // blocked with a notice.
                if (!"https".equals(uri.getScheme()) || !host.equals(uri.getHost()) || uri.getPort() != -1) {
                    info.setText("Only direct HTTPS video links can be saved here. Try another result."); return true;
                }
                return false;
            }
            @Override public void onPageFinished(WebView view, String loaded) {
                // The fill script is injected only into pages of the chosen host.
                if (loaded.startsWith("https://" + host + "/"))
                    view.evaluateJavascript(Provider.script(host, page), null);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) info.setText("Service unavailable. Go back to Downloads to try another service.");
            }
        });
        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String value, String agent, String disposition, String type, long size) {
                // Accepted only over https, and only as an asset, a video-file link or a video
                // MIME type.
                if (value.startsWith("https://") && (asset(value) || file(value) || type != null && type.startsWith("video/")))
                    activity.offer(value);
                else info.setText("This result isn\u2019t a direct video file. Choose an MP4 or WebM.");
            }
        });
        web.loadUrl("https://" + host + (first ? "/free-tools/video-downloader/" : "/19wr/"));
        return web;
    }
}
