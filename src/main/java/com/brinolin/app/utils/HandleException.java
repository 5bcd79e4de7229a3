package com.brinolin.app.utils;

import android.util.Log;

/**
 * Where caught exceptions go. It may run on any thread, so it never touches the UI.
 */
public class HandleException {

	private static final String TAG = "HandleException";

	public static void catchException(Exception e, boolean writeToLog) {
		Log.e(TAG, "" + e.getMessage(), e);
		if (writeToLog)
			Sing2learn_log.writeToLog(e);
	}
}
