/*
 * Exercises how the application description is filled from application JSON and from a settings
 * file in the app's storage, how file lookups fall back across several locations, and how
 * destroying the activity tears the app state down so the next start builds it again. Most tests
 * go through AppDriver, whose app() gives the shared application object. The helper description()
 * reads the current description from it, so it only works once a steroids application exists. Some
 * tests instead build an ApplicationDescription directly so they can drive its loading calls in a
 * chosen order.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calreren.mobile.AppDriver;
import com.galvirex.api.CallContext;
import com.galvirex.app.ApplicationDescription;
import com.galvirex.app.SteroidsApplicationInterface;
import com.galvirex.json.AGJsonObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLoadingTest {

    /**
     * Closes the stream in every case through try-with-resources, so each lookup in the tests can
     * be read inline and the stream is still released when reading fails.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Looks the description up again on each call, so it always reflects whichever steroids
     * application AppDriver.app() holds at that moment.
     */
    private static ApplicationDescription description() {
        return AppDriver.app().getSteroidsApplication().getApplicationDescription();
    }

    @Test
    public void applicationJsonReachesTheDescription() throws Exception {
        // Only the values this JSON supplies are checked against it below; id, name, fullscreen
        // and start URL are asserted without appearing here, so they come from defaults outside
        // this JSON.
        AppDriver.start("{\"build_timestamp\":5,\"configuration\":{\"latest_build_built_at\":\"9\",\"initial_eval_js_string\":\"init()\"},"
                + "\"appearance\":{\"color\":\"red\"},\"preloads\":[{\"id\":\"menu\",\"location\":\"menu.html\"}],"
                + "\"bottom_bars\":[{\"title\":\"One\",\"location\":\"one.html\"}],\"initialView\":{\"location\":\"init.html\"},"
                + "\"drawers\":{\"left\":{\"id\":\"menu\"}},\"livereload_host\":\"host\",\"livereload_url\":\"ws://host\","
                + "\"archives\":[{\"url\":\"http://host/a.zip\"}]}");
        ApplicationDescription description = description();
        assertTrue(description.isValid());
        assertEquals(BigInteger.ONE, description.getApplicationId());
        assertEquals("Calreren", description.getApplicationName());
        assertTrue(description.getFullscreen());
        assertEquals("http://localhost/index.html", description.getStartUrl());
        // The build timestamp is 9, not 5: the test expects configuration.latest_build_built_at,
        // given as the string "9", to be converted to a BigInteger and used ahead of the top-level
        // build_timestamp.
        assertEquals(BigInteger.valueOf(9), description.getBuildTimestamp());
        assertEquals("init()", description.getInitialEvalJsString());
        assertEquals("red", description.getAppearance().get("color"));
        assertEquals("menu.html", description.getPreloads().get(0).get("location"));
        // The bottom_bars entries are read back through getTabs.
        assertEquals("One", description.getTabs().get(0).get("title"));
        assertEquals("init.html", description.getInitialView().get("location"));
        assertNotNull(description.getDrawers().get("left"));
        assertEquals("host", description.getLiveReloadHost());
        assertEquals("ws://host", description.getLiveReloadUrl());
        // The url of the archives entry becomes the first package download URL.
        assertEquals("http://host/a.zip", description.getPackageDownloadUrls().get(0));

        // Loading a second JSON onto the same description, with a preloads entry that is a string
        // instead of an object, must turn isValid false, so validity is expected to be checked
        // again on each load.
        description.loadApplicationJson(new AGJsonObject("{\"preloads\":[\"not an object\"]}"));
        assertFalse(description.isValid());
    }

    @Test
    public void settingsFromStorageOverrideApplicationJson() throws Exception {
        // Built directly instead of through AppDriver.start, so the test controls the order of the
        // two loading calls below.
        ApplicationDescription description = new ApplicationDescription(AppDriver.app(), false);
        // The settings file is written under the application's full path before loading, so
        // loadGalvirexSettingsJson can find it.
        FileUtils.writeStringToFile(new File(description.getApplicationFullPath(), "__galvirex_settings.json"),
                "{\"name\":\"Settings\",\"fullscreen\":false}", StandardCharsets.UTF_8);
        // Assets JSON first, settings second: the later call must override name and fullscreen
        // while the id from the assets JSON stays at 1.
        description.loadApplicationJsonFromAssets();
        description.loadGalvirexSettingsJson();
        assertEquals("Settings", description.getApplicationName());
        assertFalse(description.getFullscreen());
        assertEquals(BigInteger.ONE, description.getApplicationId());
    }

    @Test
    public void missingSettingsLeaveApplicationJson() throws Exception {
        // With null JSON and no settings file, the description must still be valid and keep the
        // default name.
        AppDriver.start(null);
        assertTrue(description().isValid());
        assertEquals("Calreren", description().getApplicationName());
    }

    @Test
    public void copyToUserFilesCopiesButDoesNotOverwrite() throws Exception {
        // Loads the steroids application without going through AppDriver.start, then replaces its
        // JSON with one that lists index.html under copy_to_user_files.
        AppDriver.app().loadSteroidsApplication();
        description().loadApplicationJson(new AGJsonObject("{\"configuration\":{\"copy_to_user_files\":[\"index.html\"]}}"));
        SteroidsApplicationInterface steroids = AppDriver.app().getSteroidsApplication();
        // finishInitialization performs the copy into getFilesDir(); on the first call the file
        // receives the asset's content.
        steroids.finishInitialization(AppDriver.app());
        File copy = new File(AppDriver.app().getFilesDir(), "index.html");
        assertTrue(FileUtils.readFileToString(copy, StandardCharsets.UTF_8).contains("<h1>Calreren</h1>"));

        // After the copy is overwritten with user content, a second finishInitialization must
        // leave it alone, so the test expects the copy to be skipped when the target already
        // exists.
        FileUtils.writeStringToFile(copy, "mine", StandardCharsets.UTF_8);
        steroids.finishInitialization(AppDriver.app());
        assertEquals("mine", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
    }

    @Test
    public void fileLookupsTryDataFolderAssetsAndFileSystem() throws Exception {
        AppDriver.start(null);
        SteroidsApplicationInterface steroids = AppDriver.app().getSteroidsApplication();
        // A leading slash still resolves to the index.html asset. An unknown name gives null
        // instead of an exception, while a blank name throws.
        assertTrue(read(steroids.openInputStream("/index.html")).contains("<h1>Calreren</h1>"));
        assertNull(steroids.openInputStream("missing.html"));
        assertThrows(RuntimeException.class, () -> steroids.openInputStream(" "));

        // A file written into getFilesDir is found both through openInputStream and through the
        // app's openFileInput.
        FileUtils.writeStringToFile(new File(AppDriver.app().getFilesDir(), "data.txt"), "data", StandardCharsets.UTF_8);
        assertEquals("data", read(steroids.openInputStream("data.txt")));
        assertEquals("data", read(AppDriver.app().openFileInput("data.txt")));
        // chime.mp3 is never written by this test, so openFileInput is expected to reach it from a
        // location other than getFilesDir.
        assertEquals("chime", read(AppDriver.app().openFileInput("chime.mp3")));

        // initializeWith swaps in a description built here, so disk.txt written under its
        // application path becomes reachable through openFileInput with a leading slash. A name
        // found nowhere throws FileNotFoundException, unlike openInputStream, which returned null.
        ApplicationDescription stored = new ApplicationDescription(AppDriver.app(), false);
        steroids.initializeWith(stored);
        FileUtils.writeStringToFile(new File(stored.getApplicationFullPath(), "disk.txt"), "disk", StandardCharsets.UTF_8);
        assertEquals("disk", read(AppDriver.app().openFileInput("/disk.txt")));
        assertThrows(FileNotFoundException.class, () -> AppDriver.app().openFileInput("missing.html"));
    }

    @Test
    public void destroyTearsDownAndTheNextCreateBuildsAfresh() throws Exception {
        // The controller is kept so this very activity can later be driven through pause, stop and
        // destroy.
        ActivityController<?> controller = AppDriver.start(null);
        SteroidsApplicationInterface first = AppDriver.app().getSteroidsApplication();
        // Queues an entry on the static RESPONSE_THREAD so the test can check that destroy empties
        // it.
        CallContext.RESPONSE_THREAD.add("pending");
        assertNotNull(Config.getCordovaInterface());

        // Destroy must clear the steroids application, the Cordova interface held in Config and
        // the pending responses.
        controller.pause().stop().destroy();
        assertNull(AppDriver.app().getSteroidsApplication());
        assertNull(Config.getCordovaInterface());
        assertTrue(CallContext.RESPONSE_THREAD.isEmpty());

        // A second start must build a new steroids application with its own view stack instead of
        // reusing the first one.
        AppDriver.start(null);
        assertNotNull(AppDriver.app().getSteroidsApplication().getViewStack());
        assertNotSame(first, AppDriver.app().getSteroidsApplication());
    }
}
