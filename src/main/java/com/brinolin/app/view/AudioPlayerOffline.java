/*
 * A LinearLayout-based player view that plays the audio at the path in song with MediaPlayer and
 * highlights timed lyrics word by word, page by page. play() prepares the player in an AsyncTask.
 * onPostExecute then calls updateProgressBar, which starts playback and runs mUpdateTimeTask every
 * 120 ms. Each tick refreshes the time labels and seek bar, enforces the preview limit, locates
 * the current word through searchHMKey and renders HTML into one of two activity TextViews,
 * alternating odd and even pages. setSong and setLyrics must be called before playback, and the
 * seek, completion and error callbacks share and reset the page indices.
 */
package com.brinolin.app.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinolin.app.classes.Page;
import com.brinolin.app.classes.PreviewCompleteListner;
import com.brinolin.app.classes.Word;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.SongDetailsOfflineActivity;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The view registers itself (in playSong) as the player's completion, info, buffering and error
 * listener and as the seek bar's change listener.
 */
public class AudioPlayerOffline extends LinearLayout implements MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener {
	/**
	 * Read on each tick past the free play time to choose between the purchase and the login
	 * message for an expired preview.
	 */
	protected SharedPreferences prefs;
	Context context;
	private MediaPlayer mp;
	private String song;
	private SongDetailsOfflineActivity songDetailActivity;
	/**
	 * Milliseconds, refreshed by every tick; kept after the player is released so
	 * changeTimeAndProress can redraw the labels later.
	 */
	private long currentDuration, totalDuration;

	/**
	 * dialog is shared by the preparing task and seek dragging; bufferDialog is shown and hidden
	 * by onInfo and onError.
	 */
	ProgressDialog dialog;
	ProgressDialog bufferDialog;

	private SeekBar songProgressBar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	private ImageButton btnPlay;

	private Handler mHandler;
	private int timerUpdateTime = 120;

	/**
	 * total_page is hmPage.size() from setLyrics and bounds searchHMKey's move to later pages;
	 * search_in_page is the page that search starts from.
	 */
	private int total_page = 0;
	private int search_in_page = 0;

	private int current_page = 0;
	/**
	 * Holds the key of the last highlighted word, not a page; the lyric box is redrawn only when
	 * the found key differs, and -1 forces the first draw.
	 */
	private long prev_page_index = -1;
	private SparseArray<Page> hmPage;

	/**
	 * The most recently rendered highlighted HTML, reused while playback is between words so
	 * earlier highlighting stays visible.
	 */
	private String lastLine;
	/**
	 * Translation lines indexed by line_no - 1; null turns off all interleaving.
	 */
	private String[] OtherLanguageLyrics;
	private Boolean preview;
	private PreviewCompleteListner previewCompleteListner;

	/**
	 * Rebinds this player to the views of another instance, such as a freshly inflated layout, and
	 * carries the play/pause icon over; the MediaPlayer stays owned by this object.
	 */
	public void refreshViewForOrientation(AudioPlayerOffline player) {

		ImageButton oldbtnPlay = btnPlay;

		// for the GUI item put in XML
		btnPlay = (ImageButton) player.findViewById(R.id.btnPlay);
		btnPlay.setImageDrawable(oldbtnPlay.getDrawable());
		btnPlay.setOnClickListener(btnPlayPauseClick);
		
		songProgressBar = (SeekBar) player.findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) player	.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) player.findViewById(R.id.songTotalDurationLabel);

		changeTimeAndProress();
		
	}

	public AudioPlayerOffline(Context context) {
		super(context);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		fadeInAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		fadeInAnimation.setRepeatCount(0);
		
		fadeOutAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);
		fadeOutAnimation.setRepeatCount(0);
	}

	/**
	 * Same setup as the one-argument constructor; this form is the one Android uses when inflating
	 * the view from XML.
	 */
	public AudioPlayerOffline(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		fadeInAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		fadeInAnimation.setRepeatCount(0);
		
		fadeOutAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);
		fadeOutAnimation.setRepeatCount(0);
	}

	public void setOtherLanguageLyrics(String language, String lyrics) {
		try {

			// Any language other than English, in any case, enables interleaving; a null language
			// or lyrics throws, is caught here, and leaves the previous value.
			if (!language.equalsIgnoreCase("English")) {
				OtherLanguageLyrics = lyrics.split(System
						.getProperty("line.separator"));
			} else {
				OtherLanguageLyrics = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnPreviewCompleteListner(PreviewCompleteListner previewCompleteListner) {
		this.previewCompleteListner = previewCompleteListner;
	}

	public void setSong(Object activity, String name, Boolean preview) {
		song = name;
		// The cast fails with ClassCastException for any other activity type; preview decides
		// whether playback is cut off after General.free_play_time.
		songDetailActivity = (SongDetailsOfflineActivity) activity;
		this.preview = preview;
	}

	public void setSongFromAsset(Object activity, String name, Boolean preview) {
		song = name;
		songDetailActivity = (SongDetailsOfflineActivity) activity;
		this.preview = preview;
	}

	public void setLyrics(SparseArray<Page> hmPage) {
		this.hmPage = hmPage;
		// Pages are looked up by index from 0, and each word's page_no must match its index,
		// because searchHMKey copies page_no into current_page.
		total_page = this.hmPage.size();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The inflated layout must contain these four ids or the listener call below throws.
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		
		btnPlay.setOnClickListener(btnPlayPauseClick);
	}

	/**
	 * The button has three states: an existing player that is playing is paused, an existing
	 * paused player is resumed, and with no player a new one is prepared through play().
	 */
	private OnClickListener btnPlayPauseClick = new OnClickListener() {

		public void onClick(View v) {
			// check for already playing
			if (mp != null && mp.isPlaying()) {
				changeHeightOftext(160);

				// Pausing also cancels the tick loop and pending fade-ins so the lyrics freeze
				// with the audio.
				mp.pause();

				if (mHandler != null) {
					// Removing the mUpdateTimeTask thread on button click
					mHandler.removeCallbacks(mUpdateTimeTask);
				}

				fadeInHandler.removeCallbacks(fadeInRunnable);

				// Changing button image to play button
				btnPlay.setImageResource(R.drawable.play_btn);
			} else {
				// Resume song
				if (mp != null && !mp.isPlaying()) {

					changeHeightOftext(210);

					mp.start();

					if (mHandler != null) {
						// Restart the mUpdateTimeTask thread
						mHandler.postDelayed(mUpdateTimeTask,
								timerUpdateTime);
					}

					fadeInHandler.removeCallbacks(fadeInRunnable);

					// Fade-in delays count from the song's start, so the elapsed position is
					// subtracted; e.g. an entry at 30000 ms resumed at 12000 ms is posted 18000 ms
					// ahead.
					long minusInDelay = mp.getCurrentPosition();

					for (int i = currentFadeInCount; i < SongDetailsOfflineActivity.pageFadeInDelayed
							.size(); i++) {

						fadeInHandler
								.postDelayed(

										fadeInRunnable,
										SongDetailsOfflineActivity.pageFadeInDelayed
												.get(i).delayed
												- minusInDelay);

					}

					btnPlay.setImageResource(R.drawable.pause_btn);

				} else {

					// A null or empty song disables seeking and shows an alert whose OK button
					// closes the owning activity.
					if (song!=null && !song.equals("")) {
						changeHeightOftext(210);

						play();
					}else{
						songProgressBar.setEnabled(false);
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();

						alertDialog.setTitle(getResources().getString(R.string.no_audio_found));
						
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	songDetailActivity.finish();
						     return;
						   }
							});
						alertDialog.show();
					}
				}
			}
		}

	};
	/**
	 * Index of the first pageFadeInDelayed entry still to be scheduled; set after seeks and reset
	 * to 0 by the stop methods.
	 */
	private int currentFadeInCount = 0;

	private void changeHeightOftext(int i) {

	}

	public void stopPlaying() {

		// Unlike stop(), this also notifies the activity and redraws the first one or two pages as
		// plain text before tearing down.
		songDetailActivity.recordWhenExits(false, false);

		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}

			setDefaultLyricsToTextBox(0);
			if (total_page > 1) {
				// Page 1 goes to the even box, so both boxes start unhighlighted.
				setDefaultLyricsToTextBox(1);
			}

			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				currentFadeInCount = 0;
				currentFadeOutCount = 0;

				mp.stop();
				// Released and then nulled, so isPlaying and the position getters report no player
				// and the next click prepares a new one.
				mp.release();

				if (mHandler != null) {
					mHandler.removeCallbacks(mUpdateTimeTask);
				}

				fadeInHandler.removeCallbacks(fadeInRunnable);

				songProgressBar.setProgress(0);
				songCurrentDurationLabel.setText("0:00");

				mp = null;

				btnPlay.setImageResource(R.drawable.play_btn);
			}
			lastLine = null;

		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Same teardown as stopPlaying without notifying the activity or resetting the lyric boxes.
	 */
	public void stop() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}

			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				currentFadeInCount = 0;
				currentFadeOutCount = 0;

				mp.stop();
				mp.release();

				if (mHandler != null) {
					mHandler.removeCallbacks(mUpdateTimeTask);
				}

				fadeInHandler.removeCallbacks(fadeInRunnable);

				songProgressBar.setProgress(0);
				songCurrentDurationLabel.setText("0:00");

				mp = null;

				btnPlay.setImageResource(R.drawable.play_btn);
			}
			lastLine = null;

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void play() {
		// An AsyncTask runs only once, so each play builds a new task and, through playSong, a new
		// MediaPlayer.
		new playSongTask().execute();
	}

	public void pause() {
		// pause and resume both toggle, so calling pause on a paused player resumes it; the
		// clicked view is ignored, so null is accepted.
		btnPlayPauseClick.onClick(null);
	}

	public Boolean isPlaying() {

		// Returns null, not false, when there is no player; callers must check before unboxing.
		return mp != null ? mp.isPlaying() : null;
	}

	public void resume() {
		btnPlayPauseClick.onClick(null);
	}

	public MediaPlayer getMediaPlayer() {
		return mp;
	}

	public Integer getMediaPlayerCurrentPosition() {
		return mp != null ? mp.getCurrentPosition() : null;
	}

	/**
	 * onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground blocks in
	 * prepare, and onPostExecute starts playback only if preparation succeeded.
	 */
	private class playSongTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			playSong();
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(songDetailActivity);
			dialog.setMessage(context.getString(R.string.buffering_dialog));
			dialog.setCancelable(false);
			dialog.show();
		};

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A null player means playSong failed and released it, so the button stays on play.
			if (mp == null) {
				return;
			}
			// Changing Button Image to pause image
			btnPlay.setImageResource(R.drawable.pause_btn);

			songProgressBar.setProgress(0);
			// The bar runs from 0 to 100 and is converted to and from milliseconds by the Util
			// helpers.
			songProgressBar.setMax(100);
			// Updating progress bar
			updateProgressBar();
		}
	}

	// Prepare the media player for the song
	private void playSong() {
		// Stays false on any caught failure, so the half-built player is released and nulled
		// below, which onPostExecute checks.
		boolean prepared = false;
		try {
			search_in_page = 0;
			current_page = 0;

			mp = new MediaPlayer();
			songProgressBar.setOnSeekBarChangeListener(this);
			/* Set Media Player Listeners */
			mp.setOnCompletionListener(this);
			mp.setOnInfoListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);

			mp.reset();

			mp.setDataSource(song);
			
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// prepare is synchronous and blocks until the source is ready.
			mp.prepare();
			prepared = true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("PLAYER", "IllegalArgumentException: " + e.getMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("PLAYER", "IllegalStateException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("PLAYER", "IOException: " + e.getMessage());

		}
		if (!prepared && mp != null) {
			mp.release();
			mp = null;
		}

	}

	/**
	 * Start playback and the timer on seekbar
	 * */
	public void updateProgressBar() {
		// Requires a prepared player; the fade-ins are posted with their full delays because a
		// fresh player starts at position 0.
		mp.start();

		fadeInHandler.removeCallbacks(fadeInRunnable);

		for (int i = currentFadeInCount; i < SongDetailsOfflineActivity.pageFadeInDelayed
				.size(); i++) {
			fadeInHandler
					.postDelayed(
							fadeInRunnable,
							SongDetailsOfflineActivity.pageFadeInDelayed.get(i).delayed);

		}

		// A new Handler is created on the calling thread (the UI thread when called from
		// onPostExecute); updateProgressBarNow and the tick loop depend on it existing.
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
	}

	/**
	 * Restarts the timer task at once and reschedules the remaining page
	 * fade-in tasks relative to the current playback position.
	 */
	public void updateProgressBarNow() {
		// Removing before posting keeps a single tick loop running, and posting without delay
		// updates the labels and lyrics at once after a seek.
		mHandler.removeCallbacks(mUpdateTimeTask);

		mHandler.post(mUpdateTimeTask);

		fadeInHandler.removeCallbacks(fadeInRunnable);

		long minusInDelay = mp.getCurrentPosition(); // this is a amount will be
														// substracted from
														// delay time of pages
														// which will be
														// appended to
														// handler

		Log.i("fade in", "after pause" + minusInDelay);
		if (currentFadeInCount < SongDetailsOfflineActivity.pageFadeInDelayed
				.size()) {
			for (int i = currentFadeInCount; i < SongDetailsOfflineActivity.pageFadeInDelayed
					.size(); i++) {

				// these are the fade in tasks for the remaining pages

				fadeInHandler
						.postDelayed(
								fadeInRunnable,
								SongDetailsOfflineActivity.pageFadeInDelayed
										.get(i).delayed - minusInDelay);
				Log.i("fade in",
						"after pause"
								+ (SongDetailsOfflineActivity.pageFadeInDelayed
										.get(i).delayed - minusInDelay));
			}
		}
	}

	public long getCurrentPosition() {
		// -1 means no player.
		return mp != null ? mp.getCurrentPosition() : -1;

	}

	Animation fadeInAnimation;
	Animation fadeOutAnimation;

	private void changeTimeAndProress() {
		// Reads only the saved durations, so it also works after the player is gone.
		songTotalDurationLabel.setText("" + Util.milliSecondsToTimer(totalDuration));
		songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentDuration));
		songProgressBar.setProgress(Util.getProgressPercentage(currentDuration, totalDuration));
	}

	/*
	 * This method shows Page for given index.
	 */

	private void setDefaultLyricsToTextBox(int currentFadeInCount) {

		// Draws page index as bold text without word highlighting; index 0 gives (0+1) % 2 = 1 and
		// goes to the odd box, index 1 to the even box, so pages alternate between the two views.
		TextView t = null;

		if ((currentFadeInCount + 1) % 2 == 0) {
			t = songDetailActivity.txtLyricsEnglishEven;

		} else {
			t = songDetailActivity.txtLyricsEnglishOdd;

		}
		if (OtherLanguageLyrics != null) {

			Page p = hmPage.get(currentFadeInCount);
			String firstLine = "";

			String[] firstLines = p.lines.split("<br>");

			Set<Long> l = p.hmWord.keySet();
			// The translation offset comes from the first key in the page's word map; e.g. if that
			// word has line_no 3, its lines are paired with translations 2, 3 and so on. A page
			// with no words throws here.
			int line_num = p.hmWord.get(l.iterator().next()).line_no - 1;

			for (int i = 0; i < firstLines.length; i++) {

				firstLine = firstLine + firstLines[i] + "<br>";
				if (OtherLanguageLyrics.length > line_num) {
					firstLine = firstLine
							+ "<font color=\"#FFFF00\"><b>"
							+ OtherLanguageLyrics[line_num]
							+ "</b></font><br>";

				}
				line_num++;
			}
			String default_line = "<b>" + firstLine + "</b>";
			t.setText(Html.fromHtml(default_line));
		} else {

			Page p = hmPage.get(currentFadeInCount);
			String default_line = "<b>" + p.lines + "</b>";
			t.setText(Html.fromHtml(default_line));
		}
	}

	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Each run reschedules itself, including after a caught exception, so one bad tick does
		// not stop the loop; it ends once mp or mHandler is null.
		public void run() {

			try {
				if (mp != null && mHandler != null) {
					totalDuration = mp.getDuration();
					currentDuration = mp.getCurrentPosition();

					/* Start Song & Lyrics code */

					/* start of preview code */
					/* preview play case */
					if (currentDuration > General.free_play_time) {
						// Only preview playback past the free time is stopped; non-preview
						// playback is always valid, and login changes only the message.
						Boolean playValid=true;
						String errMsg="";
						
						if (prefs.getBoolean(General.PREFS_login,false)) {
							
							if (preview) {
								playValid = false;
								errMsg=getResources().getString(R.string.song_purchase_error);
							}else{
								playValid=true;
							}
						} else {	
							
							if (preview) {
								playValid = false;
								errMsg=getResources().getString(R.string.song_play_login_error);
							} else {
								playValid = true;
							}
						}
						
						// stopPlaying resets the player and UI, and the listener set by
						// setOnPreviewCompleteListner receives the message; returning skips the
						// repost.
						if (!playValid) {
							mp.stop();
							mHandler.removeCallbacks(mUpdateTimeTask);
							stopPlaying();
							previewCompleteListner.onPreviewComplete(errMsg);
							//to stop preview
							return;
							}
						}
					/* end of preview code */

					changeTimeAndProress();

					// The search restarts from the page found last time, so earlier pages are not
					// rescanned on every tick.
					search_in_page = current_page;
					// Key of the word whose start and end bracket the position, or -1 when the
					// position falls between words.
					long curWordIndex = searchHMKey(currentDuration);
					if (prev_page_index < 0
							|| prev_page_index != curWordIndex) {

						TextView t;

						if ((current_page + 1) % 2 == 0) {
							t = songDetailActivity.txtLyricsEnglishEven;

						} else {
							t = songDetailActivity.txtLyricsEnglishOdd;

						}

						int last_red_line_no = 0;
						Page page = hmPage.get(current_page);
						// Only a positive key counts as a found word; -1 takes the branch further
						// below.
						if (curWordIndex > 0) {
							Word w = page.hmWord.get(curWordIndex);

							if (w != null) {
								w.selected = true;
								page.hmWord.put(curWordIndex, w);

								if (page != null) {

									String line = "";

									/* For line highlighting */
									LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();

									w1.putAll(page.hmWord);
									Set<Long> words = w1.keySet();
									for (Long l : words) {

										Word cur_w = w1.get(l);

										if (l <= curWordIndex) {

											if (cur_w.text.contains("<br>")) {
												// Counts completed red lines, which drives the
												// scroll target below.
												last_red_line_no++;

												line = line
														+ "<b><font color=\"red\">"
														+ cur_w.text.replace(
																"<br>", "")
														+ "</font></b>"
														+ "<br>";

											} else {
												line = line
														+ "<b><font color=\"red\">"
														+ cur_w.text
														+ "</font></b>";

											}

										} else {
											if (cur_w.text.contains("<br>")) {
												line = line
														+ "<b>"
														+ cur_w.text.replace(
																"<br>", "")
														+ "</b>" + "<br>";

											} else {

												line = line + "<b>"
														+ cur_w.text + "</b>";

											}

										}

										// A translation line follows each line-ending word when
										// its index is inside the array.
										if (OtherLanguageLyrics != null
												&& OtherLanguageLyrics.length > cur_w.line_no - 1
												&& cur_w.text.contains("<br>")) {
											line += "<font color=\"#FFFF00\"><b>"
													+ OtherLanguageLyrics[cur_w.line_no - 1]
													+ "</b></font>" + "<br>";

										}

									}
									lastLine = line;
									t.setText(Html.fromHtml(line));

								}
								// Later ticks inside the same word skip the redraw.
								prev_page_index = curWordIndex;

							}

							// scroll so that the last highlighted line stays visible
							int lineNumber;

							// The target line is two past the last red line end, doubled when
							// translations interleave, then clamped to the line count. E.g. 3 red
							// lines with translation give (3+2)*2 = 10; with line tops 40 px apart
							// and a 300 px view, the view scrolls 400 - 300 = 100 px.
							last_red_line_no = last_red_line_no + 2;

							if (OtherLanguageLyrics != null) {
								last_red_line_no = last_red_line_no * 2;
							}

							if (last_red_line_no > t.getLineCount()) {
								last_red_line_no = t.getLineCount();
							}

							lineNumber = last_red_line_no;

							int scrollAmount = t.getLayout().getLineTop(
									lineNumber)
									- t.getHeight();
							if (scrollAmount > 0) {
								t.scrollTo(0, scrollAmount);

							} else {
								t.scrollTo(0, 0);
							}

							// Prepares the following page as plain text in the other box.
							setDefaultLyricsToTextBox(current_page + 1);

						} else if (curWordIndex == -1) {
							
							// Between words the last highlighted HTML is kept; before any
							// highlight the plain page is shown.
							if (lastLine != null
									&& !lastLine.equals("")) {
								t.setText(Html.fromHtml(lastLine));

							} else {
								setDefaultLyricsToTextBox(current_page);
							}
						}
					}

					/* End Song & Lyrics code */

					// Running this thread again after timerUpdateTime milliseconds
					mHandler.postDelayed(this, timerUpdateTime);

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PLAYER", "Exception: " + e.getMessage());

				if (mHandler != null) {
					// Running this thread again after timerUpdateTime milliseconds
					mHandler.postDelayed(this, timerUpdateTime);
				}

			}
		}

	};

	/**
	 * Created at field initialization, so it posts to the thread that constructed the view.
	 */
	private Handler fadeInHandler = new Handler();

	private Runnable fadeInRunnable = new Runnable() {

		public void run() {
		}
	};

	int currentFadeOutCount = 0;

	/* Start Song & Lyrics code */

	private long searchHMKey(Long curtime) {
		// Scans the words of search_in_page in map order. The first word starting after the given
		// time ends the search with -1, treating the time as a gap. A word whose start and end
		// bracket it sets current_page to its page_no and returns its key. Exceptions are passed
		// to HandleException and give -1.
		long sel_key = -1;
		long sel_l = -1;

		Boolean stopRecursion = false;

		try {
			Set<Long> w = hmPage.get(search_in_page).hmWord.keySet();
			if (w != null) {

				if (w.size() > 0) {
					for (Long l : w) {
						Word wrd = hmPage.get(search_in_page).hmWord.get(l);
						if (wrd.lng_start > curtime) {

							stopRecursion = true;
							break;
						} else {

							if (curtime >= wrd.lng_start
									&& curtime <= wrd.lng_end) {
								sel_l = l;
								current_page = wrd.page_no;
								break;
							}

						}
					}
				}
				if (sel_l == -1) {
					sel_key = sel_l;
					// Only when the whole page ended before the given time does the search move
					// on. E.g. page 0 ends at 5000 ms, and for a time of 6200 ms with page 1's
					// first word at 6000–6500 the recursion returns that key and sets current_page
					// to 1.
					if (!stopRecursion) {
						if (search_in_page < total_page - 1) {
							search_in_page = search_in_page + 1;
							sel_key = searchHMKey(curtime);

						}
					}
				} else {
					sel_key = sel_l;
				}
			}
		} catch (Exception ex) {
			HandleException.catchException(ex, true);
		}
		return sel_key;
	}

	/* End Song & Lyrics code */

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

		// While dragging, only the label follows the thumb; the player moves in
		// onStopTrackingTouch.
		if (fromTouch && mp != null) {
			int currentPosition = Util.progressToTimer(seekBar.getProgress(),
					Integer.parseInt("" + totalDuration));
			songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentPosition));

		}

	}

	/**
	 * When user starts moving the progress handler
	 * */
	public void onStartTrackingTouch(SeekBar seekBar) {

		// Removing the mUpdateTimeTask thread while seeking
		mHandler.removeCallbacks(mUpdateTimeTask);
		// Stops the tick loop during the drag so it cannot pull the thumb back; this assumes
		// playback has already created mHandler.
		songDetailActivity.runOnUiThread(new Runnable() {

			public void run() {
				if (dialog == null) {
					dialog = new ProgressDialog(context);
				}
				if (!dialog.isShowing()) {
					dialog.show();

				}
			}
		});
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Seeks, then takes the first pageFadeOutDelayed entry later than the new position as the
		// current page. E.g. entries 10000, 25000 and 40000 with a seek to 18000 give page 1. A
		// position past every entry leaves page 0.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (mp != null) {

			search_in_page = 0;
			current_page = 0;

			int totalDuration = mp.getDuration();
			int currentPosition = Util.progressToTimer(seekBar.getProgress(),
					totalDuration);

			// forward or backward to certain seconds
			mp.seekTo(currentPosition);

			currentDuration = mp.getCurrentPosition();

			for (int i = 0; i < SongDetailsOfflineActivity.pageFadeOutDelayed.size(); i++) {
				if ((SongDetailsOfflineActivity.pageFadeOutDelayed.get(i).delayed) > currentDuration) {
					current_page = i;
					if ((SongDetailsOfflineActivity.pageFadeOutDelayed.get(
							current_page).delayed) > currentDuration) {
						currentFadeInCount = current_page;

					} else {
						currentFadeInCount = current_page + 1;
					}

					currentFadeOutCount = current_page;
					break;

				}

			}

			// here empty the textview and then show the current page
			songDetailActivity.txtLyricsEnglishOdd.setText("");
			songDetailActivity.txtLyricsEnglishEven.setText("");

			setDefaultLyricsToTextBox(current_page);

			// update timer progress again
			updateProgressBarNow();
		} else {
			// With no player, the thumb snaps back to the start.
			seekBar.setProgress(0);
		}
	}

	/**
	 * The player is kept after completion; the next click calls start(), which restarts a
	 * completed MediaPlayer from the beginning.
	 */
	public void onCompletion(MediaPlayer _mediaPlayer) {

		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			btnPlay.setImageResource(R.drawable.play_btn);

			current_page = 0;
			songDetailActivity.recordWhenExits(false, false);
		}
	}

	/**
	 * Releases without calling stop; the owner should call this when it is destroyed.
	 */
	public void onDestroy() {

		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		fadeInHandler.removeCallbacks(fadeInRunnable);

		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/* Shows a dialog while the player is buffering */
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e("AudioPlayer", "onInfo:" + what);
		// Returning true marks each info event as handled.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {

			Log.e("AudioPlayer", "MEDIA_INFO_BUFFERING_START ");

			if (bufferDialog == null) {
				bufferDialog = new ProgressDialog(context);
			}

			bufferDialog.setMessage(context.getString(R.string.buffering_dialog));

			if (!bufferDialog.isShowing()) {
				bufferDialog.show();

			}
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

			Log.e("AudioPlayer", "MEDIA_INFO_BUFFERING_END ");

			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}

		}
		return true;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("AudioPlayer", "onError:" + what);
		// The error code is compared with the buffering info constants; any other code tears the
		// player down. Returning true marks the error handled, so MediaPlayer does not then call
		// onCompletion.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {

			Log.e("AudioPlayer", "onError.MEDIA_INFO_BUFFERING_START ");

			if (bufferDialog == null) {
				bufferDialog = new ProgressDialog(context);
			}

			bufferDialog.setMessage(context.getString(R.string.buffering_dialog));

			if (!bufferDialog.isShowing()) {
				bufferDialog.show();

			}
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

			Log.e("AudioPlayer", "onError.MEDIA_INFO_BUFFERING_END ");

			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}

		} else {
			if (mHandler != null) {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
			fadeInHandler.removeCallbacks(fadeInRunnable);

			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}

			if (this.mp != null) {
				this.mp.release();
				this.mp = null;
			}
			search_in_page = 0;
			current_page = 0;
			btnPlay.setImageResource(R.drawable.play_btn);
		}
		return true;
	}
	
}
