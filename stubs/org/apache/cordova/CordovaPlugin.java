// Stand-in for Apache Cordova's CordovaPlugin (the framework is not served here).
package org.apache.cordova;

import org.json.JSONArray;

public class CordovaPlugin {
    public CordovaInterface cordova;

    /**
     * @return whether the action was handled
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        return false;
    }
}
