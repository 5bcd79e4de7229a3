package com.brinolin.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brinolin.app.plus.R;

import java.util.Locale;

/**
 * Helpers for the players and screens: time labels, seek bar positions, dialogs, keyboard.
 */
public class Util {

	// launches counted by SplashActivity before the rate-app prompt shows
	public static int RATE_AFTER_LAUNCHES = 5;

	public static void DisplayConnectionErrorDialog(Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.error_no_internet_connection_title));
		alertDialog.setMessage(context.getString(R.string.error_no_internet_connection_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * Milliseconds to a label such as "3:07" or, from one hour on, "1:03:07".
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / 3600000;
		long minutes = (milliseconds % 3600000) / 60000;
		long seconds = (milliseconds % 60000) / 1000;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * Position as a percentage (0-100) of the total, for a seek bar with max 100.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0)
			return 0;
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * Seek bar percentage back to a position in milliseconds.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		return (int) ((long) progress * totalDuration / 100);
	}

	/**
	 * Makes the explanation text readable by Html.fromHtml: styled spans become font tags and
	 * non-breaking spaces plain ones.
	 */
	public static String formatHtmlText(String text) {
		if (text == null)
			return "";
		return text.replaceAll("(?i)<span[^>]*color\\s*:\\s*([#\\w]+)[^>]*>", "<font color=\"$1\">")
				.replaceAll("(?i)<span[^>]*>", "<font>")
				.replaceAll("(?i)</span>", "</font>")
				.replaceAll("(?i)&nbsp;", " ");
	}

	public static void hideKeyboard(Context context, View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isOnline(Context context) {
		return General.isOnline(context);
	}

	/**
	 * True once the launches counted in "app_launch" reach RATE_AFTER_LAUNCHES, until the user
	 * rates or declines ("app_rate" false).
	 */
	public static boolean showRateApp(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("app_rate", true) && prefs.getInt("app_launch", 0) >= RATE_AFTER_LAUNCHES;
	}

	/**
	 * Rate now opens the store page, later counts the launches again from zero, never stops asking.
	 */
	public static AlertDialog RateApp(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.rate_title));
		alertDialog.setMessage(context.getString(R.string.rate_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.rate_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("app_rate", false).commit();
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(context.getString(R.string.rate_uri, context.getPackageName()))));
						} catch (Exception e) {
							HandleException.catchException(e, true);
						}
						dialog.dismiss();
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.rate_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt("app_launch", 0).commit();
						dialog.dismiss();
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.rate_never),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("app_rate", false).commit();
						dialog.dismiss();
					}
				});
		return alertDialog;
	}
}
