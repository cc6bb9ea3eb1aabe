/*
 * Splits a url at its first colon into Method, drops a leading "//", and cuts the rest at the
 * first '?' into Path and Params.
 */
package com.beldetix.unity;

// A view message url, scheme:[//]path[?params], split into its parts.
public class WebViewMessage {
    public String Method;
    public String Path;
    public String Params = "";

    public WebViewMessage(String url) {
        int colon = url.indexOf(':');
        // With no colon, colon is -1, so Method is empty and the whole url stays in rest.
        this.Method = url.substring(0, Math.max(colon, 0));
        String rest = url.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int question = rest.indexOf('?');
        this.Path = question < 0 ? rest : rest.substring(0, question);
        if (question >= 0) {
            this.Params = rest.substring(question + 1);
        }
    }
}
