/*
 * Runs a full launch under Robolectric: starts the launcher activity and replays a page load for
 * every AGWebView found in the window. It then settles the main looper, prints the activity, the
 * active screen and the view tree, and renders the decor view to a PNG.
 */
package com.calreren.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvirex.ui.webview.AGWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the app under Robolectric, lets its pages load, writes
 * target/start.png of the window and prints what is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = AppDriver.start(null).get();
        View decor = activity.getWindow().getDecorView();
        // These are the web views present right after start; each load() plays page start, request
        // and finish, so page-loaded handlers fire.
        for (AGWebView webView : AppDriver.webViews(decor)) {
            WebResourceResponse response = AppDriver.load(webView);
            // A non-null response means the app's client served the page itself rather than
            // leaving it to the engine.
            System.out.println("Loaded " + shadowOf((WebView) webView).getLastLoadedUrl()
                    + (response != null ? " (" + response.getMimeType() + ", served from the app)" : ""));
        }
        // Settling again runs work posted by the page-load handlers, and any animations, before
        // the window is inspected.
        AppDriver.settle();

        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Active screen: " + AppDriver.viewStack().getActiveScreen());
        print(decor, "");

        // Sized to the laid-out decor view; Bitmap.createBitmap throws if the width or height is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in native graphics mode.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        // A hidden view is marked and its children are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + " (hidden)");
            return;
        }
        // An AGWebView prints its toString(), which names its location and preload id.
        System.out.println(indent + (view instanceof AGWebView ? view.toString() : view.getClass().getSimpleName()));
        // WebView is itself a ViewGroup, but its internal children are left out of the tree.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
