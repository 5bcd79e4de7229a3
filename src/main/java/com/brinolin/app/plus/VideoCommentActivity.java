/*
 * Shows the comments on one video and lets the user post a new one. onCreate reads the video id,
 * title and image from the intent, fills the header and starts GetCommentsTask, which replaces the
 * list and scrolls to the last entry. The submit button is enabled only while the text box holds
 * non-blank text. It runs PostCommentTask, which on success clears the box and chains a new
 * GetCommentsTask so the list is reloaded. Both tasks share videoId and the activity's progress
 * dialog.
 */
package com.brinolin.app.plus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.VideoCommentAdapter;
import com.brinolin.app.classes.VideoComment;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.GetImageTask;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class VideoCommentActivity extends BaseActivity {
	private ArrayList<VideoComment> comments = new ArrayList<VideoComment>();
	private ListView listComments;
	private VideoCommentAdapter vAdapter;
	private EditText txtComment;
	/**
	 * Is -1 when the intent has no videoId; the value goes unchanged to both service calls.
	 */
	private int videoId;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Footer_New.selectedResourceId = R.id.tabCommunity;
		setContentView(R.layout.video_comment);
		
		videoId = getIntent().getIntExtra("videoId", -1);
		String videoTitle = getIntent().getStringExtra("videoTitle");
		String videoImage = getIntent().getStringExtra("videoImage");

		TextView txtTitle = (TextView) findViewById(R.id.txtVideoTitle);
		txtTitle.setText(videoTitle);
		listComments = (ListView) findViewById(R.id.listComments);
		txtComment = (EditText) findViewById(R.id.txtComment);
		final Button btnSubmit = (Button) findViewById(R.id.submitButton);
		ImageView imgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
		
		// Only a valid URL is fetched; otherwise the thumbnail is set to GONE, so it takes no
		// space in the layout.
		if (URLUtil.isValidUrl(videoImage)) {
			new GetImageTask(imgThumbnail).execute(new String[] {videoImage, null });
		} else {
			imgThumbnail.setVisibility(View.GONE);
		}
		
		// Starts disabled because the box starts empty. From then on, afterTextChanged keeps the
		// enabled state and the background in step with the text.
		btnSubmit.setEnabled(false);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PostCommentTask().execute();
			}
		});

		txtComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Because of trim(), input of only spaces, for example three of them, leaves the
				// button disabled.
				boolean isReady = txtComment.getText().toString().trim().length() > 0 ? true: false;

				if (isReady) {
					btnSubmit.setEnabled(true);
					btnSubmit.setBackgroundResource(R.drawable.button_black_selector);
				} else {
					btnSubmit.setEnabled(false);
					btnSubmit.setBackgroundResource(R.drawable.btn_disable);
				}
			}
		});

		vAdapter = new VideoCommentAdapter(VideoCommentActivity.this, comments);
		listComments.setAdapter(vAdapter);
		
		new GetCommentsTask().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCommunity;
	}
	
	private void scrollMyListViewToBottom() {
	    // Posted to the list so setSelection runs on a later pass of the UI thread, after the
	    // adapter change has been handled.
	    listComments.post(new Runnable() {
	        @Override
	        public void run() {
	        	listComments.setSelection(vAdapter.getCount() - 1);
	        }
	    });
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Hides the soft keyboard when the user returns to this screen and focus is still in a
		// text box.
		hideKeyboard(getCurrentFocus());
	}

	private void hideKeyboard(View currentFocusView) {
		// Acts only when the focused view is an EditText; null or any other view is ignored.
		if (currentFocusView instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
		}
	}

	private class GetCommentsTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Checks isShowing because PostCommentTask leaves the dialog open when it chains this
			// task.
			if (!progressDialog.isShowing()) progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A fresh response is assigned first, so that if the service call throws, the
				// catch block still has an object to mark as failed.
				p = new ParsedResponse();
				p = Soap.apigetCommentByVideoID(videoId);
				
			} catch (Exception e) {
				HandleException.catchException(e, true);
				p.error = true;
				p.o = new ErrorMgmt(getString(R.string.load_data_fail));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog.isShowing()) progressDialog.dismiss();
			vAdapter.notifyDataSetChanged();
			
			if (!p.error) {
				// Clearing before adding means a reload after a post replaces the list instead of
				// duplicating it.
				comments.clear();
				comments.addAll((ArrayList<VideoComment>) p.o);
				vAdapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(VideoCommentActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class PostCommentTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Falls back to -1 when no user id is stored, and that value is sent as it is.
				int userId = prefs.getInt(General.PREFS_id, -1);
				Log.e(TAG, "userId: " + userId);
				// The trimmed text is what gets saved, so leading and trailing spaces are dropped.
				String comment = txtComment.getText().toString().trim();
				p = new ParsedResponse();
				p = Soap.apiSaveComment(comment, videoId, userId);
				
			} catch (Exception e) {
				HandleException.catchException(e, true);
				p.error = true;
				p.o = new ErrorMgmt(getString(R.string.video_comment_fail));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// On success the dialog stays open. The chained GetCommentsTask finds it already
			// showing and dismisses it when it finishes.
			if (!p.error) {
				txtComment.setText("");
				hideKeyboard(txtComment);
				
				new GetCommentsTask().execute();
			} else {
				// On failure the dialog is closed here and the typed text is kept for another try.
				if(progressDialog.isShowing()) progressDialog.dismiss();
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(VideoCommentActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void Back(View v) {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
