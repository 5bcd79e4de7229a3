/*
 * Lists the user's favourite songs, marks which ones already have a downloaded file, and shows a
 * banner ad. onCreate binds the billing service, attaches a SongAdapter to the songs list and
 * starts ads. Every onResume, including the first one after onCreate, runs GetSongTask: it empties
 * the list, fetches favourites for the stored user id off the UI thread, then adds them back or
 * toasts an error. Ads stop in onStop and restart in onRestart. A purchase result arriving in
 * onActivityResult saves the subscription and starts SubscribeTask.
 */
package com.brinolin.app.plus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.SongAdapter;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSongsActivity extends BaseActivityWithSubscription
{
	private ArrayList<Song> songs = new ArrayList<Song>();
	private SongAdapter songAdapter;
	private ListView llSongs;

	private TapItBannerAdView bannerAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabMySong;
		setContentView(R.layout.songs);
		
		Intent serviceIntent =
				  new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// mServiceConn is supplied by BaseActivityWithSubscription. Binding here makes the in-app
		// billing service available for the purchase flow whose result arrives in
		// onActivityResult.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// get Genre name from prev page
		((TextView) findViewById(R.id.txtGenTitle)).setText(getIntent().getStringExtra("GenresName"));
		
		// Get the ad banner view.
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		
		llSongs = (ListView) findViewById(R.id.llSongs);
		songAdapter = new SongAdapter(this, songs,false);
		llSongs.setAdapter(songAdapter);
		
		Button btnViewCart = (Button) findViewById(R.id.btnViewCart);
		btnViewCart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FavoriteSongsActivity.this, CartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
		});
		
		TapItLog.setShowLog(true); //enable TapIt logging
		startBannerAds();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        Footer_New.selectedResourceId = R.id.tabMySong;
		
		// llSongs is set in onCreate, so the list is reloaded each time the activity comes back to
		// the foreground.
		if (llSongs != null)
		{
			new GetSongTask().execute();
		}
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	    // Stop requesting ads for the banner
	    bannerAdView.stopRequestingAds();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Resume requesting ads for the banner
		startBannerAds();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results for request code 20002 are handled. A non-OK result code does nothing
		// beyond the log line.
		if (requestCode == 20002)
		{
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			Log.e(TAG,
					"dataSignature:" + dataSignature + "|responseCode"
							+ responseCode);
			if (resultCode == RESULT_OK)
			{
				try
				{
					// The purchase data is parsed as JSON and only productId is read and logged. A
					// parse failure shows the subscription-problem alert instead of saving.
					JSONObject jo = new JSONObject(purchaseData);
					final String sku = jo.getString("productId");
					Log.e(TAG, "sku:" + sku);
					alert(getString(R.string.paypal_transcation_success));
					// saveSubscribe and SubscribeTask come from the base class and run only after
					// a successful parse.
					saveSubscribe();
					new 	SubscribeTask().execute();
				}
				catch (JSONException e)
				{
					alert(getString(R.string.subcribe_problem));
					e.printStackTrace();
				}
			}
		}
	}
	
	public void Back(View v)
	{
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetSongTask extends AsyncTask<Void, Void, Void>
	{
		private ParsedResponse p = null;
		/**
		 * This list is filled on the background thread and copied into songs only in
		 * onPostExecute, so the adapter's list changes only in onPreExecute and onPostExecute.
		 */
		private ArrayList<Song> loaded = new ArrayList<Song>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
			// Clearing before the request means the list is empty while loading and stays empty if
			// the request fails.
			songs.clear();
			songAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params)
		{		
			try
			{
				// The user id defaults to -1 when none is stored.
				p = Soap.apiuserFavouriteSong(prefs.getInt(General.PREFS_id, -1));
				if (!p.error)
				{
					loaded.addAll((ArrayList<Song>) p.o);
					
					for(Song s : loaded)
					{
						// Each song's expected local file is MediaPath/Song_<id>.mp3, e.g. id 42
						// gives Song_42.mp3. isDownload records whether that file exists at this
						// moment.
						s.downloadPath = General.MediaPath + File.separator + "Song_" + s.id + ".mp3";
						File file = new File(s.downloadPath);
						if(file.exists())
							s.isDownload =true;
						else
							s.isDownload = false;
					}
					
				}
			}
			catch (Exception e)
			{
				HandleException.catchException(e, true);
				
				// p is replaced with a new ParsedResponse because the exception may come before
				// Soap returned one. The forced error carries the no-song-found message for the
				// toast.
				ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_song_found));
				errMgmt.SetForsedError(true);
				p = new ParsedResponse();
				p.o = errMgmt;
				p.error = true;
			}
			
			Log.d("GetSongTask-doBG", "do back " + p.error   + loaded.size());
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			Log.d("GetSongTask-postExecute", "GetSongTask-postExecute " + p.error   + songs.size());
			progressDialog.dismiss();

			if (p != null && !p.error)
			{
				songs.addAll(loaded);
				songAdapter.notifyDataSetChanged();
			}
			else
			{
				songAdapter.notifyDataSetChanged();
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(	FavoriteSongsActivity.this,
						e.getErrorMessage(),Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	public void startBannerAds() {
        Log.d(TAG, "startBannerAds");
        // Sets the banner refresh interval to 60 and requests ads in test mode. The listener below
        // only logs ad events.
        bannerAdView.setAdUpdateInterval(60);
        String zoneId = getResources().getString(R.string.banner_zone_id); //Banner ZoneID
 
        TapItAdRequest request = TapItAdvertising.get().getAdRequestBuilder(zoneId)
                .setTestMode(true)
                .getTapItAdRequest();
        bannerAdView.setListener(new TapItBannerAdView.BannerAdListener() {
 
            @Override
            public void onReceiveBannerAd(TapItBannerAdView bannerAdView) {
                Log.d(TAG, "Banner onReceiveBannerAd");
            }
 
            @Override
            public void onBannerAdError(TapItBannerAdView bannerAdView, String error) {
                Log.d(TAG, "Banner onBannerAdError: " + error);
            }
 
            @Override
            public void onBannerAdFullscreen(TapItBannerAdView bannerAdView) {
                Log.d(TAG, "Banner onBannerAdFullscreen");
            }
 
            @Override
            public void onBannerAdDismissFullscreen(TapItBannerAdView bannerAdView) {
                Log.d(TAG, "Banner onBannerAdDismissFullscreen");
            }
 
            @Override
            public void onBannerAdLeaveApplication(TapItBannerAdView bannerAdView) {
                Log.d(TAG, "Banner onBannerAdLeaveApplication");
            }
        });
 
        bannerAdView.startRequestingAds(request);
    }

}
