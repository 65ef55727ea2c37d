/*
 * Stores string settings in a private SharedPreferences file and builds an XML AppConfig default
 * from other stored values the first time AppConfig is read.
 */
package com.welremex.Smartheart;

import android.content.Context;

public class StorageHelper {   
	
	private static final String PREF_FILE_KEY = "HsPrefs"; 
	private Context _context = null;

	public StorageHelper(Context ctx)
	{
		_context = ctx;
	}
         
    public void storeValue(String key, String val)
	{    	
    	if(key.equalsIgnoreCase("deviceid"))
    	{
    		
    	}
    	// commit writes synchronously, so a following getValue sees the new value.
    	_context.getSharedPreferences(StorageHelper.PREF_FILE_KEY, Context.MODE_PRIVATE).edit().putString(key, val).commit();
	} 
	
	public String getValue(String key)
	{
		// private access only
		String val = _context.getSharedPreferences(StorageHelper.PREF_FILE_KEY, Context.MODE_PRIVATE).getString(key, null);
		// The key match ignores case, so "appconfig" also gets the default, stored under the key
		// as passed.
		if(val == null && key.compareToIgnoreCase("AppConfig") == 0)
		{
			// fill the default AppConfig settings
			val = getDefaultAppConfigXml();
			storeValue(key, val);
		}
			
		return val;
	}
	
	private String getDefaultAppConfigXml()
	{
		// String concatenation turns a missing DeviceId, ServerURL or AppCulture into the text
		// null inside the tags.
		return "<DeviceId>" + getValue("DeviceId") + "</DeviceId>" + 
					 "<ServerURL>" + getValue("ServerURL") + "</ServerURL>" + 
					 "<Encryption>1</Encryption>" + 
					 "<AppCultureInfo>" + getValue("AppCulture") + "</AppCultureInfo>" + 
					 "<Ch1SamplingTime>5</Ch1SamplingTime>" + 
					 "<Ch2SamplingTime>5</Ch2SamplingTime>" + 
					 "<Ch3SamplingTime>14</Ch3SamplingTime>" + 
					 "<Ch4SamplingTime>5</Ch4SamplingTime>" + 
					 "<Ch5SamplingTime>5</Ch5SamplingTime>" + 
					 "<Ch6SamplingTime>5</Ch6SamplingTime>" + 
					 "<Ch7SamplingTime>5</Ch7SamplingTime>" + 
					 "<Ch8SamplingTime>5</Ch8SamplingTime>" + 
					 "<SamplingRate>500</SamplingRate>" + 
					 "<AppPollingTime>2</AppPollingTime>" + 
					 "<SoundOn>1</SoundOn>" + 
					 "<UserManualLanguage>" + getValue("AppCulture") + "</UserManualLanguage>" + 
					 "<MonitorCenterPhoneNum>0</MonitorCenterPhoneNum>" + 
					 "<CustomerServicePhoneNum>0</CustomerServicePhoneNum>" + 
					 "<MarketingPhoneNum>0</MarketingPhoneNum>";
	}
}
