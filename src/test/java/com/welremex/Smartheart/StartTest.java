/*
 * Tests the three start-up paths of SmartheartActivity. Online, it loads the web app URL with
 * query parameters. Offline, it loads the cached index.htm from cacheDir/offline. Offline with no
 * cache, it shows a communication-error dialog in the stored app culture, and its button finishes
 * the activity without loading any URL.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static SmartheartActivity start() {
        // The one-second idle lets start-up tasks posted with a delay, such as a load after a
        // splash screen, run before the caller inspects the activity.
        SmartheartActivity activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static void goOffline() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no active network info, the activity treats the device as offline.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void onlineStartLoadsTheWebAppWithTokenAndVersion() {
        SmartheartActivity activity = start();

        assertNotNull(shadowOf(activity.getAppView()).getJavascriptInterface("SHNative"));
        // RootView must be the first child of the content frame.
        assertEquals(activity.RootView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        String url = shadowOf(activity.getAppView()).getLastLoadedUrl();
        // The query always holds a numeric nocache value, a numeric token, appVer=100 and
        // appCode=0.
        assertTrue(url, url.matches("https://ecg-service\\.example/MobileAndroid/\\?nocache=\\d+&token=\\d+&appVer=100&appCode=0"));
    }

    @Test
    public void offlineStartLoadsTheCachedWebApp() throws Exception {
        goOffline();
        Context ctx = RuntimeEnvironment.getApplication();
        // Only the presence of offline/index.htm under the cache directory is needed for the
        // offline start to load it as a file: URL.
        File offline = new File(ctx.getCacheDir(), "offline");
        offline.mkdirs();
        FileWriter writer = new FileWriter(new File(offline, "index.htm"));
        writer.write("<html></html>");
        writer.close();

        SmartheartActivity activity = start();

        assertEquals("file://" + ctx.getCacheDir() + "/offline/index.htm", shadowOf(activity.getAppView()).getLastLoadedUrl());
    }

    @Test
    public void offlineStartWithoutCacheShowsTheErrorInTheAppLanguage() {
        goOffline();
        SmartheartActivity activity = null;
        AlertDialog dialog = null;
        // For each culture, the "AppCulture" value is stored before a new activity starts, and the
        // newest dialog's message must begin with that culture's text.
        for (String[] culture : new String[][] { { "ja-JP", "通信エラーが発生しました。" }, { "de-DE", "Ein Kommunikationsfehler ist aufgetreten." } }) {
            new StorageHelper(RuntimeEnvironment.getApplication()).storeValue("AppCulture", culture[0]);

            activity = start();

            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith(culture[1]));
        }
        // The dialog checked is the one from the last start. Its positive button closes it and
        // finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // No URL was ever loaded into the web view on this path.
        assertFalse(shadowOf(activity.getAppView()).getLastLoadedUrl() != null);
    }
}
