/*
 * Replaces loadUrl and stopLoading in Robolectric's WebView shadow, so that loads make real HTTP
 * requests and the client's callbacks arrive on the main looper.
 */
package com.lanlenor.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the web engine (renderer) behind the X5 web view, which Robolectric does not have: each URL loaded
 * gets onPageStarted at once and is fetched on a background thread; then on the main thread the app's client is told
 * what an engine would tell it, in an engine's order: onReceivedError or onReceivedHttpError when the fetch fails;
 * the page's script, whose JsBridge.NativeCloseLoading() is called on the bridge object; the URL pushed to the
 * history; onPageFinished. A newer load or stopLoading() (which finishes the page at once) drops an older answer.
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    private static final String CLOSE_LOADING = "JsBridge.NativeCloseLoading()";

    @RealObject
    WebView view;
    private int loads;
    private String loading;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        int load = ++loads;
        loading = url;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> getWebViewClient().onPageStarted(view, url, null));
        new Thread(() -> {
            int code;
            String page = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url.split("#")[0]).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                code = connection.getResponseCode();
                if (code < 400) {
                    try (InputStream in = connection.getInputStream()) {
                        page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                code = -1;
            }
            int status = code;
            String body = page;
            main.post(() -> {
                if (load == loads && loading != null) {
                    finish(url, status, body);
                }
            });
        }).start();
    }

    /** a stopped load ends at once with onPageFinished; its answer is dropped */
    @Implementation
    protected void stopLoading() {
        String url = loading;
        loading = null;
        if (url != null) {
            getWebViewClient().onPageFinished(view, url);
        }
    }

    private void finish(String url, int status, String body) {
        loading = null;
        WebViewClient client = getWebViewClient();
        if (status < 0) {
            // Every failed fetch, including a timeout or an unknown host, is reported as a refused
            // connection, whereas a real WebView gives distinct codes such as ERROR_TIMEOUT.
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        } else if (status >= 400) {
            client.onReceivedHttpError(view, request(url), new WebResourceResponse("text/html", "UTF-8", status, "Error",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        }
        Object bridge = getJavascriptInterface("JsBridge");
        // Unlike a real WebView, this runs no script: only the literal close-call text in the body
        // triggers the bridge method.
        if (body.contains(CLOSE_LOADING) && bridge != null) {
            try {
                bridge.getClass().getMethod("NativeCloseLoading").invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        pushEntryToHistory(url);
        client.onPageFinished(view, url);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
