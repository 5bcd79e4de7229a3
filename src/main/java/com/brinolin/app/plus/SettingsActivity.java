/*
 * Backs the More tab: button handlers that open other screens, a login gate for requests, and
 * logout. onCreate shows the saved app language and picks which buttons to show from the login
 * flag: login for a guest, profile and logout for a user. A language change comes back through
 * onActivityResult and recreates the screen. Logout clears the user's preferences, broadcasts the
 * kill intent and restarts at LandingActivity.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinolin.app.utils.General;
import com.brinolin.app.view.Footer_New;

/**
 * The More tab: profile, app language, referral, requests, FAQ, song meanings, and log in or
 * log out.
 */
public class SettingsActivity extends BaseActivity {

	private static final int SELECT_LANGUAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabMore;
		setContentView(R.layout.settings);

		((TextView) findViewById(R.id.txtSelectLanguage)).setText(prefs.getString(General.PREFS_CURRENT_LANGUAGE, "English"));

		// A guest can log in; a user can edit the profile and log out.
		boolean login = prefs.getBoolean(General.PREFS_login, false);
		// Computed once in onCreate, so these buttons reflect the login state from when the screen
		// was created.
		findViewById(R.id.btnLogin).setVisibility(login ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnEditProfile).setVisibility(login ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnLogout).setVisibility(login ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume because other tab screens change the same static field while this
		// one is in the back stack.
		Footer_New.selectedResourceId = R.id.tabMore;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The language screen has saved the new locale: build the texts again in it.
		if (requestCode == SELECT_LANGUAGE && resultCode == RESULT_OK) {
			// recreate runs onCreate again, which also rereads the language name and the login
			// buttons.
			recreate();
		}
	}

	public void editProfile(View v) {
		startActivity(new Intent(SettingsActivity.this, EditProfileActivity.class));
	}

	public void selectLanguage(View v) {
		startActivityForResult(new Intent(SettingsActivity.this, LanguageActivity.class), SELECT_LANGUAGE);
	}

	public void referFriend(View v) {
		startActivity(new Intent(SettingsActivity.this, ReferFriendActivity.class));
	}

	public void requestSong(View v) {
		// Requests need a logged-in user; a guest gets showLoginDialog with the matching message.
		if (prefs.getBoolean(General.PREFS_login, false)) {
			startActivity(new Intent(SettingsActivity.this, RequestSongActivity.class));
		} else {
			showLoginDialog(getString(R.string.request_song_login_error));
		}
	}

	public void requestLanguage(View v) {
		if (prefs.getBoolean(General.PREFS_login, false)) {
			startActivity(new Intent(SettingsActivity.this, RequestLanguageActivity.class));
		} else {
			showLoginDialog(getString(R.string.request_language_login_error));
		}
	}

	public void faq(View v) {
		startActivity(new Intent(SettingsActivity.this, FaqActivity.class));
	}

	public void songMeanings(View v) {
		startActivity(new Intent(SettingsActivity.this, SongMeaningsActivity.class));
	}

	public void login(View v) {
		Intent intent = new Intent(SettingsActivity.this, LoginSelectActivity.class);
		// CLEAR_TOP reuses an existing LoginSelectActivity in the task and closes the screens
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void logout(View v) {
		AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
		alertDialog.setMessage(getString(R.string.logout_alert));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// the user's keys, as LoginActivity and EditProfileActivity write them
				SharedPreferences.Editor e = prefs.edit();
				// commit writes the removals synchronously, before the broadcast and the landing
				// screen, so anything started afterwards reads the logged-out state. The purchase
				// flag is removed too, so a later user starts without it.
				e.remove(General.PREFS_id);
				e.remove(General.PREFS_activationLink);
				e.remove(General.PREFS_active);
				e.remove(General.PREFS_email);
				e.remove(General.PREFS_firstName);
				e.remove(General.PREFS_key);
				e.remove(General.PREFS_lastName);
				e.remove(General.PREFS_role);
				e.remove(General.PREFS_username);
				e.remove(General.PREFS_login);
				e.remove(General.PREFS_subscribed);
				e.remove(General.PREFS_FB_UID);
				e.remove("sing2learn_twitter_uid");
				e.remove(General.PREFS_FB_Login);
				e.remove("sing2learn_isTwitterLogedIn");
				e.remove(General.PREFS_written_oral_purchase);
				e.remove(General.PREFS_Country);
				e.remove(General.PREFS_Language);
				e.commit();

				//kill all activities on BroadCast package
				Intent kill = new Intent("tohell.killme");
				// Receivers must match both the action and the text/plain type.
				kill.setType("text/plain");
				sendBroadcast(kill);

				Intent intent = new Intent(SettingsActivity.this, LandingActivity.class);
				// NEW_TASK with CLEAR_TOP clears anything above an existing landing screen once
				// the broadcast has closed the other screens, and finish closes this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	public void Back(View v) {
		finish();
	}

	private void showLoginDialog(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK closes Settings as it opens the login chooser with CLEAR_TOP; Cancel leaves
				// the user here.
				Intent intent = new Intent(SettingsActivity.this, LoginSelectActivity.class);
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
