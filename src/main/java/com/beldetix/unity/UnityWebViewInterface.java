/*
 * Bridges Unity script calls to one shared WebViewPlugin and routes messages coming back from the
 * web view. Most instance methods forward to webviewInstance after skipping empty arguments. The
 * static sendViewMessage decodes a message on the UI thread, then finishes the web view activity,
 * broadcasts a registered handler action, or broadcasts a NEW_MESSAGE_INTENT and may also forward
 * the message to Unity. State is shared through static fields: Init sets ListenerName as the Unity
 * receiver, lastMessage holds the latest formatted message until PollMessages takes it, and
 * WebViewActivity sets webViewActivity when it is created.
 */
package com.beldetix.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityWebViewInterface {
    public static String ListenerName;
    public static String lastMessage;
    public static UnityPlayer unityPlayerEngine;
    /**
     * Eagerly created singleton returned by getInstance; its constructor builds the WebViewPlugin
     * that WebViewActivity also reads.
     */
    private static UnityWebViewInterface webViewInterface = new UnityWebViewInterface();
    public static Activity webViewActivity = null;
    public WebViewPlugin webviewInstance = null;

    public static Activity _getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static UnityWebViewInterface getInstance() {
        return webViewInterface;
    }

    public UnityWebViewInterface() {
        this.webviewInstance = new WebViewPlugin();
    }

    public static void WarmUp() {
        WebViewPlugin.WarmUp();
    }

    /**
     * Stores name as the Unity object that later messages go to, then passes the view's position,
     * size and transparency to the plugin.
     */
    public void Init(String name, int left, int top, int width, int height, boolean transparent) {
        if (this.webviewInstance != null) {
            ListenerName = name;
            this.webviewInstance.Init(name, left, top, width, height, transparent);
        }
    }

    public void Show() {
        if (this.webviewInstance != null) {
            this.webviewInstance.Show();
        }
    }

    /**
     * An empty url is ignored rather than forwarded; a null url throws here before the plugin is
     * reached.
     */
    public void Show(String url) {
        if (this.webviewInstance != null && !url.isEmpty()) {
            this.webviewInstance.Show(url);
        }
    }

    public void Hide() {
        if (this.webviewInstance != null) {
            this.webviewInstance.Hide();
        }
    }

    public void LoadUrl(String url) {
        if (this.webviewInstance != null && !url.isEmpty()) {
            this.webviewInstance.LoadUrl(url);
        }
    }

    /**
     * Clears the view by loading the blank page rather than hiding it.
     */
    public void Clear() {
        if (this.webviewInstance != null) {
            this.webviewInstance.LoadUrl("about:blank");
        }
    }

    /**
     * The name argument is not used; only the prefix reaches the plugin, and an empty prefix is
     * skipped.
     */
    public void AddUrlScheme(String name, String prefix) {
        if (!prefix.isEmpty() && this.webviewInstance != null) {
            this.webviewInstance.AddUrlScheme(prefix);
        }
    }

    public void RemoveUrlScheme(String name, String prefix) {
        if (!prefix.isEmpty() && this.webviewInstance != null) {
            this.webviewInstance.RemoveUrlScheme(prefix);
        }
    }

    public void SetBGColor(String bgcolor) {
        if (!bgcolor.isEmpty() && this.webviewInstance != null) {
            this.webviewInstance.setBGColor(bgcolor);
        }
    }

    public void LoadHTML(String code) {
        if (!code.isEmpty() && this.webviewInstance != null) {
            this.webviewInstance.LoadHTML(code);
        }
    }

    public void LoadCustomErrorMessage(String code) {
        if (!code.isEmpty() && this.webviewInstance != null) {
            this.webviewInstance.setErrorPageHtml(code);
        }
    }

    /**
     * Returns the UTF-8 bytes of msg as Base64 with the DEFAULT flags, which end the text with a
     * newline; an empty message gives an empty string. Example: "hi" encodes to "aGk=" plus a
     * newline.
     */
    public String Encode(String msg) {
        if (!msg.isEmpty()) {
            try {
                byte[] protectedmsg = msg.getBytes("UTF-8");
                return Base64.encodeToString(protectedmsg, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Registers a handler only for a new Url, so the first action for a given key is kept and
     * later ones are ignored.
     */
    public void AddUrlHandler(String Url, String action) {
        if (!this.webviewInstance.UrlHandlers.containsKey(Url)) {
            this.webviewInstance.AddUrlHandler(Url, action);
        }
    }

    /**
     * Posts to the UI thread and delivers methodName with parameters to the Unity object named by
     * ListenerName.
     */
    public static void sendMessage(final String methodName, final String parameters) {
        _getUnityActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UnityWebViewInterface.ListenerName, methodName, parameters);
            }
        });
    }

    /**
     * All work runs on the UI thread; the outer catch covers only posting the task, not failures
     * inside run.
     */
    public static void sendViewMessage(final String methodName, final String parameters) {
        try {
            _getUnityActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Joins listener, method and parameters with '@', so listener Web, method
                    // OnMsg and parameters a=1 give "Web@OnMsg@a=1". The class lock is the same
                    // one PollMessages takes.
                    String viewMessage = String.format("%s@%s@%s", UnityWebViewInterface.ListenerName, methodName, parameters);
                    synchronized (UnityWebViewInterface.class) {
                        UnityWebViewInterface.lastMessage = viewMessage;
                    }
                    Intent send_intent = new Intent("com.beldetix.unity.NEW_MESSAGE_INTENT");
                    // Limits delivery to this app's own package.
                    send_intent.setPackage(UnityWebViewInterface._getUnityActivity().getPackageName());
                    WebViewPlugin plg = UnityWebViewInterface.getInstance().webviewInstance;
                    WebViewMessage webviewmsg = new WebViewMessage(parameters);
                    Log.d("[unitywebview][a]", "Message Parse: " + webviewmsg.Method + " " + webviewmsg.Path);
                    String protectedmsg = "";
                    // A long path without params carries a URL-encoded Base64 payload
                    if (webviewmsg.Params.isEmpty() && webviewmsg.Path.length() > 50) {
                        try {
                            // Decoding order is URL, then Base64, then UTF-8; only the final text
                            // is kept.
                            byte[] base64Payload = URLDecoder.decode(webviewmsg.Path).getBytes("UTF-8");
                            byte[] msg_buffer = Base64.decode(base64Payload, Base64.DEFAULT);
                            protectedmsg = new String(msg_buffer, "UTF-8");
                            Log.d("[unitywebview][a]", "WebViewMSGParse: " + protectedmsg);
                        } catch (UnsupportedEncodingException e) {
                            // An unsupported charset drops the whole message, so nothing is
                            // broadcast or sent to Unity.
                            return;
                        } catch (IllegalArgumentException e) {
                            // Not Base64: a plain path
                        }
                    }
                    // Decoded text is attached as JsonPayload only if it parses as a JSON object
                    // or array; other decoded text is discarded and the message is handled by its
                    // path.
                    boolean hasParsedMsg = !protectedmsg.isEmpty() && UnityWebViewInterface.isJson(protectedmsg);
                    if (hasParsedMsg) {
                        send_intent.putExtra("JsonPayload", protectedmsg);
                    }
                    send_intent.putExtra("MessagePath", webviewmsg.Path);
                    send_intent.putExtra("MessageMethod", webviewmsg.Method);
                    send_intent.putExtra("MessageParams", webviewmsg.Params);
                    // Without a JSON payload, the path "close" finishes the web view activity and
                    // a path registered through AddUrlHandler broadcasts its action. Both return
                    // here and never reach the general broadcast or Unity.
                    if (!hasParsedMsg) {
                        if (webviewmsg.Path.equals("close")) {
                            UnityWebViewInterface.webViewActivity.finish();
                            return;
                        } else if (plg.UrlHandlers.containsKey(webviewmsg.Path)) {
                            String action = plg.UrlHandlers.get(webviewmsg.Path);
                            Intent actionIntent = new Intent(action);
                            UnityWebViewInterface._getUnityActivity().sendBroadcast(actionIntent);
                            Log.d("UNITYLOGTEST", "run: " + webviewmsg.Path);
                            return;
                        }
                    }
                    // Remaining messages go to any receiver of NEW_MESSAGE_INTENT, such as
                    // WebViewActivity.
                    UnityWebViewInterface._getUnityActivity().sendBroadcast(send_intent);
                    // Unity is told directly only when no web view activity is recorded or it
                    // lacks window focus.
                    if (UnityWebViewInterface.webViewActivity == null || !UnityWebViewInterface.webViewActivity.hasWindowFocus()) {
                        UnityPlayer.UnitySendMessage("UnityWebViewListener", "OnViewMessage", viewMessage);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns the last message and empties it, so a second poll with no new message gives an empty
     * string; before any message it returns null.
     */
    public static synchronized String PollMessages() {
        String message = lastMessage;
        lastMessage = "";
        return message;
    }

    /**
     * Casts the first child of the activity's content view to UnityPlayer, which requires that
     * child to be the player view.
     */
    public static UnityPlayer getRootFramelayout() {
        ViewGroup view = _getUnityActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        return (UnityPlayer) view.getChildAt(0);
    }

    /**
     * Tries the text as a JSON object first, then as a JSON array; anything else returns false.
     */
    public static boolean isJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e1) {
                return false;
            }
        }
    }
}
