/*
 * Each test queues server commands on EcgServerStandIn, runs an ECG through session() and
 * ecgAndCommands(), then checks the frames the device received, the messages the server received,
 * and the onCmdProg, onCmdErr and onCmdDone calls in app.calls. start() gives every test a new
 * server and session; end() disconnects the device before closing the server. Commands run in the
 * order they were queued, so a test's queue order is the order it asserts on.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The server's commands after an ECG (JSInterface.startGetCommandSequence), a test a job. */
@RunWith(RobolectricTestRunner.class)
public class CommandSequenceTest {

    private DeviceTest.App app;
    private EcgServerStandIn server;

    /** A connected Smartheart, a server session and a stored AppConfig asking for a short ECG. */
    static DeviceTest.App session(EcgServerStandIn server) throws Exception {
        DeviceTest.App app = new DeviceTest.App();
        StorageHelper storage = new StorageHelper(app.activity);
        // Lookbehinds change only the digits after each tag: channel 1 samples 1, channels 2 to 8
        // sample 0, which keeps the ECG short.
        storage.storeValue("AppConfig", storage.getValue("AppConfig").replaceAll("(?<=Ch1SamplingTime>)\\d+", "1").replaceAll("(?<=Ch[2-8]SamplingTime>)\\d+", "0"));
        app.sh.setEcgWebServiceUrl("https://" + server.address());
        // Order matters: connect, initSmartheart and wait for onInit, then open the server session
        // and wait for onSess.
        app.connect();
        app.sh.initSmartheart("onInit");
        app.take("onInit");
        app.sh.initServerSession("en-US", "1", "onSess", "onSessFail");
        app.take("onSess");
        return app;
    }

    /** Records an ECG and waits for the commands that follow it to end. */
    static void ecgAndCommands(DeviceTest.App app, boolean wait) throws InterruptedException {
        // Callback names are given in order: ECG progress, done, error, command progress, done,
        // error, and firmware prompt.
        app.sh.startEcg(false, "onProg", "onDone", "onErr", "onCmdProg", "onCmdDone", "onCmdErr", "onFw", "");
        // With wait false the caller can act while the commands are still running, as the firmware
        // and unanswered-device tests do.
        if (wait)
            app.take("onCmdDone");
    }

    static boolean called(DeviceTest.App app, String call) {
        // Builds the guarded URL, so "onCmdProg(101,100)" is looked up as
        // "javascript:if(window.onCmdProg)onCmdProg(101,100);".
        return app.calls.contains("javascript:if(window." + call.substring(0, call.indexOf('(')) + ")" + call + ";");
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private List<SmartheartDeviceStandIn.Frame> received(int type) {
        // Frames of one type in the order the device received them.
        return app.device.received().stream().filter(f -> f.type == type).collect(Collectors.toList());
    }

    @Before
    public void start() throws Exception {
        server = new EcgServerStandIn();
        app = session(server);
    }

    @After
    public void end() throws InterruptedException {
        app.device.disconnect();
        server.close();
    }

    @Test
    public void shutdown() throws Exception {
        server.queueCommand(101, null);
        ecgAndCommands(app, true);
        assertNotNull(app.device.received(HBController.PACKET_TYPE_SHUTDOWN_DEVICE));
        assertTrue(called(app, "onCmdProg(101,100)"));
    }

    @Test
    public void callDataTheServerRefuses() throws Exception {
        server.answer(14, 2);
        server.queueCommand(102, null);
        ecgAndCommands(app, true);
        assertEquals("102", app.take("onCmdErr"));
        // One message 14 from the session and six more from the refused command 102.
        assertEquals(1 + 6, server.received(14).size());
    }

    @Test
    public void deviceConfigToTheServer() throws Exception {
        server.queueCommand(103, null);
        ecgAndCommands(app, true);
        // The exact body the server gets, CRLF included.
        assertEquals("<HybridPacket><Message>15</Message><Data><Gain>6</Gain>\r\n</Data></HybridPacket>", server.received(15).get(0));
        assertTrue(called(app, "onCmdProg(103,100)"));
    }

    @Test
    public void deviceLogToTheServerThenCleared() throws Exception {
        server.queueCommand(104, null);
        server.queueCommand(105, null);
        ecgAndCommands(app, true);
        // The log reaches the server in two message 16 bodies, with 10 and then 2 LogPacket
        // entries, after which the clear command reaches the device.
        assertEquals(List.of(10, 2), server.received(16).stream().map(xml -> xml.split("<LogPacket>").length - 1).collect(Collectors.toList()));
        assertTrue(called(app, "onCmdProg(104,100)"));
        assertNotNull(app.device.received(HBController.PACKET_TYPE_CLEAR_DEVICE_LOG));
    }

    @Test
    public void ecgOnCommand() throws Exception {
        // Two different time settings, so the payloads below show which command produced each
        // request.
        byte[] ecg = new HybridSetEcgTime((short) 0, (short) 2, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 2).serialize();
        byte[] forced = new HybridSetEcgTime((short) 0, (short) 0, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 1).serialize();
        server.queueCommand(106, base64(ecg));
        server.queueCommand(113, base64(forced));
        ecgAndCommands(app, true);
        List<SmartheartDeviceStandIn.Frame> asked = received(HBController.PACKET_TYPE_GET_FORCE_ECG_DATA);
        // Index 0 is the startEcg request; 1 and 2 come from commands 106 and 113 in queue order.
        assertArrayEquals(ecg, asked.get(1).payload);
        assertArrayEquals(forced, asked.get(2).payload);
        StringBuilder order = new StringBuilder();
        // Collapses runs of one id so the order reads one entry per step; the repeated 13 27 12
        // shows three recordings.
        for (int id : server.messages())
            if (!order.toString().endsWith(" " + id))
                order.append(" ").append(id);
        assertEquals(" 10 14 13 27 12 20 17 13 27 12 20 17 13 27 12 11", order.toString());
    }

    @Test
    public void ecgOnCommandWithoutDataTakesTheAppConfig() throws Exception {
        server.queueCommand(106, null);
        ecgAndCommands(app, true);
        List<SmartheartDeviceStandIn.Frame> asked = received(HBController.PACKET_TYPE_GET_FORCE_ECG_DATA);
        // Command 106 with no data asks for the same times as the first ECG.
        assertArrayEquals(asked.get(0).payload, asked.get(1).payload);
    }

    @Test
    public void electrodesTheDeviceLeavesUnanswered() throws Exception {
        // A handler that does nothing leaves the request unanswered.
        app.device.on(HBController.PACKET_TYPE_GET_ELECTRODES_STATUS, f -> { });
        server.queueCommand(107, null);
        ecgAndCommands(app, false);
        app.until(() -> app.device.received(HBController.PACKET_TYPE_GET_ELECTRODES_STATUS) != null);
        // Disconnecting ends the wait: 107 is reported as an error and the sequence still ends
        // with onCmdDone.
        app.device.disconnect();
        assertEquals("107", app.take("onCmdErr"));
        app.take("onCmdDone");
    }

    @Test
    public void electrodesToTheServer() throws Exception {
        server.queueCommand(107, null);
        ecgAndCommands(app, true);
        assertNotNull(app.device.received(HBController.PACKET_TYPE_GET_ELECTRODES_STATUS));
        assertEquals(1, server.received(17).size());
        assertTrue(called(app, "onCmdProg(107,100)"));
    }

    @Test
    public void deviceConfigUpdate() throws Exception {
        server.setDeviceConfig("\r\n<Gain>8</Gain>\r\n");
        server.queueCommand(108, null);
        ecgAndCommands(app, true);
        String lines = received(HBController.PACKET_TYPE_SET_DEVICE_CONFIG).stream().map(f -> new String(f.payload)).collect(Collectors.joining("|"));
        // Sent one line per frame, wrapped in an XML declaration and an HBDeviceConfig element.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n|<HBDeviceConfig>\r\n|<Gain>8</Gain>\r\n|</HBDeviceConfig>\r\n", lines);
        assertTrue(called(app, "onCmdProg(108,100)"));
    }

    @Test
    public void deviceConfigUpdateTheDeviceLeavesUnacknowledged() throws Exception {
        // Without the acknowledgement, command 108 ends in onCmdErr.
        app.device.on(HBController.PACKET_TYPE_SET_DEVICE_CONFIG, f -> { });
        server.queueCommand(108, null);
        ecgAndCommands(app, true);
        assertEquals("108", app.take("onCmdErr"));
    }

    @Test
    public void firmwareUpdate() throws Exception {
        // Distinct byte values, so the reassembled flash shows any loss or reordering.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) i;
        server.setFirmware(image);
        // Three updates: one declined, one approved and one cancelled, each beginning with an onFw
        // prompt.
        for (int i = 0; i < 3; i++)
            server.queueCommand(109, null);
        app.sh.setExtraCallbacks("", "", "", "onFwDone");
        ecgAndCommands(app, false);
        app.take("onFw");
        // Declining writes nothing and moves on to the next 109, which prompts again.
        app.sh.setFirmwareUpdateApproval(false);
        app.take("onFw");
        assertNull(app.device.received(HBController.PACKET_TYPE_WRITE_EXT_FLASH));
        app.sh.setFirmwareUpdateApproval(true);
        app.take("onFwDone");
        ByteArrayOutputStream flash = new ByteArrayOutputStream();
        // The write payloads, joined in order, must give back the whole image; progress is
        // reported at 50 and 100.
        received(HBController.PACKET_TYPE_WRITE_EXT_FLASH).forEach(f -> flash.writeBytes(f.payload));
        assertArrayEquals(image, flash.toByteArray());
        assertNotNull(app.device.received(HBController.PACKET_TYPE_BOOT_FROM_EXT_FLASH));
        assertTrue(called(app, "onCmdProg(109,50)") && called(app, "onCmdProg(109,100)"));

        // cancelled while the first packet is written
        app.device.on(HBController.PACKET_TYPE_WRITE_EXT_FLASH, f -> {
            app.sh.cancelFirmwareUpdate();
            app.device.send(SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_ACK, 0, 0, new byte[] { (byte) f.type, 0 }));
        });
        app.take("onFw");
        app.sh.setFirmwareUpdateApproval(true);
        app.take("onCmdDone");
        // Three writes for the full image plus one before the cancel, and the cancelled update
        // never triggers a second boot.
        assertEquals(3 + 1, received(HBController.PACKET_TYPE_WRITE_EXT_FLASH).size());
        assertEquals(1, received(HBController.PACKET_TYPE_BOOT_FROM_EXT_FLASH).size());
    }

    @Test
    public void appConfigSentAndUpdated() throws Exception {
        String stored = new StorageHelper(app.activity).getValue("AppConfig");
        // The server's AppConfig differs only in Ch1SamplingTime, so the next ECG's time shows
        // whether command 111 stored it.
        server.setAppConfig(stored.replace("<Ch1SamplingTime>1<", "<Ch1SamplingTime>2<"));
        server.queueCommand(110, null);
        server.queueCommand(111, null);
        ecgAndCommands(app, true);
        // Command 110 sends the stored config, still at 1.
        assertTrue(server.received(18).get(0).contains("<Ch1SamplingTime>1</Ch1SamplingTime><Ch2SamplingTime>0<"));
        assertTrue(called(app, "onCmdProg(110,100)") && called(app, "onCmdProg(111,100)"));

        // A new session comes before the second ECG, whose channel 1 time must now be 2.
        app.sh.initServerSession("en-US", "1", "onSess", "onSessFail");
        app.take("onSess");
        ecgAndCommands(app, true);
        assertEquals(2, HybridSetEcgTime.deserialize(app.device.received(HBController.PACKET_TYPE_GET_FORCE_ECG_DATA).payload).Channel1Time);
    }

    @Test
    public void debugPacket() throws Exception {
        byte[] command = { 1, 2, 3 };
        server.queueCommand(112, base64(command));
        ecgAndCommands(app, true);
        // The command data goes to the device unchanged and is reported to the server as Base64.
        assertArrayEquals(command, app.device.received(HBController.PACKET_TYPE_DEBUG_PACKET_BEGIN).payload);
        assertTrue(server.received(21).get(0).contains("<DebugPacket>" + base64(command)));
        assertTrue(called(app, "onCmdProg(112,100)"));
    }

    @Test
    public void paceAndCalibrationData() throws Exception {
        HybridSetPaceData pace = new HybridSetPaceData();
        pace.PaceDataTime = 1;
        pace.SamplingRate = 1;
        server.queueCommand(114, base64(pace.serialize()));
        server.queueCommand(115, base64(new HybridSetEcgTime((short) 1, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 2).serialize()));
        ecgAndCommands(app, true);
        // Pace time 1 at rate 1 gives 45 PacePacket entries, the 9 * 5 of CommandRulesTest.
        assertEquals(45, String.join("", server.received(22)).split("<PacePacket>").length - 1);
        assertEquals(6, String.join("", server.received(24)).split("<CalibrationEcgPacket>").length - 1);
        assertTrue(called(app, "onCmdProg(114,100)") && called(app, "onCmdProg(115,100)"));
    }

    @Test
    public void calibrationDataTheServerRefuses() throws Exception {
        server.answer(24, 2);
        server.queueCommand(115, base64(new HybridSetEcgTime((short) 1, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 2).serialize()));
        ecgAndCommands(app, true);
        assertEquals("115", app.take("onCmdErr"));
    }

    @Test
    public void killSessionFailing() throws Exception {
        // Refusing message 11 fails the ECG with onErr "6" after six sends and clears _sessionId.
        server.answer(11, 2);
        ecgAndCommands(app, true);
        assertEquals("6", app.take("onErr"));
        assertEquals(6, server.received(11).size());
        assertNull(ReflectionHelpers.getField(app.sh, "_sessionId"));
    }
}
