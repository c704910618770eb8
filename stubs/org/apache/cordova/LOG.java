// Stand-in for Apache Cordova's LOG (the framework is not served here): logs to android.util.Log.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
