/*
 * Decides at launch whether to skip the landing screen. A stored user id above zero sends the user
 * straight to SongsActivity; otherwise the landing layout is shown and GetGreetingTextTask loads
 * greeting texts in the background. When the task finishes, setDefaultLanguage fills the
 * description from the greeting that matches the saved language, and the language button opens a
 * picker built from the same list. Picking a language saves its name and code to prefs, and
 * setConfig switches the app locale and restarts this activity so the layout reloads under it.
 * greetingText is the state shared by the task, the default-language step and the picker.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinolin.app.classes.GreetingText;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;
import java.util.Locale;

public class LandingActivity extends BaseActivity {

	private Button btnLanguage;
	private TextView txtDescription;
	/**
	 * Holds the greetings loaded by GetGreetingTextTask and stays null until the task's background
	 * step runs. Both setDefaultLanguage and the picker read it by index.
	 */
	ArrayList<GreetingText> greetingText = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabCategory;

		// A positive PREFS_id means an earlier login saved a user id. The fallback is -1 when none
		// is stored, so 0 and below count as logged out.
		if (prefs.getInt(General.PREFS_id, -1) > 0) {
			prefs.edit().putBoolean(General.PREFS_login, true).commit();

			// Opens the songs list on the "Latest" genre (id "17") with only the new-items flag
			// on, the same extras that freeTryOut and LoginActivity send.
			Intent intent = new Intent(LandingActivity.this,
					SongsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.putExtra("isFree", false);
			intent.putExtra("isPopular", false);
			intent.putExtra("isNew", true);
			intent.putExtra("is_untranslated", 0);
			intent.putExtra("jargon_buster", false);

			intent.putExtra("GenresId", "17");
			intent.putExtra("GenresName", "Latest");
			startActivity(intent);
			// Finishing here keeps the landing screen out of the back stack, since no layout was
			// ever set for it.
			finish();

		} else {
			setContentView(R.layout.landing_screen);

			Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_Boopee);
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setTypeface(font);

			txtDescription = (TextView) findViewById(R.id.txtLandingText);
			txtDescription.setMovementMethod(new ScrollingMovementMethod());

			btnLanguage = (Button) findViewById(R.id.buttonLanguage);

			// the default language is applied once the greeting texts are loaded
			new GetGreetingTextTask().execute();

			btnLanguage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getLanguageList(v);
				}
			});
		}
	}

	public void signup(View v) {
		Intent intent = new Intent(LandingActivity.this, SignupActivity.class);
		startActivity(intent);
	}

	public void login(View v) {
		Intent intent = new Intent(LandingActivity.this,
				LoginSelectActivity.class);
		startActivity(intent);
	}

	public void freeTryOut(View v) {
		// Marks the session as not logged in, so the songs screen opens as a guest. Unlike the
		// logged-in path in onCreate, this activity stays alive underneath.
		prefs.edit().putBoolean(General.PREFS_login, false).commit();
		Intent intent = new Intent(LandingActivity.this, SongsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.putExtra("isFree", false);
		intent.putExtra("isPopular", false);
		intent.putExtra("isNew", true);
		intent.putExtra("is_untranslated", 0);
		intent.putExtra("jargon_buster", false);

		intent.putExtra("GenresId", "17");
		intent.putExtra("GenresName", "Latest");
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCategory;

		// Closes the landing screen once a login in another activity has stored a user id, so
		// returning here does not show it again.
		if (prefs.getInt(General.PREFS_id, -1) > 0)
			finish();
	}

	private void setDefaultLanguage() {

		// "English" is used when no language has been saved yet, and the same string is shown on
		// the language button.
		String language = prefs.getString(General.PREFS_CURRENT_LANGUAGE, "English");
		btnLanguage.setText(language);
		
		// Compares names case-insensitively, and if several greetings share a language the last
		// one wins. When nothing matches, or the list is empty because the request failed, the
		// description keeps its layout text.
		for (int i = 0; i < greetingText.size(); i++) {
			if (language.equalsIgnoreCase(greetingText.get(i).language
					.toString())) {
				txtDescription.setText(greetingText.get(i).vText.trim());
				txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
		}

		// Only these three languages get a bundled font. Any other choice keeps the description's
		// current typeface.
		if (language.equalsIgnoreCase("Punjabi")) {
			Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_PUNJABI);
			txtDescription.setTypeface(font);
		}
		if (language.equalsIgnoreCase("Gujarati")) {
			Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_GUJARATI);
			txtDescription.setTypeface(font);
		}
		if (language.equalsIgnoreCase("Hindi")) {
			Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_HINDI);
			txtDescription.setTypeface(font);
		}

	}

	private void getLanguageList(View v) {
		final Dialog dialog = new Dialog(LandingActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.language_list);

		ListView languageList = (ListView) dialog
				.findViewById(R.id.my_language_list);

		// Built in the same order as greetingText, so a clicked position indexes both lists. For
		// example, position 2 takes the name from Languages and the code from greetingText.get(2).
		final ArrayList<String> Languages = new ArrayList<String>();

		for (int i = 0; i < greetingText.size(); i++) {
			Languages.add(greetingText.get(i).language.toString());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				LandingActivity.this, R.layout.simple_list_row, Languages);
		languageList.setAdapter(adapter);

		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long arg3) {
				SharedPreferences.Editor e = prefs.edit();
				e.putString(General.PREFS_CURRENT_LANGUAGE, Languages.get(position)
						.toString());
				e.putString(General.PREFS_CURRENT_LANGUAGE_CODE,
						greetingText.get(position).code);
				e.commit();
				dialog.dismiss();
				// Reads the code back from prefs right after the commit, with "En" only as a
				// fallback, and hands it to setConfig, which restarts this screen.
				setConfig(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "En"));

			}
		});
		dialog.show();
	}

	private class GetGreetingTextTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... args) {

			try {
				// Starts from a fresh empty list, so a failed request or an error response leaves
				// zero greetings rather than null.
				greetingText = new ArrayList<GreetingText>();
				ParsedResponse p = Soap.apigetGreetingText();
				if (!p.error) {
					greetingText.addAll((ArrayList<GreetingText>) p.o);
				}
			} catch (Exception e) {
				HandleException.catchException(e, true);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);

			// Runs on the UI thread after the list is filled, which setDefaultLanguage needs
			// because it reads greetingText.
			setDefaultLanguage();

			progressDialog.dismiss();

			// Util.showRateApp decides whether the rating prompt appears, and it is shown only
			// after the greetings are in place.
			if (Util.showRateApp(LandingActivity.this)) {
				AlertDialog rateDialog = Util.RateApp(LandingActivity.this);
				rateDialog.show();
			}
		}

	}

	private void setConfig(String lang) {
		Log.e("LandingActivity", "Locale: " + lang);
		// Locale lowercases the language code, so "En" becomes "en".
		Locale myLocale = new Locale(lang);
		Resources res = getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);

		getBaseContext().getResources().updateConfiguration(
				getBaseContext().getResources().getConfiguration(),
				getBaseContext().getResources().getDisplayMetrics());

		// Restarting with no animation makes every view inflate again under the new locale. finish
		// runs first so the old instance is removed.
		Intent refresh = new Intent(this, LandingActivity.class);
		refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(refresh);
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
