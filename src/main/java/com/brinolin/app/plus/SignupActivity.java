/*
 * Runs the sign-up screen. The user enters a name, email and password, and picks how they heard of
 * the app, a country and a language from three wheel panels. The last entry in each wheel switches
 * its field to free text. Heard options come from a SOAP call in GetHearOptionTask, while the
 * country and language lists are built locally. SignupTask registers for push messages, validates
 * the form and calls the sign-up API, keeping the email and hashed password in shared fields.
 * LoginTask then uses those fields to log in, stores the user and opens the songs screen.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.User;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.utils.ElementToValidate;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.FormValidate;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The tasks use the inherited progressDialog and prefs. Each task shows progressDialog in
 * onPreExecute and dismisses it in onPostExecute, so the dialog is on screen while any network
 * call runs.
 */
public class SignupActivity extends BaseActivity {
	// UI References
	private EditText txtFirstname;
	private EditText txtLastname;
	private EditText txtEmail;
	private EditText txtPassword;
	private EditText txtHeard;
	private EditText txtCountry;
	private EditText txtLanguage;
	LinearLayout llWheel;
	LinearLayout llWheelCountry;
	LinearLayout llWheelLanguage;
	LinearLayout llHeard;
	LinearLayout llCountry;
	LinearLayout llLanguage;
	ImageView btnHeard;
	ImageView btnCountry;
	ImageView btnLanguage;
	Button btnWheelCancel;
	Button btnWheelCancelCountry;
	Button btnWheelCancelLanguage;
	WheelView wheelHeard;
	WheelView wheelCountry;
	WheelView wheelLanguage;
	Button btnWheelDone;
	Button btnWheelDoneCountry;
	Button btnWheelDoneLangauge;

	/**
	 * These are the indexes of the last confirmed choice in each wheel. Done copies the wheel's
	 * current item here, and Cancel scrolls the wheel back to this index, so cancelling leaves
	 * both the field and the wheel as they were. Starting at 0 preselects the first entry.
	 */
	int selectedOption = 0;
	int selectedOptionCountry = 0;
	int selectedOptionLanguage = 0;
	// Values for email and password at the time of the login attempt.
	String email = "";
	String password = "";
	private SharedPreferences appPrefs;
	/**
	 * Each list's contents match its wheel's items position for position. Once a list is filled,
	 * its last element is the free-text choice, which every handler recognises by comparing with
	 * size() - 1.
	 */
	ArrayList<String> arrayHeards = new ArrayList<String>();
	ArrayList<String> arrayCountry = new ArrayList<String>();
	ArrayList<String> arrayLanguage = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		txtFirstname = (EditText) findViewById(R.id.txtFirstname);
		txtLastname = (EditText) findViewById(R.id.txtLastname);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtHeard = (EditText) findViewById(R.id.txtHeard);
		// The picker fields start disabled so they cannot be typed into. Their text is written by
		// the Done handlers unless the free-text entry is picked.
		txtHeard.setEnabled(false);
		btnHeard = (ImageView) findViewById(R.id.btnHeard);
		// The heard button stays off until GetHearOptionTask has a loaded list.
		// prepareAllCountries and prepareAllLanguages below switch the other two buttons on
		// straight away.
		btnHeard.setEnabled(false);
		btnCountry = (ImageView) findViewById(R.id.btnCountry);
		btnCountry.setEnabled(false);
		txtCountry = (EditText) findViewById(R.id.txtCountry);
		txtCountry.setEnabled(false);
		btnLanguage = (ImageView) findViewById(R.id.btnLanguage);
		btnLanguage.setEnabled(false);
		txtLanguage = (EditText) findViewById(R.id.txtLanguage);
		txtLanguage.setEnabled(false);
		llWheel = (LinearLayout) findViewById(R.id.llWheel);
		llWheelCountry = (LinearLayout) findViewById(R.id.llWheelCountry);
		llWheelLanguage = (LinearLayout) findViewById(R.id.llWheelLanguage);
		llHeard = (LinearLayout) findViewById(R.id.llHeard);
		llCountry = (LinearLayout) findViewById(R.id.llcountry);
		llLanguage = (LinearLayout) findViewById(R.id.lllanguage);
		wheelHeard = (WheelView) findViewById(R.id.wheelHeard);
		wheelCountry = (WheelView) findViewById(R.id.wheelHeardCountry);
		wheelLanguage = (WheelView) findViewById(R.id.wheelHeardLanguage);

		// All three wheel panels start hidden. The image buttons open them, and touching any other
		// field closes them through hideWheelView.
		llWheel.setVisibility(View.GONE);
		llWheelCountry.setVisibility(View.GONE);
		llWheelLanguage.setVisibility(View.GONE);

		// Heard options load in the background, so the heard wheel gets its adapter later, in
		// onPostExecute. The country and language wheels are filled synchronously here, before any
		// listener exists.
		new GetHearOptionTask().execute();
		prepareAllCountries();
		prepareAllLanguages();

		btnWheelDone = (Button) findViewById(R.id.btnWheelDone);
		btnWheelDoneCountry = (Button) findViewById(R.id.btnWheelDoneCountry);
		btnWheelDoneLangauge = (Button) findViewById(R.id.btnWheelDoneLanguage);
		btnWheelCancel = (Button) findViewById(R.id.btnWheelCancel);
		btnWheelCancelCountry = (Button) findViewById(R.id.btnWheelCancelCountry);
		btnWheelCancelLanguage = (Button) findViewById(R.id.btnWheelCancelLanguage);

		btnHeard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				showOptions();
			}
		});

		btnCountry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				showOptionsCountry();
			}
		});

		btnLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				showOptionsLanguage();
			}
		});

		txtHeard.setOnClickListener(new OnClickListener() {
			// A disabled view does not deliver clicks, so this runs only while the field is
			// enabled, which Done does for the free-text entry. On the last entry the field stays
			// editable and takes focus. Otherwise the field is disabled again and shows the stored
			// option text.
			@Override
			public void onClick(View v) {
				hideWheelView();

				// For example, if the server returns 3 options, arrayHeards holds 4 items and
				// index 3 is the appended free-text entry.
				if (selectedOption == (arrayHeards.size() - 1)) {

					txtHeard.setEnabled(true);
					txtHeard.requestFocus();
				} else {
					txtHeard.setEnabled(false);
					txtHeard.setClickable(true);
					txtHeard.setText(arrayHeards.get(selectedOption));
				}
			}
		});

		txtCountry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideWheelView();

				// This uses the same rule as the heard field. With the 14 built-in countries, only
				// index 13 ("Others") keeps the field editable.
				if (selectedOptionCountry == (arrayCountry.size() - 1)) {

					txtCountry.setEnabled(true);
					txtCountry.requestFocus();
				} else {
					txtCountry.setEnabled(false);
					txtCountry.setClickable(true);
					txtCountry.setText(arrayCountry.get(selectedOptionCountry));
				}
			}
		});

		txtLanguage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideWheelView();

				if (selectedOptionLanguage == (arrayLanguage.size() - 1)) {

					txtLanguage.setEnabled(true);
					txtLanguage.requestFocus();
				} else {
					txtLanguage.setEnabled(false);
					txtLanguage.setClickable(true);
					txtLanguage.setText(arrayLanguage.get(selectedOptionLanguage));
				}
			}
		});

		btnWheelDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done commits the wheel position. Choosing the last entry empties the field so
				// the user types their own value. Any other index writes that option's text into
				// the field.
				selectedOption = wheelHeard.getCurrentItem();
				llWheel.setVisibility(View.GONE);
				if (selectedOption == (arrayHeards.size() - 1)) {
					txtHeard.setEnabled(true);
					txtHeard.requestFocus();
					txtHeard.setText("");
				}

				else {
					// The enabled state is not changed on this branch. If free text was picked
					// earlier, the field stays enabled but now shows the chosen option.
					txtHeard.setClickable(true);
					txtHeard.setText(arrayHeards.get(selectedOption));
				}
			}
		});

		btnWheelDoneCountry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same commit logic runs for countries. Picking index 13 of 14 clears the
				// field for typing, and picking index 2, for example, writes "Malaysia".
				selectedOptionCountry = wheelCountry.getCurrentItem();
				llWheelCountry.setVisibility(View.GONE);
				if (selectedOptionCountry == (arrayCountry.size() - 1)) {
					txtCountry.setEnabled(true);
					txtCountry.requestFocus();
					txtCountry.setText("");
				}

				else {
					txtCountry.setClickable(true);
					txtCountry.setText(arrayCountry.get(selectedOptionCountry));
				}
			}
		});

		btnWheelDoneLangauge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same commit logic runs for languages. The list also has 14 entries, so index
				// 13 ("Others") is the free-text case.
				selectedOptionLanguage = wheelLanguage.getCurrentItem();
				llWheelLanguage.setVisibility(View.GONE);
				if (selectedOptionLanguage == (arrayLanguage.size() - 1)) {
					txtLanguage.setEnabled(true);
					txtLanguage.requestFocus();
					txtLanguage.setText("");
				}

				else {
					txtLanguage.setClickable(true);
					txtLanguage.setText(arrayLanguage.get(selectedOptionLanguage));
				}
			}
		});

		btnWheelCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the panel and scrolls the wheel back to the last committed index,
				// so the next time it opens it shows the confirmed choice.
				llWheel.setVisibility(View.GONE);
				wheelHeard.setCurrentItem(selectedOption);
			}
		});

		btnWheelCancelCountry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				llWheelCountry.setVisibility(View.GONE);
				wheelCountry.setCurrentItem(selectedOptionCountry);
			}
		});

		btnWheelCancelLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				llWheelLanguage.setVisibility(View.GONE);
				wheelLanguage.setCurrentItem(selectedOptionLanguage);
			}
		});

		txtFirstname.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the EditText still gets focus
				// and its cursor. The listener only closes any open wheel panel first.
				hideWheelView();
				return false;
			}
		});

		txtLastname.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideWheelView();
				return false;
			}
		});

		txtEmail.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideWheelView();
				return false;
			}
		});

		txtPassword.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideWheelView();
				return false;
			}
		});
	}

	/**
	 * This closes all three panels regardless of which one is open, so at most one stays visible
	 * after a field or a picker field is touched.
	 */
	private void hideWheelView() {
		llWheel.setVisibility(View.GONE);
		llWheelCountry.setVisibility(View.GONE);
		llWheelLanguage.setVisibility(View.GONE);
	}

	/**
	 * Fills the language list in a fixed order, copies it into a String array for
	 * ArrayWheelAdapter, and attaches the adapter. Because it appends without clearing, it expects
	 * to run once per activity instance.
	 */
	private void prepareAllLanguages() {
		arrayLanguage.add("Russian");
		arrayLanguage.add("Spanish");
		arrayLanguage.add("Malaysian");
		arrayLanguage.add("Filipino");
		arrayLanguage.add("Japanese");
		arrayLanguage.add("Korean");
		arrayLanguage.add("Chinese");
		arrayLanguage.add("Punjabi");
		arrayLanguage.add("Hindi");
		arrayLanguage.add("Portuguese");
		arrayLanguage.add("Korean");
		arrayLanguage.add("Vietnamese");
		arrayLanguage.add("English");
		// "Others" must stay last, because the Done and tap handlers treat index size() - 1 as the
		// free-text choice.
		arrayLanguage.add("Others");

		String[] strings = new String[arrayLanguage.size()];
		for (int i = 0; i < arrayLanguage.size(); i++) {
			strings[i] = arrayLanguage.get(i);
		}
		ArrayWheelAdapter<String> stringWheelAdapter = new ArrayWheelAdapter<String>(SignupActivity.this,
				strings);
		wheelLanguage.setViewAdapter(stringWheelAdapter);
		// selectedOptionLanguage is still 0 here, so the wheel opens on the first entry.
		wheelLanguage.setCurrentItem(selectedOptionLanguage);
		btnLanguage.setEnabled(true);
		btnLanguage.setEnabled(true);
	}

	/**
	 * Builds the country wheel the same way as the language one. The list has 14 entries, with
	 * "Others" last as the free-text choice.
	 */
	private void prepareAllCountries() {
		arrayCountry.add("USA");
		arrayCountry.add("Spain");
		arrayCountry.add("Malaysia");
		arrayCountry.add("UK");
		arrayCountry.add("Philippines");
		arrayCountry.add("Japan");
		arrayCountry.add("Korea");
		arrayCountry.add("China");
		arrayCountry.add("Russia");
		arrayCountry.add("Brazil");
		arrayCountry.add("Portugal");
		arrayCountry.add("India");
		arrayCountry.add("Vietnam");
		arrayCountry.add("Others");

		String[] strings = new String[arrayCountry.size()];
		for (int i = 0; i < arrayCountry.size(); i++) {
			strings[i] = arrayCountry.get(i);
		}
		ArrayWheelAdapter<String> stringWheelAdapter = new ArrayWheelAdapter<String>(SignupActivity.this,
				strings);
		wheelCountry.setViewAdapter(stringWheelAdapter);
		wheelCountry.setCurrentItem(selectedOptionCountry);
		// btnHeard is enabled by GetHearOptionTask once the options are loaded
		btnCountry.setEnabled(true);
	}

	/**
	 * Fetches the heard options over SOAP. doInBackground fills arrayHeards and sets the response
	 * p. onPostExecute, on the UI thread, either builds the wheel and enables its button, or shows
	 * the error message.
	 */
	private class GetHearOptionTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			try {
				p = Soap.apigetHearOption();
				// The list is cleared before filling. On success, the localized "other, please
				// specify" string is appended as the last item, which becomes the free-text index.
				arrayHeards.clear();
				if (!p.error) {
					arrayHeards.addAll((ArrayList<String>) p.o);
					arrayHeards.add(getString(R.string.other_please_specify));
				}
			} catch (Exception e) {
				// Any exception is turned into an error response carrying an ErrorMgmt with the
				// load_data_fail text. onPostExecute then reports it the same way as a server-side
				// error.
				ErrorMgmt errMgmt = new ErrorMgmt(getString(R.string.load_data_fail));
				errMgmt.SetForsedError(true);
				p = new ParsedResponse();
				p.error = true;
				p.o = errMgmt;
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (p != null) {
				if (!p.error) {
					String[] strings = new String[arrayHeards.size()];
					for (int i = 0; i < arrayHeards.size(); i++) {
						strings[i] = arrayHeards.get(i);
					}
					ArrayWheelAdapter<String> stringWheelAdapter = new ArrayWheelAdapter<String>(
							SignupActivity.this, strings);
					wheelHeard.setViewAdapter(stringWheelAdapter);
					// The committed index is applied after the adapter is set, so the wheel shows
					// the stored choice.
					wheelHeard.setCurrentItem(selectedOption);
					btnHeard.setEnabled(true);
				} else {
					// Server errors and the response built in the catch both carry an ErrorMgmt in
					// p.o. A null or blank message shows no toast. On this path the heard button
					// stays disabled.
					ErrorMgmt e = (ErrorMgmt) p.o;
					if (e.getErrorMessage() != null && !e.getErrorMessage().trim().equals("")) {
						Toast.makeText(SignupActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	private void showOptions() {
		llWheel.setVisibility(View.VISIBLE);
	}

	private void showOptionsCountry() {
		llWheelCountry.setVisibility(View.VISIBLE);
	}

	private void showOptionsLanguage() {
		llWheelLanguage.setVisibility(View.VISIBLE);
	}

	/**
	 * Taking a View lets this method be bound directly as a click handler. It hides the keyboard
	 * and then starts the sign-up in the background.
	 */
	public void signup(View v) {
		hideKeyboard(getCurrentFocus());
		new SignupTask().execute();
	}

	public void Back(View v) {
		hideKeyboard(getCurrentFocus());
		finish();
	}

	/**
	 * Registers for push messages, validates the form and calls the sign-up API. It leaves message
	 * and error for onPostExecute. Every early exit sets error to true with a user-facing message.
	 */
	private class SignupTask extends AsyncTask<Void, Void, Void> {
		private String message = "";
		private Boolean error = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			// Clearing these shared fields first means values from an earlier attempt are never
			// reused. They are filled again only once the push registration check passes.
			email = "";
			password = "";
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
			// Getting Registration ID Start
			checkNotNull(General.GCM_SENDER_ID, "SENDER_ID");
			GCMRegistrar.checkDevice(SignupActivity.this);
			GCMRegistrar.checkManifest(SignupActivity.this);
			// The stored registration id is read first. An empty string means the device is not
			// yet registered, so register is called and the id is awaited below.
			General.GCM_REGISTER_ID = GCMRegistrar.getRegistrationId(SignupActivity.this);
			Log.d("GCM_REGISTER_ID", General.GCM_REGISTER_ID);
			if (General.GCM_REGISTER_ID.equals("")) {
				GCMRegistrar.register(SignupActivity.this, General.GCM_SENDER_ID);
			} else {
				Log.d("GCM_REGISTER_ID", "Already registered");
			}

			// Getting Registation ID End

				// Wait up to about a minute for the registration ID to arrive
				int counter = 0;
				// The shared id is polled once a second. counter goes 1, 2, and so on after each
				// sleep and breaks when it exceeds 60, so the wait lasts about 61 seconds if no id
				// arrives.
				while (General.GCM_REGISTER_ID == null || General.GCM_REGISTER_ID.equals("")) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					counter++;
					if (counter > 60) {
						break;
					}
				}
				// If the id is still empty after waiting, sign-up stops with the push-notification
				// registration error.
				if (General.GCM_REGISTER_ID.equals("")) {
					error = true;
					message = getResources().getString(R.string.error_regi_push_noti);
					return null;
				}
				String firstname = txtFirstname.getText().toString();
				String lastname = txtLastname.getText().toString();
				email = txtEmail.getText().toString();
				// The password is passed through General.EncryptToSHA1, and only that result is
				// kept. Both the sign-up call and LoginTask send this value.
				password = General.EncryptToSHA1(txtPassword.getText().toString());
				// Each element pairs a field with the message FormValidate reports for it,
				// covering the four text fields and the three picker fields.
				ArrayList<ElementToValidate> arrElemToValidate = new ArrayList<ElementToValidate>();
				ElementToValidate<EditText> elem = new ElementToValidate<EditText>(txtFirstname,
						EditText.class, getResources().getString(R.string.first_name_error));
				arrElemToValidate.add(elem);
				ElementToValidate<EditText> elem1 = new ElementToValidate<EditText>(txtLastname,
						EditText.class, getResources().getString(R.string.last_name_error));
				arrElemToValidate.add(elem1);
				ElementToValidate<EditText> elem2 = new ElementToValidate<EditText>(txtEmail,
						EditText.class, getResources().getString(R.string.email_error));
				arrElemToValidate.add(elem2);
				ElementToValidate<EditText> elem3 = new ElementToValidate<EditText>(txtPassword,
						EditText.class, getResources().getString(R.string.password_error));
				arrElemToValidate.add(elem3);
				ElementToValidate<EditText> elem4 = new ElementToValidate<EditText>(txtHeard,
						EditText.class, getResources().getString(R.string.heard_from_error));
				arrElemToValidate.add(elem4);
				ElementToValidate<EditText> elem5 = new ElementToValidate<EditText>(txtCountry,
						EditText.class, getResources().getString(R.string.country_error));
				arrElemToValidate.add(elem5);
				ElementToValidate<EditText> elem6 = new ElementToValidate<EditText>(txtLanguage,
						EditText.class, getResources().getString(R.string.language_error));
				arrElemToValidate.add(elem6);
				FormValidate frmValidate = new FormValidate(arrElemToValidate);

				// A true result from validate is treated as a failure here, and the validator's
				// own message is shown.
				if (frmValidate.validate()) {
					message = frmValidate.getErrorMessage();
					error = true;
					return null;
				}

				// The email must fully match Android's EMAIL_ADDRESS pattern. This is checked only
				// after every field has passed FormValidate.
				if (isEmailValid(email)) {
					// The picker values are trimmed before sending. The empty string and false
					// arguments are passed as given, and the push id obtained above goes last.
					ParsedResponse p = Soap.apiSignUp(firstname, lastname, email, password, "", false,
							txtHeard.getText().toString().trim(), txtCountry.getText().toString().trim(),
							txtLanguage.getText().toString().trim(), General.GCM_REGISTER_ID);
					if (!p.error) {
						// On success, p.o holds the server's message string, which becomes the
						// text of the success dialog.
						message = (String) p.o;
						error = false;
					} else {
						ErrorMgmt e = (ErrorMgmt) p.o;
						message = e.getErrorMessage();
						error = true;
					}
				} else {
					message = getString(R.string.email_validation_error);
					error = true;
					return null;
				}
			}

			catch (Exception e) {
				HandleException.catchException(e, true);
				message = getString(R.string.load_data_fail);
				error = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (error) {
				new AlertDialog.Builder(SignupActivity.this).setMessage(message)
						.setPositiveButton(getString(R.string.ok), null).show();
			} else {
				// The success dialog is made non-cancelable, so only its OK button closes it. That
				// button is the only place LoginTask is started.
				new AlertDialog.Builder(SignupActivity.this).setMessage(message)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new LoginTask().execute();
							}
						}).show().setCancelable(false);
			}
		}
	}

	/**
	 * Uses full-string matching, so text with anything extra around a valid address is rejected.
	 */
	boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * getCurrentFocus can return null, and instanceof is false for null, so nothing happens unless
	 * an EditText has focus.
	 */
	private void hideKeyboard(View view) {
		if (view instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Logs in with the email and hashed password left by SignupTask. On success it stores the user
	 * in prefs, clears the "appPreferences" file and moves cart songs to the new user id before
	 * onPostExecute opens the songs screen.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private User u;
		private String message = "";
		private Boolean error = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// If either shared value is empty, no call is made and error stays false, so
				// onPostExecute takes the success path.
				if (!email.equals("") && !password.equals("")) {
					try {
						ParsedResponse p = Soap.apiLogin(email, password, General.GCM_REGISTER_ID);
						if (!p.error) {
							u = (User) p.o;
							// All user fields, the login flag and the cleared social-login flags
							// are written in one editor and saved with a single commit.
							Editor e = prefs.edit();
							e.putInt(General.PREFS_id, u.id);
							e.putString(General.PREFS_activationLink, u.activationLink);
							e.putString(General.PREFS_active, u.active);
							e.putString(General.PREFS_email, u.email);
							e.putString(General.PREFS_firstName, u.firstName);
							e.putString(General.PREFS_key, u.key);
							e.putString(General.PREFS_lastName, u.lastName);
							e.putString(General.PREFS_role, u.role);
							e.putString(General.PREFS_username, u.username);
							e.putBoolean(General.PREFS_login, true);
							e.putBoolean(General.PREFS_subscribed, u.subscribed);
							e.putString(General.PREFS_FB_UID, u.vFb_Id);
							e.putString("sing2learn_twitter_uid", u.vTwitter_Id);
							e.putBoolean(General.PREFS_FB_Login, false);
							e.putBoolean("sing2learn_isTwitterLogedIn", false);
							e.putBoolean(General.PREFS_written_oral_purchase, u.isOralPurchase);

							e.commit();

							// The whole "appPreferences" file is emptied, separately from prefs.
							appPrefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
							Editor appPrefsEditor = appPrefs.edit();
							// delete all values
							appPrefsEditor.clear();
							appPrefsEditor.commit();
							// intialise cart handler
							CartHandler cartHandler = new CartHandler(SignupActivity.this);

							// get cart items
							ArrayList<Song> cart = cartHandler.getCartItems(-1);

							// change user ids for all songs in cart
							for (Song s : cart) {
								// This runs after the commit above, so getInt reads the new user's
								// id. The -1 default applies only if the id was never stored. The
								// cart items themselves are fetched with the argument -1.
								cartHandler.updateUserId(s.id, prefs.getInt(General.PREFS_id, -1));
							}
							error = false;
						} else {
							ErrorMgmt e = (ErrorMgmt) p.o;
							message = e.getErrorMessage();
							error = true;
						}

					} catch (Exception e) {
						HandleException.catchException(e, true);
						message = getString(R.string.load_data_fail);
						error = true;
					}
				}
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// On failure, the OK button closes the whole sign-up screen, not just the dialog.
			if (error) {
				new AlertDialog.Builder(SignupActivity.this).setMessage(message)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SignupActivity.this.finish();
							}
						}).show();
			} else {
				// Sends a broadcast with this action and a text/plain type before the songs screen
				// opens.
				Intent kill = new Intent("tohell.killme");
				kill.setType("text/plain");
				sendBroadcast(kill);
				Intent intent = new Intent(SignupActivity.this, SongsActivity.class);
				// CLEAR_TOP together with NEW_TASK starts the songs screen with the listed extras
				// as given.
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
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and is then still passed to the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}
}
