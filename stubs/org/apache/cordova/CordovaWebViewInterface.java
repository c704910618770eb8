// Stand-in for the Cordova fork's CordovaWebViewInterface (the framework is not served here): the
// members that the web view client calls.
package org.apache.cordova;

public interface CordovaWebViewInterface {

    NativeToJsMessageQueue getNativeToJsMessageQueue();

    PluginManager getPluginManager();

    void postMessage(String id, Object data);

    void onPageStarted();

    void onPageFinished();

    int getVisibility();

    String getWebViewUuid();

    void executeJavascript(String javascript);
}
