/*
 * Stand-in for the device's WebView engine (stubs/, see README): Robolectric's WebView runs no page,
 * so after each load this tells the page's WebViewClient onPageFinished, as a finished page would,
 * and answers every evaluateJavascript callback with "null", the result of a script that returns
 * nothing.
 */
package org.welnodex.doublefeature.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    @RealObject WebView web;

    private void finished(String url) {
        new Handler(Looper.getMainLooper()).post(() -> { WebViewClient client = getWebViewClient(); if (client != null) client.onPageFinished(web, url); });
    }

    @Implementation @Override protected void loadUrl(String url) { super.loadUrl(url); finished(url); }
    @Implementation @Override protected void loadUrl(String url, Map<String, String> headers) { super.loadUrl(url, headers); finished(url); }
    @Implementation @Override protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String history) {
        super.loadDataWithBaseURL(base, data, type, encoding, history); finished(base == null ? "about:blank" : base);
    }
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
    }
}
