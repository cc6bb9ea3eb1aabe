package com.beldetix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays Unity's part under Robolectric, calling the plug-in as a game's C# would, and prints what
// the screen shows and what the game got. Not a test: it asserts nothing, and a plain `mvn test` leaves it out.
// mvn test -Dtest=UnityGameExample -Durl=https://example.com/ -Dnavigate=unity://close
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    // The game's activity, whose content is the UnityPlayer, as a Unity build sets it up.
    static Activity startUnity() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        unity.setContentView(new UnityPlayer(unity));
        UnityPlayer.currentActivity = unity;
        return unity;
    }

    // Starts the activity that the plug-in asked for, as Android would.
    static WebViewActivity launchScreen(Activity unity) {
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void run() {
        Activity unity = startUnity();
        UnityWebViewInterface plugin = UnityWebViewInterface.getInstance();
        UnityWebViewInterface.WarmUp();
        plugin.Init("WebViewListener", 0, 0, 800, 600, true);
        plugin.AddUrlScheme("unity", "unity:");
        plugin.Show(System.getProperty("url", "https://example.com/"));
        WebViewActivity screen = launchScreen(unity);
        WebView webView = plugin.webviewInstance.webView;
        System.out.println("screen shows: " + shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads no page: hand the navigation to the plug-in's client as the WebView would.
        String next = System.getProperty("navigate", "unity://close");
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next)) {
            webView.loadUrl(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after " + next + ": screen shows " + shadowOf(webView).getLastLoadedUrl()
                + (screen.isFinishing() ? ", screen closed" : ""));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game got: " + item.msg);
        }
        System.out.println("PollMessages: " + UnityWebViewInterface.PollMessages());
    }
}
