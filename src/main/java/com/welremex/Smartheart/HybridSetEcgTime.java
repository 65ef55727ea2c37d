/*
 * Holds eight per-channel ECG times, a sampling-rate byte and an optional baseline timeout, and
 * converts them to and from a fixed byte layout. serialize writes two bytes per short, in the
 * order Utils.toByteArrayLittleEndian returns them, at offsets 0 to 15, then the rate byte at 16,
 * then the timeout at 17 and 18 only when the timeout is zero or more. deserialize reads the same
 * offsets back and tells from the array length whether a timeout is present. getTotalPackets turns
 * the channel times and the rate into the number of packets to expect.
 */
package com.welremex.Smartheart;

import java.util.Arrays;

public class HybridSetEcgTime {

	public short Channel1Time = 0;	
	public short Channel2Time = 0;
	public short Channel3Time = 0;
	public short Channel4Time = 0;
	
	public short Channel5Time = 0;
	public short Channel6Time = 0;
	public short Channel7Time = 0;
	public short Channel8Time = 0;
	
	public byte SamplingRate = 0;
	
	//Baseline Timeout - optional, only serialized when not negative
	public short BaselineTimeout = -1; //minus 1 = in case that this parameters/this feature is not used
	
	public HybridSetEcgTime(){}
	
	public HybridSetEcgTime(short channel1Time, short channel2Time, short channel3Time, short channel4Time, short channel5Time, 
			short channel6Time, short channel7Time, short channel8Time, byte samplingRate, short baselineTimeout)
	{
		this.Channel1Time = channel1Time;
		this.Channel2Time = channel2Time;
		this.Channel3Time = channel3Time;
		this.Channel4Time = channel4Time;
		this.Channel5Time = channel5Time;
		this.Channel6Time = channel6Time;
		this.Channel7Time = channel7Time;
		this.Channel8Time = channel8Time;
		this.SamplingRate = samplingRate;
		this.BaselineTimeout = baselineTimeout;
	}
	
	/**
	 * Passes -1 as the timeout, so objects built this way serialize to 17 bytes with no timeout
	 * field.
	 */
	public HybridSetEcgTime(short channel1Time, short channel2Time, short channel3Time, short channel4Time, short channel5Time, short channel6Time, short channel7Time, short channel8Time, byte samplingRate)
	{
		this(channel1Time, channel2Time, channel3Time, channel4Time, channel5Time, channel6Time, channel7Time, channel8Time, samplingRate, (short)-1);
	}
	
	public byte[] serialize()
	{
		// Any negative timeout, not only -1, gives the 17-byte form; 0 or more gives 19 bytes.
		byte[] byteArray = new byte[this.BaselineTimeout > -1? 19: 17];
		byte[] shortBuf = Utils.toByteArrayLittleEndian(this.Channel1Time);
		
		byteArray[0] = shortBuf[0];
		byteArray[1] = shortBuf[1];
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel2Time);
		byteArray[2] = shortBuf[0];
		byteArray[3] = shortBuf[1];
		
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel3Time);
		byteArray[4] = shortBuf[0];
		byteArray[5] = shortBuf[1];
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel4Time);
		byteArray[6] = shortBuf[0];
		byteArray[7] = shortBuf[1];
		
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel5Time);
		byteArray[8] = shortBuf[0];
		byteArray[9] = shortBuf[1];
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel6Time);
		byteArray[10] = shortBuf[0];
		byteArray[11] = shortBuf[1];
		
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel7Time);
		byteArray[12] = shortBuf[0];
		byteArray[13] = shortBuf[1];
		shortBuf = Utils.toByteArrayLittleEndian(this.Channel8Time);
		byteArray[14] = shortBuf[0];
		byteArray[15] = shortBuf[1];
		
		// Only the first element of the converted rate is kept, so the rate takes exactly one
		// byte.
		byteArray[16] = Utils.toByteArrayLittleEndian(this.SamplingRate)[0];
		if(this.BaselineTimeout > -1)
		{
			shortBuf = Utils.toByteArrayLittleEndian(this.BaselineTimeout);
			byteArray[17] = shortBuf[0];
			byteArray[18] = shortBuf[1];
		}
		
		return byteArray;
	}
	
	/**
	 * Needs at least 17 bytes, or indexing throws ArrayIndexOutOfBoundsException. Only a length of
	 * exactly 19 reads a timeout; 18 bytes, or more than 19, leave it at -1 and ignore the extra
	 * bytes.
	 */
	public static HybridSetEcgTime deserialize(byte[] fromBytes)
	{
		HybridSetEcgTime ecgTime = new HybridSetEcgTime();
		
		ecgTime.Channel1Time = Utils.ToShort(new byte[] {fromBytes[0], fromBytes[1]});
		ecgTime.Channel2Time = Utils.ToShort(new byte[] {fromBytes[2], fromBytes[3]});
		
		ecgTime.Channel3Time = Utils.ToShort(new byte[] {fromBytes[4], fromBytes[5]});
		ecgTime.Channel4Time = Utils.ToShort(new byte[] {fromBytes[6], fromBytes[7]});
		
		ecgTime.Channel5Time = Utils.ToShort(new byte[] {fromBytes[8], fromBytes[9]});
		ecgTime.Channel6Time = Utils.ToShort(new byte[] {fromBytes[10], fromBytes[11]});
		
		ecgTime.Channel7Time = Utils.ToShort(new byte[] {fromBytes[12], fromBytes[13]});
		ecgTime.Channel8Time = Utils.ToShort(new byte[] {fromBytes[14], fromBytes[15]});
		
		ecgTime.SamplingRate = fromBytes[16];
		
		if(fromBytes.length == 19)
			ecgTime.BaselineTimeout = Utils.ToShort(new byte[] {fromBytes[17], fromBytes[18]});
		else
			ecgTime.BaselineTimeout = -1;
		
		return ecgTime;
	}
	
	/*/// <summary>
	/// Get total packets expected for the configured channel times
	/// </summary>
	/// <returns>total packets</returns>*/
	public int getTotalPackets() 
	{
		// A rate of 2 gives a packet span of 480; every other rate value gives 960.
		int packetTime = this.SamplingRate == 2? 480: 960;
		
		int[] channelsTimes = { Channel1Time, Channel2Time, Channel3Time, Channel4Time, Channel5Time, Channel6Time, Channel7Time, Channel8Time };
		int[] channelsPackets = new int[channelsTimes.length];
		
		int totalPackets = 0;
		
		for(int i = 0; i < channelsTimes.length; i++) 
		{
			// A channel time of zero or below adds no packets.
			if(channelsTimes[i] > 0)
			{
				// A time that is an exact multiple of the span gets one extra packet. With rate 2,
				// time 12 gives 12000 / 480 = 25 exactly, so 26 packets; time 10 gives 20.83,
				// rounded up to 21. Even 32767 * 1000 still fits in an int.
				if((channelsTimes[i] * 1000) % packetTime == 0)
					channelsPackets[i] = (channelsTimes[i] * 1000 / packetTime) + 1;
				else
					channelsPackets[i] = (int) (Math.ceil((double)(channelsTimes[i] * 1000) / packetTime));
			}
			else
				channelsPackets[i] = 0;
			
			totalPackets += channelsPackets[i];
		}
		
		// Sorting this local array puts the largest count last. That count is added once more to
		// the sum, so channels with 26 and 21 packets give 47 + 26 = 73.
		Arrays.sort(channelsPackets);
		int maxNumberOfPackets = channelsPackets[channelsPackets.length - 1];
		
		return totalPackets + maxNumberOfPackets;
	}
	
}
