/*
 * Lists the quiz results stored on the device for the current user and opens a result screen for a
 * tapped row. A background task creates a SQLite handler, loads every test for the user id held in
 * shared preferences, and replaces the list the adapter and click handler both read. Empty results
 * and failures show the same no-scores message. Banner ads follow the same pattern as the quiz
 * start screen: requests start in onCreate, stop in onStop and start again in onRestart.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.QuizScoreAdapter;
import com.brinolin.app.classes.S2lTest;
import com.brinolin.app.sqlite.S2LTestHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.view.Footer_New;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

import java.util.ArrayList;

public class QuizMyScoresActivity extends BaseActivity {
		
	/**
	 * Replaced wholesale by the load task; row positions match this list because the adapter is
	 * built from it.
	 */
	private ArrayList<S2lTest> Tests = new ArrayList<S2lTest>();
	private QuizScoreAdapter cAdapter;
	private ListView listScores;
	private TapItBannerAdView bannerAdView ;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.skills_test_myscores);
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		listScores = (ListView)findViewById(R.id.listScores);
		GetScoresTask task = new GetScoresTask();
		task.execute();
		listScores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {	
				Intent intent = new Intent(QuizMyScoresActivity.this, QuizResultActivity.class);		    	
		    	// Passes the stored test id and marks the launch as coming from the list.
		    	intent.putExtra("ID", Tests.get(pos).id);
		    	intent.putExtra("FROM", "LIST");
		    	startActivity(intent);					    	
			}
		});
		TapItLog.setShowLog(true);
		startBannerAds();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;			
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Resumes the banner requests stopped in onStop.
		startBannerAds();
	}

	@Override
	public void onStop(){
		super.onStop();
		bannerAdView.stopRequestingAds();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();	        	        
        }
		return super.onKeyDown(keyCode, event);
	}
	public void Back(View v){
		finish();
	}	
	
	
	/**
	 * The handler is built on the UI thread in onPreExecute, and only the query runs in the
	 * background.
	 */
	private class GetScoresTask extends AsyncTask<Void, Void, Void> {

		boolean success = false;
		S2LTestHandler handler;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler= new S2LTestHandler(QuizMyScoresActivity.this);

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Falls back to user id 0 when no id is stored in preferences.
				Tests = handler.getAllData(prefs.getInt(General.PREFS_id, 0));									
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}	

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismisses the base activity's progress dialog before either outcome.
			progressDialog.dismiss();
			// A thrown error, a null list and an empty list all lead to the same message.
			if (success && Tests != null && Tests.size() > 0) {								
				Log.e(TAG, Tests.size()+"");
				cAdapter = new QuizScoreAdapter(QuizMyScoresActivity.this, Tests);
				listScores.setAdapter(cAdapter);					
			} else {
				Toast.makeText(QuizMyScoresActivity.this,getResources().getString(R.string.no_score_found) , Toast.LENGTH_LONG).show();
			}				
		}		

	}

	/**
	 * Uses update interval 60 and a test-mode request for the resource zone id, attaches a
	 * listener that only logs, then starts requesting; onRestart calls it again after onStop
	 * stopped the ads.
	 */
	public void startBannerAds()
	{
		Log.d(TAG, "startBannerAds");
		bannerAdView.setAdUpdateInterval(60);
		
		final String zoneId = getResources().getString(R.string.banner_zone_id);
		
		TapItAdRequest request = TapItAdvertising.get()
			.getAdRequestBuilder(zoneId)
			.setTestMode(true)
			.getTapItAdRequest();

		bannerAdView.setListener(new TapItBannerAdView.BannerAdListener() {	

			@Override
			public void onReceiveBannerAd(TapItBannerAdView view){
				Log.d(TAG, "Banner onReceiveBannerAd");
			}

			@Override
			public void onBannerAdError(TapItBannerAdView view, String msg) {
				Log.d(TAG, "Banner onBannerAdError: " + msg);					
			}	
			
			@Override
			public void onBannerAdFullscreen(TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdFullscreen");
				
			}
			
			@Override
			public void onBannerAdDismissFullscreen(TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdDismissFullscreen");
				
			}
			
			@Override
			public void onBannerAdLeaveApplication(TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdLeaveApplication");
			}	
		});

		bannerAdView.startRequestingAds(request);	
	}
	
}
