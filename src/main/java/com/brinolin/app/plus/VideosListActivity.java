/*
 * Lists either all showcase videos or today's video, with a banner ad at the top. The OPTION
 * intent extra picks both the title and the service call: 1 means all videos, and any other value,
 * including the default 0 when the extra is missing, means today's video. GetVideosTask fetches
 * into the videos list and attaches an adapter only after a successful load. Banner requests start
 * in onCreate, start again in onRestart and stop in onStop.
 */
package com.brinolin.app.plus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.VideoAdapter;
import com.brinolin.app.classes.Video;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

import java.util.ArrayList;

public class VideosListActivity extends BaseActivity {
	private ArrayList<Video> videos = new ArrayList<Video>();
	private ListView listVideos;
	private VideoAdapter vAdapter;
	/**
	 * Set once in onCreate from the intent, and read again by GetVideosTask on its worker thread.
	 */
	int option;
	private TapItBannerAdView bannerAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Footer_New.selectedResourceId = R.id.tabCommunity;
		setContentView(R.layout.videos_list);
		
		// Must be looked up before startBannerAds runs, because that method uses it.
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		
		option = getIntent().getIntExtra("OPTION", 0);
		listVideos = (ListView) findViewById(R.id.listVideos);
		TextView txtTitle = (TextView) findViewById(R.id.textTitle);
		txtTitle.setFocusable(true);
		
		if (option == 1)
			txtTitle.setText(R.string.s2l_video_showcase);
		else
			txtTitle.setText(R.string.video_of_day);

		TapItLog.setShowLog(true);
		startBannerAds();
		new GetVideosTask().execute();
	}	

	private class GetVideosTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Created first so that, if the service call throws, the catch block has an object
				// to mark as failed.
				p = new ParsedResponse();
				
				if (option == 1)
					p = Soap.apigetAllVideo();
				else
					p = Soap.apigetTodayVideo();
				
				if (!p.error) {
					// Fills videos from the worker thread. No adapter is attached yet, so nothing
					// reads the list until onPostExecute.
					videos.addAll((ArrayList<Video>) p.o);
				}
			} catch (Exception e) {
				HandleException.catchException(e, true);
				p.error = true;
				p.o = new ErrorMgmt(getString(R.string.load_data_fail));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog.isShowing()) progressDialog.dismiss();

			if (!p.error) {
				// The adapter is created only after a successful load; on an error the list is
				// left without one.
				vAdapter = new VideoAdapter(VideosListActivity.this, videos);
				listVideos.setAdapter(vAdapter);
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(VideosListActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void Back(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCommunity;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Requests start again here to match the stop in onStop.
		startBannerAds();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Ads start in onCreate and again in onRestart, so they stay off only while the activity is
		// stopped.
		bannerAdView.stopRequestingAds();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sets an update interval of 60, builds a test-mode request for the zone id held in resources,
	 * attaches a listener that only logs, and starts requesting. Each onRestart calls this again,
	 * which replaces the listener and sends a new request.
	 */
	public void startBannerAds() {
	    Log.d(TAG, "startBannerAds");

		bannerAdView.setAdUpdateInterval(60);
		
		String zoneId = getResources().getString(R.string.banner_zone_id);
		TapItAdRequest request = TapItAdvertising.get().
	    		getAdRequestBuilder(zoneId).
	    		setTestMode(true).
	    		getTapItAdRequest();
		
	    // Add a listener object that will be called with events happening in the ad view
	    bannerAdView.setListener(new TapItBannerAdView.BannerAdListener() {
	       @Override
	       public void onReceiveBannerAd(TapItBannerAdView adView) {
	           // Banner ad was received successfully
	    	   Log.d(TAG, "Banner onReceiveBannerAd");
	       }

	       @Override
	       public void onBannerAdError(TapItBannerAdView adView, String errorMsg) {
	           // Ad errors are only logged; the screen carries on without the banner.
	           Log.d(TAG, "Banner onBannerAdError: " + errorMsg);
	       }

	       @Override
	       public void onBannerAdFullscreen(TapItBannerAdView adView) {
	           // entering full screen mode
	    	   Log.d(TAG, "Banner onBannerAdFullscreen");
	       }

	       @Override
	       public void onBannerAdDismissFullscreen(TapItBannerAdView adView) {
	           // returned from full screen mode
	    	   Log.d(TAG, "Banner onBannerAdDismissFullscreen");
	       }

	       @Override
	       public void onBannerAdLeaveApplication(TapItBannerAdView adView) {
	           // ad will move the app into background
	    	   Log.d(TAG, "Banner onBannerAdLeaveApplication");
	       }
	    });		

	    bannerAdView.startRequestingAds(request);
	}
}
