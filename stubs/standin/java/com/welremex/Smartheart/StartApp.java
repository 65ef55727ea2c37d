/*
 * The start: launches SmartheartActivity under Robolectric, the app's host here (create, start,
 * resume), with the web app's server stand-in answering its offline update, and prints what it shows.
 */
package com.welremex.Smartheart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        try (WebAppServerStandIn server = new WebAppServerStandIn("1", "index.htm", "<html></html>")) {
            ActivityController<SmartheartActivity> controller = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible();
            SmartheartActivity activity = controller.get();
            System.out.println("Content view: " + activity.RootView);
            System.out.println("Splash shown: " + activity.getResources().getResourceEntryName(splashOf(activity)));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            ShadowWebView web = shadowOf(activity.getAppView());
            System.out.println("SHNative registered: " + (web.getJavascriptInterface("SHNative") != null));
            System.out.println("Loaded URL: " + web.getLastLoadedUrl());
            StorageHelper storage = new StorageHelper(activity);
            for (long end = System.currentTimeMillis() + 20000; storage.getValue("offlineVersion") == null && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Offline web app version: " + storage.getValue("offlineVersion"));
        }
    }

    private static int splashOf(SmartheartActivity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) activity.getAppView().getParent();
        android.widget.ImageView splash = (android.widget.ImageView) root.getChildAt(0);
        return shadowOf(splash.getDrawable()).getCreatedFromResId();
    }
}
