/*
 * Parses the fixed 16-byte header at the start of a hybrid packet into public fields. Deserialize
 * returns null when it gets fewer than 16 bytes. Otherwise it reads fixed offsets and ignores any
 * bytes past index 15.
 */
package com.welremex.Smartheart;

public class  HybridHeader {
    public static final short HYBRID_PACKET_HEADER_SIZE = 16;
    public static final short HYBRID_COMMAND_PACKET_HEADER_SIZE = 17;

    public byte STX;
    public byte DataLenMarker;
    public short DataLen;
    public int iPhoneHeader;
    public short SessionId;
    public short PacketType;
    public short PacketIndex;
    public short EcgPacketIndex;
    public byte[] EcgPacketIndexBytes;
    public short EcgTransmissionID;
    public short PacketsToFollow;

    public static HybridHeader Deserialize(byte[] bytes) {
        if (bytes.length < HybridHeader.HYBRID_PACKET_HEADER_SIZE) return null;
        HybridHeader header = new HybridHeader();
        header.STX = bytes[0];
        header.DataLenMarker = bytes[1];
        // The two length bytes are swapped before conversion, unlike the other multi-byte fields,
        // which keep their wire order.
        byte two_byte_word_to_invert[] = {bytes[3],bytes[2]}; header.DataLen = Utils.ToShort(two_byte_word_to_invert);
        byte four_byte_word[] = {bytes[4], bytes[5], bytes[6], bytes[7]}; header.iPhoneHeader = Utils.ToInt(four_byte_word);
        byte two_byte_word[] = {bytes[8], bytes[9]}; header.SessionId = Utils.ToShort(two_byte_word);
        byte tow_byte_word[] = {bytes[10], bytes[11]}; header.PacketType = Utils.ToShort(tow_byte_word);
        byte two_byte_word2[] = {bytes[12], bytes[13]}; header.PacketIndex = Utils.ToShort(two_byte_word2);
        // Bytes 12 and 13 are read twice: once as the single PacketIndex, and again for ECG use as
        // a one-byte index plus an unsigned transmission ID.
        header.EcgPacketIndex = bytes[12];
        header.EcgPacketIndexBytes = two_byte_word2;
        header.EcgTransmissionID = Utils.toUnsignedByteValue(bytes[13]);
        byte two_byte_word3[] = {bytes[14], bytes[15]}; header.PacketsToFollow = Utils.ToShort(two_byte_word3);
        return header;
    }
}
