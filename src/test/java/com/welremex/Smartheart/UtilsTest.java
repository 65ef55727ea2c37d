/*
 * Checks the byte-order helpers that the device protocol and preview code rely on. ToShort, ToInt
 * and toByteArrayLittleEndian put the low byte first, while toByteArray puts the high byte first.
 * toUnsignedByteValue turns 0xF0 into 240, not -16. HybridHeader reads DataLen from bytes 2 and 3
 * as big-endian (0x01, 0x02 gives 0x0102), and PacketType and PacketsToFollow as little-endian
 * shorts at bytes 10 and 14. toBinaryString pads to 16 digits.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void byteOrdersThatTheDeviceProtocolAndPreviewRestOn() {
        assertEquals((short) 0x1234, Utils.ToShort(new byte[] { 0x34, 0x12 }));
        assertEquals(0x12345678, Utils.ToInt(new byte[] { 0x78, 0x56, 0x34, 0x12 }));
        assertArrayEquals(new byte[] { 0x34, 0x12 }, Utils.toByteArrayLittleEndian((short) 0x1234));
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Utils.toByteArrayLittleEndian(0x12345678));
        assertArrayEquals(new byte[] { 0x12, 0x34 }, Utils.toByteArray((short) 0x1234));
        assertEquals((short) 0xF0, Utils.toUnsignedByteValue((byte) 0xF0));
        // HybridHeader swaps bytes 3 and 2 to read the big-endian DataLen
        HybridHeader header = HybridHeader.Deserialize(new byte[] { 'U', 1, 0x01, 0x02, -1, -1, -1, -1, -1, -1, 12, 0, 5, 0, 3, 0 });
        assertEquals(0x0102, header.DataLen);
        assertEquals(12, header.PacketType);
        assertEquals(3, header.PacketsToFollow);
        assertEquals("0000000100000011", Utils.toBinaryString((short) 0x0103));
    }
}
