/*
 * Shows one test stored in the local SQLite table, read by the ID extra, and lets a logged-in user
 * send its score to the server. showSubmitted switches between the submit button and the done text
 * using the test's is_submit flag. On success, SubmitScoreTask sets that flag in the database and
 * in memory and then calls showSubmitted again.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.classes.S2lTest;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.S2LTestHandler;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

/**
 * Shows one stored test (extra ID = its SLTest id; FROM = "LIST" from My Scores, "TEST" from a
 * finished test) and submits its score to the leaderboard once.
 */
public class QuizResultActivity extends BaseActivity {

	private S2lTest test;
	private View btnLeaderboard, txtLeaderBoard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.skills_test_result);

		// getDataByID gets -1 when the ID extra is missing; the views below read the returned
		// test's fields directly.
		test = new S2LTestHandler(this).getDataByID(getIntent().getIntExtra("ID", -1));

		((TextView) findViewById(R.id.txtSongName)).setText(test.song_name);
		((TextView) findViewById(R.id.txtSongArtist)).setText(test.artist_name);
		((TextView) findViewById(R.id.txtLang)).setText(test.language);
		((TextView) findViewById(R.id.txtScoreTime)).setText(test.created_date);
		((TextView) findViewById(R.id.txtScore)).setText(getString(R.string.score) + " : " + test.score + "%");

		btnLeaderboard = findViewById(R.id.btnLeaderboard);
		txtLeaderBoard = findViewById(R.id.txtLeaderBoard);
		showSubmitted();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;
	}

	// a submitted score shows "done" instead of the submit button
	private void showSubmitted() {
		// is_submit is 1 once the score has been sent; any other value keeps the button visible,
		// so a failed submission can be retried.
		btnLeaderboard.setVisibility(test.is_submit == 1 ? View.GONE : View.VISIBLE);
		txtLeaderBoard.setVisibility(test.is_submit == 1 ? View.VISIBLE : View.GONE);
	}

	public void submitScore(View v) {
		if (prefs.getBoolean(General.PREFS_login, false)) {
			new SubmitScoreTask().execute();
		} else {
			// A guest is offered the login screen: OK opens LoginSelectActivity with CLEAR_TOP and
			// closes this result, while Cancel just dismisses the dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(QuizResultActivity.this).create();
			alertDialog.setMessage(getString(R.string.submit_score_login_error));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(QuizResultActivity.this, LoginSelectActivity.class);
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

	public void Back(View v) {
		finish();
	}

	private class SubmitScoreTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends the stored score string, the creation time and the language code for the
				// logged-in user id; the song id goes as a string.
				p = Soap.apisubmitScore(prefs.getInt(General.PREFS_id, 0), String.valueOf(test.song_id), test.score,
						test.created_date, test.lang_code);
				if (!p.error) {
					// The database row and the in-memory test are marked only after the server
					// accepts the score, so onPostExecute can hide the button through
					// showSubmitted.
					new S2LTestHandler(QuizResultActivity.this).updateSubmit(test.id);
					test.is_submit = 1;
				}
			} catch (Exception e) {
				// Exceptions become an error response with the submit-problem text, leaving
				// is_submit unchanged.
				p = new ParsedResponse();
				ErrorMgmt err = new ErrorMgmt(getString(R.string.submit_score_problem));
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
				Toast.makeText(QuizResultActivity.this, getString(R.string.submit_score_success), Toast.LENGTH_LONG).show();
				showSubmitted();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(QuizResultActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
