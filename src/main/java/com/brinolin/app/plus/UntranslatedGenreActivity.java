/*
 * Shows a grid of genres for untranslated songs and opens a song list for the tapped tile.
 * onCreate turns part of the header text into a link, attaches the adapter to the shared genres
 * list, and starts GetGenresTask. That task builds two fixed tiles plus the server's genres off
 * the UI thread, then appends them to genres on the UI thread. Tapping a tile sends position-based
 * flags and the genre id to SongsActivity. The link calls requestSong, which opens the request
 * screen for logged-in users and otherwise offers a login prompt.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.GenreAdapter;
import com.brinolin.app.classes.Genre;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class UntranslatedGenreActivity extends BaseActivity {
	private GridView gridGenres;
	private GenreAdapter genreAdapter;
	/**
	 * Backs the adapter and is filled only in GetGenresTask.onPostExecute, so positions 0 and 1
	 * are always that task's two fixed tiles.
	 */
	private ArrayList<Genre> genres = new ArrayList<Genre>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Footer_New.selectedResourceId is a static field, so onResume sets it again each time
		// this screen comes back to the front.
		Footer_New.selectedResourceId = R.id.tabCategory;
		setContentView(R.layout.untranslated_genre);
		
		TextView textView = (TextView) findViewById(R.id.txtClickHere);
		String text = (getString(R.string.song_not_listed_click_here));
		String highlight = getString(R.string.click_here);

		// The highlight must occur inside the text; if it is missing, sp is -1 and setSpan rejects
		// the range. For example, a highlight of length 10 found at index 17 gives a span of 17 to
		// 27.
		int sp = text.indexOf(highlight);
		int ep = sp + highlight.length();

		SpannableString ss = new SpannableString(text);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
		ss.setSpan(new MyClickableSpan(), sp, ep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
		// Without LinkMovementMethod, the TextView does not pass taps on to the ClickableSpan.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		gridGenres = (GridView) findViewById(R.id.gridGenres);
		genreAdapter = new GenreAdapter(UntranslatedGenreActivity.this,	genres);
		gridGenres.setAdapter(genreAdapter);
		gridGenres.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The flags come only from the grid position, not from the genre: position 0 is the
				// popular tile and 1 the free tile; for a genre (position 2 on) only GenresId counts.
				Genre g = genres.get(position);
				Boolean isFree = false;
				Boolean isPopular = false;
				Boolean isNew = false;
				
				switch (position) {
				case 0:
					isPopular = true;
					break;
				case 1:
					isFree = true;
					break;
				case 2:
					isFree = false;
					break;
				default:
					isPopular = false;
					isNew = false;
					isFree = false;
					break;
				}

				// Genre id 51 takes its own path at any position: every flag is false,
				// is_untranslated is 0 and jargon_buster is true.
				if(g.id == 51) {
					Intent intent = new Intent(UntranslatedGenreActivity.this, SongsActivity.class);
					intent.putExtra("isFree", false);
					intent.putExtra("isPopular", false);
					intent.putExtra("isNew", false);
					intent.putExtra("is_untranslated", 0);
					intent.putExtra("jargon_buster", true);
					intent.putExtra("GenresId", String.valueOf(g.id));
					intent.putExtra("GenresName", g.title);
					startActivity(intent);					
				}
				else {
					// Every other tile, including the two fixed ones with id 0, sends the flags
					// derived from its position. For example, tapping position 1 sends isFree
					// true, is_untranslated 1 and GenresId "0".
					Intent intent = new Intent(UntranslatedGenreActivity.this, SongsActivity.class);
					intent.putExtra("isFree", isFree);
					intent.putExtra("isPopular", isPopular);
					intent.putExtra("isNew", isNew);
					intent.putExtra("is_untranslated", 1);
					intent.putExtra("jargon_buster", false);
					intent.putExtra("GenresId", String.valueOf(g.id));
					intent.putExtra("GenresName", g.title);
					startActivity(intent);
				}
			}
		});
		new GetGenresTask().execute();
	}
	
	/**
	 * Routes taps on the highlighted words to requestSong and draws them in a fixed colour with an
	 * underline.
	 */
	class MyClickableSpan extends ClickableSpan {
		@Override
		public void onClick(final View textView) {
			requestSong(textView);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {// override updateDrawState
			ds.setColor(Color.parseColor("#4AAEC6"));
			ds.setUnderlineText(true); // set to false to remove underline
		}
	}
	
	/**
	 * Collects genres in its own list and copies them into genres only in onPostExecute, on the UI
	 * thread, so the adapter's list never changes from the worker thread.
	 */
	private class GetGenresTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;
		private ArrayList<Genre> loaded = new ArrayList<Genre>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				// Both fixed tiles carry id 0, so GenresId alone cannot tell them apart; the click
				// listener uses their positions instead.
				Genre g = new Genre();
				g.id = 0;
				g.title = getString(R.string.most_popular);
				loaded.add(g);
				
				
				Genre g1 = new Genre();
				g1.id = 0;
				g1.title = getString(R.string.free);
				loaded.add(g1);
				
				// The language code comes from preferences and falls back to "en".
				p = Soap.apiGetGenres(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en"));
				if (!p.error) {
					for(Genre genre :(ArrayList<Genre>)p.o) {
						// Genre id 48 is left out of the grid and only logged.
						if(genre.id == 48) {
						  Log.i(TAG, "skipped : " + genre.title);
						  continue;
						}
						loaded.add(genre);
					}
				}
			} catch (Exception e) {
				// On any exception, loaded keeps whatever was already added, so at least the two
				// fixed tiles still appear.
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog.isShowing()) progressDialog.dismiss();
			// Appends rather than replaces, so each run of this task adds its tiles to whatever
			// genres already holds.
			genres.addAll(loaded);
			genreAdapter.notifyDataSetChanged();
			// p is null when the service call threw; in that case the fixed tiles are shown and no
			// message appears.
			if (p == null) return;

			if (!p.error) {
				genreAdapter.notifyDataSetChanged();
			} else {
				// On a service error p.o holds an ErrorMgmt. Its message is shown as a toast, and
				// the fixed tiles stay in the grid.
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(UntranslatedGenreActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCategory;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the screen on back, but still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void Back(View v) {
		finish();
	}

	public void openSearch(View v) {
		Intent i = new Intent(UntranslatedGenreActivity.this, SearchSongActivity.class);
		i.putExtra("is_untranslated", 1);
		startActivity(i);
	}

	@SuppressWarnings("deprecation")
	public void requestSong(View v) {
		// Reads the stored login flag, which defaults to false when absent. Only a logged-in user
		// goes straight to RequestSongActivity; anyone else gets a dialog with OK and Cancel.
		if(prefs.getBoolean(General.PREFS_login, false)) {
			Intent intent = new Intent(UntranslatedGenreActivity.this, RequestSongActivity.class);
			startActivity(intent);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(UntranslatedGenreActivity.this).create();
			alertDialog.setMessage(getString(R.string.request_song_login_error));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(UntranslatedGenreActivity.this, LoginSelectActivity.class);
					// CLEAR_TOP brings an existing login screen forward and drops the activities
					// above it, and this screen then finishes itself.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					dialog.dismiss();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}
}
