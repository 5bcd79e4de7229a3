/*
 * Loads the page given in the "URL" extra in a JavaScript-enabled WebView behind a non-cancelable
 * progress dialog, and reports the outcome to the starting activity through setResult. Every link
 * is loaded inside the same WebView until one starts with the return prefix; that URL,
 * upper-cased, goes back as "RETURN_URL" with RESULT_OK. A load error shows its description in an
 * alert whose OK button, like the close button and the back key, ends with RESULT_CANCELED.
 */
package com.brinolin.app.plus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
public class PaypalAuthorizationActivity extends BaseActivity {
	private static final String TAG = "PaypalAuthorizationActivity";
	private WebView webview;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paypal_authorization);

		// Dismissed by whichever comes first: a finished page, the return URL, or a load error.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();

		final String URL = getIntent().getStringExtra("URL");
		webview = (WebView) findViewById(R.id.webView);

		// Enable JavaScript
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);

		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl(URL);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "Loading URL: " + url);
				// Returning true tells the WebView the URL was handled; for ordinary links that
				// handling is loading them into this view, so they never open elsewhere.
				boolean toReturn = true;
				// The return URL ends the authorization and hands it back to the caller
				if (url.startsWith("http://payments.example/?action=return")) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					Intent returnIntent = new Intent();
					// The whole URL is upper-cased, so the caller has to match its parameters in
					// upper case.
					returnIntent.putExtra("RETURN_URL", url.toUpperCase());
					setResult(RESULT_OK, returnIntent);
					finish();
					toReturn = false;
				} else {
					view.loadUrl(url);
					toReturn = true;
				}
				return toReturn;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG, "Finished loading URL: " + url);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Log.e(TAG, "Error: " + description);

				AlertDialog alertDialog = new AlertDialog.Builder(PaypalAuthorizationActivity.this).create();
				alertDialog.setMessage(description);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Routing through onBackPressed makes a failed load report
						// RESULT_CANCELED, the same as a user cancel.
						onBackPressed();
					}
				});
				alertDialog.show();
			}
		});
	}

	// Closes through the same cancel path as the back key.
	public void onCloseClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// An empty Intent is attached so the caller receives a non-null data Intent even on
		// cancel.
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
}
