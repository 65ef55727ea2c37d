/*
 * Callback base with an empty firmware download progress hook that subclasses may override.
 */
package com.welremex.Smartheart;

public class HybridServerListener
{ 
	protected void onFirmwareDownloadProgress(int fromPacket, int toPacket, int totalPackets, boolean finished)
	{
	   
	}
	
}
