/*
 * Tests the web content the activity takes from WebAppServerStandIn. Covered are the offline copy
 * of the web app (version check, zip download and extraction, retries), the rejected APK download,
 * conversion of ECG image URLs into data URLs inside lead XML, and the zoomed lead images. Tests
 * share state through the cache's "offline" folder and the "offlineVersion" value in
 * StorageHelper.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    private static final String BASE = "https://ecg-service.example/MobileAndroid/";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File offline = new File(ctx.getCacheDir(), "offline");

    private static SmartheartActivity start() {
        SmartheartActivity activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static JSInterface js(SmartheartActivity activity) {
        return (JSInterface) shadowOf(activity.getAppView()).getJavascriptInterface("SHNative");
    }

    /**
     * Runs the main looper every 20 ms until the condition holds or 20 s pass. The final assertion
     * fails the test on timeout.
     */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private String offlineVersion() {
        return new StorageHelper(ctx).getValue("offlineVersion");
    }

    @Test
    public void onlineStartUpdatesTheOfflineWebApp() throws Exception {
        offline.mkdirs();
        new File(offline, "old.htm").createNewFile();
        try (WebAppServerStandIn server = new WebAppServerStandIn("7", "index.htm", "<p>7", "js/app.js", "go()", "../out.htm", "x")) {
            start();
            idleUntil(() -> "7".equals(offlineVersion()));
            assertEquals(Arrays.asList("index.htm", "js"), Arrays.asList(offline.list()).stream().sorted().toList());
            assertEquals("go()", Files.readString(new File(offline, "js/app.js").toPath()));
            assertFalse(new File(ctx.getCacheDir(), "out.htm").exists());

            start();
            // On the second start, the stored version 7 is sent as ver=7 and no zip is fetched
            // again. The 100 ms sleep gives any extra request time to show up before the list is
            // compared.
            idleUntil(() -> server.requests().size() == 3);
            Thread.sleep(100);
            assertEquals(Arrays.asList("VersionChecker.ashx?ver=none", "7.zip", "VersionChecker.ashx?ver=7"), server.requests());
            assertEquals("7", offlineVersion());
        }
        // Going offline afterwards makes start-up load the extracted index.htm.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("file://" + offline + "/index.htm", shadowOf(start().getAppView()).getLastLoadedUrl());
    }

    @Test
    public void updateWithNestedFoldersAndFolderEntriesIsExtracted() throws Exception {
        // "img/icons/" is a folder entry with no content, and it must be created as an empty
        // directory.
        try (WebAppServerStandIn server = new WebAppServerStandIn("8", "img/icons/", "", "js/lib/x.js", "y", "index.htm", "<p>8")) {
            start();
            idleUntil(() -> "8".equals(offlineVersion()));
            assertTrue(new File(offline, "img/icons").isDirectory());
            assertEquals("y", Files.readString(new File(offline, "js/lib/x.js").toPath()));
        }
    }

    @Test
    public void unansweredUpdateIsTriedThreeTimesAndChangesNothing() throws Exception {
        try (WebAppServerStandIn server = new WebAppServerStandIn("7")) {
            // With the server silent, the version check is sent three times in all. Nothing is
            // stored and the offline folder is never created.
            server.stopAnswering();
            start();
            idleUntil(() -> server.requests().size() == 3);
            Thread.sleep(100);
            assertEquals(3, server.requests().size());
            assertNull(offlineVersion());
            assertFalse(offline.exists());
        }
    }

    @Test
    public void newVersionNotSignedLikeTheAppIsDeletedAndNotInstalled() throws Exception {
        try (WebAppServerStandIn server = new WebAppServerStandIn("7")) {
            SmartheartActivity activity = start();
            // downloadNewVersion shows a ProgressDialog that reaches 100 and closes after the
            // getAPK=1 request. The downloaded Smartheart.apk must then be absent from Downloads,
            // with no install activity started and the app left running.
            js(activity).downloadNewVersion("Downloading");
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            idleUntil(() -> !dialog.isShowing());
            assertEquals(100, dialog.getProgress());
            assertTrue(server.requests().contains("VersionChecker.ashx?getAPK=1"));
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Smartheart.apk").exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }
    }

    private static String dataUrl(int lead) throws Exception {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(WebAppServerStandIn.leadImage(lead + ".png"));
    }

    @Test
    public void ecgImagesBecomeDataUrlsInTheXml() throws Exception {
        try (WebAppServerStandIn server = new WebAppServerStandIn("7")) {
            SmartheartActivity activity = start();
            String[] urls = new String[26];
            String xml = "", expected = "";
            // Builds 26 URLs with ?nocache=1: lead images 0 to 12 and 20 to 32. The XML lists only
            // the second set, without the query. Each Lead becomes the first image's data URL,
            // then "@$@", then the second's. For example, the Lead holding 20.png becomes
            // dataUrl(0)@$@dataUrl(20), and the newlines are dropped.
            for (int i = 0; i < 13; i++) {
                urls[i] = BASE + "Ecg/" + i + ".png?nocache=1";
                urls[i + 13] = BASE + "Ecg/" + (i + 20) + ".png?nocache=1";
                xml += "<Lead>" + BASE + "Ecg/" + (i + 20) + ".png</Lead>\n";
                expected += "<Lead>" + dataUrl(i) + "@$@" + dataUrl(i + 20) + "</Lead>";
            }
            js(activity).createBase64EcgImagesDataXml(urls, xml, "5", "15/12/2026", "cb");
            idleUntil(() -> shadowOf(activity.getAppView()).getLastLoadedUrl().startsWith("javascript:if(window.cb)"));
            // The callback gets the converted XML followed by the two other arguments unchanged.
            assertEquals("javascript:if(window.cb)cb('" + expected + "','5','15/12/2026');", shadowOf(activity.getAppView()).getLastLoadedUrl());
        }
    }

    @Test
    public void zoomedLeadsAreLoadedRotatedAndShownAtTheLead() throws Exception {
        try (WebAppServerStandIn server = new WebAppServerStandIn("7")) {
            SmartheartActivity activity = start();
            String[] urls = new String[13];
            for (int i = 0; i < 13; i++)
                urls[i] = BASE + "Ecg/" + i + ".png";
            JSInterface js = js(activity);
            js.loadEcgHorizontalZoomImages(urls);
            LinearLayout zoomed = activity.getHorizontalZoomedEcgLeadsLayout();
            ScrollView sv = (ScrollView) zoomed.getChildAt(0);
            LinearLayout leads = (LinearLayout) sv.getChildAt(0);
            // Images load asynchronously, so the test waits until the thirteenth view has its
            // drawable.
            idleUntil(() -> ((ImageView) leads.getChildAt(12)).getDrawable() != null);
            for (int i = 0; i < 13; i++) {
                Bitmap image = ((BitmapDrawable) ((ImageView) leads.getChildAt(i)).getDrawable()).getBitmap();
                assertEquals(20, image.getWidth());
                // Every shown bitmap is 20 wide, and its height follows (i+1)%13. For example,
                // lead 0 is 11 high, lead 11 is 22 and lead 12 is 10.
                assertEquals(10 + (i + 1) % 13, image.getHeight());
            }

            // Lead 3 counts from 1, so the scroll view is placed at child 2's top minus the status
            // bar height.
            js.showHorizontalZoomedEcgLeads(true, 3);
            js.rotateHorizontalZoomedEcgLeads(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, zoomed.getVisibility());
            assertTrue(sv.getScrollY() > 0);
            assertEquals(leads.getChildAt(2).getTop() - Utils.getStatusBarHeight(activity), sv.getScrollY());
            assertTrue(leads.getAnimation() instanceof RotateAnimation);
            // Hiding uses INVISIBLE, not GONE, so the layout keeps its space.
            js.showHorizontalZoomedEcgLeads(false, -1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.INVISIBLE, zoomed.getVisibility());
        }
    }
}
