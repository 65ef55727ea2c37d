/*
 * Builds a firmware chunk from a parsed response. The packet counts come from the key table, and
 * each FirmwarePacket element of the XML is Base64-decoded into one byte array in Packets.
 */
package com.welremex.Smartheart;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class FirmwareData {

	public int TotalPackets = 0;
	public int FromIndex = 0;
	public ArrayList<byte[]> Packets = new ArrayList<byte[]>();
	

	public FirmwareData(Hashtable<String, String> result , String xml) {
		
		// If either key is missing or not numeric, parseInt throws NumberFormatException, so the
		// table must hold both entries.
		TotalPackets = Integer.parseInt(result.get("PacketsTotal"));
		FromIndex = Integer.parseInt(result.get("PacketsIndex"));
		
		Vector<StringBuilder> array = SimpleXMLParser.getInnerXMLForAllElementsName("FirmwarePacket", xml);
        for (int index = 0; index < array.size(); ++index) {
        	// Packets keep their order in the XML. Invalid Base64
        	// throws IllegalArgumentException.
        	Packets.add(Base64.decode( array.get(index).toString(), Base64.DEFAULT ) );
        }
        
	}

}
