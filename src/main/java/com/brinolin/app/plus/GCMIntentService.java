/*
 * Receives push messages and forwards them inside the app as a broadcast. onMessage parses the NT
 * extra into an integer, stores it in the static message field and broadcasts it together with the
 * pushed title. onRegistered keeps the registration id in General.GCM_REGISTER_ID, and the other
 * callbacks only log.
 */
package com.brinolin.app.plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.brinolin.app.utils.General;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = "GCMIntentService";
	
	public static int message;
	public static String id;

	private SharedPreferences prefs;

	public GCMIntentService()
	{
		super(General.GCM_SENDER_ID); // GCM sender id
	}

	@Override
	protected void onError(Context arg0, String errorId)
	{
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Log.e(TAG, "Received message");
		
		String nt = intent.getExtras().getString("NT");
		// A missing NT extra gives 0. Otherwise the trimmed text is parsed as an int, e.g. " 3 "
		// becomes 3.
		message = nt != null ? Integer.parseInt(nt.trim()) : 0;
		// broadcast the notification type
		Intent i = new Intent("com.gamepool.app.gcm.DISPLAY_MESSAGE");
		i.putExtra("message", message);
		// the receiver shows the pushed "title" as the notification's text
		i.putExtra("title", intent.getStringExtra("title"));
		context.sendBroadcast(i);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context arg0, String registrationId)
	{
		Log.i(TAG, "Device registered: regId = " + registrationId);
		// The id is kept in a static field, so it lasts only while the process is alive.
		General.GCM_REGISTER_ID = registrationId;
	}

	@Override
	protected void onUnregistered(Context arg0, String arg1)
	{
		Log.i(TAG, "unregistered = " + arg1);
	}
}
