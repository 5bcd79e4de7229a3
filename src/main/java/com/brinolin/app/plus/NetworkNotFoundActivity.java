/*
 * Shows a non-cancelable no-connection alert over a transparent, untitled window, and keeps a
 * boolean "is_NNFA_RUNNING" in prefs while the alert is up. onCreate sets the flag and shows the
 * alert only while the screen is on; otherwise, or if building the alert throws, finishThis closes
 * the activity at once. onRestart shows a dismissed alert again and sets the flag, while onStop
 * and onDestroy dismiss it and commit the flag as false, so the flag follows visibility rather
 * than the activity's whole lifetime.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;

public class NetworkNotFoundActivity extends BaseActivity {
	AlertDialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before any content is added to the window, so
		// it runs right after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// commit writes synchronously, so the flag is stored before the alert is built.
		prefs.edit().putBoolean("is_NNFA_RUNNING", true).commit();
		
		try{
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// With the screen off no alert is built, so alertDialog stays null and onRestart has
			// nothing to show.
			if (powerManager.isScreenOn()) {
				alertDialog = new AlertDialog.Builder(NetworkNotFoundActivity.this).create();
				alertDialog.setCancelable(false);
				alertDialog.setTitle(getString(R.string.error_no_internet_connection_title));
				alertDialog.setMessage(getString(R.string.error_no_internet_connection_message));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						prefs.edit().putBoolean("is_NNFA_RUNNING", false);
						NetworkNotFoundActivity.this.finish();
					}
				});
				alertDialog.show();
			} else {
				finishThis();
			}
		} catch(Exception e){
			e.printStackTrace();
			finishThis();
		}
	}
	
	private void finishThis() {
		if(alertDialog!=null)
			alertDialog.dismiss();
		prefs.edit().putBoolean("is_NNFA_RUNNING", false);
		finish();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(alertDialog!=null && !alertDialog.isShowing()) {
			prefs.edit().putBoolean("is_NNFA_RUNNING", true).commit();
			alertDialog.show();
		}
	}
	
	@Override
	protected void onStop() {
		if(alertDialog!=null)
			alertDialog.dismiss();
		prefs.edit().putBoolean("is_NNFA_RUNNING", false).commit();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if(alertDialog!=null)
			alertDialog.dismiss();
		prefs.edit().putBoolean("is_NNFA_RUNNING", false).commit();
		super.onDestroy();
	}
}
