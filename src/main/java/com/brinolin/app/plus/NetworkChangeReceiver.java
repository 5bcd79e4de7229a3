/*
 * On a connectivity broadcast with no connected active network, while the screen is on and
 * General.getAppVisible reports the app visible, opens NetworkNotFoundActivity once. The
 * is_NNFA_RUNNING preference guards against opening it again.
 */
package com.brinolin.app.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brinolin.app.utils.General;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isConnected = ((conman.getActiveNetworkInfo() != null && conman.getActiveNetworkInfo().isConnected()) ? true : false);

		Log.d(context.getString(R.string.app_name),"Internet connected: " + isConnected);


		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Log.d(context.getString(R.string.app_name),"isScreen On: " + pm.isScreenOn());

		if (!isConnected) {

			if (pm.isScreenOn()) {

				boolean isVisible = General.getAppVisible(context, getClass().getSimpleName());

				if (isVisible && !prefs.getBoolean("is_NNFA_RUNNING", false)) {

					// The flag is committed before startActivity, so a later broadcast sees it set
					// and does nothing.
					prefs.edit().putBoolean("is_NNFA_RUNNING", true).commit();
					Intent intnt = new Intent(context, NetworkNotFoundActivity.class);
					// NEW_TASK is required because a receiver's Context is not an Activity.
					intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intnt);
				}		
			}
		}
	}
}
