/*
 * Callback interface that is handed blocks of 16-bit samples through onRead.
 */
package com.welremex.Smartheart;

public interface IWavRecorderListener 
{
	public void onRead(short[] data);
}
