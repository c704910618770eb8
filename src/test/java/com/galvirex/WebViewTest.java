/*
 * Robolectric tests for the app's web view client. Each test starts the app through AppDriver,
 * builds an AGWebView for index.html and takes the WebViewClient that creation installed on it,
 * read back through the view's shadow. serve() passes a URL to that client's
 * shouldInterceptRequest and flattens the answer to "mimetype body", so the tests for localhost
 * files compare plain strings. The other tests drive page lifecycle callbacks and plugin calls,
 * then check the shadow log, the last evaluated JavaScript, the activity's finishing flag or
 * Cordova's Config.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.calreren.mobile.AppDriver;
import com.galvirex.app.AGWebViewClientBase;
import com.galvirex.app.ApplicationDescription;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.webview.AGWebView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.Config;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private Activity mActivity;
    private AGWebView mWebView;
    private WebViewClient mClient;

    @Before
    public void startApp() throws Exception {
        mActivity = AppDriver.start(null).get();
        mWebView = (AGWebView) AppDriver.app().getAGWebViewFactory().createWebView("index.html", null);
        // The client comes from the shadow so that tests exercise the instance the factory
        // registered, not a new one.
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    /**
     * Gives null when the client declines the URL and leaves loading to the WebView; otherwise
     * gives the MIME type, a space and the body read as UTF-8, e.g. "text/html user".
     */
    private String serve(String url) throws Exception {
        WebResourceResponse response = mClient.shouldInterceptRequest(mWebView, url);
        return response == null ? null : response.getMimeType() + " " + IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
    }

    /**
     * Commons IO creates any missing parent folders, so the storage folders need not exist
     * beforehand.
     */
    private static void write(File folder, String name, String content) throws Exception {
        FileUtils.writeStringToFile(new File(folder, name), content, StandardCharsets.UTF_8);
    }

    /**
     * Searches every captured log message under any tag for a substring, so a match left over from
     * earlier in the test counts unless the log is cleared first.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void localhostRequestsAreServedFromTheAppsFiles() throws Exception {
        assertEquals("file:///android_asset/steroids/build/index.html", shadowOf(mWebView).getLastLoadedUrl());
        // Before any user files exist, the bundled index.html answers.
        assertTrue(serve("http://localhost/index.html").startsWith("text/html <!DOCTYPE html>"));

        // Files in the app's files folder take precedence: index.html replaces the bundled page,
        // app.android.js is served for app.js, and cordova.js is answered from cordova_merged.js.
        File userFiles = AppDriver.app().getFilesDir();
        write(userFiles, "index.html", "user");
        write(userFiles, "app.js", "plain");
        write(userFiles, "app.android.js", "android");
        write(userFiles, "cordova_merged.js", "merged");
        // The doubled slash still resolves to index.html.
        assertEquals("text/html user", serve("http://localhost//index.html"));
        assertEquals("text/javascript android", serve("http://localhost/app.js"));
        assertEquals("text/javascript merged", serve("http://localhost/cordova.js"));
        // A missing file yields an HTML 404 page rather than null, so the request is not passed on
        // to the WebView.
        assertTrue(serve("http://localhost/missing.html").contains("404 Not Found</h1>/missing.html was not found."));
        write(userFiles.getParentFile(), "beside.txt", "beside");
        // The file exists one level above the files folder, yet a path that climbs out with ..
        // still gets the 404 page.
        assertTrue(serve("http://localhost/../beside.txt").contains("404 Not Found</h1>/../beside.txt was not found."));

        // Only plain http on host localhost is intercepted; another host or https gives null.
        assertNull(serve("http://example.com/index.html"));
        assertNull(serve("https://localhost/index.html"));
    }

    @Test
    public void storageBuildFolderThenWww() throws Exception {
        ApplicationDescription stored = new ApplicationDescription(AppDriver.app(), false);
        // Installing this description makes lookups use its application and Cordova paths.
        AppDriver.app().getSteroidsApplication().initializeWith(stored);
        write(new File(stored.getApplicationFullPath()), "page.html", "build");
        write(new File(stored.getCordovaFullPath()), "page.html", "www");
        write(new File(stored.getCordovaFullPath()), "plugin.js", "www js");
        // When both folders hold page.html, the build folder wins; plugin.js exists only in www,
        // so it is served from there.
        assertEquals("text/html build", serve("http://localhost/page.html"));
        assertEquals("text/javascript www js", serve("http://localhost/plugin.js"));
        // A bare root path gets the 404 page and does not fall back to index.html.
        assertTrue(serve("http://localhost/").contains("404 Not Found</h1>/ was not found."));
    }

    @Test
    public void contentTypes() {
        AGWebViewClientBase client = new com.galvirex.app.AGWebViewClient(AppDriver.app(), AppDriver.app().getSteroidsApplication(), mWebView);
        // The type is chosen by file extension.
        assertEquals("text/javascript", client.getContentType("/a/b.js"));
        assertEquals("audio/3gpp", client.getContentType("/voice.3ga"));
        // An unknown extension falls back to text/html.
        assertEquals("text/html", client.getContentType("/file.unknownext"));
        // A null path gives null, not the default type.
        assertNull(client.getContentType(null));
    }

    @Test
    public void pageFinishRunsInitialJsAndSetsGlobals() {
        AppDriver.app().getSteroidsApplication().getApplicationDescription()
                .loadApplicationJson(new AGJsonObject("{\"configuration\":{\"initial_eval_js_string\":\"init()\"}}"));
        // Loading the page runs the page-finished handling, which logs and evaluates the
        // configured initial_eval_js_string.
        AppDriver.load(mWebView);
        assertTrue(logged("Executing the Initial Js String!"));
        String js = shadowOf(mWebView).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.AG_CLIENT_VERSION='1.5'"));
        // Both UDID and UUID globals carry the web view's own UUID.
        assertTrue(js.contains("window.AG_WEBVIEW_UDID='" + mWebView.getWebViewUuid() + "'"));
        assertTrue(js.contains("window.AG_WEBVIEW_UUID='" + mWebView.getWebViewUuid() + "'"));
    }

    @Test
    public void loadErrorsArePostedOnlyWhileLoading() {
        // Errors are reported only between onPageStarted and onPageFinished.
        mClient.onPageStarted(mWebView, "http://localhost/a.html", null);
        mClient.onReceivedError(mWebView, -2, "host lookup", "http://localhost/a.html");
        assertTrue(logged("postMessage onReceivedError: {\"errorCode\":-2,\"description\":\"host lookup\",\"url\":\"http:\\/\\/localhost\\/a.html\"}"));

        mClient.onPageFinished(mWebView, "http://localhost/a.html");
        // Clearing the log keeps the earlier entry from satisfying the check below.
        ShadowLog.clear();
        mClient.onReceivedError(mWebView, -2, "late", "http://localhost/a.html");
        assertFalse(logged("onReceivedError"));
    }

    @Test
    public void aboutBlankExitsTheApp() {
        // Finishing a load of about:blank makes the client finish the activity.
        mClient.onPageStarted(mWebView, "about:blank", null);
        mClient.onPageFinished(mWebView, "about:blank");
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cordovaGetsTheActivityAndThreadPool() {
        // The app registers its CordovaInterface at startup; it must hand plugins the started
        // activity and the application's thread pool.
        assertSame(mActivity, Config.getCordovaInterface().getActivity());
        assertSame(AppDriver.app().getSteroidsApplication().getThreadPool(), Config.getCordovaInterface().getThreadPool());
    }

    @Test
    public void bundleIdentifierAnswersThePage() {
        shadowOf(AppDriver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The plugin class is looked up in config.xml; its reply goes through CallbackContext as
        // callbackFromNative with the callback id, success flag, status 1 and the payload in an
        // array.
        mWebView.getPluginManager().exec("BundleIdentifier", "get", "BundleIdentifier1", "[]");
        assertEquals("cordova.callbackFromNative(\"BundleIdentifier1\", true, 1, [{\"bundleId\":\"com.calreren.mobile\",\"hasSMS\":true}], false);",
                shadowOf(mWebView).getLastEvaluatedJavascript());

        shadowOf(AppDriver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // The second call reads the telephony feature again, so hasSMS follows the changed
        // setting.
        mWebView.getPluginManager().exec("BundleIdentifier", "get", "BundleIdentifier2", "[]");
        assertTrue(shadowOf(mWebView).getLastEvaluatedJavascript().contains("\"hasSMS\":false"));
    }
}
