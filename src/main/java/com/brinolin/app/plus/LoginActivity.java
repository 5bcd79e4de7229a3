/*
 * Signs the user in with email and password. checkData validates the fields on the UI thread.
 * LoginTask then registers the device for GCM push messages, waits for a registration id, and
 * sends the email, the SHA-1 hashed password and that id to Soap.apiLogin, storing the returned
 * user in prefs. A separate "appPreferences" file holds the remember-me email and password, which
 * onCreate reads back. On success any pre-login cart items move to the user, a broadcast goes out
 * and SongsActivity opens; on any failure a dialog shows the message.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.User;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {

	private EditText txtEmail, txtPassword;
	/**
	 * Kept apart from prefs, which LoginTask fills with the account data. This file stores only
	 * the remember-me fields, so clearing it leaves the session intact.
	 */
	private SharedPreferences appPrefs;
	private CheckBox checkRemember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		checkRemember = (CheckBox) findViewById(R.id.checkRememberMe);
		
		// The fields are filled only when an earlier successful login saved the remember flag with
		// the box checked.
		appPrefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
		boolean bln = appPrefs.getBoolean(General.PREFS_remember_password, false);
		if(bln){
			txtEmail.setText(appPrefs.getString(General.PREFS_email, ""));
			txtPassword.setText(appPrefs.getString(General.PREFS_user_password, ""));
			checkRemember.setChecked(true);
		}
		
	}

	public void login(View v) {
		if (checkData()) {
			new LoginTask().execute();
		}
	}

	public void Back(View v) {
		hideKeyboard(getCurrentFocus());
		finish();
	}

	public void forgotPassword(View v) {
		hideKeyboard(getCurrentFocus());
		Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
		startActivity(intent);
	}

	public void signUp(View v) {
		hideKeyboard(getCurrentFocus());
		Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
		startActivity(intent);
	}

	/* This method used to hide softkeyboard */
	private void hideKeyboard(View currentFocusView) {
		if (currentFocusView instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
		}
	}

	private boolean checkData() {
		boolean isValid = false;

		// Input is trimmed before the length test, so "   " counts as empty. Email is checked
		// first, and only one dialog is shown per attempt.
		if (txtEmail.getText().toString().trim().length() < 1) {
			txtEmail.setFocusableInTouchMode(true);
			txtEmail.requestFocus();
			new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.email_error))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (txtPassword.getText().toString().trim().length() < 1) {
			txtPassword.setFocusableInTouchMode(true);
			txtPassword.requestFocus();
			new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.password_error))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

		} else {
			isValid = true;
			hideKeyboard(getCurrentFocus());
		}

		return isValid;
	}

	private class LoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Both fields are written on the background thread and read in onPostExecute, where error
		 * chooses between the message dialog and moving on.
		 */
		private String message = "";
		private Boolean error = false;
		private User u;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
			checkNotNull(General.GCM_SENDER_ID, "SENDER_ID");
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(LoginActivity.this);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(LoginActivity.this);

			// An empty id means this device has no registration yet, so registration is started.
			General.GCM_REGISTER_ID = GCMRegistrar.getRegistrationId(LoginActivity.this);
			Log.d("GCM_REGISTER_ID", General.GCM_REGISTER_ID);
			if (General.GCM_REGISTER_ID.equals("")) {
				GCMRegistrar.register(LoginActivity.this, General.GCM_SENDER_ID);
			} else {
				Log.d("GCM_REGISTER_ID", "Already registered");
			}

				int i = 0;
				// The loop never sets the id itself. It polls the static field once a second and
				// ends early only when another thread fills it; otherwise it stops when the
				// counter passes 60.
				while (General.GCM_REGISTER_ID == null || General.GCM_REGISTER_ID.equals("")) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					i++;
					if (i > 60)
						break; // Maximum 60 seconds
				}

				if (General.GCM_REGISTER_ID.equals("")) {
					error = true;
					message = getResources().getString(R.string.error_regi_push_noti);
					return null;
				}

				String email = txtEmail.getText().toString();
				// The password is trimmed and hashed before sending, while the email goes as
				// typed. The remember-me copy below keeps the trimmed plain text.
				String password = General.EncryptToSHA1(txtPassword.getText().toString().trim());
				ParsedResponse p = Soap.apiLogin(email, password, General.GCM_REGISTER_ID);

				if (p.error) {
					// On an error response p.o holds an ErrorMgmt whose message is shown; on
					// success it holds the User.
					ErrorMgmt e = (ErrorMgmt) p.o;
					message = e.getErrorMessage();
					error = true;
					return null;
				}
				u = (User) p.o;
				SharedPreferences.Editor e = prefs.edit();
				e.putInt(General.PREFS_id, u.id);
				e.putString(General.PREFS_activationLink, u.activationLink);
				e.putString(General.PREFS_active, u.active);
				e.putString(General.PREFS_email, u.email);
				e.putString(General.PREFS_firstName, u.firstName);
				e.putString(General.PREFS_key, u.key);
				e.putString(General.PREFS_lastName, u.lastName);
				e.putString(General.PREFS_role, u.role);
				e.putString(General.PREFS_username, u.username);
				// Email login resets the Facebook and Twitter login flags, so this session counts
				// as a plain account login.
				e.putBoolean(General.PREFS_login, true);
				e.putBoolean(General.PREFS_subscribed, u.subscribed);
				e.putString(General.PREFS_FB_UID, u.vFb_Id);
				e.putString("sing2learn_twitter_uid", u.vTwitter_Id);
				e.putBoolean(General.PREFS_FB_Login, false);
				e.putBoolean("sing2learn_isTwitterLogedIn", false);
				e.putBoolean(General.PREFS_written_oral_purchase, u.isOralPurchase);
				e.commit();

				e = appPrefs.edit();
				// Unchecking the box clears the whole appPreferences file, so a later visit shows
				// empty fields.
				if (checkRemember.isChecked()) {
					e.putString(General.PREFS_email, email);
					e.putString(General.PREFS_user_password, txtPassword.getText().toString().trim());
					e.putBoolean(General.PREFS_remember_password, true);
					e.commit();
				} else {
					e.clear();
					e.commit();
				}

				// getting songs from cart table and update userid that was
				// added before login
				CartHandler cartHandler = new CartHandler(LoginActivity.this);
				// -1 is also the fallback used when no user id is stored. Cart rows kept under it
				// are reassigned to the id just saved above.
				ArrayList<Song> cart = cartHandler.getCartItems(-1);
				for (Song s : cart) {
					cartHandler.updateUserId(s.id, prefs.getInt(General.PREFS_id, -1));
				}

				return null;
			} catch (Exception e) {
				// Any exception, including failing GCM device or manifest checks, ends with the
				// generic login-problem message.
				message = getString(R.string.login_problem);
				error = true;
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			progressDialog.dismiss();
			if (error) {
				new AlertDialog.Builder(LoginActivity.this).setMessage(message)
						.setPositiveButton(getString(R.string.ok), null).show();
			} else {
				// The fields are cleared only on success; on failure the typed values stay for
				// another try.
				txtEmail.setText("");
				txtPassword.setText("");
				
				//kill all activities on BroadCast package
				Intent kill = new Intent("tohell.killme");
				kill.setType("text/plain");
				// sendBroadcast returns without waiting for receivers, so the songs screen starts
				// while they handle it.
				sendBroadcast(kill);
				
				Intent intent = new Intent(LoginActivity.this, SongsActivity.class);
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
}
