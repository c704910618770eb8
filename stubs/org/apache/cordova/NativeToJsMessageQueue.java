// Stand-in for Apache Cordova's NativeToJsMessageQueue (the framework is not served here). Plugins
// here answer through CallbackContext at once, so nothing waits in this queue for reset() to drop.
package org.apache.cordova;

public class NativeToJsMessageQueue {

    public void reset() {
    }
}
