/*
 * Tests of the quality-check (noise algorithm) paths. The JS bridge is run on a CSV asset, with a
 * timing check, and from device data through DeviceTest.App. SmartheartPreviewManager is also
 * tested directly for per-channel packet storage and for CSV rows that have fewer columns. Results
 * come back either as a javascript: callback URL or as listener arguments, each holding nine
 * single-digit noise values and nine base64 PNG lead images.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QualityCheckTest {

    /**
     * Set by shNative(); run() reads its web view, so shNative() must be called first.
     */
    private SmartheartActivity activity;

    private JSInterface shNative() {
        activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (JSInterface) shadowOf(activity.getAppView()).getJavascriptInterface("SHNative");
    }

    /** runs the call, waits for the threads it started, then runs what they posted; gives the last loaded URL */
    private String run(Runnable call) throws InterruptedException {
        // New threads are found by comparing against this snapshot. Each one alive after the call
        // is joined for up to 5 s, and then the main looper runs the callbacks they posted.
        // Threads started later by the joined threads are not waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t))
                t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getAppView()).getLastLoadedUrl();
    }

    @Test
    public void csvRunGivesNoisePerLeadAndNineLeadImages() throws Exception {
        JSInterface js = shNative();
        String start = shadowOf(activity.getAppView()).getLastLoadedUrl();

        // A CSV asset that does not exist produces no callback, so the last loaded URL stays the
        // one from start-up.
        assertEquals(start, run(() -> js.runQualityCheckDataFromCSV("missing.csv", 5, "cb")));

        String url = run(() -> js.runQualityCheckDataFromCSV("qualitycheck.csv", 5, "cb"));
        // Matches nine digits separated by ", " and then nine quoted base64 strings. Group 3 sits
        // inside the repeated group, so it holds the last, ninth image.
        Matcher m = Pattern.compile("javascript:if\\(window\\.cb\\)cb\\(\\[\\d(, \\d){8}\\],\\[('([A-Za-z0-9+/=]+)',?){9}\\]\\);").matcher(url);
        assertTrue(url, m.matches());
        byte[] png = Base64.decode(m.group(3), Base64.DEFAULT);
        // Bytes 1 to 3 of the PNG signature spell "PNG", which shows that the string decodes to an
        // image.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test
    public void performanceCheckGivesMilliseconds() throws Exception {
        JSInterface js = shNative();

        String url = run(() -> js.runQualityCheckPerformanceCheck("done"));

        assertTrue(url, url.matches("javascript:if\\(window\\.done\\)done\\(\\d+\\);"));
    }

    @Test
    public void deviceEcgGivesNoiseAndNineLeadImagesAndPreviewsToTheServer() throws Exception {
        DeviceTest.App app = new DeviceTest.App();
        try (EcgServerStandIn server = new EcgServerStandIn()) {
            app.sh.setEcgWebServiceUrl("https://" + server.address());
            app.connect();
            // The first argument is the same eight channel values for every channel, and the
            // result goes to the callback named "onQc".
            app.sh.getQualityCheckData(new short[] { 2, 2, 2, 2, 2, 2, 2, 2 }, (short) 250, 5, (short) 0, "onQc");
            Matcher m = Pattern.compile("\\[(\\d(, \\d){8})\\],\\[('[A-Za-z0-9+/=]+',?){9}\\]").matcher(app.take("onQc"));
            assertTrue(m.matches());
            app.until(() -> !server.received(30).isEmpty()); // the preview data's sending
            // The nine noise digits are sent to the server joined without separators. For example,
            // "1, 0, 2" becomes "102" inside the NoiseAlgorithmResult element.
            assertTrue(server.received(30).get(0).contains("<NoiseAlgorithmResult>" + m.group(1).replace(", ", "") + "<"));
        } finally {
            // Disconnecting in finally keeps the device connection from outliving a failed
            // assertion.
            app.device.disconnect();
        }
    }

    @Test
    public void packetsAreStoredPerChannelInIndexOrderAndChannel0SetsTheRowLength() {
        // A null host is enough here because storing packets and reading them back touches no
        // context.
        SmartheartPreviewManager preview = new SmartheartPreviewManager(null);
        // Samples are read as big-endian 16-bit pairs and placed at index times samples per
        // packet. Channel 0 index 1 gives 3 and 4 at positions 2 and 3, and index 0 gives 0x0102
        // and 2 at positions 0 and 1, for four samples per row.
        preview.addQualityCheckEcgDataPacket((short) 0, (short) 1, new byte[] { 0, 3, 0, 4 });
        preview.addQualityCheckEcgDataPacket((short) 0, (short) 0, new byte[] { 1, 2, 0, 2 });
        preview.addQualityCheckEcgDataPacket((short) 1, (short) 0, new byte[] { 0, 5, 0, 6 });
        // A second packet for channel 1 at the same index leaves that row as 7,0,0,0, so the
        // earlier 5 and 6 do not survive.
        preview.addQualityCheckEcgDataPacket((short) 1, (short) 0, new byte[] { 0, 7 });

        int[][] data = preview.getStoredQualityCheckEcgData();

        // There are always nine rows. A channel that never received a packet, such as channel 8,
        // is all zeros at the length channel 0 set.
        assertEquals(9, data.length);
        assertArrayEquals(new int[] { 0x0102, 2, 3, 4 }, data[0]);
        assertArrayEquals(new int[] { 7, 0, 0, 0 }, data[1]);
        assertArrayEquals(new int[4], data[8]);
    }

    @Test
    public void missingCsvColumnsStayZero() throws Exception {
        // Builds a zip that Robolectric's AssetManager accepts as an asset path. gaps.csv has
        // short rows and full.csv is the same data padded with zeros to nine columns.
        File apk = File.createTempFile("csv", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/gaps.csv"));
            zip.write("300,700\n500\n900,100,400\n".getBytes());
            zip.putNextEntry(new ZipEntry("assets/full.csv"));
            zip.write("300,700,0,0,0,0,0,0,0\n500,0,0,0,0,0,0,0,0\n900,100,400,0,0,0,0,0,0\n".getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The instance initializer attaches the application as base context, and getAssets is
        // overridden so the preview manager reads the zip's CSVs.
        Activity host = new Activity() {
            { attachBaseContext(RuntimeEnvironment.getApplication()); }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        SmartheartPreviewManager preview = new SmartheartPreviewManager(host);
        // The listener may be called from a worker thread, so results pass through a blocking
        // queue. Each poll waits up to 20 s and returns null on timeout, which makes the casts
        // below throw.
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(2);
        SmartheartPreviewManager.SmartheartPreviewManagerListener listener = new SmartheartPreviewManager.SmartheartPreviewManagerListener() {
            @Override
            public void onNoiseAlgorithmFinished(int[] leadsNoise, short[][] ecgData, String[] leadImages) {
                results.add(new Object[] { leadsNoise, ecgData });
            }
        };

        preview.runNoiseAlgorithmFromCSV("gaps.csv", 100, listener);
        Object[] gaps = results.poll(20, TimeUnit.SECONDS);
        preview.runNoiseAlgorithmFromCSV("full.csv", 100, listener);
        Object[] full = results.poll(20, TimeUnit.SECONDS);

        // Equal noise and ECG arrays show that missing columns are read as zeros.
        assertArrayEquals((int[]) full[0], (int[]) gaps[0]);
        assertArrayEquals((short[][]) full[1], (short[][]) gaps[1]);
        // The ecgData rows are indexed by lead and then by sample, and they hold at least 160
        // samples even though each CSV has three lines.
        assertNotEquals(((short[][]) gaps[1])[0][0], ((short[][]) gaps[1])[0][159]); // lead I was read
    }
}
