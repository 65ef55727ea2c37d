/*
 * Connects a Smartheart through DeviceTest.App and feeds HBController raw frames made by
 * SmartheartDeviceStandIn.frame. The tests check that a frame with a bad checksum is refused, that
 * frames are rebuilt across reads, that quality-check packets keep their headers, and how init XML
 * is decoded. start() gives each test a fresh connection and end() disconnects it.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** HBController's framing and decoding of what the Smartheart sends. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

    private DeviceTest.App app;

    @Before
    public void start() throws Exception {
        app = new DeviceTest.App();
        app.connect();
    }

    @After
    public void end() throws InterruptedException {
        app.device.disconnect();
    }

    @Test
    public void checksumFailureIsNackedAndReported() throws Exception {
        String[] error = new String[1];
        // Replacing the listener on _hbCont means only this test's callbacks run.
        HBController hb = ReflectionHelpers.getField(app.sh, "_hbCont");
        hb.setOnMessageReceivedeListener(new HBControllerListener() {
            @Override
            protected void onError(String message) {
                error[0] = message;
            }
        });
        byte[] frame = SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_VERIFICATION_BUTTON_PRESSED, 0, 0, new byte[0]);
        // Raising the last byte breaks the checksum.
        frame[frame.length - 1]++;
        app.device.send(frame);
        app.until(() -> error[0] != null);
        assertEquals(" CHECKSUM FAILED!", error[0]);
        // Besides the error, the device must get a NACK.
        app.until(() -> app.device.received(HBController.PACKET_TYPE_NACK) != null);
    }

    @Test
    public void framesAreJoinedAcrossReadsAndSplitWithinOne() throws Exception {
        app.sh.setSmartheartMultiPairingCallbacks("onBtn", "", "onElse");
        byte[] pressed = SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_VERIFICATION_BUTTON_PRESSED, 0, 0, new byte[0]);
        byte[] selected = SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_HB_ALREADY_SELECTED, 0, 0, new byte[] { 7, 1, 0, 0 });
        // The first read holds the whole pressed frame plus 18 bytes of the selected one; the
        // second read holds the rest.
        byte[] first = Arrays.copyOf(pressed, pressed.length + 18);
        System.arraycopy(selected, 0, first, pressed.length, 18);
        app.device.send(first, Arrays.copyOfRange(selected, 18, selected.length));
        assertEquals("", app.take("onBtn"));
        // Payload 7, 1 is read low byte first: 7 + 1 * 256 = 263.
        assertEquals("'263'", app.take("onElse"));
    }

    @Test
    public void qualityCheckPacketsKeepTheirOwnHeaders() throws Exception {
        List<Short> types = new ArrayList<>();
        HBController hb = ReflectionHelpers.getField(app.sh, "_hbCont");
        hb.setOnMessageReceivedeListener(new HBControllerListener() {
            @Override
            protected void onGetQualityCheckPacketReceived(HybridHeader header, byte[] data, boolean last) {
                types.add(header.PacketType);
            }
        });
        // Set directly, so ECG frames go to the quality-check callback.
        ReflectionHelpers.setField(hb, "_gettingEcgDataForQualityCheck", true);
        app.device.send(SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_ECG_DATA_16_BIT, 0, 1, new byte[4]),
                SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_ECG_DATA_16_BIT + 1, 0, 1, new byte[4]));
        Thread.sleep(500); // both arrive before the main looper runs
        app.until(() -> types.size() == 2);
        // Each packet keeps its own header type, 100 and 101, not the first one's.
        assertEquals(List.of((short) 100, (short) 101), types);
    }

    @Test
    public void initGenderAndSize() throws Exception {
        // Shared base XML; only the closing tags differ, so the changes in gender, size and flag
        // come from them.
        String xml = "<HBInit><DeviceId>1</DeviceId><FirmwareVersion>1</FirmwareVersion><DeviceVersion>1</DeviceVersion>"
                + "<BatteryPercentage>50</BatteryPercentage><TIEcgChipResolution>24</TIEcgChipResolution>";
        app.device.setInitXml(xml + "<AttachedBeltSize>144</AttachedBeltSize></HBInit>");
        app.sh.initSmartheart("onInit");
        assertEquals("50,'f','XL','1','1',1,false,24", app.take("onInit"));

        app.device.setInitXml(xml + "<AttachedBeltSize>255</AttachedBeltSize><HBMultiUserSizeAndGender>2</HBMultiUserSizeAndGender></HBInit>");
        app.sh.initSmartheart("onInit");
        assertEquals("50,'m','L','1','1',1,true,24", app.take("onInit"));
    }
}
