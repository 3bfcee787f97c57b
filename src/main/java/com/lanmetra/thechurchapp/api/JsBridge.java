/*
 * Runs JavaScript in a WebView and hands each result string back to a JsBridgeHost together with
 * the name the script was run under. The host's interface names are read once at construction; a
 * script run under one of those names is wrapped in JSON.parse. release removes those names as
 * JavaScript interfaces and drops both references, after which evaluations do nothing and late
 * results are dropped.
 */
package com.lanmetra.thechurchapp.api;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmetra.util.HeaderUtil;

public class JsBridge {


    public interface JsBridgeHost {
        void onJsResult(String resultStr, String interfaceName);
        String[] getInterfaceNames();
    }

    private WebView webView = null;
    private JsBridgeHost listener = null;
    private String[] jsInterfaceNames = null;

    public JsBridge(WebView webView, final JsBridgeHost listener) {
        this.webView = webView;
        this.listener = listener;

        // If either argument is null the names stay null, so indexOfName always returns -1 and no
        // script is wrapped.
        if (webView != null && listener != null) {
            jsInterfaceNames = listener.getInterfaceNames();
        }
    }

    /**
     * Linear search with HeaderUtil.matches; returns the first match, or -1 when there are no
     * names or no match.
     */
    private int indexOfName(String name) {
        int index = -1;
        if (jsInterfaceNames == null) {
            return index;
        }
        int length = jsInterfaceNames.length;
        for (int i = 0; i < length; i++) {
            if (HeaderUtil.matches(jsInterfaceNames[i], name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void release() {//Remove the interface names
        if (listener != null && webView != null) {
            int length = jsInterfaceNames.length;
            for (int i = 0; i < length; i++) {
                webView.removeJavascriptInterface(jsInterfaceNames[i]);
            }
        }
        listener = null;
        webView = null;
    }

    public void evaluateScript(final String script, final String name) { //Evaluate the JS script on the webview
        if(webView != null && script != null) {
            int i = indexOfName(name);
            String scriptToRun = script;
            if(i != -1) { //Scripts for known interface names are wrapped in JSON.parse
                scriptToRun = String.format("JSON.parse(%s)", script);
            }
            // The result is handed over asynchronously, and listener is read then, so results
            // arriving after release are dropped.
            webView.evaluateJavascript(scriptToRun, new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) { //Handles the result
                    handleResult(s);
                }

                private void handleResult(String resultStr) {
                    if (listener != null) {
                        listener.onJsResult(resultStr, name);
                    }
                }
            });
        }
    }
}
