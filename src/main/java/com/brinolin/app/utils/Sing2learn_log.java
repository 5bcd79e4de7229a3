package com.brinolin.app.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Debug log: appends each entry, with its time, to sing2learn/sing2learn_log.txt on the external
 * storage.
 */
public class Sing2learn_log {

	private static final String TAG = "Sing2learn_log";
	public static String LogFile = Environment.getExternalStorageDirectory() + "/sing2learn/sing2learn_log.txt";

	public static void writeToLog(String text) {
		write(text, null);
	}

	public static void writeToLog(Exception e) {
		write(String.valueOf(e), e);
	}

	private static synchronized void write(String text, Exception e) {
		PrintWriter out = null;
		try {
			File f = new File(LogFile);
			f.getParentFile().mkdirs();
			out = new PrintWriter(new FileWriter(f, true));
			out.println(new Date() + " " + text);
			if (e != null)
				e.printStackTrace(out);
		} catch (Exception ex) {
			Log.e(TAG, "log not written: " + ex.getMessage());
		} finally {
			if (out != null)
				out.close();
		}
	}
}
