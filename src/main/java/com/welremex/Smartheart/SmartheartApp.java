/*
 * Holds app-wide flags: isClosedDemoEnvironment is a plain public field that other code sets, and
 * isAcousticApp() reads the manifest meta-data again on every call.
 */
package com.welremex.Smartheart;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The application. The same code ships as Smartheart and as the acoustic app (My ECG): the manifest's
 * meta-data "acousticApp" tells which one this is.
 */
public class SmartheartApp extends Application {

	public boolean isClosedDemoEnvironment = false;

	public boolean isAcousticApp() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

			// Missing meta-data and a missing key both count as false.
			return info.metaData != null && info.metaData.getBoolean("acousticApp", false);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
