/*
 * Lists the quiz categories for the language given in the "langCode" extra and opens
 * QuizSongsActivity for the tapped one. onCreate attaches an adapter to categoryTypes, which
 * starts empty, and then starts GetCategoryTypeTask. The task fetches the categories off the main
 * thread; in onPostExecute, on the main thread, it appends them and refreshes the list, or it
 * toasts the error message. The language code, title and isNormalQuiz flag received here are
 * passed on unchanged, together with the chosen category's id, name and enabled value.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.QuizCategoryAdapter;
import com.brinolin.app.classes.QuizCategory;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class QuizCategoryActivity extends BaseActivity {
	private ListView listCategory;
	private ArrayList<QuizCategory> categoryTypes = new ArrayList<QuizCategory>();
	private QuizCategoryAdapter cAdapter;
	
	private String langCode;
	private String langTitle;
	private boolean isNormalQuiz;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the test tab in the shared footer. It is set again in onResume because this static
		// value can be changed by other screens while this one is hidden.
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.quiz_category);

		isNormalQuiz = getIntent().getBooleanExtra("isNormalQuiz", false);
		
		langCode = getIntent().getStringExtra("langCode");
		langTitle = getIntent().getStringExtra("langTitle");
		
		listCategory = (ListView) findViewById(R.id.llCategoryType);
		// The adapter wraps the same list object that the task fills, so notifyDataSetChanged is
		// enough to show new rows; assigning a new list to categoryTypes would leave the adapter
		// on the old one.
		cAdapter = new QuizCategoryAdapter(this, categoryTypes);
		listCategory.setAdapter(cAdapter);
		listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(QuizCategoryActivity.this, QuizSongsActivity.class);
				intent.putExtra("langCode", langCode);
				intent.putExtra("langTitle", langTitle);
				intent.putExtra("isNormalQuiz", isNormalQuiz);
				// position indexes categoryTypes directly, because the adapter's rows are that
				// same list in the same order.
				intent.putExtra("iCategoryId", categoryTypes.get(position).iCategoryId);
				intent.putExtra("iCategoryName", categoryTypes.get(position).iCategoryName);
				intent.putExtra("iCategoryEnabled", categoryTypes.get(position).iCategoryEnabled);
				startActivity(intent);
			}
		});

		new GetCategoryTypeTask().execute();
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
	
	private class GetCategoryTypeTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as null and is set in doInBackground; onPostExecute reads p.error without a null
		 * check, so doInBackground has to leave p set on every path.
		 */
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				p = Soap.apigetQuizCategoriesWithLanguage(langCode);
			} catch (Exception e) {
				HandleException.catchException(e, true);
				// When the call throws, p is still null here, so a failed response carrying the
				// load-failure message is built for onPostExecute to show.
				if (p == null) {
					p = new ParsedResponse();
					p.error = true;
					p.o = new ErrorMgmt(getString(R.string.load_data_fail));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (!p.error) {
				// p.o holds the category list only when p.error is false; on error it is an
				// ErrorMgmt, so the cast depends on that check. addAll appends, and the task runs
				// only from onCreate, so the list is empty beforehand.
				categoryTypes.addAll((ArrayList<QuizCategory>) p.o);
				cAdapter.notifyDataSetChanged();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(QuizCategoryActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
