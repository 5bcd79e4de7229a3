/*
 * Shows a song list that grows page by page as the user scrolls, and reruns the listing as a
 * keyword search when the Done key is pressed or the song/artist mode changes. loadSongsTask
 * requests the page numbered by page for the current keyword and mode and appends it to songs. The
 * scroll listener increments page when the last row is fully visible. SearchSongTask replaces
 * songs with one page of results. The flags loading, isSearchRunning and isLoadFinished keep page
 * loads from overlapping a search or each other, and stop paging once the server reports no more
 * songs.
 */
package com.brinolin.app.plus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.QuizSongAdapterNew;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizSongsActivityNew extends BaseActivityWithSubscription {

	private String langCode, langTitle;
	private ListView listSongs;
	private QuizSongAdapterNew songAdapter;
	private ArrayList<Song> songs = new ArrayList<Song>();
	
	public static boolean isNormalQuiz = false;
	
	private EditText txtKeyword;
	private Button btnSearchArtist, btnSearchSong;
	private String keyword = "";
	
	private int search_by = 0; // 0 = Searching for Song, 1 = Searching By Artist
	
	/**
	 * loading is true while a page load or a button-started search runs; isLoadFinished stops
	 * paging after the no-more-songs message; isSearchRunning blocks paging during a Done-key
	 * search.
	 */
	boolean loading = false;
	boolean isLoadFinished = false;
	boolean isSearchRunning = false;
	
	/**
	 * Page number sent with every request, starting at 1 and reset to 1 whenever a new search or
	 * mode begins.
	 */
	int page = 1;
	
	/**
	 * Created on the main thread; it delays clearing the search flags, and its pending callbacks
	 * are removed before the activity finishes.
	 */
	Handler h =new Handler();
	
	
	// true when the last list item is fully visible at the bottom of the list
	protected boolean load(ListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The sum equals totalItemCount only when the last adapter row is among the children, and
		// child visibleItemCount - 1 is that row. Example: rows 10 to 14 visible out of 15 gives
		// 10 + 5 == 15, then child 4's bottom is compared with the list height. With no children,
		// child -1 is null and the result is false.
		return firstVisibleItem + visibleItemCount == totalItemCount && lv.getChildAt(visibleItemCount - 1) != null
				&& lv.getChildAt(visibleItemCount - 1).getBottom() <= lv.getHeight();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Footer_New.selectedResourceId = R.id.tabS2lTest; 
		setContentView(R.layout.quiz_songs);
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
		

		isNormalQuiz = getIntent().getBooleanExtra("isNormalQuiz", false);
		langCode = getIntent().getStringExtra("langCode");
		langTitle = getIntent().getStringExtra("langTitle");
		
		if (getIntent().getStringExtra("iCategoryName") != null) {
			TextView txtTitle = (TextView) findViewById(R.id.txtCategoryTitle);
			txtTitle.setText(getIntent().getStringExtra("iCategoryName"));
		}

		listSongs = (ListView) findViewById(R.id.listSongs);
		listSongs.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// page is incremented before the task starts because loadSongsTask reads it while
				// running; setting loading stops further scroll events from starting a second
				// load.
				if (load(listSongs, firstVisibleItem, visibleItemCount, totalItemCount) && !loading && !isLoadFinished & !isSearchRunning) {
					page++;
					loading = true;
					new loadSongsTask().execute();
				}
			}
		});
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		btnSearchSong = (Button) findViewById(R.id.btnSearchSong);
		btnSearchArtist = (Button) findViewById(R.id.btnSearchArtist);
		
		txtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the Done action starts a search; returning false leaves the action to the
				// editor's default handling as well.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					
					// Paging state is reset first, so the search and any later scroll loads start
					// from page 1.
					isLoadFinished = false;
					page = 1;
					
					if (!loading && !isSearchRunning && txtKeyword.getText().toString().trim().length() > 0) {
						isSearchRunning = true;
						new SearchSongTask().execute();
					}

					// loadSongsTask appends rather than replaces, so the list is cleared before
					// page 1 is reloaded with the empty keyword.
					if (txtKeyword.getText().toString().trim().length() <= 0) {
						songs.clear();
						new loadSongsTask().execute();
					}
				}
				return false;
			}
		});
		

		songAdapter = new QuizSongAdapterNew(this, songs);
		listSongs.setAdapter(songAdapter);
		new loadSongsTask().execute();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 20002) {

			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.e(TAG, "dataSignature:" + dataSignature + "|responseCode" + responseCode);
			if (resultCode == RESULT_OK) {

				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.e(TAG, "sku:" + sku); 
					alert(getString(R.string.paypal_transcation_success));
					saveSubscribe();
					new SubscribeTask().execute();
				}
				catch (JSONException e) {
					alert(getString(R.string.subcribe_problem));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * called when clicking Artist search button or Song Search button
	 */
	public void SearchBy(View v) {

		
		// Switching mode starts over at page 1 and re-enables paging.
		page = 1;
		isLoadFinished = false;
		
		switch (v.getId()) {
			case R.id.btnSearchSong:
				search_by = 0;
				btnSearchSong.setBackgroundResource(R.drawable.purchase_icon);
				btnSearchArtist.setBackgroundResource(R.drawable.record_video);
				break;
	
			case R.id.btnSearchArtist:
				search_by = 1;
				btnSearchArtist.setBackgroundResource(R.drawable.purchase_icon);
				btnSearchSong.setBackgroundResource(R.drawable.record_video);
				break;
		}

		// Here loading guards the search instead of isSearchRunning; SearchSongTask clears both
		// flags 200 ms after it finishes.
		if (!loading && txtKeyword.getText().toString().trim().length() > 0) {
			loading = true;
			new SearchSongTask().execute();
		}

		if (txtKeyword.getText().toString().trim().length() <= 0) {
			songs.clear();
			new loadSongsTask().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		

		Footer_New.selectedResourceId = R.id.tabS2lTest; 
		isNormalQuiz = getIntent().getBooleanExtra("isNormalQuiz", false);
	}

	public void Back(View v) {
		// Pending flag-reset callbacks are discarded before the activity finishes.
		h.removeCallbacksAndMessages(null);
		Util.hideKeyboard(this, getCurrentFocus());
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.hideKeyboard(this, getCurrentFocus());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			h.removeCallbacksAndMessages(null);
			Util.hideKeyboard(this, getCurrentFocus());
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces songs with one page of search results. failed records an exception; p may then be
	 * null, and the && in onPostExecute keeps p from being read.
	 */
	private class SearchSongTask extends AsyncTask<Void, Void, Void> {

		ParsedResponse p = null;
		boolean failed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage(getString(R.string.searching_songs_dialog));
			progressDialog.setCancelable(false);

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				keyword = txtKeyword.getText().toString().trim();
				int isSong = search_by == 0 ? 1 : 0, isArtist = search_by == 1 ? 1 : 0;

				p = Soap.apisearchSkillSongsPage(isSong, isArtist, keyword, prefs.getInt(General.PREFS_id, -1), page);

				if (!p.error) {
					
					for (Song s : (ArrayList<Song>) p.o) {
						s.langCode = langCode;
						s.language = langTitle;
					}
					
				}
			}
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is cleared even on failure, so a failed search leaves an empty list and
			// shows the load-failure toast.
			songs.clear();
			if (!failed && !p.error) {
				songs.addAll((ArrayList<Song>) p.o);
			}
			songAdapter.notifyDataSetChanged();
			
			if(songs.size() <= 0) { 
				Toast.makeText(QuizSongsActivityNew.this, getString(failed ? R.string.load_data_fail : R.string.no_song_found), Toast.LENGTH_LONG).show();
			}
			
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The flags are released 200 ms after the results appear, so during that time a scroll
			// to the bottom still cannot start a page load.
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isSearchRunning = false;
					loading = false;
				}
			}, 200);
			
		}
	}

	/**
	 * Appends one page for the current keyword and mode to songs, so callers that restart from
	 * page 1 must clear songs themselves.
	 */
	private class loadSongsTask extends AsyncTask<Void, Void, Void> {

		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getString(R.string.loading_dialog));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				
				keyword = txtKeyword.getText().toString().trim();
				int isSong = search_by == 0 ? 1 : 0, isArtist = search_by == 1 ? 1 : 0;

				p = new ParsedResponse();
				p = Soap.apisearchSkillSongsPage(isSong, isArtist, keyword, prefs.getInt(General.PREFS_id, -1), page);

				

				if (!p.error) {
					for (Song s : (ArrayList<Song>) p.o) {
						s.langCode = langCode;
						s.language = langTitle;
					}
					
				}

			}
			catch (Exception e) {
				// Rebuilding p means onPostExecute always finds error set and an ErrorMgmt in o,
				// whether the request or the tagging loop threw.
				p = new ParsedResponse();
				ErrorMgmt err = new ErrorMgmt(getString(R.string.load_data_fail));
				err.SetForsedError(true);
				p.error = true;
				p.o = err;
				
				HandleException.catchException(e, true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!p.error) {
				songs.addAll((ArrayList<Song>) p.o);
				songAdapter.notifyDataSetChanged();
			}
			else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				// Paging stops only when the error text equals the no-more-songs string; any other
				// error just shows its message, and the next scroll to the bottom requests the
				// following page.
				if (e.getErrorMessage().equals(getString(R.string.no_more_song_to_load))) {
					Toast.makeText(QuizSongsActivityNew.this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
					isLoadFinished = true;
				}
				else {
					Toast.makeText(QuizSongsActivityNew.this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			// loading is cleared in every outcome so the scroll listener can trigger the next
			// page.
			loading = false;
			progressDialog.dismiss();
		}
	}

}
