// Stand-in for the Cordova fork's Config (the framework is not served here): holds the registered
// CordovaInterface until reset().
package org.apache.cordova;

public class Config {
    private static CordovaInterface sCordovaInterface;

    public static void setCordovaInterface(CordovaInterface cordovaInterface) {
        sCordovaInterface = cordovaInterface;
    }

    public static CordovaInterface getCordovaInterface() {
        return sCordovaInterface;
    }

    public static void reset() {
        sCordovaInterface = null;
    }
}
