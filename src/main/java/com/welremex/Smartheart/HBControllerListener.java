/*
 * Callback base class whose methods all have empty bodies, so a subclass overrides only the events
 * it needs and every other event is ignored. The events cover connection state, ECG, pace and
 * calibration data, electrode status, device logs, firmware update progress, and text messages or
 * errors. All methods are protected, so only subclasses or code in this package can call them.
 */
package com.welremex.Smartheart;

import java.util.ArrayList;
import java.util.List;

public class HBControllerListener
{
	protected void  onSetMuGenderAndSize(boolean requestAccepted)
	{
	
	}
	protected void onConnected()
	{
	   
	}
	protected void onConnetionProbelm(boolean  noBtAdapter, boolean btDisabled)
	{
		 
	}
	protected void onDisconnected()
	{
	   
	}
	protected void onEcgProgress(short packetType, short packetIndex, short packetsToFollow )
	{
	  
	}
	protected  void onDeviceLogReceived(ArrayList<byte[]> deviceLogDataPackets)
	{
	}
	
	protected void onFirmwareUpdateProgress(     int packetIndex,  int totalPackets)
	{
		
	}
	
	protected void onSmartheartStartButtonPressed()
	{
	}
	
	protected void onRejectionReceived(  )
	{
	}
	
	protected void onSmartheartConnectedToSomeoneElse(String serial)
	{
	}
	
	protected void onGetInitPacketDone(String xml)
	{
	}
	
	protected void onGetDeviceConfigDone(String xml)
	{
	}
	
	/**
	 * The nine lead flags come in this fixed order, from V6 first to RA last, so callers and
	 * overrides must match them by position.
	 */
	protected void onGetElectrodesStatusDone(byte[] electrodesBytes, boolean V6, boolean LA, boolean LL, boolean V1, boolean V3, boolean V4, boolean V5, boolean V2, boolean RA )
	{
	}
	
	protected void onGetEcgCommandReceived()
	{
	}
	
	protected void onEcgDataReceived(int transmissionID, List<byte[]> packets, boolean finished)
	{
	}
	
	protected void onPaceDataReceived(int transmissionID, List<byte[]> packets, boolean finished)
	{
	}
	
	
	protected void onCalibrationDataReceived(int transmissionID, List<byte[]> packets, boolean finished)
	{
	}
	
	protected void onGetQualityCheckCommandReceived()
	{
	}
	
	protected void onGetQualityCheckPacketReceived(HybridHeader header, byte[] packetData, boolean finished)
	{
	}
	
	protected void onMessage(String message)
	{
	    
	}
	
	protected void onError(String message)
	{
	    
	}
}
