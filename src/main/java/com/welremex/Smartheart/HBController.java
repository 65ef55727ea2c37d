/*
 * Drives a Bluetooth ECG recording device over a framed binary protocol. Public commands build
 * frames through sendSerialPacket, usually after a wakeup frame, and write them through
 * BluetoothService. Received chunks arrive through the inherited callbacks and go into
 * analyzeData, which reassembles frames, checks their checksums and dispatches by packet type. ACK
 * and NACK replies set flags that the blocking commands poll. Multi-packet XML and log replies are
 * concatenated, and ECG, pace and calibration frames go to handleEcgPacket, which batches and
 * acknowledges them. Results reach the HBControllerListener through Runnables posted to the
 * supplied Handler.
 */
package com.welremex.Smartheart;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * Receives the BluetoothService callbacks by extending OnBluetoothMessageListener. One instance
 * holds the parse and transfer state of a single device link.
 */
public class HBController extends OnBluetoothMessageListener {

	private static final String TAG = "Smartheart";

	/**
	 * Size of each ECG, pace or calibration batch handed to the listener. handleEcgPacket emits a
	 * batch each time this many new packets have arrived since _lastEcgPacket.
	 */
	private static final short MAX_ECG_DATA_PACKETS = 10;
	/**
	 * Start-of-frame byte: the first byte of every outgoing frame, and the marker analyzeData
	 * resynchronises on when the input is misaligned.
	 */
	private static final byte STX = 'U';

	// Packet Types
	public static final short PACKET_TYPE_NACK = 0;
	public static final short PACKET_TYPE_ACK = 1;
	public static final short PACKET_TYPE_SHUTDOWN_DEVICE = 2;
	public static final short PACKET_TYPE_GET_INI_PACKET = 3;
	public static final short PACKET_TYPE_GET_DEVICE_CONFIG = 4;
	public static final short PACKET_TYPE_SET_DEVICE_CONFIG = 5;
	public static final short PACKET_TYPE_GET_DEVICE_LOG = 6;
	public static final short PACKET_TYPE_CLEAR_DEVICE_LOG = 7;
	public static final short PACKET_TYPE_GET_ECG_DATA = 8;
	public static final short PACKET_TYPE_GET_FORCE_ECG_DATA = 9;
	public static final short PACKET_TYPE_GET_PACE_DATA = 10;
	public static final short PACKET_TYPE_GET_ELECTRODES_STATUS = 11;
	public static final short PACKET_TYPE_ELECTRODES_STATUS = 12;
	public static final short PACKET_TYPE_DEVICE_FIRMWARE_UPDATE = 13;
	public static final short PACKET_TYPE_DEVICE_KEEP_ALIVE = 14;
	public static final short PACKET_TYPE_WRITE_EXT_FLASH = 15;
	public static final short PACKET_TYPE_BOOT_FROM_EXT_FLASH = 16;
	public static final short PACKET_TYPE_ERASE_EXT_FLASH = 17;
	public static final short PACKET_TYPE_STOP_ECG_DATA = 18;
	public static final short PACKET_TYPE_GET_CALIBRATION_ECG_DATA = 19;
	public static final short PACKET_TYPE_SYSTEM_TEST_PACKET = 20;
	public static final short PACKET_TYPE_DISCONNECT_CURRENT_LINK = 21;
	public static final short PACKET_TYPE_VERIFICATION_BUTTON_PRESSED = 22;
	public static final short PACKET_TYPE_HB_ALREADY_SELECTED = 23;
	public static final short PACKET_TYPE_GET_FORCE_ECG_DATA_FOR_QUAILITY_CHECK = 25;
	
	public static final short PACKET_TYPE_SET_TEST_DATA_SIZE = 998;
	public static final short PACKET_TYPE_SET_TEST_DATA_MODE = 996;
	public static final short PACKET_TYPE_GET_TEST_DATA = 997;
	public static final short PACKET_TYPE_TEST_DATA = 999;

	public static final short PACKET_TYPE_GET_ADS1298_REGISTERS = 991;
	public static final short PACKET_TYPE_SET_ADS1298_REGISTERS = 990;
	public static final short PACKET_TYPE_WAKEUP = 900;
	public static final short PACKET_TYPE_SET_PROD_DATA_MODE = 995;
	/**
	 * Shares the value 20 with PACKET_TYPE_SYSTEM_TEST_PACKET, so analyzeData handles any ACK or
	 * NACK naming type 20 as the gender-and-size reply.
	 */
	public static final short PACKET_TYPE_SET_MU_GENDER_AND_SIZE = 20;

	// Debug Packet Props
	public static final short PACKET_TYPE_DEBUG_PACKET_BEGIN = 1000;
	/**
	 * analyzeData treats any received type from BEGIN to END inclusive as a debug reply and stores
	 * its payload Base64-encoded for getDebugPacket.
	 */
	public static final short PACKET_TYPE_DEBUG_PACKET_END = 2000;

	// Responses
	public static final short PACKET_TYPE_ECG_DATA_16_BIT = 100;
	/**
	 * handleEcgPacket decodes response types digit by digit: the hundreds digit times 100 selects
	 * one of these families and the units digit names the channel. For example, 213 is a 24-bit
	 * ECG frame for channel 3.
	 */
	public static final short PACKET_TYPE_ECG_DATA_24_BIT = 200;
	public static final short PACKET_TYPE_PACE_DATA = 300;
	public static final short PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT = 400;
	public static final short PACKET_TYPE_CALIBRATION_ECG_DATA_24_BIT = 500;

	public static final int STATE_DO_NOTHING = 0;
	public static final int STATE_SEND_ACK = 1;
	public static final int STATE_SEND_NACK = 2;
	public static final int STATE_SEND_ECG_DATA_ACK = 3;
	public static final int STATE_SEND_XML_ACK = 4;
	public static final int STATE_SEND_XML_NACK = 5;

	/**
	 * Timeouts in milliseconds for the polling loops. Each loop adds its fixed sleep step to a
	 * counter rather than reading a clock, so the real wait is at least this long.
	 */
	private static final int GOT_FIRMWARE_ACK_TIMEOUT = 1000;
	private static final int GOT_DEVICE_CONFIG_TIMEOUT = 1000;
	private static final int GOT_DEVICE_CONFIG_ACK_TIMEOUT = 1000;
	private static final int GOT_DEVICE_LOG_TIMEOUT = 30000;
	private static final int GET_DEBUG_PACKET_TIMEOUT = 1000;

	/**
	 * Received bytes not yet consumed as a whole frame. analyzeData appends to the tail and cuts
	 * frames from the front; null means empty, which is what resetGlobals leaves.
	 */
	private byte[] _accumData = new byte[0];
	private byte[] _arrHybridLogData = new byte[0];
	/**
	 * Header of the frame being parsed. handleEcgPacket reads this field instead of taking a
	 * parameter, so it must still describe the frame passed in.
	 */
	private HybridHeader _hbHeader = null;

	/**
	 * Index, type and (for data frames) raw index bytes of the last frame to acknowledge. sendACK,
	 * sendNACK and sendACKWithRetry build their replies from these three fields.
	 */
	private int _lastPacketIndex; // for ack
	private byte[] _lastEcgPacketIndexBytes; // for ack
	private int _lastPacketType; // for ack
	/**
	 * PacketsToFollow of the last accepted XML frame. Zero means no multi-packet XML reply is in
	 * progress.
	 */
	private int _xmlPacketsToFollow; // For hybrid data. DATA: keep tracking
	// packet indexes eg. To check for missing
	// packet so we send ACK=1 or NACK=0
	private byte[] _arrHybridXmlData; // For hybrid data. DATA: contain all data
	// received
	private String _xmlConfigPacket = null;
	private String _xmlInitPacket = null;

	/**
	 * Latest PacketsToFollow for each channel digit 0 to 8. isTxFinished reports the end of a
	 * transfer once every slot is zero.
	 */
	private int[] _arrProgressData = new int[9];
	/**
	 * Received data frames, kept whole with header and checksum, in arrival order. _lastEcgPacket
	 * marks how many of them were already handed to the listener.
	 */
	private ArrayList<byte[]> _arrHybridOutputDataEcg = new ArrayList(); // poteintially change into byte[][]
	private ArrayList<byte[]> _arrHybridOutputDataLog = new ArrayList(); // poteintially change into byte[][]
	private ArrayList<byte[]> _arrHybridOutputDataPace = new ArrayList(); // poteintially change into byte[][]
	private ArrayList<byte[]> _arrHybridOutputDataCalibration = new ArrayList(); // poteintially change into byte[][]
	private short _maxChannelTime = 0;

	/**
	 * Number of frames of the current transfer already delivered in batches. The ECG, pace and
	 * calibration paths share it, and initEcgBuffer resets it.
	 */
	private int _lastEcgPacket = 0;

	private final byte SAMPLING_RATE_250 = 1;
	private final byte SAMPLING_RATE_500 = 2;
	private byte _selectedSamplingRate = SAMPLING_RATE_500;

	private final byte PACE_SAMPLING_RATE_20_KHZ = 1;
	private final byte PACE_SAMPLING_RATE_25_KHZ = 2;
	private int _intPaceDataTime = 1;
	private int _intPaceSamplingRate = PACE_SAMPLING_RATE_20_KHZ;

	private final byte SAMPLING_MODE_500 = 1;

	private HBControllerListener _listener = null;
	private Handler _handler = null;
	private Context _ctx = null;
	private boolean _isConnected = false;
	/**
	 * Arrival time of the last received chunk. sendACKWithRetry stops resending once fresh data
	 * shows the device has moved on.
	 */
	private Date _lastBtDataTime = null;

	private BluetoothService _btService;

	public boolean isConnected() {
		return _isConnected;
	}

	public HBControllerListener getOnMessageReceivedeListener() {
		return _listener;
	}

	public void setOnMessageReceivedeListener(HBControllerListener listener) {
		this._listener = listener;
	}

	/**
	 * A Handler is required because every listener callback is posted through it. A null listener
	 * is replaced by a plain HBControllerListener, so later calls need no null check. The
	 * BluetoothService receives this object as its callback target.
	 */
	public HBController(Context ctx, HBControllerListener listener,
			Handler handler) throws Exception {
		if (handler == null) {
			throw new Exception("Handler must be provided");
		}

		_handler = handler;
		_listener = listener;

		if (_listener == null) {
			_listener = new HBControllerListener();
		}

		_btService = new BluetoothService(ctx, this);
		_ctx = ctx;

	}

	/**
	 * Clears the connected flag before listening. Only onConnect with MESSAGE_BLUETOOTH_CONNECTED
	 * sets it back to true.
	 */
	public void listen() {
		_isConnected = false;
		_btService.listen();
	}

	public void stopListen() {
		_btService.stop();
	}
	public void disconnect() {
		_btService.stop();
	}

	/**
	 * Like most commands, sends a wakeup frame and waits 500 ms before the command itself. No
	 * reply is awaited.
	 */
	public void clearDeviceLog() {
		wakeupDevice();
		sendSerialPacket(PACKET_TYPE_CLEAR_DEVICE_LOG, (short) 0, (short) 0,
				null);

	}

	private ArrayList<byte[]> _deviceLogPackets = null;

	private String _debugPacketString = null;

	/**
	 * Blocks until a debug reply arrives or the loop ends; because the condition uses <=, it
	 * sleeps up to six 200 ms steps. Returns the payload Base64-encoded, or null on timeout. The
	 * field is cleared first so a reply from an earlier call is not returned.
	 */
	public String getDebugPacket(byte[] debugPacketData) {
		int waited = 0;
		_debugPacketString = null;
		wakeupDevice();
		sendSerialPacket(PACKET_TYPE_DEBUG_PACKET_BEGIN, (short) 0, (short) 0,
				debugPacketData);
		while (_debugPacketString == null && waited <= GET_DEBUG_PACKET_TIMEOUT) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}
			waited += 200;
		}
		return _debugPacketString;

	}

	/**
	 * Keeps only the paired devices whose name contains the literal in the filter below, in the
	 * order getPairedDevices returns them.
	 */
	public ArrayList<BluetoothDevice> getPairedSmarthearts() {
		BluetoothDevice[] pairedDevices = _btService.getPairedDevices();
		ArrayList<BluetoothDevice> retSmarthearts = new ArrayList();
		for (int i = 0; i < pairedDevices.length; i++) {
			if (pairedDevices[i].getName().contains("Smartheart")) {
				retSmarthearts.add(pairedDevices[i]);
			}
		}
		return retSmarthearts;

	}

	/**
	 * Blocks up to 30 s for the whole multi-packet log and returns the received frames whole, or
	 * null on timeout. The result is assigned by a Runnable posted to the handler, so this must be
	 * called on a different thread; otherwise the poll can only time out.
	 */
	public ArrayList<byte[]> getDeviceLog() {
		int waited = 0;
		// Clearing first keeps frames of an earlier log out of this result.
		_arrHybridOutputDataLog.clear();
		wakeupDevice();
		_deviceLogPackets = null;
		sendSerialPacket(PACKET_TYPE_GET_DEVICE_LOG, (short) 0, (short) 0, null);
		while (_deviceLogPackets == null && waited < GOT_DEVICE_LOG_TIMEOUT) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}
			waited += 200;
		}

		return _deviceLogPackets;

	}

	/**
	 * With a null argument, requests 3 s of pace data at the 25 kHz rate code. Reply frames pass
	 * through handleEcgPacket and reach onPaceDataReceived in batches.
	 */
	public void getPaceData(byte[] arrGetPace) {
		if (arrGetPace == null) {
			HybridSetPaceData myHybridSetPaceData = new HybridSetPaceData();
			myHybridSetPaceData.PaceDataTime = 3;
			myHybridSetPaceData.SamplingRate = PACE_SAMPLING_RATE_25_KHZ; // 1 -
			// 20KHz,
			// 2 -
			// 25KHz
			arrGetPace = myHybridSetPaceData.serialize();
		}

		// Empties the frame lists and progress before requesting, so batch counting for this
		// transfer starts at zero.
		initEcgBuffer();
		wakeupDevice();
		sendSerialPacket(PACKET_TYPE_GET_PACE_DATA, (short) 0, (short) 0,
				arrGetPace);
	}

	/**
	 * Asynchronous. The device's ACK or NACK triggers onGetEcgCommandReceived, and the data later
	 * arrives in batches through onEcgDataReceived. force selects the forced request type.
	 */
	public void getECG(boolean force, HybridSetEcgTime ecgTimeParam) {
		byte[] arrParam;

		Log.d(TAG, "GET ECG");
		arrParam = createGetEcgData(ecgTimeParam);
		wakeupDevice();
		sendSerialPacket(force ? PACKET_TYPE_GET_FORCE_ECG_DATA
				: PACKET_TYPE_GET_ECG_DATA, (short) 0, (short) 0, arrParam);
	}
	
	/**
	 * Quality-check state. While the flag is set, handleEcgPacket forwards each ECG frame on its
	 * own instead of batching. The device's ACK sets the flag, and the handler thread clears it
	 * when the received count reaches the expected count.
	 */
	private boolean _gettingEcgDataForQualityCheck = false;
	private int _receivedQuailityCheckPackets = 0;
	private int _expectedQualityCheckPackets = 0;
	public void getQualityCheckData(HybridSetEcgTime ecgTimeParam) {
		Log.d(TAG, "GET QUAILITY CHECK DATA");
		byte[] arrParam = createGetEcgData(ecgTimeParam);
		// The expected count comes from the request itself, so the last frame can be recognised by
		// counting.
		_expectedQualityCheckPackets = ecgTimeParam.getTotalPackets();
		wakeupDevice();
		sendSerialPacket(PACKET_TYPE_GET_FORCE_ECG_DATA_FOR_QUAILITY_CHECK, (short) 0, (short) 0,
				arrParam);
	}

	/**
	 * createGetEcgData has already reset the buffers; this second initEcgBuffer call repeats that
	 * after the wakeup delay.
	 */
	public void getCalibration(HybridSetEcgTime ecgTimeParam) {
		byte[] arrParam = createGetEcgData(ecgTimeParam);

		wakeupDevice();

		initEcgBuffer();
		sendSerialPacket(PACKET_TYPE_GET_CALIBRATION_ECG_DATA, (short) 0,
				(short) 0, arrParam);

	}

	/**
	 * Blocks the caller for 500 ms after the wakeup frame, giving the device time before the real
	 * command. An interrupt only shortens the wait.
	 */
	private void wakeupDevice() {
		sendSerialPacket(PACKET_TYPE_WAKEUP, (short) 0, (short) 0, null);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Builds the per-channel time payload and records the longest channel time. It also resets the
	 * receive buffers, so calling it during a transfer discards the frames received so far.
	 */
	public byte[] createGetEcgData(HybridSetEcgTime ecgTimeParam) {
		HybridSetEcgTime myHybridSetEcgTime = null;
		if (ecgTimeParam != null) {
			myHybridSetEcgTime = ecgTimeParam;
		} else {
			myHybridSetEcgTime = new HybridSetEcgTime();
			myHybridSetEcgTime.Channel1Time = 5;
			myHybridSetEcgTime.Channel2Time = 5;
			myHybridSetEcgTime.Channel3Time = 14;
			myHybridSetEcgTime.Channel4Time = 5;
			myHybridSetEcgTime.Channel5Time = 5;
			myHybridSetEcgTime.Channel6Time = 5;
			myHybridSetEcgTime.Channel7Time = 5;
			myHybridSetEcgTime.Channel8Time = 5;
			myHybridSetEcgTime.SamplingRate = SAMPLING_RATE_500;
		}
		// Takes the maximum over the eight channel times. With the defaults (5, 5, 14, 5, 5, 5, 5,
		// 5) this leaves 14.
		_maxChannelTime = 0;
		if (myHybridSetEcgTime.Channel1Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel1Time;
		}
		if (myHybridSetEcgTime.Channel2Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel2Time;
		}
		if (myHybridSetEcgTime.Channel3Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel3Time;
		}
		if (myHybridSetEcgTime.Channel4Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel4Time;
		}
		if (myHybridSetEcgTime.Channel5Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel5Time;
		}
		if (myHybridSetEcgTime.Channel6Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel6Time;
		}
		if (myHybridSetEcgTime.Channel7Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel7Time;
		}
		if (myHybridSetEcgTime.Channel8Time > _maxChannelTime) {
			_maxChannelTime = myHybridSetEcgTime.Channel8Time;
		}
		initEcgBuffer();

		return myHybridSetEcgTime.serialize();
	}

	/**
	 * Sends the phone's local time as the payload. analyzeData assembles the XML reply and
	 * delivers it through onGetInitPacketDone.
	 */
	public void getDeviceInitPacket() {
		publishMessage("Getting Init Packet...");

		// Create current Date
		long localTimeMillis = new Date().getTime()
				+ Calendar.getInstance().get(Calendar.ZONE_OFFSET)
				+ Calendar.getInstance().get(Calendar.DST_OFFSET);
		// Adds the zone and daylight offsets to epoch milliseconds, then truncates to seconds. For
		// example, in a zone two hours ahead with no DST, 7,200,000 ms (7,200 s) are added.
		int realTimeClock = (int) (localTimeMillis / 1000);
		byte[] arrRealTimeClock = Utils.toByteArrayLittleEndian(realTimeClock);

		wakeupDevice();

		sendSerialPacket(PACKET_TYPE_GET_INI_PACKET, (short) 0, (short) 0,
				arrRealTimeClock);
	}

	/**
	 * Blocks about 1 s for the full XML config reply and returns null on timeout. analyzeData
	 * assigns the field directly on the receiving thread when the last frame arrives, which ends
	 * this wait.
	 */
	public String getDeviceConfig() {
		wakeupDevice();
		_xmlConfigPacket = null;
		int waited = 0;
		sendSerialPacket(PACKET_TYPE_GET_DEVICE_CONFIG, (short) 0, (short) 0,
				null);

		while (_xmlConfigPacket == null && waited < GOT_DEVICE_CONFIG_TIMEOUT) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}
			waited += 200;
		}

		return _xmlConfigPacket;
	}

	/**
	 * The reply comes back as an ELECTRODES_STATUS frame, which analyzeElectrodeStatus decodes.
	 */
	public void getElectrodesStatus() {
		publishMessage("Getting Electrodes Status...");
		wakeupDevice();
		sendSerialPacket(PACKET_TYPE_GET_ELECTRODES_STATUS, (short) 0,
				(short) 0, null);
	}

	/**
	 * analyzeData sets this on an ACK for WRITE_EXT_FLASH or ERASE_EXT_FLASH; sendFirmwarePacket
	 * polls it.
	 */
	private boolean _gotFirmwareAck = false;

	/**
	 * Writes an already framed packet as is, bypassing sendSerialPacket, then waits up to 1 s for
	 * its ACK in 50 ms steps, for at most five tries. On success it posts the progress callback
	 * with the given index and total; after five timeouts it returns false. Only packet index 0 is
	 * preceded by a wakeup.
	 */
	public boolean sendFirmwarePacket(byte[] arrHybridPacket,
			final int packetIndex, final int totalPackets) {
		int waited = 0;
		boolean ret = false;
		int errorCount = 0;

		// Wake up with FIRWMARE UPDATE
		if (packetIndex == 0) {
			wakeupDevice();
		}

		do {
			// Cleared before each write, so the wait ends only when an ACK arrives after this
			// write.
			_gotFirmwareAck = false;
			_btService.write(arrHybridPacket);
			waited = 0;
			while (!_gotFirmwareAck && waited < GOT_FIRMWARE_ACK_TIMEOUT) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}

				waited += 50;
			}
			if (_gotFirmwareAck) {
				_handler.post(new Runnable() { // Update the progress on UI
							// thread
							@Override
							public void run() {
								_listener.onFirmwareUpdateProgress(packetIndex,
										totalPackets);
							}
						});

				ret = true;
				break;
			} else {
				errorCount++;
			}

		} while (errorCount < 5);

		return ret;

	}

	private boolean _gotRebootFromFlashAck = false;

	/**
	 * Starts the retry count at zero, which allows up to four attempts in all.
	 */
	public boolean rebootFromFlash() {
		return rebootFromFlash((short) 0);
	}

	/**
	 * Each attempt wakes the device, sends the boot command and polls 1 s for its ACK. On timeout
	 * it calls itself with tries+1 while tries is below 3, so tries runs 0, 1, 2, 3.
	 */
	public boolean rebootFromFlash(short tries) {
		boolean ret = false;
		int waited = 0;

		_gotRebootFromFlashAck = false;
		Log.d(TAG, "REBOOT FROM FLASH NO. " + tries);
		wakeupDevice();

		sendSerialPacket(PACKET_TYPE_BOOT_FROM_EXT_FLASH, (short) 0, (short) 0,
				null);

		while (!_gotRebootFromFlashAck && waited < 1000) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}

			waited += 200;

		}
		if (_gotRebootFromFlashAck) {
			ret = true;
		} else {
			// If did not get ACK, try again.
			if (tries < 3) {
				tries++;
				ret = rebootFromFlash(tries);

			}
		}
		return ret;
	}

	/**
	 * Sends the XML one CRLF-separated line per frame, each with its index and the count of lines
	 * still to come, and waits up to 1 s for each ACK. A line that times out is resent. Five
	 * failures in a row return false, and any success resets that count. For example, three lines
	 * go out as (index 0, follow 2), (1, 1), (2, 0).
	 */
	public boolean updateConfigData(String xmlData) {
		boolean ret = true;
		int waited = 0;
		int errorCount = 0;

		// Split data into packets.
		String[] arrStrPackets = xmlData.split("\r\n");

		// Counts down to zero on the last line; the loop ends when it drops below zero after the
		// last ACK.
		short packetsToFollow = (short) (arrStrPackets.length - 1);
		short currentPacketIndex = 0;

		wakeupDevice();

		while (packetsToFollow >= 0) {
			String tmpPacket = arrStrPackets[currentPacketIndex];
			// Rewrites a self-closing tag as an open-close pair. "<Name/>" keeps the text between
			// the first character and "/>", then becomes "<Name></Name>". A line starting with
			// "/>" is left unchanged.
			int selfClosingTag = tmpPacket.indexOf("/>");
			if (selfClosingTag > 0) {
				String tmpTag = tmpPacket.substring(1, selfClosingTag);
				tmpPacket = "<" + tmpTag + "></" + tmpTag + ">";
			}
			// CRLF is appended again because split removed it from every line.
			byte[] arrTmpPacket = EncodingUtils.getAsciiBytes(tmpPacket
					+ "\r\n");

			// Cleared before sending, so the wait below ends only on this line's ACK.
			_gotDeviceConfigAck = false;
			sendSerialPacket(PACKET_TYPE_SET_DEVICE_CONFIG,
					currentPacketIndex, packetsToFollow, arrTmpPacket);

			waited = 0;
			while (!_gotDeviceConfigAck
					&& waited < GOT_DEVICE_CONFIG_ACK_TIMEOUT) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}

				waited += 200;
			}
			if (_gotDeviceConfigAck) {
				packetsToFollow--;
				currentPacketIndex++;
				errorCount = 0;
			} else if (++errorCount >= 5) {
				return false;
			}
		}

		waited = 0;
		// Wait a second to see if we get ack
		while (!_gotDeviceConfigAck && waited < GOT_DEVICE_CONFIG_ACK_TIMEOUT) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}

			waited += 200;
		}

		if (!_gotDeviceConfigAck) {
			ret = false;
		}
		return ret;
	}

	/**
	 * analyzeData sets this on an ACK for SET_DEVICE_CONFIG; updateConfigData polls it.
	 */
	private boolean _gotDeviceConfigAck = false;

	/**
	 * Only the disabled case is reported, using the same problem flags that onConnect uses for
	 * MESSAGE_BLUETOOTH_DISABLED.
	 */
	@Override
	protected void onBluetoothEnabledStatus(boolean isEnabled) {
		if (isEnabled == false && _listener != null) {
			_handler.post(new Runnable() { // Update the progress on UI thread
						@Override
						public void run() {
							_listener.onConnetionProbelm(false, true);
						}
					});

		}

	}

	/**
	 * A missing adapter is routed through onConnect, so it is reported the same way as a
	 * connect-time failure.
	 */
	@Override
	protected void onBluetoothAdapterExistsStatus(boolean isExists) {
		if (!isExists)
			onConnect(MESSAGE_BLUETOOTH_NO_ADAPTER);
	}

	/**
	 * Clears the per-link receive state after posting the callback, so a new connection starts
	 * with empty buffers.
	 */
	@Override
	protected void onDisconnect() {
		_isConnected = false;
		if (_listener != null) {
			_handler.post(new Runnable() { // Update the progress on UI thread
						@Override
						public void run() {
							_listener.onDisconnected();
						}
					});

		}

		resetGlobals();
	}

	/**
	 * Nulls the accumulation buffers instead of emptying them; analyzeData and the log and XML
	 * paths treat null as empty. The debug result and the ACK flags are not touched here.
	 */
	private void resetGlobals() {
		_accumData = null;
		_arrHybridLogData = null;
		_hbHeader = null;
		_lastPacketIndex = 0; // for ack
		_lastEcgPacketIndexBytes = null;
		_lastPacketType = 0; // for ack
		_lastEcgPacket = 0;
		_xmlPacketsToFollow = 0; // For hybrid data. DATA: keep tracking packet
		// indexes eg. To check for missing packet so we
		// send ACK=1 or NACK=0
		_arrHybridXmlData = null; // For hybrid data. DATA: contain all data
		// received
		_xmlConfigPacket = null;
		_xmlInitPacket = null;

		_arrProgressData = new int[9];
		_arrHybridOutputDataEcg = new ArrayList();
		_arrHybridOutputDataLog = new ArrayList();
		_arrHybridOutputDataPace = new ArrayList();
		_arrHybridOutputDataCalibration = new ArrayList();
		_maxChannelTime = 0;

	}

	/**
	 * Maps service connection events onto listener callbacks. Any other message type is ignored.
	 */
	@Override
	protected void onConnect(int messageType) {
		switch (messageType) {
		case MESSAGE_BLUETOOTH_NO_ADAPTER:
			if (_listener != null) {
				_handler.post(new Runnable() { // Update the progress on UI
					// thread
					@Override
					public void run() {
						_listener.onConnetionProbelm(true, false);
					}
				});

			}
			break;
		case MESSAGE_BLUETOOTH_DISABLED:
			if (_listener != null) {
				_handler.post(new Runnable() { // Update the progress on UI
					// thread
					@Override
					public void run() {
						_listener.onConnetionProbelm(false, true);
					}
				});

			}
			break;
		case MESSAGE_BLUETOOTH_CONNECTED:
			_isConnected = true;
			if (_listener != null) {
				_handler.post(new Runnable() { // Update the progress on UI
					// thread
					@Override
					public void run() {
						_listener.onConnected();
					}
				});

			}
			break;
		}
	}

	@Override
	protected void onMessageReceived(byte[] data) {
		// Recorded before parsing, so sendACKWithRetry treats this chunk as fresh data.
		_lastBtDataTime = new Date();
		analyzeData(data);
	}

	/**
	 * Echoes every written frame to the listener as text from Utils.bytesToString, framed by line
	 * breaks.
	 */
	@Override
	protected void onMessageWritten(byte[] data) {
		publishMessage("\n\r" + Utils.bytesToString(data, true) + "\n\r");
	}

	@Override
	protected void onOtherMessage(String msg) {
		publishMessage(msg);

	}

	/**
	 * Appends the chunk to _accumData and parses as many complete frames as it holds. A frame is
	 * the header, DataLen minus 12 payload bytes, and one checksum byte. Leftover bytes wait for
	 * the next call. A data frame ends the loop once it is handled, so any frame behind it waits
	 * for the next chunk. Always returns an empty string.
	 */
	private String analyzeData(byte[] arrData) {

		// Grows the buffer by copying the old content into a larger array; the new chunk is then
		// copied into the tail.
		if (_accumData == null) {
			_accumData = new byte[arrData.length];
		} else {
			byte[] tmpBuffer = new byte[_accumData.length + arrData.length];
			System.arraycopy(_accumData, 0, tmpBuffer, 0, _accumData.length);
			_accumData = tmpBuffer;
		}
		System.arraycopy(arrData, 0, _accumData, _accumData.length
				- arrData.length, arrData.length);

		if (_hbHeader == null) {
			_hbHeader = new HybridHeader();
		}

		while (_accumData != null) {
			/** Check if first char is START CHARACTER ('U') TODO Handle **/
			if (_accumData.length > HybridHeader.HYBRID_PACKET_HEADER_SIZE && _accumData[0] != STX) {
				// When the buffer does not start with STX, everything before the first STX is
				// dropped. If there is no STX at all, the buffer stays as is and the header check
				// below answers with a NACK.
				for (int i = 0; i < _accumData.length; i++) {
					if (_accumData[i] == STX) {
						byte[] tmpAcc = new byte[_accumData.length - i];
						System.arraycopy(_accumData, i, tmpAcc, 0,
								_accumData.length - i);
						_accumData = tmpAcc;
						break;
					}
				}
			}

			// Parsing needs more than a header's worth of bytes; otherwise the loop waits for more
			// data.
			if (_accumData.length > HybridHeader.HYBRID_PACKET_HEADER_SIZE) {
				_hbHeader = HybridHeader.Deserialize(_accumData);
			} else {
				break;
			}

			// Send back NACK if wrong header.
			if (_hbHeader.STX != STX) {
				// Breaks without consuming bytes, so the same data is checked again when the next
				// chunk arrives.
				sendNACK();
				break;
			}

			// DataLen counts the 12 header bytes after the DataLen field plus the payload,
			// matching how sendSerialPacket fills it. For example, DataLen 14 means 2 payload
			// bytes.
			int actualDataSize = _hbHeader.DataLen - 12;
			// Incomplete frame: keep the bytes and wait for the next chunk.
			if (_accumData.length < actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1) {
				break;
			}

			if (_hbHeader.PacketType == 120) {
				Log.v(TAG,
						"ECG PACKET BYTES: "
								+ Utils.bytesToString(_accumData, true));
			}

			if ((_hbHeader.PacketType >= 100) && (_hbHeader.PacketType <= 899)) {
				String msg = "HybridHeader Received; PacketType="
						+ _hbHeader.PacketType + "; TransmissionId="
						+ _hbHeader.EcgTransmissionID + "; PacketIndex="
						+ _hbHeader.EcgPacketIndex + "; PacketsToFollow="
						+ _hbHeader.PacketsToFollow + "; HybridAccumDataLen="
						+ _accumData.length;

			} else {
				String msg = "HybridHeader Received; PacketType="
						+ _hbHeader.PacketType + "; PacketIndex="
						+ _hbHeader.PacketIndex + "; PacketsToFollow="
						+ _hbHeader.PacketsToFollow + "; HybridAccumDataLen="
						+ _accumData.length;
			}

			byte[] arrHybridPacketData;

			if (_accumData.length >= actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1) {
				// Copies one whole frame out and keeps any remainder for the next pass. A null
				// buffer ends the loop.
				arrHybridPacketData = new byte[actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1];
				System.arraycopy(_accumData, 0, arrHybridPacketData, 0,
						actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1);

				if (_accumData.length - (actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1) > 0) {
					byte[] tmpAcc = new byte[_accumData.length
							- (actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1)];
					System.arraycopy(_accumData, actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1,
							tmpAcc, 0, _accumData.length
									- (actualDataSize + HybridHeader.HYBRID_PACKET_HEADER_SIZE + 1));
					_accumData = tmpAcc;
				} else {
					_accumData = null;
				}
			} else {
				arrHybridPacketData = _accumData;
			}
			// Calc Checksum of package! Must equal to the last byte of packet.
			byte bCheckSum = this.calcCheckSum(arrHybridPacketData, 2, 1);
			// The checksum covers index 2 up to but not including the last byte, as in
			// sendSerialPacket. A failing frame has already been removed from the buffer, so only
			// the NACK and the error message follow.
			if (bCheckSum != arrHybridPacketData[arrHybridPacketData.length - 1]) {
				sendNACK();
				publishMessage("ERROR| CHECKSUM FAILED!");
				break;
			}

			// ECG / pace / calibration data; stop analyzing after it
			if (_hbHeader.PacketType >= 100 && _hbHeader.PacketType < 899) {
				// Types 100 to 898 are data frames, and handleEcgPacket acknowledges them itself.
				handleEcgPacket(actualDataSize, arrHybridPacketData,
						_hbHeader.EcgTransmissionID);
				break;
			}

			switch (_hbHeader.PacketType) {
			// *****************************************
			// *******************ACK/NACK**************
			// *****************************************
			case PACKET_TYPE_NACK:
			// ACK and NACK both carry the type of the frame they answer in bytes 16 and 17. Most
			// cases act only on ACK.
			case PACKET_TYPE_ACK:
				byte[] tmpArrPacketInt = new byte[2];
				tmpArrPacketInt[0] = arrHybridPacketData[16];
				tmpArrPacketInt[1] = arrHybridPacketData[17];
				short originalPacketType = Utils.ToShort(tmpArrPacketInt);

				// Analyze ACK/NACK
				switch (originalPacketType) {
				case PACKET_TYPE_SET_DEVICE_CONFIG:
					if (_hbHeader.PacketType == PACKET_TYPE_ACK) {
						_gotDeviceConfigAck = true;
					}
					break;

				case PACKET_TYPE_BOOT_FROM_EXT_FLASH:
					if (_hbHeader.PacketType == PACKET_TYPE_ACK) {
						Log.d(TAG, "REBOOT FROM FLASH ACK!");
						_gotRebootFromFlashAck = true;
					}
					break;

				case PACKET_TYPE_WRITE_EXT_FLASH:
				case PACKET_TYPE_ERASE_EXT_FLASH:
					if (_hbHeader.PacketType == PACKET_TYPE_ACK) {
						_gotFirmwareAck = true;
					}
					break;
				case PACKET_TYPE_GET_FORCE_ECG_DATA:
				case PACKET_TYPE_GET_ECG_DATA:
					// Called directly rather than posted, so it runs on the thread that delivered
					// the data, and for a NACK as well as an ACK.
					_listener.onGetEcgCommandReceived();
					break;
				// Quality-check mode starts only on ACK. The received count is reset so the last
				// frame can be matched against the expected count.
				case PACKET_TYPE_GET_FORCE_ECG_DATA_FOR_QUAILITY_CHECK:
					if(_hbHeader.PacketType == PACKET_TYPE_ACK){
						_gettingEcgDataForQualityCheck = true;
						_receivedQuailityCheckPackets = 0;
						_listener.onGetQualityCheckCommandReceived();
					}
					break;
				case PACKET_TYPE_SET_MU_GENDER_AND_SIZE:
					_listener.onSetMuGenderAndSize(_hbHeader.PacketType == PACKET_TYPE_ACK);
					break;
				case PACKET_TYPE_DISCONNECT_CURRENT_LINK:
					_listener.onRejectionReceived();
					break;
				default:
					String msg = "Received "
							+ (_hbHeader.PacketType == PACKET_TYPE_ACK ? "ACK " : "NACK ")
							+ "on Packet Type " + originalPacketType;
					publishMessage(msg);
					break;
				}

				break;

			// *****************************************
			// *******************HYBRID****************
			// *****************************************
			case PACKET_TYPE_GET_INI_PACKET:
			// INI and config replies share one reassembly: payloads are appended to
			// _arrHybridXmlData, and PacketsToFollow must drop by exactly one each time. For
			// example, frames with 2, 1, 0 to follow pass every check and leave the tracker at 0,
			// so an ACK is sent.
			case PACKET_TYPE_GET_DEVICE_CONFIG:

				_lastPacketIndex = _hbHeader.PacketIndex;
				_lastPacketType = _hbHeader.PacketType;

				// If it's the first packet - take PacketsToFollow. Otherwise
				// check.
				if (_xmlPacketsToFollow == 0 && _hbHeader.PacketsToFollow >= 0) // First

				{
					// The first frame sets the tracker. A single-frame reply with 0 to follow
					// leaves it at 0 and is accepted.
					_xmlPacketsToFollow = _hbHeader.PacketsToFollow;
				} else if (_hbHeader.PacketsToFollow == _xmlPacketsToFollow - 1) {
					_xmlPacketsToFollow = _hbHeader.PacketsToFollow;
				} else {
					// On a gap the tracker keeps its old value. It then stays non-zero through the
					// final frame, so a NACK is sent.
					publishMessage("ERROR| MISSING PACKET DETECTED! (Current Packet:"
							+ _hbHeader.PacketsToFollow
							+ " Missing Packet: "
							+ (_xmlPacketsToFollow - 1) + ")");
				}

				if (_arrHybridXmlData == null) {
					_arrHybridXmlData = new byte[actualDataSize];
				} else {
					byte[] tmpBuffer = new byte[_arrHybridXmlData.length
							+ actualDataSize];
					System.arraycopy(_arrHybridXmlData, 0, tmpBuffer, 0,
							_arrHybridXmlData.length);
					_arrHybridXmlData = tmpBuffer;
				}
				System.arraycopy(arrHybridPacketData, HybridHeader.HYBRID_PACKET_HEADER_SIZE, _arrHybridXmlData,
						_arrHybridXmlData.length - actualDataSize,
						actualDataSize);

				// If end of transmission - render response.
				if (_hbHeader.PacketsToFollow == 0) {
					// The payload bytes are decoded with the platform default charset.
					String xmlData = new String(_arrHybridXmlData);
					if (_hbHeader.PacketType == PACKET_TYPE_GET_DEVICE_CONFIG) {
						_xmlConfigPacket = xmlData;
					} else if (_hbHeader.PacketType == PACKET_TYPE_GET_INI_PACKET) {
						_xmlInitPacket = xmlData;
					}

					// If all packets arrived, send ACK!!!
					if (_xmlPacketsToFollow == 0) {
						sendACK();
					} else {
						sendNACK(); // TODO - NACK Loop?
					}

					// PublishMessage
					Runnable run = null;
					if (_hbHeader.PacketType == PACKET_TYPE_GET_DEVICE_CONFIG) {
						run = new Runnable() {
							@Override
							public void run() {
								_listener.onGetDeviceConfigDone(_xmlConfigPacket);
							}
						};
					} else if (_hbHeader.PacketType == PACKET_TYPE_GET_INI_PACKET) {
						run = new Runnable() {
							@Override
							public void run() {
								_listener.onGetInitPacketDone(_xmlInitPacket);
							}
						};
					}
					// The field was assigned before posting, so the callback delivers this reply's
					// XML.
					_handler.post(run);

					// Do final cleanups
					_xmlPacketsToFollow = 0;
					// Reset so the next XML reply starts fresh.
					_arrHybridXmlData = null;
				}

				break;
			// Log frames are collected whole in _arrHybridOutputDataLog and their payloads are
			// concatenated in _arrHybridLogData. Each frame is ACKed with retries, and the last
			// one (0 to follow) publishes a copy of the list for getDeviceLog.
			case PACKET_TYPE_GET_DEVICE_LOG:

				_lastPacketIndex = _hbHeader.PacketIndex;
				// Null makes the ACK carry _lastPacketIndex in its index field instead of ECG
				// index bytes.
				_lastEcgPacketIndexBytes = null; // the ACK carries _lastPacketIndex
				_lastPacketType = _hbHeader.PacketType;

				if (_arrHybridLogData == null) {
					_arrHybridLogData = new byte[actualDataSize];
				} else {
					byte[] tmpBuffer = new byte[_arrHybridLogData.length
							+ actualDataSize];
					System.arraycopy(_arrHybridLogData, 0, tmpBuffer, 0,
							_arrHybridLogData.length);
					_arrHybridLogData = tmpBuffer;
				}
				System.arraycopy(arrHybridPacketData, HybridHeader.HYBRID_PACKET_HEADER_SIZE, _arrHybridLogData,
						_arrHybridLogData.length - actualDataSize,
						actualDataSize);

				// If end of transmission - render response.
				_arrHybridOutputDataLog.add(arrHybridPacketData);
				short packetsToFollow = _hbHeader.PacketsToFollow;
				if (packetsToFollow == 0) {
					// If last Packet send it NOW!
					sendACKWithRetry();

					// Posted, so _deviceLogPackets changes on the handler thread. The clone keeps
					// the returned list intact when a later getDeviceLog clears the live one.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							// getDeviceLog polls for this list
							_deviceLogPackets = (ArrayList) _arrHybridOutputDataLog.clone();

							}
					});

					_arrHybridLogData = null;
				}

				// Send ACK
				sendACKWithRetry();

				break;
			// The whole frame is passed because analyzeElectrodeStatus reads the status at fixed
			// frame offsets.
			case PACKET_TYPE_ELECTRODES_STATUS:
				analyzeElectrodeStatus(arrHybridPacketData);
				break;
			case PACKET_TYPE_VERIFICATION_BUTTON_PRESSED:
				_handler.post(new Runnable() { // Update the progress on UI
												// thread
							@Override
							public void run() {
								_listener.onSmartheartStartButtonPressed();
							}
						});
				break;
			case PACKET_TYPE_HB_ALREADY_SELECTED:
				// Utils.ToInt reads the payload as an integer, which is passed on as a decimal
				// string.
				byte[] arrConnectedSN = new byte[actualDataSize];
				System.arraycopy(arrHybridPacketData, HybridHeader.HYBRID_PACKET_HEADER_SIZE, arrConnectedSN, 0,
						actualDataSize);
				final String connectedSN = Integer.toString(Utils
						.ToInt(arrConnectedSN));
				_handler.post(new Runnable() { // Update the progress on UI
												// thread
							@Override
							public void run() {
								_listener.onSmartheartConnectedToSomeoneElse(connectedSN);
							}
						});

				break;

			// *****************************************
			// *******************DEBUG*****************
			// *****************************************
			default:
				// Unknown types outside the debug range are dropped without any reply.
				if ((_hbHeader.PacketType >= PACKET_TYPE_DEBUG_PACKET_BEGIN)
						&& (_hbHeader.PacketType <= PACKET_TYPE_DEBUG_PACKET_END)) {
					// Debug packet received - save it for getDebugPacket.
					byte[] arrDebugBytes = new byte[actualDataSize];
					System.arraycopy(arrHybridPacketData, HybridHeader.HYBRID_PACKET_HEADER_SIZE, arrDebugBytes, 0,
							actualDataSize);
					// Assigned on the receiving thread, not posted; setting it ends the wait in
					// getDebugPacket.
					_debugPacketString = Base64.encodeToString(
							arrDebugBytes, Base64.DEFAULT);
				}
				break;
			}

		}
		return "";
	}

	/**
	 * Records the frame for acknowledgement, stores it in its family's list and updates
	 * per-channel progress. When a batch is full or the transfer has ended, it posts the batch to
	 * the listener. Unless the transfer has ended, it then ACKs with retries. transmissionID
	 * reaches the callbacks unchanged.
	 */
	private void handleEcgPacket(int actualDataSize,
			byte[] arrHybridPacketData, final int transmissionID) {

		// Copied to a final local so posted Runnables keep this frame's header after _hbHeader
		// moves on.
		final HybridHeader hbHeader = _hbHeader;
		_lastPacketIndex = _hbHeader.PacketIndex;
		// sendACKWithRetry echoes these raw ECG index bytes back in the ACK's index field.
		_lastEcgPacketIndexBytes = _hbHeader.EcgPacketIndexBytes;
		_lastPacketType = _hbHeader.PacketType;

		byte[] arrChannelsData = new byte[actualDataSize];

		System.arraycopy(arrHybridPacketData, HybridHeader.HYBRID_PACKET_HEADER_SIZE, arrChannelsData, 0,
				actualDataSize);

		// Decimal digits of the type: for 213, substring(0,1) is "2", giving 200, and
		// substring(2,3) is "3", giving channel 3. Types 100 to 898 always have three digits, so
		// both substrings exist.
		int intEcgResolution = Integer.parseInt(Short.toString(
				_hbHeader.PacketType).substring(0, 1)) * 100;
		int intEcgChannelNumber = Integer.parseInt(Short.toString(
				_hbHeader.PacketType).substring(2, 3));

		// A channel's slot holds its latest PacketsToFollow; a channel that never sends keeps 0.
		_arrProgressData[intEcgChannelNumber] = _hbHeader.PacketsToFollow;

		// Post to UI Thread - progress
		if (!_gettingEcgDataForQualityCheck) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					// Update the progress on UI thread
					_listener.onEcgProgress(hbHeader.PacketType,
							hbHeader.EcgPacketIndex,
							hbHeader.PacketsToFollow);

				}
			});
		}

		// The frame is stored whole, header and checksum included, in the list chosen by the
		// family decoded above.
		if (intEcgResolution == PACKET_TYPE_PACE_DATA) {
			_arrHybridOutputDataPace.add(arrHybridPacketData);
		} else if (intEcgResolution == PACKET_TYPE_ECG_DATA_16_BIT
				|| intEcgResolution == PACKET_TYPE_ECG_DATA_24_BIT) {

			_arrHybridOutputDataEcg.add(arrHybridPacketData);

		} else if (intEcgResolution == PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT
				|| intEcgResolution == PACKET_TYPE_CALIBRATION_ECG_DATA_24_BIT) {
			_arrHybridOutputDataCalibration.add(arrHybridPacketData);
		}

		final boolean isTxFinished;

		/***********************************************
		 * Checks if finished
		 *****************************************/
		synchronized (this) {
			// True once at least one frame has been stored and every channel slot is 0, meaning
			// each channel heard from has sent its last frame.
			isTxFinished = isTxFinished(_arrProgressData);
		}

		/***********************************************
		 * Actual packet sending
		 *****************************************/
		if (intEcgResolution == PACKET_TYPE_ECG_DATA_16_BIT
				|| intEcgResolution == PACKET_TYPE_ECG_DATA_24_BIT) {
			
			// In quality-check mode each frame's payload alone goes to the listener at once.
			// Counting happens on the handler thread in posting order, and the flag clears after
			// the expected count.
			if (_gettingEcgDataForQualityCheck) {
				final byte[] arrChannelsDataFinal = arrChannelsData;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_receivedQuailityCheckPackets++;
						boolean lastPacket = false;
						if(_receivedQuailityCheckPackets == _expectedQualityCheckPackets){
							lastPacket = true;
						}
						_listener.onGetQualityCheckPacketReceived(hbHeader, arrChannelsDataFinal, lastPacket);
						if(lastPacket)
							_gettingEcgDataForQualityCheck = false;
					}
				});

			}
			else if (_arrHybridOutputDataEcg.size() > 0
					&& ((_arrHybridOutputDataEcg.size() - _lastEcgPacket)
							% MAX_ECG_DATA_PACKETS == 0 || isTxFinished))
			{

				// A batch is sent whenever the frames received since _lastEcgPacket reach a
				// multiple of 10, or at the end. For example, the 10th frame sends [0,10) and
				// moves the mark to 10; if the transfer ends at 23 frames, [20,23) is sent.
				int batchStart = _lastEcgPacket;
				final List<byte[]> currentPackets;

				if (!isTxFinished) {
					// subList of a clone, so the batch the Runnable reads cannot change when more
					// frames are added to the live list.
					currentPackets = ((ArrayList<byte[]>) _arrHybridOutputDataEcg.clone())
							.subList(batchStart,
									(_lastEcgPacket += MAX_ECG_DATA_PACKETS));
				} else {
					currentPackets = ((ArrayList<byte[]>) _arrHybridOutputDataEcg.clone())
							.subList(batchStart,
									_arrHybridOutputDataEcg.size());
					// The mark moves after the final batch is taken; initEcgBuffer resets it
					// before the next transfer.
					_lastEcgPacket += MAX_ECG_DATA_PACKETS;
				}

				// Post to main Thread
				final boolean finalIsTxFinished = isTxFinished;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// Update the progress on UI thread
						_listener.onEcgDataReceived(
								transmissionID,
								currentPackets, finalIsTxFinished);
					}
				});

			}
		} else if (intEcgResolution == PACKET_TYPE_PACE_DATA) { // PACKET_TYPE_PACE_DATA

			// Pace frames use the same batching rule and share the same _lastEcgPacket mark as
			// ECG.
			if (_arrHybridOutputDataPace.size() > 0
					&& ((_arrHybridOutputDataPace.size() - _lastEcgPacket)
							% MAX_ECG_DATA_PACKETS == 0 || isTxFinished)) {

				int batchStart = _lastEcgPacket;
				final List<byte[]> currentPackets;
				if (!isTxFinished) {
					currentPackets = ((ArrayList<byte[]>) _arrHybridOutputDataPace.clone())
							.subList(batchStart,
									(_lastEcgPacket += MAX_ECG_DATA_PACKETS));
				} else {
					currentPackets = ((ArrayList<byte[]>) _arrHybridOutputDataPace.clone())
							.subList(batchStart,
									_arrHybridOutputDataPace.size());
					_lastEcgPacket += MAX_ECG_DATA_PACKETS;
				}

				// Post to main Thread
				final boolean finalIsTxFinished = isTxFinished;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// Update the progress on UI thread
						_listener.onPaceDataReceived(
								transmissionID,
								currentPackets, finalIsTxFinished);
					}
				});
			}

		} else if (intEcgResolution == PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT
				|| intEcgResolution == PACKET_TYPE_CALIBRATION_ECG_DATA_24_BIT) {

			// Calibration frames follow the same batching rule again.
			if (_arrHybridOutputDataCalibration.size() > 0
					&& ((_arrHybridOutputDataCalibration.size() - _lastEcgPacket)
							% MAX_ECG_DATA_PACKETS == 0 || isTxFinished)) {

				int batchStart = _lastEcgPacket;
				final List<byte[]> currentPackets;
				if (!isTxFinished) {
					currentPackets = ((ArrayList<byte[]>) _arrHybridOutputDataCalibration
							.clone()).subList(
									batchStart,
									(_lastEcgPacket += MAX_ECG_DATA_PACKETS));
				} else {
					currentPackets = ((ArrayList<byte[]>) _arrHybridOutputDataCalibration
							.clone()).subList(batchStart,
									_arrHybridOutputDataCalibration
											.size());
					_lastEcgPacket += MAX_ECG_DATA_PACKETS;
				}

				// Post to main Thread
				final boolean finalIsTxFinished = isTxFinished;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (finalIsTxFinished) {
							Log.d("SSS", "SSSS");
						}
						// Update the progress on UI thread
						_listener
								.onCalibrationDataReceived(
										transmissionID,
										currentPackets,
										finalIsTxFinished);
					}
				});
			}

		}

		// The last frame of a transfer gets no ACK; only a message is published.
		if (isTxFinished) {
			publishMessage("<<<< ECG EOF DETECTED! >>>>");
		} else {
			sendACKWithRetry();
		}
	}

	/**
	 * Runs on a new thread. It sends the ACK, waits 500 ms, and repeats until data has arrived
	 * within the last 500 ms or ten ACKs have been sent. The fields are read on every pass, so if
	 * a newer frame arrives meanwhile, the later ACKs describe that frame.
	 */
	private void sendACKWithRetry() {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int j = 0;
				while (true) {

					j++;
					// The payload is the acknowledged type, with the two bytes from
					// Utils.toByteArray in swapped order. The index field comes from
					// _lastEcgPacketIndexBytes when set, and from _lastPacketIndex otherwise.
					byte[] arrReceivedIndex = Utils.toByteArray((short) _lastPacketType);

					sendSerialPacket(PACKET_TYPE_ACK,
							(short) _lastPacketIndex, (short) 0,
							new byte[] {arrReceivedIndex[1], arrReceivedIndex[0]  }, _lastEcgPacketIndexBytes );
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					
					Date d =  new Date();
					
					if (d.getTime() - _lastBtDataTime.getTime() < 500
							|| j >= 10) {
						break;
					}

				}

			}
		});

		t.start();

	}

	/**
	 * A NACK carries only the last frame index and no payload.
	 */
	private void sendNACK() {
		sendSerialPacket(PACKET_TYPE_NACK, (short) _lastPacketIndex, (short) 0,
				null);
	}

	/**
	 * The payload is the acknowledged type in little-endian order; this is used after XML replies.
	 */
	private void sendACK() {
		byte[] arrReceivedIndex = Utils.toByteArrayLittleEndian((short) _lastPacketType);
		sendSerialPacket(PACKET_TYPE_ACK, (short) _lastPacketIndex, (short) 0,
				arrReceivedIndex);
	}

	public void shutdownDevice() {
		publishMessage("Shutting Down Device...");

		wakeupDevice();

		sendSerialPacket(PACKET_TYPE_SHUTDOWN_DEVICE, (short) 0, (short) 0,
				null);
	}

	/**
	 * Sent without a wakeup frame first. The device answers with an ACK or NACK on type 20, which
	 * is passed to onSetMuGenderAndSize.
	 */
	public void setMuGenderAndSize(byte mUSizeAndGender) {
		publishMessage("Sending MU gender and size...");
		byte[] arrMUSizeAndGender = Utils.toByteArrayLittleEndian(mUSizeAndGender);
		sendSerialPacket(PACKET_TYPE_SET_MU_GENDER_AND_SIZE, (short) 0, (short) 0,
				arrMUSizeAndGender);
	}

	/**
	 * The device's ACK or NACK on this type triggers onRejectionReceived either way.
	 */
	public void rejectSmartheart(byte rejectionSeconds) {
		publishMessage("Rejecting Smartheart for " + rejectionSeconds + " seconds...");
		byte[] arrSeconds = Utils.toByteArrayLittleEndian(rejectionSeconds);
		wakeupDevice();
		sendSerialPacket(PACKET_TYPE_DISCONNECT_CURRENT_LINK, (short) 0, (short) 0,
				arrSeconds);
	}
	public void stopEcgData() {
		publishMessage("Stopping ECG DATA...");
		
		wakeupDevice();
	
		sendSerialPacket(PACKET_TYPE_STOP_ECG_DATA, (short) 0,(short) 0, null);
	}

	/**
	 * Returns false before anything has been stored, so the all-zero progress at the start of a
	 * transfer is not taken as its end. Any exception is reported through publishMessage and
	 * yields false.
	 */
	private boolean isTxFinished(int[] arrProgress) {
		boolean retTxFinished = false;
		try {
			if (_arrHybridOutputDataEcg.size() == 0
					&& _arrHybridOutputDataPace.size() == 0
					&& _arrHybridOutputDataCalibration.size() == 0) {

				// Nothing received yet - not finished.
			} else {
				for (int i = 0; i < arrProgress.length; i++) {
					if (arrProgress[i] != 0) {
						return retTxFinished;
					}
				}
				retTxFinished = true;
			}
		} catch (Exception ex) {
			publishMessage("### ERROR in isTxFinished() - " + ex.getMessage());
		}

		return retTxFinished;
	}

	/**
	 * Reads a 16-bit status word from frame bytes 16 and 17 and turns it into a binary string.
	 * Single characters map to electrodes, and a '0' gives true. Character 15 is V6, 14 is LA, and
	 * so on down to 8 for V2; RA is character 6.
	 */
	private void analyzeElectrodeStatus(
			final byte[] electStatusPacketBytes) {
		byte[] tmpArrPacketInt = new byte[2];
		tmpArrPacketInt[0] = electStatusPacketBytes[16];
		tmpArrPacketInt[1] = electStatusPacketBytes[17];
		short electrodesShort = Utils.ToShort(tmpArrPacketInt);

		String electrodesBin = Utils.toBinaryString(electrodesShort).replace(
				" ", "");
		
		// Left-pads with zeros so the fixed positions hold. For example, "101" becomes thirteen
		// zeros followed by 101, so V6 reads '1' (false) and LA reads '0' (true).
		if(electrodesBin.length() < 16){
			int missingZeros = 16 - electrodesBin.length();
			for(int j = 0; j < missingZeros; j++){
				electrodesBin = "0"+electrodesBin;
			}
		}
		
		final boolean V6 = electrodesBin.substring(15, 16).equalsIgnoreCase("0");
		final boolean LA = electrodesBin.substring(14, 15).equalsIgnoreCase("0");
		final boolean LL = electrodesBin.substring(13, 14).equalsIgnoreCase("0");
		final boolean V1 = electrodesBin.substring(12, 13).equalsIgnoreCase("0");
		final boolean V3 = electrodesBin.substring(11, 12).equalsIgnoreCase("0");
		final boolean V4 = electrodesBin.substring(10, 11).equalsIgnoreCase("0");
		final boolean V5 = electrodesBin.substring(9, 10).equalsIgnoreCase("0");
		final boolean V2 = electrodesBin.substring(8, 9).equalsIgnoreCase("0");
		final boolean RA = electrodesBin.substring(6, 7).equalsIgnoreCase("0");

		// The whole frame is passed along with the decoded flags.
		_handler.post(new Runnable() { // Update the progress on UI thread
			@Override
			public void run() {
				_listener.onGetElectrodesStatusDone(electStatusPacketBytes,
						V6, LA, LL, V1, V3, V4, V5, V2, RA);
			}
		});

	}

	/**
	 * Resets the frame lists, per-channel progress and the batch mark before a new ECG, pace or
	 * calibration transfer.
	 */
	private void initEcgBuffer() {

		getTotalEcgSamplesCount(_maxChannelTime);
		getTotalPaceSamplesCount(_intPaceDataTime, _intPaceSamplingRate);

		_arrHybridOutputDataEcg.clear();
		_arrHybridOutputDataPace.clear();
		_arrHybridOutputDataCalibration.clear();

		_arrProgressData = new int[9];

		_lastEcgPacket = 0;
	}

	/**
	 * Estimates one frame per 480 ms of channel time, plus one, then multiplies by 120 or 240
	 * samples per frame depending on the sampling-rate code. For example, 14 s at code 2:
	 * 14000/480 is 29 in integer division, plus 1 is 30, times 240 is 7200.
	 */
	private int getTotalEcgSamplesCount(int intTimeInSeconds) {

		// (max) 1 package of ECG data is 480mSec
		int iTotal = (((intTimeInSeconds * 1000)) / 480) + 1;

		if (_selectedSamplingRate == SAMPLING_RATE_250) {
			iTotal = iTotal * 120;
		} else if (_selectedSamplingRate == SAMPLING_RATE_500) {
			iTotal = iTotal * 240;
		}

		return iTotal;

	}

	private int getTotalPaceSamplesCount(int intTimeInSeconds,
			int intPaceSamplingRate) {

		// 1 pace packet data is 540 samples

		double dblSinglePacketTime = 0;
		switch (intPaceSamplingRate) {
		case PACE_SAMPLING_RATE_20_KHZ:
			dblSinglePacketTime = 0.0;
			break;
		case PACE_SAMPLING_RATE_25_KHZ:
			dblSinglePacketTime = 0.0;
			break;
		}

		int iTotal = (int) (intTimeInSeconds / dblSinglePacketTime) + 1;
		iTotal = iTotal * 540 * 8;

		return iTotal;

	}

	/**
	 * Maps a type to its constant name for display, or UNKNOWN PACKET. Because value 20 appears
	 * here as SYSTEM_TEST, that name is also shown for the gender-and-size command.
	 */
	private String getPacketDesc(short shPacketType) {

		String strPacketDesc = "UNKNOWN PACKET";

		switch (shPacketType) {
		// *****************************************
		// *******************QUERIES***************
		// *****************************************
		case PACKET_TYPE_NACK:
			strPacketDesc = "PACKET_TYPE_NACK";
			break;

		case PACKET_TYPE_ACK:
			strPacketDesc = "PACKET_TYPE_ACK";
			break;
		case PACKET_TYPE_SHUTDOWN_DEVICE:
			strPacketDesc = "PACKET_TYPE_SHUTDOWN_DEVICE";
			break;

		case PACKET_TYPE_GET_INI_PACKET:
			strPacketDesc = "PACKET_TYPE_GET_INI_PACKET";
			break;

		case PACKET_TYPE_GET_DEVICE_CONFIG:
			strPacketDesc = "PACKET_TYPE_GET_DEVICE_CONFIG";
			break;

		case PACKET_TYPE_SET_DEVICE_CONFIG:
			strPacketDesc = "PACKET_TYPE_SET_DEVICE_CONFIG";
			break;

		case PACKET_TYPE_GET_DEVICE_LOG:
			strPacketDesc = "PACKET_TYPE_GET_DEVICE_LOG";
			break;

		case PACKET_TYPE_CLEAR_DEVICE_LOG:
			strPacketDesc = "PACKET_TYPE_CLEAR_DEVICE_LOG";
			break;

		case PACKET_TYPE_SYSTEM_TEST_PACKET:
			strPacketDesc = "PACKET_TYPE_SYSTEM_TEST_PACKET";
			break;

		case PACKET_TYPE_GET_ECG_DATA:
			strPacketDesc = "PACKET_TYPE_GET_ECG_DATA";
			break;
		case PACKET_TYPE_GET_CALIBRATION_ECG_DATA:
			strPacketDesc = "PACKET_TYPE_GET_CALIBRATION_ECG_DATA";
			break;
		case PACKET_TYPE_GET_FORCE_ECG_DATA:
			strPacketDesc = "PACKET_TYPE_GET_FORCE_ECG_DATA";
			break;
		case PACKET_TYPE_GET_FORCE_ECG_DATA_FOR_QUAILITY_CHECK:
			strPacketDesc = "PACKET_TYPE_GET_FORCE_ECG_DATA_FOR_QUAILITY_CHECK";
			break;
		case PACKET_TYPE_GET_PACE_DATA:
			strPacketDesc = "PACKET_TYPE_GET_PACE_DATA";
			break;

		case PACKET_TYPE_GET_ELECTRODES_STATUS:
			strPacketDesc = "PACKET_TYPE_GET_ELECTRODES_STATUS";
			break;

		case PACKET_TYPE_ELECTRODES_STATUS:
			strPacketDesc = "PACKET_TYPE_ELECTRODES_STATUS";
			break;

		case PACKET_TYPE_DEVICE_FIRMWARE_UPDATE:
			strPacketDesc = "PACKET_TYPE_DEVICE_FIRMWARE_UPDATE";
			break;

		case PACKET_TYPE_DEVICE_KEEP_ALIVE:
			strPacketDesc = "PACKET_TYPE_DEVICE_KEEP_ALIVE";
			break;

		case PACKET_TYPE_WAKEUP:
			strPacketDesc = "PACKET_TYPE_WAKEUP";
			break;
		case PACKET_TYPE_STOP_ECG_DATA:
			strPacketDesc = "PACKET_TYPE_STOP_ECG_DATA";
			break;
		// *****************************************
		// *******************RESPONSES*************
		// *****************************************
		case PACKET_TYPE_ECG_DATA_16_BIT:
			strPacketDesc = "PACKET_TYPE_ECG_DATA_16_BIT";
			break;
		case PACKET_TYPE_ECG_DATA_24_BIT:
			strPacketDesc = "PACKET_TYPE_ECG_DATA_24_BIT";
			break;
		case PACKET_TYPE_PACE_DATA:
			strPacketDesc = "PACKET_TYPE_PACE_DATA";
			break;
		case PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT:
			strPacketDesc = "PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT";
			break;
		case PACKET_TYPE_CALIBRATION_ECG_DATA_24_BIT:
			strPacketDesc = "PACKET_TYPE_CALIBRATION_ECG_DATA_24_BIT";
			break;
		case PACKET_TYPE_WRITE_EXT_FLASH:
			strPacketDesc = "PACKET_TYPE_WRITE_EXT_FLASH";
			break;
		case PACKET_TYPE_BOOT_FROM_EXT_FLASH:
			strPacketDesc = "PACKET_TYPE_BOOT_FROM_EXT_FLASH";
			break;
		case PACKET_TYPE_ERASE_EXT_FLASH:
			strPacketDesc = "PACKET_TYPE_ERASE_EXT_FLASH";
			break;
		}

		return strPacketDesc;

	}

	private void sendSerialPacket(short packetType, short packetIndex,
			short packetsToFollow, byte[] arrData) {
		sendSerialPacket(packetType, packetIndex, packetsToFollow, arrData,
				null);
	}

	/**
	 * Frame layout: STX, a zero device byte, DataLen high byte then low byte, and six 0xFF bytes.
	 * Then type, index and packets-to-follow follow, each low byte first, then the payload and one
	 * checksum byte. The fixed part is 16 bytes plus the checksum, hence 17. For example, an ACK
	 * with a 2-byte payload is 19 bytes with DataLen 14. Exceptions go to publishMessage rather
	 * than being thrown.
	 */
	private void sendSerialPacket(short packetType, short packetIndex,
			short packetsToFollow, byte[] arrData, byte[] arrPacketIndex) {

		try {

			// DataLen starts at 12, the number of header bytes that follow the DataLen field.
			short shTotalData = 12;
			byte[] arrPacket;
			if (arrData != null) {
				arrPacket = new byte[arrData.length + 17];
				shTotalData = (short) (arrData.length + shTotalData);
			} else {
				arrPacket = new byte[17];
			}

			short shDataIndex = 0;

			arrPacket[shDataIndex++] = STX;
			arrPacket[shDataIndex++] = 0; // SelectedDevice

			arrPacket[shDataIndex++] = (byte) (shTotalData / 256); // DataLen
			arrPacket[shDataIndex++] = (byte) (shTotalData % 256); // DataLen

			// six 0xFF bytes
			arrPacket[shDataIndex++] = (byte) 0xFF;
			arrPacket[shDataIndex++] = (byte) 0xFF;
			arrPacket[shDataIndex++] = (byte) 0xFF;
			arrPacket[shDataIndex++] = (byte) 0xFF;
			arrPacket[shDataIndex++] = (byte) 0xFF;
			arrPacket[shDataIndex++] = (byte) 0xFF;

			// Packet Type
			arrPacket[shDataIndex++] = (byte) (packetType % 256);
			arrPacket[shDataIndex++] = (byte) (packetType / 256);

			// Packet Index
			if (arrPacketIndex == null) {
				arrPacket[shDataIndex++] = (byte) (packetIndex % 256);
				arrPacket[shDataIndex++] = (byte) (packetIndex / 256);
			} else {
				// When given, arrPacketIndex replaces the computed index bytes exactly, in the
				// order the device sent them.
				arrPacket[shDataIndex++] = arrPacketIndex[0];
				arrPacket[shDataIndex++] = arrPacketIndex[1];
			}

			// Packets To Follow
			arrPacket[shDataIndex++] = (byte) (packetsToFollow % 256);
			arrPacket[shDataIndex++] = (byte) (packetsToFollow / 256);

			if (arrData != null) {
				System.arraycopy(arrData, 0, arrPacket, shDataIndex,
						arrData.length);
				shDataIndex += arrData.length;
			}

			// Calc CheckSum
			byte bCheckSum = calcCheckSum(arrPacket, 2, 1);
			// The checksum goes into the final byte, which calcCheckSum skips, so that slot's
			// initial zero never affects the sum.
			arrPacket[shDataIndex] = bCheckSum;

			// write packet
			_btService.write(arrPacket);

		} catch (Exception ex) {
			publishMessage("ERROR| " + ex.getMessage());
		}

	}

	/**
	 * Whole-buffer variant: sums every byte with nothing skipped.
	 */
	private byte calcCheckSum(byte[] arrBuffer) {
		return calcCheckSum(arrBuffer, 0, 0);
	}

	/**
	 * Sums the bytes from iPointToStartSum up to length minus iPointsToSkipAtTheEnd, keeping the
	 * low 8 bits, and returns the two's-complement negation. The summed bytes plus the checksum
	 * therefore total 0 modulo 256. For example, a sum of 0x34 gives 0xCC.
	 */
	private byte calcCheckSum(byte[] arrBuffer, int iPointToStartSum,
			int iPointsToSkipAtTheEnd) {
		short shCurrent = 0;
		short shDataIndex = 0;

		for (shDataIndex = 0; shDataIndex < arrBuffer.length
				- (iPointToStartSum + iPointsToSkipAtTheEnd); shDataIndex++) {
			// Masking with 255 keeps the running sum modulo 256.
			shCurrent = (byte) ((arrBuffer[iPointToStartSum + shDataIndex] + shCurrent) & 255);
		}

		return (byte) (0xFF & ((~((byte) (shCurrent))) + 1));
	}

	/**
	 * Messages take the form prefix|text; text without '|' gets the prefix NONE. ERROR,
	 * GET_INIT_PACKET_DONE and GET_DEVICE_CONFIG_DONE select their own callbacks, and anything
	 * else goes to onMessage. For example, "ERROR| CHECKSUM FAILED!" calls onError with " CHECKSUM
	 * FAILED!", leading space kept.
	 */
	private void publishMessage(String strMessage) {

		if (_listener == null) {
			return;
		}
		if (strMessage.indexOf("|") < 0) {
			strMessage = "NONE|" + strMessage;
		}

		// Only the part between the first and second '|' is delivered; anything after a second '|'
		// is dropped.
		final String[] prefixAndMessage = strMessage.split("\\|");

		_handler.post(new Runnable() {
			@Override
			public void run() {
				// Update the progress on UI thread
				if (prefixAndMessage[0].equalsIgnoreCase("ERROR")) {
					_listener.onError(prefixAndMessage[1]);
				} else if (prefixAndMessage[0]
						.equalsIgnoreCase("GET_INIT_PACKET_DONE")) {
					_listener.onGetInitPacketDone(prefixAndMessage[1]);
				} else if (prefixAndMessage[0]
						.equalsIgnoreCase("GET_DEVICE_CONFIG_DONE")) {
					_listener.onGetDeviceConfigDone(prefixAndMessage[1]);
				} else {
					_listener.onMessage(prefixAndMessage[1]);
				}
			}
		});

	}

	public void testMessage(String message) {
		publishMessage(message);
	}

	/**
	 * The streams and the device come straight from BluetoothService.
	 */
	public OutputStream out() throws IOException {
		return _btService.out();
	}

	public InputStream in() throws IOException {
		return _btService.in();
	}

	public BluetoothDevice getDevice() {
		return _btService.getDevice();
	}
	/**
	 * Disconnects before turning the adapter off; any exception is printed and swallowed.
	 */
	public void disableBluetooth() {
		try {
			disconnect();	
			_btService.turnOff();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}

}
