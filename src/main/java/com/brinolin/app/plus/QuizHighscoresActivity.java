/*
 * Shows the high-score list, fetched with limit General.scoreLimit, together with a banner ad view
 * from the layout. GetHighScoresTask loads the scores in the background, then on the main thread
 * either replaces the list contents and refreshes the adapter or toasts the error. startBannerAds
 * sets a refresh interval, a listener that only logs, and a test-mode request each time it runs,
 * and then starts the requests. The list load and the banner are independent: the task touches
 * only highScores and hAdapter.
 */
package com.brinolin.app.plus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.HighScoreAdapter;
import com.brinolin.app.classes.HighScore;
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

import java.util.ArrayList;

public class QuizHighscoresActivity extends BaseActivity {

	private TapItBannerAdView bannerAdView;
	private HighScoreAdapter hAdapter;
	private ArrayList<HighScore> highScores = new ArrayList<HighScore>();
	private ListView listScores;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.skills_test_highscores);
		
		bannerAdView = (TapItBannerAdView)findViewById(R.id.bannerAdView);
		
		listScores = (ListView) findViewById(R.id.listView);
		hAdapter = new HighScoreAdapter(this, highScores);
		listScores.setAdapter(hAdapter);
		// The adapter is attached before the task starts, so the rows show as soon as
		// onPostExecute notifies it.
		new GetHighScoresTask().execute();
		
		/*
		 * TapIt Advertising Settings
		 */
		TapItLog.setShowLog(true);
		
		startBannerAds();
	}

	public void Back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the banner's periodic requests once the screen is hidden. They are started only in
		// startBannerAds, which runs from onCreate and onRestart.
		bannerAdView.stopRequestingAds();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		startBannerAds();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Configures the banner ad view and its listener, then starts requesting ads
	 */
	public void startBannerAds() {
		Log.d(TAG, "startBannerAds");

		// Set 60-second ad display frequency
		bannerAdView.setAdUpdateInterval(60);

		// Build request
		String zoneId = getResources().getString(R.string.banner_zone_id);
		// The request is built from the banner_zone_id string resource with test mode on, and a
		// new request is built on every call, so each restart begins with a fresh one.
		TapItAdRequest request = TapItAdvertising.get().getAdRequestBuilder(zoneId).setTestMode(true).getTapItAdRequest();
		
		// Every callback only logs under TAG; none of them changes the screen or stops the
		// requests.
		bannerAdView.setListener(new TapItBannerAdView.BannerAdListener() {
			@Override
			public void onReceiveBannerAd(TapItBannerAdView view) {
				Log.d(TAG, "Banner onReceiveBannerAd");
			}

			@Override
			public void onBannerAdError(TapItBannerAdView view, String msg) {
				Log.d(TAG, "Banner onBannerAdError: " + msg);
			}

			@Override
			public void onBannerAdFullscreen(final TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdFullscreen");
			}

			@Override
			public void onBannerAdDismissFullscreen(final TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdDismissFullscreen");
			}

			@Override
			public void onBannerAdLeaveApplication(final TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdLeaveApplication");
			}
		});

		// Now that the ad is configured, start requesting ads
		bannerAdView.startRequestingAds(request);
	}
	
	private class GetHighScoresTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shared between doInBackground and onPostExecute, which reads p.error and p.o; p must be
		 * non-null when the background step returns.
		 */
		private ParsedResponse p = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The empty response is created before the call. If apigetHighScore throws, p is
				// still this object, so the catch block can mark it as failed without a null
				// check.
				p = new ParsedResponse();
				p = Soap.apigetHighScore(General.scoreLimit);
			} catch (Exception e) {
				HandleException.catchException(e, true);
				ErrorMgmt em = new ErrorMgmt(getString(R.string.load_data_fail));
				p.error = true;
				p.o = em;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The isShowing check skips the dismiss when the dialog is no longer on screen.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if (!p.error) {
				// Clearing first makes the list exactly the returned scores, with no rows left
				// over from earlier.
				highScores.clear();
				highScores.addAll((ArrayList<HighScore>) p.o);
				hAdapter.notifyDataSetChanged();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(QuizHighscoresActivity.this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
