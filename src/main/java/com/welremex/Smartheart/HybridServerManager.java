/*
 * Sends each app request to a remote service as an XML packet, parses the reply into a key-value
 * table and retries until the reply is accepted or the attempt limit is reached. Every public
 * request method follows one pattern: it builds a HybridServerPacket from a packet type and an
 * ordered array of string fields, posts it through send, passes the answer to processResponse, and
 * counts failures in the shared _nackCounter. send picks the service address from the cached
 * network type and posts the packet XML as one form field. Some methods write the device id into
 * StorageHelper, and sendCallData later reads it back. getFirmware joins chunked firmware replies
 * into one list.
 */
package com.welremex.Smartheart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HybridServerManager
{
	/**
	 * Reply key and return codes as they appear in the parsed reply; processResponse accepts only
	 * RETURN_CODE_OK or no code at all, and every other value, including unlisted ones, counts as
	 * a failed attempt.
	 */
	public static final String KEY_RETURN_CODE = "ReturnCode";
	public static final String RETURN_CODE_OK = "1";
	public static final String RETURN_CODE_BAD_PARAMS = "3";
	public static final String RETURN_CODE_ERROR = "2";
	public static final String KEY_MESSAGE_ID = "Message";
	
	private Context _context = null;
	private StorageHelper _storage = null;
	/**
	 * Cached network type from ConnectivityManager; -1 means it has not been read yet, and
	 * getConnectionType repeats the lookup for as long as it stays -1.
	 */
	private int _connectionType = -1;
	/**
	 * Failed-attempt count shared by every request method; each request resets it to 0 before its
	 * loop and processResponse resets it on success, so it only has meaning within one request at
	 * a time.
	 */
	private short _nackCounter = 0;
	/**
	 * Set by cancellGetFirmware and read by the chunk loop of getFirmware; each new download
	 * clears it first.
	 */
	private boolean _getFirmwareCancelled = false;
	/**
	 * The counter is tested after incrementing with a strict greater-than, so a request is sent at
	 * most MAX_SERVICE_NACK + 1 = 6 times.
	 */
	private final int MAX_SERVICE_NACK = 5;
	
	public HybridServerManager(Context ctx, StorageHelper storage)
	{
		_context = ctx;
		_storage = storage;
	}
	
	public String initSession(String custPointer)
	{
		// Delegates with no acoustic device id, so nothing is written to storage.
		return initSession(custPointer, null);
	}
	
	public String initSession(String custPointer, String acousticDeviceId)
	{
		String sessionId = null;
		
		// A given device id is stored twice: wrapped in a DeviceId element under "HbInit" and raw
		// under "DeviceId"; sendCallData later sends the "HbInit" value as its first field.
		if(acousticDeviceId != null)
		{
			_storage.storeValue("HbInit", "<DeviceId>" + acousticDeviceId + "</DeviceId>");
			_storage.storeValue("DeviceId", acousticDeviceId);
		}

		// Called only to fill the _connectionType cache before the first send; the returned value
		// is not needed here.
		getConnectionType();
		String appVersion, connectionType, device, androidOS, appCulture, deviceToken;
		// Local time in the default time zone, day first, with a 24-hour clock.
		String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new GregorianCalendar().getTime());

		appVersion = null;
		try
		{
			// versionName followed by versionCode in parentheses, e.g. name "2.1" and code 15 give
			// "2.1(15)"; if the package lookup fails, the value stays null and is sent as a null
			// field.
			appVersion = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName + "(" + Integer.toString(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode) + ")";
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}

		connectionType = Utils.getInternetConnectionType(_context);
		device = "Android " + Build.MODEL + " (" + Build.PRODUCT + ")";
		androidOS = Build.VERSION.RELEASE;
		appCulture = _storage.getValue("AppCulture");
		deviceToken = getDeviceToken();
		
		// The order of this array is the order the packet expects; inserting or moving a value
		// shifts every later field.
		HybridServerPacket packetInitSession = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.INIT_SESSION, new String[] { currentTime, appVersion, connectionType, device, androidOS, appCulture, deviceToken, custPointer });
		Hashtable<String, String> dicInitSessionResponse = null;
		String answer = null;
		_nackCounter = 0;
		// A null table from processResponse means a missing, unreadable or rejected reply, so the
		// same packet is resent until a table arrives or the sixth failure breaks out.
		while(dicInitSessionResponse == null)
		{
			answer = send(packetInitSession);
			dicInitSessionResponse = processResponse(answer);
			if(dicInitSessionResponse != null)
			{
				// The id is null both when every attempt failed and when the accepted reply had no
				// SessionId entry; callers cannot tell these cases apart.
				sessionId = dicInitSessionResponse.get("SessionId");
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return sessionId;
	}
	
	public String reInitSession(String acousticDeviceId)
	{
		String sessionId = null;

		// Unlike initSession, this stores the id unconditionally, so a null id becomes the text
		// "<DeviceId>null</DeviceId>" under "HbInit".
		_storage.storeValue("HbInit", "<DeviceId>" + acousticDeviceId + "</DeviceId>");
		_storage.storeValue("DeviceId", acousticDeviceId);

        String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new GregorianCalendar().getTime());
		
		// Carries only the device id and the time; the accepted reply is read for a SessionId
		// exactly as in initSession.
		HybridServerPacket packetRegisterDeviceId = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.RE_INIT_SESSION, new String[] { acousticDeviceId, currentTime });
		Hashtable<String, String> dicRegisterDeviceIdResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicRegisterDeviceIdResponse == null)
		{
			answer = send(packetRegisterDeviceId);
			dicRegisterDeviceIdResponse = processResponse(answer);
			if(dicRegisterDeviceIdResponse != null)
			{
				sessionId = dicRegisterDeviceIdResponse.get("SessionId");
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return sessionId;
	}
	
	public boolean haltAcousticEcgTransmission(String acousticDeviceId, String reasonCode)
	{
		// Starts true and turns false only after all six attempts fail, so any accepted reply
		// counts as success whatever it contains.
		boolean res = true;

		// Stores the device id the same way reInitSession does, so later call data reports this
		// device.
		_storage.storeValue("HbInit", "<DeviceId>" + acousticDeviceId + "</DeviceId>");
		_storage.storeValue("DeviceId", acousticDeviceId);

		HybridServerPacket packetHaltTransmission = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.HALT_ACOUSTIC_ECG, new String[] { acousticDeviceId, reasonCode });
		Hashtable<String, String> dicHaltTransmissionResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicHaltTransmissionResponse == null)
		{
			answer = send(packetHaltTransmission);
			dicHaltTransmissionResponse = processResponse(answer);
			if(dicHaltTransmissionResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}

	public boolean sendAcousticEcgStatistics(String transmissionId, String snr, String silenceDetection, String minVoltP2P)
	{
		boolean res = true;
		HybridServerPacket packetAcousticEcgStatistics = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ACOUSTIC_ECG_STATISTICS,
																				new String[] { transmissionId, snr, silenceDetection, minVoltP2P });
		Hashtable<String, String> dicAcousticEcgStatisticsResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicAcousticEcgStatisticsResponse == null)
		{
			answer = send(packetAcousticEcgStatistics);
			dicAcousticEcgStatisticsResponse = processResponse(answer);
			if(dicAcousticEcgStatisticsResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}

	public boolean setEcgPreviewData(int[] leadNoise, short[][] previews)
	{
		boolean res = true;
		// Slots 0 to 8 take one encoded lead each and slot 9 always takes the noise string, so
		// previews should hold at most nine leads; lead slots left unfilled stay null in the
		// packet.
		String[] leads = new String[10];
		byte[] temp;
		
		for(int i = 0; i < previews.length; i ++)
		{
			temp = new byte[previews[i].length];
			
			for(int j = 0; j < previews[i].length; j ++)
			{
				// Each short sample is reduced to the element at index 1 of the array
				// Utils.toByteArray returns, so a lead of n samples becomes n bytes before Base64
				// encoding.
				temp[j] = Utils.toByteArray(previews[i][j])[1];	
			}
			
			leads[i] = Utils.toBase64String(temp);
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Noise values are written in decimal with no separator, e.g. {0, 1, 1} becomes "011".
		for(int i = 0; i < leadNoise.length; i ++)
		{
			sb.append(Integer.toString(leadNoise[i]));
		}
		
		leads[9] = sb.toString();
		
		HybridServerPacket packetPreviewData = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ECG_PREVIEW_DATA, leads);
		Hashtable<String, String> dicPreviewDataResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicPreviewDataResponse == null)
		{
			answer = send(packetPreviewData);
			dicPreviewDataResponse = processResponse(answer);
			if(dicPreviewDataResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean killSession()
	{
		// Starts false and turns true only on an accepted reply; the outcome matches the methods
		// that start true, with the logic reversed.
		boolean res = false;
		
		HybridServerPacket packetKillSession = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.KILL_SESSION, new String[] { });
		Hashtable<String, String> dicKillSessionResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicKillSessionResponse == null)
		{
			answer = send(packetKillSession);
			dicKillSessionResponse = processResponse(answer);
			if(dicKillSessionResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendCallData(String culture)
	{
		boolean res = false;
		
		// Holds the device id element stored by initSession with an id, reInitSession or
		// haltAcousticEcgTransmission, so one of those should run first.
		String hbInit = _storage.getValue("HbInit");
		
		String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new GregorianCalendar().getTime());
			
		String appVersion = null;
		try
		{
			appVersion = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName + "(" + Integer.toString(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode) + ")";
		}
		catch(PackageManager.NameNotFoundException e){}
		
		String device = "Android " + Build.MODEL + " (" + Build.PRODUCT + ")";
		// E.g. release "4.0.4" at SDK level 15 gives "Android 4.0.4 (ICE CREAM SANDWICH MR1 SDK:
		// 15)".
		String OSVersion = "Android " + Build.VERSION.RELEASE + " (" + getSdkCodeName(android.os.Build.VERSION.SDK_INT) + " SDK: " + android.os.Build.VERSION.SDK_INT + ")";
		String carierName = getCarierName();
		String cellIdInfo = getCellIdInfo();
		// Signal, Wi-Fi and location values come from storage written elsewhere; each missing one,
		// and a blank APN, is sent as "N/A" so that no field carries null.
		String signal = _storage.getValue("CellSignal");
		if(signal == null)
		{
			signal = "N/A";
		}
		
		String apn = _storage.getValue("WiFiAPN");
		if(apn == null || apn.trim().length() <= 0)
		{
			apn = "N/A";
		}
		
		String wifiSignal = _storage.getValue("WiFiSignal");
		if(wifiSignal == null)
		{
			wifiSignal = "N/A";
		}
				
		String lat = _storage.getValue("Latitude");
		if(lat == null)
		{
			lat = "N/A";
		}
		
		String lon = _storage.getValue("Longtitude");
		if(lon == null)
		{
			lon = "N/A";
		}
		
		// Latitude and longitude travel as one "lat,lon" field; when only one is known, the other
		// half reads "N/A", e.g. "32.1,N/A".
		String latlon = lat + "," + lon; 

		String deviceToken = getDeviceToken();
		
		// Thirteen fields in the order the packet expects; culture comes from the caller here,
		// while initSession reads it from storage.
		HybridServerPacket packetSendCallData = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_DEVICE_CALL_DATA, new String[] { hbInit, currentTime, appVersion, device, OSVersion, carierName, cellIdInfo, signal, apn, wifiSignal, latlon, culture, deviceToken });
		Hashtable<String, String> dicSendCallDataResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendCallDataResponse == null)
		{
			answer = send(packetSendCallData);
			dicSendCallDataResponse = processResponse(answer);
			if(dicSendCallDataResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	private String getSdkCodeName(int sdkVer)
	{
		// Finds the name by reflection over the public static final fields of Build.VERSION_CODES,
		// takes the first whose int value equals sdkVer and replaces underscores with spaces; if
		// nothing matches, the result is "NULL".
		Class<Build.VERSION_CODES> c = Build.VERSION_CODES.class;
		String SDKCodeName = "NULL";
		// getInt ignores its receiver for static fields, so this instance serves only as the
		// argument.
		Build.VERSION_CODES ver = new Build.VERSION_CODES();
		Field[] allFields = c.getDeclaredFields();
		
		// The order from getDeclaredFields is not specified, so if two constants share sdkVer, the
		// name returned is whichever comes first.
		for (Field f : allFields)
		{
			int modifiers = f.getModifiers();

			if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers))
			{
				try
				{
					int val = f.getInt(ver);
					
					if (val == sdkVer)
					{
						SDKCodeName = f.getName().replace("_", " ");
						break;
					}
				}
				catch (IllegalAccessException e) {}
			}
		}
		
		return SDKCodeName;
	}
	
	public boolean sendSymptoms(String[] symptoms, boolean noEcgFeedback, String profileId, String otherText)
	{
		boolean res = false;
		
		String[] symps = new String[5];
		// The flag is inverted: noEcgFeedback true is sent as "0" and false as "1".
		symps[0] = noEcgFeedback ? "0" : "1";
		// Slot 1 records whether a symptom list was given at all, before a null list is replaced
		// by an empty one for joining.
		symps[1] = symptoms == null ? "0" : "1";
		symptoms = symptoms == null ? new String[] { } : symptoms;
		StringBuilder sb = new StringBuilder("");
		// Symptoms are joined with ";" and no trailing separator, e.g. {"a","b","c"} gives
		// "a;b;c", and an empty array gives "".
		for(int i = 0; i < symptoms.length; i ++)
		{
			sb.append(symptoms[i]).append(i < symptoms.length - 1 ? ";" : "");
		}
		symps[2] = sb.toString();
		symps[3] = profileId;
		symps[4] = otherText;
		HybridServerPacket packetSendSymptoms = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_DEVICE_SYMPTOMS, symps);
		Hashtable<String, String> dicSendSymptomsResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendSymptomsResponse == null)
		{
			answer = send(packetSendSymptoms);
			dicSendSymptomsResponse = processResponse(answer);
			if(dicSendSymptomsResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendElectrodesStatus(byte[] status)
	{
		boolean res = true;
		
		// The whole status array travels as a single Base64 field.
		HybridServerPacket packetSendElectrodesStatus = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ELECTRODE_STATUS, new String[] { Utils.toBase64String(status) });
		Hashtable<String, String> dicSendElectrodesStatusResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendElectrodesStatusResponse == null)
		{
			answer = send(packetSendElectrodesStatus);
			dicSendElectrodesStatusResponse = processResponse(answer);
			if(dicSendElectrodesStatusResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendAcousticCallData(int samplingRate, int dataType, String deviceCode)
	{
		boolean res = true;
		
		// Numbers travel as decimal strings, in the order sampling rate, data type, device code.
		HybridServerPacket packet = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ACOUSTIC_CALL_DATA, new String[] { Integer.toString(samplingRate), Integer.toString(dataType), deviceCode });
		Hashtable<String, String> dicResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicResponse == null)
		{
			answer = send(packet);
			dicResponse = processResponse(answer);
			if(dicResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendAcousticDeviceData(int beltSize, int gender, int battery)
	{
		boolean res = true;
		
		HybridServerPacket packet = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ACOUSTIC_DEVICE_DATA, new String[] { Integer.toString(beltSize), Integer.toString(gender), Integer.toString(battery) });
		Hashtable<String, String> dicResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicResponse == null)
		{
			answer = send(packet);
			dicResponse = processResponse(answer);
			if(dicResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendAcousticEcgData(int transmissionId, int transmissionType, int packetIndex, byte[] ecgData)
	{
		boolean res = true;
		
		// Each call sends one data block, with its transmission id, type and index, and reports
		// only whether that block was accepted.
		HybridServerPacket packet = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ACOUSTIC_ECG_DATA, new String[] { Integer.toString(transmissionId), Integer.toString(transmissionType), Integer.toString(packetIndex), Utils.toBase64String(ecgData) });
		Hashtable<String, String> dicResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicResponse == null)
		{
			answer = send(packet);
			dicResponse = processResponse(answer);
			if(dicResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendEcgData(int transmissionId, List<byte[]> packets)
	{
		boolean res = false;
		
		// Slot 0 holds the transmission id and the packets follow in list order, so 3 packets give
		// a 4-field packet; an empty list sends only the id.
		String[] ecg = new String[packets.size() + 1];
		ecg[0] = Integer.toString(transmissionId);
		for(int i = 0; i < packets.size(); i ++)
		{
			ecg[i + 1] = Utils.toBase64String(packets.get(i));	
		}
		HybridServerPacket packetSendEcgData = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ECG_DATA, ecg);
		Hashtable<String, String> dicSendEcgDataResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendEcgDataResponse == null)
		{
			answer = send(packetSendEcgData);
			dicSendEcgDataResponse = processResponse(answer);
			if(dicSendEcgDataResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}

	public boolean sendCalibrationData(int transmissionId, List<byte[]> packets)
	{
		boolean res = false;
		
		String[] ecg = new String[packets.size() + 1];
		ecg[0] = Integer.toString(transmissionId);
		for(int i = 0; i < packets.size(); i ++)
		{
			ecg[i + 1] = Utils.toBase64String(packets.get(i));	
		}
		// Same layout as sendEcgData; only the packet type differs.
		HybridServerPacket packetSendCalibrationData = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_ECG_CALIBRATION_DATA, ecg);
		Hashtable<String, String> dicSendCalibrationDataResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendCalibrationDataResponse == null)
		{
			answer = send(packetSendCalibrationData);
			dicSendCalibrationDataResponse = processResponse(answer);
			if(dicSendCalibrationDataResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}

	public boolean sendPaceData(int transmissionId, List<byte[]> packets)
	{
		boolean res = false;
		
		// Same layout as sendEcgData, under the pace-data packet type.
		String[] pace = new String[packets.size() + 1];
		pace[0] = Integer.toString(transmissionId);
		for(int i = 0; i < packets.size(); i ++)
		{
			pace[i + 1] = Utils.toBase64String(packets.get(i));	
		}
		HybridServerPacket packetSendPaceData = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_PACE_DATA, pace);
		Hashtable<String, String> dicSendPaceDataResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendPaceDataResponse == null)
		{
			answer = send(packetSendPaceData);
			dicSendPaceDataResponse = processResponse(answer);
			if(dicSendPaceDataResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendEndEcg()
	{
		boolean res = false;
		
		// Carries no fields; only the packet type distinguishes this request.
		HybridServerPacket packetEndEcg = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_END_ECG_TX, new String[] { });
		Hashtable<String, String> dicEndEcgResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicEndEcgResponse == null)
		{
			answer = send(packetEndEcg);
			dicEndEcgResponse = processResponse(answer);
			if(dicEndEcgResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendDeviceConfig(String xml)
	{	
		boolean res = true;
		String startTag = "<HBDeviceConfig>\r\n";
		String endTag = "</HBDeviceConfig>";
		// The body is the text between the start tag with its CRLF and the end tag, e.g.
		// "<HBDeviceConfig>\r\n<A>1</A></HBDeviceConfig>" yields "<A>1</A>"; xml must contain both
		// tags, with the start tag followed by CRLF and placed before the end tag.
		int startIndex = xml.indexOf(startTag) + startTag.length();
		int endIndex = xml.indexOf(endTag);
		String configXml = xml.substring(startIndex, endIndex);
		
		HybridServerPacket packetSendDeviceConfig = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_DEVICE_CONFIG_DATA, new String[] { configXml });
		Hashtable<String, String> dicSendDeviceConfigResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendDeviceConfigResponse == null)
		{
			answer = send(packetSendDeviceConfig);
			dicSendDeviceConfigResponse = processResponse(answer);
			if(dicSendDeviceConfigResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendAppConfig(String xml)
	{	
		String[] appConfig = new String[18];
		// Parsed values fill eighteen fixed slots in the order the packet expects; a tag missing
		// from xml leaves its slot null instead of shifting the rest.
		Hashtable<String, String> dicXml = SimpleXMLParser.parseXMLString(xml);
		appConfig[0] = dicXml.get("ServerURL");
		appConfig[1] = dicXml.get("Encryption");
		appConfig[2] = dicXml.get("AppCultureInfo");
		appConfig[3] = dicXml.get("Ch1SamplingTime");
		appConfig[4] = dicXml.get("Ch2SamplingTime");
		appConfig[5] = dicXml.get("Ch3SamplingTime");
		appConfig[6] = dicXml.get("Ch4SamplingTime");
		appConfig[7] = dicXml.get("Ch5SamplingTime");
		appConfig[8] = dicXml.get("Ch6SamplingTime");
		appConfig[9] = dicXml.get("Ch7SamplingTime");
		appConfig[10] = dicXml.get("Ch8SamplingTime");
		appConfig[11] = dicXml.get("SamplingRate");
		appConfig[12] = dicXml.get("AppPollingTime");
		appConfig[13] = dicXml.get("SoundOn");
		appConfig[14] = dicXml.get("UserManualLanguage");
		appConfig[15] = dicXml.get("MonitorCenterPhoneNum");
		appConfig[16] = dicXml.get("CustomerServicePhoneNum");
		appConfig[17] = dicXml.get("MarketingPhoneNum");
		
		boolean res = true;
		
		HybridServerPacket packetSendAppConfig = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_APP_CONFIG_DATA, appConfig);
		Hashtable<String, String> dicSendAppConfigResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendAppConfigResponse == null)
		{
			answer = send(packetSendAppConfig);
			dicSendAppConfigResponse = processResponse(answer);
			if(dicSendAppConfigResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendDebugPacket(String packetString)
	{
		boolean res = true;
		
		// The debug text is sent unchanged as a single field.
		HybridServerPacket packetSendDebugPacket = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_DEBUG_PACKET, new String[] { packetString });
		Hashtable<String, String> dicSendDebugPacketResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendDebugPacketResponse == null)
		{
			answer = send(packetSendDebugPacket);
			dicSendDebugPacketResponse = processResponse(answer);
			if(dicSendDebugPacketResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					res = false;
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public boolean sendDeviceLog(List<byte[]> packets)
	{
		boolean res = false;
		
		String[] log = new String[packets.size()];
		for(int i = 0; i < packets.size(); i ++)
		{
			// Uses the platform Base64 with DEFAULT flags, which breaks long output into lines,
			// instead of Utils.toBase64String; there is no transmission id slot, so slot 0 is the
			// first log packet.
			log[i] = Base64.encodeToString(packets.get(i), Base64.DEFAULT);
		}
		HybridServerPacket packetSendDeviceLog = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_DEVICE_LOG_DATA, log);
		Hashtable<String, String> dicSendDeviceLogResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicSendDeviceLogResponse == null)
		{
			answer = send(packetSendDeviceLog);
			dicSendDeviceLogResponse = processResponse(answer);
			if(dicSendDeviceLogResponse != null)
			{
				res = true;
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	public ArrayList<byte[]> getFirmware(Handler handler, final HybridServerListener listener)
	{
		ArrayList<byte[]> fw = new ArrayList<byte[]>();
		
		int index = 0;
		FirmwareData fwData;
		// The next request index is the reply's FromIndex plus 100. With TotalPackets 250, chunks
		// start at 0, 100 and 200; the last one reports to = 299 and finished true because 250 <=
		// 300, and index 300 then ends the loop.
		final int CHUNK_SIZE = 100;
		_getFirmwareCancelled = false;
		
		do
		{
			fwData = getFirmware(index);
			
			if(fwData != null)
			{
				final int from = index;
				// to and finished come from the chunk size, not from how many packets the reply
				// held, so the last report can pass TotalPackets, as with 299 for 250.
				final int to = fwData.FromIndex + CHUNK_SIZE - 1;
				final int totalCount = fwData.TotalPackets;
				final boolean finished = fwData.TotalPackets <= to + 1;
				
				if(listener != null)
				{
					// With a Handler, the progress callback runs on that Handler's thread; without
					// one, it runs on the calling thread inside the download loop.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								listener.onFirmwareDownloadProgress(from, to, totalCount, finished);
							}
						});
					}
					else
					{
						listener.onFirmwareDownloadProgress(from, to, totalCount, finished);
					}
				}
				
				fw.addAll(fwData.Packets);
			}
			else
			{
				// One failed chunk discards everything gathered so far and returns null, so
				// callers never receive a partial list from a failed download.
				fw = null;
				
				break;
			}
			
			// Cancellation is checked only after a chunk finishes, so a cancel takes effect after
			// the current request and returns the packets gathered so far.
			index = fwData.FromIndex + CHUNK_SIZE;
		} while(!_getFirmwareCancelled && fwData.TotalPackets > index);
		
		return fw;
	}
	
	/**
	 * Only sets the flag; the download loop sees it after its current chunk.
	 */
	public void cancellGetFirmware()
	{
		_getFirmwareCancelled = true;
	}
	
	private FirmwareData getFirmware(int fromIndex)
	{
		FirmwareData res = null;
		
		HybridServerPacket packetGetFirmware = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.SET_NEW_FIRMWARE, new String[] { Integer.toString(fromIndex) });
		Hashtable<String, String> dicGetFirmwareResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicGetFirmwareResponse == null)
		{
			answer = send(packetGetFirmware);
			dicGetFirmwareResponse = processResponse(answer);
			if(dicGetFirmwareResponse != null)
			{
				// FirmwareData receives both the parsed table and the raw answer text.
				res = new FirmwareData(dicGetFirmwareResponse, answer);
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					break;
				}
			}
		}
		
		return res;
	}
	
	public String getDeviceConfig()
	{
		// Returns the raw reply XML, not the parsed table, so callers parse it themselves.
		String response = null;
		
		HybridServerPacket packetGetDeviceConfig = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.GET_DEVICE_CONFIG_DATA, new String[] { });
		Hashtable<String, String> dicGetDeviceConfigResponse = null;
		_nackCounter = 0;
		while(dicGetDeviceConfigResponse == null)
		{
			response = send(packetGetDeviceConfig);
			dicGetDeviceConfigResponse = processResponse(response);
			if(dicGetDeviceConfigResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					// Cleared because the last response can be a rejected reply that is not null;
					// callers get null only on failure.
					response = null;
					
					break;
				}
			}
		}
		
		return response;
	}
	
	public HybridServerCommand getCommand()
	{
		HybridServerCommand res = null;
		
		HybridServerPacket packetGetCommand = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.GET_COMMAND, new String[] { });
		Hashtable<String, String> dicGetCommandResponse = null;
		String answer = null;
		_nackCounter = 0;
		while(dicGetCommandResponse == null)
		{
			answer = send(packetGetCommand);
			dicGetCommandResponse = processResponse(answer);
			if(dicGetCommandResponse != null)
			{
				// A missing or non-numeric CommandCode makes Integer.parseInt throw, and nothing
				// here catches that exception.
				res = new HybridServerCommand(Integer.parseInt(dicGetCommandResponse.get("CommandCode")), dicGetCommandResponse.get("CommandData"));
				
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					// After six failures, this returns a no-command result instead of null, so
					// callers can treat a failed poll like an idle one.
					res = new HybridServerCommand(HybridServerCommand.CMD_NO_COMMAND, null);
					
					break;
				}
			}
		}
		
		return res;
	}
	
	public String getAppConfig()
	{
		String response = null;
		
		HybridServerPacket packetGetAppConfig = new HybridServerPacket(_context.getApplicationContext(), HybridServerPacket.GET_APP_CONFIG_DATA, new String[] { });
		Hashtable<String, String> dicGetAppConfigResponse = null;
		_nackCounter = 0;
		while(dicGetAppConfigResponse == null)
		{
			// Same contract as getDeviceConfig: raw reply XML on success, null after six failures.
			response = send(packetGetAppConfig);
			dicGetAppConfigResponse = processResponse(response);
			if(dicGetAppConfigResponse != null)
			{
				break;
			}
			else
			{
				_nackCounter ++;
				if(_nackCounter > MAX_SERVICE_NACK)
				{
					response = null;
					
					break;
				}
			}
		}
		
		return response;
	}
	
	private String getCellIdInfo()
	{
		String cidInfo = "NULL";
		
		try
		{
			// Any failure, such as a cell location that is not GSM, a null location or a refused
			// permission, lands in the catch and gives "NULL".
			TelephonyManager tManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation location = (GsmCellLocation)tManager.getCellLocation();
			
			int lacId = location.getLac();
			int cellId = -1;
			int cid = location.getCid();
			// Only positive ids are masked to their low 16 bits, e.g. 0x1A2B3C4 gives 0xB3C4
			// (46020); zero or negative ids are sent as -1.
			if(cid > 0)
			{
				cellId = cid & 0xffff;
			}
			
			// The stored cell signal is sent in the text as it stands, next to the area code and
			// the masked id.
			cidInfo = "RxQual:" + _storage.getValue("CellSignal") + "asu LAC:" + lacId + " Id:" + cellId;
		}
		catch(Exception e)
		{
			cidInfo = "NULL";
		}
		
		return cidInfo;
	}
	
	private String getDeviceToken()
	{
		// A missing registrationId is sent as the text "NULL", so the packet field is never null.
		String deviceToken = _storage.getValue("registrationId");
		if(deviceToken == null)
		{
			deviceToken = "NULL";
		}
		
		return deviceToken;
	}
	
	private String getCarierName()
	{
		TelephonyManager manager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		// A null or blank operator name is sent as "N/A".
		if(carrierName == null || carrierName.trim().length() <= 0)
		{
			carrierName = "N/A";
		}
		
		return carrierName;
	}
	
	private Hashtable<String, String> processResponse(String xml)
	{
		Hashtable<String, String> res = null;

		if(xml == null)
		{
			return res;
		}

		try
		{
			// Replies without a HybridPacket element are not parsed and count as failures.
			if(xml.indexOf("<HybridPacket>") != -1)
			{
				Hashtable<String, String> dic = SimpleXMLParser.parseXMLString(xml);
				// A null parse result is mapped to RETURN_CODE_ERROR, so it falls into the
				// rejected branch.
				String returnCode = dic == null ? RETURN_CODE_ERROR : dic.get(KEY_RETURN_CODE);
				// A missing return code counts as success
				if(returnCode == null || returnCode.equalsIgnoreCase(RETURN_CODE_OK))
				{
					// Resetting here, as well as at the start of each request, keeps an accepted
					// reply from leaving an old count behind.
					_nackCounter = 0;
					
					res = dic;
				}
				else if(returnCode.equalsIgnoreCase(RETURN_CODE_BAD_PARAMS))
				{
					// Bad-parameter replies are retried like any other failure; the same packet is
					// resent unchanged.
					res = null;
				}
				else if(returnCode.equalsIgnoreCase(RETURN_CODE_ERROR))
				{
					res = null;
				}
			}
		}
		catch(Exception e) 
		{
			// Parse errors are printed and treated as a failed attempt, so the caller's loop
			// resends.
			e.printStackTrace();
			
			res = null;
		}
		
		return res;
	}
		
	private String send(HybridServerPacket packet)
	{
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// The whole packet XML travels as the single form field "XMLData".
		pairs.add(new BasicNameValuePair("XMLData", packet.getXml()));

		// The packet chooses the address from the cached connection type, so a network change
		// after the first successful lookup does not change it.
		String serverURL = packet.getServiceURL(getConnectionType());
		
		//In case we are in the closed demo mode - send all data through HTTP and not SSL.
		if(Utils.isClosedDemoEnvironment(_context))
		{
			serverURL = serverURL.replace("https://", "http://");
		}
		
		// The returned text goes straight to processResponse, which treats null as a failed
		// attempt.
		return Utils.postData(serverURL, pairs);
	}
	
	private int getConnectionType()
	{
		// The lookup is repeated until it succeeds once and is never repeated after that for this
		// instance.
		if(_connectionType == -1)
		{
			try
			{
				ConnectivityManager conManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = conManager.getActiveNetworkInfo();
				
				// With no active network, getActiveNetworkInfo returns null, the exception is
				// swallowed and the cache stays -1, so the next call tries again.
				_connectionType = netInfo.getType();
			}
			catch(Exception e)
			{
			}
		}
		
		return _connectionType;
	}
}
