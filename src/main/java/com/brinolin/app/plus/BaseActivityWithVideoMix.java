/*
 * Video-mixing base screen built on BaseWizard that combines the subscription purchase flow with
 * the shared lifecycle setup of the other base activities. onCreate also sets up the wizard's
 * _prefs and calls the inherited asset copy step before it registers the kill receiver. onStop
 * releases and stops the inherited service and then unbinds billing, while onDestroy only
 * unregisters the receiver. The dialog, the billing launch and SubscribeTask share s_Price and
 * subscriptionSkUid as in the subscription base class.
 */
package com.brinolin.app.plus;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;
import com.netcompss.ffmpeg4android_client.BaseWizard;
import com.netcompss.ffmpeg4android_client.Prefs;
import com.splunk.mint.Mint;

import java.util.Locale;

public class BaseActivityWithVideoMix extends BaseWizard {
	/**
	 * Request code passed with the billing intent; onActivityResult receives it together with the
	 * purchase result.
	 */
	public static final int INAPPSUBSCRIBE = 20002;
	private KillReceiver mKillReceiver;
    protected SharedPreferences prefs;
    public ProgressDialog progressDialog;
    protected String TAG = "BaseActivity";
	
	/**
	 * Set by mServiceConn on connect and cleared on disconnect; inizializeInAppSubscription calls
	 * it without a null check, so a null value ends in the error toast.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected");
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
		   mService = IInAppBillingService.Stub.asInterface(service);
		   Log.e(TAG, "onServiceConnected");
	   }
	};
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the receiver is released here; the billing connection is dropped in onStop.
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
		// Uses a fixed English text instead of the loading_dialog string that the other base
		// screens use.
		progressDialog.setMessage("Loading...");
		
        // _prefs gets this activity as its context before the inherited copy step is called.
        _prefs = new Prefs();
        _prefs.setContext(this);
        
        copyLicenseAndDemoFilesFromAssetsToSDIfNeeded();


		// finishes this activity when the "tohell.killme" broadcast arrives
		mKillReceiver = new KillReceiver();
        registerReceiver(mKillReceiver, 
                IntentFilter.create("tohell.killme", "text/plain"));
	}
    @Override
	protected void onResume() {
		super.onResume();
		setLocale(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en"));
		General.setAppVisible(this,getLocalClassName(), true);
	}
    @Override
    protected void onPause() {
    	super.onPause();
        if (progressDialog!=null && progressDialog.isShowing()){
        	progressDialog.dismiss();
        }
        setLocale(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en"));
        General.setAppVisible(this,getLocalClassName(), false);
    }
    @Override
    protected void onStop() {
    	super.onStop();
		// The inherited service is released and stopped before billing is unbound.
		releaseService();
		stopService();
		
        // Unbind errors are printed, so onStop still completes.
        if (mService != null) {
            try {
				unbindService(mServiceConn);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }


	/**
	 * Applies to the application's Resources obtained through General.AppContext, which onCreate
	 * must already have set.
	 */
	public void setLocale(String lang) { 
		Locale myLocale = new Locale(lang);//Set Selected Locale 
		Resources res = General.AppContext.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm); 
	}
	
	/**
	 * Stays -1 until showSubscriptionDialog sets the monthly or yearly price that SubscribeTask
	 * sends.
	 */
	public double s_Price = -1;
	String subscriptionSkUid = "month"; 

	public void showSubscriptionDialog(){

	    final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
	    dialog.setContentView(R.layout.subscription_selection_dialog);
	    dialog.setCancelable(true);

	    dialog.show();

	    // Every opening starts from monthly, whatever was chosen before.
	    s_Price = General.MONTHLY_SUBSCRIPTION_PRICE;
	    subscriptionSkUid = "month";
	    final RadioButton radioMonthly = (RadioButton) dialog.findViewById(R.id.radioMonthly);
	    final RadioButton radioYearly = (RadioButton) dialog.findViewById(R.id.radioYearly);
	    radioYearly.setOnTouchListener(new View.OnTouchListener() {
			
			// Fires on any touch phase and returns false so that normal click handling still
			// checks the button; unchecking the other button keeps the choice to one.
			public boolean onTouch(View v, MotionEvent event) {
				radioYearly.setChecked(true);
	        	radioMonthly.setChecked(false);
	        	s_Price = General.YEARLY_SUBSCRIPTION_PRICE;
	        	subscriptionSkUid = "year";
				return false;
			}
		});

	    radioMonthly.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
	        	radioMonthly.setChecked(true);
	        	radioYearly.setChecked(false);
	        	s_Price = General.MONTHLY_SUBSCRIPTION_PRICE;
	        	subscriptionSkUid = "month";
				return false;
			}
		});

	    
	    Button dialogButton = (Button) dialog.findViewById(R.id.dialogOk);
	    dialogButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        	// The period read here is whichever button was touched last.
	        	inizializeInAppSubscription(subscriptionSkUid); 
	        }
	    });

	    Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialogCancel);
	    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        }
	    });

   }

	/**
	 * Public, so callers can start billing for "month" or "year" without going through the dialog.
	 */
	public void inizializeInAppSubscription(String skuid) {
        try {
            // Version 3 billing call for the "subs" product "sing2learn_subscription_" plus the
            // period, with the MD5 of the stored user id (default -1) as payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), 
               "sing2learn_subscription_"+skuid, "subs", General.EncryptToMD5(""+prefs.getInt(General.PREFS_id, -1)));
	         PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	         
			 // Launches the Play purchase screen; the three zeros leave the fill-in and extra
			 // flags unset.
			 startIntentSenderForResult(pendingIntent.getIntentSender(),
			    INAPPSUBSCRIBE, new Intent(), 
			    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			 
		} catch (RemoteException e) {
			alert(getString(R.string.subcribe_problem));
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			alert(getString(R.string.subcribe_problem));
			e.printStackTrace();
		} catch (Exception e) {
			// Also covers a null mService or a missing BUY_INTENT.
			alert(getString(R.string.subcribe_problem));
			e.printStackTrace();
		}
		
	}
	
	public void alert(String message) {
	    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

    private class KillReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
    
	public class SubscribeTask extends
	AsyncTask<Void, Void, Void> {
		boolean success = false;
		
		@Override
		protected Void doInBackground(Void... params) {
			// The email is hashed before it is sent, and the id defaults to 0.
			String email_token = General.EncryptToMD5(prefs.getString(General.PREFS_email, ""));
			try {
				ParsedResponse p = Soap.apisaveSubscribe(
					prefs.getInt(General.PREFS_id, 0),
					email_token,
					s_Price);
				// A null error flag throws on unboxing, and the catch treats it as a failure.
				if (!p.error) {
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// retries until the server accepts the subscription
			if (!success) {
				// Each retry needs a fresh instance, because an AsyncTask executes only once.
				new SubscribeTask().execute();
			}else{
				// Written with commit, so the flag is on disk before the method returns.
				prefs.edit().putBoolean(General.PREFS_subscribed, true).commit();
			}
		}
	}

}
