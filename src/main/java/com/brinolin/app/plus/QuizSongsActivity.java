/*
 * Shows the songs of one quiz category and lets the user filter them by a keyword, matched against
 * song titles or against artists. onCreate loads the category once through GetSongsTask into
 * mainList and copies it into songs, the list the adapter displays. Typing a keyword or switching
 * the search mode starts SearchSongTask, which replaces songs with the server results.
 * isAsyncRunning allows only one search at a time, and a finished search starts another if the
 * text changed while it ran. Emptying the keyword restores songs from mainList without a request.
 */
package com.brinolin.app.plus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.QuizSongAdapter;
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

public class QuizSongsActivity extends BaseActivityWithSubscription {

	private String langCode, langTitle;
	private ListView listSongs;
	private QuizSongAdapter songAdapter;
	/**
	 * songs is bound to the adapter and changed in place; mainList keeps the full category result
	 * so a cleared search can restore it without another request.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private ArrayList<Song> mainList = new ArrayList<Song>();

	/**
	 * Static, so the value is shared across instances; it is re-read from the intent extra in both
	 * onCreate and onResume.
	 */
	public static boolean isNormalQuiz = false;
	
	private EditText txtKeyword;
	private Button btnSearchArtist, btnSearchSong;
	/**
	 * Holds the keyword sent with the latest search, written on the background thread;
	 * onPostExecute compares it with the current text to detect typing that happened during the
	 * request.
	 */
	private String keyword = "";

	/**
	 * Set just before a SearchSongTask starts and cleared only in its onPostExecute, so at most
	 * one search is in flight.
	 */
	boolean isAsyncRunning = false;

	private int search_by = 0; // 0 = Searching for Song, 1 = Searching By Artist

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabS2lTest; 
		setContentView(R.layout.quiz_songs);
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
		

		// Defaults to -1 when the extra is absent, and that value is passed unchanged to the
		// category request.
		Integer iCategoryId = getIntent().getIntExtra("iCategoryId", -1);
		isNormalQuiz = getIntent().getBooleanExtra("isNormalQuiz", false);
		langCode = getIntent().getStringExtra("langCode");
		langTitle = getIntent().getStringExtra("langTitle");
		
		String iCategoryName = getIntent().getStringExtra("iCategoryName");
		if (iCategoryName != null) {
			TextView txtTitle = (TextView) findViewById(R.id.txtCategoryTitle);

			txtTitle.setText(iCategoryName);
		}

		listSongs = (ListView) findViewById(R.id.listSongs);
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		btnSearchSong = (Button) findViewById(R.id.btnSearchSong);
		btnSearchArtist = (Button) findViewById(R.id.btnSearchArtist);
		
		txtKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A change that arrives while a search runs is not lost: the running task re-reads
				// the text when it finishes and searches again if the text differs.
				if (!isAsyncRunning && s.toString().trim().length() > 0) {
					isAsyncRunning = true;
					new SearchSongTask().execute();
				}

				// An empty or whitespace-only keyword shows the full category list again from
				// mainList.
				if (s.toString().trim().length() <= 0) {
					songs.clear();
					songs.addAll(mainList);
					songAdapter.notifyDataSetChanged();
				}

				Log.e(TAG, "text length: " + s.toString().trim().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		songAdapter = new QuizSongAdapter(this, songs);
		listSongs.setAdapter(songAdapter);
		GetSongsTask l1 = new GetSongsTask();
		l1.execute(iCategoryId);
	}

	/**
	 * called when clicking Artist search button or Song Search button
	 */
	public void SearchBy(View v) {

		// Stores the mode that SearchSongTask reads (0 for song, 1 for artist) and swaps the two
		// button backgrounds to mark the active mode.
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
		
		// Reruns the current keyword under the new mode, using the same single-search guard and
		// empty-text restore as the text watcher.
		if (!isAsyncRunning && txtKeyword.getText().toString().trim().length() > 0) {
			isAsyncRunning = true;
			new SearchSongTask().execute();
		}

		if (txtKeyword.getText().toString().trim().length() <= 0) {
			songs.clear();
			songs.addAll(mainList);
			songAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		

		Footer_New.selectedResourceId = R.id.tabS2lTest; 
		isNormalQuiz = getIntent().getBooleanExtra("isNormalQuiz", false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for request code 20002 carry the purchase extras; only RESULT_OK with parseable
		// purchase JSON saves the subscription, and a JSON error shows the problem alert instead.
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

	public void Back(View v) {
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
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads the category's songs once; p carries either the song list or an ErrorMgmt from the
	 * background work to onPostExecute.
	 */
	private class GetSongsTask extends AsyncTask<Integer, Void, Void> {

		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			Integer iCategoryId = params[0];

			try {

				// p exists before the request, so the catch block can still mark it as an error
				// when the request itself throws.
				p = new ParsedResponse();
				p = Soap.apigetQuizSongsInCategory(iCategoryId, langCode);

				if (!p.error) {
					for (Song s : (ArrayList<Song>) p.o) {
						s.langCode = langCode;
						s.language = langTitle;
					}

				}

			}
			catch (Exception e) {
				HandleException.catchException(e, true);
				ErrorMgmt em = new ErrorMgmt(getString(R.string.load_data_fail));
				p.error = true;
				p.o = em;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!p.error) {
				// Both lists are refilled together, so the displayed songs start identical to
				// mainList.
				mainList.clear();
				songs.clear();
				mainList.addAll((ArrayList<Song>) p.o);
				songs.addAll(mainList);
				songAdapter.notifyDataSetChanged();
			}
			else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(QuizSongsActivity.this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();

			}

			progressDialog.dismiss();
		}
	}

	/**
	 * p is set to null when the request throws, and onPostExecute reports that as a load failure
	 * rather than as no results.
	 */
	private class SearchSongTask extends AsyncTask<Void, Void, Void> {

		ParsedResponse p = null;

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
				// Turns search_by into the two flags the request takes: mode 0 sends (1, 0) and
				// mode 1 sends (0, 1).
				int isSong = search_by == 0 ? 1 : 0, isArtist = search_by == 1 ? 1 : 0;

				p = Soap.apisearchSkillSongs(isSong, isArtist, keyword, prefs.getInt(General.PREFS_id, -1));

				if (!p.error) {
					for (Song s : (ArrayList<Song>) p.o) {
						s.langCode = langCode;
						s.language = langTitle;
					}
					
				}
			}
			catch (Exception e) {
				p = null;
				HandleException.catchException(e, true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// songs is cleared only when a response came back, so after an exception the previous
			// results stay on screen.
			if (p != null) {
				songs.clear();
				if (!p.error) {
					songs.addAll((ArrayList<Song>) p.o);
				}
			}
			songAdapter.notifyDataSetChanged();

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The guard is released before the follow-up check so a chained search can claim it.
			// Example: a search for "ab" finishes while the field holds "abc"; "abc" differs from
			// keyword "ab", so a new search starts at once.
			isAsyncRunning = false;
			String current = txtKeyword.getText().toString().trim();
			if (current.length() > 0 && !current.equals(keyword)) {
				isAsyncRunning = true;
				new SearchSongTask().execute();
			}
			
			if(p == null || songs.size() <= 0) {
				Toast.makeText(QuizSongsActivity.this, getString(p == null ? R.string.load_data_fail : R.string.no_song_found), Toast.LENGTH_LONG).show();
			}
			// If the field was emptied while the search ran, the results just shown are replaced
			// by the full category list.
			if (txtKeyword.getText().toString().trim().length() <= 0) {
				songs.clear();
				songs.addAll(mainList);
				songAdapter.notifyDataSetChanged();
			}
		}
	}

}
