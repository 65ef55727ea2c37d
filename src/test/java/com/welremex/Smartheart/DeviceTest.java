package com.welremex.Smartheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** The started activity, its SHNative and a Smartheart; records the page's callbacks. */
    static class App {
        final SmartheartActivity activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().visible().get();
        /**
         * The page interface is the object registered on the web view under SHNative; tests call
         * its methods as the page would.
         */
        final JSInterface sh = (JSInterface) shadowOf(activity.getAppView()).getJavascriptInterface("SHNative");
        final SmartheartDeviceStandIn device = new SmartheartDeviceStandIn();
        /**
         * Every javascript: URL seen by until, in load order; take sets consumed entries to null
         * rather than removing them, so indices stay valid during its scan.
         */
        final List<String> calls = new ArrayList<>();
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * The last loaded URL seen, so a URL is logged once per load rather than once per looper
         * step.
         */
        private String last;

        App() {
            // getDefaultAdapter gives null once a test has marked Bluetooth as unsupported, so the
            // adapter is only enabled when present.
            if (adapter != null)
                shadowOf(adapter).setEnabled(true);
        }

        /** Runs the main looper's due tasks until done. */
        void until(BooleanSupplier done) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!done.getAsBoolean()) {
                assertTrue("timed out: " + calls, System.currentTimeMillis() < end);
                if (looper.isIdle())
                    Thread.sleep(2);
                else
                    looper.runOneTask();
                // Only the last loaded URL is read after each step, and the comparison is by
                // reference, so a newly loaded URL is logged even if its text matches the one
                // before.
                String url = shadowOf(activity.getAppView()).getLastLoadedUrl();
                if (url != last)
                    calls.add(last = url);
            }
        }

        /** The arguments of the page's first call of name since the last take, waiting for it. */
        String take(String name) throws InterruptedException {
            // For example, javascript:if(window.onBt)onBt(true); matches the prefix for onBt, and
            // cutting off the prefix and the closing ); leaves true; a call with no arguments
            // gives the empty string.
            String prefix = "javascript:if(window." + name + ")" + name + "(";
            // A one-element array lets the lambda hand its result out, since captured locals must
            // be effectively final.
            String[] args = new String[1];
            until(() -> {
                for (int i = 0; i < calls.size(); i++)
                    if (calls.get(i) != null && calls.get(i).startsWith(prefix)) {
                        // Setting the entry to null consumes it, so a second take of the same name
                        // waits for a later call instead of returning this one again.
                        String c = calls.set(i, null);
                        args[0] = c.substring(prefix.length(), c.length() - 2);
                        return true;
                    }
                return false;
            });
            return args[0];
        }

        void connect() throws InterruptedException {
            sh.listenForSmartheart("onC", "onP", "onD");
            assertTrue(device.connect(sh));
            take("onC");
        }
    }

    private App app;

    @Before
    public void start() {
        app = new App();
    }

    @After
    public void end() throws InterruptedException {
        app.device.disconnect();
    }

    @Test
    public void bluetoothStateAndRequests() throws Exception {
        ShadowActivity activity = shadowOf(app.activity);
        // Discoverable scan mode plus the adapter enabled by App make all three state queries
        // true.
        shadowOf(app.adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertTrue(app.sh.hasBluetooth() && app.sh.isBluetoothEnabled() && app.sh.isDiscoverable());

        app.sh.requestEnableBt("onBt");
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Answering the enable request with RESULT_OK reaches the page as onBt(true); the
        // cancelled discoverable request below gives false.
        activity.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("true", app.take("onBt"));

        app.sh.requestDiscoverable("onDisc");
        request = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("false", app.take("onDisc"));

        app.connect();
        // Switching Bluetooth off while connected must make the app send the shutdown packet and
        // drop the link; once the looper drains, no onD call may have reached the page.
        app.sh.disableBluetooth();
        assertFalse(app.sh.isBluetoothEnabled());
        app.until(() -> app.device.received(HBController.PACKET_TYPE_SHUTDOWN_DEVICE) != null && !app.sh.isConnected());
        app.until(app.looper::isIdle);
        assertFalse(String.join("\n", app.calls), app.calls.stream().anyMatch(c -> c != null && c.contains("onD(")));
    }

    @Test
    public void listensForTheSmartheart() throws Exception {
        // A name containing an apostrophe checks escaping: the page receives it as a single-quoted
        // literal with the apostrophe backslash-escaped.
        app.device.name = "Anna's Smartheart";
        app.sh.listenForSmartheart("onC", "onP", "onD");
        assertTrue(app.device.connect(app.sh));
        assertEquals("'Anna\\'s Smartheart'", app.take("onC"));
        app.device.disconnect();
        assertEquals("", app.take("onD"));

        app.sh.listenForSmartheart("onC", "onP", "onD");
        // Stopping the listener right after registering makes the next connection attempt fail.
        app.sh.stopListenForSmartheart();
        assertFalse(app.device.connect(app.sh));

        // With the adapter disabled, registering reports onP with false,true; with Bluetooth
        // unsupported the two flags come out as true,false.
        shadowOf(app.adapter).setEnabled(false);
        app.sh.listenForSmartheart("onC", "onP", "onD");
        assertEquals("false,true", app.take("onP"));

        // Marking Bluetooth unsupported needs a new App, whose adapter is then null, so its
        // constructor skips enabling it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        app = new App();
        app.sh.listenForSmartheart("onC", "onP", "onD");
        assertEquals("true,false", app.take("onP"));
    }

    @Test
    public void initsTheSmartheart() throws Exception {
        app.connect();
        app.sh.initSmartheart("onInit");
        // The values 1234, '2.1' and '3' reported here reappear below as the stored DeviceId,
        // FirmwareVersion and DeviceVersion.
        assertEquals("80,'m','L','2.1','3',1234,false,null", app.take("onInit"));
        app.until(() -> app.device.received(HBController.PACKET_TYPE_ACK) != null);
        // The app acknowledges the init with an ACK whose payload is the acknowledged packet type
        // followed by 0.
        assertArrayEquals(new byte[] { HBController.PACKET_TYPE_GET_INI_PACKET, 0 }, app.device.received(HBController.PACKET_TYPE_ACK).payload);
        StorageHelper storage = new StorageHelper(app.activity);
        assertTrue(storage.getValue("HbInit").startsWith("<DeviceId>1234</DeviceId><FirmwareVersion>"));
        assertEquals("1234 2.1 3", storage.getValue("DeviceId") + " " + storage.getValue("FirmwareVersion") + " " + storage.getValue("DeviceVersion"));
    }

    @Test
    public void electrodesStatusToThePageAndTheServer() throws Exception {
        try (EcgServerStandIn server = new EcgServerStandIn()) {
            app.sh.setEcgWebServiceUrl("https://" + server.address());
            app.connect();
            app.device.setElectrodes(0x0385); // V6, LL, V2 and RA off; bit 8 is no lead of the nine
            app.sh.getElectrodesStatus("onEl");
            // 0x0385 sets bits 0, 2, 7, 8 and 9; a set bit reads as false, bits 0 to 7 give the
            // first eight values and bit 9 the ninth, so positions 1, 3, 8 and 9 are false.
            assertEquals("false,true,false,true,true,true,true,false,false", app.take("onEl"));
            app.sh.sendElectrodesStatus("onOk", "onFailed");
            assertEquals("", app.take("onOk"));
            // The server must receive the raw status frame Base64-encoded, with the mask low byte
            // first: 0x0385 becomes 0x85 then 0x03.
            byte[] status = SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_ELECTRODES_STATUS, 0, 0, new byte[] { (byte) 0x85, 3 });
            assertTrue(server.received(17).get(0).contains(Base64.encodeToString(status, Base64.NO_WRAP)));

            app.device.disconnect();
            // Waiting until the link is down makes the second send fail for lack of a device,
            // which the page sees as onFailed(true).
            app.until(() -> !app.sh.isConnected());
            app.sh.sendElectrodesStatus("onOk", "onFailed");
            assertEquals("true", app.take("onFailed"));
        }
    }

    @Test
    public void multiUserAndPairing() throws Exception {
        app.connect();
        app.sh.setSmartheartMultiPairingCallbacks("onBtn", "onRej", "onElse");
        app.device.pressButton();
        assertEquals("", app.take("onBtn"));
        app.device.alreadySelected();
        assertEquals("'1234'", app.take("onElse"));
        // Rejecting passes the byte 30 to the device as the first payload byte of a
        // disconnect-current-link packet.
        app.sh.rejectSmartheart((byte) 30);
        assertEquals("", app.take("onRej"));
        assertEquals(30, app.device.received(HBController.PACKET_TYPE_DISCONNECT_CURRENT_LINK).payload[0]);

        // 5 is accepted and 9 refused, each reported through the same onMu callback.
        app.sh.setMuGenderAndSize((byte) 5, "onMu");
        assertEquals("true", app.take("onMu"));
        app.sh.setMuGenderAndSize((byte) 9, "onMu");
        assertEquals("false", app.take("onMu"));

        // An empty button callback name stops onBtn calls; taking onElse first makes sure the
        // button press, sent before it, has been handled before the check.
        app.sh.setExtraCallbacks("", "onRej", "onElse", null);
        app.device.pressButton();
        app.device.alreadySelected();
        app.take("onElse");
        assertFalse(app.calls.stream().anyMatch(c -> c != null && c.contains("onBtn(")));

        // Shutting down from the page reports onD and leaves the shutdown packet as the last one
        // the device received.
        app.sh.shutdownSmartheart();
        assertEquals("", app.take("onD"));
        assertEquals(HBController.PACKET_TYPE_SHUTDOWN_DEVICE, app.device.received().get(app.device.received().size() - 1).type);
    }

    @Test
    public void ecgToTheServer() throws Exception {
        try (EcgServerStandIn server = new EcgServerStandIn()) {
            app.sh.setEcgWebServiceUrl("https://" + server.address());
            app.connect();
            app.sh.initSmartheart("onInit");
            app.take("onInit");
            // The session id returned through onSess is what onDone must report when the ECG run
            // ends.
            app.sh.initServerSession("en-US", "1", "onSess", "onSessFail");
            String session = app.take("onSess");
            // Each take waits for its callback wherever it falls in the log, so these lines do not
            // check the order of the calls.
            app.sh.startEcg(false, "onProg", "onDone", "onErr", "onCmdProg", "onCmdDone", "onCmdErr", "onFw", "onCmdRecv");
            app.take("onCmdRecv");
            assertEquals(session, app.take("onDone"));
            app.take("onCmdDone");
            assertNotNull(app.device.received(HBController.PACKET_TYPE_GET_FORCE_ECG_DATA));
            // Progress must reach exactly 100 at some point during the run.
            assertTrue(app.calls.contains("javascript:if(window.onProg)onProg(100);"));
            List<Integer> messages = server.messages();
            assertEquals(List.of(27, 12, 11), messages.subList(messages.size() - 3, messages.size()));
            // Each message-13 request carries a batch of ECGPacket elements; splitting on the tag
            // and subtracting one counts them.
            int[] batches = server.received(13).stream().mapToInt(xml -> xml.split("<ECGPacket>").length - 1).toArray();
            assertEquals(14, batches.length); // the default AppConfig asks for 137 packets
            assertEquals(137, IntStream.of(batches).sum());
            // 137 packets in batches of at most 10 need 13 full batches and one of 7, hence 14
            // requests.
            assertEquals(10, IntStream.of(batches).max().getAsInt());

            app.sh.initServerSession("en-US", "1", "onSess", "onSessFail");
            app.take("onSess");
            server.answer(13, 0);
            app.sh.startEcg(false, "onProg", "onDone", "onErr", null, null, null, null, null);
            assertEquals("4", app.take("onErr"));
            // Stopping after the failure must still send the device a stop-ECG packet.
            app.sh.stopEcgData();
            app.until(() -> app.device.received(HBController.PACKET_TYPE_STOP_ECG_DATA) != null);
        }
    }
}
