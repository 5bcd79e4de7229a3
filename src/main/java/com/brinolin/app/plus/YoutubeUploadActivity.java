/*
 * Lets the user add a comment to a recorded video and upload it. The upload button starts
 * UploadTask, which reads the comment and shows the progress dialog on the UI thread, then in the
 * background streams the file to the host and saves the returned video id on the server. Its error
 * and message fields carry the outcome to onPostExecute, which shows either an error dialog or a
 * success toast that closes the screen.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Uploads a recorded video (extras VIDEO_TITLE, DATE_TAKEN, VIDEO_PATH) to the video host, then
 * records it on the server with apiSaveVideo so that it shows in the video showcase.
 */
public class YoutubeUploadActivity extends BaseActivity {

	// The video host's upload address: the title goes in the query, the file as the raw body,
	// and the host answers 201 with {"id":"<video id>"}.
	public static String UploadURL = "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads";

	/**
	 * Set once in onCreate from the intent extras and read by the background upload.
	 */
	private String title, videoPath;
	private EditText txtComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Marks the community tab in the shared footer; onResume sets it again whenever the screen
		// comes back.
		Footer_New.selectedResourceId = R.id.tabCommunity;
		setContentView(R.layout.yt_upload);

		title = getIntent().getStringExtra("VIDEO_TITLE");
		videoPath = getIntent().getStringExtra("VIDEO_PATH");
		((TextView) findViewById(R.id.txtTitle)).setText(title);
		((TextView) findViewById(R.id.txtSongDate)).setText(getIntent().getStringExtra("DATE_TAKEN"));
		txtComment = (EditText) findViewById(R.id.txtComment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCommunity;
	}

	/**
	 * Button handler from the layout; a new task is made on each tap because an AsyncTask can be
	 * executed only once.
	 */
	public void upload(View v) {
		new UploadTask().execute();
	}

	public void Back(View v) {
		finish();
	}

	private class UploadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
		 * the UI thread.
		 */
		boolean error = false;
		String message = "";
		String comment;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The comment is read here on the UI thread, before the background step starts.
			comment = txtComment.getText().toString().trim();
			progressDialog.setMessage(getString(R.string.uploading_dialog));
			// The dialog cannot be dismissed with back while the upload runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				File file = new File(videoPath);
				// The title is URL-encoded into the query, e.g. "My song" becomes title=My+song.
				HttpURLConnection conn = (HttpURLConnection) new URL(UploadURL + "?title=" + URLEncoder.encode(title, "UTF-8")).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				// Fixed-length mode sends the file size as Content-Length and streams the body
				// without holding it in memory, so exactly that many bytes must be written.
				conn.setFixedLengthStreamingMode((int) file.length());
				OutputStream out = conn.getOutputStream();
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} catch (Exception e) {
					// On a read or write failure the connection is dropped before the exception
					// reaches the outer catch, which sets the error message.
					conn.disconnect();
					throw e;
				} finally {
					if (in != null) in.close();
					// Closing out ends the request body; the response code is read only after
					// this.
					out.close();
				}

				// Any status other than 201 Created gives the generic upload error, and the body
				// is not read.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
					conn.disconnect();
					error = true;
					message = getString(R.string.error_upload_recordings);
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				conn.disconnect();
				// A reply that is not JSON or has no id throws, and the outer catch reports it as
				// an upload error.
				String videoId = new JSONObject(sb.toString()).getString("id");

				// Saves the video under the logged-in user's id (0 if the preference is unset)
				// with the comment; when the call fails, the ErrorMgmt in p.o gives the message
				// shown.
				ParsedResponse p = Soap.apiSaveVideo(title, videoId, prefs.getInt(General.PREFS_id, 0), comment);
				if (p.error) {
					error = true;
					message = ((ErrorMgmt) p.o).getErrorMessage();
				}
			} catch (Exception e) {
				error = true;
				message = getString(R.string.error_upload_recordings);
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) progressDialog.dismiss();

			// On error the screen stays open so the user can try again; on success it closes.
			if (error) {
				new AlertDialog.Builder(YoutubeUploadActivity.this).setMessage(message)
						.setPositiveButton(getString(R.string.ok), null).show();
			} else {
				Toast.makeText(YoutubeUploadActivity.this, getString(R.string.youtube_video_upload_success), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
