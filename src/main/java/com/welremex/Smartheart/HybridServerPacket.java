/*
 * Builds one XML request for a device-to-server message and handles the server's reply. The
 * constructor escapes the caller's data strings, then picks a layout by packet type and writes
 * `<HybridPacket><Message>id</Message><Data>…</Data></HybridPacket>` into output_buffer. Most
 * layouts also read the stored DeviceId from StorageHelper. getXml and getRequest expose that
 * buffer, and getServiceURL builds the endpoint from the stored server host and the same packet
 * type. processResponse then reads the reply's ReturnCode and counts failed replies in nackCounter
 * through processNack.
 */
package com.welremex.Smartheart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Hashtable;

public class HybridServerPacket {
	
	/**
	 * Message ids, written as decimal digits both in the `<Message>` element and in the `Message=`
	 * query of the service URL. StringBuffer has no append(byte), so a byte widens to int:
	 * INIT_SESSION appends "10".
	 */
	public static final byte INIT_SESSION = 10;
	public static final byte KILL_SESSION = 11;
	public static final byte GET_COMMAND=12;
	public static final byte SET_ECG_DATA=13;
	public static final byte SET_DEVICE_CALL_DATA=14;
	public static final byte SET_DEVICE_CONFIG_DATA=15;
	public static final byte SET_DEVICE_LOG_DATA=16;
	public static final byte SET_ELECTRODE_STATUS=17;
	public static final byte SET_APP_CONFIG_DATA=18;
	public static final byte SET_NEW_FIRMWARE=19;
	public static final byte SET_DEVICE_SYMPTOMS=20;
	public static final byte SET_DEBUG_PACKET=21;
	public static final byte SET_PACE_DATA=22;
	public static final byte SET_SYSTEM_STATUS=23;
	public static final byte SET_ECG_CALIBRATION_DATA=24;
	public static final byte SET_END_ECG_TX=27;
	public static final byte SET_ACOUSTIC_DEVICE_DATA=31;
	public static final byte SET_ECG_PREVIEW_DATA=30;
	public static final byte SET_ACOUSTIC_CALL_DATA=32;
	public static final byte SET_ACOUSTIC_ECG_DATA=33;
	public static final byte RE_INIT_SESSION=34;
	public static final byte HALT_ACOUSTIC_ECG=35;
	public static final byte SET_ACOUSTIC_ECG_STATISTICS=36;
	public static final byte GET_APP_CONFIG_DATA=48;
	public static final byte GET_DEVICE_CONFIG_DATA=45;

	// holds the name for the ServerUrl entry
	private final static String KEY_XML_LSP_SERVER_URL="EcgServerUrl";
	
	/**
	 * Values compared with the ReturnCode entry of a parsed reply. Comparison ignores case, and
	 * "1" is the only value treated as success.
	 */
	public static final String RETURN_CODE_OK = "1";
	public static final String RETURN_CODE_BAD_PARAMS = "3";
	public static final String RETURN_CODE_ERROR = "2";
	public static final String KEY_RETURN_CODE = "ReturnCode";

	
	public static final String KEY_MESSAGE_ID = "Message";
	public static final int EVENT_NODE_FIELDS_COUNT = 2;	
	/**
	 * processNack resets the count once it goes past this limit, so at most five failures are
	 * kept.
	 */
	private final int MAX_SERVICE_NACK=5; //max counts to recover service
    /**
     * Counter for this packet object only. A reply counted as success sets it back to zero.
     */
    private int nackCounter;	//Keep count of nack in order to recover from communication issues
	
    char vbNewLine = '\r';
    /**
     * Holds the finished XML and is filled only in the constructor. An unknown packet type leaves
     * it empty, so getXml returns "".
     */
    private StringBuffer output_buffer = new StringBuffer();
    /**
     * Kept after construction so getServiceURL can put the same message id in the query string.
     */
    byte _packetType;
    
	private StorageHelper _storage;
    
	/**
	 * `data` must hold as many entries as the chosen layout indexes, or the index past its end
	 * throws ArrayIndexOutOfBoundsException out of the constructor. For example, INIT_SESSION
	 * needs 8 entries, SET_DEVICE_CALL_DATA 13, SET_APP_CONFIG_DATA 18 and SET_ECG_PREVIEW_DATA
	 * 10. A null array or a null entry throws NullPointerException in the escaping loop.
	 */
	public HybridServerPacket(Context applicationContext, byte thePacketType, String[] data) {
	    
		// Escapes each entry in place, so the caller's array is changed. An entry that begins with
		// '<' once CR and LF are removed counts as a ready XML fragment and is left raw. This lets
		// callers pass nested elements, such as data[0] of SET_DEVICE_CALL_DATA.
		for (int i = 0; i < data.length; i++) {
	    	if (!data[i].replace("\r", "").replace("\n", "").startsWith("<")) {
		    	data[i]=Utils.encodeXmlValue(data[i]);			
	    	}
		}
		
		// Created before the switch because most layouts read DeviceId through it. If the stored
		// value is null, StringBuffer.append writes the text "null" into the element.
		_storage = new StorageHelper(applicationContext);

		_packetType=thePacketType;
		
		switch (_packetType) {
		
            case INIT_SESSION:{

    	    	output_buffer.append("<HybridPacket>");
    	    	
    	    	output_buffer.append("<Message>").append(INIT_SESSION).append("</Message>");
    	    	output_buffer.append("<Data>");
    			// The stored HbInit value goes in raw, before the fields from data[0] to data[7],
    			// so it must already be well-formed XML or empty.
    			output_buffer.append(_storage.getValue("HbInit"));
    			output_buffer.append("<LocalDateTime>").append(data[0]).append("</LocalDateTime>");
    			output_buffer.append("<SoftwareVersion>").append(data[1]).append("</SoftwareVersion>");
    			output_buffer.append("<ConnectionType>").append(data[2]).append("</ConnectionType>");
    			output_buffer.append("<SmartphoneType>").append(data[3]).append("</SmartphoneType>");
    			output_buffer.append("<SmartphoneOsInfo>").append(data[4]).append("</SmartphoneOsInfo>");
    			output_buffer.append("<AppCultureInfo>").append(data[5]).append("</AppCultureInfo>");
    			output_buffer.append("<DeviceToken>").append(data[6]).append("</DeviceToken>");
    			output_buffer.append("<CustPointer>").append(data[7]).append("</CustPointer>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
            } break;

            case KILL_SESSION:{

    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(KILL_SESSION).append("</Message>");
    			output_buffer.append("<Data>");
    			// Layouts that only name the device take no entries from data and read the id from
    			// storage. GET_COMMAND, SET_END_ECG_TX and both GET_*_CONFIG_DATA types use the
    			// same shape.
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
            } break;
            case GET_COMMAND: {

    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(GET_COMMAND).append("</Message>");
    			
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	    	}
    			break;
	    	case SET_ECG_DATA: {
    	    	output_buffer.append("<HybridPacket>");
	    		
    	    	output_buffer.append("<Message>").append(SET_ECG_DATA).append("</Message>");
    			
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			// data[0] is the transmission id, and every later entry becomes its own ECGPacket.
    			// For example, {"7","a","b"} gives TransmissionId 7 with two packets, while a
    			// one-entry array gives an empty ECGData.
    			output_buffer.append("<TransmissionId>").append(data[0]).append("</TransmissionId>");

    			output_buffer.append("<ECGData>");
    			for (int i = 1; i < data.length; i++) {

    			    output_buffer.append("<ECGPacket>");
    			    output_buffer.append(data[i]);
    			    output_buffer.append("</ECGPacket>");
				}
    		
    			output_buffer.append("</ECGData>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	    	}
	    		break;
	    	case SET_DEVICE_CALL_DATA: {

    	    	output_buffer.append("<HybridPacket>");
    	    	output_buffer.append("<Message>").append(SET_DEVICE_CALL_DATA).append("</Message>");
    			output_buffer.append("<Data>");
    			// data[0] is appended with no wrapping element, so it is expected to be an XML
    			// fragment that the escaping loop left unescaped. The remaining twelve entries go
    			// in by position.
    			output_buffer.append(data[0]);
  			    output_buffer.append("<LocalDateTime>").append(data[1]).append("</LocalDateTime>");
  			   output_buffer.append("<SoftwareVersion>").append(data[2]).append("</SoftwareVersion>");

    			output_buffer.append("<SmartphoneType>").append(data[3]).append("</SmartphoneType>");
    			output_buffer.append("<SmartphoneOsInfo>").append(data[4]).append("</SmartphoneOsInfo>");

    			output_buffer.append("<CellularProvider>").append(data[5]).append("</CellularProvider>");
    			output_buffer.append("<CellIdInfo>").append(data[6]).append("</CellIdInfo>");
    			output_buffer.append("<CellSignalLevel>").append(data[7]).append("</CellSignalLevel>");
    			output_buffer.append("<AccessPointName>").append(data[8]).append("</AccessPointName>");
    			output_buffer.append("<WifiSignalLevel>").append(data[9]).append("</WifiSignalLevel>");	    			
    			output_buffer.append("<LocationPoint>").append(data[10]).append("</LocationPoint>");

    			output_buffer.append("<AppCultureInfo>").append(data[11]).append("</AppCultureInfo>");
    			output_buffer.append("<DeviceToken>").append(data[12]).append("</DeviceToken>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	    	}
	    		break;
	    	case SET_DEVICE_CONFIG_DATA:{

    	    	output_buffer.append("<HybridPacket>");
    			output_buffer.append("<Message>").append(SET_DEVICE_CONFIG_DATA).append("</Message>");
    			output_buffer.append("<Data>");
    			// The whole Data body comes from data[0]. It is only well-formed XML if that entry
    			// began with '<' and so skipped escaping.
    			output_buffer.append(data[0]);
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");

	    	}
	    	break;
    	case SET_DEVICE_LOG_DATA: {


    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(SET_DEVICE_LOG_DATA).append("</Message>");
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			output_buffer.append("<LogData>");
        		
    			// The loop runs over data.length, so the catch only logs. The closing tags after
    			// it are appended either way, so the document is always closed.
    			try {

        			for (int j = 0; j < data.length; j++) {

            			output_buffer.append("<LogPacket>").append(data[j]).append("</LogPacket>");
    	    		}
    				
    			} catch(ArrayIndexOutOfBoundsException iobe) {

         			Log.e("HybridPacket",
         					"Error occurred during processing SET_DEVICE_LOG_DATA request. Reason: " + iobe.toString());
    				
    			}

    			output_buffer.append("</LogData>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	}
    	break;
    	case SET_ELECTRODE_STATUS: {

    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(SET_ELECTRODE_STATUS).append("</Message>");
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			output_buffer.append("<ElectrodesStatus>").append(data[0]).append("</ElectrodesStatus>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    		}
	    		break;
    	case SET_APP_CONFIG_DATA:{


    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(SET_APP_CONFIG_DATA).append("</Message>");
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");

    			// Entries 0 to 17 map to fixed elements in this order: server URL, encryption,
    			// culture, eight channel sampling times, sampling rate, polling time, sound flag,
    			// manual language and three phone numbers. Reordering the caller's array changes
    			// what the server reads.
    			output_buffer.append("<ServerURL>").append(data[0]).append("</ServerURL>");
    			output_buffer.append("<Encryption>").append(data[1]).append("</Encryption>");
    			output_buffer.append("<AppCultureInfo>").append(data[2]).append("</AppCultureInfo>");

    			output_buffer.append("<Ch1SamplingTime>").append(data[3]).append("</Ch1SamplingTime>");
    			output_buffer.append("<Ch2SamplingTime>").append(data[4]).append("</Ch2SamplingTime>");
    			output_buffer.append("<Ch3SamplingTime>").append(data[5]).append("</Ch3SamplingTime>");		
    			output_buffer.append("<Ch4SamplingTime>").append(data[6]).append("</Ch4SamplingTime>");		
  		  		                  
    			output_buffer.append("<Ch5SamplingTime>").append(data[7]).append("</Ch5SamplingTime>");		        
    			output_buffer.append("<Ch6SamplingTime>").append(data[8]).append("</Ch6SamplingTime>");		        
    			output_buffer.append("<Ch7SamplingTime>").append(data[9]).append("</Ch7SamplingTime>");		        
    			output_buffer.append("<Ch8SamplingTime>").append(data[10]).append("</Ch8SamplingTime>");		        

    			output_buffer.append("<SamplingRate>").append(data[11]).append("</SamplingRate>");		        
    			output_buffer.append("<AppPollingTime>").append(data[12]).append("</AppPollingTime>");		        
    			output_buffer.append("<SoundOn>").append(data[13]).append("</SoundOn>");		        

    			output_buffer.append("<UserManualLanguage>").append(data[14]).append("</UserManualLanguage>");		        				
    			output_buffer.append("<MonitorCenterPhoneNum>").append(data[15]).append("</MonitorCenterPhoneNum>");		        											
    			output_buffer.append("<CustomerServicePhoneNum>").append(data[16]).append("</CustomerServicePhoneNum>");		        														
    			output_buffer.append("<MarketingPhoneNum>").append(data[17]).append("</MarketingPhoneNum>");		        		    			
    			
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	}
    	
	    		break;
    	case SET_NEW_FIRMWARE: {

    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(SET_NEW_FIRMWARE).append("</Message>");
    			
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			output_buffer.append("<PacketsIndex>").append(data[0]).append("</PacketsIndex>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	}
    	    		break;
    	case SET_DEVICE_SYMPTOMS: {

    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(SET_DEVICE_SYMPTOMS).append("</Message>");
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    					
    			// GuestMode is always written as "0" and takes no entry from data.
    			output_buffer.append("<GuestMode>").append("0").append("</GuestMode>");
    			output_buffer.append("<WithFeedback>").append(data[0]).append("</WithFeedback>");
    			output_buffer.append("<HasSymptoms>").append(data[1]).append("</HasSymptoms>");
    			// Indexes are not in element order: data[3] and data[4] go here, while data[2]
    			// holds the symptom list used below.
    			output_buffer.append("<ProfileId>").append(data[3]).append("</ProfileId>");
    			output_buffer.append("<Remarks>").append(data[4]).append("</Remarks>");

    			output_buffer.append("<SymptomsList>");
    		

    			// symptoms arrive as a single ';'-separated string
    			if(data[2].length() > 0){

    				String[] Symptoms = data[2].split(";");

    				for(int j = 0; j < Symptoms.length; j++){

        				output_buffer.append("<Symptom>").append(Symptoms[j]).append("</Symptom>");
        			}

    			}

    			output_buffer.append("</SymptomsList>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	}
    	break;
    	case SET_DEBUG_PACKET: {


    			output_buffer.append("<HybridPacket>");

    			output_buffer.append("<Message>").append(SET_DEBUG_PACKET).append("</Message>");
    			
    			output_buffer.append("<Data>");
    			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
    			output_buffer.append("<DebugPacket>").append(data[0]).append("</DebugPacket>");
    			output_buffer.append("</Data>");
    			output_buffer.append("</HybridPacket>");
    			
    	}
    	break;
    	
    	case SET_PACE_DATA: {


    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_PACE_DATA).append("</Message>");
	    	output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			// Same layout as SET_ECG_DATA: data[0] is the transmission id and each later entry
			// becomes a PacePacket.
			output_buffer.append("<TransmissionId>").append(data[0]).append("</TransmissionId>");


			output_buffer.append("<PaceData>");

    		for (int j = 1; j < data.length; j++) {

    		    output_buffer.append("<PacePacket>");
    		    output_buffer.append(data[j]);
    		    output_buffer.append("</PacePacket>");
			}
			
			output_buffer.append("</PaceData>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
			
	    	}
    		break;
    	case SET_ECG_CALIBRATION_DATA: {


    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_ECG_CALIBRATION_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			// data[0] is the transmission id, and each later entry is wrapped as a
			// CalibrationEcgPacket.
			output_buffer.append("<TransmissionId>").append(data[0]).append("</TransmissionId>");

			output_buffer.append("<CalibrationEcgData>");

    		for (int j = 1; j < data.length; j++) {

    		    output_buffer.append("<CalibrationEcgPacket>");
    		    output_buffer.append(data[j]);
    		    output_buffer.append("</CalibrationEcgPacket>");
			}
			
			output_buffer.append("</CalibrationEcgData>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
			
	    	}
    		break;
    	case SET_ECG_PREVIEW_DATA: {


    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_ECG_PREVIEW_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");

			// Nine channel entries, data[0] to data[8], are followed by the noise result in
			// data[9].
			output_buffer.append("<Ch1Data>").append(data[0]).append("</Ch1Data>");
				
			output_buffer.append("<Ch2Data>").append(data[1]).append("</Ch2Data>");

			output_buffer.append("<Ch3Data>").append(data[2]).append("</Ch3Data>");

			output_buffer.append("<Ch4Data>").append(data[3]).append("</Ch4Data>");

			output_buffer.append("<Ch5Data>").append(data[4]).append("</Ch5Data>");	

			output_buffer.append("<Ch6Data>").append(data[5]).append("</Ch6Data>");

			output_buffer.append("<Ch7Data>").append(data[6]).append("</Ch7Data>");

			output_buffer.append("<Ch8Data>").append(data[7]).append("</Ch8Data>");	

			output_buffer.append("<Ch9Data>").append(data[8]).append("</Ch9Data>");

			output_buffer.append("<NoiseAlgorithmResult>").append(data[9]).append("</NoiseAlgorithmResult>");

			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
			
	    	}
    		break;



    	case SET_END_ECG_TX: {
    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_END_ECG_TX).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
			
	    	}
    		break;
    	case SET_ACOUSTIC_DEVICE_DATA: {
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_ACOUSTIC_DEVICE_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			// Three positional entries: belt size, gender and battery.
			output_buffer.append("<BeltSize>").append(data[0]).append("</BeltSize>");
			output_buffer.append("<Gender>").append(data[1]).append("</Gender>");		
			output_buffer.append("<Battery>").append(data[2]).append("</Battery>");
			
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
			
	    }
    	break;
    	
    	case SET_ACOUSTIC_CALL_DATA: {
    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_ACOUSTIC_CALL_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			output_buffer.append("<AcousticSamplingRate>").append(data[0]).append("</AcousticSamplingRate>");
			output_buffer.append("<AcousticDataType>").append(data[1]).append("</AcousticDataType>");		
			output_buffer.append("<AcousticDeviceCode>").append(data[2]).append("</AcousticDeviceCode>");
			
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
	    		
    	}
    	break;
    	
    	case SET_ACOUSTIC_ECG_DATA: {
    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_ACOUSTIC_ECG_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			// Carries a single ECG packet with its own id, unlike SET_ECG_DATA, which wraps a
			// list.
			output_buffer.append("<TransmissionId>").append(data[0]).append("</TransmissionId>");
			output_buffer.append("<TransmissionType>").append(data[1]).append("</TransmissionType>");
			output_buffer.append("<EcgPacketId>").append(data[2]).append("</EcgPacketId>");
			output_buffer.append("<EcgPacket>").append(data[3]).append("</EcgPacket>");
			
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
	    		
    	}
    	break;
    	
    	case SET_ACOUSTIC_ECG_STATISTICS: {
    		
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(SET_ACOUSTIC_ECG_STATISTICS).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			// Four positional entries: transmission id, SNR value, silence detection and minimum
			// peak-to-peak voltage.
			output_buffer.append("<TransmissionId>").append(data[0]).append("</TransmissionId>");
			output_buffer.append("<SnrValue>").append(data[1]).append("</SnrValue>");
			output_buffer.append("<SilenceDetection>").append(data[2]).append("</SilenceDetection>");
			output_buffer.append("<MinVoltP2P>").append(data[3]).append("</MinVoltP2P>");
			
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
	    }
		break;
		
		case RE_INIT_SESSION: {
			
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(RE_INIT_SESSION).append("</Message>");
			
			output_buffer.append("<Data>");
			// These two types take DeviceId from data[0] instead of storage, so the caller
			// supplies the id.
			output_buffer.append("<DeviceId>").append(data[0]).append("</DeviceId>");
			output_buffer.append("<LocalDateTime>").append(data[1]).append("</LocalDateTime>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
		}
		break;
		
		case HALT_ACOUSTIC_ECG: {
			
    		output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(HALT_ACOUSTIC_ECG).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(data[0]).append("</DeviceId>");
			output_buffer.append("<ReasonCode>").append(data[1]).append("</ReasonCode>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
		}
		break;
		
		case GET_DEVICE_CONFIG_DATA:{
			
			output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(GET_DEVICE_CONFIG_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
		}
		break;

		case GET_APP_CONFIG_DATA:{
			
			output_buffer.append("<HybridPacket>");
	    	
	    	output_buffer.append("<Message>").append(GET_APP_CONFIG_DATA).append("</Message>");
			
			output_buffer.append("<Data>");
			output_buffer.append("<DeviceId>").append(_storage.getValue("DeviceId")).append("</DeviceId>");
			output_buffer.append("</Data>");
			output_buffer.append("</HybridPacket>");
		}
		break;
        	
        // An id with no case, such as 28, builds nothing. getXml then returns "" and getRequest
        // returns an empty array.
        default:
        	// unknown message id
        	break;
    	}
	}

	/**
	 * Returns the text built by the constructor. Calling it repeatedly gives the same result
	 * because nothing else writes to the buffer.
	 */
	public String getXml(){
		
		return output_buffer.toString();
		
	}
	
	public String getServiceURL(int connectionType){
		String _serviceURL;
	    String _serverLspUrl = _storage.getValue(KEY_XML_LSP_SERVER_URL);
	    
	    String httpsProtocol="1";
	    
		if(_serverLspUrl==null){
			return null;//invalid service URL. Return null.
		}
		else{
			if(httpsProtocol.equalsIgnoreCase("1")){
				_serverLspUrl="https://"+_serverLspUrl;
			}
			else{
				_serverLspUrl="http://"+_serverLspUrl;
			}
			
			// The three branches produce identical strings, so connectionType does not change the
			// result.
			switch(connectionType){
			case ConnectivityManager.TYPE_MOBILE:{
					_serviceURL=_serverLspUrl + "/ProcessPacket"+"?"+"Message="+ this._packetType;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:{
					_serviceURL=_serverLspUrl + "/ProcessPacket"+"?"+"Message="+ this._packetType;
				}
				break;
			default:{
					_serviceURL=_serverLspUrl + "/ProcessPacket"+"?"+"Message="+ this._packetType;
				}
				break;
			}
			
		}
		return _serviceURL;
	
	}
	/**
	 * Passes 0, the value of ConnectivityManager.TYPE_MOBILE. The URL is the same as for any other
	 * type.
	 */
	public String getServiceURL(){
			    
		return getServiceURL(0);
	
	}
	
	/**
	 * Encodes the built XML with the platform's default charset. This is the body that goes with
	 * the URL from getServiceURL.
	 */
	public byte[] getRequest(){
		return output_buffer.toString().getBytes();		
	}
	
	/**
	 * Counts one failed exchange. The counter resets to zero only when it exceeds
	 * MAX_SERVICE_NACK. Starting from zero, five failures leave it at 5, and the sixth raises it
	 * to 6, prints the limit message and sets it back to 0.
	 */
	private void processNack(){
		System.out.println("");
		System.out.println("Processing nack...");
		System.out.println("-------------------------");

		System.out.println("");
		System.out.println("");

		// Increment comes before the check, so the reset happens on the sixth consecutive call,
		// not the fifth.
		nackCounter++;
		try{
			if(nackCounter > MAX_SERVICE_NACK){

				System.out.println("*-*-*Max nack count reached*-*-*");

				nackCounter=0;
			}
		}
		catch(Exception e){
			// ignored
		}
		
	}
	
	/**
	 * Treats a reply as failed when it lacks the "<HybridPacket>" marker, when parsing gives null,
	 * when ReturnCode is present and not "1", or when any exception is thrown. A null response
	 * throws NullPointerException, which the catch sends to processNack. Each failure calls
	 * processNack, and the other outcomes reset nackCounter.
	 */
	public void processResponse(String response){
			
		try{
			//Check return from server packet
			if (response.indexOf("<HybridPacket>") != -1) {

	    	    // parse the server's reply
	    	    Hashtable<String, String> parsedEvent = SimpleXMLParser.parseXMLString(response);
	    	    
	    	    // A null parse result is mapped to RETURN_CODE_ERROR so it is counted as a failure
	    	    // below.
	    	    String returnCode;
	    		    
	    	    if(parsedEvent==null){
	    	    	returnCode=HybridServerPacket.RETURN_CODE_ERROR;
	    	    }
	    	    else{
	    	    	returnCode=parsedEvent.get(HybridServerPacket.KEY_RETURN_CODE);
	    	    }

			    // A reply with no ReturnCode entry gives null here and falls to the else branch,
			    // so it counts as success and resets the counter. For example, ReturnCode "3"
			    // prints the bad-params line and calls processNack, while "1" resets nackCounter
			    // to 0.
			    if(returnCode!=null && (!returnCode.equalsIgnoreCase(HybridServerPacket.RETURN_CODE_OK))){

				    if(returnCode.equalsIgnoreCase(HybridServerPacket.RETURN_CODE_BAD_PARAMS))
				    	System.out.println("--->>MISSING OR BAD PARAMS IN REQUEST<<--");
				    if(returnCode.equalsIgnoreCase(HybridServerPacket.RETURN_CODE_ERROR))
				    	System.out.println("--->>SERVER ERROR<<--");

				    processNack();
				    
			    }
				else{
					nackCounter=0;
				}
				    
			    
			}
			else{
				// Text without the packet marker, such as an HTML error page, is counted as a
				// failure without being parsed.
				processNack();
			}
			
		}
		catch(Exception e){
			// Exceptions from parsing or from a null response also count as a failure before the
			// stack trace is printed.
			processNack();
			
		    System.out.println("ServiceHelper.Exception->" + e.toString());
		    e.printStackTrace();
			
		}

	
	}
	
}
