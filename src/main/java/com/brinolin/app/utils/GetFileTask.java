/*
 * Downloads a URL to a file in the temp folder on a background thread, then hands the local path,
 * or null on failure, to the listener on the UI thread.
 */
package com.brinolin.app.utils;

import android.os.AsyncTask;

import com.brinolin.app.classes.FileDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads params[0] into TempImagePath under the name params[1], then gives the listener the
 * local path, or null when the download failed.
 */
public class GetFileTask extends AsyncTask<String, Void, String> {

	private FileDownloadListener listener;

	public GetFileTask(FileDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		File dir = new File(General.TempImagePath);
		// Creates the temp folder and its parents on first use; a file of the same name is
		// overwritten.
		if (!dir.exists())
			dir.mkdirs();
		File f = new File(dir, params[1]);
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new URL(params[0]).openStream();
			output = new FileOutputStream(f);
			byte[] data = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			HandleException.catchException(e, true);
			// A failed download deletes the partly written file before null is returned.
			f.delete();
			return null;
		} finally {
			// Errors while closing are only logged and do not change the result already returned.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		listener.onFileDownload(result);
	}
}
