/*
 * Drives the plug-in through UnityWebViewInterface the way a game would, under Robolectric, and
 * checks what reaches the WebView, the screen activity, the broadcasts and the logging UnityPlayer
 * stub. Each test starts from a fresh WebViewPlugin and a Unity activity from UnityGameExample,
 * then calls Init. The test thread is the main thread, so posted UI work runs at once, and
 * navigate idles the main looper afterwards so that queued work such as broadcasts runs.
 * Navigations are fed straight to the plug-in's WebViewClient, because Robolectric's WebView loads
 * no page.
 */
package com.beldetix.unity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UnityWebViewInterfaceTest {
    private static final String PAGE = "https://page.example/";
    /**
     * The object getInstance returns; startGame replaces its webviewInstance before each test.
     */
    private final UnityWebViewInterface unity = UnityWebViewInterface.getInstance();
    private Activity game;
    private WebView webView;

    @Before
    public void startGame() {
        // Replaced together with the recorded screen, so no screen, scheme or handler from an
        // earlier test carries over.
        unity.webviewInstance = new WebViewPlugin();
        UnityWebViewInterface.webViewActivity = null;
        game = UnityGameExample.startUnity();
        // Init's UI work has already run here, so webView is set when it is read below.
        unity.Init("Listener", 10, 20, 300, 200, false);
        webView = unity.webviewInstance.webView;
    }

    /**
     * Asks for the screen on PAGE, registers the "game:" prefix, then builds the activity that
     * Show requested.
     */
    private WebViewActivity show() {
        unity.Show(PAGE);
        unity.AddUrlScheme("game", "game:");
        return UnityGameExample.launchScreen(game);
    }

    // Hands a navigation to the plug-in's client as the WebView would, and lets its broadcasts arrive.
    private boolean navigate(String url) {
        boolean kept = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Runs whatever the navigation queued on the main looper before the test looks at the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        return kept;
    }

    /**
     * Each message the UnityPlayer stub logged, in the form object.method(message).
     */
    private static List<String> gameGot() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast; every caller navigates first, so the list is not empty.
        return sent.get(sent.size() - 1);
    }

    private static String payload(String text) {
        return "game://" + URLEncoder.encode(Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP), UTF_8);
    }

    @Test
    public void initTakesTheWarmedWebViewWithJavaScriptAndATransparentBackground() {
        UnityWebViewInterface.WarmUp();
        WebView warmed = WebViewPlugin.warmedWebView;
        // Set to red first, so reading transparent after Init shows that Init itself changed the
        // warmed view's background.
        warmed.setBackgroundColor(Color.RED);
        unity.Init("Listener", 0, 0, 1, 1, true);
        assertSame(warmed, unity.webviewInstance.webView);
        assertEquals(Color.TRANSPARENT, shadowOf(warmed).getBackgroundColor());
        assertTrue(warmed.getSettings().getJavaScriptEnabled());
        assertEquals("Listener", UnityWebViewInterface.ListenerName);
    }

    @Test
    public void theScreenTakesInitsPlaceAndSize() {
        WindowManager.LayoutParams window = show().getWindow().getAttributes();
        // Init's left, top, width and height of 10, 20, 300 and 200 are expected as the window's
        // x, y, width and height.
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(window.x, window.y, window.width, window.height));
    }

    @Test
    public void showLoadsTheUrlHideFinishesAndTheNextShowKeepsTheWebView() {
        WebViewActivity first = show();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        unity.Hide();
        assertTrue(first.isFinishing());
        unity.Show("");
        // Show with an empty url is expected to start no screen.
        assertNull(shadowOf(game).getNextStartedActivity());
        unity.Show();
        WebViewActivity second = UnityGameExample.launchScreen(game);
        // The second screen's window holds the same WebView, so Hide kept it for reuse.
        assertSame(second.getWindow().getDecorView(), webView.getRootView());
    }

    @Test
    public void loadUrlAndClearLoadIntoTheWebView() {
        unity.LoadUrl("https://other.example/");
        assertEquals("https://other.example/", shadowOf(webView).getLastLoadedUrl());
        unity.Clear();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadHtmlShowsTheCode() {
        unity.LoadHTML("<p>hi</p>");
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(Arrays.asList("<p>hi</p>", "text/html", "UTF-8"), Arrays.asList(data.data, data.mimeType, data.encoding));
    }

    @Test
    public void aFailedPageShowsTheCustomErrorAndTellsTheListener() {
        unity.LoadCustomErrorMessage("<p>offline</p>");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("<p>offline</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // No looper idle is needed here, because the stub logs as soon as the client reports the
        // error.
        assertEquals(Arrays.asList("Listener.OnPageError(net::ERR_NAME_NOT_RESOLVED)"), gameGot());
    }

    @Test
    public void setBgColorTakesArgb() {
        unity.SetBGColor("#80FF0000");
        // #80FF0000 is alpha 0x80 over pure red, so the parsed int equals the literal.
        assertEquals(0x80FF0000, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void aUrlSchemeGoesToTheGameAsAViewMessageUntilRemoved() {
        show();
        // about:blank is loaded first, so finding about:blank as the last loaded url later proves
        // the scheme url was never loaded.
        unity.LoadUrl("about:blank");
        assertTrue(navigate("game://score?points=3"));
        assertEquals("Listener@OnUrlScheme@game://score?points=3", UnityWebViewInterface.PollMessages());
        // A second poll comes back empty, so PollMessages hands out each queued message only once.
        assertEquals("", UnityWebViewInterface.PollMessages());
        assertEquals(Arrays.asList("UnityWebViewListener.OnViewMessage(Listener@OnUrlScheme@game://score?points=3)"), gameGot());
        Intent message = lastBroadcast();
        assertEquals(Arrays.asList("game", "score", "points=3"), Arrays.asList(message.getStringExtra("MessageMethod"),
                message.getStringExtra("MessagePath"), message.getStringExtra("MessageParams")));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        unity.RemoveUrlScheme("game", "game:");
        assertFalse(navigate("game://score"));
    }

    @Test
    public void aViewMessageBeforeTheFirstShowReachesTheGame() {
        unity.AddUrlScheme("game", "game:");
        navigate("game://ready");
        // The view message reaches the game even though no screen was ever shown.
        assertEquals(Arrays.asList("UnityWebViewListener.OnViewMessage(Listener@OnUrlScheme@game://ready)"), gameGot());
    }

    @Test
    public void aCloseMessageFinishesTheScreen() {
        WebViewActivity screen = show();
        // With no "//", the path of "game:close" is close.
        navigate("game:close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void urlHandlersBroadcastTheirActionsThatReloadOrCloseTheScreen() {
        WebViewActivity screen = show();
        unity.AddUrlHandler("resume", "com.beldetix.unity.RESUMEEACTIVE_DISPLAY");
        unity.AddUrlHandler("shut", "com.beldetix.unity.CLOSEACTIVE_DISPLAY");
        unity.LoadUrl("about:blank");
        navigate("game://resume");
        assertEquals("com.beldetix.unity.RESUMEEACTIVE_DISPLAY", lastBroadcast().getAction());
        // The resume handler reloads PAGE over the about:blank loaded just before.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        navigate("game://shut");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adActionsOpenTheBrowserOrTheMarket() {
        WebViewActivity screen = show();
        navigate(payload("{\"action\":\"browser\",\"url\":\"https://ads.example/landing\"}"));
        assertEquals(Uri.parse("https://ads.example/landing"), shadowOf(screen).getNextStartedActivity().getData());
        navigate(payload("{\"action\":\"Market\",\"app_id\":\"com.example.game\"}"));
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(screen).getNextStartedActivity().getData());
        navigate(payload("{\"action\":\"survey\",\"url\":\"https://ads.example/landing\"}"));
        navigate(payload("a plain text payload that is long enough, but not JSON"));
        navigate(payload("[\"browser\",\"https://ads.example/landing\"]"));
        navigate(payload("{\"url\":\"https://ads.example/landing\"}"));
        // An unknown action, plain text, a JSON array and an object without an action all start no
        // activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        String notBase64 = "game://" + "a".repeat(53);
        navigate(notBase64);
        // A url that is not an ad payload still goes to the game as an ordinary scheme message.
        assertTrue(gameGot().contains("UnityWebViewListener.OnViewMessage(Listener@OnUrlScheme@" + notBase64 + ")"));
    }

    @Test
    public void encodeGivesTheBase64OfUtf8() {
        // "hé" is the UTF-8 bytes 68 C3 A9, whose Base64 is aMOp; Encode also adds a trailing line
        // break.
        assertEquals("aMOp\n", unity.Encode("hé"));
        assertEquals("", unity.Encode(""));
    }

    @Test
    public void isJsonTakesObjectsAndArraysOnly() {
        assertTrue(UnityWebViewInterface.isJson("{\"a\":1}"));
        assertTrue(UnityWebViewInterface.isJson("[1]"));
        // Objects and arrays count as JSON; a bare word such as close does not.
        assertFalse(UnityWebViewInterface.isJson("close"));
    }

    @Test
    public void getRootFramelayoutIsTheGamesUnityPlayer() {
        ViewGroup content = game.findViewById(android.R.id.content);
        // startUnity set the UnityPlayer as the game's content, so it is the content view's first
        // child.
        assertSame(content.getChildAt(0), UnityWebViewInterface.getRootFramelayout());
    }
}
