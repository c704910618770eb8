// Stand-in for Apache Cordova's PluginManager (the framework is not served here): creates the
// plugins that res/xml/config.xml names, once each, and runs their actions.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    private static final String TAG = PluginManager.class.getName();

    private final CordovaWebViewInterface mWebView;
    private final Context mContext;
    private final Map<String, CordovaPlugin> mPlugins = new HashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebViewInterface webView, Context context) {
        mWebView = webView;
        mContext = context;
    }

    /**
     * Called when a new page starts; no plugin here keeps state of the page.
     */
    public void onReset() {
    }

    /**
     * Cordova's PluginManager answers the callback with an error result for an unknown service,
     * invalid JSON arguments or an unhandled action; this stub only logs the first two and ignores
     * execute's return value.
     */
    public void exec(String service, String action, String callbackId, String jsonArgs) {
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            LOG.d(TAG, "exec() call to unknown plugin: " + service);
            return;
        }
        try {
            plugin.execute(action, new JSONArray(jsonArgs), new CallbackContext(callbackId, mWebView));
        } catch (JSONException e) {
            LOG.d(TAG, "exec() with invalid arguments: " + jsonArgs);
        }
    }

    private CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = mPlugins.get(service);
        String className = plugin == null ? findPluginClass(service) : null;
        if (className != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not create plugin " + className, e);
            }
            plugin.cordova = Config.getCordovaInterface();
            mPlugins.put(service, plugin);
        }
        return plugin;
    }

    private String findPluginClass(String service) {
        int id = mContext.getResources().getIdentifier("config", "xml", mContext.getPackageName());
        try (XmlResourceParser parser = mContext.getResources().getXml(id)) {
            String feature = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("feature")) {
                    feature = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("param")
                        && service.equals(feature) && "android-package".equals(parser.getAttributeValue(null, "name"))) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read config.xml", e);
        }
        return null;
    }
}
