/*
 * Shows an external song-meanings website inside a WebView with JavaScript enabled, and keeps
 * every link the user follows in the same view. The inherited progressDialog is shown before the
 * first load. It is dismissed when a page finishes or a load error occurs. An error also shows its
 * description in a dialog whose OK button closes the activity.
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
public class SongMeaningsActivity extends BaseActivity {

    private static final String TAG = "SongMeaningsActivity";
	/**
	 * Start page, loaded once from onCreate.
	 */
	private static final String URL = "http://www.songmeanings.net/";
	
	private WebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		Footer_New.selectedResourceId=R.id.tabMore;
		setContentView(R.layout.forum);
	    
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.song_meanings));
		
		webview = (WebView)findViewById(R.id.webView);
		progressDialog.show();
        WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);	
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.loadUrl(URL);
        webview.setWebViewClient(new WebViewClient() {
       
		// When user clicks a hyperlink, load in the existing WebView
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps navigation inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		// Called when the page has finished loading
		@Override
		public void onPageFinished(WebView view, String url) {

			Log.i(TAG, "Finished loading URL: " + url);
			// Runs for every page that finishes, so the isShowing check avoids dismissing a dialog
			// that is already closed.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			
			Log.e(TAG, "Error: " + description);

			AlertDialog alertDialog = new AlertDialog.Builder(
					SongMeaningsActivity.this).create();
			alertDialog.setMessage(description);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Dismissing the error dialog also leaves the screen, so the user is
							// not left on a failed page.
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

		// Reset on every resume because the static footer value is shared across screens and may
		// have changed while this one was hidden.
		Footer_New.selectedResourceId=R.id.tabMore;
    }
	
	public void Back(View v) {
		finish();
	}
}
