/*
 * Collects raw ECG packets for nine channels and runs a native noise algorithm over ECG data, then
 * renders each channel's 160-sample preview as a PNG image. Packets from
 * addQualityCheckEcgDataPacket go into per-channel maps and are flattened by
 * getStoredQualityCheckEcgData into an int matrix that can be passed to runNoiseAlgorithm.
 * runNoiseAlgorithm runs on the caller's thread, while the CSV and performance-check entry points
 * start their own worker thread. Results reach a SmartheartPreviewManagerListener, posted through
 * its Handler when one is set and otherwise called directly on the working thread.
 */
package com.welremex.Smartheart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SmartheartPreviewManager {	
	/**
	 * Fixes the row count of every matrix built here and the number of preview images drawn.
	 */
	private static final int NUM_OF_CHANNELS = 9;
	/**
	 * One map per channel from packet index to decoded samples; null until the first packet
	 * arrives.
	 */
	private ArrayList<TreeMap<Short, short[]>> _qualityCheckEcgData = null;
	/**
	 * Running sample total taken from channel 0 only, used as the row length when packets are
	 * flattened.
	 */
	private int _samplesPerChannel = 0;
	private Activity _act;
	
	public SmartheartPreviewManager(Activity act)
	{
		this._act = act;
	}
	
	static{   
	      // Loaded once per class load, so the native methods below can be called from the first
	      // instance on.
	      System.loadLibrary("SmartheartPreview");   
	}   
	
	private native float nativeGetSmartheartNoiseDllVersion();
	public float getSmartheartNoiseDllVersion()
	{
		return nativeGetSmartheartNoiseDllVersion();
	}
	
	private native void nativeCheckSmartheartPreviewPerformance();
	/**
	 * Times one native performance check on a new thread and reports the elapsed milliseconds; a
	 * null callback still runs the check.
	 */
	public void checkSmartheartPreviewPerformance(final SmartheartPreviewManagerListener callback)
	{
		Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
          	  	long millis = Calendar.getInstance().getTimeInMillis();
          	  	nativeCheckSmartheartPreviewPerformance();
          	  	final int msTook = (int) (Calendar.getInstance().getTimeInMillis() - millis); 
          	  	
          	  	if(callback != null)
        	  	{
	          	  	Handler handler = callback.getHandler();
	       	   
	       	  		if(handler != null)     		
	       	  		{
	       	  			handler.post(new Runnable() {
		       	 				@Override
		       	 				public void run() {
		       	 					callback.onPerformanceCheckDone(msTook);
		       	 				}
		       			});
	       	  		}      		
	       	  		else
	        	  	{
	       	  			callback.onPerformanceCheckDone(msTook);
	        	  	}
        	 	}
            }
        });

        thread.start();
	}
	
	/**
	 * channelIndex must lie in 0..8, or the list lookup below throws; storage is created lazily on
	 * the first packet.
	 */
	public void addQualityCheckEcgDataPacket(short channelIndex, short packetIndex, byte[] ecgData)
	{
		if(_qualityCheckEcgData == null)
			initQualityCheckEcgDataStorage();
		// Two bytes per sample; with an odd length the last byte is ignored.
		short[] packetData = new short[ecgData.length/2];
		int byteIndex = 0;
		for(int i=0;i<packetData.length;i++)
		{
			// Each byte pair is handed to Utils.ToShort reversed, so bytes 0x12, 0x34 are passed
			// as {0x34, 0x12}.
			packetData[i] = Utils.ToShort(new byte[] {ecgData[byteIndex + 1], ecgData[byteIndex]});
			byteIndex += 2;
		}
		// A repeated packetIndex on the same channel replaces the earlier packet.
		_qualityCheckEcgData.get(channelIndex).put(packetIndex, packetData);
		if(channelIndex == 0)
			_samplesPerChannel += packetData.length;
	}
	
	private void initQualityCheckEcgDataStorage()
	{
		_qualityCheckEcgData = new ArrayList<TreeMap<Short,short[]>>();
		for(int i=0;i<NUM_OF_CHANNELS;i++)
			_qualityCheckEcgData.add(new TreeMap<Short,short[]>());
		
	}
	
	/**
	 * Returns null if no packet was ever added; channels with fewer samples than channel 0 keep
	 * zeros at the end of their row.
	 */
	public int[][] getStoredQualityCheckEcgData()
	{
		if(_qualityCheckEcgData == null)
			return null;
		
		int[][] ecgData = new int[NUM_OF_CHANNELS][_samplesPerChannel];
		
		for(int channelIndex=0;channelIndex<ecgData.length;channelIndex++)
		{
			Iterator<Map.Entry<Short, short[]>> channelPackets = _qualityCheckEcgData.get(channelIndex).entrySet().iterator();
			int offset = 0;
			// TreeMap iterates in ascending signed packet index, so packets that arrived as 2 then
			// 1 are copied as 1 then 2.
			while (channelPackets.hasNext()) {
		        Map.Entry<Short,short[]> entry = channelPackets.next();
		        short[] samples = entry.getValue();
		        for(int i=0; i<samples.length; i++)
		        {
		        	ecgData[channelIndex][i+offset] = samples[i];
		        }
		        offset += samples.length;
		    }
		}
		
		return ecgData;		
	}
	
	private native int[] nativeRunNoiseAlgorithm(int[][] ecgData, short[][] outputEcgData, int sensitivity, int samplesPerChannel, boolean v24bits);
	/**
	 * Reads an asset CSV on a new thread, one row per sample and column i as channel i; a read or
	 * parse failure returns without calling the listener.
	 */
	public void runNoiseAlgorithmFromCSV(final String csvFileName, final int sensitivity, final SmartheartPreviewManagerListener listener)
	{
		Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
            	ArrayList<String[]> lines = new ArrayList<String[]>();
            	
    			try {
					BufferedReader br = new BufferedReader(new InputStreamReader(_act.getAssets().open(csvFileName)));
					String line = "";
					while ((line = br.readLine()) != null) {
					    line = line.substring(0, line.length());
					    String[] lineSplit = line.split(",");
					    lines.add(lineSplit);
					}         
					br.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    				return;
    			}
    			
    			// A line "10,20" fills channels 0 and 1 at that row, and channels 2 to 8 stay 0.
    			int[][] allData = new int[NUM_OF_CHANNELS][lines.size()];
    			for(int i = 0; i < NUM_OF_CHANNELS; i++)
    			{
    				for(int j = 0; j < lines.size(); j++)
    				{
    					if(i < lines.get(j).length)
    					{
    						try {
    							allData[i][j] = Integer.parseInt(lines.get(j)[i]);
    						} catch (Exception e) {
								e.printStackTrace();
								return;
							}
    					}
    				}
    			}
    			
    			
    			// CSV data is run with a sampling rate of 500 and v24bits false.
    			runNoiseAlgorithm(allData, sensitivity, 500, false, listener);
            }
        });
		
        thread.start();
	}
	/**
	 * Same as the five-argument form with v24bits true.
	 */
	public void runNoiseAlgorithm(int[][] ecgData, int sensitivity, int samplingRate, SmartheartPreviewManagerListener listener)
	{
		runNoiseAlgorithm(ecgData, sensitivity, samplingRate, true, listener);
	}
	/**
	 * Blocks the calling thread for the native call and the image rendering; only the listener
	 * call is moved to the Handler.
	 */
	public void runNoiseAlgorithm(int[][] ecgData, int sensitivity, int samplingRate, boolean v24bits, final SmartheartPreviewManagerListener listener)
	{
		// The native call fills this 160-sample-per-channel buffer, which is then drawn and
		// returned as preview data.
		short[][] outputEcgData = new short[NUM_OF_CHANNELS][160];
		final int[] leadsNoise = nativeRunNoiseAlgorithm(ecgData, outputEcgData, sensitivity, samplingRate, v24bits);
		
		final String[] leadImages = drawPreviewGraphs(leadsNoise, outputEcgData);
		
		final short[][] previewData = outputEcgData;
		
		if(listener != null)
		{
		  	Handler handler = listener.getHandler();
		   
		  	if(handler != null)     		
		  	{
		  		handler.post(new Runnable() {
		  			@Override
		  			public void run() {
		  				listener.onNoiseAlgorithmFinished(leadsNoise, previewData, leadImages);
		  			}
		  		});
		  	}      		
		  	else
		  	{
		  		listener.onNoiseAlgorithmFinished(leadsNoise, previewData, leadImages);
		  	}
		}
	}
	
	/**
	 * Returns one base64 PNG string per channel, or null if anything outside the per-image
	 * compression throws.
	 */
	private String[] drawPreviewGraphs(final int[] leadsNoise, final short[][] ecgData)
	{
		Bitmap bmp = null;
		String[] leadImages = new String[NUM_OF_CHANNELS];
		try
		{
			Paint linePaint = new Paint();
			linePaint.setColor(Color.BLACK);
			linePaint.setStrokeWidth(1);
			linePaint.setAntiAlias(true);
			
			Paint textPaint = new Paint();
			textPaint.setTextSize(16);
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.BLACK);		
			
			final String[] leadNames = {"I", "II", "III", "V1", "V2", "V3", "V4", "V5", "V6"};
			
			
			for(int leadIndex = 0; leadIndex < ecgData.length; leadIndex++)
			{
				// Width 160 matches the preview length: x is the sample index and y is the sample
				// value used directly as a pixel row.
				bmp = Bitmap.createBitmap(160, 256, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bmp);
				for(int i=0;i<ecgData[leadIndex].length-1;i++)
					canvas.drawLine(i, ecgData[leadIndex][i], i+1, ecgData[leadIndex][i+1], linePaint);
				// Lead labels follow channel order 0 to 8, so ecgData must not have more than nine
				// rows.
				canvas.drawText(leadNames[leadIndex], 0, 105, textPaint);
				
				ByteArrayOutputStream out = null;
				try{
					
					leadImages[leadIndex] = _act.getCacheDir().getPath() + "preview_" + leadIndex + ".png";
		            out = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					// the image is returned as base64 text instead of a file path
					leadImages[leadIndex] = Utils.toBase64String(out.toByteArray());
		            
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}    
				finally
				{
					if(out != null)
					{
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				bmp.recycle();	
				// Cleared after recycling so the finally below only recycles a bitmap left over by
				// an exception.
				bmp = null;
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if(bmp != null)
				bmp.recycle();
		}
				
		return leadImages;	
	}
	
	/**
	 * Base listener with no-op callbacks to override; without a Handler the callbacks run on the
	 * worker or calling thread.
	 */
	public static class SmartheartPreviewManagerListener  
	{
		private Handler _handler;

		 public SmartheartPreviewManagerListener()
		 {
			 
		 }
		
		public SmartheartPreviewManagerListener(Handler handler)
		{
			this._handler = handler;
		}

		public final Handler getHandler() {
			return _handler;
		}

		public void onPerformanceCheckDone(int msTook)
		{
			
		}
		
		public void onNoiseAlgorithmFinished(int[] leadsNoise, short[][] ecgData, String[] leadImages) 
		{
			
		}
	}
}
