/*
 * Checks rules the command sequence after an ECG rests on: a failing command is reported and later
 * commands still run, HybridSetEcgTime's byte layout with its optional trailing field, and how ECG
 * and pace times become packet counts.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the server's command sequence rests on. */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

    @Test
    public void aFailingCommandReportsItsErrorAndTheSequenceGoesOn() throws Exception {
        try (EcgServerStandIn server = new EcgServerStandIn()) {
            DeviceTest.App app = CommandSequenceTest.session(server);
            // Code 2 for message 18 makes command 110 fail, while command 107 after it is expected
            // to run to 100 %.
            server.answer(18, 2);
            server.queueCommand(110, null);
            server.queueCommand(107, null);
            CommandSequenceTest.ecgAndCommands(app, true);
            int error = app.calls.indexOf("javascript:if(window.onCmdErr)onCmdErr(110);");
            // The 107 progress call must come after 110's error, which shows the sequence kept
            // going.
            assertTrue(error >= 0 && app.calls.indexOf("javascript:if(window.onCmdProg)onCmdProg(107,100);") > error);
            app.device.disconnect();
        }
    }

    @Test
    public void ecgTimeSerialization() {
        HybridSetEcgTime times = new HybridSetEcgTime((short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7, (short) 0x0102, (byte) 2);
        byte[] bytes = times.serialize();
        // Each short is written low byte first, so 0x0102 becomes 2, 1; the last byte is the
        // sampling value 2.
        assertArrayEquals(new byte[] { 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 2, 1, 2 }, bytes);
        assertEquals(0x0102, HybridSetEcgTime.deserialize(bytes).Channel8Time);
        // Setting BaselineTimeout adds two more bytes, making 19; with only 18 bytes deserialize
        // gives -1 for it.
        times.BaselineTimeout = 300;
        bytes = times.serialize();
        assertEquals(19, bytes.length);
        assertEquals(300, HybridSetEcgTime.deserialize(bytes).BaselineTimeout);
        assertEquals(-1, HybridSetEcgTime.deserialize(Arrays.copyOf(bytes, 18)).BaselineTimeout);
    }

    @Test
    public void packetCounts() {
        // an exact multiple of the packet time takes a packet more; the longest channel counts twice
        assertEquals(101 + 101, new HybridSetEcgTime((short) 48, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 2).getTotalPackets());
        // 30 gives 32 packets and 1 gives 2; the 30 channel is the longest, so its 32 are counted
        // again.
        assertEquals(32 + 2 + 32, new HybridSetEcgTime((short) 30, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 1).getTotalPackets());

        HybridSetPaceData pace = HybridSetPaceData.deserialize(new byte[] { 1, 0, 1 });
        assertEquals(9 * 5, pace.getTotalPackets()); // 1 / 0.216 s
        pace.SamplingRate = 2;
        pace.PaceDataTime = 0x0102;
        assertEquals(9 * 1494, pace.getTotalPackets()); // 258 / 0.1728 s
        // Serialized as the sampling byte, then the time low byte first: 0x0102 gives 2, 1, 2.
        assertArrayEquals(new byte[] { 2, 1, 2 }, pace.serialize());
    }
}
