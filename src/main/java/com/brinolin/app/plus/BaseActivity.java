/*
 * Base screen that keeps each activity in step with app-wide state across its lifecycle. onCreate
 * starts a Mint session, stores the application context and this activity in General, loads the
 * default preferences, builds a loading dialog and registers a receiver that finishes the
 * activity. onResume and onPause reapply the saved language and report visibility to General under
 * this class's name. setLocale reads General.AppContext, so it depends on onCreate having run
 * first.
 */
package com.brinolin.app.plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.brinolin.app.utils.General;
import com.splunk.mint.Mint;

import java.util.Locale;

public class BaseActivity extends Activity {

	private KillReceiver mKillReceiver;
    protected SharedPreferences prefs;
    public ProgressDialog progressDialog;
    protected String TAG = "BaseActivity";
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mKillReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        General.AppContext = getApplicationContext();
        General.AppActivity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_dialog));
		// finishes this activity when the "tohell.killme" broadcast arrives
		mKillReceiver = new KillReceiver();
        registerReceiver(mKillReceiver, 
                IntentFilter.create("tohell.killme", "text/plain"));
	}
    @Override
	protected void onResume() {
		super.onResume();
		// Falls back to "en" when no language code is stored.
		setLocale(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en"));
		General.setAppVisible(this,getLocalClassName(), true);
	}
    @Override
    protected void onPause() {
    	super.onPause();
        // The dialog is dismissed here so it is not left attached while the activity is in the
        // background.
        if (progressDialog!=null && progressDialog.isShowing()){
        	progressDialog.dismiss();
        }
        setLocale(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en"));
        General.setAppVisible(this,getLocalClassName(), false);
    }
    
	/**
	 * Changes the locale on the application's shared Resources, so every screen using that context
	 * sees it; for example, lang "fr" becomes new Locale("fr").
	 */
	public void setLocale(String lang) { 
		Locale myLocale = new Locale(lang);//Set Selected Locale 
		Resources res = General.AppContext.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm); 
	}
	public void checkNotNull(Object reference, String name) {
        if (reference == null) {
            // The message is the error_config string formatted with name.
            throw new NullPointerException(getResources().getString(R.string.error_config, name));
        }
    }
	
    public void hideSoftKeyboard() {
        // Needs a focused view, because its window token is what the keyboard is hidden from.
        if(getCurrentFocus()!=null) {
        	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Reacts only to broadcasts with the action "tohell.killme" and the data type text/plain, as
     * set by the filter in onCreate.
     */
    private class KillReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

}
