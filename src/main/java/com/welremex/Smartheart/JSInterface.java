/*
 * Bridges a web page and a Bluetooth ECG device, a heart-data server and an acoustic ECG capture
 * path. Page script calls the public methods, and the names of its reply functions are kept in
 * _jsCallbacks by role. Replies go back through invokeJS, which builds an "if(window.f)f(args);"
 * statement and loads it as a javascript: URL. Device events reach _hbContListener, which uploads
 * packet batches to HybridServerManager on new threads. Blocking operations run on worker threads
 * that poll shared flags set by those callbacks. After an ECG started by the app is fully
 * uploaded, startGetCommandSequence runs server commands until none remain and then closes the
 * session.
 */
package com.welremex.Smartheart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Pair;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.welremex.Smartheart.AcousticDataProcessor.AcousticDataGender;
import com.welremex.Smartheart.AcousticDataProcessor.AcousticDevice;
import com.welremex.Smartheart.AcousticDataProcessor.AcousticPacketDetectionType;
import com.welremex.Smartheart.AcousticDataProcessor.IAcousticDataProcessorListener;
import com.welremex.Smartheart.SmartheartPreviewManager.SmartheartPreviewManagerListener;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * Fields below are written and read from the UI thread, from HBController listener callbacks and
 * from the many worker threads started here, so most coordination is done by polling flags and
 * reading callback names at the moment an event occurs.
 */
public class JSInterface {

	/**
	 * Every reply to the page ends in a loadUrl on this view, made directly or through _handler.
	 */
	private WebView _web = null;
	private SmartheartActivity _activity = null;
	
	/**
	 * When non-null, invokeJS and all UI work (toasts, busy indicator, zoomed leads, installer
	 * launch) are posted through it so they run on the handler's thread rather than on the worker
	 * thread that produced the result.
	 */
	private Handler _handler = null;
	
	/**
	 * Holds only the most recently created player; each play method replaces it, and each player
	 * releases itself in its completion listener.
	 */
	private MediaPlayer _mediaPlayer = null;
	
	/**
	 * Set only by setEcgWebServiceUrl; until then doInitServerSession reports failure at once
	 * without contacting the server.
	 */
	private boolean _ecgWebServiceUrlSet = false;
	
	/**
	 * -1 means no user volume is saved; setVolume saves the stream volume on its first call and
	 * restoreUserVolume writes it back and resets to -1.
	 */
	private int _userVolume = -1;
	
	/**
	 * The dialog opened by showAlert, kept so dismissAlert can close it; cleared once the alert is
	 * dismissed either way.
	 */
	private AlertDialog _displayedAlert = null;
	
	/**
	 * Error codes passed as the first argument of the page's onEcgErrorCallback; the page tells
	 * failures apart only by these numbers.
	 */
	private static final int SEND_SYMPTOMS_ERROR = 1;
	private static final int SEND_ELECTRODES_ERROR = 2;
	private static final int NOT_CONNECTED_ERROR = 3;
	private static final int SEND_ECG_ERROR = 4;
	private static final int SEND_ECG_END_ERROR = 5;
	private static final int KILL_SESSION_ERROR = 6;
	private static final int ACOUSTIC_SERVER_INIT_TIMEOUT_ERROR = 7;
	private static final int SEND_ACOUSTIC_DEVICE_DATA_ERROR = 8;
	private static final int SEND_ACOUSTIC_CALL_DATA_ERROR = 9;
	private static final int SILENCE_DETECTED_ERROR = 10;
	private static final int SEND_HALT_ACOUSTIC_ECG_ERROR = 11;
	private static final int INCOMIG_CALL_ECG_ERROR = 12;
	
	/**
	 * Reason codes handed to haltAcousticEcgTransmission and forwarded unchanged to the server
	 * manager.
	 */
	public static String TRANSMISSION_STOPPED_ENTERING_BACKGROUND = "1";
	public static String TRANSMISSION_STOPPED_SILENECE_DETECTED = "2";
	public static String TRANSMISSION_STOPPED_INCOMING_CALL = "3";
	public static String TRANSMISSION_STOPPED_LOW_SNR = "4";
	
	/**
	 * Shared stop signal: failed uploads, incoming calls, audio-mode changes and silence set it;
	 * the wait loops in getEcg, getCalibrationData and sendPaceData and the acoustic upload loop
	 * exit when it is true.
	 */
	private boolean _ecgOperationStopped = false;
	/**
	 * These finished flags are set by upload threads after the last batch is accepted and are
	 * polled by the methods that started the transfer.
	 */
	private boolean _getCalibrationFinished = false;
	private boolean _getEcgFinished = false;
	/**
	 * True while startGetCommandSequence runs; it keeps server-requested ECGs from firing the
	 * app-level done callback and from starting a nested command sequence, and keeps
	 * electrode-status results away from the page.
	 */
	private boolean _inGetCommandSequence = false;
	private boolean _getPaceFinished = false;
	/**
	 * Set by cancelFirmwareUpdate and checked by updateFirmware between its steps; a cancel is
	 * reported as success.
	 */
	private boolean _firmwareUpdateCancelled = false;
	/**
	 * True from just before the post-update reboot until the next init packet arrives; while set,
	 * connect and disconnect events are hidden from the page and the init packet reports firmware
	 * completion instead of device init.
	 */
	private boolean _afterFirmwareUpdate = false;
	private boolean _getInitPacketFinished = false;
	/**
	 * Set by exitApp; the command loop checks it before fetching each command.
	 */
	private boolean _exitApp = false;
	
	/**
	 * Total comes from HybridSetEcgTime.getTotalPackets; the received count drives the progress
	 * percentage, while the sent count decides when the whole recording is on the server.
	 */
	private int _totalEcgPackets = 0;
	private int _receivedEcgPackets = 0;
	private int _sentToServerEcgPackets = 0;
	
	/**
	 * Copied from _jsCallbacks when a command sequence starts, so progress from device callbacks
	 * (pace, calibration, firmware) reports against the names in force for that sequence.
	 */
	private String _onGetCommandProgress = null;
	private String _onGetCommandError = null;
	
	/**
	 * null while waiting for the page's decision; setFirmwareUpdateApproval writes "true" or
	 * "false", which ends the wait loop in the firmware command.
	 */
	private String _firmwareUpdateApproved = null;
	
	/**
	 * Session id returned by the server; passed quoted to done callbacks, and set to null after
	 * the command sequence closes the session.
	 */
	private String _sessionId = null;
	
	/**
	 * Set by disableBluetooth so that exactly one following disconnect event is swallowed instead
	 * of reported.
	 */
	private boolean _btDisabledByUser = false;
	
	/**
	 * Acoustic upload counters: the transmission id grows by one per validated detection, packet
	 * ids restart at 1 per transmission, and the type is 0, 1 or 2 after the detection type.
	 */
	private int _acousticTransmissionId = 0;
	private int _acousticSentPacketId = 0;
	private int _acousticTransmissionType = 0;
	private AcousticDataGender _acousticGender = AcousticDataGender.NOT_DETECTED;
	
	/**
	 * The recorder's onRead pushes every captured buffer into _acoustic, which validates the
	 * signal and buffers data for the upload thread.
	 */
	private WavRecorder _audioRecorder = null;
	private AcousticDataProcessor _acoustic = null;
	/**
	 * Set just before the page is told an acoustic ECG was detected; the upload thread waits until
	 * the page clears it through setPauseAcousticEcgDataSending or the session init timeout
	 * passes.
	 */
	private boolean _pauseSendAcousticEcgData = false;
	
	/**
	 * Built in doInitServerSession for the acoustic app and reused by reInitAcousticServerSession
	 * and haltAcousticEcgTransmission; cleared whenever the server manager is dropped.
	 */
	private String _acousticDeviceId = null;
	
	/**
	 * Ringer mode saved by mute(true); -1 means there is nothing to restore.
	 */
	private int _originalRingerMode = -1;
	
	/**
	 * Together these choose how an acoustic transmission ends: only when neither is set does it
	 * report done; otherwise it halts and reports silence or call. _callAnswered starts true and
	 * is reset when listening starts.
	 */
	private boolean _silenceDetected = false;
	private boolean _callAnswered = true;
	
	/**
	 * Cached lazily by isInvalidAudioMode; refreshed when it is asked to re-instantiate.
	 */
	private AudioManager _audioManager = null;
	
	/**
	 * Last raw status bytes from the device; sendElectrodesStatus(false) reuses them instead of
	 * asking the device again.
	 */
	private byte[] _electrodesStatusBytes = null;
	
	/**
	 * Defaults used by the quality-check noise algorithm until getQualityCheckData overwrites
	 * them.
	 */
	private int _qualityCheckSensitivity = 1;
	private int _qualityCheckSamplingRate = 250;
	
	/**
	 * Max number of logs to send to the server in one request
	 */
	private static final int MAX_LOG_DATA_PACKETS = 10;
	
	/**
	 * Timeout used while waiting for the device to disconnect, reconnect
	 * and send its init packet after a firmware update.
	 */
	private static final int RECONNECT_AFTER_REBOOT_TIMEOUT = 25000;
	
	/**
	 * Milliseconds: how long the acoustic upload thread waits for the page to unpause, and how
	 * long sendElectrodesStatus polls for the device's reply.
	 */
	private static final int ACOUSTIC_SERVER_SESSION_INIT_TIMEOUT = 20000;
	private static final int ELECTRODES_STATUS_TIMEOUT = 10000;
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 10;
	private static final int REQUEST_BT_DISCOVERALE = 20;
	
	/**
	 * Created in the constructor and again on demand; set to null after a session is killed or an
	 * upload fails. Callers that use it without creating it require that a session was initialised
	 * first.
	 */
	private HybridServerManager _serverManager = null;
	
	StorageHelper _storage = null;
	
	/**
	 * Maps a fixed role name to the page function to call. Synchronized because registration
	 * happens on calling or worker threads while lookups happen on listener and upload threads; a
	 * role holding null, or missing, is simply not called.
	 */
	Map<String, String> _jsCallbacks = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Created per quality check to collect the packets; set back to null once the noise result has
	 * been delivered.
	 */
	SmartheartPreviewManager _previewManager = null;
	
	/**
	 * Receives device events from HBController; each handler looks up its callback name when the
	 * event happens, so a registration made later still takes effect.
	 */
	private HBControllerListener _hbContListener = new HBControllerListener() {

		@Override
		protected void onMessage(String message) {
			Log.i(SmartheartActivity.LOG_TAG, message);
		}

		// Counts every ECG-type packet and reports the percentage to the callback that matches the
		// packet's category.
		@Override
		protected void onEcgProgress(short packetType, final short packetIndex, short packetsToFollow) {
			_receivedEcgPackets++;
			
			// Worked example: 45 packets received of 180 total gives 45 / 180 * 100 = 25,
			// truncated by the int cast.
			String progress = Integer.toString((int)((double)_receivedEcgPackets / _totalEcgPackets * 100));
			
			Log.i(SmartheartActivity.LOG_TAG, "ECG PROGRESS: " + progress + "%");
			
			// The category is the packet type's first decimal digit times 100, so a type of 215
			// gives "2", then 200, which is compared with the PACKET_TYPE constants.
			short packetCategory = (short)(Short.parseShort(Short.toString(packetType).substring(0, 1)) * 100);
			
			// Pace and calibration progress go to the command progress callback with the matching
			// command code, since those transfers are started only by server commands; everything
			// else is ECG progress.
			if (packetCategory == HBController.PACKET_TYPE_PACE_DATA) {
				if (_onGetCommandProgress != null) {
					String[] params = {Integer.toString(HybridServerCommand.REQUEST_PACEMAKER), progress};
					
					invokeJS(_onGetCommandProgress, params);
				}
				
			}
			else if (packetCategory == HBController.PACKET_TYPE_CALIBRATION_ECG_DATA_24_BIT || packetCategory == HBController.PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT) {
				if (_onGetCommandProgress != null) {
					String[] params = {Integer.toString(HybridServerCommand.REQUEST_CALIBRATION_ECG), progress};
					
					invokeJS(_onGetCommandProgress, params);
				}

			}
			else {
				String onEcgProgressCallback = _jsCallbacks.get("onEcgProgressCallback");
				
				if (onEcgProgressCallback != null) {
					String[] params = { progress };
					
					invokeJS(onEcgProgressCallback, params);
				}
			}
		}

		@Override
		protected void onConnected() {
			// Reconnects caused by the post-update reboot are not shown to the page.
			if (!_afterFirmwareUpdate) {
				String onConnectedCallback = _jsCallbacks.get("onConnectedCallback");
				
				if (onConnectedCallback != null) {
					String deviceName = _hbCont.getDevice().getName();
					// The device name becomes a single-quoted JS literal: newlines are dropped,
					// backslashes are doubled before quotes are escaped, so the backslashes added
					// for quotes are not doubled again; a missing name becomes 'NO_NAME'.
					String[] params = { "'" + (deviceName != null ? deviceName.replace("\n", "").replace("\\", "\\\\").replace("'", "\\'") : "NO_NAME") + "'" };
					
					invokeJS(onConnectedCallback, params);
				}
			}
		}

		@Override
		protected void onDisconnected() {
			// Swallows exactly one disconnect after a user-requested Bluetooth shutdown, then
			// resets the flag.
			if (_btDisabledByUser)
				_btDisabledByUser = false;
			else if (!_afterFirmwareUpdate) {
				String onDisconnectedCallback = _jsCallbacks.get("onDisconnectedCallback");
				
				if (onDisconnectedCallback != null) {
					String[] params = {  };
					
					invokeJS(onDisconnectedCallback, params);
				}
			}
		}

		@Override
		protected void onConnetionProbelm(boolean noBtAdapter, boolean btDisabled) {
			String onConnectionProblemCallback = _jsCallbacks.get("onConnectionProblemCallback");
			
			if (onConnectionProblemCallback != null) {
				String[] params = { Boolean.toString(noBtAdapter), Boolean.toString(btDisabled) };
				
				invokeJS(onConnectionProblemCallback, params);
			}
		}

		@Override
		protected void onError(String errorMessage) {
		}

		@Override
		protected void onCalibrationDataReceived(final int transmissionID, final List<byte[]> packets, final boolean finished) {
			// Each calibration batch is uploaded on its own thread; a failure stops the operation
			// and drops the server manager, which makes getCalibrationData stop waiting and return
			// false.
			if (!_ecgOperationStopped)
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean res = _serverManager.sendCalibrationData(transmissionID, packets);
						
						if (!res) {
							_ecgOperationStopped = true;
							_serverManager = null;
							_acousticDeviceId = null;
						}
						else {
							if (finished)
								_getCalibrationFinished = true;
						}
					}
				}).start();
		}

		@Override
		protected void onEcgDataReceived(final int transmissionID, final List<byte[]> packets, final boolean finished) {
			// Each ECG batch gets its own upload thread, so uploads may overlap; completion is
			// decided by the running count of sent packets, not by the finished flag passed in.
			if (!_ecgOperationStopped)
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						Log.e(SmartheartActivity.LOG_TAG, "SENDING " + packets.size() + " PACKETS");
						boolean res = _serverManager.sendEcgData(transmissionID, packets);
						
						if (!res) {
							_ecgOperationStopped = true;
							
							String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
							
							if (onEcgErrorCallback != null) {
								String[] errorParams = {Integer.toString(SEND_ECG_ERROR)};
								invokeJS(onEcgErrorCallback, errorParams);
							}
							if (_serverManager != null) {
								_serverManager.killSession();
								_serverManager = null;
								_acousticDeviceId = null;
							}
						}
						else {
							// Once the sent count reaches the expected total, the recording is
							// marked finished (releasing getEcg's wait) and the end marker is
							// sent.
							_sentToServerEcgPackets += packets.size();
							
							Log.i(SmartheartActivity.LOG_TAG, "SENT " + _sentToServerEcgPackets + " OF " + _totalEcgPackets + " TO SERVER");
							
							if (_sentToServerEcgPackets >= _totalEcgPackets) {
								_getEcgFinished = true;
								
								if (!_serverManager.sendEndEcg()) {
									String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
									
									if (onEcgErrorCallback != null) {
										String[] errorParams = {Integer.toString(SEND_ECG_END_ERROR)};
										
										invokeJS(onEcgErrorCallback, errorParams);
									}
								}
								else if (!_inGetCommandSequence) {// ECG started by the application, not by a server command
									String onEcgDoneCallback = _jsCallbacks.get("onEcgDoneCallback");
									
									if (onEcgDoneCallback != null) {
										String[] params = { "'" + _sessionId + "'" };
										
										invokeJS(onEcgDoneCallback, params);
									}
									// Runs the whole server command loop synchronously on this
									// upload thread, so the thread stays busy until the sequence
									// ends.
									startGetCommandSequence();
								}
							}
						}
					}
				}).start();
		}

		@Override
		protected void onPaceDataReceived(final int transmissionID, final List<byte[]> packets, final boolean finished) {
			// A failed pace upload only stops the operation; unlike ECG uploads it keeps the
			// session and the server manager.
			if (!_ecgOperationStopped)
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean res = _serverManager.sendPaceData(transmissionID, packets);
						
						if (!res) {
							_ecgOperationStopped = true;
						}
						else {
							if (finished)
								_getPaceFinished = true;
						}
					}
				}).start();
		}

		@Override
		protected void onGetElectrodesStatusDone(byte[] electrodesBytes, boolean v6, boolean la, boolean ll, boolean v1, boolean v3, boolean v4,
				boolean v5, boolean v2, boolean ra) {
			// Stored before the sequence check so a waiting sendElectrodesStatus sees the bytes
			// even inside a command sequence.
			_electrodesStatusBytes = electrodesBytes;
			
			if (!_inGetCommandSequence) {
				String onGetElectrodesStatusDoneCallback = _jsCallbacks.get("onGetElectrodesStatusDoneCallback");
				
				if (onGetElectrodesStatusDoneCallback != null) {
					// Arguments follow the listener's parameter order: v6, la, ll, v1, v3, v4, v5,
					// v2, ra; the page must read them in that order.
					String[] params = { Boolean.toString(v6), Boolean.toString(la), Boolean.toString(ll), Boolean.toString(v1), Boolean.toString(v3), Boolean.toString(v4), Boolean.toString(v5), Boolean.toString(v2), Boolean.toString(ra) };
					
					invokeJS(onGetElectrodesStatusDoneCallback, params);
				}
			}
		}

		@Override
		protected void onFirmwareUpdateProgress(int currentPacketIndex, int totalDevicePackets) {
			// Device transfer fills the upper half of the firmware progress, the download having
			// used 0 to 50. Example: index 9 of 20 packets gives (10 / 20) * 50 + 50 = 75.
			int progress = (int)(((double)(currentPacketIndex + 1) / totalDevicePackets) * 50) + 50;
			
			if (_onGetCommandProgress != null) {
				String[] params = { Integer.toString(HybridServerCommand.REQUEST_DEVICE_FIRMWARE_UPDATE), Integer.toString(progress) };
				
				invokeJS(_onGetCommandProgress, params);
			}
		}

		@Override
		protected void onGetQualityCheckPacketReceived(HybridHeader packetHeader, byte[] packetData, boolean lastQualityCheckPacket) {
			
			// The socket index is the third decimal digit of the packet type, so a type of 213
			// gives socket 3; the type needs at least three digits.
			short socketIndex = Short.parseShort(Short.toString(packetHeader.PacketType).substring(2, 3));
			
			_previewManager.addQualityCheckEcgDataPacket(socketIndex, packetHeader.EcgPacketIndex, packetData);
			
			// The noise algorithm runs only after the last packet, on a new thread so the device
			// listener is not held up.
			if (lastQualityCheckPacket) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						int[][] ecgData = _previewManager.getStoredQualityCheckEcgData();
						
						_previewManager.runNoiseAlgorithm(ecgData, _qualityCheckSensitivity, _qualityCheckSamplingRate, new SmartheartPreviewManagerListener() {

							@Override
							public void onNoiseAlgorithmFinished(final int[] leadsNoise, final short[][] previewData, String[] leadImages) {
								String onQualityCheckDoneCallback = _jsCallbacks.get("onQualityCheckDoneCallback");
								
								if (onQualityCheckDoneCallback != null) {
									StringBuilder files = new StringBuilder("[");
									
									for (int i = 0; i < leadImages.length; i++) {
										// Each image string is quoted and stripped of line breaks
										// so the array literal stays on one line.
										files.append("'" + leadImages[i].replace("\n", "").replace("\r", "") + "'" + (i < leadImages.length - 1 ? "," : ""));
									}
									
									files.append("]");
									
									// Arrays.toString yields text such as "[3, 0, 1]", which is
									// already a valid JS array literal.
									invokeJS(onQualityCheckDoneCallback, new String[] { Arrays.toString(leadsNoise), files.toString() } );
									// The preview manager is released first, and preview data goes
									// to the server on another thread only if a session is still
									// open; this upload sits inside the callback check, so it
									// happens only when a done callback is registered.
									_previewManager = null;
									
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											if (_serverManager != null)
												_serverManager.setEcgPreviewData(leadsNoise, previewData);
										}
									}).start();
								}
							}
						});
					}
				}).start();
			}

		}

		@Override
		protected void onSmartheartStartButtonPressed() {
			String onSmartheartButtonPressedCallback = _jsCallbacks.get("onSmartheartButtonPressedCallback");
			
			if (onSmartheartButtonPressedCallback != null) {
				invokeJS(onSmartheartButtonPressedCallback, new String[] {  });
			}
		}

		@Override
		protected void onGetDeviceConfigDone(String deviceConfigXml) {
		}

		// Stores the device's identity and firmware fields, derives belt gender and size, then
		// reports either device init or, after a firmware update, update completion.
		@Override
		protected void onGetInitPacketDone(String initPacketXml) {
			_getInitPacketFinished = true;
			
			// Expects at least one HBInit element; elementAt(0) throws if there is none.
			_storage.storeValue("HbInit", SimpleXMLParser.getInnerXMLForAllElementsName("HBInit", initPacketXml).elementAt(0).toString());

			Hashtable<String, String> parsed = SimpleXMLParser.parseXMLString(initPacketXml);
			
			_storage.storeValue("DeviceId", parsed.get("DeviceId"));
			_storage.storeValue("FirmwareVersion", parsed.get("FirmwareVersion"));
			_storage.storeValue("DeviceVersion", parsed.get("DeviceVersion"));
			
			// AttachedBeltSize must be present and numeric, otherwise parseInt throws and nothing
			// is reported.
			int beltSize = Integer.parseInt(parsed.get("AttachedBeltSize"));
			String gender = "null";
			String size = "null";
			
			boolean isMuDevice = false;
			
			// 255 marks a multi-user device, otherwise belt sizes of 128 and up are female belts
			if (beltSize != 255) {
				if (beltSize < 128)
					gender = "'m'";
				else
					gender = "'f'";
				
				if (beltSize >= 128)
					beltSize -= 128;

				// Default size for belt values outside the switch. Example: 132 is female, becomes
				// 132 - 128 = 4 and maps to 'M'; a value of 3 also stays 'M'.
				size = "'M'";
				
				switch (beltSize) {
					case 1:
						size = "'XS'";
						break;
					case 2:
						size = "'S'";
						break;
					case 4:
						size = "'M'";
						break;
					case 8:
						size = "'L'";
						break;
					case 16:
						size = "'XL'";
						break;
					case 32:
						size = "'XXL'";
						break;
					case 64:
						size = "'XXXL'";
						break;
				}
			}
			else {
				// Multi-user value: 0 to 3 is male and 4 to 7 female, and the size repeats every
				// four values (S, M, L, XL); 6 gives female 'L'. Without the field, gender and
				// size stay the text null and isMuDevice stays false.
				String multiUserSizeAndGender = parsed.get("HBMultiUserSizeAndGender");
				
				if (multiUserSizeAndGender != null) {
					int hbMultiSize = Integer.parseInt(multiUserSizeAndGender);
					
					if (hbMultiSize < 4) {
						gender = "'m'";
					}
					else {
						gender = "'f'";
					}
					
					switch (hbMultiSize) {
					case 0:
					case 4:
						size = "'S'";
						break;
					case 1:
					case 5:
						size = "'M'";
						break;
					case 2:
					case 6:
						size = "'L'";
						break;
					case 3:
					case 7:
						size = "'XL'";
						break;
					}
					
					isMuDevice = true;
				}
			}
			
			// After a firmware update the init packet only signals completion and clears the flag,
			// which ends the last wait loop in updateFirmware.
			if (!_afterFirmwareUpdate) {
				String onSmartheartInitCallback = _jsCallbacks.get("onSmartheartInitCallback");
				
				if (onSmartheartInitCallback != null) {
					String tiEcgChipResolution = parsed.get("TIEcgChipResolution");
					
					// Text fields are quoted here while BatteryPercentage and DeviceId are
					// inserted raw, so the page receives them as JS numbers; a missing chip
					// resolution becomes null.
					String[] params = { parsed.get("BatteryPercentage"), gender, size, "'" + parsed.get("FirmwareVersion") + "'", "'" + parsed.get("DeviceVersion") + "'", parsed.get("DeviceId"), Boolean.toString(isMuDevice), (tiEcgChipResolution == null ? "null" : tiEcgChipResolution) };
					
					invokeJS(onSmartheartInitCallback, params);
				}
			}
			else {
				String onFirmwareUpdateDoneCallback = _jsCallbacks.get("onFirmwareUpdateDoneCallback");
				
				if (onFirmwareUpdateDoneCallback != null) {
					invokeJS(onFirmwareUpdateDoneCallback, new String[] { });
				}
				_afterFirmwareUpdate = false;
			}
		}

		@Override
		protected void onRejectionReceived() {
			String onSmartheartRejectionReceivedCallback = _jsCallbacks.get("onSmartheartRejectionReceivedCallback");
			
			if (onSmartheartRejectionReceivedCallback != null) {
				invokeJS(onSmartheartRejectionReceivedCallback, new String[] {  });
			}
		}

		@Override
		protected void onSmartheartConnectedToSomeoneElse(String deviceId) {
			String onSmartheartConnectedToSomeoneElseCallback = _jsCallbacks.get("onSmartheartConnectedToSomeoneElseCallback");
			
			if (onSmartheartConnectedToSomeoneElseCallback != null) {
				String[] params = { "'" + deviceId + "'" };
				invokeJS(onSmartheartConnectedToSomeoneElseCallback, params);
			}
		}

		@Override
		protected void onGetEcgCommandReceived() {
			String onGetEcgCommandReceivedCallback = _jsCallbacks.get("onGetEcgCommandReceivedCallback");
			
			if (onGetEcgCommandReceivedCallback != null) {
				invokeJS(onGetEcgCommandReceivedCallback, new String[] {  });
			}
		}

		@Override
		protected void onSetMuGenderAndSize(boolean isOk) {
			String onSetMuGenderAndSizeResultCallback = _jsCallbacks.get("onSetMuGenderAndSizeResultCallback");
			
			if (onSetMuGenderAndSizeResultCallback != null) {
				invokeJS(onSetMuGenderAndSizeResultCallback, new String[] { Boolean.toString(isOk) });
			}
		}

	};
	
	private HBController _hbCont;
	
	/**
	 * Builds storage, a server manager and the device controller. If HBController's constructor
	 * throws, the exception is discarded and _hbCont stays null.
	 */
	public JSInterface(SmartheartActivity activity, WebView web, Handler handler) {
		_web = web;
		_activity = activity;
		_storage = new StorageHelper(_activity);
		_serverManager = new HybridServerManager(_activity, _storage);
		_handler = handler;
		try {
			_hbCont = new HBController(activity, _hbContListener, handler);
		}
		catch (Exception ex) {
		}
		
		// Each instance registers a new billing observer; support checks and purchase responses go
		// to the page, purchase state changes are ignored.
		BillingController.registerObserver(new AbstractBillingObserver(_activity) {

			@Override
			public void onBillingChecked(boolean supported) {
				String onBillingSupportedCallback = _jsCallbacks.get("onBillingSupportedCallback");
				
				if (onBillingSupportedCallback != null) {
					invokeJS(onBillingSupportedCallback, new String[] { Boolean.toString(supported) });
				}
			}

			@Override
			public void onPurchaseStateChanged(String productID, Transaction.PurchaseState state) {
				
			}

			@Override
			public void onRequestPurchaseResponse(String productID, BillingRequest.ResponseCode code) {
				String onPurchaseResponseCallback = _jsCallbacks.get("onPurchaseResponseCallback");
				
				if (onPurchaseResponseCallback != null) {
					// The response code reaches the page as the enum's ordinal, so the page must
					// use the same ordering.
					String[] params = { "'" + productID + "'", Integer.toString(code.ordinal()) };
					invokeJS(onPurchaseResponseCallback, params);
				}
			}
		});
	}
	
	public void invokeJS(String functionName, String[] params) {
		invokeJS(functionName, params, false);
	}
	
	/**
	 * Parameters are pasted verbatim as JS expressions, so callers quote strings themselves.
	 * Example: name "cb" with params {"1", "'x'"} gives "if(window.cb)cb(1,'x');". The window
	 * guard skips functions the page has not defined.
	 */
	public void invokeJS(String functionName, String[] params, boolean checkFunctionDefinedInDebugMode) {
		String statement = functionName + "(";
		
		if (params != null && params.length > 0)
			for (int i = 0; i < params.length; i++) {
				statement += (params[i] + (i < params.length -1 ? "," : ""));
			}
		
		statement += ");";
		
		statement = "if(window." + functionName + ")" + statement;
		
		// Posting moves loadUrl to the handler's thread, because most callers here are worker or
		// listener threads; without a handler the call runs on the caller's thread.
		if(_handler != null) {
			final String theStatement = statement;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_web.loadUrl("javascript:" + theStatement);
				}
			});
		}
		else {
			_web.loadUrl("javascript:" + statement);
		}
	}
	
	/**
	 * Loops fetching server commands and executing each; any real command leads to another fetch,
	 * and the first empty or missing command closes the session, reports done and ends the loop.
	 */
	private void startGetCommandSequence() {
		_onGetCommandProgress = _jsCallbacks.get("onGetCommandProgressCallback");
		_onGetCommandError = _jsCallbacks.get("onGetCommandErrorCallback");
		
		boolean res = false;
		
		// Set before the loop so device callbacks during server-requested transfers neither report
		// app-level completion nor restart this sequence.
		_inGetCommandSequence = true;
		
		while (!_exitApp) {
			
			// Cleared on every pass so hidden connection events do not carry over from an earlier
			// firmware command.
			_afterFirmwareUpdate = false;
			
			// With no server manager the command is null and control drops straight to the
			// teardown below.
			HybridServerCommand cmd = _serverManager != null ? _serverManager.getCommand() : null;
			
			if (cmd != null) {
				// A 0% progress notice for every real command except firmware, which reports its
				// own 0% only after the page approves.
				if (cmd.CommandCode != HybridServerCommand.CMD_NO_COMMAND && cmd.CommandCode != HybridServerCommand.REQUEST_DEVICE_FIRMWARE_UPDATE && _onGetCommandProgress != null) {
					String[] params = { Integer.toString(cmd.CommandCode), "0" };
					
					invokeJS(_onGetCommandProgress, params);
				}
				
				switch (cmd.CommandCode) {
				case HybridServerCommand.CMD_NO_COMMAND:
						break;
				case HybridServerCommand.REQUEST_DEVICE_LOG_DATA:
						res = sendDeviceLog();
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						break;
				case HybridServerCommand.CLEAR_DEVICE_LOG_DATA:
					_hbCont.clearDeviceLog();
					
					break;
				case HybridServerCommand.SHUTDOWN_DEVICE:
						_hbCont.shutdownDevice();
						
						if (_onGetCommandProgress != null) {
							String[] params = { Integer.toString(cmd.CommandCode), "100" };
							
							invokeJS(_onGetCommandProgress, params);
						}
						
						break;
				case HybridServerCommand.REQUEST_DEVICE_CALL_DATA:
						res = _serverManager.sendCallData(_storage.getValue("AppCulture"));
						
						if (!res) {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
				case HybridServerCommand.REQUEST_ECG:
				case HybridServerCommand.REQUEST_FORCE_ECG: {
							// Defaults come from the stored app config; when CommandData is
							// present it holds a Base64-encoded HybridSetEcgTime that replaces
							// them. Counters are reset so progress and completion refer to this
							// recording.
							HybridSetEcgTime getEcgParams = getEcgParams();
							
							if (cmd.CommandData != null) {
								byte[] data = Base64.decode(cmd.CommandData, Base64.DEFAULT);
								
								getEcgParams = HybridSetEcgTime.deserialize(data);
							}
							
							_totalEcgPackets = getEcgParams.getTotalPackets();
							_receivedEcgPackets = 0;
							_sentToServerEcgPackets = 0;
							
							// An empty, non-null symptoms list makes getEcg send symptoms and
							// electrode status and check the connection before recording.
							res = getEcg(true, getEcgParams, new String[] {  }, true);

							if (!res) {
								
								if (_onGetCommandError != null) {
									String[] params = { Integer.toString(cmd.CommandCode) };
									
									invokeJS(_onGetCommandError, params);
								}
							}

						break;
				}
				case HybridServerCommand.REQUEST_ELECTRODES_STATUS:
						res = sendElectrodesStatus(true);
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
						
				case HybridServerCommand.REQUEST_DEVICE_FIRMWARE_UPDATE: {
							// Firmware updates run only when the page registered
							// onBeforeFirmwareUpdateCallback; otherwise the command is skipped
							// without an error.
							String onBeforeFirmwareUpdateCallback = _jsCallbacks.get("onBeforeFirmwareUpdateCallback");
							
							if (onBeforeFirmwareUpdateCallback != null) {
								_firmwareUpdateApproved = null;
								invokeJS(onBeforeFirmwareUpdateCallback, new String[] { });
								
								// Polls every 200 ms with no time limit; only
								// setFirmwareUpdateApproval ends this wait.
								while (_firmwareUpdateApproved == null) {
									try {
										Thread.sleep(200);
									}
									catch (InterruptedException ie) {
									}
								}
								
								if (_firmwareUpdateApproved.equalsIgnoreCase("true")) {
									if (_onGetCommandProgress != null) {
										String[] params = { Integer.toString(cmd.CommandCode), "0" };
										
										invokeJS(_onGetCommandProgress, params);
									}
									res = updateFirmware();
									
									if (!res) {
										if (_onGetCommandError != null) {
											String[] params = { Integer.toString(cmd.CommandCode) };
											
											invokeJS(_onGetCommandError, params);
										}
									}
								}
							}
							
							break;
				}
							
				case HybridServerCommand.REQUEST_DEVICE_CONFIG_UPDATE:
						res = updateDeviceConfig();
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
						
				case HybridServerCommand.REQUEST_DEVICE_CONFIG_DATA:
						res = sendDeviceConfig();
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
						
				// CommandData holds Base64 bytes that are sent to the device as a debug request;
				// the reply goes to the server.
				case HybridServerCommand.REQUEST_DEBUG_PACKET: {
						byte[] commandBytes = Base64.decode(cmd.CommandData, Base64.DEFAULT);
						
						res = sendDebugPacket(commandBytes);
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
				}
						
				case HybridServerCommand.REQUEST_APP_CONFIG_UPDATE:
						res = updateAppConfig();
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
						
				case HybridServerCommand.REQUEST_APP_CONFIG_DATA:
						res = sendAppConfig();
						
						if (res) {
							if (_onGetCommandProgress != null) {
								String[] params = { Integer.toString(cmd.CommandCode), "100" };
								
								invokeJS(_onGetCommandProgress, params);
							}
						}
						else {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
						
				case HybridServerCommand.REQUEST_CALIBRATION_ECG: {
						HybridSetEcgTime ecgParams = getEcgParams();
						
						if (cmd.CommandData != null) {
							byte[] data = Base64.decode(cmd.CommandData, Base64.DEFAULT);
							
							ecgParams = HybridSetEcgTime.deserialize(data);
						}
						
						_receivedEcgPackets = 0;
						_sentToServerEcgPackets = 0;
						_totalEcgPackets = ecgParams.getTotalPackets();
						
						res = getCalibrationData(ecgParams);
						
						if (!res) {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
				}
						
				// CommandData must be present: it is decoded once to read the packet total and
				// passed raw to the device to start the pace transfer.
				case HybridServerCommand.REQUEST_PACEMAKER: {
						byte[] paceData = Base64.decode(cmd.CommandData, Base64.DEFAULT);
						
						_receivedEcgPackets = 0;
						_sentToServerEcgPackets = 0;
						_totalEcgPackets = HybridSetPaceData.deserialize(paceData).getTotalPackets();
						
						res = sendPaceData(paceData);
						
						if (!res) {
							if (_onGetCommandError != null) {
								String[] params = { Integer.toString(cmd.CommandCode) };
								
								invokeJS(_onGetCommandError, params);
							}
						}
						
						break;
				}
				}
				
				// Any real command loops back for the next one; CMD_NO_COMMAND, or a null command,
				// falls through to the teardown.
				if (cmd.CommandCode != HybridServerCommand.CMD_NO_COMMAND)
					continue;
			}
			
			// res still holds the last command's result when there is no server manager, so with
			// no command run at all it is false and KILL_SESSION_ERROR is reported.
			_inGetCommandSequence = false;
			
			if (_serverManager != null)
				res = _serverManager.killSession();
			
			if (!res) {
				String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
				
				if (onEcgErrorCallback != null) {
					String[] errorParams = {Integer.toString(KILL_SESSION_ERROR)};
					invokeJS(onEcgErrorCallback, errorParams);
				}
			}
			
			_serverManager = null;
			_acousticDeviceId = null;
			
			String onGetCommandDoneCallback = _jsCallbacks.get("onGetCommandDoneCallback");
			
			if (onGetCommandDoneCallback != null) {
				invokeJS(onGetCommandDoneCallback, new String[] { });
			}
			
			// The break makes the teardown run once; the loop repeats only through the continue
			// above.
			_sessionId = null;
			break;
		}
	}
	
	/**
	 * Fetches the app config from the server and stores the part between the Data tags; both tags
	 * must be present, or substring throws.
	 */
	private boolean updateAppConfig() {
		if (_serverManager == null)
			_serverManager = new HybridServerManager(_activity, _storage);
		
		boolean updated = false;
		
		String xml = _serverManager.getAppConfig();
		
		if (xml != null) {
			xml = xml.substring(xml.indexOf("<Data>") + "<Data>".length(), xml.indexOf("</Data>"));
			
			_storage.storeValue("AppConfig", xml);
			
			updated = true;
		}
		
		return updated;
	}
	
	private boolean sendAppConfig() {
		if (_serverManager == null)
			_serverManager = new HybridServerManager(_activity, _storage);
		
		// Sends the stored config as it is, which may be null if none was ever stored.
		String appConfig = _storage.getValue("AppConfig");
		
		return _serverManager.sendAppConfig(appConfig);
	}
	
	private boolean sendDebugPacket(byte[] commandBytes) {
		String debugPacket = _hbCont.getDebugPacket(commandBytes);
		
		if (debugPacket == null) {
			return false;
		}
		
		if (_serverManager == null)
			_serverManager = new HybridServerManager(_activity, _storage);
		
		return _serverManager.sendDebugPacket(debugPacket);
	}
	
	/**
	 * Starts a calibration transfer and blocks, checking once a second, until the upload threads
	 * finish it or stop it.
	 */
	private boolean getCalibrationData(HybridSetEcgTime params) {
		_ecgOperationStopped = false;
		_getCalibrationFinished = false;
		
		_hbCont.getCalibration(params);
		
		while (!_ecgOperationStopped && !_getCalibrationFinished) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) { }
		}
		
		// false means an upload failed and set the stop flag before the finish flag.
		return _getCalibrationFinished;
	}
	
	private boolean sendDeviceConfig() {
		String configXml = _hbCont.getDeviceConfig();
		
		if (configXml == null)
			return false;
		
		// Uses the server manager as it stands; inside a command sequence it has already been
		// created.
		return _serverManager.sendDeviceConfig(configXml);
	}
	
	/**
	 * Uploads the device log in requests of at most MAX_LOG_DATA_PACKETS. Example: 23 messages go
	 * as 0-9, 10-19 and 20-22. A null log returns false; an empty log returns true with no
	 * requests; the first failed request returns false.
	 */
	private boolean sendDeviceLog() {
		boolean res = false;
		
		List<byte[]> messages = _hbCont.getDeviceLog();
		
		if (messages != null) {
			List<byte[]> msgs;// at most MAX_LOG_DATA_PACKETS packets from this list per server request
			
			for (int i = 0; i < messages.size(); i += MAX_LOG_DATA_PACKETS) {
				// When exactly ten remain, the else branch produces the same ten-item slice, so
				// both branches agree at the boundary.
				if (i + MAX_LOG_DATA_PACKETS < messages.size()) {
					msgs = messages.subList(i, i + MAX_LOG_DATA_PACKETS);
				}
				else
					msgs = messages.subList(i, messages.size());
				
				if (!_serverManager.sendDeviceLog(msgs))
					return res;
			}
			
			res = true;
		}
		
		return res;
	}
	
	
	/**
	 * Takes the Data content from the server's config, wraps it in an XML declaration and an
	 * HBDeviceConfig root, and writes it to the device.
	 */
	private boolean updateDeviceConfig() {
		boolean updated = false;
		
		String xml = _serverManager.getDeviceConfig();
		
		if (xml != null) {
			xml = xml.substring(xml.indexOf("<Data>") + "<Data>".length(), xml.indexOf("</Data>"));
			
			String finalXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<HBDeviceConfig>";
			
			finalXml += xml;
			finalXml += "</HBDeviceConfig>";
			
			boolean res = _hbCont.updateConfigData(finalXml);
			
			if (res)
				updated = true;
		}
		
		return updated;
	}
	
	/**
	 * Routes results of activities started by requestEnableBt, requestDiscoverable and the contact
	 * picker back to the page callbacks stored for them.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			String onBtEnabledCallback = _jsCallbacks.get("onBtEnabledCallback");
			
			String[] params;
			
			if (resultCode == Activity.RESULT_OK)
				params = new String[] { "true" };
			else
				params = new String[] { "false" };
			
			if (onBtEnabledCallback != null) {
				invokeJS(onBtEnabledCallback, params);
			}
		}
		else if (requestCode == REQUEST_BT_DISCOVERALE) {
			String onDiscoverableCallback = _jsCallbacks.get("onDiscoverableCallback");
			
			String[] params;
			
			// The discoverable request returns the granted duration as its result code rather than
			// RESULT_OK, so anything other than RESULT_CANCELED counts as success.
			if (resultCode != Activity.RESULT_CANCELED)
				params = new String[] { "true" };
			else
				params = new String[] { "false" };
			
			if (onDiscoverableCallback != null) {
				invokeJS(onDiscoverableCallback, params);
			}
		}
		else if (requestCode == SmartheartActivity.PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			ArrayList<String> emails = new ArrayList<String>();
			Uri contactData = data.getData();
			// managedQuery ties this cursor to the activity's lifecycle, which is why only the
			// email cursor is closed here.
			Cursor c =  _activity.managedQuery(contactData, null, null, null, null);
			
			if (c.moveToFirst()) {
				String contactId = c.getString(c.getColumnIndex( ContactsContract.Contacts._ID ));
				
				Cursor emailCur = _activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
		                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
				
		        while (emailCur.moveToNext()) {
		           String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		           emails.add(email);
		        }

		        emailCur.close();
			}
			
			String onContactsClosedCallback = _jsCallbacks.get("onContactsClosedCallback");
			
			if (onContactsClosedCallback != null) {
				StringBuilder sbEmails = new StringBuilder("[");
				
				int emailsCount = emails.size();
				
				for (int i = 0; i < emailsCount; i++) {
					// Emails are quoted and comma-joined into a JS array literal; a contact with
					// no email gives "[]".
					sbEmails.append("'" + emails.get(i) + "'" + (i == emailsCount - 1 ? "" : ","));
				}
				
				sbEmails.append("]");
				
				invokeJS(onContactsClosedCallback, new String[] { sbEmails.toString() });
			}
		}
	}
	
	/**
	 * Downloads firmware (progress 0 to 50), sends each packet to the device (50 to 100 via the
	 * listener), reboots, waits for disconnect and reconnect, then waits for the init packet.
	 * Cancellation at any check returns true so no error is shown.
	 */
	private boolean updateFirmware() {
		_firmwareUpdateCancelled = false;
		
		ArrayList<byte[]> firmwarePackets = _serverManager.getFirmware(null, new HybridServerListener() {
			@Override
			protected void onFirmwareDownloadProgress(int fromPacket, int toPacket, int totalPackets, boolean finished) {
				if (!_firmwareUpdateCancelled) {
					// Example: packet 49 of 200 gives (50 / 200) * 50 = 12; the min keeps the
					// download share at 50 or below.
					int progress = (int)(((double)(toPacket + 1) / totalPackets) * 50);
					progress = Math.min(progress, 50);
					
					if (_onGetCommandProgress != null) {
						String[] params = { Integer.toString(HybridServerCommand.REQUEST_DEVICE_FIRMWARE_UPDATE), Integer.toString(progress) };
						
						invokeJS(_onGetCommandProgress, params);
					}
				}
				else {
					// Cancelling during the download asks the server manager to stop, and the
					// check after getFirmware then returns.
					_serverManager.cancellGetFirmware();
				}
			}
		});
		
		if (_firmwareUpdateCancelled)
			return true;
		
		if (firmwarePackets != null) {
			boolean res = false;
			
			for (int i = 0; i < firmwarePackets.size(); i++) {
				if (_firmwareUpdateCancelled)
					return true;
				
				// Each packet carries its index and the total so the device side can report
				// progress; the first failure leaves res false and stops sending.
				res = _hbCont.sendFirmwarePacket(firmwarePackets.get(i), i, firmwarePackets.size());
				
				if (!res)
					break;
			}
			
			if (_firmwareUpdateCancelled)
				return true;
			
			if (res) {
				if (_firmwareUpdateCancelled)
					return true;
				
				// Set before the reboot so the coming disconnect, reconnect and init packet are
				// handled as update steps rather than reported as normal events.
				_afterFirmwareUpdate = true;
				
				//First reboot from flash
				boolean rebootRes = _hbCont.rebootFromFlash();
				
				if (rebootRes) {
					//Wait for the device to disconnect
					int doneTime = 0;
					// Each of the three waits lasts up to RECONNECT_AFTER_REBOOT_TIMEOUT in 200 ms
					// steps, so the whole reboot phase can take up to 75 seconds.
					while (_hbCont.isConnected() && doneTime < RECONNECT_AFTER_REBOOT_TIMEOUT) {
						doneTime += 200;
						
						try {
							Thread.sleep(200);
						}
						catch(InterruptedException e) { }
					}
					
					// Listening is restarted so the controller accepts the device when it comes
					// back after the reboot.
					_hbCont.listen();
	
					doneTime = 0;
					
					while (!_hbCont.isConnected() && doneTime < RECONNECT_AFTER_REBOOT_TIMEOUT) {
						doneTime += 200;
						
						try {
							Thread.sleep(200);
						}
						catch(InterruptedException e) { }
					}

					if (_hbCont.isConnected()) {
						_getInitPacketFinished = false;
						
						_hbCont.getDeviceInitPacket();
						
						doneTime = 0;
						
						// Ends when the init packet has arrived and onGetInitPacketDone has
						// cleared _afterFirmwareUpdate, or on timeout.
						while ((!_getInitPacketFinished || _afterFirmwareUpdate) && doneTime < RECONNECT_AFTER_REBOOT_TIMEOUT) {
							
							doneTime += 200;
							
							try {
								Thread.sleep(200);
							}
							catch(InterruptedException e) { }
						}
					}
					
					// Once the reboot command succeeds, the update counts as done whether or not
					// the device reconnected in time.
					return true;
				}
			}
		}
		
		// Download or transfer failures land here and return false unless the update was
		// cancelled.
		return _firmwareUpdateCancelled;
	}
	
	/**
	 * Same start-then-poll pattern as calibration, finished by onPaceDataReceived.
	 */
	private boolean sendPaceData(byte[] commandBytes) {
		_ecgOperationStopped = false;
		_getPaceFinished = false;
		
		_hbCont.getPaceData(commandBytes);
		
		while (!_ecgOperationStopped && !_getPaceFinished) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) { }
		}
		
		return _getPaceFinished;
	}
	
	private boolean doSendSymptoms(String[] symptomsCodesList, boolean noEcgFeedback) {
		return doSendSymptoms(symptomsCodesList, noEcgFeedback, "0", "");
	}
	
	/**
	 * Sends symptoms and reports the result to the success or failed callback registered by
	 * sendSymptoms.
	 */
	private boolean doSendSymptoms(String[] symptomsCodesList, boolean noEcgFeedback, String profileId, String remarks) {
		boolean res = _serverManager.sendSymptoms(symptomsCodesList, noEcgFeedback, profileId, remarks);
		
		if (!res) {
			String onSendSymptomsFailedCallback = _jsCallbacks.get("onSendSymptomsFailedCallback");
			
			if (onSendSymptomsFailedCallback != null) {
				invokeJS(onSendSymptomsFailedCallback, new String[] {  });
			}
		}
		else {
			String onSendSymptomsSuccessCallback = _jsCallbacks.get("onSendSymptomsSuccessCallback");
			
			if (onSendSymptomsSuccessCallback != null) {
				invokeJS(onSendSymptomsSuccessCallback, new String[] {  });
			}
		}
		
		return res;
	}
	
	private boolean getEcg(boolean forceEcg, HybridSetEcgTime params, String[] symptomsCodesList, boolean noEcgFeedback) {
		return getEcg(forceEcg, params, symptomsCodesList, noEcgFeedback, "0", "");
	}
	
	/**
	 * A null symptoms list skips straight to recording, as startEcg does; otherwise symptoms,
	 * connection and electrode status are checked in that order, each failure reporting its own
	 * error code. Then the device is started and the call blocks until upload finishes or stops.
	 */
	private boolean getEcg(boolean forceEcg, HybridSetEcgTime params, String[] symptomsCodesList, boolean noEcgFeedback, String profileId, String remarks) {
		boolean res = false;
		
		String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
		
		if (symptomsCodesList != null) {
			res = _serverManager.sendSymptoms(symptomsCodesList, noEcgFeedback, profileId, remarks);
			
			if (!res) {
				if (onEcgErrorCallback != null) {
					String[] errorParams = { Integer.toString(SEND_SYMPTOMS_ERROR) };
					invokeJS(onEcgErrorCallback, errorParams);
				}
				
				return res;
			}
			
			// The connection is checked only after symptoms have reached the server, so a
			// disconnected device still leaves the symptoms sent.
			if (!_hbCont.isConnected()) {
				if (onEcgErrorCallback != null) {
					String[] errorParams = { Integer.toString(NOT_CONNECTED_ERROR) };
					invokeJS(onEcgErrorCallback, errorParams);
				}
				
				return false;
			}
			
			res = sendElectrodesStatus(false);
			
			if (!res) {
				if (onEcgErrorCallback != null) {
					String[] errorParams = { Integer.toString(SEND_ELECTRODES_ERROR) };
					invokeJS(onEcgErrorCallback, errorParams);
				}
				
				return res;
			}
		}
		_ecgOperationStopped = false;
		
		_getEcgFinished = false;
		
		// Falls back to stored app config; getEcgParams itself returns null when no config is
		// stored.
		if (params == null)
			params = getEcgParams();
		
		_hbCont.getECG(forceEcg, params);
		
		while (!_ecgOperationStopped && !_getEcgFinished) {
			
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) { }
		}
		
		return _getEcgFinished;
	}
	
	/**
	 * Builds recording parameters from stored app config: eight channel sampling times and a rate
	 * flag, 2 for "500" and 1 for any other value. Returns null without config; a missing tag
	 * makes the parse throw.
	 */
	private HybridSetEcgTime getEcgParams() {
		String appConfigXml = _storage.getValue("AppConfig");
		
		if (appConfigXml == null)
			return null;
		
		Hashtable<String, String> parsed = SimpleXMLParser.parseXMLString(appConfigXml);
		
		return new HybridSetEcgTime(
				Short.parseShort(parsed.get("Ch1SamplingTime")),
				Short.parseShort(parsed.get("Ch2SamplingTime")),
				Short.parseShort(parsed.get("Ch3SamplingTime")),
				Short.parseShort(parsed.get("Ch4SamplingTime")),
				Short.parseShort(parsed.get("Ch5SamplingTime")),
				Short.parseShort(parsed.get("Ch6SamplingTime")),
				Short.parseShort(parsed.get("Ch7SamplingTime")),
				Short.parseShort(parsed.get("Ch8SamplingTime")),
				(byte)(parsed.get("SamplingRate").equalsIgnoreCase("500") ? 2 : 1));
	}
	
	/**
	 * Asks the device for status when forced or when nothing is cached, then polls every 100 ms
	 * until bytes arrive, the device disconnects or ELECTRODES_STATUS_TIMEOUT passes.
	 */
	private boolean sendElectrodesStatus(boolean getStatusFromDevice) {
		if (getStatusFromDevice || _electrodesStatusBytes == null) {
			// Cleared first so the loop waits for a fresh reply instead of accepting old bytes.
			_electrodesStatusBytes = null;
			
			_hbCont.getElectrodesStatus();
			
			int waitTime = 0;
			
			while (_electrodesStatusBytes == null && _hbCont.isConnected() && waitTime < ELECTRODES_STATUS_TIMEOUT) {
				waitTime += 100;
				
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException e) {}
			}
			
			// No reply means false and no server request.
			if (_electrodesStatusBytes == null)
				return false;
		}
		
		return _serverManager.sendElectrodesStatus(_electrodesStatusBytes);
	}
	
	/**
	 * The answer arrives later through the observer registered in the constructor.
	 */
	public void checkBillingSupported(String onBillingSupportedCallback) {
		if (onBillingSupportedCallback != null)
			_jsCallbacks.put("onBillingSupportedCallback", onBillingSupportedCallback);
		
		BillingController.checkBillingSupported(_activity);
	}
	
	public void purchase(String itemID, String onPurchaseResponseCallback) {
		if (onPurchaseResponseCallback != null)
			_jsCallbacks.put("onPurchaseResponseCallback", onPurchaseResponseCallback);
		
		BillingController.requestPurchase(_activity, itemID, true);
	}
	
	/**
	 * Only non-null names are stored, so omitted callbacks keep their earlier registration.
	 */
	public void listenForSmartheart(String onConnectedCallback, String onConnectionProblemCallback, String onDisconnectedCallback) {
		if (onConnectedCallback != null)
			_jsCallbacks.put("onConnectedCallback", onConnectedCallback);
		
		if (onConnectionProblemCallback != null)
			_jsCallbacks.put("onConnectionProblemCallback", onConnectionProblemCallback);
		
		if (onDisconnectedCallback != null)
			_jsCallbacks.put("onDisconnectedCallback", onDisconnectedCallback);
		
		_hbCont.listen();
	}
	
	public void stopListenForSmartheart() {
		_hbCont.stopListen();
	}
	
	/**
	 * Runs off the caller's thread; the result arrives through onGetElectrodesStatusDone, and if
	 * the device is not connected no callback is ever made.
	 */
	public void getElectrodesStatus(final String onGetElectrodesStatusDoneCallback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (_hbCont.isConnected()) {
					if (onGetElectrodesStatusDoneCallback != null)
						_jsCallbacks.put("onGetElectrodesStatusDoneCallback", onGetElectrodesStatusDoneCallback);
					
					_hbCont.getElectrodesStatus();
				}
			}
		}).start();
	}
	
	/**
	 * Reuses the stored acoustic device id; a failed re-init passes the quoted text 'null' as the
	 * session id.
	 */
	public void reInitAcousticServerSession(final String onAcousticServerSessionReInitialized) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				_sessionId = _serverManager.reInitSession(_acousticDeviceId);
				
				if (onAcousticServerSessionReInitialized != null) {
					String[] params = { "'" + _sessionId + "'" };
					
					invokeJS(onAcousticServerSessionReInitialized, params);
				}
			}
		}).start();
	}
	public void initServerSession(final String appCulture, final String custPointer, final String onHybridServerSessionInitializedCallback, final String onHybridServerSessionInitializationFailedCallback) {
		doInitServerSession(appCulture, custPointer, -1, -1, null, onHybridServerSessionInitializedCallback, onHybridServerSessionInitializationFailedCallback);
	}
	
	public void initAcousticServerSession(final String appCulture, final String custPointer, final int samplingRate, final int dataType, final String deviceKey, final String onHybridServerSessionInitializedCallback, final String onHybridServerSessionInitializationFailedCallback) {
		doInitServerSession(appCulture, custPointer, samplingRate, dataType, deviceKey, onHybridServerSessionInitializedCallback, onHybridServerSessionInitializationFailedCallback);
	}
	
	/**
	 * Shared by the plain and acoustic entry points; the sampling rate, data type and device key
	 * are not used in this method.
	 */
	private void doInitServerSession(final String appCulture, final String custPointer, final int samplingRate, final int dataType, final String deviceKey, final String onHybridServerSessionInitializedCallback, final String onHybridServerSessionInitializationFailedCallback) {
		// Without a configured server URL, failure is reported at once on the calling thread.
		if (!_ecgWebServiceUrlSet)
			invokeJS(onHybridServerSessionInitializationFailedCallback, new String[] {  });
		else {
			
			if (_serverManager == null)
				_serverManager = new HybridServerManager(_activity, _storage);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (isAcousticApp()) {
						// The acoustic device id is custPointer, an underscore and a local
						// timestamp in yyyyMMdd_HHmmssSSS form, so every session gets a new id.
						String acousticDeviceId = custPointer + "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
						_sessionId = _serverManager.initSession(custPointer, acousticDeviceId);
						_acousticDeviceId = acousticDeviceId;
					}
					else
						_sessionId = _serverManager.initSession(custPointer);
					
					boolean res = false;
					
					if (_sessionId != null) {
						// Stored so later REQUEST_DEVICE_CALL_DATA commands can resend call data
						// in the same culture.
						_storage.storeValue("AppCulture", appCulture);
						
						res = _serverManager.sendCallData(appCulture);
						
					}
					
					String[] params = { };
					
					// Success needs both a session id and accepted call data; failing either
					// reports the failed callback with no arguments.
					if (!res) {
						
						if (onHybridServerSessionInitializationFailedCallback != null)
							invokeJS(onHybridServerSessionInitializationFailedCallback, params);
					}
					else {
						if (onHybridServerSessionInitializedCallback != null) {
							params = new String[] { "'" + _sessionId + "'" };
							
							invokeJS(onHybridServerSessionInitializedCallback, params);
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Registers both callbacks and sends symptoms on a new thread; profileId goes to the server as
	 * text.
	 */
	public void sendSymptoms(final String[] symptomsCodesList, final boolean noEcgFeedback, final String onSendSymptomsSuccessCallback, final String onSendSymptomsFailedCallback, final int profileId, final String remarks) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				_jsCallbacks.put("onSendSymptomsSuccessCallback", onSendSymptomsSuccessCallback);
				_jsCallbacks.put("onSendSymptomsFailedCallback", onSendSymptomsFailedCallback);
				
				doSendSymptoms(symptomsCodesList, noEcgFeedback, Integer.toString(profileId), remarks);
			}
		}).start();
	}
	
	public void sendElectrodesStatus(final String onSendElectrodesStatusSuccessCallback, final String onSendElectrodesStatusFailedCallback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The failed callback gets "true" when the device is not connected and no argument
				// for other failures, so the page can tell the two apart.
				if (!_hbCont.isConnected()) {
					if (onSendElectrodesStatusFailedCallback != null)
						invokeJS(onSendElectrodesStatusFailedCallback, new String[] { "true" } );
				}
				else {
					// false reuses bytes cached from the last status event when there are any.
					boolean res = sendElectrodesStatus(false);
					
					if (!res) {
						if (onSendElectrodesStatusFailedCallback != null)
							invokeJS(onSendElectrodesStatusFailedCallback, new String[] {  } );
					}
					else {
						if (onSendElectrodesStatusSuccessCallback != null)
							invokeJS(onSendElectrodesStatusSuccessCallback, new String[] {  } );
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Registers every callback given, nulls included, which clears earlier ones; a blank
	 * command-received name removes that role. It then records without sending symptoms, and
	 * onEcgDataReceived starts the command sequence when the upload completes.
	 */
	public void startEcg(final boolean noEcgFeedback, final String onEcgProgress, final String onEcgDone, final String onEcgError, final String onGetCommandProgress, final String onGetCommandDoneCallback, final String onGetCommandErrorCallback, final String onBeforeFirmwareUpdateCallback, final String onGetEcgCommandReceivedCallback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				_jsCallbacks.put("onEcgProgressCallback", onEcgProgress);
				_jsCallbacks.put("onEcgDoneCallback", onEcgDone);
				_jsCallbacks.put("onEcgErrorCallback", onEcgError);
				
				_jsCallbacks.put("onGetCommandProgressCallback", onGetCommandProgress);
				_jsCallbacks.put("onGetCommandDoneCallback", onGetCommandDoneCallback);
				_jsCallbacks.put("onGetCommandErrorCallback", onGetCommandErrorCallback);
				_jsCallbacks.put("onBeforeFirmwareUpdateCallback", onBeforeFirmwareUpdateCallback);
				
				if (onGetEcgCommandReceivedCallback != null && onGetEcgCommandReceivedCallback.trim().length() > 0)
					_jsCallbacks.put("onGetEcgCommandReceivedCallback", onGetEcgCommandReceivedCallback);
				else
					_jsCallbacks.remove("onGetEcgCommandReceivedCallback");
				
				// Requires stored app config, since getTotalPackets is called on the result
				// without a null check.
				HybridSetEcgTime params = getEcgParams();
				
				_totalEcgPackets = params.getTotalPackets();
				_receivedEcgPackets = 0;
				_sentToServerEcgPackets = 0;
				
				getEcg(true, params, null, noEcgFeedback);
			}
		}).start();
	}
	
	/**
	 * The reply comes through onGetInitPacketDone; when the device is not connected nothing is
	 * requested and no callback follows.
	 */
	public void initSmartheart(String onSmartheartInitCallback) {
		if (onSmartheartInitCallback != null)
			_jsCallbacks.put("onSmartheartInitCallback", onSmartheartInitCallback);
		
		if (_hbCont.isConnected())
			_hbCont.getDeviceInitPacket();
	}
	
	public void shutdownSmartheart() {
		_hbCont.shutdownDevice();
	}
	
	public void stopEcgData() {
		_hbCont.stopEcgData();
	}
	
	public boolean isConnected() {
		return _hbCont.isConnected();
	}
	
	public void setMuGenderAndSize(byte muGenderAndSize, String onSetMuGenderAndSizeCallback) {
		if (onSetMuGenderAndSizeCallback != null)
			_jsCallbacks.put("onSetMuGenderAndSizeResultCallback", onSetMuGenderAndSizeCallback);
		
		_hbCont.setMuGenderAndSize(muGenderAndSize);
	}
	
	/**
	 * The flag ends the command loop at its next check; the activity is finished at once.
	 */
	public void exitApp() {
		_exitApp = true;
		_activity.finish();
	}
	
	/**
	 * Each call creates its own player, which releases itself when playback completes.
	 */
	public void playGong() {
		_mediaPlayer = MediaPlayer.create(_activity, R.raw.gong);

		_mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		
		_mediaPlayer.start();
	}
	
	/**
	 * Picks a localized clip: the after-preview clip when preview is set, then the physician or
	 * consumer clip, then the en_us clip. Culture "pt-BR" becomes "pt_br" and then "pt".
	 */
	public void playRecordingStarted(String appCulture, boolean forPhysician, final String onCompletedCallback, boolean preview) {
		
		// Example: "en-US" becomes "en_us", so a physician recording looks up
		// "ecg_recording_en_us".
		String culture = appCulture.replace("-", "_").toLowerCase();
		
		if (culture.startsWith("de"))
			culture = "de";
		else if (culture.startsWith("pt"))
			culture = "pt";
		else if (culture.startsWith("zh"))
			culture = "zh";
		
		int resId = 0;
		
		if (preview)
			resId = _activity.getResources().getIdentifier("ecg_recording_after_preview_" + culture, "raw", _activity.getPackageName());
		
		if (resId == 0) {
			String resourceName;
			
			if (forPhysician) {
				resourceName = "ecg_recording_" + culture;
			}
			else {
				resourceName = "ecg_recording_consumer_" + culture;
			}

			resId = _activity.getResources().getIdentifier(resourceName, "raw", _activity.getPackageName());
		}
		
		if (resId == 0) {
			resId = R.raw.ecg_recording_en_us;
		}
		
		if (resId != 0) {
			_mediaPlayer = MediaPlayer.create(_activity, resId);
	
			_mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					
					if (onCompletedCallback != null) {
						invokeJS(onCompletedCallback, new String[] { });
					}
				}
			});
			
			// Exceptions from prepare are only logged, and start is still called.
			try {
				_mediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			_mediaPlayer.start();
		}
	}
	
	/**
	 * Same culture handling as the start clip; the acoustic app uses the acoustic_ clip set with
	 * its own en_us fallback.
	 */
	public void playRecordingCompleted(String appCulture) {
		
		String culture = appCulture.replace("-", "_").toLowerCase();
		
		if (culture.startsWith("de"))
			culture = "de";
		else if (culture.startsWith("pt"))
			culture = "pt";
		else if (culture.startsWith("zh"))
			culture = "zh";
		
		int resId;
		
		if (!isAcousticApp()) {
		
			resId = _activity.getResources().getIdentifier("ecg_recording_completed_" + culture, "raw", _activity.getPackageName());
		
			if (resId == 0)
				resId = R.raw.ecg_recording_completed_en_us;
		}
		else {
			resId = _activity.getResources().getIdentifier("acoustic_ecg_recording_completed_" + culture, "raw", _activity.getPackageName());
			
			if (resId == 0)
				resId = R.raw.acoustic_ecg_recording_completed_en_us;
		}
		
		if (resId != 0) {
			_mediaPlayer = MediaPlayer.create(_activity, resId);

			_mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			
			try {
				_mediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			_mediaPlayer.start();
		}
	}
	
	/**
	 * Checked by updateFirmware between its steps and by the download progress listener.
	 */
	public void cancelFirmwareUpdate() {
		_firmwareUpdateCancelled = true;
	}
	
	public void showToast(final String msg) {
		_handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Stored as lowercase text; the waiting firmware command compares it ignoring case.
	 */
	public void setFirmwareUpdateApproval(boolean approved) {
		_firmwareUpdateApproved = Boolean.toString(approved).toLowerCase();
	}
	
	public void showBusy(final boolean isBusy) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				_activity.showBusy(isBusy);
			}
		});
	}

	public void showBusy(final boolean isBusy, final boolean transparent, final String message) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_activity.showBusy(isBusy, transparent, message);
			}
		});
	}
	
	/**
	 * Only the first registered name is kept; later calls with another name leave the stored one
	 * in place.
	 */
	public void showContacts(final String onClosedCallback) {
		
		if (onClosedCallback != null) {
			String cb = _jsCallbacks.get("onContactsClosedCallback");
			
			if (cb == null)
				_jsCallbacks.put("onContactsClosedCallback", onClosedCallback);
		}
		_activity.showContacts();
	}
	
	public String getPhoneInfo() {
		return "Android " + android.os.Build.VERSION.RELEASE + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
	}
	
	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public void setEcgWebServiceUrl(String url) {
		// A value starting with "http" loses everything up to and including "://", so only host
		// and path are stored.
		if (url.indexOf("http") == 0)
			url = url.substring(url.indexOf("://") + 3);
		
		_storage.storeValue("EcgServerUrl", url);
		
		_ecgWebServiceUrlSet = true;
	}
	
	/**
	 * Returns the message extra of the intent that launched the activity, or null if there is
	 * none.
	 */
	public String getLastC2dmMessage() {
		return _activity.getIntent().getStringExtra(SmartheartActivity.GCM_MESSAGE);
	}
	
	public void hideMenu() {
		//Delegates to the page's own hideMenu function
		invokeJS("hideMenu", new String[0]);
	}
	
	public String getOsCulture() {
		return Locale.getDefault().toString().replace("_", "-");
	}
	
	public String getAppVersion() {
		String version;
		
		try {
			version = _activity.getPackageManager().getPackageInfo(_activity.getPackageName (), 0).versionName;
			
			// Demo environments get a label around the version name.
			if (Utils.isClosedDemoEnvironment(_activity))
				version = "Demo Vesion (" + version + ")";
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
				
		return version;
	}
	
	/**
	 * Returns -1 when the package lookup fails.
	 */
	public int getAppVersionCode() {
		int code = -1;
		
		try {
			code = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionCode;
		}
		catch (Exception ex) { }
		
		return code;
	}
	
	public void requestEnableBt(String onBtEnabledCallback) {
		
		if (onBtEnabledCallback != null)
			_jsCallbacks.put("onBtEnabledCallback", onBtEnabledCallback);
		
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		
		_activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}
	
	public void requestDiscoverable(String onDiscoverableCallback) {
		if (onDiscoverableCallback != null)
			_jsCallbacks.put("onDiscoverableCallback", onDiscoverableCallback);
		
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Asks for 240 seconds of discoverability; the outcome reaches onActivityResult.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 240);
		_activity.startActivityForResult(discoverableIntent, REQUEST_BT_DISCOVERALE);
	}
	
	/**
	 * Opens the URL through a PendingIntent; a canceled intent is only logged.
	 */
	public void openUrl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PendingIntent actionPendingIntent = PendingIntent.getActivity(_activity, 0, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			actionPendingIntent.send();
		} catch (PendingIntent.CanceledException e1) {
			e1.printStackTrace();
		}
	}
	
	public boolean hasBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		return mBluetoothAdapter != null;
	}
	
	public boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * True only while the adapter is in connectable-and-discoverable scan mode.
	 */
	public boolean isDiscoverable() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		return mBluetoothAdapter != null && mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}
	
	public void storeValue(String key, String value) {
		_storage.storeValue(key, value);
	}
	
	public String getStoredValue(String key) {
		return _storage.getValue(key);
	}
	
	/**
	 * Treats the URL array as two halves 13 entries apart: entry i and entry i + 13 are both
	 * turned into data URLs joined by "@$@", which then replace the second URL, minus its query
	 * string, in the XML. With 26 entries, 0-12 pair with 13-25.
	 */
	public void createBase64EcgImagesDataXml(final String[] ecgLeadsUrls, final String ecgXml, final String ecgId, final String ecgDate, final String onBase64XmlReady) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String newXml = ecgXml;
					String url, noCache, base64AndUrl = "";
					
					for (int i = 0; i < ecgLeadsUrls.length / 2; i++) {
						base64AndUrl = toDataUrl(ecgLeadsUrls[i]) + "@$@" + toDataUrl(ecgLeadsUrls[i + 13]);
						url = ecgLeadsUrls[i + 13];
						// The second URL must contain "?", otherwise substring throws and the
						// outer catch ends the method without calling back.
						noCache = url.substring(0, url.lastIndexOf("?"));
						newXml = newXml.replace(noCache, base64AndUrl);
					}
					
					if (onBase64XmlReady != null) {
						// The XML is sent as one quoted literal with line breaks removed, followed
						// by the quoted id and date.
						String[] params = { "'" + newXml.replace("\n", "").replace("\r", "") + "'", "'" + ecgId + "'", "'" + ecgDate + "'" };
						
						invokeJS(onBase64XmlReady, params);
					}
				}
				catch (OutOfMemoryError ooe) {
					ooe.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Reads the whole resource into memory, Base64-encodes it without line breaks and adds
			// a PNG data-URL prefix; any failure returns an empty string.
			private String toDataUrl(String url) {
				String base64 = "", base64AndUrl = "";
				
				try {
					URL imgUrl = new URL(url);
			        InputStream is = (InputStream)imgUrl.getContent();
			        
					byte[] buffer = new byte[8192];
					int bytesRead;
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					while ((bytesRead = is.read(buffer)) != -1)
					{
						output.write(buffer, 0, bytesRead);
					}
					is.close();
					
					
					base64 = Utils.toBase64String(output.toByteArray());
					base64 = base64.replace("\n", "").replace("\r", "");
					base64AndUrl  = "data:image/png;base64," + base64;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return base64AndUrl;
			}
		}).start();
	}
	
	public void setVolume(int percentage) {
		try {
			AudioManager audioManager = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
			
			// Only the first call saves the user's level, so repeated calls still restore the
			// original.
			if (_userVolume == -1)
				_userVolume  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Example: 50 percent of a maximum of 15 gives 7.5, truncated to 7.
			int newVol = (int)((percentage / 100d) * max);
			
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
		}
		catch (Exception ex) {
			Log.e(SmartheartActivity.LOG_TAG, ex.getMessage());
		}
	}
	
	/**
	 * Writes the saved level back only when one was saved, then marks nothing saved.
	 */
	public void restoreUserVolume() {
		try {
			if (_userVolume != -1) {
				AudioManager audioManager = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
				
				audioManager  .setStreamVolume(AudioManager.STREAM_MUSIC, _userVolume, 0);
				_userVolume = -1;
			}
		}
		catch (Exception ex) {
			Log.e(SmartheartActivity.LOG_TAG, ex.getMessage());
		}
	}
	
	public void log(String tag, String message) {
		log(tag, message, "i");
	}
	
	/**
	 * Accepts d, e, w and v in any case; any other level logs at info.
	 */
	public void log(String tag, String message, String level) {
		if (level.equalsIgnoreCase("d"))
			Log.d(tag, message);
		else if (level.equalsIgnoreCase("e"))
			Log.e(tag, message);
		else if (level.equalsIgnoreCase("w"))
			Log.w(tag, message);
		else if (level.equalsIgnoreCase("v"))
			Log.v(tag, message);
		else
			Log.i(tag, message);
	}
	
	/**
	 * The flag is set before shutdown so the resulting disconnect is not reported to the page.
	 */
	public void disableBluetooth() {
		_btDisabledByUser = true;
		
		if (isConnected())
			shutdownSmartheart();
		
		_hbCont.disableBluetooth();
	}
	
	/**
	 * Rotation -1 skips the 270-degree scroll adjustment.
	 */
	public void showHorizontalZoomedEcgLeads(boolean show, int leadIndex) {
		showHorizontalZoomedEcgLeads(show, leadIndex, -1);
	}
	
	/**
	 * A zero-length animation that persists its end state turns the lead images 180 degrees about
	 * their center at once; clockwise rotates to 180 and the other direction back to 0.
	 */
	public void rotateHorizontalZoomedEcgLeads(final boolean clockwise) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout llZoomedLeads = _activity.getHorizontalZoomedEcgLeadsLayout();
				
				ScrollView sv = (ScrollView)llZoomedLeads.getChildAt(0);
				LinearLayout ll = (LinearLayout)sv.getChildAt(0);


				RotateAnimation anim = new RotateAnimation(clockwise ? 0 : 180, clockwise ? 180 : 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				anim.setFillAfter( true );
				
				anim.setDuration(0);
				ll.startAnimation(anim);

			}
		});
	}
	
	/**
	 * The zoom layout holds a ScrollView whose LinearLayout has one image per lead; lead 0 is the
	 * rhythm strip at child 12 and lead n is child n - 1, so lead 3 scrolls to child 2.
	 */
	public void showHorizontalZoomedEcgLeads(final boolean show, final int leadIndex, final int rotation) {
		_handler.post(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout llZoomedLeads = _activity.getHorizontalZoomedEcgLeadsLayout();
				
				ScrollView sv = (ScrollView)llZoomedLeads.getChildAt(0);
				LinearLayout llImages = (LinearLayout)sv.getChildAt(0);
				
				if (show) {
					if (leadIndex > -1) {
						ImageView iv = (ImageView)llImages.getChildAt(leadIndex > 0 ? leadIndex - 1 : 12);
						
						// Scrolls so the image's top sits just below the status bar.
						int scrollTo = iv.getTop() - Utils.getStatusBarHeight(_activity);
						
						// At 270 degrees the offset is measured from the bottom of the list; lead
						// 0 uses the height of child 11 as the row height, and the status bar
						// height is added or removed depending on soft keys.
						if (rotation == 270) {
							if (leadIndex == 0) {
								scrollTo = llImages.getHeight() - iv.getTop() - llImages.getChildAt(11).getHeight();
							}
							else {
								scrollTo = llImages.getHeight() - iv.getBottom();
							}
							
							if (Utils.hasSoftKeys(_activity.getWindowManager())) {
								scrollTo += Utils.getStatusBarHeight(_activity);
							}
							else {
								scrollTo -= Utils.getStatusBarHeight(_activity);
							}
						}
						
						// Negative offsets are clamped to the top.
						if (scrollTo < 0)
							scrollTo = 0;
						
						sv.scrollTo(0, scrollTo);
					}
					
					llZoomedLeads.setVisibility(View.VISIBLE);
				}
				else {
					llZoomedLeads.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Downloads every image on a worker thread, keeps an unrotated copy and rotates the shown one
	 * by 90 degrees; a failed download leaves a null entry, which clears that image view.
	 */
	public void loadEcgHorizontalZoomImages(final String[] imagesUrls) {
		new Thread(new Runnable() {
			public void run() {
		        Bitmap[] bitmaps = new Bitmap[imagesUrls.length];
		        final Bitmap [] unrotatedBitmaps = new Bitmap[imagesUrls.length]; 
		        
		        for (int i = 0; i < bitmaps.length; i++) {
		        	try {
		        		bitmaps[i] = Utils.downloadBitmap(imagesUrls[i]);
		        		
		        		unrotatedBitmaps[i] = Bitmap.createBitmap(bitmaps[i]);
		        		// The unrotated copies are built but not handed to the views; only the
		        		// rotated bitmaps are shown.
		        		bitmaps[i] = Utils.rotateBitmap(bitmaps[i], 90);
		        	}
		        	catch (Exception ex) {
		        		Log.e(SmartheartActivity.LOG_TAG, "EXCEPTION LOADING ZOOM ECG IMAGE: " + imagesUrls[i]);
		        		ex.printStackTrace();
		        	}
		        	catch (OutOfMemoryError err) {
		        		Log.e(SmartheartActivity.LOG_TAG, "ERROR LOADING ZOOM ECG IMAGE: " + imagesUrls[i]);
		        		err.printStackTrace();
		        	}
		        }
		        
		        _handler.post(new Runnable() {
					
					@Override
					public void run() {
						LinearLayout llZoomedLeads = _activity.getHorizontalZoomedEcgLeadsLayout();
						
						ScrollView sv = (ScrollView)llZoomedLeads.getChildAt(0);
						LinearLayout llImages = (LinearLayout)sv.getChildAt(0);
						
						int marginTop = Utils.getStatusBarHeight(_activity);
						
						//Keep the first image below the status bar
						((LinearLayout.LayoutParams)((ImageView)llImages.getChildAt(0)).getLayoutParams()).topMargin = marginTop;
						
						// URL 0 is the rhythm strip; URLs 1 onward fill children 0 onward, so
						// child i shows bitmap i + 1.
						for (int i = 0; i < bitmaps.length - 1; i++) {
			        		ImageView iv = (ImageView)llImages.getChildAt(i);
			        		
			        		iv.setImageBitmap(bitmaps[i + 1]);
			        	}
						
						// Child 12 must exist, so the layout needs at least 13 image views.
						ImageView ivRhythm = (ImageView)llImages.getChildAt(12);
						
						ivRhythm.setImageBitmap(bitmaps[0]);
					}
				});        	
			}

			
		}).start();
	}
	
	/**
	 * Draws twelve lead images in three rows of four with the rhythm strip below, saves the result
	 * as a PNG and opens it in a viewer. All leads must share the size of bitmaps[1].
	 */
	private void generateEcgImage(Bitmap[] bitmaps) {
		int leftMargin = 20, topMargin = 20, imageMargin = 5, rhythmTopMargin = 20;
		
		// Example: 200 x 100 leads give a width of 800 + 40 + 15 = 855 and a rhythm width of 815.
		int bmpWidth = bitmaps[1].getWidth() * 4 + (leftMargin * 2) + (imageMargin * 3);
		int rhythmWidth = bmpWidth - leftMargin * 2;
		
		// The rhythm strip keeps its aspect ratio: a 1000 x 100 strip at width 815 gets height
		// (int)(815 * 0.1) = 81.
		int rhythmHeight = (int)(rhythmWidth * ((float)bitmaps[0].getHeight() / bitmaps[0].getWidth()));
		
		// Continuing the example: 300 + 60 + 20 + 81 = 461 pixels high.
		int bmpHeight = bitmaps[1].getHeight() * 3 + (topMargin * 3) + rhythmTopMargin + rhythmHeight;
		
		Bitmap newImage = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
				
		Canvas canvas = new Canvas(newImage);
		
		canvas.drawColor(Color.BLACK);
		
		try {
			int top = 0;
			int leadWidth = bitmaps[1].getWidth();
			int leadHeight = bitmaps[1].getHeight();
			
			// 3 rows of 4 leads, lead i + (j - 1) * 3 goes to row i, column j
			for (int i = 1; i < 4; i++) {
				for (int j = 1; j < 5; j++) {
					int left = leftMargin + (leadWidth + imageMargin) * (j - 1);
					top = topMargin + (leadHeight + imageMargin) * (i - 1);
					
					// Row i, column j shows bitmaps[i + (j - 1) * 3], so the first column holds 1
					// to 3 and the last holds 10 to 12.
					canvas.drawBitmap(bitmaps[i + (j - 1) * 3], left, top, null);
				}
			}
			
			Bitmap scaledRhythm = Bitmap.createScaledBitmap(bitmaps[0], rhythmWidth, rhythmHeight, true);
			
			// Uses top from the last row drawn, so the strip starts one lead height and margin
			// below it.
			canvas.drawBitmap(scaledRhythm, leftMargin, top + leadHeight + imageMargin, null);
			
			// Writes into the public Downloads directory, replacing any earlier file of the same
			// name.
			String fn = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
			
			fn += "/tempEcgLeads.png";
			
			final String tempBmp = fn;
			
			File f = new File(fn);
			FileOutputStream out = null;
		
			try {
				if (f.exists())
					f.delete();
				
				out = new FileOutputStream(fn);
	
				newImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (out != null)
						out.close();
					
					// Recycles the caller's bitmaps, so they must not be used after this call.
					for (int i = 0; i < bitmaps.length; i++) {
						bitmaps[i].recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The viewer is started through the handler using a file URI to the saved PNG.
			_handler.post(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + tempBmp), "image/png");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					_activity.startActivity(intent);
				}
			});
			newImage.recycle();
			newImage = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (newImage != null)
				newImage.recycle();
		}
	}
	
	public boolean isOnline() {
		return new SysServicesHelper(_activity, _storage).isOnline();
	}
	
	/**
	 * Returns true only when the soft keyboard hide call completed without an exception.
	 */
	public boolean hideKeyboard() {
		boolean res = false;
		
		try {
			InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_activity.getAppView().getWindowToken(), 0); 
			
			res = true;
		}
		catch (Exception ex) {
			Log.e(SmartheartActivity.LOG_TAG, "ERROR HIDING KEYBOARD");
			ex.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Passes null for the firmware callback, which removes any registered firmware-done role.
	 */
	public void setSmartheartMultiPairingCallbacks(String onSmartheartButtonPressedCallback, String onSmartheartRejectionReceivedCallback, String onSmartheartConnectedToSomeoneElse) {
		setExtraCallbacks(onSmartheartButtonPressedCallback, onSmartheartRejectionReceivedCallback, onSmartheartConnectedToSomeoneElse, null);
	}
	
	/**
	 * Null or blank names remove the role, so an event without a registered handler triggers no
	 * page call.
	 */
	public void setExtraCallbacks(String onSmartheartButtonPressedCallback, String onSmartheartRejectionReceivedCallback, String onSmartheartConnectedToSomeoneElse, String onFirmwareUpdateDoneCallback) {
		
		if (onSmartheartButtonPressedCallback != null && onSmartheartButtonPressedCallback.trim().length() > 0)
			_jsCallbacks.put("onSmartheartButtonPressedCallback", onSmartheartButtonPressedCallback);
		else
			_jsCallbacks.remove("onSmartheartButtonPressedCallback");
		
		if (onSmartheartRejectionReceivedCallback != null && onSmartheartRejectionReceivedCallback.trim().length() > 0)
			_jsCallbacks.put("onSmartheartRejectionReceivedCallback", onSmartheartRejectionReceivedCallback);
		else
			_jsCallbacks.remove("onSmartheartRejectionReceivedCallback");
		
		if (onSmartheartConnectedToSomeoneElse != null && onSmartheartConnectedToSomeoneElse.trim().length() > 0)
			_jsCallbacks.put("onSmartheartConnectedToSomeoneElseCallback", onSmartheartConnectedToSomeoneElse);
		else
			_jsCallbacks.remove("onSmartheartConnectedToSomeoneElseCallback");
		
		if (onFirmwareUpdateDoneCallback != null && onFirmwareUpdateDoneCallback.trim().length() > 0)
			_jsCallbacks.put("onFirmwareUpdateDoneCallback", onFirmwareUpdateDoneCallback);
		else
			_jsCallbacks.remove("onFirmwareUpdateDoneCallback");
	}
	
	/**
	 * Ignored unless the device is connected.
	 */
	public void rejectSmartheart(byte seconds) {
		if (_hbCont.isConnected())
			_hbCont.rejectSmartheart(seconds);
	}
	
	public void showAlert(String message, String title, String okText) {
		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
		
		alert.setMessage(message);
		alert.setTitle(title);
		// Not cancelable, so the dialog closes only through its button or dismissAlert.
		alert.setCancelable(false);
		
		alert.setNeutralButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The page's nativeAlertOnDismiss is called first, then cleared after a delay.
				invokeJS("nativeAlertOnDismiss", new String[] {  });
				clearAlertDependencies();
			}
		});

		_displayedAlert = alert.show();
	}
	
	public void dismissAlert() {
		if (_displayedAlert != null) {
			_displayedAlert.dismiss();
			clearAlertDependencies();
		}
	}
	
	/**
	 * Through invokeJS this becomes "if(window.setTimeout)setTimeout(function()
	 * {window.nativeAlertOnDismiss = null; },2000);", so the page handler is nulled two seconds
	 * later.
	 */
	private void clearAlertDependencies() {
		_displayedAlert = null;
		//Clears the JS dismiss handler after a delay
		invokeJS("setTimeout", new String[] { "function() {window.nativeAlertOnDismiss = null; }", "2000" });
	}
	
	public void showList(String[] itemsList, final String onItemSelectedCallback) {
		
		ListView list = new ListView(_activity);
		// The list is fixed at 400 by 600 pixels inside the dialog.
		list.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_activity,
                android.R.layout.simple_list_item_1, itemsList);
		
		list.setAdapter(adapter);

		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
		
		alert.setView(list);

		final AlertDialog theAlert = alert.show();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (onItemSelectedCallback != null) {
					// Passes the zero-based row position, then closes the dialog.
					invokeJS(onItemSelectedCallback, new String[] { Integer.toString(position) });
				}
				theAlert.dismiss();
			}
		});				
	}
	
	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		//get the imei (international mobile equipment identity)
		return telephonyManager.getDeviceId();
	}
	
	public int getSdkNum() {
		return Build.VERSION.SDK_INT;
	}
	
	public void showSlowInternetMessage(boolean show, String message) {
		_activity.showSlowInternetMessage(show, message);
	}
	
	/**
	 * Posted so the activity changes its views on the handler's thread.
	 */
	public void showHideDisclaimerWebView(final boolean show, final String htmlText)
	{
		_handler.post(new Runnable() {
			
			@Override
			public void run() {
				_activity.showHideDisclaimerWebView(show, htmlText);
			}
		});
	}
	
	public boolean isClosedDemoEnvironment() {
		return Utils.isClosedDemoEnvironment(_activity);
	}
	
	public String getAppPackageName() {
		return _activity.getApplicationContext().getPackageName();
	}
	
	public String getAppName() {
		return _activity.getResources().getString(isAcousticApp() ? R.string.acoustic_app_name : R.string.app_name);
	}
	
	/**
	 * Decided by the application object; it selects server session ids, sound clips and the app
	 * name.
	 */
	private boolean isAcousticApp() {
		return ((SmartheartApp)_activity.getApplication()).isAcousticApp();
	}
	
	/**
	 * Registers the acoustic callbacks, builds a processor for the chosen device and starts
	 * microphone recording whose buffers feed the processor; detection, upload and completion are
	 * then driven by the processor's listener.
	 */
	public void startListeningForAcousticEcg(int samplingRate, final int dataType, int deviceCode, int minSnrValue, String onAcousticEcgDetectedCallback, String onEcgProgress, String onEcgDone, String onEcgError, String onRecordingStateChangedCallback) {
		_jsCallbacks.put("onEcgProgressCallback", onEcgProgress);
		_jsCallbacks.put("onEcgDoneCallback", onEcgDone);
		_jsCallbacks.put("onEcgErrorCallback", onEcgError);
		_jsCallbacks.put("onAcousticEcgDetectedCallback", onAcousticEcgDetectedCallback);
		_jsCallbacks.put("onRecordingStateChangedCallback", onRecordingStateChangedCallback);
		
		int recordingBufferSize;
		
		// 44100 Hz uses 1024-sample buffers, every other rate uses 512.
		if (samplingRate == 44100)
			recordingBufferSize = 1024;
		else
			recordingBufferSize = 512;
		
		// Device code 100 selects CARDIO_B; any other code selects CARDIO_SEN_C.
		final AcousticDevice device = deviceCode == 100 ? AcousticDataProcessor.AcousticDevice.CARDIO_B : AcousticDataProcessor.AcousticDevice.CARDIO_SEN_C;
		
		_acoustic = createAcousticDataProcessor(device, samplingRate, recordingBufferSize, dataType, minSnrValue);
		_ecgOperationStopped = false;
		
		// Reset so the end of data can take the done branch unless a call intervenes.
		_callAnswered = false;
		_audioRecorder = new WavRecorder(samplingRate, null, new IWavRecorderListener() {
			@Override
			public void onRead(short [] buffer) {
				// dataType 1 is passed to the processor as a boolean flag with each buffer.
				_acoustic.addSamples(buffer, dataType == 1);
			}
		});
		
		try {
			_silenceDetected = false;
			// The page hears "recording true" only when start did not throw.
			_audioRecorder.start(false);
			
			if (onRecordingStateChangedCallback != null)
				invokeJS(onRecordingStateChangedCallback, new String[] { "true" });
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Runs the same acoustic pipeline on samples from a bundled CSV asset instead of the
	 * microphone, and stores "300" under minVPTP first.
	 */
	public void loadAcousticEcgFromCSV(final String ecgType, final int samplingRate, final int dataType, int deviceCode, int minSnrValue, String onAcousticEcgDetectedCallback, String onEcgProgress, String onEcgDone, String onEcgError, String onRecordingStateChanged) {
		_storage.storeValue("minVPTP", "300");
		
		_jsCallbacks.put("onEcgProgressCallback", onEcgProgress);
		_jsCallbacks.put("onEcgDoneCallback", onEcgDone);
		_jsCallbacks.put("onEcgErrorCallback", onEcgError);
		_jsCallbacks.put("onAcousticEcgDetectedCallback", onAcousticEcgDetectedCallback);
		_jsCallbacks.put("onRecordingStateChangedCallback", onRecordingStateChanged);
		
		int recordingBufferSize;
		
		if (samplingRate == 44100)
			recordingBufferSize = 1024;
		else
			recordingBufferSize = 512;
		
		final int packetSize = recordingBufferSize;
		final AcousticDevice device = deviceCode == 100 ? AcousticDataProcessor.AcousticDevice.CARDIO_B : AcousticDataProcessor.AcousticDevice.CARDIO_SEN_C;
		
		_acoustic = createAcousticDataProcessor(device, samplingRate, recordingBufferSize, dataType, minSnrValue);
		_ecgOperationStopped = false;
		
		_callAnswered = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<String[]> csvRows = new ArrayList<String[]>();
				int elementCount = 0;
				
				try {
					
					// "rhythm" in any case reads rhythm.csv; every other type reads 12L.csv.
					String csvFile = ecgType.equalsIgnoreCase("rhythm") ? "rhythm.csv" : "12L.csv";
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(_activity.getAssets().open(csvFile)));
					String line;
					while ((line = reader.readLine()) != null) {
						// Drops the last character of every line before splitting on commas.
						line = line.substring(0, line.length() - 1);
						
						String[] lineData = line.split(",");
						
						csvRows.add(lineData);
						
						elementCount += lineData.length;
					}
					reader.close();
				}
				catch (IOException ioe) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_web.loadUrl("javascript:alert('Proper CSV file not found!');");
						}
					});
					
					return;
				}
				
				// Sized for every cell; cells that fail to parse are skipped, leaving zeros at the
				// end of the array.
				short[] resultData = new short[elementCount];
				int resultShortIndex = 0;
				
				// The CSV columns are read one after another
				for (int i = 0; i < csvRows.get(0).length; i++) {
					// Column-major order: rows [1,2] and [3,4] give 1, 3, 2, 4; shorter rows are
					// skipped for missing columns.
					for (int j = 0; j < csvRows.size(); j++) {
						if (i < csvRows.get(j).length) {
							try {
								resultData[resultShortIndex] = Short.parseShort(csvRows.get(j)[i]);
								resultShortIndex++;
							}
							catch (Exception ex) {
								ex.getMessage();
							}
						}
					}
				}
				
				int readIndex = 0;
				
				do {
					// Feeds packetSize samples at a time with a shorter final chunk. Example: 1300
					// samples with 512 give 512, 512, 276.
					short[] recordingBuffer = new short[packetSize + readIndex < resultData.length ? packetSize : resultData.length - readIndex];
					
					System.arraycopy(resultData, readIndex, recordingBuffer, 0, recordingBuffer.length);
					
					_acoustic.addSamples(recordingBuffer, dataType == 1);
					
					readIndex += packetSize;
				}
				while (readIndex < resultData.length);
			}
		}).start();
		
		
	}
	
	/**
	 * Derives server packet sizes, then builds the processor whose listener runs detection
	 * handling and the upload loop.
	 */
	private AcousticDataProcessor createAcousticDataProcessor(final AcousticDevice userAcousticDevice, final int samplingRate, int packetSize, final int dataType, int minSnrValue) {
		// Data type 1 sends 500 units per request; other types send one recording buffer per
		// request.
		final int serverRequestSize = dataType == 1 ? 500 : packetSize;
		// Example: 512-sample buffers give 16384 / 512 / 2 = 16 buffers per request, so 8192
		// shorts; 1024-sample buffers give 8, also 8192.
		final int serverRequiredSamplesCount = dataType == 1 ? 1 : 16384 / serverRequestSize / 2;
		final int serverRequiredBufferSize = serverRequiredSamplesCount * serverRequestSize;
		
		AcousticDataProcessor acoustic = new AcousticDataProcessor(userAcousticDevice, _storage, samplingRate, packetSize, serverRequiredBufferSize, minSnrValue, _handler, _activity, new IAcousticDataProcessorListener() {

			@Override
			public void onDataValidated(final AcousticDevice device, final AcousticPacketDetectionType validationType) {
				// When a call is already active or the audio mode is not normal, the operation is
				// stopped at once instead of starting phone listening.
				if (!isOngoingCall() && !isInvalidAudioMode()) {
					SysServicesHelper.startPhoneListening(_activity, new PhoneStateListener() {
						@Override
						public void onCallStateChanged(int state,String incomingNumber){
							// Any non-idle call state stops the upload loop, marks the call and
							// restores the ringer mode.
							if(state != TelephonyManager.CALL_STATE_IDLE)
							{
								_ecgOperationStopped = true;
								_callAnswered = true;
								mute(false);
							}	
							super.onCallStateChanged(state,incomingNumber);
						}
					});
				}
				else {
					_ecgOperationStopped = true;
					_callAnswered = true;
					mute(false);
				}
				
				final String onAcousticEcgDetectedCallback = _jsCallbacks.get("onAcousticEcgDetectedCallback");
				
				if (onAcousticEcgDetectedCallback != null) {
					String deviceCode = device == AcousticDevice.CARDIO_B ? "100" : "8";
					
					// VALID_CARIER becomes 'rhythm', VALID_MARKER becomes '12L' and anything else
					// 'combined'.
					String packetType = validationType == AcousticPacketDetectionType.VALID_CARIER ? "'rhythm'" : validationType == AcousticPacketDetectionType.VALID_MARKER ? "'12L'" : "'combined'";
					
					String[] params = { deviceCode, packetType };
					
					// Pause is set only when the page has a detection callback; without one the
					// upload thread does not wait.
					_pauseSendAcousticEcgData = true;
					
					invokeJS(onAcousticEcgDetectedCallback, params);
				}
				
				// A detection from a different device than the one selected stops recording and
				// uploads nothing.
				if (userAcousticDevice != device) {
					_ecgOperationStopped = true;
					stopAudioRecording();
					return;
				}
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						int waitTime = 0;
						
						// Waits in 100 ms steps for the page to clear the pause, up to the session
						// init timeout.
						while (_pauseSendAcousticEcgData && waitTime < ACOUSTIC_SERVER_SESSION_INIT_TIMEOUT) {
							try {
								Thread.sleep(100);
								waitTime += 100;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// A timed-out wait reports ACOUSTIC_SERVER_INIT_TIMEOUT_ERROR and ends the
						// thread without uploading.
						if (waitTime >= ACOUSTIC_SERVER_SESSION_INIT_TIMEOUT) {
							String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
							
							if (onEcgErrorCallback != null) {
								String[] errorParams = {Integer.toString(ACOUSTIC_SERVER_INIT_TIMEOUT_ERROR)};
								invokeJS(onEcgErrorCallback, errorParams);
							}
							
							return;
						}
						
						String deviceCode = "";
						
						// CARDIO_B sends "100-1" as device code; other devices send an empty code.
						if (device == AcousticDevice.CARDIO_B)
							deviceCode = "100-1";
						
						// Call data must be accepted before any samples are sent; a failure kills
						// the session.
						boolean res = _serverManager.sendAcousticCallData(samplingRate, dataType, deviceCode);
						String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
						
						if (!res) {
							_ecgOperationStopped = true;
							
							if (onEcgErrorCallback != null) {
								String[] errorParams = {Integer.toString(SEND_ACOUSTIC_CALL_DATA_ERROR)};
								invokeJS(onEcgErrorCallback, errorParams);
							}
							if (_serverManager != null) {
								_serverManager.killSession();
								_serverManager = null;
								_acousticDeviceId = null;
							}
							
							return;
						}
						
						// A new transmission id for each detection, with packet ids restarting at
						// 1.
						_acousticTransmissionId++;
						
						_acousticSentPacketId = 1;						
						
						switch (validationType) {
						case VALID_CARIER:
							_acousticTransmissionType = 0;
							break;
						case VALID_MARKER:
							_acousticTransmissionType = 1;
							break;
						case COMBINED:
							_acousticTransmissionType = 2;
							break;
						default:
							break;
						}
						
						// One reusable buffer of serverRequiredBufferSize shorts, refilled by
						// every readData call.
						Holder<short[]> outputBuffer = new Holder<short[]>(new short[serverRequiredBufferSize]);//shorts
						int readBufferSize = 0;
						
						String onEcgProgressCallback = _jsCallbacks.get("onEcgProgressCallback");
						
						int totalEcgTime = 0;
						int expectedEcgSamples = 0;

						// The rhythm length applies to carrier detections; all others use the
						// 12-lead length.
						if (validationType == AcousticPacketDetectionType.VALID_CARIER)
							totalEcgTime = AcousticDataProcessor.CARDIO_B_RHYTHM_DATA_LENGTH;
						else
							totalEcgTime = AcousticDataProcessor.CARDIO_B_12L_DATA_LENGTH;
						
						// For data type 1 the length itself is the expected count; otherwise it is
						// converted into server requests, so at 44100 Hz with 1024 per request a
						// length of 30 would give 1291.
						if (dataType == 1)
							expectedEcgSamples = totalEcgTime;
						else
							expectedEcgSamples = samplingRate * totalEcgTime / serverRequestSize;
							
						// Runs until readData returns a negative value or the operation is
						// stopped; a zero read sends nothing on that pass.
						do {
							// A change away from normal audio mode during upload is treated like
							// an incoming call.
							if (isInvalidAudioMode()) {
								_ecgOperationStopped = true;
								_callAnswered = true;
								break;
							}
							
							try {
								
								readBufferSize = _acoustic.readData(outputBuffer);
								
								if (readBufferSize > 0) {
									// Shorts become little-endian bytes, two per sample; the whole
									// buffer is sent each time.
									ByteBuffer byteBuffer = ByteBuffer.allocate(outputBuffer.getInternal().length * 2);
									byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
									byteBuffer.asShortBuffer().put(outputBuffer.getInternal());
									
									// A failed send reports SEND_ECG_ERROR, kills the session and
									// ends the thread.
									if (!_serverManager.sendAcousticEcgData(_acousticTransmissionId, _acousticTransmissionType, _acousticSentPacketId, byteBuffer.array())) {
										
										_ecgOperationStopped = true;
										
										if (onEcgErrorCallback != null) {
											String[] errorParams = {Integer.toString(SEND_ECG_ERROR)};
											invokeJS(onEcgErrorCallback, errorParams);
										}
										if (_serverManager != null) {
											_serverManager.killSession();
											_serverManager = null;
											_acousticDeviceId = null;
										}
										
										return;
									}
									
									// Sent fraction: packets sent times samples per request over
									// the expected count.
									double sentEcgSamplesProgress = (_acousticSentPacketId * serverRequiredSamplesCount) / (double)expectedEcgSamples;
									
									int recordedValidECGSamples = _acoustic.getValidSamplesCount();
									double recordedSamplesProgress = recordedValidECGSamples / (double)(samplingRate * totalEcgTime);
									
									// Averages the sent and recorded fractions, each 0 to 1, into
									// a percentage: 0.4 and 0.6 give (0.4 + 0.6) * 50 = 50.
									int progress = (int)((sentEcgSamplesProgress + recordedSamplesProgress) * 50);
									
									if (onEcgProgressCallback != null) {
										String[] params = { Integer.toString(progress) };
										
										invokeJS(onEcgProgressCallback, params);
									}
									
									// Packet ids advance only after a successful non-empty send.
									_acousticSentPacketId++;
								}
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
							
						}
						while (readBufferSize > -1 && !_ecgOperationStopped);
						
						// Normal end with no silence and no call: device data (skipped for a
						// CARDIO_B rhythm), statistics, then done; silence or a call goes to the
						// halt branch.
						if (!_silenceDetected && !_callAnswered)
						{
							// Gender is sent as 0 when not detected, 1 for male and 2 otherwise.
							if (device == AcousticDevice.CARDIO_B && validationType == AcousticPacketDetectionType.VALID_CARIER ||
								_serverManager.sendAcousticDeviceData(0, _acousticGender == AcousticDataGender.NOT_DETECTED ? 0 : _acousticGender == AcousticDataGender.MALE ? 1 : 2, 0)) {
								// The SNR list's text such as "[12, 9]" goes raw to the page as an
								// array and without brackets to the server.
								String snrMask = _acoustic.getSnrValues().toString();
								String cleanMask = snrMask.replace("[", "").replace("]", "");
								
								// Silent seconds go as milliseconds and min VPTP with at most two
								// decimals, using the default locale's separator.
								_serverManager.sendAcousticEcgStatistics(Integer.toString(_acousticTransmissionId), cleanMask, Integer.toString((int)(_acoustic.getSilentSeconds() * 1000)), (new DecimalFormat("#.##")).format(_acoustic.getMinVPTP()));
								
								String onEcgDoneCallback = _jsCallbacks.get("onEcgDoneCallback");
								
								if (onEcgDoneCallback != null) {
									// CARDIO_B passes gender alone (null, 1 or 2); other devices
									// pass an object literal where undetected gender counts as 2
									// and beltSize is '1000'.
									String gender = "2";
									String beltSize = "1000";
									String microphoneGenderAndSize = "";
									
									if (device == AcousticDevice.CARDIO_B) {
										if (_acousticGender == AcousticDataGender.NOT_DETECTED)
											gender = "null";
										else if (_acousticGender == AcousticDataGender.MALE)
											gender = "1";
										else
											gender = "2";
										
										microphoneGenderAndSize = gender;
									}
									else {
										if (_acousticGender == AcousticDataGender.MALE)
											gender = "1";
										
										microphoneGenderAndSize = "{ 'gender': " + gender + ", 'beltSize': '" + beltSize + "' }";
									}
									
									invokeJS(onEcgDoneCallback, new String[] { "'" + _sessionId + "'", snrMask, microphoneGenderAndSize });
								}
								return;
							}
							else {
								if (onEcgErrorCallback != null) {
									String[] errorParams = {Integer.toString(SEND_ACOUSTIC_DEVICE_DATA_ERROR)};
									invokeJS(onEcgErrorCallback, errorParams);
								}
								if (_serverManager != null) {
									_serverManager.killSession();
									_serverManager = null;
									_acousticDeviceId = null;
								}
								return;
							}
						}
						else 
						{
							// Stops recording, tells the server why the transmission halted and
							// gives the page the error code with the session id.
							stopAudioRecording();
							haltAcousticEcgTransmission(_silenceDetected ? TRANSMISSION_STOPPED_SILENECE_DETECTED : TRANSMISSION_STOPPED_INCOMING_CALL);
							
							if (onEcgErrorCallback != null) {
								int errorCode = _silenceDetected ? SILENCE_DETECTED_ERROR : INCOMIG_CALL_ECG_ERROR;
								invokeJS(onEcgErrorCallback, new String[] { Integer.toString(errorCode), "'" + _sessionId + "'" });
							}
						}
					}
				}).start();
			}

			@Override
			public void onBufferOverflow(short[] shortBuffer) {
			}

			@Override
			public void onValidDataRead(short[] buffer, int packetSize) {
			}

			@Override
			public void onValidDataReadFinished(int validDataRead) {
			}

			// Stores the detected gender and stops recording; silence also stops the upload loop,
			// otherwise the loop runs until readData signals the end.
			@Override
			public void onEndOfData(final boolean silenceDetected, final AcousticPacketDetectionType dataType, final AcousticDataGender gender, int bulkShorts, int bulkSeconds, int processedValidPackets) {
				_acousticGender = gender;
				stopAudioRecording();
				
				_silenceDetected = silenceDetected;
				
				if (_silenceDetected) {
					_ecgOperationStopped = true;
				}
			}
		});
		
		return acoustic;
	}
	
	/**
	 * Reports only failure, with SEND_HALT_ACOUSTIC_ECG_ERROR; success has no callback.
	 */
	public void haltAcousticEcgTransmission(final String reasonCode) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean res = _serverManager.haltAcousticEcgTransmission(_acousticDeviceId, reasonCode);

				if (!res) {
					String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
					
					if (onEcgErrorCallback != null) {
						String[] errorParams = { Integer.toString(SEND_HALT_ACOUSTIC_ECG_ERROR) };
						
						invokeJS(onEcgErrorCallback, errorParams);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Phone listening is stopped even when no recorder is active.
	 */
	public void stopAudioRecording() {
		if (_audioRecorder != null) {
			_audioRecorder.stop();
			
			String onRecordingStateChangedCallback = _jsCallbacks.get("onRecordingStateChangedCallback");
			
			if (onRecordingStateChangedCallback != null)
				invokeJS(onRecordingStateChangedCallback, new String[] { "false" });
			
			_audioRecorder = null;
		}

		SysServicesHelper.stopPhoneListening();
	}
	
	/**
	 * Sends the end marker and kills the session on success; the server manager object itself is
	 * kept.
	 */
	public void finishAcousticEcgSession(final String onFinishAcousticEcgSessionDone) {
		
		stopAudioRecording();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean res = _serverManager.sendEndEcg();
				
				if (!res) {
					String onEcgErrorCallback = _jsCallbacks.get("onEcgErrorCallback");
					
					if (onEcgErrorCallback != null) {
						String[] errorParams = {Integer.toString(SEND_ECG_END_ERROR)};
						
						invokeJS(onEcgErrorCallback, errorParams);
					}
				}
				else {
					_serverManager.killSession();
					
					if (onFinishAcousticEcgSessionDone != null) {
						invokeJS(onFinishAcousticEcgSessionDone, new String[] {  });
					}
				}
			}
		}).start();
	}
	
	/**
	 * The page calls this with false once it is ready, which releases the waiting upload thread.
	 */
	public void setPauseAcousticEcgDataSending(boolean pause) {
		_pauseSendAcousticEcgData = pause;
	}
	
	public void mute(boolean mute) {
		try {
			AudioManager audio = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
			if(mute) {
				// The mode is saved on every mute, so muting twice saves the already-silent mode.
				_originalRingerMode = audio.getRingerMode();
				audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			else if (_originalRingerMode != -1) {
				// The saved mode is kept, so a later unmute restores it again.
				audio.setRingerMode(_originalRingerMode);
			}
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the first line of /proc/stat twice, 360 ms apart: fields 1, 2, 3, 5, 6 and 7 count as
	 * busy and field 4 as idle. Example: a busy delta of 30 and an idle delta of 70 give 30 / 100
	 * * 100 = 30. I/O errors return -1.
	 */
	public float getCpuUsage() {
		float cpuPercent;
		try {
			RandomAccessFile reader = new RandomAccessFile( "/proc/stat", "r" );
		    // Split on runs of spaces, so the double space after "cpu" does not create an empty
		    // token.
		    String[] toks = reader.readLine().split( " +" );
		    long idle1 = Long.parseLong( toks[ 4 ] );
		    long cpu1 = Long.parseLong( toks[ 1 ] ) + Long.parseLong( toks[ 2 ] ) + Long.parseLong( toks[ 3 ] ) + Long.parseLong( toks[ 5 ] ) + Long.parseLong( toks[ 6 ] ) + Long.parseLong( toks[ 7 ] );
		    try 
		    {
		        Thread.sleep(360);
		    } 
		    catch (Exception e) {}
			reader.seek(0);
		    String load = reader.readLine();
		    reader.close();
		    toks = load.split(" +");
		    long idle2 = Long.parseLong( toks[ 4 ] );
		    long cpu2 = Long.parseLong( toks[ 1 ] ) + Long.parseLong( toks[ 2 ] ) + Long.parseLong( toks[ 3 ] ) + Long.parseLong( toks[ 5 ] ) + Long.parseLong( toks[ 6 ] ) + Long.parseLong( toks[ 7 ] );
		    cpuPercent =  (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1))  * 100f;
		} 
		catch (IOException ex) 
		{
	      ex.printStackTrace();
	      cpuPercent = -1f;
		}
		
		return cpuPercent;
	}
	
	/**
	 * Only the off-hook state counts as an ongoing call; ringing does not.
	 */
	public boolean isOngoingCall() {
		return SysServicesHelper.getCallState(_activity) == TelephonyManager.CALL_STATE_OFFHOOK;
	}
	
	public boolean isInvalidAudioMode() {
		return isInvalidAudioMode(false);
	}
	
	/**
	 * Any mode other than MODE_NORMAL, such as an active call, counts as invalid for acoustic
	 * recording.
	 */
	public boolean isInvalidAudioMode(boolean instantiate) {
		if (_audioManager == null || instantiate)
			_audioManager = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
		
		return _audioManager.getMode() != AudioManager.MODE_NORMAL;
	}
	
	/**
	 * Returns the WebView text size as its enum name, or an empty string for any other value.
	 */
	public String getTextSize() {
		String size;
		
		switch (_web.getSettings().getTextSize()) {
		case LARGER:
			size = "LARGER";
			break;
		case LARGEST:
			size = "LARGEST";
			break;
		case NORMAL:
			size = "NORMAL";
			break;
		case SMALLER:
			size = "SMALLER";
			break;
		case SMALLEST:
			size = "SMALLEST";
			break;
		default:
			size = "";
			break;
		}
		
		return size;
	}
	
	public void setTextSize(String sizeName) {
		WebSettings.TextSize size = WebSettings.TextSize.NORMAL;
		
		try {
			// Unknown names keep NORMAL; the exception is only logged.
			size = WebSettings.TextSize.valueOf(sizeName);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		_web.getSettings().setTextSize(size);
	}
	
	/**
	 * Sets up a quality check: the sampling flag is 2 for 500 and 1 otherwise, a new preview
	 * manager collects the packets, and onGetQualityCheckPacketReceived runs the noise algorithm
	 * after the last packet.
	 */
	public void getQualityCheckData(short[] ecgTimes, short samplingRate, int sensitiveVal, short baseLineSeconds, String onQualityCheckDoneCallback) {
		HybridSetEcgTime params = new HybridSetEcgTime(ecgTimes[0], ecgTimes[1], ecgTimes[2], ecgTimes[3], ecgTimes[4], ecgTimes[5], ecgTimes[6], ecgTimes[7], (byte)(samplingRate == 500 ? 2 : 1), baseLineSeconds);
	
		_qualityCheckSensitivity = sensitiveVal;
		_qualityCheckSamplingRate = samplingRate;
		_previewManager = new SmartheartPreviewManager(_activity);
	
		if (onQualityCheckDoneCallback != null)
			_jsCallbacks.put("onQualityCheckDoneCallback", onQualityCheckDoneCallback);
		
		_hbCont.getQualityCheckData(params);
	}
	
	/**
	 * Runs the noise algorithm on stored CSV data; no preview data is sent to the server on this
	 * path.
	 */
	public void runQualityCheckDataFromCSV(String subFolderName, int sensitiveVal, final String onQualityCheckDoneCallback) {
		_previewManager = new SmartheartPreviewManager(_activity);
	
		_previewManager.runNoiseAlgorithmFromCSV(subFolderName, sensitiveVal, new SmartheartPreviewManagerListener() {
			
			public void onNoiseAlgorithmFinished(int[] leadsNoise, short[][] previewData, String[] leadImages) {
				if (onQualityCheckDoneCallback != null) {
					StringBuilder files = new StringBuilder("[");
					
					for (int i = 0; i < leadImages.length; i++) {
						files.append("'" + leadImages[i].replace("\n", "").replace("\r", "") + "'" + (i < leadImages.length - 1 ? "," : ""));
					}
					
					files.append("]");
					
					invokeJS(onQualityCheckDoneCallback, new String[] { Arrays.toString(leadsNoise), files.toString() } );
					_previewManager = null;
				}
			}
		});
	}
	
	public void runQualityCheckPerformanceCheck(final String onPerformanceCheckDoneCallback) {
		SmartheartPreviewManager spm = new SmartheartPreviewManager(_activity);
		 
		// The listener is built with the handler, so the timing result can be delivered on its
		// thread.
		spm.checkSmartheartPreviewPerformance(new SmartheartPreviewManagerListener(_handler) {

			@Override
			public void onPerformanceCheckDone(int msTook) {
				if (onPerformanceCheckDoneCallback != null) {
					invokeJS(onPerformanceCheckDoneCallback, new String[] { Integer.toString(msTook) });
				}
			}
		});
	}
	
	/**
	 * Each entry reads "name;value": the name is listed and the value is passed raw to the page on
	 * selection; an entry without ";" throws.
	 */
	public void showAcousticDevicesList(String[] devices, String theTitle, final String onAcousticDeviceSelectedCallback) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(_activity);
		
		builderSingle.setTitle(theTitle);
		
		builderSingle.setCancelable(false);
		
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(_activity, android.R.layout.select_dialog_singlechoice);
		final ArrayList<Pair<String, String>> acousticDevices = new ArrayList<Pair<String,String>>();
		
		for (int i = 0; i < devices.length; i++) {
			String[] device = devices[i].split(";");
			acousticDevices.add(new Pair<String, String>(device[0], device[1]));
			arrayAdapter.add(device[0]);
		}

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        if (onAcousticDeviceSelectedCallback != null) {
		        	invokeJS(onAcousticDeviceSelectedCallback, new String[] { acousticDevices.get(which).second });
		        }
		        
		        dialog.dismiss();
		    }

		});
		
		builderSingle.show();
	}
	
	/**
	 * Shows a progress dialog, downloads the installer package, checks its signature and, only if
	 * it matches, opens the system installer and finishes the activity.
	 */
	public void downloadNewVersion(String confirmMessage) {
		final ProgressDialog progressDlg = new ProgressDialog(_activity);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setMessage(confirmMessage);
		progressDlg.setCancelable(false);
		progressDlg.setTitle(getAppName());
		progressDlg.show();
		
		new Thread(new Runnable() {
			@Override public void run() {
		    	String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
				final String apkFilePath = downloadPath + "/Smartheart.apk";
		    	File apkFile = new File(apkFilePath);

				// An earlier download is deleted first so a stale file is never installed.
				if (apkFile.exists())
					apkFile.delete();
				
				String staticVersionsControllerUrl = "https://updates.example/MobileAndroid/";
				
				// Demo environments download from a different base address.
				if(Utils.isClosedDemoEnvironment(_activity))
					staticVersionsControllerUrl = "http://10.0.0.100/SmartheartAndroid/";
				
				final String finalUrl = staticVersionsControllerUrl + "VersionChecker.ashx?getAPK=1";
				
				final boolean downloaded = Utils.downloadFile(finalUrl, apkFilePath, _activity, _handler, new OnProgress() {

					@Override
					public void onProgress(int percentage) {
						Log.i(SmartheartActivity.LOG_TAG, "Download Progress: " + percentage + "%");
						progressDlg.setProgress(percentage);
					}
				});
				
				// The package is accepted only when the download finished and its signatures match
				// the installed app's; a mismatched file is deleted.
				final boolean success = downloaded && hasMatchingSignature(apkFilePath);
				
				if (downloaded && !success) {
					Log.e(SmartheartActivity.LOG_TAG, "Downloaded APK signature does not match the installed application");
					new File(apkFilePath).delete();
				}
				
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// Installer launch and dismissal happen on the handler's thread; any
						// failure just closes the dialog.
						if (success) {
							File apkFile = new File(apkFilePath);
							long apkFileLength = apkFile.length();
							
							Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        _activity.startActivity(intent);
					        
					        //Dismiss the download progress dialog
					        progressDlg.dismiss();
					        
							_activity.finish();
						}
						else
							progressDlg.dismiss();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Compares the downloaded package's signing certificates with the installed app's as sets, so
	 * order does not matter; missing or empty sets, or any exception, give false.
	 */
	private boolean hasMatchingSignature(String apkFilePath) {
		try {
			PackageManager pm = _activity.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
			PackageInfo ownInfo = pm.getPackageInfo(_activity.getPackageName(), PackageManager.GET_SIGNATURES);
			
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| ownInfo.signatures == null || ownInfo.signatures.length == 0)
				return false;
			
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(ownInfo.signatures)));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
