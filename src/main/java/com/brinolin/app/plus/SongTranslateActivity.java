/*
 * Shows a web page inside a WebView, taking its address from the launching intent's "URL" extra,
 * with a progress dialog covering the load. The WebViewClient keeps each followed link inside the
 * same view and dismisses the dialog when a page finishes or fails. On failure it shows the error
 * description in an alert whose OK button closes the screen. The footer's selected tab is set to
 * the same id on create and on every resume.
 */
package com.brinolin.app.plus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brinolin.app.view.Footer_New;

@SuppressLint("SetJavaScriptEnabled")
public class SongTranslateActivity extends BaseActivity {

	private static final String TAG = "SongMeaningsActivity";
	private WebView webview;
	/**
	 * Static, so it is shared by all instances and overwritten by each onCreate.
	 */
	private static String URL = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.forum);

		URL = getIntent().getStringExtra("URL");
		Log.e(TAG, URL);
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.translate));
		webview = (WebView) findViewById(R.id.webView);
		// progressDialog comes from BaseActivity; only the client callbacks below dismiss it.
		progressDialog.show();
		// this will enable the javascript settings, it can also allow xss
		// vulnerabilities
		WebSettings webSettings = webview.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);

		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		// this will load the url of the website
		webview.loadUrl(URL);
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// load the url of the page if it need to be redirected
				view.loadUrl(url);

				// Returning true tells the WebView the host handled the navigation, and since the
				// url is loaded into the same view, links stay on this screen.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "Finished loading URL: " + url);
				// The check is needed because both onPageFinished and onReceivedError dismiss the
				// dialog, and a load can fire these more than once.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Log.e(TAG, "Error: " + description);
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(SongTranslateActivity.this)
						.create();
				alertDialog.setMessage(description);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Leaving the screen after OK means no blank, failed page stays
								// behind.
								finish();
							}
						});
				alertDialog.show();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Footer_New.selectedResourceId is static and other screens change it, so it is set again
		// whenever this screen returns to the front.
		Footer_New.selectedResourceId = R.id.tabS2lTest;
	}

	public void Back(View v) {
		finish();
	}
}
