/*
 * Searches the catalog by song title or by artist and lists the matches, marking each one as
 * already downloaded or already in the cart. The search button starts GetSongTask. The task reads
 * the keyword, calls Soap.apiSearchSongs off the UI thread with flags derived from search_by, and
 * replaces the songs list that SongAdapter shows. When a search finds nothing while the device is
 * online, the user is offered to request the song. That needs a logged-in user and otherwise leads
 * to the login screen. The activity also binds the in-app billing service and handles the purchase
 * result in onActivityResult.
 */
package com.brinolin.app.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brinolin.app.adapter.SongAdapter;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
import com.brinolin.app.view.Footer_New;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSongActivity extends BaseActivityWithSubscription {

	private Button btnSearch;
	private Button btnSearchSong;
	private Button btnSearchArtist;
	private ListView llSongs;
	private EditText txtKeyword;
	/**
	 * Holds the text of the last search: SearchBy resets it, GetSongTask overwrites it, and the
	 * request dialog passes it on.
	 */
	private String keyword = "";
	/**
	 * A single list instance shared with songAdapter, so results are swapped in place and the
	 * adapter is only notified.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();

	private SongAdapter songAdapter;
	/**
	 * 0 searches by song title and 1 by artist; SearchBy switches it.
	 */
	private int search_by = 0;
	/**
	 * Taken from the "is_untranslated" extra, default 0, and passed unchanged to every search.
	 */
	private int is_untranslated = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabCategory;
		setContentView(R.layout.search_songs);

		// Bound with mServiceConn from the base class; the explicit package limits which app the
		// intent can resolve to.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
		
		is_untranslated = getIntent().getIntExtra("is_untranslated", 0);
		
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		llSongs = (ListView) findViewById(R.id.llSongs);
		songAdapter = new SongAdapter(this, songs, false);
		llSongs.setAdapter(songAdapter);
		
		btnSearchSong = (Button) findViewById(R.id.btnSearchSong);
		btnSearchArtist = (Button) findViewById(R.id.btnSearchArtist);
		
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Blank or whitespace-only input does nothing. Otherwise the button is disabled
				// until onPostExecute re-enables it, which prevents overlapping searches.
				if (!txtKeyword.getText().toString().trim().equals("")) {
					Util.hideKeyboard(SearchSongActivity.this,
							getCurrentFocus());
					btnSearch.setEnabled(false);
					new GetSongTask().execute();
				}
			}
		});
	}

	public void Back(View v) {
		Util.hideKeyboard(this, getCurrentFocus());
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.hideKeyboard(this, getCurrentFocus());
	};

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCategory;

		if (songAdapter != null) {
			songAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the in-app billing purchase flow
		if (requestCode == 20002) {
			// Reads the response code, purchase JSON and signature; only the code and signature
			// are logged.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.e(TAG, "dataSignature:" + dataSignature + "|responseCode"
					+ responseCode);

			// Only a RESULT_OK outcome is acted on. The purchase JSON must contain "productId", or
			// the JSONException branch reports a subscription problem.
			if (resultCode == Activity.RESULT_OK) {
				try {

					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.e(TAG, "sku:" + sku);

					alert(getString(R.string.paypal_transcation_success));
					
					// saveSubscribe runs before SubscribeTask starts; both come from the base
					// class.
					saveSubscribe();
					new SubscribeTask().execute();

				} catch (JSONException e) {

					alert(getString(R.string.subcribe_problem));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Other view ids leave the mode unchanged. The chosen button gets the purchase_icon background
	 * and the other button gets record_video, which marks the active mode.
	 */
	public void SearchBy(View v) {
		int vid = v.getId();
		if (vid == R.id.btnSearchSong) {
			search_by = 0;
			keyword = "";
			btnSearchSong.setBackgroundResource(R.drawable.purchase_icon);
			btnSearchArtist.setBackgroundResource(R.drawable.record_video);
		} else if (vid == R.id.btnSearchArtist) {
			search_by = 1;
			keyword = "";
			btnSearchArtist.setBackgroundResource(R.drawable.purchase_icon);
			btnSearchSong.setBackgroundResource(R.drawable.record_video);
		}
	}
	
	/**
	 * Login is judged from the PREFS_login flag. Logged-in users go straight to
	 * RequestSongActivity with the keyword and whether it names a song.
	 */
	public void RequestSong(String keyword, boolean isSong) {
		if (prefs.getBoolean(General.PREFS_login, false)) {
			Intent intent = new Intent(this, RequestSongActivity.class);
			intent.putExtra("KEYWORD", keyword);
			intent.putExtra("IS_SONG", isSong);
			startActivity(intent);
		} else {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.request_song_login_error));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(SearchSongActivity.this,
									LoginSelectActivity.class);
							// CLEAR_TOP together with finish() removes this screen, so the login
							// flow replaces it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
							dialog.dismiss();
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetSongTask extends AsyncTask<Void, Void, Void> {

		private ParsedResponse p = null;
		private ArrayList<Song> found = new ArrayList<Song>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog
					.setMessage(getString(R.string.searching_songs_dialog));
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... urls) {

			try {
				p = new ParsedResponse();
				
				boolean isSong, isArtist;
				// Turns search_by into the two 0/1 flags the API takes; for example, search_by 1
				// sends isSong 0 and isArtist 1.
				isSong = (search_by == 0);
				isArtist  = (search_by == 1);
				// The keyword is read when the task runs rather than when the button is tapped,
				// and it is kept in the field for the request dialog. The user id sent below
				// defaults to -1 when none is stored.
				keyword = txtKeyword.getText().toString();
								
				p = Soap.apiSearchSongs(isSong?1:0, isArtist?1:0, keyword,
												prefs.getInt(General.PREFS_id, -1),
												  is_untranslated);
			
				if (!p.error) {
					found.clear();
					found.addAll( (ArrayList<Song>) p.o);
					
					// Mark songs already downloaded or in the cart
					File file;
					for (Song s : found) {
						// For example, a song with id 42 maps to MediaPath/Song_42.mp3, and
						// isDownload is true only if that file already exists.
						s.downloadPath = General.MediaPath+ File.separator+"Song_"+ s.id+".mp3";
						file = new File(s.downloadPath);
						if(file.exists()) {
							Log.e("SearchSongsActivity", s.downloadPath+" file exists");
							s.isDownload = true;
						} else {
							s.isDownload = false;
						}
						
						try{
							// A new CartHandler is opened for each song. Any error in the cart
							// lookup counts as not in the cart and does not fail the search.
							CartHandler cart_handler = new CartHandler(SearchSongActivity.this);
						 	if (cart_handler.isItemAdded(s.id, 
						 			PreferenceManager.getDefaultSharedPreferences(SearchSongActivity.this).getInt(General.PREFS_id, -1)))
						 		s.isInCart = true;
						 	else 
						 		s.isInCart = false;
						}catch(Exception ex) {
							s.isInCart = false;
						}
						
					}					
				}else{
					// An error response leaves found empty, so the list clears and the request
					// dialog may appear.
					found.clear();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception also ends with an empty result instead of a partial one.
				found.clear();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The shared list changes only here, on the UI thread.
			songs.clear();
			songs.addAll(found);
			songAdapter.notifyDataSetChanged();

			// Nothing found: offer to request the song
			if (songs != null && songs.size() <= 0
					&& General.isOnline(SearchSongActivity.this)) {
				// The dialog is skipped when the device is offline, so a search that failed for
				// lack of network does not suggest a request.
				AlertDialog alertDialog = new AlertDialog.Builder(
						SearchSongActivity.this).create();
				alertDialog
						.setMessage(getString(R.string.no_song_request_track));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// isSong reflects search_by at the moment the dialog is answered.
								boolean isSong = (search_by == 0);
								RequestSong(keyword, isSong);
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			}

			// Re-enables the button that the click handler disabled, then closes the searching
			// dialog.
			btnSearch.setEnabled(true);
			progressDialog.dismiss();
		}

	}

}
