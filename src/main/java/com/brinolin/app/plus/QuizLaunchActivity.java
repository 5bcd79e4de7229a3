/*
 * Shows the quiz start screen. It marks the test tab in the shared footer, applies an asset font
 * to the headings and the two test buttons, and runs a banner ad view. The written-test button
 * opens language selection for the normal quiz. The oral-test button skips that step and goes
 * straight to the song list with English fixed. Banner requests start in onCreate, stop in onStop
 * and start again in onRestart, so they pause while the screen is stopped and resume when it comes
 * back.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brinolin.app.utils.General;
import com.brinolin.app.view.Footer_New;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

public class QuizLaunchActivity extends BaseActivity {
	private TapItBannerAdView bannerAdView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The footer's selected tab is a static value shared by screens, so it is set here and
		// again in onResume to highlight the test tab when returning from another screen.
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.quiz_launch);
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		// Selecting the view lets a marquee-style ellipsize scroll, if the layout sets one.
		textView1.setSelected(true);
		
		// One typeface is loaded from assets and reused for all four text views.
		Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_Boopee);
		TextView txtExamInPro = (TextView) findViewById(R.id.txtExamInPro1);
		TextView txtShh = (TextView) findViewById(R.id.txtShh1);
		TextView btnWtest = (TextView) findViewById(R.id.btnWtest1);
		TextView btnOtest = (TextView) findViewById(R.id.btnOtest1);
		
		txtExamInPro.setTypeface(font);
		txtShh.setTypeface(font);
		btnWtest.setTypeface(font);
		btnOtest.setTypeface(font);
		TapItLog.setShowLog(true);
		startBannerAds();
		
		btnWtest.setOnClickListener(new View.OnClickListener()
	        {           
	            public void onClick(View v)
	            {
	                Intent intent = new Intent(QuizLaunchActivity.this, QuizLanguagesActivity.class);
	                // true marks the normal (written) quiz; the oral button below passes false.
	                intent.putExtra("isNormalQuiz", true);
	    			startActivity(intent);	                        
	            }
	        });
		
		btnOtest.setOnClickListener(new View.OnClickListener()
        {           
            public void onClick(View v)
            {
				Intent intent = new Intent(QuizLaunchActivity.this, QuizSongsActivityNew.class);
				// The oral test has no language step, so English code, title and the oral_test
				// category label are passed directly to the song list.
				intent.putExtra("langCode", "en");
				intent.putExtra("langTitle", "English");
				intent.putExtra("isNormalQuiz", false);
				intent.putExtra("iCategoryName", QuizLaunchActivity.this.getString(R.string.oral_test));
				startActivity(intent);
                        
            }
        });	}	
	
	/**
	 * Takes a View so it can serve as a click handler; opens the global high score list.
	 */
	public void viewHighScores(View v){			
		Intent intent = new Intent(QuizLaunchActivity.this, QuizHighscoresActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the scores stored for this user.
	 */
	public void viewMyScores(View v){			
		Intent intent = new Intent(QuizLaunchActivity.this, QuizMyScoresActivity.class);
		startActivity(intent);
	}
		
	@Override
	protected void onResume() 
	{
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;			
	}
	
	/**
	 * Stops ad refreshes while the screen is not visible; onRestart starts them again.
	 */
	@Override
	public void onStop(){
		super.onStop();
		bannerAdView.stopRequestingAds();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		startBannerAds();
	}

	public void Back(View v)
	{
		finish();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// The back key finishes the screen explicitly, and the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();	        	        
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sets an update interval of 60 on the banner and builds a request for the zone id from
	 * resources with test mode on. It attaches a listener that only logs each callback, then
	 * starts requesting. It runs from both onCreate and onRestart, so each call sets the listener
	 * again and starts a new request.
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
