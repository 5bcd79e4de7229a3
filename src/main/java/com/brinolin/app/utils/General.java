package com.brinolin.app.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.security.MessageDigest;

/**
 * App-wide settings, folders, preference keys and small helpers.
 */
public class General {

	public static Context AppContext;
	public static Activity AppActivity;

	// push notifications
	public static volatile String GCM_REGISTER_ID = "";
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String PUSH_MESSAGE = "";
	public static boolean isMessageReceived = false;

	// subscription prices, sent to the server with the subscription
	public static double MONTHLY_SUBSCRIPTION_PRICE = 4.99;
	public static double YEARLY_SUBSCRIPTION_PRICE = 49.99;

	// a preview stops after this many milliseconds
	public static long free_play_time = 30000;
	// number of high scores fetched
	public static int scoreLimit = 10;

	// folders
	public static String MediaPath = Environment.getExternalStorageDirectory() + "/sing2learn/media";
	public static String TempImagePath = Environment.getExternalStorageDirectory() + "/sing2learn/temp";
	public static String LyricsPath = Environment.getExternalStorageDirectory() + "/sing2learn/lyrics";
	public static String NoVocalAudioFileName = "novokal.mp3";
	public static String NoVocalAudio = TempImagePath + "/" + NoVocalAudioFileName;

	// server folder of songs, lyrics and images; names are appended to it
	public static String ServerUploadDirPath = "http://api.example/uploads/";

	// fonts in assets
	public static final String FONT_HINDI = "fonts/hindi.ttf";
	public static final String FONT_GUJARATI = "fonts/gujarati.ttf";
	public static final String FONT_PUNJABI = "fonts/punjabi.ttf";
	public static final String FONT_Boopee = "fonts/boopee.ttf";

	// preference keys
	public static final String PREFS_id = "sing2learn_id";
	public static final String PREFS_login = "sing2learn_login";
	public static final String PREFS_subscribed = "sing2learn_subscribed";
	public static final String PREFS_remember_password = "sing2learn_remember_password";
	public static final String PREFS_FB_Login = "sing2learn_fb_login";
	public static final String PREFS_written_oral_purchase = "sing2learn_written_oral_purchase";
	public static final String PREFS_email = "sing2learn_email";
	public static final String PREFS_user_password = "sing2learn_user_password";
	public static final String PREFS_firstName = "sing2learn_firstName";
	public static final String PREFS_lastName = "sing2learn_lastName";
	public static final String PREFS_username = "sing2learn_username";
	public static final String PREFS_role = "sing2learn_role";
	public static final String PREFS_key = "sing2learn_key";
	public static final String PREFS_active = "sing2learn_active";
	public static final String PREFS_activationLink = "sing2learn_activationLink";
	public static final String PREFS_FB_UID = "sing2learn_fb_uid";
	public static final String PREFS_Country = "sing2learn_country";
	public static final String PREFS_Language = "sing2learn_language";
	public static final String PREFS_CURRENT_LANGUAGE = "sing2learn_current_language";
	public static final String PREFS_CURRENT_LANGUAGE_CODE = "sing2learn_current_language_code";

	// the app screen in the foreground, null when none is
	private static String visibleScreen = null;

	public static boolean isOnline(Context context) {
		ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conman.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Time of the lyrics XML to milliseconds: "HH:mm:ss.SSS", "mm:ss.SSS" or plain milliseconds.
	 * Bad input gives 0.
	 */
	public static Long DateToLong(String date) {
		try {
			String[] parts = date.trim().split(":");
			if (parts.length == 1)
				return Long.parseLong(parts[0]);
			if (parts.length > 3)
				return 0L;
			long minutes = 0;
			for (int i = 0; i < parts.length - 1; i++) {
				minutes = minutes * 60 + Long.parseLong(parts[i]);
			}
			return minutes * 60000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
		} catch (Exception e) {
			return 0L;
		}
	}

	public static String EncryptToMD5(String text) {
		return encrypt("MD5", text);
	}

	public static String EncryptToSHA1(String text) {
		return encrypt("SHA-1", text);
	}

	private static String encrypt(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			HandleException.catchException(e, true);
			return "";
		}
	}

	/**
	 * Screens call this from onResume (true) and onPause (false).
	 */
	public static void setAppVisible(Context context, String screen, boolean visible) {
		if (visible) {
			visibleScreen = screen;
		} else if (screen.equals(visibleScreen)) {
			visibleScreen = null;
		}
	}

	/**
	 * Whether any app screen is in the foreground; the caller's name does not matter.
	 */
	public static boolean getAppVisible(Context context, String caller) {
		return visibleScreen != null;
	}
}
