/*
 * Shows the community forum in a WebView with JavaScript enabled. The progress dialog stays up
 * until a page finishes loading or fails. Clicked links load in the same WebView. A load error
 * shows its description in a dialog whose OK button closes the activity.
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

import com.brinolin.app.view.Footer_New;

@SuppressLint("SetJavaScriptEnabled")
public class ForumActivity extends BaseActivity
{
	private static final String TAG = "ForumActivity";
	private static final String URL = "http://app-forum.example/forum";
	
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Marks the Community footer tab. onResume repeats this so the tab stays selected when the
		// user returns here.
		Footer_New.selectedResourceId = R.id.tabCommunity;
		setContentView(R.layout.forum);
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.forum));
		
		webview = (WebView) findViewById(R.id.webView);
		progressDialog.show();

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl(URL);

		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true after loading the URL here keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
	
			public void onPageFinished(WebView view, String url)
			{
				Log.i(TAG, "Finished loading URL: " + url);
				// The check is needed because this callback runs for every finished page, not only
				// the first.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
	
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				
				Log.e(TAG, "Error: " + description);
	
				AlertDialog alertDialog = new AlertDialog.Builder(ForumActivity.this).create();
				alertDialog.setMessage(description);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ForumActivity.this.getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Acknowledging the error ends the forum screen.
						ForumActivity.this.finish();
					}
				});
				alertDialog.show();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCommunity;
	}
	
	public void Back(View v)
	{
		finish();
	}
}
