/*
 * Shows the signed-in user's songs, first from the local database and, on Sync, from the server,
 * then downloads each song's files to local storage. onCreate starts GetSongFromDatabaseTask,
 * which fills the shared songs list that songAdapter displays. The Sync button runs GetSongTask,
 * which replaces the stored rows and the list with the server's songs. It then starts
 * DownloadSongsTask when the list is non-empty. The inherited progressDialog is shown while a task
 * runs, and a banner ad and an in-app billing binding are set up alongside.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.MySongAdapter;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MySongsActivity extends BaseActivityWithSubscription {

	/**
	 * Requests ads while the activity is visible: started in onCreate and onRestart, stopped in
	 * onStop.
	 */
	private TapItBannerAdView bannerAdView;

	private ListView llSongs;
	private MySongAdapter songAdapter;
	/**
	 * Backing list for songAdapter. Tasks clear and refill it in place and never reassign it, so
	 * the adapter keeps the same reference and notifyDataSetChanged is enough to redraw.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The selected footer tab is a static value, so it is set again in onResume to restore it
		// when this screen returns to the front.
		Footer_New.selectedResourceId = R.id.tabMySong;
		setContentView(R.layout.my_songs);

		// Subscription 
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binds to the Play Store in-app billing service through the inherited mServiceConn;
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);

		llSongs = (ListView) findViewById(R.id.llSongs);

		songAdapter = new MySongAdapter(MySongsActivity.this, songs);
		llSongs.setAdapter(songAdapter);

		// Cached songs are shown first; no network request is made until the user taps Sync.
		new GetSongFromDatabaseTask().execute();

		TapItLog.setShowLog(true);
		startBannerAds();

		Button btnSync = (Button) findViewById(R.id.btnSync);
		Button btnFavorites = (Button) findViewById(R.id.btnFavorites);

		if (prefs.getBoolean(General.PREFS_login, false)) {
			btnFavorites.setVisibility(View.VISIBLE);
			btnSync.setVisibility(View.VISIBLE);

		} 
		else {
			btnFavorites.setVisibility(View.VISIBLE);
			btnSync.setVisibility(View.VISIBLE);
		}

		// Both buttons check connectivity first, so an offline user sees the connection error
		// dialog rather than a login prompt.
		btnFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(General.isOnline(MySongsActivity.this))
					getFavoriteSongs();
				else{
					Util.DisplayConnectionErrorDialog(MySongsActivity.this);
				}
			}
		});

		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(General.isOnline(MySongsActivity.this))
					syncMySongs();
				else{
					Util.DisplayConnectionErrorDialog(MySongsActivity.this);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Only the result for request code 20002 is handled; results for any other request code
		// are ignored.
		if (requestCode == 20002) {

			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.e(TAG, "dataSignature:" + dataSignature + "|responseCode"
					+ responseCode);
			// Only a RESULT_OK result is processed. purchaseData must parse as a JSON object with
			// a productId field; otherwise the JSONException branch shows the subscription-problem
			// alert and neither saveSubscribe nor SubscribeTask runs.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.e(TAG, "sku:" + sku);

					alert(getString(R.string.paypal_transcation_success));

					saveSubscribe();

					new SubscribeTask().execute();


				} catch (JSONException e) {
					alert(getString(R.string.subcribe_problem));
					e.printStackTrace();
				}
			}
		} 
	}



	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabMySong;
	}

	@Override
	public void onStop() {
		super.onStop();
		bannerAdView.stopRequestingAds();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart follows onStop, which stopped ad requests, so they are started again here;
		// onCreate is not repeated on restart.
		startBannerAds();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity explicitly, and the key event is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Sync requires the stored login flag. Without it, a dialog offers to open
	 * LoginSelectActivity; CLEAR_TOP closes the activities above it if it is already in the task,
	 * and this screen is finished.
	 */
	private void syncMySongs() {
		if (prefs.getBoolean(General.PREFS_login, false)) {
			new GetSongTask().execute();
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(
					MySongsActivity.this).create();
			alertDialog
			.setMessage(getString(R.string.sync_my_songs_login_error));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent i = new Intent(
							MySongsActivity.this,
							LoginSelectActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Following lines close the popup
					dialog.dismiss();
				}
			});

			// Show the Alert Dialog box
			alertDialog.show();
		}
	}

	/**
	 * Uses the same login gate as syncMySongs. When logged in, it opens FavoriteSongsActivity with
	 * the localized favorites title passed as the GenresName extra.
	 */
	private void getFavoriteSongs() {
		if (prefs.getBoolean(General.PREFS_login, false)) {
			Intent i = new Intent(MySongsActivity.this,FavoriteSongsActivity.class);
			i.putExtra("GenresName",getString(R.string.favorite_songs));
			startActivity(i);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(
					MySongsActivity.this).create();
			alertDialog
			.setMessage(getString(R.string.favorite_songs_login_error));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					Intent i = new Intent(
							MySongsActivity.this,
							LoginSelectActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					dialog.dismiss();
				}
			});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Following lines close the popup
					dialog.dismiss();
				}
			});

			// Show the Alert Dialog box
			alertDialog.show();
		}
	}

	/**
	 * Uses the same login gate as the other actions; logged-in users go straight to
	 * RequestSongActivity.
	 */
	public void RequestSong(View v) {
		if (prefs.getBoolean(General.PREFS_login, false)) {
			Intent i = new Intent(MySongsActivity.this,RequestSongActivity.class);
			startActivity(i);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(
					MySongsActivity.this).create();
			alertDialog
			.setMessage(getString(R.string.request_song_login_error));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					Intent i = new Intent(
							MySongsActivity.this,
							LoginSelectActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					dialog.dismiss();
				}
			});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Following lines close the popup
					dialog.dismiss();
				}
			});

			// Show the Alert Dialog box
			alertDialog.show();
		}
	}

	/**
	 * Called from both onCreate and onRestart, so the listener and ad request are rebuilt each
	 * time. The listener only logs ad events, and the view refreshes its ad every 60 seconds.
	 */
	public void startBannerAds() {
		Log.d(TAG, "startBannerAds");

		// Refresh the banner ad every 60 seconds
		bannerAdView.setAdUpdateInterval(60);

		String zoneId = getResources().getString(R.string.banner_zone_id);
		TapItAdRequest bannerAdRequest = TapItAdvertising.get().getAdRequestBuilder(zoneId)
				.setTestMode(true).getTapItAdRequest();

		bannerAdView.setListener(new TapItBannerAdView.BannerAdListener() {
			@Override
			public void onReceiveBannerAd(TapItBannerAdView bannerAdView) {
				Log.d(TAG, "Banner onReceiveBannerAd");
			}

			@Override
			public void onBannerAdError(TapItBannerAdView bannerAdView, String message) {
				Log.d(TAG, "Banner onBannerAdError: " + message);
			}

			@Override
			public void onBannerAdFullscreen(TapItBannerAdView bannerAdView) {
				Log.d(TAG, "Banner onBannerAdFullscreen");
			}

			@Override
			public void onBannerAdDismissFullscreen(TapItBannerAdView bannerAdView) {
				Log.d(TAG, "Banner onBannerAdDismissFullscreen");
			}

			@Override
			public void onBannerAdLeaveApplication(TapItBannerAdView bannerAdView) {
				Log.d(TAG, "Banner onBannerAdLeaveApplication");
			}
		});

		// Start requesting ads with the TapIt Advertising sdk 
		bannerAdView.startRequestingAds(bannerAdRequest);		
	}


	/**
	 * Fetches the user's songs from the server and sets each song's isDownload from whether its
	 * expected mp3 exists. It then stores the fetched set through MySongsHandler, all off the UI
	 * thread.
	 */
	private class GetSongTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Assigned on both the try and catch paths of doInBackground. Whenever error is true,
		 * onPostExecute casts p.o to ErrorMgmt to show its message.
		 */
		private ParsedResponse p = null;
		/**
		 * Filled in the background and copied into songs only in onPostExecute, so the adapter's
		 * list changes only on the UI thread.
		 */
		private ArrayList<Song> fetched = new ArrayList<Song>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				p = new ParsedResponse();
				// Requests the songs for the stored user id, or 0 when none is stored.
				p = Soap.apiMySongs(prefs.getInt(General.PREFS_id, 0));
				fetched.clear();

				if (!p.error) {

					fetched.addAll((ArrayList<Song>) p.o);

					// The local path is derived from the song id: id 42 gives
					// MediaPath/Song_42.mp3. DownloadSongsTask later writes the mp3 to that same
					// path.
					for (Song song : fetched) {
						song.downloadPath = General.MediaPath + File.separator
								+ "Song_" + song.id + ".mp3";

						File f = new File(song.downloadPath);

						if (f.exists()) {
							song.isDownload = true;
						} else {
							song.isDownload = false;
						}
					}
					MySongsHandler mysHandler = new MySongsHandler(
							MySongsActivity.this);
					// Runs only when the server reported no error, so a failed sync leaves the
					// stored songs untouched. deleteSongs runs before addSongs.
					mysHandler.deleteSongs();
					mysHandler.addSongs(fetched, prefs.getInt(General.PREFS_id,
							-1));
				}
			} catch (Exception e) {
				// Any exception, including a failed cast or database error, becomes a forced error
				// carrying the sync error text. onPostExecute then shows a toast instead of
				// starting downloads.
				HandleException.catchException(e, true);

				ErrorMgmt errMgmt = new ErrorMgmt(
						getString(R.string.error_in_sync));
				errMgmt.SetForsedError(true);
				p = new ParsedResponse();
				p.error = true;
				p.o = errMgmt;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			// songs is replaced with fetched before the error check, so after a failed sync the
			// list shows whatever was fetched, possibly nothing.
			songs.clear();
			songs.addAll(fetched);
			songAdapter.notifyDataSetChanged();

			if (!p.error) {

				// Downloads start only after a successful sync that returned at least one song.
				if (songs != null && songs.size() > 0) {
					new DownloadSongsTask().execute();
				}
			} else {
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(MySongsActivity.this, e.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Loads the stored songs for the user id (or -1 when none is stored). It recomputes isDownload
	 * from the file at each song's stored downloadPath, so the flag reflects what is on disk now.
	 */
	private class GetSongFromDatabaseTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Song> loaded = new ArrayList<Song>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				loaded.clear();
				MySongsHandler mysHandler = new MySongsHandler(
						MySongsActivity.this);
				loaded.addAll(mysHandler.getSongs(prefs.getInt(
						General.PREFS_id, -1)));

				for (Song song : loaded) {
					Log.e(TAG, "song downloadpath:\t" + song.downloadPath);
					File f = new File(song.downloadPath);

					if (f.exists()) {
						song.isDownload = true;
					} else {
						song.isDownload = false;
					}
				}
			} catch (Exception e) {
				// Errors are only logged; the list then shows whatever was loaded before the
				// failure.
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			songs.clear();
			songs.addAll(loaded);
			// An empty result adds the no-songs toast. notifyDataSetChanged runs in both branches,
			// so an earlier non-empty list is cleared on screen.
			if (songs != null && !songs.isEmpty()) {
				songAdapter.notifyDataSetChanged();
			} else {
				songAdapter.notifyDataSetChanged();
				Toast.makeText(MySongsActivity.this,
						getString(R.string.no_song_found), Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	/**
	 * For each song, downloads whichever of four files is missing, each from ServerUploadDirPath
	 * plus the song's stored name: the mp3 to downloadPath, the lyrics into LyricsPath, and the
	 * image and no-voice track into MediaPath. It also fetches other-language lyrics for every
	 * song. Progress for one song runs 0 to 50 over the mp3 and 50 to 100 over the no-voice track.
	 */
	private class DownloadSongsTask extends AsyncTask<Void, Integer, Void> {
		ProgressDialog mProgressDialog;
		MySongsHandler mysHandler;
		/**
		 * Set to a user-facing error text when a step fails; onPostExecute shows it as a long
		 * toast when non-empty.
		 */
		String message = "";
		/**
		 * One-based number of the song being processed, shown as items/total in the dialog. It is
		 * incremented after each song completes.
		 */
		int items = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(MySongsActivity.this);
			mProgressDialog.setMessage(getString(R.string.downloading_song));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// Cancels the task with interruption. doInBackground checks isCancelled inside the mp3
			// and no-voice read loops and after each song, so lyrics and image downloads already
			// under way run to completion.
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProgressDialog.cancel();
					DownloadSongsTask.this.cancel(true);
				}

			});

			// While the background work winds down, the shared progressDialog is shown as
			// non-cancelable; onCancelled dismisses it.
			mProgressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			});
			mProgressDialog.show();

			mysHandler = new MySongsHandler(MySongsActivity.this);
		}

		/**
		 * Runs instead of onPostExecute after a cancel. It recomputes isDownload from disk, so a
		 * song whose half-written file was deleted shows as not downloaded.
		 */
		@Override
		protected void onCancelled() {
			for (Song song : songs) {
				File f = new File(song.downloadPath);

				if (f.exists()) {
					song.isDownload = true;
				} else {
					song.isDownload = false;
				}
			}
			songAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			InputStream input = null;
			OutputStream output = null;
			String partialPath = null;
			try {
				// Both the media and lyrics folders must exist or be creatable. If either mkdirs
				// fails, the task ends with the folder error message and downloads nothing.
				File LocalPath = new File(General.MediaPath);
				if (!LocalPath.exists()) {
					if (!LocalPath.mkdirs()) {
						message = getString(R.string.app_folder_not_created);
						return null;
					}
				}
				LocalPath = new File(General.LyricsPath);
				if (!LocalPath.exists()) {
					if (!LocalPath.mkdirs()) {
						message = getString(R.string.app_folder_not_created);
						return null;
					}
				}

				int count;
				long total = 0;
				URL url;
				int lenghtOfFile;
				URLConnection connection;
				byte dataSongNoVoice[] = null, dataSong[] = null, dataLyrics[] = null;

				for (Song song : songs) {
					File f = new File(song.downloadPath);

					// Only a missing mp3 is fetched; an existing one moves the bar straight to 30.
					if (!f.exists()) {

						url = new URL(General.ServerUploadDirPath
								+ song.songData);
						connection = url.openConnection();
						connection.connect();
						// The content length is -1 when the server does not report it, and
						// progress is then not published for this file.
						lenghtOfFile = connection.getContentLength();
						input = new BufferedInputStream(url.openStream());

						// partialPath names the file being written and is reset to null after a
						// complete write. The finally block deletes any path still set, so an
						// exception mid-download leaves no partial file.
						partialPath = song.downloadPath;
						output = new FileOutputStream(song.downloadPath);
						dataSong = new byte[1024];
						total = 0;
						while ((count = input.read(dataSong)) != -1) {
							total += count;
							if (lenghtOfFile > 0) {
								// Maps bytes read onto 0 to 50: for example, 300 of 1,200 bytes
								// gives 50*300/1200 = 12. total is a long, so the product does not
								// overflow for large files.
								publishProgress((int) (50 * total / lenghtOfFile));
							}
							output.write(dataSong, 0, count);

							// Cancellation is checked after each chunk of up to 1,024 bytes; the
							// half-written mp3 is closed and deleted before returning.
							if (isCancelled()) {
								output.flush();
								output.close();
								input.close();
								f = new File(song.downloadPath);

								if (f.exists()) {
									f.delete();
								}
								return null;
							}
						}
						output.flush();
						output.close();
						input.close();
						partialPath = null;
					} else {
						publishProgress(30);
					}

					f = new File(General.LyricsPath + File.separator
							+ song.xmlData);

					if (!f.exists()) {
						url = new URL(General.ServerUploadDirPath
								+ song.xmlData);
						connection = url.openConnection();
						connection.connect();
						input = new BufferedInputStream(url.openStream());

						partialPath = General.LyricsPath + File.separator + song.xmlData;
						output = new FileOutputStream(General.LyricsPath
								+ File.separator + song.xmlData);
						dataLyrics = new byte[1024];

						while ((count = input.read(dataLyrics)) != -1) {
							output.write(dataLyrics, 0, count);
						}
						output.flush();
						output.close();
						input.close();
						partialPath = null;
					} else {
						publishProgress(50);
					}

					// update other language lyrics
					ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
					alNameValuePairs.add(new BasicNameValuePair("songId",
							String.valueOf(song.id)));
					// Requested for every song, even when all its files already exist; the raw
					// response is handed to the database handler.
					String response = Soap.getSoapResponseByPost(
							"?action=getLanguageById", alNameValuePairs);
					mysHandler.updateOtherLanguageLyrics(song.id, response);

					f = new File(General.MediaPath + File.separator
							+ song.imageData);

					if (!f.exists()) {
						url = new URL(General.ServerUploadDirPath
								+ song.imageData);
						connection = url.openConnection();
						connection.connect();
						input = new BufferedInputStream(url.openStream());

						partialPath = General.MediaPath + File.separator + song.imageData;
						output = new FileOutputStream(General.MediaPath
								+ File.separator + song.imageData);
						dataSong = new byte[1024];
						while ((count = input.read(dataSong)) != -1) {
							output.write(dataSong, 0, count);
						}
						output.flush();
						output.close();
						input.close();
						partialPath = null;
					}

					f = new File(General.MediaPath + File.separator
							+ song.songWithoutVioce);

					if (!f.exists()) {
						url = new URL(General.ServerUploadDirPath
								+ song.songWithoutVioce);
						connection = url.openConnection();
						connection.connect();
						lenghtOfFile = connection.getContentLength();

						input = new BufferedInputStream(url.openStream());
						partialPath = General.MediaPath + File.separator + song.songWithoutVioce;
						output = new FileOutputStream(General.MediaPath
								+ File.separator + song.songWithoutVioce);
						dataSongNoVoice = new byte[1024];
						total = 0;

						while ((count = input.read(dataSongNoVoice)) != -1) {
							total += count;
							// publishing the progress....
							if (lenghtOfFile > 0) {
								// Maps the no-voice track onto 50 to 100: for example, 600 of
								// 1,200 bytes gives 50 + 25 = 75.
								publishProgress(50 + (int) (50 * total / lenghtOfFile));
							}
							output.write(dataSongNoVoice, 0, count);

							if (isCancelled()) {
								output.flush();
								output.close();
								input.close();

								f = new File(General.MediaPath + File.separator
										+ song.songWithoutVioce);

								if (f.exists()) {
									f.delete();
								}
								return null;
							}
						}
						output.flush();
						output.close();
						input.close();
						partialPath = null;
					} else {
						publishProgress(100);
					}
					items++;

					// Catches a cancel that arrived during the lyrics, image or other-language
					// steps, and stops before the next song.
					if (isCancelled()) {
						return null;
					}
				}
			} catch (IOException e) {
				// I/O failures map to the storage error text and any other exception to the sync
				// error text. Either way the loop ends, and songs after the failing one are not
				// downloaded.
				e.printStackTrace();
				message = getString(R.string.memory_sdcard_error);
			} catch (Exception e) {
				e.printStackTrace();
				message = getString(R.string.error_in_sync);
			} finally {
				try {
					if (output != null) output.close();
				} catch (IOException ignored) {
				}
				try {
					if (input != null) input.close();
				} catch (IOException ignored) {
				}
				if (partialPath != null) {
					new File(partialPath).delete();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Values stay within 0 to 100 to match setMax(100). The message is rebuilt on each
			// update so the counter follows items.
			mProgressDialog.setProgress(progress[0]);
			mProgressDialog.setMessage(getString(R.string.downloading_song)
					+ items + "/" + songs.size());
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// doInBackground writes files but never sets isDownload, so each flag is refreshed
			// from disk here.
			for (Song song : songs) {
				File f = new File(song.downloadPath);

				if (f.exists()) {
					song.isDownload = true;
				} else {
					song.isDownload = false;
				}
			}
			songAdapter.notifyDataSetChanged();

			mProgressDialog.dismiss();

			// Shown only when a step set message; a run with no failures leaves it empty.
			if (message != null && !message.equals("")) {
				Toast.makeText(MySongsActivity.this, message, Toast.LENGTH_LONG)
				.show();
			}
		}
	}
}
