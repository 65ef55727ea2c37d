package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcgServerSessionTest {

    private final EcgServerStandIn server;
    private SmartheartActivity activity;

    public EcgServerSessionTest() throws Exception {
        server = new EcgServerStandIn();
    }

    @After
    public void stop() {
        server.close();
    }

    static JSInterface shNative(SmartheartActivity activity) {
        return (JSInterface) shadowOf(activity.getAppView()).getJavascriptInterface("SHNative");
    }

    static String await(SmartheartActivity activity, String callback) throws InterruptedException {
        // The deadline is wall-clock time because server replies arrive on other threads; each
        // pass runs the posted main-looper work, then reads only the last loaded URL.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(activity.getAppView()).getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:if(window." + callback + ")"))
                return url.substring(url.indexOf(')') + 1);
            Thread.sleep(10);
        }
        fail("no " + callback);
        // Unreachable, as fail throws, but the compiler needs a return.
        return null;
    }

    static SmartheartActivity startApp(boolean acoustic) {
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data is set before the activity is built so it applies from creation.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean("acousticApp", acoustic);
        SmartheartActivity activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().get();
        // Lets delayed start-up work run for one second of looper time before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private JSInterface start(boolean acoustic) {
        activity = startApp(acoustic);
        JSInterface js = shNative(activity);
        js.setEcgWebServiceUrl("https://" + server.address());
        return js;
    }

    @Test
    public void initServerSessionStartsASessionAndSendsTheCallData() throws Exception {
        // A stored HbInit supplies the DeviceId that the call data must carry.
        new StorageHelper(RuntimeEnvironment.getApplication()).storeValue("HbInit", "<DeviceId>HB7</DeviceId>");
        start(false).initServerSession("de-DE", "cust", "onInit", "onFailed");

        assertEquals("onInit('1001');", await(activity, "onInit"));
        // Exactly two requests, 10 then 14, with no retries.
        assertEquals(Arrays.asList(10, 14), server.messages());
        String callData = server.received(14).get(0);
        assertTrue(callData, callData.contains("<Data><DeviceId>HB7</DeviceId><LocalDateTime>"));
        // The signal, access point and location fields must read N/A here, and the culture
        // argument must be both sent and stored as AppCulture.
        assertTrue(callData, callData.contains("<CellSignalLevel>N/A</CellSignalLevel><AccessPointName>N/A</AccessPointName><WifiSignalLevel>N/A</WifiSignalLevel><LocationPoint>N/A,N/A</LocationPoint><AppCultureInfo>de-DE</AppCultureInfo>"));
        assertEquals("de-DE", new StorageHelper(RuntimeEnvironment.getApplication()).getValue("AppCulture"));
    }

    @Test
    public void sessionStartsOfflineWithNoConnectionType() throws Exception {
        JSInterface js = start(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network must be sent as ConnectionType NONE, while the session still starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        js.initAcousticServerSession("en-US", "cust", 44100, 1, "key", "onInit", "onFailed");

        assertEquals("onInit('1001');", await(activity, "onInit"));
        assertTrue(server.received(10).get(0).contains("<ConnectionType>NONE</ConnectionType>"));
    }

    @Test
    public void acousticSessionCarriesAGeneratedDeviceIdAndIsReInitialized() throws Exception {
        JSInterface js = start(true);
        js.initAcousticServerSession("en-US", "cust", 44100, 1, "key", "onInit", "onFailed");
        assertEquals("onInit('1001');", await(activity, "onInit"));
        js.reInitAcousticServerSession("onReInit");
        assertEquals("onReInit('1002');", await(activity, "onReInit"));

        // Pulls the device id out of the first message-10 request; it must be the customer
        // argument followed by 8 and then 9 digits, and the message-34 re-init must carry the same
        // id.
        String deviceId = server.received(10).get(0).replaceAll(".*<Data><DeviceId>(.*?)</DeviceId>.*", "$1");
        assertTrue(deviceId, deviceId.matches("cust_\\d{8}_\\d{9}"));
        assertTrue(server.received(34).get(0).contains("<DeviceId>" + deviceId + "</DeviceId>"));
    }

    @Test
    public void sendSymptomsSendsEachCodeAndTheEscapedRemarks() throws Exception {
        // Symptom codes go out in the given order, profile 3 as ProfileId, and the remarks with &,
        // < and > escaped.
        start(false).sendSymptoms(new String[] { "12", "7" }, false, "onSent", "onNotSent", 3, "pain & <more>");

        assertEquals("onSent();", await(activity, "onSent"));
        String xml = server.received(20).get(0);
        assertTrue(xml, xml.contains("<ProfileId>3</ProfileId><Remarks>pain &amp; &lt;more&gt;</Remarks><SymptomsList><Symptom>12</Symptom><Symptom>7</Symptom></SymptomsList>"));
    }

    @Test
    public void finishAcousticEcgSessionEndsTheEcgAndKillsTheSession() throws Exception {
        JSInterface js = start(true);
        // Finishing needs no prior init: it sends 27 then 11 and reports onFinished.
        js.finishAcousticEcgSession("onFinished");

        assertEquals("onFinished();", await(activity, "onFinished"));
        assertEquals(Arrays.asList(27, 11), server.messages());
    }

    @Test
    public void failedHaltOfTheAcousticEcgIsReported() throws Exception {
        JSInterface js = start(true);
        js.initAcousticServerSession("en-US", "cust", 44100, 1, "key", "onInit", "onFailed");
        await(activity, "onInit");
        js.startListeningForAcousticEcg(44100, 1, 100, 0, "onDetected", "onProgress", "onDone", "onEcgError", "onRecording");
        js.stopAudioRecording();
        // A halt answered with code 0 must reach the page as onEcgError(11); the request carries
        // the generated device id and the reason 2 passed in.
        server.answer(35, 0);
        js.haltAcousticEcgTransmission("2");

        assertEquals("onEcgError(11);", await(activity, "onEcgError"));
        String halt = server.received(35).get(0);
        assertTrue(halt, halt.matches(".*<DeviceId>cust_\\d{8}_\\d{9}</DeviceId><ReasonCode>2</ReasonCode>.*"));
    }
}
