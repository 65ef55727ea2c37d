/*
 * Wraps Android system services for the activity: connectivity, screen flags, location, Wi-Fi
 * scans, cell signal strength, call state and notifications. The location, Wi-Fi and signal
 * listeners write their readings into StorageHelper under fixed keys instead of returning them.
 * Each start method first stops a listener that is already registered, and finalize stops those
 * three. The TelephonyManager and call-state listener are static, shared by every instance and by
 * the static methods, and created lazily from whichever context is used first.
 */
package com.welremex.Smartheart;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.List;

public class SysServicesHelper {  
	/**
	 * Shared lazily created telephony service; the first caller's context supplies it.
	 */
	private static TelephonyManager _telManager = null;
	private static PhoneStateListener _phoneStateListener = null;
	private PhoneStateListener _signalListener = null;
	private WifiManager _wiFiManager = null;
	private BroadcastReceiver _wiFiBroadcastReceiver = null;
	private LocationManager _locationManager = null;
	private LocationListener _locationListener = null;
	private SmartheartActivity _act;
	private StorageHelper _storage;
	
	public SysServicesHelper(SmartheartActivity activity, StorageHelper storage)
	{
		this._act = activity;
		this._storage = storage;
	}
	
	public boolean isOnline() 
	{
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) _act.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True for any active network, whether or not it is connected yet.
	    return activeNetworkInfo != null;
	}
	
	public void cancelScreenSaver()
	{
		// Hides the status bar and keeps the screen on while this activity's window is shown.
		_act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Keeps the latest fix as text under the keys "Longtitude" and "Latitude".
	 */
	public void startLocationListening()
	{
		if(_locationManager != null)
			stopLocationListening();
		
		_locationManager=(LocationManager)_act.getSystemService(Context.LOCATION_SERVICE);
		_locationListener = new LocationListener() 
		{			
			@Override
			 public void onLocationChanged(Location location) {				
		    	_storage.storeValue("Longtitude", Double.toString(location.getLongitude()));
		    	_storage.storeValue("Latitude", Double.toString(location.getLatitude()));
			 }
	
			 @Override
			 public void onStatusChanged(String provider, int status, Bundle extras) { }
	
			 @Override
			 public void onProviderEnabled(String provider) { }
	
			 @Override
			 public void onProviderDisabled(String provider) { }
        };
        try
        {
        	// With minTime and minDistance 0, every update is delivered; each provider is
        	// requested in its own try so one failing does not block the other.
        	_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        try
        {        
	        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Exceptions are swallowed, so calling this before any start is harmless.
	 */
	public void stopLocationListening()
	{
		try
	    {
			_locationManager.removeUpdates(_locationListener);
	    }
	    catch(Exception ex)
	    {
	    	
	    }
	}
	
	/**
	 * Each scan result broadcast stores the level and SSID of the first entry in the results list.
	 */
	public void startWiFiListening()
	{
		if(_wiFiBroadcastReceiver != null)
			stopWiFiListening();
		
		_wiFiBroadcastReceiver = new BroadcastReceiver()
        {

			public void onReceive(Context context, Intent intent) 
			{
				List<ScanResult> res = _wiFiManager.getScanResults();
				if(res != null && res.size() > 0)
				{
					_storage.storeValue("WiFiSignal", Integer.toString(res.get(0).level));
					_storage.storeValue("WiFiAPN", res.get(0).SSID);
					
				}

				 
			}
       };
       
       // Assigned before registering and scanning so the receiver's getScanResults call finds a
       // manager.
       _wiFiManager = (WifiManager) _act.getSystemService(Context.WIFI_SERVICE);
       _act.registerReceiver(_wiFiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
       // Requests one scan; results arrive through the broadcast registered just above.
       _wiFiManager.startScan();
    
	}
	
	/**
	 * Unregistering a receiver that is not registered throws, which is caught and ignored.
	 */
	public void stopWiFiListening()
	{
		try
		{
			_act.unregisterReceiver(_wiFiBroadcastReceiver);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Stores the cell signal in asu under "CellSignal", writing only when it differs from the
	 * stored value.
	 */
	public void startSignalListening()
	{
		if(_signalListener != null)
			stopSignalListening();		
		
		_signalListener = new PhoneStateListener(){
			public void onSignalStrengthChanged (int asu)
			{
				String cellSignal = _storage.getValue("CellSignal");
				if(cellSignal == null || (Integer.parseInt(cellSignal) != asu))
				{
					_storage.storeValue("CellSignal", Integer.toString(asu));
				}
				super.onSignalStrengthChanged(asu); 
			}
		};
		
		try
		{
			if(_telManager == null)
				_telManager=(TelephonyManager)_act.getSystemService(Context.TELEPHONY_SERVICE);

			_telManager.listen(_signalListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * LISTEN_NONE detaches the listener; errors such as a missing manager are ignored.
	 */
	public void stopSignalListening()
	{
		try
		{
			 _telManager.listen(_signalListener,PhoneStateListener.LISTEN_NONE);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * A null listener leaves any current one in place; otherwise the old listener is detached
	 * before the new one gets call-state events.
	 */
	public static void startPhoneListening(Context ctx, PhoneStateListener phoneStateListener)
	{
		if (phoneStateListener != null)
		{
			if(_telManager == null)
				_telManager= (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

			if(_phoneStateListener != null)
				stopPhoneListening();
			
			_phoneStateListener = phoneStateListener;
			_telManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}        
	}

	public static int getCallState(Context ctx)
	{
		if(_telManager == null)
			_telManager= (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

		return _telManager.getCallState();
	}

	public static void stopPhoneListening()
	{
		try
		{
			 _telManager.listen(_phoneStateListener,PhoneStateListener.LISTEN_NONE);
		}
		catch(Exception ex)
		{
			
		}
		
	}
	
	/**
	 * Static call-state listening is not stopped here and stays until stopPhoneListening runs.
	 */
	protected void finalize() throws Throwable {
		stopLocationListening();
		stopSignalListening();
		stopWiFiListening();
		
		super.finalize();
	}
	
	/**
	 * Icon and title depend on isAcousticApp; tapping opens SmartheartActivity with the message
	 * under GCM_MESSAGE.
	 */
	public static void showNotification(Context ctx, String msg)
	{
		NotificationManager notificationManager =  (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = ((SmartheartApp)ctx.getApplicationContext()).isAcousticApp() ? R.drawable.acoustic_icon : R.drawable.icon;        
        long when = System.currentTimeMillis();        
        Notification notification = new Notification(icon, msg, when);
        CharSequence contentTitle = ctx.getResources().getString(((SmartheartApp)ctx.getApplicationContext()).isAcousticApp() ? R.string.acoustic_app_name : R.string.app_name);
        
        Intent notificationIntent = new Intent(ctx, SmartheartActivity.class);
        notificationIntent.putExtra(SmartheartActivity.GCM_MESSAGE, msg);
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent so the newest message extra is
        // delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(ctx, contentTitle, msg, contentIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;        
        // Pattern is a 0 ms delay, 100 ms vibration, 200 ms pause, then 300 ms vibration.
        notification.vibrate = new long[] {0, 100, 200, 300};
        notification.defaults |= Notification.DEFAULT_SOUND;    
        // A fixed notification id means each new message replaces the one already shown.
        notificationManager.notify(SmartheartActivity.ECG_NOTIFICATION, notification);
	}
}
