// Stand-in for the TestFlight SDK (com.testflightapp.lib.TestFlight): its remote logs and checkpoints go to android.util.Log.
package com.testflightapp.lib;

import android.util.Log;

public class TestFlight {
	private static final String TAG = "TestFlight";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void passCheckpoint(String checkpoint) {
		Log.i(TAG, "checkpoint: " + checkpoint);
	}
}
