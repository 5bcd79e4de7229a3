/*
 * Lists the languages returned by Soap.apigetLanguages as radio buttons and keeps the chosen name
 * and code in prefs. GetLanguageTask fills the group in the background and checks the button whose
 * title equals the saved language. Each check, whether from the task or the user, fires the
 * listener that saves it. Leaving through the Back button or the hardware back key runs setConfig,
 * which applies the saved code as the app locale and returns RESULT_OK to the caller.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinolin.app.classes.Language;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageActivity extends BaseActivity {
	RadioGroup radLanguageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_language);

		radLanguageList = (RadioGroup) findViewById(R.id.radLanguageList);

		new GetLanguageTask().execute();

		radLanguageList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The button's text is the language title and its hint carries the language code,
				// both set in onPostExecute.
				RadioButton rb = (RadioButton) group.findViewById(checkedId);

				SharedPreferences.Editor e = prefs.edit();
				e.putString(General.PREFS_CURRENT_LANGUAGE, rb.getText().toString());
				e.putString(General.PREFS_CURRENT_LANGUAGE_CODE, rb.getHint().toString());
				e.commit();
				
				rb.setChecked(true);
			}
		});
	}

	public void Back(View v) {
		setConfig(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "En"));
	}
	
	/**
	 * Unlike the version in LandingActivity, this one does not restart itself. It finishes and
	 * hands RESULT_OK back to the activity that started it.
	 */
	private void setConfig(String lang) {
		Log.e("LanguageActivity", "Locale: "+lang);
		Locale myLocale = new Locale(lang);
		Resources res = getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);

		getBaseContext().getResources().updateConfiguration(
				getBaseContext().getResources().getConfiguration(),
				getBaseContext().getResources().getDisplayMetrics());

		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// setConfig already finishes the activity, and super still handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setConfig(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "En"));
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetLanguageTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Language> Languages;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... args) {
			try {
				// Assigned before the request, so a failure leaves an empty list and onPostExecute
				// adds no buttons.
				Languages = new ArrayList<Language>();
				ParsedResponse p = Soap.apigetLanguages();
				Languages.addAll((ArrayList<Language>) p.o);
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);

			int totLanguages = Languages.size();

			String CurLang = prefs.getString(General.PREFS_CURRENT_LANGUAGE, "English");

			for (int i = 0; i < totLanguages; i++) {
				Language language = Languages.get(i);

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				RadioButton radLang = new RadioButton(LanguageActivity.this);
				radLang.setLayoutParams(params);
				radLang.setButtonDrawable(R.drawable.radio);
				
				// These stay empty when the server omits a code or title. An untitled button then
				// matches the saved language only if the saved name is also empty.
				String key= "";
				String value= "";

				if (language.code != null) {
					key = language.code;
					radLang.setHint(key);
				}

				if (language.title != null) {
					value = language.title;
					radLang.setText(value);
				}

				// RadioGroup gives a generated id to a child added without one, which is why getId
				// can be passed to check below.
				radLanguageList.addView(radLang);

				if (CurLang.equals(value)) {
					// check fires the change listener, which writes the same name and code to
					// prefs again.
					radLanguageList.check(radLang.getId());
					radLang.setChecked(true);
				}
			}

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
}
