/*
 * Drives the acoustic ECG flow end to end under Robolectric. The app is switched to its acoustic
 * variant, the activity's JavaScript bridge is fetched, and a server session is opened against
 * EcgServerStandIn; Tone audio is then fed through ShadowAudioRecord. The tests watch progress the
 * way the page would: await() runs the main looper and records each javascript: URL the WebView
 * loads as a call such as "onDetected(100,'12L');". The tests then check the callbacks' order and
 * arguments and the XML the server received under each message id. The telephony state is static
 * and is reset in stop().
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welremex.Smartheart.AcousticRulesTest.Tone;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class AcousticEcgTest {

    /**
     * Its address becomes the bridge's ECG web service, and its received messages are read back by
     * id.
     */
    private final EcgServerStandIn server;
    private SmartheartActivity activity;
    private JSInterface js;
    private final List<String> calls = new ArrayList<>();
    private String lastUrl;

    public AcousticEcgTest() throws Exception {
        server = new EcgServerStandIn();
    }

    @After
    public void stop() throws Exception {
        // Stopping the recording keeps one test's recorder thread from running into the next.
        if (js != null)
            js.stopAudioRecording();
        server.close();
        if (telephony() != null)
            shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    // the acoustic app with an ECG server session, listening to the tone if there is one
    private void start(Tone tone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag goes into the package's meta-data before the activity is built, so
        // isAcousticApp() sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean("acousticApp", true);
        activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().get();
        js = (JSInterface) shadowOf(activity.getAppView()).getJavascriptInterface("SHNative");
        js.setEcgWebServiceUrl("https://" + server.address());
        js.initAcousticServerSession("en-US", "cust", 44100, 1, "key", "onInit", "onFailed");
        // The id passed to onInit comes back as the first argument of onDone and onError in the
        // tests below.
        assertEquals("onInit('1001');", await("onInit("));
        if (tone != null) {
            ShadowAudioRecord.setSource(tone);
            js.startListeningForAcousticEcg(44100, 1, 100, 0, "onDetected", "onProgress", "onDone", "onError", "onRecording");
        }
    }

    // runs the main looper task by task, keeping each call the app made to the page
    private String await(String call) throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Gives up after 30 s; the 5 ms sleep between rounds lets background threads post more
        // tasks to the looper.
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String url = shadowOf(activity.getAppView()).getLastLoadedUrl();
                // References are compared, so only a newly loaded URL is recorded.
                if (url != lastUrl)
                    calls.add(url.startsWith("javascript:if(") ? url.substring(url.indexOf(')') + 1) : url);
                lastUrl = url;
            }
            // The whole list is searched, not just new calls, so waiting a second time on the same
            // prefix returns the earlier call; that is why the recording test waits on
            // "onRecording(f".
            for (String c : calls)
                if (c.startsWith(call))
                    return c;
        }
        fail("no " + call + " in " + calls);
        return null;
    }

    @Test
    public void markerToneIsSentAsATwelveLeadEcgUntilItsLength() throws Exception {
        // Integer.MAX_VALUE as quietFrom means the tone never goes quiet.
        start(new Tone(true, Integer.MAX_VALUE));
        assertEquals("onRecording(true);", await("onRecording("));
        assertEquals("onDetected(100,'12L');", await("onDetected("));
        // Every test unpauses data sending before it waits on onDone or onError.
        js.setPauseAcousticEcgDataSending(false);
        String done = await("onDone(");

        List<Integer> ids = server.messages();
        // The message ids must start with 10, 14, 32 and end with 31, 36. Because packets is
        // checked against ids.size() - 5, every message in between must be a 33.
        assertEquals(Arrays.asList(10, 14, 32), ids.subList(0, 3));
        assertEquals(Arrays.asList(31, 36), ids.subList(ids.size() - 2, ids.size()));
        int packets = server.received(33).size();
        assertEquals(ids.size() - 5, packets);
        assertTrue(server.received(32).get(0).contains("<AcousticSamplingRate>44100</AcousticSamplingRate><AcousticDataType>1</AcousticDataType><AcousticDeviceCode>100-1</AcousticDeviceCode>"));
        // The last 33 message carries an EcgPacketId equal to the number of 33 messages sent.
        assertTrue(server.received(33).get(packets - 1).contains("<TransmissionId>1</TransmissionId><TransmissionType>1</TransmissionType><EcgPacketId>" + packets + "</EcgPacketId>"));
        assertTrue(server.received(31).get(0).contains("<BeltSize>0</BeltSize><Gender>0</Gender><Battery>0</Battery>"));
        // Pulls out the SnrValue text; the rest of the pattern checks the elements that follow it.
        String snr = server.received(36).get(0).replaceAll(".*<SnrValue>(.*)</SnrValue><SilenceDetection>0</SilenceDetection><MinVoltP2P>\\d+(\\.\\d+)?</MinVoltP2P>.*", "$1");
        // At least two values are needed, each 24 or 25, separated by ", ".
        assertTrue(snr, snr.matches("2[45](, 2[45])+"));
        // onDone must carry the same SNR list inside brackets.
        assertEquals("onDone('1001',[" + snr + "],null);", done);
        int last = 0;
        // Progress values must never fall, and the last one must be at least 95.
        for (String c : calls)
            if (c.startsWith("onProgress(")) {
                int progress = Integer.parseInt(c.replaceAll("\\D", ""));
                assertTrue(c, progress >= last);
                last = progress;
            }
        assertTrue("" + last, last >= 95);
        assertTrue(calls.contains("onRecording(false);"));
    }

    @Test
    public void otherDeviceWithoutRecordingCallbackIsSentWithItsProgress() throws Exception {
        start(null);
        ShadowAudioRecord.setSource(new Tone(true, Integer.MAX_VALUE));
        // With no recording callback, onRecording is never called; the test checks only that the
        // last progress is within 5 of 100.
        js.startListeningForAcousticEcg(44100, 1, 8, 0, "onDetected", "onProgress", "onDone", "onError", null);
        assertEquals("onDetected(8,'12L');", await("onDetected("));
        js.setPauseAcousticEcgDataSending(false);
        await("onDone(");
        String last = null;
        for (String c : calls)
            if (c.startsWith("onProgress("))
                last = c;
        assertTrue(last, Math.abs(Integer.parseInt(last.replaceAll("\\D", "")) - 100) <= 5);
    }

    @Test
    public void silenceAfterDetectionHaltsTheEcg() throws Exception {
        // quietFrom 400 turns the tone back to the quiet hum after packet 400, so silence follows
        // detection.
        start(new Tone(true, 400));
        assertEquals("onDetected(100,'12L');", await("onDetected("));
        // Waiting for onRecording(false) makes sure the recording has ended on silence before
        // sending is unpaused.
        await("onRecording(false)");
        js.setPauseAcousticEcgDataSending(false);

        assertEquals("onError(10,'1001');", await("onError("));
        assertTrue(halt().contains("<ReasonCode>2</ReasonCode>"));
        // A halted ECG never sends message 36.
        assertFalse(server.messages().contains(36));
    }

    @Test
    public void incomingCallDuringTheRecordingHaltsTheEcg() throws Exception {
        start(new Tone(false, Integer.MAX_VALUE));
        assertEquals("onDetected(100,'rhythm');", await("onDetected("));
        // A ringing call arrives after detection, while the recording is still running.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
        js.setPauseAcousticEcgDataSending(false);

        assertEquals("onError(12,'1001');", await("onError("));
        assertTrue(halt().contains("<ReasonCode>3</ReasonCode>"));
    }

    // the halt goes out on its own thread
    private String halt() throws InterruptedException {
        // Polls every 5 ms, for up to 20 s, until a 35 message arrives.
        for (long deadline = System.currentTimeMillis() + 20000; server.received(35).isEmpty() && System.currentTimeMillis() < deadline; )
            Thread.sleep(5);
        return server.received(35).get(0);
    }

    // SysServicesHelper keeps the TelephonyManager it first got, static across the tests of a run
    private static TelephonyManager telephony() throws Exception {
        // Read by reflection because the field is private; it is null until SysServicesHelper has
        // fetched the manager, which is why stop() checks for null.
        Field f = SysServicesHelper.class.getDeclaredField("_telManager");
        f.setAccessible(true);
        return (TelephonyManager) f.get(null);
    }

    @Test
    public void shippedSamplesAreReadAndFedWithoutTheMissingFileAlert() throws Exception {
        start(null);
        List<Throwable> died = new ArrayList<>();
        // Exceptions that would kill the loader threads are collected here instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        for (String kind : new String[] { "rhythm", "12L" }) {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            js.loadAcousticEcgFromCSV(kind, 22050, 0, 100, 0, "onDetected", "onProgress", "onDone", "onError", "onRecording");
            // Each thread that appeared during the call is joined for up to 5 s, so both loads
            // finish before any check.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t))
                    t.join(5000);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        // "onInit(" is already recorded, so this only drains the main looper and lets the loaders'
        // page calls land in calls.
        await("onInit(");

        assertEquals("[]", died.toString());
        // No page call may mention CSV, so the missing-file alert never fired.
        assertFalse(calls.toString(), calls.toString().contains("CSV"));
        assertEquals("300", js.getStoredValue("minVPTP"));
    }

    @Test
    public void replayedRecordingIsSentAsAnEcg() throws Exception {
        start(null);
        // a detectable recording in place of the shipped 12L.csv, a short placeholder
        File recording = File.createTempFile("recording", ".apk");
        recording.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(recording))) {
            zip.putNextEntry(new ZipEntry("assets/12L.csv"));
            Tone tone = new Tone(true, Integer.MAX_VALUE);
            StringBuilder csv = new StringBuilder();
            // 60 s of samples at 44100 Hz, one sample per line, each followed by a comma.
            for (int i = 0; i < 60 * 44100; i++)
                csv.append(tone.next()).append(",\n");
            zip.write(csv.toString().getBytes("UTF-8"));
        }
        activity.getAssets().addAssetPath(recording.getPath());
        js.loadAcousticEcgFromCSV("12L", 44100, 1, 100, 0, "onDetected", "onProgress", "onDone", "onError", "onRecording");
        assertEquals("onDetected(100,'12L');", await("onDetected("));
        js.setPauseAcousticEcgDataSending(false);

        assertTrue(await("onDone(").startsWith("onDone('1001',"));
    }

    @Test
    public void recordingStopsAndRingerCallAndAudioModeAreFollowed() throws Exception {
        // quietFrom 0 keeps the tone quiet throughout; this test only needs the recording to be
        // running.
        start(new Tone(true, 0));
        assertEquals("onRecording(true);", await("onRecording("));
        js.stopAudioRecording();
        assertEquals("onRecording(false);", await("onRecording(f"));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from vibrate shows that mute(false) restores the earlier ringer mode rather
        // than always switching to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        js.mute(true);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        js.mute(false);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        assertFalse(js.isOngoingCall());
        // An off-hook call counts as ongoing, and MODE_IN_CALL counts as an invalid audio mode.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(js.isOngoingCall());
        assertFalse(js.isInvalidAudioMode());
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(js.isInvalidAudioMode());
    }
}
