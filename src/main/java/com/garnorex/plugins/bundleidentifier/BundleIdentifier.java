/*
 * Cordova plugin that answers any action with one JSON object giving the app's package name under
 * "bundleId" and a "hasSMS" flag. The action name and arguments are never read.
 */
package com.garnorex.plugins.bundleidentifier;

import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the app's package name and whether the device has telephony (SMS) support.
*/
public class BundleIdentifier extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean bReturn = true;
        try {
            JSONObject bundleIdIdentifier = new JSONObject();

            bundleIdIdentifier.put("bundleId", this.cordova.getActivity().getApplicationContext().getPackageName());
            // SMS support is inferred only from the telephony system feature, so a tablet without
            // telephony reports false.
            if (this.cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                 
                bundleIdIdentifier.put("hasSMS", true);
            }else{
                
                bundleIdIdentifier.put("hasSMS", false);
            }
           
            callbackContext.success(bundleIdIdentifier);

        } catch (JSONException jsonException) {

            // Returning false means no success callback was sent from here.
            bReturn = false;
            
        }

        return bReturn;

    }
}
