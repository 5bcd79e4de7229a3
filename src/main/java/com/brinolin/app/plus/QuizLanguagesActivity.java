/*
 * Shows the quiz languages in a grid. A tap goes to QuizCategoryActivity, or, for an extra entry
 * appended at the end, to requesting a new language. GetLanguageTask fetches the list in the
 * background, removes the first entry coded "en", and appends a placeholder Language with id and
 * status -1; on success it builds a new adapter over the result. Tapping the placeholder opens
 * RequestLanguageActivity when General.PREFS_login is true in prefs; otherwise an alert offers to
 * go to LoginSelectActivity. The isNormalQuiz extra received here is forwarded to the category
 * screen.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.brinolin.app.adapter.QuizLanguageAdapter;
import com.brinolin.app.classes.Language;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class QuizLanguagesActivity extends BaseActivity {

	private GridView gridLanguages;
	private ArrayList<Language> languages = new ArrayList<Language>();
	private QuizLanguageAdapter lAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.quiz_languages);

		gridLanguages = (GridView) findViewById(R.id.gridLanguages);
		gridLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position maps straight into languages because the adapter is built over that
				// list in onPostExecute. Until then the grid has no adapter and no cells, so no
				// tap can arrive before the list is filled.
				Language l = languages.get(position);
				// An entry opens the categories when either its id or its status is non-negative;
				// for example, id 3 with status -1 still opens them. The placeholder has both at
				// -1 and falls to the next branch. An entry with both values negative, but not
				// both -1, matches neither branch, and the tap does nothing.
				if (l.id >= 0 || l.status >= 0) {
					Intent intent = new Intent(QuizLanguagesActivity.this, QuizCategoryActivity.class);
					intent.putExtra("langId", l.id);
					intent.putExtra("langCode", l.code);
					intent.putExtra("langTitle", l.title);
					intent.putExtra("isNormalQuiz", getIntent().getBooleanExtra("isNormalQuiz", false));
					startActivity(intent);
				} else if (l.id == -1 && l.status == -1) {
					if (prefs.getBoolean(General.PREFS_login, false)) {
						Intent intent = new Intent(QuizLanguagesActivity.this, RequestLanguageActivity.class);
						startActivity(intent);
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(QuizLanguagesActivity.this).create();
						alertDialog.setMessage(getString(R.string.request_language_login_error));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(QuizLanguagesActivity.this, LoginSelectActivity.class);
								// FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginSelectActivity
								// in the task to the top and closes the activities above it;
								// finish() also closes this screen.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								dialog.dismiss();
							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
			}
		});

		new GetLanguageTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void Back(View v) {
		finish();
	}

	private class GetLanguageTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;
		/**
		 * The task's own dialog. It is created with a loading message in onPreExecute and
		 * dismissed in onPostExecute.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(QuizLanguagesActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.loading_dialog));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A fresh list is made on each run, so entries from an earlier load are not kept;
				// the grid switches to it when onPostExecute builds the new adapter.
				languages = new ArrayList<Language>();
				p = Soap.apigetLanguages();
				if (!p.error) {
					languages.addAll((ArrayList<Language>) p.o);

					// Hide English from the list
					for (int i = 0; i < languages.size(); i++) {
						// Only the first "en" entry is removed, because of the break. After the
						// removal i is never used again, so the shifted indexes do not matter.
						if (languages.get(i).code.equals("en")) {
							languages.remove(i);
							break;
						}
					}
					
					// The placeholder is added last, so on a successful load it is the final cell.
					// Its id and status of -1 select the request-language branch in the click
					// handler.
					Language l = new Language();
					l.id = -1;
					l.title = getString(R.string.request_language_title);
					l.status = -1;
					l.code = "";
					languages.add(l);

				}
			} catch (Exception e) {
				ErrorMgmt em = new ErrorMgmt(getString(R.string.load_data_fail));
				// If apigetLanguages threw, p is still null and a response is created. If p was
				// already set, for example when processing the list threw, its error flag and
				// payload are overwritten with the load-failure message.
				if (p == null) {
					p = new ParsedResponse();
				}
				p.error = true;
				p.o = em;
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On error no adapter is set, so the grid stays empty and only the toast is shown.
			if (!p.error) {
				lAdapter = new QuizLanguageAdapter(QuizLanguagesActivity.this, languages);
				gridLanguages.setAdapter(lAdapter);
				lAdapter.notifyDataSetChanged();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(QuizLanguagesActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
