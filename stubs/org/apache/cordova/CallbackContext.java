// Stand-in for Apache Cordova's CallbackContext (the framework is not served here): hands a
// plugin's result to the page's callback.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private final String mCallbackId;
    private final CordovaWebViewInterface mWebView;

    public CallbackContext(String callbackId, CordovaWebViewInterface webView) {
        mCallbackId = callbackId;
        mWebView = webView;
    }

    public void success(JSONObject message) {
        mWebView.executeJavascript("cordova.callbackFromNative(" + JSONObject.quote(mCallbackId)
                + ", true, 1, [" + message + "], false);");
    }
}
