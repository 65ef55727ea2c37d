/*
 * Drives SmartheartActivity under Robolectric and checks its screens and bridge: page prompts
 * reaching the plugin manager and callback server, accelerometer readings turned into orientation
 * calls, the busy overlay and its slow-connection text, the terms view, the listeners that resume
 * registers and that pause and destroy remove, and device shutdown on destroy. Most tests begin
 * with start(). calls() turns the JavaScript URLs the activity loads into a list of page calls.
 * until() waits for work done off the main thread by polling while it idles the main looper.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the paused main looper, so idleFor() moves its clock forward and lets delayed
     * posts run at set times.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * Kept in a field so a test can later pause, resume or destroy the same activity it started.
     */
    private ActivityController<SmartheartActivity> controller;

    private SmartheartActivity start() {
        controller = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible();
        // One second of idling lets posted startup work run before a test inspects the web view or
        // drains its calls.
        main.idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /**
     * Fetches the object the activity registered on its web view under "SHNative"; every bridge
     * call in these tests goes through it, as the page's own calls would.
     */
    private static JSInterface sh(SmartheartActivity a) {
        return (JSInterface) shadowOf(a.getAppView()).getJavascriptInterface("SHNative");
    }

    /** Runs the main looper's due tasks; the page calls they make. */
    static List<String> calls(WebView web) {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Loading "" resets the last loaded URL, so a task that loads nothing is not recorded
        // again as a repeat of the previous call.
        web.loadUrl("");
        // Runs one task at a time instead of idle(), so that a URL loaded between two tasks is
        // seen before the next one overwrites it.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(web).getLastLoadedUrl();
            if (!url.isEmpty()) {
                // Strips the guard prefix so "javascript:if(window.ok)ok('1001');" is recorded as
                // "ok('1001');", then clears the URL for the next task.
                urls.add(url.replaceFirst("^javascript:if\\(window\\.\\w+\\)", ""));
                web.loadUrl("");
            }
        }
        return urls;
    }

    /**
     * Polls every 10 ms for at most 10 s and idles the main looper each round so results posted
     * from background threads are delivered; it returns quietly on timeout, so callers assert
     * afterwards.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Calls onJsPrompt as the page's prompt() would, asserts that the client took the prompt, and
     * returns the string the client confirmed the result with.
     */
    private static String prompt(WebChromeClient chrome, WebView web, String message, String value) {
        JsPromptResult result = new JsPromptResult(r -> { });
        assertTrue(chrome.onJsPrompt(web, "", message, value, result));
        return result.getStringResult();
    }

    @Test
    public void bridgePromptsReachPluginsAndCallbackServer() {
        SmartheartActivity activity = start();
        WebView web = activity.getAppView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // The "gap:" value carries service, action, callback id and async flag, and the message
        // carries the arguments; the answer must match a direct pluginManager.exec with the same
        // values.
        assertEquals(activity.pluginManager.exec("Device", "getInfo", "Device1", "[]", false),
                prompt(chrome, web, "[]", "gap:[\"Device\",\"getInfo\",\"Device1\",false]"));
        // Queued JavaScript comes back through the "gap_poll:" prompt.
        activity.callbackServer.sendJavascript("cb1();");
        assertEquals("cb1();", prompt(chrome, web, "", "gap_poll:"));
        // For "gap_callbackServer:" the message names the query: usePolling gives "true", getPort
        // gives "0", and getToken gives the server's own token.
        assertEquals("true", prompt(chrome, web, "usePolling", "gap_callbackServer:"));
        assertEquals("0", prompt(chrome, web, "getPort", "gap_callbackServer:"));
        assertEquals(activity.callbackServer.getToken(), prompt(chrome, web, "getToken", "gap_callbackServer:"));
        // The web view is hidden first so the assertion after "gap_init:" shows that this prompt
        // makes it visible again.
        web.setVisibility(View.GONE);
        assertEquals("OK", prompt(chrome, web, "", "gap_init:"));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void turningTheDeviceReportsEachOrientationChangeOnce() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must be registered before start(), so the activity finds one when it
        // subscribes.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        WebView web = start().getAppView();
        // Drains the calls made at startup so that the list only collects the sensor-driven ones.
        calls(web);

        List<String> seen = new ArrayList<>();
        // accelerometer x, y giving the angles 90, 95, 0, 270
        for (float[] xy : new float[][] { { -9.8f, 0 }, { -9.8f, -0.86f }, { 0, 9.8f }, { 9.8f, 0 } }) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { xy[0], xy[1], 0 }).build());
            seen.addAll(calls(web));
        }
        // Four readings give three calls: the 95 reading stays horizontal like the 90 one before
        // it, so no call is made for it.
        assertEquals(Arrays.asList("onOrientationChanged('h',90);", "onOrientationChanged('v',null);", "onOrientationChanged('h',270);"), seen);
    }

    @Test
    public void busyOverlayAndSlowConnectionMessage() {
        // The culture is stored before create, so the overlay's slow-connection text comes out in
        // German.
        new StorageHelper(app).storeValue("AppCulture", "de-DE");
        // Built by hand, not with start(), because start() idles a second and the timing checks
        // below count from create.
        controller = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible();
        SmartheartActivity activity = controller.get();
        // Child 3 of RootView is the busy overlay; its first child holds the text at index 0 and
        // the spinner at index 1.
        ViewGroup busy = (ViewGroup) ((ViewGroup) activity.RootView).getChildAt(3);
        ViewGroup inner = (ViewGroup) busy.getChildAt(0);
        TextView text = (TextView) inner.getChildAt(0);
        View spinner = inner.getChildAt(1);

        // online start: the overlay after 2 s, the slow-connection text 15 s later
        main.idleFor(Duration.ofMillis(1900));
        // At 1.9 s the overlay is still hidden; 200 ms later, past 2 s, it shows, and the text
        // stays GONE until 15 s later.
        assertEquals(View.INVISIBLE, busy.getVisibility());
        main.idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, busy.getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        main.idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().startsWith("Langsame Internetverbindung"));

        JSInterface sh = sh(activity);
        // Hiding clears everything: overlay invisible, text gone and the spinner's animation
        // removed.
        sh.showBusy(false);
        // Bridge calls take effect only after the main looper is idled, so every check below
        // follows an idle().
        main.idle();
        assertEquals(View.INVISIBLE, busy.getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        assertNull(spinner.getAnimation());

        // With the extra flag and a message, the overlay shows on a fully transparent background
        // (colour 0), shows the given text and animates the spinner.
        sh.showBusy(true, true, "Wait");
        main.idle();
        assertEquals(View.VISIBLE, busy.getVisibility());
        assertEquals(0, ((ColorDrawable) busy.getBackground()).getColor());
        assertEquals("Wait", text.getText().toString());
        assertNotNull(spinner.getAnimation());

        // The one-argument form gives the half-transparent black background 0x80000000; the slow
        // message then replaces the text and shows it.
        sh.showBusy(true);
        sh.showSlowInternetMessage(true, "Slow");
        main.idle();
        assertEquals(0x80000000, ((ColorDrawable) busy.getBackground()).getColor());
        assertEquals("Slow", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        sh.showSlowInternetMessage(false, null);
        main.idle();
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void termsViewShowsTheHtmlAndEnablesAgreeAtItsEnd() {
        SmartheartActivity activity = start();
        // Child 1 of RootView is the terms WebView, separate from the main app view.
        WebView terms = (WebView) ((ViewGroup) activity.RootView).getChildAt(1);

        sh(activity).showHideDisclaimerWebView(true, "<p>Terms</p>");
        // Drains the calls from showing the view, so the list after the scroll holds only what the
        // scroll causes.
        calls(activity.getAppView());
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertEquals("<p>Terms</p>", shadowOf(terms).getLastLoadDataWithBaseURL().data);

        // A scroll to y 20 makes the activity call enableAgreeButton() on the main page, once.
        terms.scrollTo(0, 20);
        assertEquals(Arrays.asList("enableAgreeButton();"), calls(activity.getAppView()));

        sh(activity).showHideDisclaimerWebView(false, null);
        calls(activity.getAppView());
        // Hiding leaves the view INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, terms.getVisibility());
    }

    @Test
    public void resumeListensAndStoresReadingsPauseAndDestroyStop() throws Exception {
        SmartheartActivity activity = start();
        StorageHelper storage = new StorageHelper(app);
        // Takes the TelephonyManager from SysServicesHelper's static field, the instance the
        // activity registered its listener on, so the test can fire that listener.
        TelephonyManager telephony = ReflectionHelpers.getStaticField(SysServicesHelper.class, "_telManager");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Signal 12, a GPS fix at 32.5, 34.75 and one Wi-Fi scan result are fed in; the idle()
        // after them delivers the broadcast before the stored values are read.
        shadowOf(telephony).getListener().onSignalStrengthChanged(12);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.5);
        here.setLongitude(34.75);
        shadowOf(locations).simulateLocation(here);
        ScanResult ap = new ScanResult();
        ap.SSID = "HomeNet";
        ap.level = -60;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        app.sendBroadcast(scanned);
        main.idle();
        assertEquals("12", storage.getValue("CellSignal"));
        assertEquals("32.5", storage.getValue("Latitude"));
        assertEquals("34.75", storage.getValue("Longtitude"));
        assertEquals("HomeNet", storage.getValue("WiFiAPN"));
        assertEquals("-60", storage.getValue("WiFiSignal"));
        // Session setup reads the device id from the stored HbInit XML, so one is put there first.
        storage.storeValue("HbInit", "<DeviceId>HB7</DeviceId>");
        try (EcgServerStandIn server = new EcgServerStandIn()) {
            sh(activity).setEcgWebServiceUrl("https://" + server.address());
            sh(activity).initServerSession("en-US", "1", "ok", "failed");
            // Waits for the success callback with "1001"; until() gives up silently after 10 s, so
            // the check of the server's message 14 follows.
            until(() -> "javascript:if(window.ok)ok('1001');".equals(shadowOf(activity.getAppView()).getLastLoadedUrl()));
            // The first message 14 the server got must carry every stored reading, shown by the
            // tag fragments below.
            String callData = server.received(14).get(0);
            for (String s : new String[] { "<CellSignalLevel>12<", "<AccessPointName>HomeNet<", "<WifiSignalLevel>-60<", "<LocationPoint>32.5,34.75<" })
                assertTrue(callData, callData.contains(s));
        }

        // Pausing makes one hideMenu() page call and removes the location listener, the scan
        // receiver and every telephony event flag.
        controller.pause();
        assertEquals(Arrays.asList("hideMenu();"), calls(activity.getAppView()));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(scanned).isEmpty());
        assertEquals(0, shadowOf(telephony).getEventFlags());

        // Resuming registers exactly one scan receiver again, so repeated resumes do not pile up
        // receivers; destroy then removes them as pause did.
        controller.resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(scanned).size());
        controller.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(scanned).isEmpty());
    }

    @Test
    public void destroyShutsDownAConnectedDevice() throws Exception {
        SmartheartActivity activity = start();
        // Bluetooth is enabled before the listen and connect calls that follow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SmartheartDeviceStandIn device = new SmartheartDeviceStandIn();
        sh(activity).listenForSmartheart("onC", "onP", "onD");
        assertTrue(device.connect(sh(activity)));
        // Waits until the bridge reports the connection, so the teardown below acts on a connected
        // device.
        until(sh(activity)::isConnected);

        controller.pause().stop().destroy();
        // Teardown sends the shutdown packet after the test thread asks for it, so the test waits
        // for it and then asserts, because until() does not fail.
        until(() -> device.received(HBController.PACKET_TYPE_SHUTDOWN_DEVICE) != null);
        assertNotNull(device.received(HBController.PACKET_TYPE_SHUTDOWN_DEVICE));
        device.disconnect();
    }
}
