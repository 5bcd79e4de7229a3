/*
 * Shows an optional push message above a grid of genres loaded from the server in the current app
 * language. onCreate fills the greeting, binds the grid adapter to the genres list and starts
 * GetGenresTask. The task's onPostExecute either appends the loaded genres to that same list and
 * refreshes the adapter, or shows the error as a toast. Tapping a genre opens SongsActivity for
 * it.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * Opened from a push notification: shows the pushed message above the genres; a genre opens
 * its songs.
 */
public class CategoryActivity extends BaseActivity {
	private GridView gridGenres;
	private GenreAdapter genreAdapter;
	/**
	 * Shared with genreAdapter by reference. It starts empty and is filled only in
	 * GetGenresTask.onPostExecute, so the grid shows nothing until the load ends.
	 */
	private ArrayList<Genre> genres = new ArrayList<Genre>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabCategory;
		setContentView(R.layout.categories);

		// The notification's intent may carry the message as "title"; the receiver also keeps it
		// in General.PUSH_MESSAGE.
		String message = getIntent().getStringExtra("title");
		// An empty extra is treated like a missing one, so the stored message is used instead; if
		// both are null or empty, the greeting view is removed.
		if (message == null || message.equals("")) {
			message = General.PUSH_MESSAGE;
		}
		TextView txtGreetings = (TextView) findViewById(R.id.txtGreetings);
		if (message != null && !message.equals("")) {
			txtGreetings.setText(message);
		} else {
			txtGreetings.setVisibility(View.GONE);
		}

		gridGenres = (GridView) findViewById(R.id.gridGenres);
		genreAdapter = new GenreAdapter(CategoryActivity.this, genres);
		gridGenres.setAdapter(genreAdapter);
		gridGenres.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Genre id 51 opens the Jargon Buster list, as in UntranslatedGenreActivity.
				Genre g = genres.get(position);
				Intent intent = new Intent(CategoryActivity.this, SongsActivity.class);
				// All list filters are off and is_untranslated is 0, so SongsActivity is left with
				// the genre given by GenresId, which is sent as a string.
				intent.putExtra("isFree", false);
				intent.putExtra("isPopular", false);
				intent.putExtra("isNew", false);
				intent.putExtra("is_untranslated", 0);
				intent.putExtra("jargon_buster", g.id == 51);
				intent.putExtra("GenresId", String.valueOf(g.id));
				intent.putExtra("GenresName", g.title);
				startActivity(intent);
			}
		});
		new GetGenresTask().execute();
	}

	private class GetGenresTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				p = Soap.apiGetGenres(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en"));
			} catch (Exception e) {
				// Any failure is turned into the same error shape the server call returns, so
				// onPostExecute only has to check p.error and read an ErrorMgmt from p.o.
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
			if (progressDialog.isShowing()) progressDialog.dismiss();

			if (!p.error) {
				genres.addAll((ArrayList<Genre>) p.o);
				genreAdapter.notifyDataSetChanged();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(CategoryActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Footer_New.selectedResourceId is a static field shared by the tab screens. Each sets its
		// own tab in onCreate and again on resume, so coming back here marks this tab after
		// another tab screen has changed it.
		Footer_New.selectedResourceId = R.id.tabCategory;
	}

	public void Back(View v) {
		finish();
	}
}
