/*
 * Reads a JSON configuration and copies selected keys into an ApplicationDescription. The JSON is
 * either application.json from the assets under the steroids base directory, or
 * __galvirex_settings.json taken from assets first and app storage second. Every copy helper skips
 * keys that are null, then passes the value to setPropertyValue. That method capitalises the
 * property name and calls the matching setter on the description through reflection. List
 * properties (preloads, tabs, copy-to-user-files assets, package download URLs) are appended to
 * rather than replaced, so loading twice accumulates entries.
 */
package com.galvirex.app;

import android.app.Application;
import android.util.Log;

import com.galvirex.json.AGJsonArray;
import com.galvirex.json.AGJsonObject;
import com.galvirex.json.AGJsonObjectException;
import com.galvirex.utils.AndroidAsset;
import com.galvirex.utils.JsonUtils;
import com.galvirex.utils.SteroidsAsset;
import com.galvirex.utils.StorageAsset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copies values from application.json or __galvirex_settings.json into an ApplicationDescription
 * through reflection on its getters and setters.
 */
public class ApplicationConfigParser {

    private static final String TAG = ApplicationConfigParser.class.getName();

    private static final String APPLICATION_JSON_FILENAME = "application.json";
    private static final String GALVIREX_SETTINGS_FILENAME = "__galvirex_settings.json";

    private static final String APPLICATION_ID = "id";
    private static final String APPLICATION_NAME = "applicationName";
    private static final String FULLSCREEN = "fullscreen";
    private static final String PRELOADS = "preloads";
    private static final String TABS = "tabs";
    private static final String BOTTOM_BARS = "bottom_bars";
    private static final String INITIAL_VIEW = "initialView";
    private static final String APPEARANCE = "appearance";
    private static final String DRAWERS = "drawers";

    private static final String NAME = "name";
    private static final String ARCHIVES = "archives";
    private static final String ARCHIVE_URL = "url";
    private static final String FULLSCREEN_START_URL_PROP = "FullscreenStartUrl";
    private static final String INITIAL_EVAL_JS_STRING = "InitialEvalJsString";
    private static final String CONFIGURATION_FULLSCREEN_START_URL = "configuration.fullscreen_start_url";
    private static final String CONFIGURATION_INITIAL_EVAL_JS_STRING = "configuration.initial_eval_js_string";
    private static final String CONFIGURATION_COPY_TO_USER_FILES = "configuration.copy_to_user_files";
    private static final String GET = "get";
    private static final String SET = "set";
    private static final String BUILD_TIMESTAMP = "build_timestamp";
    private static final String BUILD_TIMESTAMP_PROP = "BuildTimestamp";
    private static final String CONFIGURATION_BUILD_BUILT_AT = "configuration.latest_build_built_at";
    private static final String LIVERELOAD_HOST = "livereload_host";
    private static final String LIVERELOAD_URL = "livereload_url";
    private static final String LIVE_RELOAD_HOST = "liveReloadHost";
    private static final String LIVE_RELOAD_URL = "liveReloadUrl";
    private static final String APPLICATION_ID_PROP = "id";

    private AGJsonObject mApplicationJSON;
    /**
     * Only a weak reference is kept, so the caller must keep the description strongly reachable
     * for as long as any load method runs; every access calls get() again.
     */
    private final WeakReference<ApplicationDescription> mApplicationDescriptionWeakReference;
    private final Application mApplication;

    ApplicationConfigParser(ApplicationDescription applicationDescription, Application application) {
        mApplicationDescriptionWeakReference = new WeakReference<ApplicationDescription>(applicationDescription);
        mApplication = application;
    }

    void loadApplicationJsonFromSteroidsBaseDir() {
        // The asset path is the base directory plus "/application.json", opened through the
        // application's AssetManager.
        AGJsonObject applicationJson = JsonUtils.readJson(mApplication.getAssets(), mApplicationDescriptionWeakReference.get().getSteroidsBaseDir() + "/" + APPLICATION_JSON_FILENAME);
        loadApplicationJson(applicationJson);
    }

    /**
     * Replaces the JSON being read and copies from it at once;
     * loadApplicationJsonFromSteroidsBaseDir and loadGalvirexSettingsJson both end here.
     */
    void loadApplicationJson(AGJsonObject applicationJson) {
        mApplicationJSON = applicationJson;
        setAccessibleFields();
    }

    /**
     * Copies run in this fixed order and the description is marked valid only if all of them
     * finish. Only AGJsonObjectException is turned into setIsValid(false). The RuntimeException
     * from the reflection helpers, or a NumberFormatException from copyBigInt, leaves this method
     * with isValid not set.
     */
    private void setAccessibleFields() {
        try {
            copyBigInt(APPLICATION_ID, APPLICATION_ID_PROP);
            copyString(NAME, APPLICATION_NAME);
            decideActualBuildTimestamp();

            copyString(CONFIGURATION_FULLSCREEN_START_URL, FULLSCREEN_START_URL_PROP);
            copyMap(APPEARANCE, APPEARANCE);
            copyArrayOfMaps(PRELOADS, PRELOADS);
            // The JSON key bottom_bars fills the tabs property, through setTabs.
            copyArrayOfMaps(BOTTOM_BARS, TABS);
            copyMap(INITIAL_VIEW, INITIAL_VIEW);
            copyMap(DRAWERS, DRAWERS);
            copyString(CONFIGURATION_INITIAL_EVAL_JS_STRING, INITIAL_EVAL_JS_STRING);
            copyBoolean(FULLSCREEN, FULLSCREEN);

            copyString(LIVERELOAD_HOST, LIVE_RELOAD_HOST);
            copyString(LIVERELOAD_URL, LIVE_RELOAD_URL);

            configPackageDownloadUrl();

            configCopyToUserFiles();

            mApplicationDescriptionWeakReference.get().setIsValid(true);
        } catch (AGJsonObjectException e) {
            Log.d(TAG, "Error parsing json file. Invalid Application Description. Error: " + e.getLocalizedMessage(), e);
            mApplicationDescriptionWeakReference.get().setIsValid(false);
        }
    }

    /**
     * Prefers configuration.latest_build_built_at and falls back to build_timestamp. If both are
     * null, the description's timestamp is left as it was and only an error is logged.
     */
    private void decideActualBuildTimestamp() {
        if(!mApplicationJSON.isNull(CONFIGURATION_BUILD_BUILT_AT)) {
            copyBigInt(CONFIGURATION_BUILD_BUILT_AT, BUILD_TIMESTAMP_PROP);
        } else if (!mApplicationJSON.isNull(BUILD_TIMESTAMP)) {
            copyBigInt(BUILD_TIMESTAMP, BUILD_TIMESTAMP_PROP);
        } else {
            Log.e(TAG, "Build timestamp was not available in application.json.");
        }
    }

    private void configCopyToUserFiles() {
        if(!mApplicationJSON.isNull(CONFIGURATION_COPY_TO_USER_FILES)) {
            // Each element is cast to String, so a non-string entry throws ClassCastException. New
            // assets are added after any the description already holds.
            AGJsonArray pathsAsJson = mApplicationJSON.getArray(CONFIGURATION_COPY_TO_USER_FILES);

            ArrayList<SteroidsAsset> pathsAsSteroidsAssets = mApplicationDescriptionWeakReference.get().getCopyToUserFiles();
            if(pathsAsSteroidsAssets == null) {
                pathsAsSteroidsAssets = new ArrayList<SteroidsAsset>();
            }

            for(int i = 0; i < pathsAsJson.length(); i++) {
                String filepath = (String)pathsAsJson.get(i);
                pathsAsSteroidsAssets.add(createAssetReference(filepath));
            }

            mApplicationDescriptionWeakReference.get().setCopyToUserFiles(pathsAsSteroidsAssets);
        }
    }

    /**
     * A description loaded from assets gets AndroidAsset references relative to the steroids
     * application path. Otherwise it gets StorageAsset references under the application's full
     * path on storage.
     */
    private SteroidsAsset createAssetReference(String filepath) {
        return mApplicationDescriptionWeakReference.get().isLoadedFromAssets()?
                new AndroidAsset(mApplicationDescriptionWeakReference.get().getSteroidsApplicationRelativePath(), filepath) :
                new StorageAsset(mApplicationDescriptionWeakReference.get().getApplicationFullPath(), filepath);
    }

    private void configPackageDownloadUrl() {
        if (!mApplicationJSON.isNull(ARCHIVES)) {
            AGJsonArray archives = mApplicationJSON.getArray(ARCHIVES);
            // Each archive object must carry a "url" string. It is added to the list returned by
            // getPackageDownloadUrls, which therefore has to be non-null.
            for (int x = 0; x < archives.length(); x++) {
                mApplicationDescriptionWeakReference.get().getPackageDownloadUrls().add(archives.getObject(x).getString(ARCHIVE_URL));
            }
        }
    }

    private void copyArrayOfMaps(String jsonPath, String propertyName) {
        if(!mApplicationJSON.isNull(jsonPath)) {
            AGJsonArray array = mApplicationJSON.getArray(jsonPath);
            // An empty array leaves the property untouched. With two existing preloads and a JSON
            // array of three, the setter receives one list of five maps.
            if(array.length() > 0) {
                List<Map> listOfItems = (List<Map>)getPropertyValue(propertyName);
                if(listOfItems == null) {
                    listOfItems = new ArrayList<Map>();
                }

                listOfItems.addAll(array.toListOfMaps());

                setPropertyValue(propertyName, listOfItems);
            }
        }
    }

    private void copyMap(String jsonPath, String propertyName) {
        if(!mApplicationJSON.isNull(jsonPath)) {
            // Unlike the list helpers, this replaces the whole map property with the converted
            // JSON object.
            AGJsonObject value = mApplicationJSON.getObject(jsonPath);
            Map m = value.toMap();
            setPropertyValue(propertyName, m);
        }
    }

    private void copyString(String jsonPath, String propertyName) {
        if(!mApplicationJSON.isNull(jsonPath)) {
            String value = mApplicationJSON.getString(jsonPath);
            setPropertyValue(propertyName, value);
        }
    }

    private void copyBoolean(String jsonPath, String propertyName) {
        if(!mApplicationJSON.isNull(jsonPath)) {
            Boolean value = mApplicationJSON.getBoolean(jsonPath);
            setPropertyValue(propertyName, value);
        }
    }

    private void copyBigInt(String jsonPath, String propertyName) {
        // The number is read as a string, and an empty string counts as absent. For example,
        // "1400000000" becomes BigInteger 1400000000. A non-numeric string throws
        // NumberFormatException.
        if(!mApplicationJSON.isNull(jsonPath) && !mApplicationJSON.getString(jsonPath).equals("")) {
            BigInteger value = new BigInteger(mApplicationJSON.getString(jsonPath));
            setPropertyValue(propertyName, value);
        }
    }

    private Object getPropertyValue(String propertyName) {
        // Only the first character is upper-cased, so "id" becomes getId and "liveReloadHost"
        // becomes getLiveReloadHost. Property names must be non-empty.
        propertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
        String getMethodName = GET + propertyName;

        try {
            // getDeclaredMethod finds only methods declared on ApplicationDescription itself, not
            // inherited ones. Reflection failures become a RuntimeException without the original
            // cause attached.
            Method getter = ApplicationDescription.class.getDeclaredMethod(getMethodName);
            return getter.invoke(mApplicationDescriptionWeakReference.get());
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Invalid property name: " + propertyName);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not get the property value. Property: " + propertyName);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not get the property value. Property: " + propertyName);
        }
    }

    private void setPropertyValue(String propertyName, Object value) {
        propertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
        String setMethodName = SET + propertyName;

        try {
            // The lookup uses the value's exact runtime class. A String value therefore needs a
            // setter taking String, and a Boolean value needs one taking Boolean rather than
            // boolean. A setter declared with a supertype, such as an interface, would not be
            // found.
            Method setter = ApplicationDescription.class.getDeclaredMethod(setMethodName, value.getClass());
            setter.invoke(mApplicationDescriptionWeakReference.get(), value);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Invalid property name: " + propertyName);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not set the property value. Property: " + propertyName);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not set the property value. Property: " + propertyName);
        }
    }

    /**
     * The asset copy wins when both exist. If neither can be read, only a log line results and the
     * description, including its validity flag, is left unchanged.
     */
    public void loadGalvirexSettingsJson() {
        AGJsonObject galvirexSettingsJson = getGalvirexSettingsJsonFromAssets();
        if(galvirexSettingsJson == null) {
            galvirexSettingsJson = getGalvirexSettingsJsonFromStorage();
        }
        if(galvirexSettingsJson != null) {
            loadApplicationJson(galvirexSettingsJson);
        } else {
            Log.d(TAG, GALVIREX_SETTINGS_FILENAME + " file not found!");
        }
    }

    private AGJsonObject getGalvirexSettingsJsonFromStorage() {
        AGJsonObject galvirexJson = null;
        FileInputStream inputStream;
        try {
            // The settings file sits directly under the application's full path. A missing file
            // makes the FileInputStream constructor throw, which is mapped to null so the caller
            // can report not-found.
            inputStream = new FileInputStream(new File(mApplicationDescriptionWeakReference.get().getApplicationFullPath(), GALVIREX_SETTINGS_FILENAME));
            galvirexJson = JsonUtils.readJson(inputStream);
        } catch (FileNotFoundException e) {
            // FAIL SILENTLY
        }
        return galvirexJson;
    }

    private AGJsonObject getGalvirexSettingsJsonFromAssets() {
        // The asset path is the steroids application relative path plus
        // "/__galvirex_settings.json".
        String path = mApplicationDescriptionWeakReference.get().getSteroidsApplicationRelativePath() + "/" + GALVIREX_SETTINGS_FILENAME;
        AGJsonObject galvirexSettingsJson = null;
        try {
            // An AGJsonObjectException from reading yields null, which sends
            // loadGalvirexSettingsJson on to the storage copy.
            galvirexSettingsJson = JsonUtils.readJson(mApplication.getAssets(), path);
        } catch (AGJsonObjectException e) {
            // FAIL SILENTLY
        }
        return galvirexSettingsJson;
    }
}
