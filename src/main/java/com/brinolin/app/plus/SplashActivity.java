/*
 * Plays a splash video, then opens LandingActivity when the video ends, the screen or video is
 * touched, or video setup throws. Before that it connects Tapjoy, counts launches in default
 * shared preferences while "app_rate" is true, and creates the temp-image and media directories.
 * jumpMain is guarded by isRunning, so only the first of these triggers navigates.
 */
package com.brinolin.app.plus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.brinolin.app.utils.General;
import com.tapjoy.TapjoyConnect;

import java.io.File;

public class SplashActivity extends Activity {

	boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		TapjoyConnect
				.requestTapjoyConnect(this,
						"YOUR_TAPJOY_APP_ID",
						"YOUR_TAPJOY_SECRET_KEY");

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final boolean firstun = prefs.getBoolean("app_rate", true);
		// "app_rate" defaults to true and is written back as true, so every launch is counted
		// until it is set false, for example app_launch going from 2 to 3.
		if (firstun) {
			int launch = prefs.getInt("app_launch", 0);
			prefs.edit().putBoolean("app_rate", true).commit();
			prefs.edit().putInt("app_launch", launch + 1).commit();
		}

		// Both directories are created up front so later image and song files have somewhere to
		// go.
		File fTmp = new File(General.TempImagePath);
		if (!fTmp.exists()) {
			fTmp.mkdirs();
		}

		File fMedia = new File(General.MediaPath);
		if (!fMedia.exists()) {
			fMedia.mkdirs();
		}
		LinearLayout llRoot = (LinearLayout) findViewById(R.id.llSplash);
		llRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				jumpMain();
				// Returning false leaves the event unconsumed after navigation starts.
				return false;
			}
		});

		try {
			splashPlayer();
		} catch (Exception e) {
			jumpMain();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	public void splashPlayer() {
		VideoView videoHolder = (VideoView) findViewById(R.id.video);
		Uri video = Uri.parse("android.resource://"
				+ getPackageName() + "/2130968579");
		videoHolder.setVideoURI(video);
		videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				jumpMain();
			}
		});
		videoHolder.start();
		videoHolder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				jumpMain();
				return false;
			}
		});
	}

	/**
	 * The completion and touch callbacks can all fire; synchronized plus isRunning lets only the
	 * first start LandingActivity, and the zero transition removes the switch animation.
	 */
	private synchronized void jumpMain() {
		if (isRunning == false) {
			isRunning = true;
			Intent intent = new Intent(this, LandingActivity.class);
			finish();
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
}
