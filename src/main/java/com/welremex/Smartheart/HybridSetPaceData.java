/*
 * Holds a pace-data time and a sampling-rate byte, packs them into a 3-byte array and reads them
 * back, and estimates the expected packet count.
 */
package com.welremex.Smartheart;

public class HybridSetPaceData {

	public short PaceDataTime = 0;
	public byte SamplingRate = 0;
	
	public byte[] serialize()
	{
		byte[] byteArray = new byte[3];
		byte[] shortBuf = Utils.toByteArrayLittleEndian(this.PaceDataTime);
		
		byteArray[0] = shortBuf[0];
		byteArray[1] = shortBuf[1];
		// The rate is stored as the raw third byte, with no conversion.
		byteArray[2] = this.SamplingRate;
		
		return byteArray;
	}
	
	public static HybridSetPaceData deserialize(byte[] fromBytes)
	{
		HybridSetPaceData paceData = new HybridSetPaceData();
		
		paceData.PaceDataTime = Utils.ToShort(new byte[] {fromBytes[0], fromBytes[1]});
		paceData.SamplingRate = fromBytes[2];
		
		return paceData;
	}
	
	/*/// <summary>
	/// Get total packets expected for the configured pace data time
	/// </summary>
	/// <returns>total packets</returns>*/
	public int getTotalPackets() 
	{
		double singlePacketTime = -1;
		if(this.SamplingRate == 1)
			singlePacketTime = 0.216;
		
		else if(this.SamplingRate == 2)
			singlePacketTime = 0.1728;
		
		// With rate 1 and time 10, 10 / 0.216 = 46.3, rounded up to 47, and 47 * 9 = 423.
		return (9 * (int)Math.ceil(this.PaceDataTime / singlePacketTime));
	}
}
