package com.galvirex.app;

import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.galvirex.utils.BuildProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebViewInterface;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the web view client that serves local files for localhost requests and relays page
 * lifecycle events to the Cordova web view; subclasses connect it to the platform WebViewClient.
 */
public abstract class AGWebViewClientBase {

    protected static final String ENCODING = "UTF-8";

    public static final String MERGED_JS = "_merged.js";
    private static final String LOCALHOST = "localhost";
    public static final String CORDOVA_JS = "/cordova.js";
    private static final String JS = "js";
    private static final String TEXT_JAVASCRIPT = "text/javascript";
    private static final String HTTP = "http";
    private static final String DEFAULT_MIME_TYPE = "text/html";
    private static final String ANDROID_FILE_SUFFIX = ".android.";

    private static final String AUDIO_3GA = "3ga";
    private static final String AUDIO_3GPP = "audio/3gpp";

    protected CordovaWebViewInterface mCordovaWebView;

    protected AGContextAwareInterface mContextAware;
    protected SteroidsApplicationInterface mSteroidsApplication;

    private String TAG = AGWebViewClientBase.class.getName();

    protected boolean isCurrentlyLoading;

    public AGWebViewClientBase(AGContextAwareInterface ctx, SteroidsApplicationInterface app, CordovaWebViewInterface cordovaWebViewWrapper) {
        this.mContextAware = ctx;
        this.mSteroidsApplication = app;
        this.mCordovaWebView = cordovaWebViewWrapper;
    }

    /**
     * Lookup order is user files, then the Steroids app directory, then the Cordova directory. The
     * first non-null stream wins, and later sources are not opened, so no stream is left unclosed.
     */
    private InputStream retrieveLocalFile(String wantedFilePath) {
        // USER FILE CHECK FIRST in case they've used our API to put a
        // fallback file there.
        InputStream userFile = getUserFile(wantedFilePath);

        InputStream steroidsFile = null;
        if(userFile == null) {
            steroidsFile = getSteroidsFile(wantedFilePath);
        }

        InputStream cordovaFile = null;
        if(userFile == null && steroidsFile == null) {
            cordovaFile = getCordovaFile(wantedFilePath);
        }

        if(userFile != null) {
            return userFile;
        } else if (steroidsFile != null) {
            return steroidsFile;
        } else {
            return cordovaFile;
        }
    }

    /**
     * Returns null when the asset cannot be opened, so a missing file and a read failure look the
     * same to callers.
     */
    private InputStream getAssetFile(String wantedFilePath) {
        AssetManager assets = getAssetManager();

        InputStream result = null;
        try {
            result = assets.open(wantedFilePath);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return result;
    }

    /**
    * Determines if given uri is localhost request.
    *
    * @param uri the Uri to inspect
    * @return true if schema is http and host is localhost.
    */
    public boolean isLocalhostRequest(Uri uri) {
        // Throws NullPointerException if the uri has no scheme or no host. The scheme must be
        // exactly "http", so "https" is not treated as localhost.
        return (uri.getScheme().equals(HTTP) && uri.getHost().equals(LOCALHOST));
    }

    private InputStream getCordovaFile(String wantedPath) {
        // Assets are tried before storage, so a bundled file hides a same-named file in the
        // Cordova full path.
        String cordovaFilePath = getApplicationDescription().getCordovaDir() + wantedPath;
        InputStream assetFile = getAssetFile(cordovaFilePath);

        if (assetFile == null) {
            assetFile = getStorageFile(getApplicationDescription().getCordovaFullPath(), wantedPath);
        }
        return assetFile;
    }

    private InputStream getSteroidsFile(String wantedPath) {
        // Bundled assets take precedence over the downloaded application directory for the same
        // relative path.
        String steroidsFilePath = getApplicationDescription().getSteroidsApplicationRelativePath() + wantedPath;
        InputStream assetFile = getAssetFile(steroidsFilePath);

        if(assetFile == null) {
            assetFile = getStorageFile(getApplicationDescription().getApplicationFullPath(), wantedPath);
        }
        return assetFile;
    }

    private InputStream getStorageFile(String basePath, String filePath) {
        File file = new File(basePath, filePath);

        return getStorageFile(file);
    }

    private InputStream getStorageFile(File file) {
        InputStream result = null;
        // The file check makes a missing file or a directory return null instead of throwing. Only
        // a file that exists and still cannot be opened raises a RuntimeException.
        if(file.isFile()) {
            try {
                result = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("File exists but IS NOT FOUND! #thisshouldneverhappen", e);
            }
        }
        return result;
    }

    private InputStream getUserFile(String wantedPath) {
        UserFiles files = new UserFiles((Application) mContextAware.getApplicationContext());
        InputStream inputStream = null;
        try {
            // The path is plain string concatenation, so wantedPath must start with "/" to land
            // inside the user files directory.
            String userFilePath = files.getFullPath() + wantedPath;
            inputStream = new FileInputStream(userFilePath);
        } catch (IOException e) {
        }
        return inputStream;
    }

    private ApplicationDescription getApplicationDescription() {
        return mSteroidsApplication.getApplicationDescription();
    }

    /**
     * Retrieve local content from local file system.
     *
     * @param uri file request uri.
     * @return resource input stream, or a 404 page if nothing was found.
     */
    public InputStream getResource(Uri uri) {
        // The Android variant is tried first across all three sources before the plain path. A
        // "style.android.css" anywhere therefore beats "style.css" everywhere. Example:
        // "/css/style.css" is first looked up as "/css/style.android.css".
        String originalPath = normalize(uri.getPath());
        if (originalPath == null) {
            return retrieveErrorPageForNotFound(uri.getPath());
        }
        originalPath = ensureCordovaMergedIsUsed(originalPath);

        String pathWithAndroidPrefix = getUrlWithAndroidPrefix(originalPath);

        InputStream inputStream = retrieveLocalFile(pathWithAndroidPrefix);

        if(inputStream == null) {
            inputStream = retrieveLocalFile(originalPath);
        }

        if (inputStream == null) {
            // The result is never null unless encoding the 404 page fails, so callers always get a
            // page body for a missing file.
            inputStream = retrieveErrorPageForNotFound(originalPath);
        }

        return inputStream;
    }

    /**
     * Changes Cordova client request from cordova.js to cordova_merged.js.
     *
     * @param originalPath file request uri.
     * @return modified uri in case of cordova.js, else original uri.
     */
    private String ensureCordovaMergedIsUsed(String originalPath) {
        if (originalPath.endsWith(CORDOVA_JS)) {
            // Example: "/cordova.js" becomes "/cordova_merged.js", since removeExtension drops
            // ".js" before the suffix is appended.
            return FilenameUtils.removeExtension(originalPath) + MERGED_JS;
        }
        return originalPath;
    }

    private InputStream retrieveErrorPageForNotFound(String originalPath) {
        String html404page = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0'></head><body>" +
            "<h1>404 Not Found</h1>" +
               TextUtils.htmlEncode(originalPath) +
               " was not found." +
            "</body></html>";

        InputStream backupErrorPage = null;
        try {
            backupErrorPage = IOUtils.toInputStream(html404page, ENCODING);
        } catch (IOException e) {
            Log.wtf(TAG, "Invalid encoding for our own internal 404 Not Found error page? #thisshouldnothappen");
        }
        return backupErrorPage;
    }

    /**
     * Returns file MIME type.
     *
     * @param filePath the file path or url
     * @return file MIME type, or null if filePath is null
     */
    public String getContentType(String filePath) {
        String contentType = null;
        if(filePath != null) {
            // getFileExtensionFromUrl returns an empty string for paths it cannot parse, and that
            // falls through to text/html.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            contentType = detectContentTypeFromExtension(fileExtension);
        }

        return contentType;
    }

    /**
     * Returns file MIME type.
     * <p>
     * Special cases: .3ga -> audio/3gpp and .js -> text/javascript.
     *
     * @param extension the file extension
     * @return file MIME type
     */
    private String detectContentTypeFromExtension(String extension) {
        String contentType = null;

        // These two extensions are mapped by hand before asking MimeTypeMap. Any extension the map
        // does not know is served as text/html.
        if(AUDIO_3GA.equals(extension)) {
            contentType = AUDIO_3GPP;
        } else if(JS.equals(extension)) {
            contentType = TEXT_JAVASCRIPT;
        } else {
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(contentType == null) {
                contentType = DEFAULT_MIME_TYPE;
            }
        }

        return contentType;
    }

    private AssetManager getAssetManager() {
        return mContextAware.getApplicationContext().getAssets();
    }


    /**
     * Resolve whether given local file url has platform specific android version. For example android asset/css/style.android.css.
     *
     * @param url the given local file url.
     * @return true if has android version.
     */
    public boolean hasFileWithAndroidPrefix(String url) {
        Uri uri = Uri.parse(url);
        String filePath = uri.getPath();
        String androidFilePath = getUrlWithAndroidPrefix(filePath);
        // The asset stream is opened only to test existence and is closed at once.
        InputStream assetFile = getAssetFile(androidFilePath);
        if(assetFile != null) {
            try {
                assetFile.close();
            } catch (IOException e) {
            }
            return true;
        } else {
            // The fallback check resolves the path as given, not under the application or Cordova
            // directories, so it differs from the lookup done by getResource.
            File file = new File(androidFilePath);
            return file.exists();
        }
    }

    /**
     * Generates file path for android version. file.js -> file.android.js.
     *
     * @param url the given local file url.
     * @return corresponding android version of given url, which doesn't necessarily exist.
     */
    public String getUrlWithAndroidPrefix(String url) {
        // Example: "a/file.js" becomes "a/file.android.js". A path with no extension becomes
        // "a/file.android." with a trailing dot.
        return FilenameUtils.removeExtension(url)
                +ANDROID_FILE_SUFFIX
                +FilenameUtils.getExtension(url);
    }


    /**
     * Notify the host application that an error occurred while loading a resource.
     *
     * @param view The WebView that is initiating the callback.
     * @param errorCode The error code, corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl The url that failed to load.
     */
    protected void onReceivedError(View view, int errorCode, String description, String failingUrl) {
        // Errors are reported only while a main-frame load is in progress, so errors arriving
        // after onPageFinished are dropped.
        if (this.isCurrentlyLoading) {
            LOG.d(TAG, "CordovaWebViewClient.onReceivedError: Error code=%s Description=%s URL=%s", errorCode, description, failingUrl);

            JSONObject obj = new JSONObject();
            try {
                obj.put("errorCode", errorCode);
                obj.put("description", description);
                obj.put("url", failingUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCordovaWebView.postMessage("onReceivedError", obj);
        }
    }



    /**
     * Notify the host application that a page has started loading.
     * This method is called once for each main frame load so a page with iframes or framesets will call onPageStarted
     * one time for the main frame. This also means that onPageStarted will not be called when the contents of an embedded frame changes,
     * i.e. clicking a link whose target is an iframe.
     *
     * @param view The webview initiating the callback.
     * @param url The url of the page.
     */
    public void onPageStarted(View view, String url, Bitmap favicon) {
        // Sets the loading flag that gates onPageFinished and onReceivedError. A finish without a
        // matching start is ignored.
        this.isCurrentlyLoading = true;
        LOG.d(TAG, "onPageStarted(" + url + ")");

        // Flush stale messages.
        if (mCordovaWebView.getNativeToJsMessageQueue() != null) {
            mCordovaWebView.getNativeToJsMessageQueue().reset();
        }
        mCordovaWebView.postMessage("onPageStarted", url);

        // Reset plugins for the new page
        if (mCordovaWebView.getPluginManager() != null) {
            mCordovaWebView.getPluginManager().onReset();
        }
        mCordovaWebView.onPageStarted();
    }

    /**
     * Notify the host application that a page has finished loading.
     * This method is called only for main frame.
     * When onPageFinished() is called, the rendering picture may not be updated yet.
     *
     * @param view The webview initiating the callback.
     * @param url The url of the page.
     */
    public void onPageFinished(View view, String url) {
        // The flag is cleared first, so a repeated onPageFinished for the same load does nothing.
        if (this.isCurrentlyLoading) {
            this.isCurrentlyLoading = false;

            LOG.d(TAG, "onPageFinished(" + url + ")");
            mCordovaWebView.postMessage("onPageFinished", url);

            // Stop the spinner after 2 sec in case there was a JS error and Cordova JS never initialized correctly
            if (mCordovaWebView.getVisibility() == View.INVISIBLE) {
                // Runs on a background thread so the 2000 ms wait does not block the UI thread.
                // The stop message is posted back on the UI thread.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            mContextAware.getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mCordovaWebView.postMessage("spinner", "stop");
                                }
                            });
                        } catch (InterruptedException e) {
                        }
                    }
                });
                t.start();
            }
            // Finishing on about:blank posts "exit" and skips the initial JS and globals.
            if (url.equals("about:blank")) {
                Log.d(TAG, "Tried to load a page with 'about:blank' -> exiting the app :-(");
                mCordovaWebView.postMessage("exit", null);
            } else {
                // The initial JS string runs before the AG_* globals are set, so it cannot read
                // them at that point.
                executeInitialJsString();
                setAgGlobalConstants();
                mCordovaWebView.onPageFinished();
            }
        }
    }

    private void setAgGlobalConstants() {
        String clientVersion = BuildProperties.getInstance().getVersionName();
        // Values are spliced unescaped into single-quoted JS literals, so they must not contain
        // quotes. UDID and UUID get the same value.
        String js = "" +
                    "(function (){" +
                    "   window.AG_CLIENT_VERSION='"+clientVersion+"';"+
                    "   window.AG_WEBVIEW_UDID='"+mCordovaWebView.getWebViewUuid()+"';"+
                    "   window.AG_WEBVIEW_UUID='"+mCordovaWebView.getWebViewUuid()+"';"+
                    " })(); ";

        mCordovaWebView.executeJavascript(js);
    }

    private void executeInitialJsString() {
        String initialJsString = mSteroidsApplication.getApplicationDescription().getInitialEvalJsString();
        if (initialJsString != null && initialJsString.trim().length() > 0) {
            Log.d(TAG, "Executing the Initial Js String!");
            mCordovaWebView.executeJavascript(initialJsString);
        }
    }

    private String normalize(String path) {
        // Collapses repeated slashes so that "a//b" and "a/b" resolve to the same file, then
        // resolves "." and ".." segments. A path that climbs above the root gives null, so no
        // lookup leaves the user, application or Cordova directories.
        return FilenameUtils.normalize(path.replaceAll("/+", "/"), true);
    }

}
