/*
 * Shows the user's recordings in a list and lets each one be played, shared as a video or deleted
 * through a per-item option dialog. GetSongTask fetches the list from the server, merges it with
 * the local database, and fills the shared songs list that backs the adapter. The dialog and
 * DeleteRecordingTask both find an entry by its list position in songs. A local file under
 * General.MediaPath is played at once; if it is missing, DownloadRecordingTask fetches it first
 * and then opens the player or the upload screen. A banner ad view is started in onCreate and
 * onRestart and stopped in onStop.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.RecordingAdapter;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.RecordingHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class RecordingActivity extends BaseActivity {

	private ListView llSongs;
	/**
	 * Filled by GetSongTask and read by position in the option dialog and in DeleteRecordingTask,
	 * so the adapter, the dialog and the delete all rely on the same index order.
	 */
	private ArrayList<Recording> songs = new ArrayList<Recording>();
	private RecordingAdapter recordingAdapter;
	/**
	 * Local store of recordings; it keeps each recording's local filePath across server reloads.
	 */
	private RecordingHandler recordingHandler;
	/**
	 * Assigned again in startBannerAds each time ads are started.
	 */
	private TapItBannerAdView bannerAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The field is static and shared, so onResume sets it again whenever this screen comes
		// back to the front.
		Footer_New.selectedResourceId = R.id.tabCommunity;

		setContentView(R.layout.recording);

		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		
		llSongs = (ListView) findViewById(R.id.llSongs);
		llSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openOptionDilog(position);
			}
		});

		// Must be created before GetSongTask runs, because its doInBackground reads from and
		// writes to this handler.
		recordingHandler = new RecordingHandler(RecordingActivity.this);

		TapItLog.setShowLog(true);
		startBannerAds();
		
		new GetSongTask().execute();
	}

	/**
	 * Builds the option dialog for the recording at position. For audio (isVideo 0) the share
	 * button is hidden. For video (isVideo 1) play, share and delete get video labels. Any other
	 * isVideo value keeps the layout's default labels.
	 */
	private void openOptionDilog(final int position) {
		final Recording recording = songs.get(position);

		final Dialog dialog = new Dialog(RecordingActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.recording_option_dilog);

		if (recording.isVideo == 0) {
			((Button) dialog.findViewById(R.id.btnPlay)).setText(getString(R.string.play_song));
			((Button) dialog.findViewById(R.id.btnShare)).setVisibility(View.GONE);
			((Button) dialog.findViewById(R.id.btnDelete)).setText(getString(R.string.delete_song));
		} else if (recording.isVideo == 1) {
			((Button) dialog.findViewById(R.id.btnPlay)).setText(getString(R.string.play_video));
			((Button) dialog.findViewById(R.id.btnShare)).setText(getString(R.string.share_video));
			((Button) dialog.findViewById(R.id.btnDelete)).setText(getString(R.string.delete_video));
		}

		((Button) dialog.findViewById(R.id.btnPlay)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The local copy lives at MediaPath joined with the recording's filePath; whether
				// it exists decides between playing now and downloading first.
				File file = new File(General.MediaPath + File.separator + recording.filePath);
				if (file.exists()) {
					if (recording.isVideo == 0) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + General.MediaPath + File.separator + recording.filePath), "audio/*");
						startActivity(intent);
					} else if (recording.isVideo == 1) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + General.MediaPath + File.separator + recording.filePath), "video/*");
						startActivity(intent);
					}

					dialog.dismiss();
				} else {
					// false means play, not share, once the download finishes.
					new DownloadRecordingTask(recording, false).execute();
					dialog.dismiss();
				}
			}
		});

		((Button) dialog.findViewById(R.id.btnShare)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sharing is allowed only when the login preference is true; otherwise a prompt
				// offers to go to the login screen.
				if (prefs.getBoolean(General.PREFS_login, false)) {
					File file = new File(General.MediaPath + File.separator + recording.filePath);
					if (file.exists()) {
						// Fills the { song_name } and { artist_name } placeholders of the title
						// template with this recording's values.
						String TITLE = getString(R.string.yt_video_title)
								.replace("{ song_name }", recording.songTitle)
								.replace("{ artist_name }", recording.songArtist);
						Intent intent = new Intent(RecordingActivity.this, YoutubeUploadActivity.class);
						intent.putExtra("VIDEO_TITLE", TITLE);
						intent.putExtra("DATE_TAKEN", recording.createdDate);
						intent.putExtra("VIDEO_PATH", General.MediaPath + File.separator + recording.filePath);
						startActivity(intent);

						dialog.dismiss();
					} else {
						// true makes DownloadRecordingTask open the upload screen instead of the
						// player after the download.
						new DownloadRecordingTask(recording, true).execute();
						dialog.dismiss();
					}
				} else {
					dialog.dismiss();
					AlertDialog alertDialog = new AlertDialog.Builder(RecordingActivity.this).create();
					alertDialog.setMessage(getString(R.string.share_video_login_error));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							Intent intent = new Intent(RecordingActivity.this, LoginSelectActivity.class);
							// CLEAR_TOP plus finish() removes this screen, so returning from login
							// does not come back here.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();

							d.dismiss();
						}
					});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							d.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});

		((Button) dialog.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(RecordingActivity.this).create();
				String deleteAlert = getString(R.string.delete_recording_alert);
				if (recording.isVideo == 0) {
					// The {RECORDING} placeholder gets the word for a song when isVideo is 0; any
					// other value gets the word for a video.
					deleteAlert = deleteAlert.replace("{RECORDING}", getString(R.string.song));
				} else {
					deleteAlert = deleteAlert.replace("{RECORDING}", getString(R.string.video));
				}
				alertDialog.setMessage(deleteAlert);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Passes the position captured when the dialog opened; the task looks the
						// recording up in songs by that index.
						new DeleteRecordingTask().execute(position);

						dialog.dismiss();
					}
				});
				alertDialog.show();

				// Closes the option dialog as soon as the confirmation alert is shown; the alert
				// stays on screen without it.
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Footer_New.selectedResourceId = R.id.tabCommunity;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop requesting ads
		bannerAdView.stopRequestingAds();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Start requesting ads again after onStop stopped them
		startBannerAds();
	}
	
	public void Back(View v) {
		finish();
	}

	/**
	 * Resolves both paths to canonical form, so ".." segments and links cannot make a file appear
	 * inside the media folder. The separator is appended before the prefix test: with base
	 * "/media", the file "/media2/a.mp3" fails because it does not start with "/media/", while
	 * "/media/a.mp3" passes.
	 */
	private static boolean isInsideMediaPath(File file) throws IOException {
		String base = new File(General.MediaPath).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // The key event is still passed to super after finish(), so the default back handling
	        // also runs.
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from onCreate and again from onRestart, since onStop stops requests. The view is
	 * looked up again on every call.
	 */
	public void startBannerAds() {
		Log.d(TAG, "startBannerAds");
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		// Set the ad update interval
		bannerAdView.setAdUpdateInterval(60);
		// Retrieve the zone id from resources
		String zoneId = getResources().getString(R.string.banner_zone_id);
		// Build an ad request in test mode
		TapItAdRequest tapItAdRequest = TapItAdvertising.get().getAdRequestBuilder(zoneId).setTestMode(true).getTapItAdRequest();
		// Attach a BannerAdListener to the TapItAdView to be notified of
		// ad updates
		bannerAdView.setListener(new TapItBannerAdView.BannerAdListener() {
			@Override
			public void onReceiveBannerAd(TapItBannerAdView tapItAdView) {
				Log.d(TAG, "Banner onReceiveBannerAd");
			}

			@Override
			public void onBannerAdError(TapItBannerAdView tapItAdView, String errorMsg) {
				Log.d(TAG, "Banner onBannerAdError: " + errorMsg);
			}

			@Override
			public void onBannerAdFullscreen(TapItBannerAdView tapItAdView) {
				Log.d(TAG, "Banner onBannerAdFullscreen");
			}

			@Override
			public void onBannerAdDismissFullscreen(TapItBannerAdView tapItAdView) {
				Log.d(TAG, "Banner onBannerAdDismissFullscreen");
			}

			@Override
			public void onBannerAdLeaveApplication(TapItBannerAdView tapItAdView) {
				Log.d(TAG, "Banner onBannerAdLeaveApplication");
			}
		});

		// Attach the request and start requesting ads
		bannerAdView.startRequestingAds(tapItAdRequest);
	}

	/**
	 * Replaces the contents of songs with the server list for the stored user id (-1 if none is
	 * stored), then records each item in the local database.
	 */
	private class GetSongTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				songs.clear();

				ParsedResponse response = Soap.apiGetListAudioVideo(prefs.getInt(General.PREFS_id, -1));
				// On an error response songs stays empty, and onPostExecute shows the
				// no-recordings toast.
				if (!response.error) {
					// cast response
					songs.addAll((ArrayList<Recording>) response.o);

					ArrayList<Recording> databseSongs = recordingHandler.getAllData();

					// Merges by id. A server item whose id is already in the database takes the
					// stored filePath and is updated there. Any other item uses its fileName as
					// filePath and is inserted. Example: server ids 5 and 7 with only 5 stored
					// gives 5 the stored path and inserts 7 with path equal to its fileName.
					for (Recording song : songs) {
						for (Recording dbSong : databseSongs) {
							if (dbSong.id == song.id) {
								song.filePath = dbSong.filePath;

								recordingHandler.updateRecord(song);

								song.isStoredToDB = true;
							}
						}
						if (!song.isStoredToDB) {
							song.filePath = song.fileName;

							recordingHandler.addData(song);
						}
					}
				}
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A new adapter is built on every load and wraps the songs list itself, so later
			// changes to songs show after notifyDataSetChanged.
			recordingAdapter = new RecordingAdapter(RecordingActivity.this, songs);
			llSongs.setAdapter(recordingAdapter);

			if (songs.size() <= 0) {
				Toast.makeText(RecordingActivity.this, getString(R.string.error_no_recordings), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Makes sure a recording's file exists locally, downloading it if needed, then opens the
	 * player or the upload screen. An empty message means success; any failure puts the text to
	 * show in message.
	 */
	private class DownloadRecordingTask extends AsyncTask<Void, Void, Void> {
		Recording recording = null;
		boolean isShare = false;
		String message = "";
		
		public DownloadRecordingTask(Recording item, boolean share) {
			recording = item;
			isShare = share;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling is disabled so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				File myFolder = new File(General.MediaPath);
				// The media folder is created on demand; if it is missing and cannot be made,
				// nothing is downloaded.
				if (!myFolder.exists() && !myFolder.mkdirs()) {
					message = getString(R.string.app_folder_not_created);
				} else {
					File myFile = new File(General.MediaPath + File.separator + recording.filePath);
					// A filePath that resolves outside the media folder is refused with the
					// load-failure message and never written.
					if (!isInsideMediaPath(myFile)) {
						message = getString(R.string.load_data_fail);
					} else if (!myFile.exists()) {
						URL url;
						// The remote name is fileName, but the local target is filePath.
						url = new URL("http://media-host.example/admin/uploads/" + recording.fileName);

						URLConnection connection = url.openConnection();
						connection.connect();

						InputStream input = null;
						OutputStream output = null;
						// Set only after both streams close normally; any exception before that
						// leaves it false.
						boolean complete = false;
						try {
							input = new BufferedInputStream(url.openStream());
							output = new FileOutputStream(myFile);

							byte data[] = new byte[1024];
							int count;
							while ((count = input.read(data)) != -1)
								output.write(data, 0, count);

							output.flush();
							output.close();
							input.close();
							complete = true;
						} finally {
							// On failure the streams are closed quietly and the partial file is
							// deleted, so the next attempt does not find a truncated file and
							// treat it as complete. The exception still reaches the catch blocks
							// below.
							if (!complete) {
								if (output != null) {
									try { output.close(); } catch (IOException e) { }
								}
								if (input != null) {
									try { input.close(); } catch (IOException e) { }
								}
								myFile.delete();
							}
						}
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// I/O failures, including network reads and file writes, get the storage error
				// text; other exceptions get the load-failure text.
				message = getString(R.string.memory_sdcard_error);
			} catch (Exception ex) {
				ex.printStackTrace();
				message = getString(R.string.load_data_fail);
			}

			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			// The player or the upload screen is started only when message holds no error.
			if (message.equals("") && recording.isVideo == 0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + General.MediaPath + File.separator + recording.filePath), "audio/*");
				startActivity(intent);
			} else if (message.equals("") && recording.isVideo == 1) {
				if (isShare) {
					String TITLE = getString(R.string.yt_video_title)
							.replace("{ song_name }", recording.songTitle)
							.replace("{ artist_name }", recording.songArtist);
					Intent intent = new Intent(RecordingActivity.this, YoutubeUploadActivity.class);
					intent.putExtra("VIDEO_TITLE", TITLE);
					intent.putExtra("DATE_TAKEN", recording.createdDate);
					intent.putExtra("VIDEO_PATH", General.MediaPath + File.separator + recording.filePath);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + General.MediaPath + File.separator + recording.filePath), "video/*");
					startActivity(intent);
				}
			}
			
			// Any non-empty message is shown as a toast; on success message is "", so no toast
			// appears.
			if (message != null && !message.equals("")) {
				Toast.makeText(RecordingActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Deletes the recording at the given position on the server. Only when the server answers
	 * without error and with code 200 does it also delete the local file and the database row and
	 * mark the list entry for removal.
	 */
	private class DeleteRecordingTask extends AsyncTask<Integer, Void, Void> {
		private ParsedResponse response = null;
		private int removedPosition = -1;
		
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				Recording recording = songs.get(params[0]);
				
				response = Soap.apiDeleteMyRecording(recording.id);
				if (!response.error && ((Integer) response.o) == 200) {
					File recordingFile = new File(General.MediaPath + File.separator + recording.filePath);
					// The local file is removed only if it resolves inside the media folder; the
					// server entry and the database row are deleted either way.
					if (recordingFile.exists() && isInsideMediaPath(recordingFile)) {
						recordingFile.delete();
					} 
					
					recordingHandler.deleteByID(recording.id);

					// The entry is removed from songs in onPostExecute, on the UI thread that
					// owns the adapter.
					removedPosition = params[0].intValue();
				}
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
		
			// Stays -1 when the server call failed or threw, so the list is left unchanged in that
			// case.
			if (removedPosition >= 0) {
				songs.remove(removedPosition);
			}
			recordingAdapter.notifyDataSetChanged();

			// response is null if the call threw before assigning it, and that case shows the
			// failure toast.
			if (response != null && !response.error && ((Integer) response.o) == 200) {
				Toast.makeText(RecordingActivity.this, getString(R.string.recording_deleted), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(RecordingActivity.this, getString(R.string.recording_not_deleted), Toast.LENGTH_LONG).show();
			}
		}
	}
}
