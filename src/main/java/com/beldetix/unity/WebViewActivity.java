/*
 * Hosts the plugin's shared WebView in a transparent window placed at the plugin's left, top,
 * width and height. On creation it registers a receiver for three app actions, records itself as
 * UnityWebViewInterface.webViewActivity, reuses or builds the plugin's FrameLayout around the
 * WebView, and loads any url extra. The receiver turns JSON payloads from sendViewMessage into
 * browser or store launches, closes the activity, or reloads the start url. WebView state is saved
 * into the plugin's bundle on resume, pause and destroy, and a later instance restores it in
 * onCreate.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class WebViewActivity extends Activity {
    private FrameLayout frameLayout = null;
    private WebView webView = null;
    private WebViewPlugin pluginInstance = null;
    private Bundle webViewBundle = null;
    private boolean NeedsInit = false;
    /**
     * Handles broadcasts for the actions registered in onCreate. A JsonPayload extra takes
     * priority and every branch for it returns, so such an intent is never treated as close or
     * resume.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("JsonPayload")) {
                String protectedmsg = intent.getStringExtra("JsonPayload");
                Gson gson = new Gson();
                UrlAdAction newmessage;
                try {
                    // Malformed JSON is ignored, and so is a payload without an action.
                    newmessage = gson.fromJson(protectedmsg, UrlAdAction.class);
                } catch (JsonSyntaxException e) {
                    return;
                }
                if (newmessage.action == null) {
                    return;
                } else if (newmessage.action.equals("browser")) {
                    Intent openbrowser = new Intent("android.intent.action.VIEW", Uri.parse(newmessage.url));
                    WebViewActivity.this.startActivity(openbrowser);
                    return;
                } else if (newmessage.action.toLowerCase().equals("market")) {
                    Intent launchMarket = new Intent("android.intent.action.VIEW");
                    launchMarket.setData(Uri.parse("market://details?id=" + newmessage.app_id));
                    WebViewActivity.this.startActivity(launchMarket);
                    return;
                } else {
                    return;
                }
            }
            if ("com.beldetix.unity.CLOSEACTIVE_DISPLAY".equals(intent.getAction())) {
                WebViewActivity.this.finish();
            } else if ("com.beldetix.unity.RESUMEEACTIVE_DISPLAY".equals(intent.getAction()) && WebViewActivity.this.getIntent().hasExtra("url")) {
                String url = WebViewActivity.this.getIntent().getStringExtra("url");
                WebViewActivity.this.webView.loadUrl(url);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.beldetix.unity.NEW_MESSAGE_INTENT");
        filter.addAction("com.beldetix.unity.CLOSEACTIVE_DISPLAY");
        filter.addAction("com.beldetix.unity.RESUMEEACTIVE_DISPLAY");
        // From API 33 the receiver is registered as not exported, so it gets no broadcasts from
        // other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.messageReceiver, filter);
        }
        // prepareWindow reads the plugin's geometry, so the plugin must be fetched first.
        this.pluginInstance = UnityWebViewInterface.getInstance().webviewInstance;
        prepareWindow();
        overridePendingTransition(0, 0);
        // Only an instance that finds no activity recorded sets NeedsInit; every instance then
        // records itself for sendViewMessage.
        if (UnityWebViewInterface.webViewActivity == null) {
            this.NeedsInit = true;
        }
        UnityWebViewInterface.webViewActivity = this;
        this.webView = this.pluginInstance.webView;
        this.webViewBundle = this.pluginInstance.webViewState;
        // A bundle saved by an earlier instance restores page state into the shared WebView.
        if (this.pluginInstance.webViewState != null) {
            this.webView.restoreState(this.webViewBundle);
        }
        FrameLayout.LayoutParams framelayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        this.frameLayout = this.pluginInstance.frameLayout;
        // With no stored layout, a new focusable layout wraps the WebView and is kept on the
        // plugin for reuse.
        if (this.frameLayout == null) {
            this.frameLayout = new FrameLayout(this);
            this.frameLayout.setFocusable(true);
            this.frameLayout.setFocusableInTouchMode(true);
            try {
                this.frameLayout.removeView(this.webView);
            } catch (Exception e) {
            }
            this.frameLayout.addView(this.webView, framelayoutParams);
            this.pluginInstance.frameLayout = this.frameLayout;
        } else {
            // A reused layout is detached from its previous parent first, because a view may have
            // only one parent when passed to setContentView.
            ViewGroup view = (ViewGroup) this.frameLayout.getParent();
            view.removeView(this.frameLayout);
        }
        setContentView(this.frameLayout, framelayoutParams);
        if (getIntent().hasExtra("url")) {
            String url = getIntent().getStringExtra("url");
            this.webView.loadUrl(url);
        }
        hideSystemUI();
        this.frameLayout.requestFocus();
        this.webView.requestFocus();
    }

    /**
     * Left empty so the back key does not close the activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Anchors the window by its top-left corner at the plugin's left and top and sizes it to the
     * plugin's width and height; FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the
     * windows behind it.
     */
    private void prepareWindow() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = this.pluginInstance.left;
        params.y = this.pluginInstance.top;
        window.setAttributes(params);
        window.setLayout(this.pluginInstance.width, this.pluginInstance.height);
    }

    /**
     * Hides navigation and status bars in sticky immersive mode; it runs on create and again on
     * resume so the bars stay hidden after the activity returns.
     */
    void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saves into the plugin's shared bundle so a later instance can restore it in onCreate.
        this.webView.saveState(this.pluginInstance.webViewState);
        this.frameLayout.requestFocus();
        this.webView.requestFocus();
        hideSystemUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.webView.saveState(this.pluginInstance.webViewState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.webView.saveState(this.pluginInstance.webViewState);
        // Unregisters the receiver from onCreate so a destroyed activity gets no more broadcasts.
        unregisterReceiver(this.messageReceiver);
    }

    /**
     * Builds an explicit intent for cls with REORDER_TO_FRONT, which brings an existing instance
     * forward instead of starting another.
     */
    static Intent getIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
