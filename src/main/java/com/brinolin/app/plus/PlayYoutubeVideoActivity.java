/*
 * Loads a video page in a WebView with JavaScript on, headed by the videoTitle extra. The progress
 * dialog shown before loading is closed by the WebViewClient when the first page finishes or when
 * an error occurs. An error also shows a dialog whose OK button closes the screen.
 */
package com.brinolin.app.plus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Plays one video: its videoUrl in a WebView, under its videoTitle. Also gets videoId,
 * videoImage and videoDate from the lists, which it does not need.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PlayYoutubeVideoActivity extends BaseActivity {
	private static final String TAG = "PlayYoutubeVideoActivity";
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_youtube_video);

		((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("videoTitle"));

		webview = (WebView) findViewById(R.id.webView);
		progressDialog.show();
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every followed link in this same WebView keeps navigation inside the
				// screen instead of handing the URL to another app; returning true tells the
				// WebView the load is handled.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "Finished loading URL: " + url);
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				Log.e(TAG, "Error: " + description);
				AlertDialog alertDialog = new AlertDialog.Builder(PlayYoutubeVideoActivity.this).create();
				alertDialog.setMessage(getString(R.string.error_play_video));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Closing the screen after a failed load leaves no blank player behind.
						finish();
					}
				});
				alertDialog.show();
			}
		});
		webview.loadUrl(getIntent().getStringExtra("videoUrl"));
	}

	public void Back(View v) {
		finish();
	}
}
