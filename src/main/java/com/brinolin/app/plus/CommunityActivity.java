/*
 * Builds the Community tab: a list of channel rows loaded by GetCommunityTask, plus button
 * handlers that each open another community screen. onCreate binds CommunityAdapter to the
 * communities list and starts the task. The task copies the server's list in the background and
 * appends it on the main thread. A row tap opens PlayYoutubeVideoActivity with that row's title
 * and video URL.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.CommunityAdapter;
import com.brinolin.app.classes.Community;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

/**
 * The Community tab: videos, forum, song requests, requested songs, the user's recordings, and the channel
 * list, whose rows play their video.
 */
public class CommunityActivity extends BaseActivity {
	/**
	 * Also held by cAdapter. It is changed only in onPostExecute, on the main thread, after which
	 * the adapter is told to redraw.
	 */
	private ArrayList<Community> communities = new ArrayList<Community>();
	private ListView listCommunity;
	private CommunityAdapter cAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabCommunity;
		setContentView(R.layout.community);

		listCommunity = (ListView) findViewById(R.id.listCommunity);
		cAdapter = new CommunityAdapter(CommunityActivity.this, communities);
		listCommunity.setAdapter(cAdapter);
		listCommunity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Community c = communities.get(position);
				// PlayYoutubeVideoActivity reads videoTitle for its header and loads videoUrl in
				// its WebView.
				Intent i = new Intent(CommunityActivity.this, PlayYoutubeVideoActivity.class);
				i.putExtra("videoTitle", c.title);
				i.putExtra("videoUrl", c.videoUrl);
				startActivity(i);
			}
		});
		new GetCommunityTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the shared static tab id, which other tab screens overwrite, so the footer shows
		// Community again when this screen returns.
		Footer_New.selectedResourceId = R.id.tabCommunity;
	}

	public void videoOfDay(View v) {
		Intent intent = new Intent(CommunityActivity.this, VideosListActivity.class);
		// VideosListActivity chooses its list from OPTION: this handler sends 0 and videoShowcase
		// sends 1.
		intent.putExtra("OPTION", 0);
		startActivity(intent);
	}

	public void videoShowcase(View v) {
		Intent intent = new Intent(CommunityActivity.this, VideosListActivity.class);
		intent.putExtra("OPTION", 1);
		startActivity(intent);
	}

	public void forum(View v) {
		startActivity(new Intent(CommunityActivity.this, ForumActivity.class));
	}

	public void request(View v) {
		startActivity(new Intent(CommunityActivity.this, UntranslatedGenreActivity.class));
	}

	public void requestedSongs(View v) {
		startActivity(new Intent(CommunityActivity.this, RequestedSongListActivity.class));
	}

	public void myRecordings(View v) {
		startActivity(new Intent(CommunityActivity.this, RecordingActivity.class));
	}

	public void Back(View v) {
		finish();
	}

	private class GetCommunityTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;
		private ArrayList<Community> loaded = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				p = Soap.apigetComminity();
				if (!p.error) {
					// The server's list is copied here, off the main thread, so the list the
					// adapter sees is touched only in onPostExecute. On error, loaded stays null
					// and is never read.
					loaded = new ArrayList<Community>((ArrayList<Community>) p.o);
				}
			} catch (Exception e) {
				// Exceptions become an error response carrying an ErrorMgmt with the load-failure
				// text, which onPostExecute shows as a toast.
				p = new ParsedResponse();
				ErrorMgmt err = new ErrorMgmt(getString(R.string.load_data_fail));
				err.SetForsedError(true);
				p.error = true;
				p.o = err;
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) progressDialog.dismiss();

			if (!p.error) {
				communities.addAll(loaded);
				cAdapter.notifyDataSetChanged();
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(CommunityActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
