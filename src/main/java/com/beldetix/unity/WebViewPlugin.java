/*
 * Keeps one WebView for Unity. Init sets it up on the Unity activity's UI thread, taking the view
 * WarmUp built if there is one. The load and color calls post to the same thread and use that
 * view, so Init must come first. Show starts WebViewActivity, with or without a url extra, and
 * Hide finishes whichever screen UnityWebViewInterface has recorded. The client that Init installs
 * reads the registered url prefixes and the error page: a navigation with a known prefix goes to
 * the game as a view message instead of loading, and a failed page shows the error html and tells
 * the listener.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

// The web view that the screen shows, and what Unity asks of it; view work runs on the Unity activity's UI thread.
public class WebViewPlugin {
    /**
     * Static so that a view warmed before any plug-in exists can be handed to the next Init, which
     * then clears it.
     */
    static WebView warmedWebView = null;
    public WebView webView = null;
    public Bundle webViewState = new Bundle();
    public FrameLayout frameLayout = null;
    public HashMap<String, String> UrlHandlers = new HashMap<>();
    private final ArrayList<String> urlSchemes = new ArrayList<>();
    private String errorPageHtml = null;
    public int left;
    public int top;
    public int width;
    public int height;

    /**
     * Activity.runOnUiThread runs the action at once when already on the UI thread and otherwise
     * queues it, so calls made from one thread run in the order they were made.
     */
    private static void runOnUiThread(Runnable action) {
        UnityWebViewInterface._getUnityActivity().runOnUiThread(action);
    }

    public static void WarmUp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                warmedWebView = new WebView(UnityWebViewInterface._getUnityActivity());
            }
        });
    }

    public void Init(String name, int left, int top, int width, int height, final boolean transparent) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = warmedWebView != null ? warmedWebView : new WebView(UnityWebViewInterface._getUnityActivity());
                // Cleared so that a later Init builds a new view instead of sharing this one.
                warmedWebView = null;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new PluginWebViewClient());
                if (transparent) {
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
    }

    public void Show() {
        Activity activity = UnityWebViewInterface._getUnityActivity();
        activity.startActivity(WebViewActivity.getIntent(activity, WebViewActivity.class));
    }

    public void Show(String url) {
        Activity activity = UnityWebViewInterface._getUnityActivity();
        activity.startActivity(WebViewActivity.getIntent(activity, WebViewActivity.class).putExtra("url", url));
    }

    public void Hide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UnityWebViewInterface.webViewActivity != null) {
                    UnityWebViewInterface.webViewActivity.finish();
                }
            }
        });
    }

    public void LoadUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // webView stays null until Init's posted action has run.
                webView.loadUrl(url);
            }
        });
    }

    public void LoadHTML(final String code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL(null, code, "text/html", "UTF-8", null);
            }
        });
    }

    public void setBGColor(final String color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // parseColor takes #RRGGBB, #AARRGGBB or a color name, and throws
                // IllegalArgumentException on anything else.
                webView.setBackgroundColor(Color.parseColor(color));
            }
        });
    }

    public void setErrorPageHtml(String code) {
        this.errorPageHtml = code;
    }

    public void AddUrlScheme(String prefix) {
        this.urlSchemes.add(prefix);
    }

    public void RemoveUrlScheme(String prefix) {
        // ArrayList.remove drops only the first equal prefix, so a prefix added twice needs two
        // removals.
        this.urlSchemes.remove(prefix);
    }

    public void AddUrlHandler(String path, String action) {
        this.UrlHandlers.put(path, action);
    }

    private class PluginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The first matching prefix wins; returning true stops the WebView from loading the
            // url, while false lets it load.
            for (String prefix : urlSchemes) {
                if (url.startsWith(prefix)) {
                    UnityWebViewInterface.sendViewMessage("OnUrlScheme", url);
                    return true;
                }
            }
            return false;
        }

        // Called for the main frame only, by the WebResourceRequest form's default.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Without an error page, only the listener hears of the failure.
            if (errorPageHtml != null) {
                view.loadDataWithBaseURL(null, errorPageHtml, "text/html", "UTF-8", null);
            }
            UnityWebViewInterface.sendMessage("OnPageError", description);
        }
    }
}
