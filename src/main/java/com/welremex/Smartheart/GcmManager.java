/*
 * Registers a broadcast receiver for the push service's registration and message intents, then
 * asks the push service to register this app. The static _receiver is shared across calls: each
 * register() unregisters the previous receiver before installing a new one bound to the new
 * listener. The filter matches only intents in this package's category, and only senders that hold
 * PERMISSION_SEND can deliver to it. The receiver maps each intent's extras onto one listener
 * callback.
 */
package com.welremex.Smartheart;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers for push messages through the platform's GCM intents and hands what comes back to a listener.
 */
public class GcmManager {

	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String GSF_PACKAGE = "com.google.android.gms";
	// held by the push service, which sends REGISTRATION and RECEIVE
	public static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	public interface GcmManagerListener {
		void onUnregistered();

		void onRegistrationError(String err);

		void onRegistered(String registrationId);

		void onMessage(String msg, String inAppMsg);
	}

	private static BroadcastReceiver _receiver;

	public static synchronized void register(Context ctx, final GcmManagerListener listener) {
		// a retry replaces the earlier registration's receiver
		if (_receiver != null) {
			try {
				ctx.unregisterReceiver(_receiver);
			} catch (IllegalArgumentException ex) {
				// registered by an earlier run of the app
			}
		}

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_REGISTRATION.equals(intent.getAction())) {
					// An error wins over "unregistered", which wins over a new registration id; an
					// intent with none of these extras is ignored.
					if (intent.getStringExtra("error") != null)
						listener.onRegistrationError(intent.getStringExtra("error"));
					else if (intent.getStringExtra("unregistered") != null)
						listener.onUnregistered();
					else if (intent.getStringExtra("registration_id") != null)
						listener.onRegistered(intent.getStringExtra("registration_id"));
				} else if (ACTION_RECEIVE.equals(intent.getAction())) {
					String msg = intent.getStringExtra("msg");
					String inAppMsg = intent.getStringExtra("inAppMsg");

					// Missing extras become empty strings, and a missing inAppMsg falls back to
					// msg: msg "hi" with no inAppMsg calls onMessage("hi", "hi").
					listener.onMessage(msg == null ? "" : msg, inAppMsg == null ? (msg == null ? "" : msg) : inAppMsg);
				}
			}
		};

		IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
		filter.addAction(ACTION_RECEIVE);
		// Adding the package name as a category restricts the receiver to broadcasts addressed to
		// this app.
		filter.addCategory(ctx.getPackageName());
		ctx.registerReceiver(_receiver, filter, PERMISSION_SEND, null);

		Intent registration = new Intent(ACTION_REGISTER);
		registration.setPackage(GSF_PACKAGE);
		// The "app" extra carries a PendingIntent that tells the push service which package is
		// registering.
		registration.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		ctx.startService(registration);
	}
}
