/*
 * Turns a stream of 16-bit audio sample blocks into gated data. Each block is FIR-filtered with
 * coefficients from a rate-specific CSV asset; its zero crossings give a samples-per-cycle value
 * and its extremes a peak-to-peak amplitude, and a history of those values is matched against
 * marker and carrier tone patterns. Until a pattern is confirmed by a non-silent period, blocks go
 * to a bounded pre-roll queue; after that they go to a valid queue until a type-dependent length
 * limit or accumulated silence ends the data. Consumers drain both queues, pre-roll first, either
 * by polling readData or through the reader thread of readValidSamples. Listener callbacks go
 * through the Handler when one is given, and the learned amplitude baseline is kept in
 * StorageHelper under "minVPTP" between instances.
 */
package com.welremex.Smartheart;

import android.app.Activity;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Analysis state is changed by addSamples on the caller's thread, while readValidSamples drains
 * the same queues from a thread of its own.
 */
public class AcousticDataProcessor
{
	/**
	 * When a Handler is given, each callback is posted to it; otherwise it runs directly on the
	 * calling thread, which for onValidDataRead and onValidDataReadFinished is the reader thread.
	 */
	public interface IAcousticDataProcessorListener
	{
		/**
		 * Called if valid data is detected (retrospectively, from beginning of valid data detection)
		 * @param acousticDevice
		 * @param type
		 */
		public void onDataValidated(AcousticDevice acousticDevice, AcousticPacketDetectionType type);
		/**
		 * Called when end of data is reached
		 * @param silenceDetected - if true then end of data reached due to silence. If false - silence not detected, end of data reached due to
		 * number of meaningful samples reached.
		 */
		public void onEndOfData(boolean silenceDetected, AcousticPacketDetectionType dataType, AcousticDataGender gender,
								int totalValidSamplesReceived, int internalQueueSize, int validDataQueueSize);
		/**
		 * Called in separate thread to read all valid data during processing
		 * @param validData
		 */
		public void onValidDataRead(short[] validData, int packetSize);
		/**
		 * Called when valid data buffer is read completely and all data is processed.
		 */
		public void onValidDataReadFinished(int validDataRead);
		/**
		 * Called when samples couldn't be added because the valid samples queue is full.
		 * @param nonReadableVales - the samples that couldn't be added.
		 */
		public void onBufferOverflow(short[] nonReadableVales);
	}	

	/**
	 * Valid-data length limits in seconds, multiplied by the sample rate: 46 for marker data and
	 * 25 for carrier data. The counted samples include the five-second pre-roll credit added in
	 * addSamples.
	 */
	public static final int CARDIO_B_12L_DATA_LENGTH = 46;
	public static final int CARDIO_B_RHYTHM_DATA_LENGTH = 25;
	/**
	 * Seconds of pre-validation audio credited to the valid count. readValidSamples trims the
	 * pre-roll to this many seconds, while readData trims it to this many buffer lengths.
	 */
	public static final double DATA_SIZE_BEFORE_VALID_DATA_SECONDS = 5;
	/**
	 * Band in Hz below the captured carrier frequency where a carrier-marker packet must lie. With
	 * a 1764 Hz carrier (25 samples per cycle at 44100 Hz), markers must be between 1464 and 1524
	 * Hz, and two such packets must be within 1% of each other.
	 */
	private static final double MAX_CARIER_MARKER_FREQ_DELTA = 300;
	private static final double MIN_CARIER_MARKER_FREQ_DELTA = 240;
	private static final double CARIER_MARKER_PACKETS_FREQ_RATIO = 1.01;
	public static final int MAX_SAMPLES_PER_CYCLE = 35;
	public static final int MIN_SAMPLES_PER_CYCLE = 20;
	/**
	 * Allowed frequency spread in Hz, used across the last four packets for the marker test and
	 * across the sorted history for gender markers.
	 */
	private static final int MAX_FREQ_DELTA = 350;
	private static final int MIN_FREQ_DELTA = 200;
	/**
	 * A packet counts as sound only if its peak-to-peak value exceeds this multiple of the learned
	 * baseline _minVPTP.
	 */
	private static final double MIN_VPTP_RATIO = 4;
	
	/**
	 * Carrier-marker confirmation searches history indices 8 down to 1, the oldest part of the
	 * stored window, for a second matching adjacent pair.
	 */
	private static final int PACKETS_TO_SEARCH_FOR_FIRST_CARRIER_MARKER = 9;
	
	/**
	 * Size of the samples-per-cycle history; once it is full, the oldest value is removed for each
	 * new packet.
	 */
	private static final int LAST_PACKETS_NUM_TO_STORE = 56;
	/**
	 * Samples-per-cycle value of each analysed packet, with the newest value last.
	 */
	private LinkedList<Double> _last_X_Packets = new LinkedList<Double>();
	/**
	 * _markerPackets counts consecutive packets that pass the marker test. _carierPackets counts
	 * carrier-range packets that are each within 0.5% of the previous one. _silentPackets
	 * accumulates silent packets and is reset only when a non-silent confirmation period starts.
	 */
	private int _markerPackets = 0;
	private int _carierPackets = 0;
	private int _silentPackets = 0;
	private double _prevSamplesPerCycle = 0;
	private AcousticPacketDetectionType _validDataType = AcousticPacketDetectionType.NOT_VALID;
	/**
	 * Filtered samples left before a carrier-marker search that finds nothing is abandoned; it is
	 * set when a search starts.
	 */
	private int _carierMarkerDetectionWindowCounter = -1;
	/**
	 * Frequency of the packet that completed the carrier run; it is the reference for the marker
	 * deltas.
	 */
	private double _carierFrequency = 0;
	private boolean _lookingForCarierMarker = false;
	private boolean _foundCarierMarker = false;
	private int _genderPacketsCounter = 0;
	private boolean _genderDetectionTimeWindowContainsCarier = false;
	private AcousticDataGender _gender = AcousticDataGender.NOT_DETECTED;
	/**
	 * _minVPTPCounter counts packets in the current one-second window, _packetsMaxVPTP holds that
	 * window's largest peak-to-peak value, and _minVPTPNoChangeCounter counts consecutive windows
	 * that did not lower _minVPTP. 32000 is the starting value when nothing is stored.
	 */
	private int _minVPTPCounter = 0;
	private double _minVPTP = 32000;
	private double _packetsMaxVPTP = 0;
	private int _minVPTPNoChangeCounter = 0;
	private static final int STABLE_MIN_VPTP_LOOPS = 10;
	private static final int MIN_VPTP_TIME = 1; //seconds
	private StorageHelper _storage;
	
	/**
	 * Holds two packets of raw samples: the previous one in the first half and the newest in the
	 * second. A null value means the next packet only primes the buffer.
	 */
	private short[] _filterBuffer;
	
	private Handler _handler = null;
	private IAcousticDataProcessorListener _listener = null;
	/**
	 * Switches once from false to true and decides which queue new blocks enter.
	 */
	private boolean _dataIsValid = false;
	private int _validDataRead = 0;
	private int _validDataReceived = 0;
	/**
	 * _endOfData marks that the data should end. _endOfDataHandled makes the listener notification
	 * happen once and stops further pushes to the valid queue.
	 */
	private boolean _endOfData = false;
	private boolean _endOfDataHandled = false;
	
	/**
	 * Keeps the reader thread of readValidSamples polling even when both queues are empty.
	 */
	private boolean _readValidData = false;
	//Set once data has been read through readData
	private boolean _dataRead = false;
	
	private ShortCircularQueue _nonValidSamplesQueue = null;
	private ShortCircularQueue _validSamplesQueue = null;
	
	private final int _sampleRate;
	/**
	 * State of the per-sample frequency estimator used when returnFrequencies is true. It holds
	 * the last filtered sample, the crossing count, the crossing positions, and the amplitudes on
	 * each side of the first and last crossing, which are used for sub-sample interpolation.
	 */
	private double _previousFilteredSample = 0;
	private boolean _isFirstFreqZeroCrossing = false;
	private int _freqZeroCrossings;
	private double _cyclesPerFreqPacket;
	private double _samplesPerFreqPacket;
	private int _firstZeroCrossingSampleEcgIndex;
	private int _lastZeroCrossingSampleEcgIndex;
	private double _ApreFirst;
	private double _ApostFirst;
	private double _ApreLast;
	private double _ApostLast;
	/**
	 * _freqIndex is the in-packet sample index at which the next frequency value is emitted. It
	 * comes from a running counter that advances ECG_FREQ times per second of audio, wraps every
	 * FREQ_RUNNING_PERIOD (5120) steps and is reduced modulo the packet length.
	 */
	private int _freqIndex;
	private int _prevFreqIndex;
	private int _samplesToWorkWith;
	private final static int ECG_FREQ = 500;
	private final static int FREQ_RUNNING_PERIOD = 4096*10/8;
	private int _previousFreqRunningIndex = 0;
	private int _freqRunningIndex = 1;
	
	/**
	 * _snrArrayPacketCounter is the number of server packets already accounted for and starts at
	 * 1. _validDataForSnr counts queued output values since validation and is seeded with the
	 * pre-roll size.
	 */
	private int _snrArrayPacketCounter = 1;
	private int _serverPacketSize = -1;
	private ArrayList<Integer> _arrSnrValues = new ArrayList<Integer>();
	private int _validDataForSnr = 0;
	private int _minSnrValue = -1;
	
	/**
	 * The thresholds below are derived in the constructor from the sample rate and the packet
	 * size.
	 */
	private final int _samplesPerPackets;
	private int MIN_VPTP_UPDATE_PACKETS_NUM;
	private double MIN_VALID_SAMPLES_PER_CYCLE;
	private double MAX_VALID_SAMPLES_PER_CYCLE;
	private double MIN_CARIER_SAMPLES_PER_CYCLE;
	private double MAX_CARIER_SAMPLES_PER_CYCLE;
	private double MIN_NOISE_SAMPLES_PER_CYCLE;
	private double MAX_NOISE_SAMPLES_PER_CYCLE;
	private double MIN_SILENT_PACKETS_THRESHOLD;
	private double GENDER_MIN_SAMPLES_PER_CYCLE;
	private double GENDER_MAX_SAMPLES_PER_CYCLE;
	private double GENDER_MALE_DETECTION_PACKETS;
	private double GENDER_FEMALE_DETECTION_PACKETS;
	private double NOISE_DETECTION_AFTER_DETECTION_THRESHOLD;
	/**
	 * Non-silent confirmation state: packets counted in the current 3-second period, whether such
	 * a period is running, and whether the marker branch started it.
	 */
	private int _detectionNonSilentPacketsCounter = 0;
	private boolean _detectingNonSilentPeriod = false;
	private boolean _markerNoiseDetectionStarted = false;
	
	private static final int SILENCE_END_OF_DATA_TIME = 3; //seconds
	
	/**
	 * The analysis only ever assigns NOT_VALID, VALID_MARKER or VALID_CARIER to _validDataType.
	 */
	public enum AcousticPacketDetectionType
	{
		NOT_VALID, VALID_MARKER, VALID_CARIER, COMBINED;
	}
	
	public enum AcousticDataGender
	{
		NOT_DETECTED, MALE, FEMALE;
	}
	/**
	 * getValidDataCountThreshold turns these detection durations into packet counts. The window
	 * constant is converted to samples when a carrier-marker search starts.
	 */
	public static final int TOTAL_MARKER_DETECTION_MS = 1000;

	public static final int TOTAL_CARIER_DETECTION_MS = 600;
	public static final double TOTAL_CARIER_DETECTION_WINDOW_MS = 600;
	private static final double GENDER_DETECTION_CARIER_PACKETS_TIME = 0.5; //sec
	public static final int CARDIO_B_12L_GENDER_DETECTION_END_OF_DATA_DELTA = 7;
	/**
	 * Size argument for the pre-roll queue, in seconds.
	 */
	public static final double NON_VALID_QUEUE_SIZE_SECONDS = 10;
	
	private Activity _act;
	private ArrayList<Double> _filter;
	
	/**
	 * Returns the field itself, so the list keeps growing as analysis continues.
	 */
	public ArrayList<Integer> getSnrValues()
	{
		return _arrSnrValues;
	}
	
	/**
	 * Only passed through to onDataValidated.
	 */
	public enum AcousticDevice
	{
		CARDIO_B, CARDIO_SEN_C;
	}
	/**
	 * Reads one coefficient per line from filter_22050.csv when the rate is 22050 and from
	 * filter_44100.csv for any other rate. If the asset can't be opened, it returns null; if a
	 * later read fails, it returns the coefficients read so far. A line that doesn't parse as a
	 * number throws NumberFormatException to the caller.
	 */
	public ArrayList<Double> getFilter(int sampleRate)
	{
		String filterFile = "filter_44100.csv";
		if (sampleRate == 22050)
			filterFile = "filter_22050.csv";
		
		ArrayList<Double> list = null;
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(_act.getAssets().open(filterFile)));
			String line;
			list = new ArrayList<Double>();
			while ((line = br.readLine()) != null)
				list.add(Double.parseDouble(line));
			br.close();
		}
		catch (IOException e)
		{
		}
		
		return list;
	}
	private AcousticDevice _acousticDevice;
	
	/**
	 * Loads the filter and the stored baseline, creates both queues, seeds the frequency emission
	 * indices, and scales every rate-dependent threshold from the sample rate and the packet size.
	 */
	public AcousticDataProcessor(AcousticDevice acousticDevice, StorageHelper helper, int sampleRate, int samplesPerPackets, 
			int serverPacketSize, int minSnrValue, Handler handler, Activity act, IAcousticDataProcessorListener listener)
	{
		_acousticDevice = acousticDevice;
		_sampleRate = sampleRate;
		_samplesPerPackets = samplesPerPackets;
		_handler = handler;
		_listener = listener;
		_act = act;
		_filter = getFilter(_sampleRate);
		_storage = helper;
		_serverPacketSize = serverPacketSize;
		_minSnrValue  = minSnrValue;
		// A baseline stored by an earlier run replaces the 32000 default.
		String minVPTP = _storage.getValue("minVPTP");
		if (minVPTP != null)
			_minVPTP = Double.parseDouble(minVPTP);
		
		// The pre-roll queue gets ten seconds of samples as its size argument, which is 441000 at
		// 44100 Hz.
		_nonValidSamplesQueue = new ShortCircularQueue(sampleRate * NON_VALID_QUEUE_SIZE_SECONDS); 
		_validSamplesQueue = new ShortCircularQueue();
		
		// Running indices 0 and 1 give in-packet indices 0 and 88 at 44100 Hz, because 44100×1/500
		// is truncated by integer division.
		_previousFreqRunningIndex = _previousFreqRunningIndex % FREQ_RUNNING_PERIOD;
		_prevFreqIndex = (short)Math.round(_sampleRate*_previousFreqRunningIndex / ECG_FREQ) % _samplesPerPackets;
		_freqRunningIndex = _freqRunningIndex % FREQ_RUNNING_PERIOD;
		_freqIndex = (short)Math.round(_sampleRate*_freqRunningIndex / ECG_FREQ) % _samplesPerPackets;
		
		// Integer division: 1×44100/2048 gives 21 packets per baseline window.
		MIN_VPTP_UPDATE_PACKETS_NUM = MIN_VPTP_TIME * _sampleRate / _samplesPerPackets;
		// Samples-per-cycle bounds are defined for 44100 Hz and scaled linearly. At 22050 Hz the
		// valid range 23–33 becomes 11.5–16.5, which is about 1336–1917 Hz at either rate.
		MIN_VALID_SAMPLES_PER_CYCLE = 23 * (_sampleRate / 44100d);
		MAX_VALID_SAMPLES_PER_CYCLE = 33 * (_sampleRate / 44100d);
		MIN_CARIER_SAMPLES_PER_CYCLE = 24.5 * (_sampleRate / 44100d);
		MAX_CARIER_SAMPLES_PER_CYCLE = 27.5 * (_sampleRate / 44100d);
		MIN_NOISE_SAMPLES_PER_CYCLE = 18 * (_sampleRate / 44100d);
		MAX_NOISE_SAMPLES_PER_CYCLE = 44 * (_sampleRate / 44100d);
		// Also integer division: 3 s of 2048-sample packets at 44100 Hz is 64 packets. The gender
		// and noise counts below stay fractional, at about 15.1, 45.2 and 2.15.
		MIN_SILENT_PACKETS_THRESHOLD = SILENCE_END_OF_DATA_TIME * _sampleRate / _samplesPerPackets;
		GENDER_MIN_SAMPLES_PER_CYCLE = 21.5 * (_sampleRate / 44100d);
		GENDER_MAX_SAMPLES_PER_CYCLE = 33 * (_sampleRate / 44100d);
		GENDER_MALE_DETECTION_PACKETS = 0.7 * _sampleRate / _samplesPerPackets;
		GENDER_FEMALE_DETECTION_PACKETS = 2.1 * _sampleRate / _samplesPerPackets;
		NOISE_DETECTION_AFTER_DETECTION_THRESHOLD = 0.1 * _sampleRate / _samplesPerPackets;
	}

	/**
	 * Resets all carrier and marker peak detection values.
	 */
	private void resetAllDetectionValues()
	{
		_markerPackets = 0;
		_carierPackets = 0;
	}

	
	/**
	 * Forwards with returnFrequencies false, so the raw blocks are what gets queued.
	 */
	public void addSamples(short[] samples)
	{
		addSamples(samples, false);
	}

	/**
	 * Add samples - for online processing.
	 * @param samples
	 * @param returnFrequencies
	 */
	public void addSamples(short[] samples,boolean returnFrequencies)
	{
		
			// analyzePacket returns null for the priming first packet and for packets with fewer
			// than two zero crossings; those blocks are neither queued nor counted. In frequency
			// mode, res holds frequency values, and those are what get queued.
			short[] res = analyzePacket(samples,_sampleRate,returnFrequencies);
			if (res == null){
				return;
			}
			if (!_dataIsValid){
				_nonValidSamplesQueue.push(res);
			}
			else {
				//count the data kept before valid data detection as valid
				if (_validDataReceived == 0){
					// Added only once, so the count starts at 220500 at 44100 Hz and the length
					// limits include the pre-roll.
					_validDataReceived += DATA_SIZE_BEFORE_VALID_DATA_SECONDS * _sampleRate;
				}
				// Seeded once with the current pre-roll size, so SNR packets are counted from the
				// start of the audio that will be served.
				if (_validDataForSnr == 0){
					_validDataForSnr = _validDataForSnr + _nonValidSamplesQueue.size();
				}
				boolean endOfDataOvertime = false;
				// Length-based end of data: more counted samples than 25 s (carrier) or 46 s
				// (marker) worth, for example 46×44100 = 2028600. This path reports
				// silenceDetected as false.
				if (!_endOfData && _validDataReceived > (_validDataType == AcousticPacketDetectionType.VALID_CARIER ? 
						CARDIO_B_RHYTHM_DATA_LENGTH : CARDIO_B_12L_DATA_LENGTH) * _sampleRate){
					_endOfData = true;
					endOfDataOvertime = true;
				}
				// After end of data is handled, blocks are still analysed but dropped. The
				// received count uses the input length even when res holds frequencies.
				if (!_endOfDataHandled){
					_validSamplesQueue.push(res);
					_validDataReceived += samples.length;
					_validDataForSnr = _validDataForSnr + res.length;
				}
				// Runs again on every later block; onEndOfData itself makes sure the listener is
				// notified only once.
				if (_endOfData){
					onEndOfData(!endOfDataOvertime);
				}
			}
	}
	
	/**
	 * Saves the current baseline on every call, then notifies the listener once with the type,
	 * gender and counts. With a Handler, the fields are read only when the posted Runnable runs,
	 * so they may already reflect later blocks.
	 */
	private void onEndOfData(final boolean silenceDetected)
	{
		_storage.storeValue("minVPTP", Double.toString(_minVPTP));
		if (!_endOfDataHandled){
			_endOfDataHandled = true;
			if (_listener != null)
				if (_handler != null)
					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_listener.onEndOfData(silenceDetected,_validDataType, _gender, _validDataReceived, _nonValidSamplesQueue.size(), _validSamplesQueue.size());	
						}
					});
				else
					_listener.onEndOfData(silenceDetected,_validDataType, _gender, _validDataReceived, _nonValidSamplesQueue.size(), _validSamplesQueue.size());	
		}
	}
	
	/**
	 * Lets the reader thread exit once both queues are empty; the thread then reports
	 * onValidDataReadFinished.
	 */
	public void stopReadingValidSamples()
	{
		_readValidData = false;
	}
	
	/**
	 * Pulls one buffer whose size is the length of the array already held in res. It returns -1
	 * before validation and 0 while fewer samples are queued than requested. When a full buffer is
	 * available, it returns the buffer length, filling from the pre-roll first and topping up from
	 * the valid queue. After end of data it returns the remaining valid samples, then -1 once none
	 * are left. Before reading, the pre-roll is trimmed to five buffer lengths, for example 20480
	 * samples for 4096-sample buffers.
	 */
	public int readData(Holder<short[]> res)
	{
		int ret = 0;
		short[] buffer = null;
		int queueSize = 0;
		if (_dataIsValid){
			int bufferSize = res.getInternal().length;
			while (_nonValidSamplesQueue.size() > DATA_SIZE_BEFORE_VALID_DATA_SECONDS*bufferSize){
				try {
					_nonValidSamplesQueue.poll();
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			queueSize = _nonValidSamplesQueue.size() + _validSamplesQueue.size();
			// A short tail is served only after end of data; before that, the caller gets 0 and
			// can retry later.
			if (queueSize < bufferSize)
			{
				if (_endOfData){
					if (_validSamplesQueue.size() > 0){
						res.setInternal(_validSamplesQueue.poll(_validSamplesQueue.size()));
						ret = res.getInternal().length;
					}
					else {
						ret = -1;
					}
				}
				return ret;
			}
			
			_dataRead = true;
			
			if (_nonValidSamplesQueue.size()>0){
				buffer = _nonValidSamplesQueue.poll(bufferSize);
				// The pre-roll ran out partway through the buffer, so the rest comes from the
				// valid queue; the queueSize check above ensures enough samples are there.
				if (buffer.length < bufferSize){
					short[] tmpBuffer = new short[bufferSize];
					System.arraycopy(buffer, 0, tmpBuffer, 0, buffer.length);
					short[] bufferValid = _validSamplesQueue.poll(bufferSize-buffer.length);
					System.arraycopy(bufferValid, 0, tmpBuffer, buffer.length, bufferValid.length);
					buffer = tmpBuffer; 
				}
			}
			else if (_validSamplesQueue.size()>0){
				buffer = _validSamplesQueue.poll(bufferSize);
			}
			
	
			if (buffer != null){
				res.setInternal(buffer);
				ret = res.getInternal().length;
			}
			else if (_endOfData){
				ret = -1;
			}
			return ret;
		}
		return -1;
	}
	
	/**
	 * Starts a reader thread once data is valid; calls made while it is running do nothing. The
	 * pre-roll is first trimmed to five seconds. The thread then hands out chunks of up to
	 * packetSize through onValidDataRead, pre-roll before valid samples, and keeps polling while
	 * _readValidData is true or either queue holds data. After stopReadingValidSamples and a full
	 * drain, it reports the total count through onValidDataReadFinished.
	 */
	public void readValidSamples(final int packetSize)
	{
		if (!_dataIsValid || _readValidData)
			return;
		
		_validDataRead = 0;
		_readValidData = true;
		
		while (_nonValidSamplesQueue.size() > DATA_SIZE_BEFORE_VALID_DATA_SECONDS*_sampleRate){
			try {
				_nonValidSamplesQueue.poll();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (_readValidData || _validSamplesQueue.size() > 0 || _nonValidSamplesQueue.size()>0){
					short[] res = null;
					if (_nonValidSamplesQueue.size() > 0)
						res = _nonValidSamplesQueue.poll(packetSize);
					else
						res = _validSamplesQueue.poll(packetSize);
					if (res != null){
						if (_listener != null)
							if (res.length > 0)
							if (_handler != null){
								// Each posted Runnable captures its own chunk, because res is
								// reassigned on the next pass of the loop.
								final short[] validData = res;
								_handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										_listener.onValidDataRead(validData, packetSize);
									}
								});
							}
							else
								_listener.onValidDataRead(res, packetSize);
						
						// Counts every sample handed out, including the pre-roll.
						_validDataRead += res.length;
					}
				}
				if (_listener != null)
					if (_handler != null)
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								_listener.onValidDataReadFinished(_validDataRead);
							}
						});
					else
						_listener.onValidDataReadFinished(_validDataRead);
			}
		}).start();
	}

	
	/**
	 * The next getFilteredData call only primes the buffer and returns null, so analyzePacket
	 * drops that packet.
	 */
	public void resetFilterBuffer()
	{
		_filterBuffer = null;
	}
	/**
	 * Filters the newest packet, using the previous packet as filter history. Shorter packets are
	 * zero-padded and longer ones are cut to _samplesPerPackets. The first call after creation or
	 * resetFilterBuffer only stores the packet and returns null. Otherwise the last _filter.size()
	 * samples of the previous packet plus the new packet are filtered, giving exactly
	 * _samplesPerPackets outputs (for example 2048+64 in, 2048 out). This requires no more
	 * coefficients than _samplesPerPackets.
	 */
	public double[] getFilteredData(short[] samples)
	{
		double[] filteredData = null;
		
		if (samples.length < _samplesPerPackets){
			short[] tmp = new short[_samplesPerPackets];
			System.arraycopy(samples, 0, tmp, 0, samples.length);
			samples = tmp;
		}
		//add another #samplesPerPackets to buffer and apply filter
		if (_filterBuffer == null){
			_filterBuffer = new short[_samplesPerPackets*2];
			System.arraycopy(samples, 0, _filterBuffer, _samplesPerPackets, _samplesPerPackets);
		}
		else {
			// Slides the buffer: the previous newest packet moves into the first half.
			System.arraycopy(_filterBuffer, _samplesPerPackets, _filterBuffer, 0, _samplesPerPackets);
			System.arraycopy(samples, 0, _filterBuffer, _samplesPerPackets, _samplesPerPackets);
			short[] filterArray = new short[_samplesPerPackets+_filter.size()];
			System.arraycopy(_filterBuffer, _samplesPerPackets-_filter.size(), filterArray, 0, filterArray.length);
			filteredData = applyFilter(filterArray);
		}
		return filteredData;
	}

	/**
	 * Called for every samples block; filters it and runs the marker / carier detection.
	 * @param samples - input samples
	 * @param sampleRate - sample rate
	 * @param returnFrequencies - return calculated frequencies instead of the samples
	 * @return
	 */
	private short[] analyzePacket(short[] samples, int sampleRate,boolean returnFrequencies)
	{
		double[] allFilteredSamples = null;
		double filteredSample = 0;
		int lastIndex = -1;
		int firstZeroIndex = -1;
		int counter = 0; //zero crossing counter
		// Both start at 0, so maxV never goes below 0 and minV never goes above 0.
		double maxV = 0; //current packet max amplitude
		double minV = 0; //current packet negative amplitude
		short[] freqs = null;
		ArrayList<Short> shortFreqs = new ArrayList<Short>();
		Short freq = null;
		
		allFilteredSamples = getFilteredData(samples);
		if (allFilteredSamples == null)
			return null;
		
		for (int i=0; i<allFilteredSamples.length; i++)
		{
			filteredSample = allFilteredSamples[i];
			//find min and max values for VPTP
			if (filteredSample > maxV)
				maxV = filteredSample;
			if (filteredSample < minV)
				minV = filteredSample;

			
			// Only strict sign changes count; a pass through a sample of exactly 0.0 is not
			// counted.
			if (i > 0 && filteredSample * allFilteredSamples[i-1] < 0)
			{
				counter++;
				if (firstZeroIndex < 0)
					firstZeroIndex = i;
				lastIndex = i;
			}
			
			if (_lookingForCarierMarker)
			{
				// The search window is counted in filtered samples: 0.6 s, which is 26460 at 44100
				// Hz. After that, the search and any running non-silent confirmation are dropped.
				_carierMarkerDetectionWindowCounter--;
				//marker not detected for long time, stop looking for marker
				if (_carierMarkerDetectionWindowCounter == 0){
					_lookingForCarierMarker = false;
					_foundCarierMarker = false;
					_carierPackets = 0;
					_detectingNonSilentPeriod = false;
					_detectionNonSilentPacketsCounter = 0;
				}
					
			}
			if (returnFrequencies){
				freq = calculatePacketFrequencies(allFilteredSamples, i);
				if (freq != null){
					shortFreqs.add(freq);
				}
				// Kept up to date only in frequency mode, where calculatePacketFrequencies
				// compares against it.
				_previousFilteredSample = filteredSample;
			}
		}
		
		// counter crossings span counter−1 half cycles. For example, 150 crossings from index 10
		// to 1900 give 74.5 cycles and 1890/74.5 ≈ 25.4 samples per cycle, about 1738 Hz at 44100
		// Hz. A single crossing gives 0 cycles, which resets the marker and carrier runs and drops
		// the packet.
		double cycles = (double)(counter-1) / 2;
		if (cycles == 0){
			resetAllDetectionValues();
			return null;
		}
		double samplesPerCycle = (double)(lastIndex - firstZeroIndex) / cycles;
		double vPTP = maxV - minV;

		
		// Baseline update, done only before validation. Once per window of
		// MIN_VPTP_UPDATE_PACKETS_NUM packets, a quieter window lowers _minVPTP. After 10 windows
		// in a row without lowering, the baseline is raised by 5% (for example 200 to 210), so it
		// can also rise.
		_minVPTPCounter++;
		if (vPTP > _packetsMaxVPTP)
			_packetsMaxVPTP = vPTP;
		
		if (!_dataIsValid && _minVPTPCounter == MIN_VPTP_UPDATE_PACKETS_NUM){
			if (_packetsMaxVPTP < _minVPTP){
				_minVPTP = _packetsMaxVPTP;
				_minVPTPNoChangeCounter = 0;
			}
			else {
				_minVPTPNoChangeCounter++;
			}
			
			if (_minVPTPNoChangeCounter == STABLE_MIN_VPTP_LOOPS){
				_minVPTP = _minVPTP * 1.05;
				_minVPTPNoChangeCounter = 0;
			}
			
			_minVPTPCounter = 0;
			_packetsMaxVPTP = 0;
		}
			
		//store an SNR value for every server packet of valid data
		if (_validDataForSnr > 0){
			while (_validDataForSnr / _serverPacketSize > _snrArrayPacketCounter){
				_arrSnrValues.add((int)(vPTP/ _minVPTP)); 
				_snrArrayPacketCounter = _validDataForSnr / _serverPacketSize;
			}
		}		
		//insert latest packet average sample length to number of same packets queue
		if (_last_X_Packets.size() == LAST_PACKETS_NUM_TO_STORE)
			_last_X_Packets.remove(0);
		_last_X_Packets.add(samplesPerCycle);
		
		//check the last 4 packets for marker frequencies
		if (_last_X_Packets.size() >= 4)
		{
			double maxSpc = 0;
			double minSpc = 100;
			synchronized (_last_X_Packets)
			{
				for (int i=0; i<4; i++)
				{
					int index = _last_X_Packets.size()-1-i;
					if (maxSpc < _last_X_Packets.get(index))
						maxSpc = _last_X_Packets.get(index);
					if (minSpc > _last_X_Packets.get(index))
						minSpc = _last_X_Packets.get(index);
				}
			}
			if (minSpc >= MIN_VALID_SAMPLES_PER_CYCLE && maxSpc <= MAX_VALID_SAMPLES_PER_CYCLE)
			{
				double maxFreq = _sampleRate / minSpc;
				double minFreq = _sampleRate / maxSpc;
				if (maxFreq - minFreq >= MIN_FREQ_DELTA && maxFreq - minFreq <= MAX_FREQ_DELTA)
				{
					_markerPackets++;
				}
				else
					_markerPackets = 0;
			}
			else
				_markerPackets = 0;
		}
		
		// While a search is running, the two newest packets must both sit 240–300 Hz below the
		// carrier and within 1% of each other. A second such pair must then exist among history
		// entries 0 to 8.
		if (_lookingForCarierMarker)
		{
			double freq1 = (double)_sampleRate / _last_X_Packets.get(_last_X_Packets.size() - 1);
			double freq2 = (double)_sampleRate / _last_X_Packets.get(_last_X_Packets.size() - 2);
			if (_carierFrequency - freq1 >= MIN_CARIER_MARKER_FREQ_DELTA && _carierFrequency - freq1 <= MAX_CARIER_MARKER_FREQ_DELTA)
			{
				if (_carierFrequency - freq2 >= MIN_CARIER_MARKER_FREQ_DELTA && _carierFrequency - freq2 <= MAX_CARIER_MARKER_FREQ_DELTA)
				{
					if (freq1 / freq2 <= CARIER_MARKER_PACKETS_FREQ_RATIO && freq2 / freq1 <= CARIER_MARKER_PACKETS_FREQ_RATIO)
					{
						//Now - we have 2 packets in a row that are close to each other, and all in all are between the carier marker boundaries.
						//next, try to detect another such pair among the oldest stored packets.
						boolean foundAnotherPacket = false;
						for (int i=PACKETS_TO_SEARCH_FOR_FIRST_CARRIER_MARKER - 1; i>0; i--)
						{
							freq1 = (double)_sampleRate / _last_X_Packets.get(i);
							freq2 = (double)_sampleRate / _last_X_Packets.get(i-1);
							if (_carierFrequency - freq1 >= MIN_CARIER_MARKER_FREQ_DELTA && _carierFrequency - freq1 <= MAX_CARIER_MARKER_FREQ_DELTA)
							{
								if (_carierFrequency - freq2 >= MIN_CARIER_MARKER_FREQ_DELTA && _carierFrequency - freq2 <= MAX_CARIER_MARKER_FREQ_DELTA)
								{
									if (freq1 / freq2 <= CARIER_MARKER_PACKETS_FREQ_RATIO && freq2 / freq1 <= CARIER_MARKER_PACKETS_FREQ_RATIO)
									{
										foundAnotherPacket = true;
										break;
									}
								}
							}
						}
						if (foundAnotherPacket)
						{
							_lookingForCarierMarker = false;
							_foundCarierMarker = true;
							_detectionNonSilentPacketsCounter = 0;
						}
					}
				}
			}
		}
		//no frequency carrier marker has been detected, start looking for it by looking for specific carier marker packets in predefined amount of time.
		else if (samplesPerCycle >= MIN_CARIER_SAMPLES_PER_CYCLE && samplesPerCycle <= MAX_CARIER_SAMPLES_PER_CYCLE && !_detectingNonSilentPeriod)
		{
			// An in-range packet outside ±0.5% of the previous one leaves the count unchanged. For
			// example, a previous value of 25.0 accepts 24.875 to 25.125.
			if (_prevSamplesPerCycle > 0  && samplesPerCycle <= _prevSamplesPerCycle*1.005 && samplesPerCycle >= _prevSamplesPerCycle*0.995)
				_carierPackets++;
		}
		//we found sample length that is not in carier range, erase carier count
		else
		{
			// Also reached while a non-silent confirmation is running, so carrier runs cannot
			// build up during it.
			_carierPackets = 0;
		}
		
		//save current samples per cycle value
		_prevSamplesPerCycle = samplesPerCycle;
		
		
		// With 2048-sample packets at 44100 Hz (46 ms each after truncation), 21 marker packets or
		// 13 carrier packets are required.
		int requiredMarkerValidPackets = getValidDataCountThreshold(true, _samplesPerPackets, sampleRate);
		int requiredCarierValidPackets = getValidDataCountThreshold(false, _samplesPerPackets, sampleRate);

		// Only one branch runs per packet, and each confirmation needs 3 s of sound via
		// detectionNonSilentPeriodPassed. The result is -1 while still running, 0 when interrupted
		// by silence, and 1 when passed.
		if (!_dataIsValid){
			//carier marker found - data becomes valid after a non-silent period
			if (_foundCarierMarker)
			{
				// A result of 0 drops both the marker and the carrier run, so the whole carrier
				// search starts over.
				_validDataType = AcousticPacketDetectionType.VALID_CARIER;
				short detectionPeriodResult = detectionNonSilentPeriodPassed(SILENCE_END_OF_DATA_TIME);
				if (detectionPeriodResult == 1){
					_foundCarierMarker = false;
					_dataIsValid = true;
				}
				else if (detectionPeriodResult == 0){
					_foundCarierMarker = false;
					_carierPackets = 0;
				}
			}
			//no carier marker was found, but our detection window has enough carier packets, start looking for a marker packet (frequency marker)
			else if (_carierPackets >= requiredCarierValidPackets && !_lookingForCarierMarker)
			{
				// The window length is set in samples and the reference frequency is taken from
				// the newest packet; for example, 25 samples per cycle at 44100 Hz gives 1764 Hz.
				_carierMarkerDetectionWindowCounter = (int)(TOTAL_CARIER_DETECTION_WINDOW_MS/1000 * _sampleRate);
				_carierFrequency = (double)sampleRate / _last_X_Packets.get(_last_X_Packets.size()-1);
				_lookingForCarierMarker = true;
				_foundCarierMarker = false;
			}
			else if (_markerPackets >= requiredMarkerValidPackets || _markerNoiseDetectionStarted)
			{
				_validDataType = AcousticPacketDetectionType.VALID_MARKER;
				if (!_detectingNonSilentPeriod){
					_detectionNonSilentPacketsCounter = 0;
					_markerNoiseDetectionStarted = true;
				}
				
				short detectionPeriodResult = detectionNonSilentPeriodPassed(SILENCE_END_OF_DATA_TIME);
				if (detectionPeriodResult == 1){
					_dataIsValid = true;
				}
				else if (detectionPeriodResult == 0){ // Silence amid detecting the noise.
					// Clearing the history means a new marker run needs four fresh packets first.
					_markerPackets = 0;
					_last_X_Packets.clear();
				}
			}
			// Reported once, on the packet that completes confirmation; that packet then enters
			// the valid queue.
			if (_dataIsValid)
				if (_listener != null)
					if (_handler != null)
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								_listener.onDataValidated(_acousticDevice,_validDataType);
							}
						});
					else
						_listener.onDataValidated(_acousticDevice, _validDataType);
		}
		
		// Silence accounting, both during confirmation and after validation. A packet is silent
		// unless its samples per cycle lie in the wide noise range and its vPTP exceeds 4× the
		// baseline. Silent packets stop being counted in the last 5 s before the length limit
		// (from 41 s for marker data, 20 s for carrier data). The count is cumulative, so 3 s of
		// silent packets in total, not necessarily in a row, sets end of data.
		if (_dataIsValid || _detectingNonSilentPeriod){
			if (!(samplesPerCycle >= MIN_NOISE_SAMPLES_PER_CYCLE && samplesPerCycle <= MAX_NOISE_SAMPLES_PER_CYCLE && vPTP > _minVPTP*MIN_VPTP_RATIO)
					&& _validDataReceived < (((_validDataType == AcousticPacketDetectionType.VALID_CARIER) ? CARDIO_B_RHYTHM_DATA_LENGTH : CARDIO_B_12L_DATA_LENGTH)
					- 5) * sampleRate){ 
				_silentPackets++;
			}
			if (_silentPackets >= MIN_SILENT_PACKETS_THRESHOLD && !_endOfData){
				_endOfData = true;
			}

			// Gender detection runs only for marker data.
			if (_validDataType == AcousticPacketDetectionType.VALID_MARKER)
			{
				tryDetectGenderMarkers();
			}
		}

		if (returnFrequencies){
			freqs = new short[shortFreqs.size()];
			for (int i=0; i<freqs.length; i++)
				freqs[i] = shortFreqs.get(i);
			return freqs;
		}
		else
			return samples;
	}
	
	/**
	 * Advances a confirmation period by one packet. The first call of a period clears
	 * _silentPackets and marks detection as running; analyzePacket then counts silent packets, and
	 * once 0.1 s worth has accumulated (threshold about 2.15, so 3 packets of 2048 at 44100 Hz)
	 * the period is abandoned with 0. Otherwise it returns -1 until the elapsed packets cover
	 * periodSeconds, then 1; for 3 s at that size, the 66th call returns 1. Silence is checked
	 * first, and both final results reset the period state.
	 */
	private short detectionNonSilentPeriodPassed(double periodSeconds){
			short ret = 0;// not passed
			if (_detectionNonSilentPacketsCounter == 0){
				_silentPackets = 0;
				_detectingNonSilentPeriod = true;
			}
			
			double secondsPassed = (double)(_detectionNonSilentPacketsCounter * _samplesPerPackets) / (double)_sampleRate;
			
			if (_silentPackets >= NOISE_DETECTION_AFTER_DETECTION_THRESHOLD){
				_detectionNonSilentPacketsCounter = 0;
				_detectingNonSilentPeriod = false;
				_markerNoiseDetectionStarted = false;
			}
			// Detection period not over yet and no silence so far.
			else if (secondsPassed < periodSeconds){
				_detectionNonSilentPacketsCounter++;
				ret = -1; // don't let through.
			}
			else {
				_detectionNonSilentPacketsCounter = 0;
				_detectingNonSilentPeriod = false;
				_markerNoiseDetectionStarted = false;
				ret = 1; // let through.
			}
			
			return ret;
	}
	
	/**
	 * Per-sample step of the frequency estimator. Between emission points it records sign changes
	 * against _previousFilteredSample, keeping the first crossing's index and amplitudes as well
	 * as the latest crossing's. At an emission point it returns sampleRate × cycles / span. Here
	 * cycles is (crossings−1)/2, and span is the index distance (wrapping across a packet
	 * boundary) plus an interpolation fraction at each end. For example, 9 crossings over 98.5
	 * samples at 44100 Hz give 44100×4/98.5 ≈ 1790, while fewer than two crossings give 0. It then
	 * advances the running index modulo 5120, recomputes the next emission index and clears the
	 * crossing state.
	 */
	private Short calculatePacketFrequencies(double[] allFilteredSamples,int i){

		Short ret = null;
		if (i>=_freqIndex 
				&& ((_samplesPerPackets - i > _samplesToWorkWith)
				|| (_samplesPerPackets - _prevFreqIndex > _samplesToWorkWith)))

		{
			if (_freqZeroCrossings < 1)
				_freqZeroCrossings = 1;
			
			_cyclesPerFreqPacket = (double)(_freqZeroCrossings - 1) / 2;
			if (_firstZeroCrossingSampleEcgIndex > _lastZeroCrossingSampleEcgIndex)
				_samplesPerFreqPacket = _lastZeroCrossingSampleEcgIndex + (_samplesPerPackets - _firstZeroCrossingSampleEcgIndex);
			else 
				_samplesPerFreqPacket = _lastZeroCrossingSampleEcgIndex - _firstZeroCrossingSampleEcgIndex;
			
			// The first stored index is the sample after its crossing and the last stored index is
			// the sample before its crossing. Each end therefore adds the linear-interpolation
			// fraction |A|/(|Apre|+|Apost|) that places the zero point between the two samples.
			double deltaT = Math.abs(_ApostFirst) / (Math.abs(_ApreFirst) + Math.abs(_ApostFirst)) 
					+ Math.abs(_ApreLast) / (Math.abs(_ApreLast) + Math.abs(_ApostLast));
			_samplesPerFreqPacket = _samplesPerFreqPacket + deltaT;
			ret = new Short((short)(_sampleRate * _cyclesPerFreqPacket / _samplesPerFreqPacket));
			
			_previousFreqRunningIndex = _freqRunningIndex;
			_freqRunningIndex++;
			
			_previousFreqRunningIndex = _previousFreqRunningIndex % FREQ_RUNNING_PERIOD;
			_prevFreqIndex = (short)(Math.round(_sampleRate*_previousFreqRunningIndex / ECG_FREQ) % _samplesPerPackets);
			_freqRunningIndex = _freqRunningIndex % FREQ_RUNNING_PERIOD;
			_freqIndex = (short)(Math.round(_sampleRate*_freqRunningIndex / ECG_FREQ) % _samplesPerPackets);
			// Number of samples between consecutive emission points, for example 88 at 44100 Hz,
			// wrapping when the new index is smaller than the previous one.
			if (_prevFreqIndex > _freqIndex)
				_samplesToWorkWith = (_freqIndex + (_samplesPerPackets - _prevFreqIndex));
			else 
				_samplesToWorkWith = (_freqIndex - _prevFreqIndex);
			_freqZeroCrossings = 0;
			_firstZeroCrossingSampleEcgIndex = 0;
			_isFirstFreqZeroCrossing = false;
			_lastZeroCrossingSampleEcgIndex = 0;
		}
		else {
			// Find a zero crossing and store it.
			if (allFilteredSamples[i] * _previousFilteredSample < 0)
			{
				_freqZeroCrossings++;
				// Store the sample index - only for the first crossing (previous sample)
				if (!_isFirstFreqZeroCrossing)
				{
					_isFirstFreqZeroCrossing = true;
					_firstZeroCrossingSampleEcgIndex = i;
					_ApreFirst = _previousFilteredSample;
					_ApostFirst = allFilteredSamples[i];
				}
				// At the first sample of the packet the previous sample is the last one of the previous packet.
				if (i == 0)
					_lastZeroCrossingSampleEcgIndex = _samplesPerPackets - 1;
				else
					_lastZeroCrossingSampleEcgIndex = i - 1;
				_ApreLast = _previousFilteredSample;
				_ApostLast = allFilteredSamples[i];
			}
		}
		return ret;
	}
	/**
	 * Tries to detect the gender markers: within the last 15 packets, all packets must be in the gender range,
	 * 4 packets in a row must differ by less than 1% from each other, and the frequency spread of the
	 * sorted packets must be in the marker range.
	 */
	private void tryDetectGenderMarkers()
	{
		// Starts only at 39 s worth of counted samples (1719900 at 44100 Hz). The last 15 history
		// values are then copied, oldest first.
		if (_validDataReceived >= (CARDIO_B_12L_DATA_LENGTH - CARDIO_B_12L_GENDER_DETECTION_END_OF_DATA_DELTA) *_sampleRate)
		{
			LinkedList<Double> clonedLast15Packets = new LinkedList<Double>();
			boolean freqRangeOk = true;
			boolean Found4SimilarPackets = false;
			for (int i=15; i>0; i--)
				clonedLast15Packets.add(_last_X_Packets.get(_last_X_Packets.size() - i));
			for (int i=0; i<clonedLast15Packets.size(); i++)
			{
				if (clonedLast15Packets.get(i) < GENDER_MIN_SAMPLES_PER_CYCLE || clonedLast15Packets.get(i) > GENDER_MAX_SAMPLES_PER_CYCLE)
				{
					freqRangeOk = false;
					break;
				}
				// The run checked spans five consecutive values, i−4 to i, with each adjacent
				// ratio under 1.01; once found, it is not checked again.
				if (!Found4SimilarPackets && i > 3){
					if (Math.max(clonedLast15Packets.get(i), clonedLast15Packets.get(i-1)) / Math.min(clonedLast15Packets.get(i), clonedLast15Packets.get(i-1)) < 1.01){
						if (Math.max(clonedLast15Packets.get(i-1), clonedLast15Packets.get(i-2)) / Math.min(clonedLast15Packets.get(i-1), clonedLast15Packets.get(i-2)) < 1.01){
							if (Math.max(clonedLast15Packets.get(i-2), clonedLast15Packets.get(i-3)) / Math.min(clonedLast15Packets.get(i-2), clonedLast15Packets.get(i-3)) < 1.01){
								if (Math.max(clonedLast15Packets.get(i-3), clonedLast15Packets.get(i-4)) / Math.min(clonedLast15Packets.get(i-3), clonedLast15Packets.get(i-4)) < 1.01)
									Found4SimilarPackets = true;
							}
						}
					}
				}
			}
			if (freqRangeOk && Found4SimilarPackets)
			{
				// After sorting by samples per cycle, index 0 is the highest frequency and index
				// 14 the lowest. Both the full spread f1−f4 and the inner spread f2−f3 must be
				// 200–350 Hz.
				Collections.sort(clonedLast15Packets);
				double f1 = (double)_sampleRate / clonedLast15Packets.get(0);
				double f2 = (double)_sampleRate / clonedLast15Packets.get(3);
				double f3 = (double)_sampleRate / clonedLast15Packets.get(10);
				double f4 = (double)_sampleRate / clonedLast15Packets.get(14);
				if (f1 - f4 >= MIN_FREQ_DELTA && f1 - f4 <= MAX_FREQ_DELTA) //same values as marker
				{
					if (f2 - f3 >= MIN_FREQ_DELTA && f2 - f3 <= MAX_FREQ_DELTA) //same values as marker
					{
						_genderPacketsCounter++;
					}
				}
			}

			// The flag stays set: 0.5 s worth of steady carrier packets (about 10.8 at 2048/44100)
			// at any point after 39 s allows MALE.
			if (_carierPackets >= GENDER_DETECTION_CARIER_PACKETS_TIME*_sampleRate/_samplesPerPackets)
				_genderDetectionTimeWindowContainsCarier = true;
			// MALE needs the carrier flag and 0.7 s worth of gender packets (16 at 2048/44100).
			// FEMALE needs 2.1 s worth (46) and replaces MALE.
			if (_gender == AcousticDataGender.NOT_DETECTED && _genderDetectionTimeWindowContainsCarier && _genderPacketsCounter >= GENDER_MALE_DETECTION_PACKETS)
				_gender = AcousticDataGender.MALE;
			if (_gender != AcousticDataGender.FEMALE && _genderPacketsCounter >= GENDER_FEMALE_DETECTION_PACKETS)
				_gender = AcousticDataGender.FEMALE;
		}
	}
	
	/**
	 * Applies the FIR filter to the input samples.
	 * @param samples
	 * @return filtered samples, or null if there are fewer samples than filter coefficients
	 */
	public double[] applyFilter(short[] samples)
	{
		double[] filteredSamples = null;
		if (samples.length < _filter.size())
			;
		else
		{
			// Output n is the dot product of samples n..n+F−1, newest first, with coefficients
			// 0..F−1, so the output length is samples.length − F.
			filteredSamples = new double[samples.length - _filter.size()];
			for (int i=_filter.size()-1; i<samples.length-1; i++)
			{
				for (int j=i, k=0; k<_filter.size(); j--, k++)
					filteredSamples[i-_filter.size()+1] += samples[j] * _filter.get(k);					
			}
		}
		
		return filteredSamples;
	}
	
	/**
	 * The packet duration in whole milliseconds divides each detection time: 2048 samples at 44100
	 * Hz is 46 ms, so 1000/46 = 21 and 600/46 = 13. Packets must last at least 1 ms, or the
	 * divisor becomes 0.
	 */
	private int getValidDataCountThreshold(boolean isMarker, int samplesPerPacket, int sampleRateHz)
	{
		int timeBetweenPackets = (int)((double)samplesPerPacket/sampleRateHz * 1000);
		return (isMarker ? TOTAL_MARKER_DETECTION_MS : TOTAL_CARIER_DETECTION_MS) / timeBetweenPackets;
	}
	
	/**
	 * Returns detected ECG data type from acoustic measurement:
	 * VALID_MARKER - marker, 12L ECG data
	 * VALID_CARIER - carier, rhythm / elektrode ECG data
	 * Returns null if no data has been found yet.
	 * @return
	 */
	public AcousticPacketDetectionType getDetectedEcgDataType()
	{
		return !_dataIsValid ? null : _validDataType;
	}
	
	public int getValidSamplesCount()
	{
		// After validation, this includes the five-second pre-roll credit.
		return _validDataReceived;
	}
	
	public double getSilentSeconds()
	{
		// Silent packets so far converted to seconds, for example 64 × 2048 / 44100 ≈ 2.97.
		return (double)(_silentPackets * _samplesPerPackets) / _sampleRate;
	}
	
	public double getMinVPTP()
	{
		return _minVPTP;
	}
}
