/*
 * Streams one song with MediaPlayer inside a LinearLayout that holds a play/pause button, a seek
 * bar and two time labels, and highlights the lyrics word by word as playback moves on. The host
 * SongDetailsActivity hands over the song through setSong, the timed pages and words through
 * setLyrics, and optional translated lines through setOtherLanguageLyrics. play() prepares the
 * player on a background AsyncTask, then updateProgressBar starts playback and a Handler loop.
 * Every timerUpdateTime milliseconds mUpdateTimeTask reads the position, enforces the preview time
 * limit, updates the seek bar and renders the current page as HTML. current_page, search_in_page,
 * currentFadeInCount and lastLine are shared by that loop, the seek handlers and the stop and
 * error paths, and those paths reset them.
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
import com.brinolin.app.plus.SongDetailsActivity;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * playSong registers this view as the MediaPlayer's completion, info, buffering and error
 * listener, and as the seek bar's change listener.
 */
public class AudioPlayer extends LinearLayout implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

	private ImageButton btnPlay;
	private SeekBar songProgressBar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	/**
	 * Null whenever no song is prepared: stop, stopPlaying, onError and onDestroy release the
	 * player and clear this field, so most methods test it first.
	 */
	private MediaPlayer mp;
	/**
	 * Created in updateProgressBar on the thread that calls it, so it stays null until the first
	 * playback has started.
	 */
	private Handler mHandler;
	/**
	 * Last position and length in milliseconds read by the update loop; changeTimeAndProress
	 * formats these stored values.
	 */
	private long currentDuration;
	private long totalDuration;
	/**
	 * Update loop period in milliseconds; 120 ms gives roughly eight updates per second.
	 */
	private int timerUpdateTime = 120;
	Context context;
	/**
	 * Lyrics pages keyed by index 0 to total_page - 1; searchHMKey walks them in index order.
	 */
	private SparseArray<Page> hmPage;
	private int total_page = 0;
	/**
	 * Page that searchHMKey is currently scanning; each loop run seeds it from current_page, so
	 * the search does not restart at page 0.
	 */
	private int search_in_page = 0;
	/**
	 * One translated line per lyrics line, indexed by Word.line_no - 1; null when the language is
	 * English.
	 */
	private String[] OtherLanguageLyrics;
	/**
	 * Page whose words are highlighted; its parity picks which of the two alternating text views
	 * gets written.
	 */
	private int current_page = 0;
	private Boolean preview;
	/**
	 * Holds the key of the last highlighted word; the loop renders again only when that key
	 * changes.
	 */
	private long prev_page_index = -1;
	private PreviewCompleteListner previewCompleteListner;
	ProgressDialog dialog;
	ProgressDialog bufferDialog;
	private String song;
	private SongDetailsActivity songDetailActivity;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	/**
	 * Index into SongDetailsActivity.pageFadeInDelayed of the first fade-in not yet reached; every
	 * scheduling loop starts from it.
	 */
	private int currentFadeInCount = 0;
	/**
	 * Last rendered HTML, shown again while the position falls between two words.
	 */
	private String lastLine = null;
	protected SharedPreferences prefs;

	public AudioPlayer(Context context) {
		super(context);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A repeat count of 0 makes each fade animation run once.
		fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeInAnimation.setRepeatCount(0);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOutAnimation.setRepeatCount(0);

	}

	/**
	 * Inflation constructor; the child views are not bound until onFinishInflate.
	 */
	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeInAnimation.setRepeatCount(0);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOutAnimation.setRepeatCount(0);
	}

	/**
	 * Points this instance's view fields at the children of newPlayer and keeps the MediaPlayer
	 * and lyric state here. The play/pause icon is copied from the old button, and the labels and
	 * bar are redrawn from the stored durations.
	 */
	public void refreshViewForOrientation(AudioPlayer newPlayer) {
		ImageButton oldbtnPlay = this.btnPlay;
		this.btnPlay = (ImageButton) newPlayer.findViewById(R.id.btnPlay);
		btnPlay.setImageDrawable(oldbtnPlay.getDrawable());
		btnPlay.setOnClickListener(btnPlayPauseClick);
		songProgressBar = (SeekBar) newPlayer.findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) newPlayer.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) newPlayer.findViewById(R.id.songTotalDurationLabel);
		changeTimeAndProress();
	}

	public MediaPlayer getMediaPlayer() {
		return mp;
	}

	/**
	 * Returns null instead of a position when no player exists, so callers that unbox to int must
	 * check first.
	 */
	public Integer getMediaPlayerCurrentPosition() {
		return (mp != null) ? mp.getCurrentPosition() : null;
	}

	/**
	 * Splits on the platform line separator, giving one array entry per lyrics line. "English" in
	 * any letter case clears the translation. If an exception occurs, such as a null language, it
	 * is printed and the previous value stays.
	 */
	public void setOtherLanguageLyrics(String language, String lyrics) {
		try {
			if (!language.equalsIgnoreCase("English"))
				OtherLanguageLyrics = lyrics.split(System.getProperty("line.separator"));
			else
				OtherLanguageLyrics = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setOnPreviewCompleteListner(PreviewCompleteListner previewCompleteListner) {
		this.previewCompleteListner = previewCompleteListner;
	}

	/**
	 * Casting to SongDetailsActivity throws if any other object is passed; preview decides whether
	 * the update loop stops play after the free time.
	 */
	public void setSong(Object activity, String song, Boolean preview) {
		this.song = song;
		this.songDetailActivity = (SongDetailsActivity) activity;
		this.preview = preview;
	}

	/**
	 * Stores the same three values as setSong, in the same way.
	 */
	public void setSongFromAsset(Object activity, String song, Boolean preview) {
		this.song = song;
		this.songDetailActivity = (SongDetailsActivity) activity;
		this.preview = preview;
	}

	public void setLyrics(SparseArray<Page> hmPage) {
		this.hmPage = hmPage;
		// total_page bounds how far searchHMKey may recurse.
		total_page = this.hmPage.size();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Child views exist only once inflation is finished, so they are looked up here and not in
		// the constructors.
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

		// Listeners
		btnPlay.setOnClickListener(btnPlayPauseClick);
	}

	private OnClickListener btnPlayPauseClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Pausing cancels the update loop and the pending fade-ins, so neither runs ahead
			// while the audio is held.
			if (mp != null && mp.isPlaying()) {
				changeHeightOftext(160);
				mp.pause();
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);
				fadeInHandler.removeCallbacks(fadeInRunnable);
				btnPlay.setImageResource(R.drawable.play_btn);
			} else if (mp != null && !mp.isPlaying()) {
				if (General.isOnline(context)) {
					changeHeightOftext(210);
					mp.start();
					if (mHandler != null)
						mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
					fadeInHandler.removeCallbacks(fadeInRunnable);
					// postDelayed counts from now, so each fade-in time is reduced by the current
					// position. A fade-in at 30000 ms resumed at 12000 ms is posted 18000 ms
					// ahead.
					long minusInDelay = mp.getCurrentPosition();
					for (int i = currentFadeInCount; i < SongDetailsActivity.pageFadeInDelayed.size(); i++) {
						fadeInHandler.postDelayed(fadeInRunnable, SongDetailsActivity.pageFadeInDelayed.get(i).delayed - minusInDelay);
					}
					btnPlay.setImageResource(R.drawable.pause_btn);
				}else{
					stop();
					Util.DisplayConnectionErrorDialog(context);
				}
			} else if (song == null || song.equals("")) {
				songProgressBar.setEnabled(false);
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(getResources().getString(R.string.no_audio_found));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						songDetailActivity.finish();
					}
				});
				alertDialog.show();

			} else {
				// A press with a song but no player yet (first play, or after stop) starts the
				// preparation task.
				changeHeightOftext(210);
				play();
			}
		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread. doInBackground calls playSong, whose
	 * prepare() blocks until the stream is ready.
	 */
	private class playSongTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(songDetailActivity);
			dialog.setMessage(context.getString(R.string.buffering_dialog));
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			playSong();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// playSong leaves mp null when preparation failed, so only the dialog is dismissed and
			// playback does not start.
			if (mp == null)
				return;
			btnPlay.setImageResource(R.drawable.pause_btn);

			// set Progress bar values
			songProgressBar.setProgress(0);
			// A maximum of 100 matches the percentage that Util.getProgressPercentage returns.
			songProgressBar.setMax(100);

			updateProgressBar();
		}

	}

	/**
	 * Unlike stop, this first records the exit through the activity and puts the default text back
	 * in both lyric boxes. It resets the bar, label and icon only when a player existed.
	 */
	public void stopPlaying() {
		songDetailActivity.recordWhenExits(false, false);

		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (bufferDialog != null && bufferDialog.isShowing())
				bufferDialog.dismiss();

			// Page 0 maps to the odd view ((0+1)%2 = 1) and page 1 to the even view, so both boxes
			// get their opening text.
			setDefaultLyricsToTextBox(0);
			setDefaultLyricsToTextBox(1);
			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				currentFadeInCount = 0;
				mp.stop();
				mp.release();
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);
				fadeInHandler.removeCallbacks(fadeInRunnable);
				// set Progress bar values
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
	
	/**
	 * Resets the bar, label and icon even when no player exists. Offline handling and the seek bar
	 * use it in that case.
	 */
	public void stop(){
		try {

			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (bufferDialog != null && bufferDialog.isShowing())
				bufferDialog.dismiss();

			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				currentFadeInCount = 0;
				mp.stop();
				mp.release();
				
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);
				fadeInHandler.removeCallbacks(fadeInRunnable);
				mp = null;
			}

			songProgressBar.setProgress(0);
			songCurrentDurationLabel.setText("0:00");
			btnPlay.setImageResource(R.drawable.play_btn);
			lastLine = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void play() {
		// Without a connection nothing is prepared; the player is stopped and the connection error
		// dialog is shown.
		if (General.isOnline(context)) {
			new playSongTask().execute();
		} else {
			stop();
			Util.DisplayConnectionErrorDialog(context);
		}

	}

	/**
	 * Returns null, not false, when no player exists.
	 */
	public Boolean isPlaying() {
		return (mp != null) ? mp.isPlaying() : null;
	}

	public void pause() {
		// Both pause and resume replay the button click, so each one toggles on the current state;
		// calling pause on a paused player resumes it.
		btnPlayPauseClick.onClick(null);
	}

	public void resume() {
		btnPlayPauseClick.onClick(null);
	}

	/**
	 * Function to play a song
	 */

	private void playSong() {
		// Builds a fresh player, registers the listeners, points it at the song and prepares it
		// synchronously. This runs on the AsyncTask's background thread.
		try {
			search_in_page = 0;
			current_page = 0;
			mp = new MediaPlayer();
			songProgressBar.setOnSeekBarChangeListener(this); // Important
			mp.setOnCompletionListener(this); // Important
			mp.setOnInfoListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);
			mp.reset();
			mp.setDataSource(song);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare();
			return;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("PLAYER","IllegalArgumentException: " + e.getMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("PLAYER","IllegalStateException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("PLAYER","IOException: " + e.getMessage());
		}
		// Reached only through one of the catches, because success returns early; the half-built
		// player is released so onPostExecute sees null.
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/**
	 * Start playback and schedule the timer and fade-in updates
	 */

	public void updateProgressBar() {
		// Playback starts at position 0, so the fade-ins are posted with their full delays. A new
		// Handler then starts the update loop on the calling thread, which is the UI thread from
		// onPostExecute.
		mp.start();
		fadeInHandler.removeCallbacks(fadeInRunnable);
		for (int i = currentFadeInCount; i < SongDetailsActivity.pageFadeInDelayed.size(); i++) {
			fadeInHandler.postDelayed(fadeInRunnable, SongDetailsActivity.pageFadeInDelayed.get(i).delayed);
		}
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
	}

	/**
	 * Used after a seek: it runs the update loop at once instead of after a tick, and it reposts
	 * the remaining fade-ins relative to the new position.
	 */
	public void updateProgressBarNow() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
		fadeInHandler.removeCallbacks(fadeInRunnable);
		long minusInDelay = mp.getCurrentPosition();
		Log.i("fade in", "after pause" + minusInDelay);
		if (currentFadeInCount < SongDetailsActivity.pageFadeInDelayed.size()) {
			for (int i = currentFadeInCount; i < SongDetailsActivity.pageFadeInDelayed.size(); i++) {
				fadeInHandler.postDelayed(fadeInRunnable, SongDetailsActivity.pageFadeInDelayed.get(i).delayed - minusInDelay);
				Log.i("fade in", "after pause" + (SongDetailsActivity.pageFadeInDelayed.get(i).delayed - minusInDelay));
			}
		}
	}

	public long getCurrentPosition() {
		// -1 signals that no player exists.
		return (mp != null) ? mp.getCurrentPosition() : -1;
	}

	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Each run refreshes the time display, moves the highlight to the word under the current
		// position and posts itself again. Runs stop when the player or handler is gone.
		public void run() {
			try {

				if (mp != null && mHandler != null) {
					totalDuration = mp.getDuration();
					currentDuration = mp.getCurrentPosition();
					// Past the free time, any preview play stops; the message depends on login
					// (logged out gives the login message, logged in gives the purchase message).
					// Non-preview plays continue.
					if (currentDuration > General.free_play_time) {
						Boolean playValid = true;
						String errMsg = "";
						if (!prefs.getBoolean(General.PREFS_login, false)) {
							if (preview) {
								playValid = false;
								errMsg = getResources().getString(R.string.song_play_login_error);
							} else {
								playValid = true;
							}
						} else {
							if (preview) {
								playValid = false;
								errMsg = getResources().getString(R.string.song_purchase_error);

							}
						}
						if (!playValid) {
							mp.stop();
							mHandler.removeCallbacks(mUpdateTimeTask);
							stopPlaying();
							previewCompleteListner.onPreviewComplete(errMsg);
							return;
						}
					}
					// Update time labels and progress bar
					changeTimeAndProress();

					// The search starts on the page last highlighted, and searchHMKey may move
					// current_page forward.
					search_in_page = current_page;
					long curWordIndex = searchHMKey(currentDuration);

					if (prev_page_index < 0 || prev_page_index != curWordIndex) {

						// Page 0 renders into the odd view and page 1 into the even view, so
						// consecutive pages alternate between the two boxes.
						TextView t = ((current_page + 1) % 2 == 0) ? songDetailActivity.txtLyricsEnglishEven : songDetailActivity.txtLyricsEnglishOdd;

						int last_red_line_no = 0;

						Page page = hmPage.get(current_page);
						// Keys above 0 are words; -1 means the position is before a word or in a
						// gap between words.
						if (curWordIndex > 0) {

							Word w = page.hmWord.get(curWordIndex);
							if (w != null) {

								w.selected = true;
								page.hmWord.put(curWordIndex, w);
								if (page != null) {
									String line = "";
									// Copies the page's words, then renders each one: keys at or
									// below the current key in red, the rest in plain bold. Each
									// word that carries <br> ends a line; a red one also counts
									// toward last_red_line_no.
									LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
									w1.putAll(page.hmWord);
									Set<Long> words = w1.keySet();
									for (Long l : words) {
										Word cur_w = w1.get(l);
										if (l <= curWordIndex) {
											if (cur_w.text.contains("<br>")) {
												last_red_line_no++;
												line += ("<b><font color=\"red\">" + cur_w.text.replace("<br>", "") + "</font></b>" + "<br>");
											} else {
												line += ("<b><font color=\"red\">" + cur_w.text + "</font></b>");
											}
										} else {
											if (cur_w.text.contains("<br>")) {
												line += ("<b>" + cur_w.text.replace("<br>", "") + "</b>" + "<br>");
											} else {
												line += ("<b>" + cur_w.text + "</b>");
											}
										}
										// line_no is 1-based, so the translation for a line is at
										// index line_no - 1 and follows that line in yellow.
										if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > (cur_w.line_no - 1) && cur_w.text.contains("<br>"))
											line += ("<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[cur_w.line_no - 1] + "</b></font><br>");
									}
									lastLine = line;
									t.setText(Html.fromHtml(line));

								}
								prev_page_index = curWordIndex;
							}
							// Scrolls two lines past the last red line, or twice that count when
							// translations double the lines. Example: 3 red lines give 5, or 10
							// with translation; a line top at 400 px in a 300 px view scrolls by
							// 100.
							last_red_line_no += 2;
							if (OtherLanguageLyrics != null)
								last_red_line_no = last_red_line_no * 2;
							if (last_red_line_no > t.getLineCount()) {
								last_red_line_no = t.getLineCount();
							}
							int scrollAmount = t.getLayout().getLineTop(last_red_line_no) - t.getHeight();
							if (scrollAmount > 0)
								t.scrollTo(0, scrollAmount);
							else
								t.scrollTo(0, 0);
							// Preloads the next page's default text into the other text view so it
							// is ready when the highlight moves there.
							setDefaultLyricsToTextBox(current_page + 1);
						} else if (curWordIndex == -1) {
							// Between words, the last rendered HTML is shown again; before
							// anything has been rendered, the page's plain text is shown.
							if (lastLine == null || lastLine.equals("")) {
								setDefaultLyricsToTextBox(current_page);

							} else {
								t.setText(Html.fromHtml(lastLine));
							}
						}

					}
					// Running this thread again after timerUpdateTime milliseconds
					mHandler.postDelayed(this, timerUpdateTime);
				}
			} catch (Exception e) {
				// Reposting keeps the loop alive after a failed run.
				e.printStackTrace();
				Log.e("PLAYER","Exception: " + e.getMessage());

				if (mHandler != null)
					mHandler.postDelayed(this, timerUpdateTime);
			}
		}
	};

	private void changeHeightOftext(int i) {
	}

	private Handler fadeInHandler = new Handler();
	private Runnable fadeInRunnable = new Runnable() {

		@Override
		public void run() {
		}
	};

	/**
	 * The argument is a page index, and its parity picks the text view the same way the update
	 * loop does. With translations, each <br>-separated line is followed by its translated line,
	 * counted from the page's first word; a first word with line_no 5 starts at translation index
	 * 4.
	 */
	private void setDefaultLyricsToTextBox(int currentFadeInCount2) {
		TextView t = ((currentFadeInCount2 + 1) % 2 == 0) ? songDetailActivity.txtLyricsEnglishEven : songDetailActivity.txtLyricsEnglishOdd;
		if (OtherLanguageLyrics != null) {
			Page p = hmPage.get(currentFadeInCount2);
			String firstLine = "";

			String[] firstLines = p.lines.split("<br>");
			Set<Long> l = p.hmWord.keySet();
			// Takes the line number from the first word in the page's map, so the page needs at
			// least one word.
			int line_num = p.hmWord.get(l.iterator().next()).line_no - 1;
			for (int i = 0; i < firstLines.length; i++) {
				firstLine += (firstLines[i] + "<br>");
				if (OtherLanguageLyrics.length > line_num)
					firstLine += ("<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[line_num] + "</b></font><br>");
				line_num++;
			}
			String default_line = "<b>" + firstLine + "</b>";
			t.setText(Html.fromHtml(default_line));

		} else {
			Page p = hmPage.get(currentFadeInCount2);
			String default_line = "<b>" + p.lines + "</b>";
			t.setText(Html.fromHtml(default_line));
		}
	}

	/**
	 * Draws from the stored durations, not from the player, so it also works after the player has
	 * been cleared.
	 */
	private void changeTimeAndProress() {
		// Displaying Total Duration time
		songTotalDurationLabel.setText("" + Util.milliSecondsToTimer(totalDuration));
		// Displaying time completed playing
		songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentDuration));

		// Updating progress bar
		int progress = (Util.getProgressPercentage(currentDuration, totalDuration));
		songProgressBar.setProgress(progress);
	}

	/**
	 * Scans the words of search_in_page in map order. It returns -1 as soon as a word starts after
	 * curtime (a gap); on a match it sets current_page to that word's page_no. When a page has
	 * neither, it moves to the next page, up to the last. Example: at 15000 ms, page 0 ends at
	 * 12000 and page 1's first word spans 14000–16000, so page 1's key is returned.
	 */
	private long searchHMKey(Long curtime) {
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
						} else if (curtime >= wrd.lng_start && curtime <= wrd.lng_end) {
							sel_l = l;
							current_page = wrd.page_no;
							break;
						}
					}
				}
				if (sel_l == -1 && !stopRecursion && search_in_page < total_page - 1) {
					search_in_page++;
					sel_l = searchHMKey(curtime);
				}
			}
		} catch (Exception e) {
			// Any failure is passed on to HandleException and -1 is returned.
			HandleException.catchException(e, true);
		}
		return sel_l;
	}
	/**
	 * When the progress handler is moved, update the current time label
	 * */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Only drags by the user update the label, showing the target time before the seek
		// happens; the long duration is passed through a String to get an int.
		if (fromTouch && mp != null) {
			int currentPosition = Util.progressToTimer(seekBar.getProgress(), Integer.parseInt("" + totalDuration));
			songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentPosition));
		}

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);

		// The dialog field is shared with the preparation dialog; it is created once and stays
		// visible while the user drags.
		songDetailActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dialog == null) {
					dialog = new ProgressDialog(context);
				}
				if (!dialog.isShowing())
					dialog.show();

			}
		});

	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the dragged position, then makes current_page and currentFadeInCount the first
		// page whose fade-out is still ahead. With fade-outs [20000, 45000, 70000] and a position
		// of 30000, both become 1; past the last one, both keep their earlier values. Both boxes
		// are cleared before that page's default text is shown.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (General.isOnline(context)) {
			if (mp != null) {
				seekBar.setEnabled(true);
				search_in_page = 0;
				current_page = 0;
				int totalDuration = mp.getDuration();
				int currentPosition = Util.progressToTimer(seekBar.getProgress(), totalDuration);
				mp.seekTo(currentPosition);
				currentDuration = mp.getCurrentPosition();
				for (int i = 0; i < SongDetailsActivity.pageFadeOutDelayed.size(); i++) {
					if (SongDetailsActivity.pageFadeOutDelayed.get(i).delayed > currentDuration) {
						current_page = i;
						currentFadeInCount = (SongDetailsActivity.pageFadeOutDelayed.get(current_page).delayed > currentDuration ? current_page : current_page + 1);
						break;
					}
				}
				songDetailActivity.txtLyricsEnglishOdd.setText("");
				songDetailActivity.txtLyricsEnglishEven.setText("");
				setDefaultLyricsToTextBox(current_page);

				updateProgressBarNow();
			} else
				seekBar.setProgress(0);
		} else {
			// Offline, the player is stopped and the bar is disabled until a new play succeeds.
			seekBar.setProgress(0);
			stop();
			seekBar.setEnabled(false);
			Util.DisplayConnectionErrorDialog(context);
		}

	}

	/**
	 * On song playing completed, stop the updates and reset the play button
	 * */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Acts only if the update loop ever started. The player is not released, so the next click
		// takes the resume branch, and start() on a completed player plays from the beginning.
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			btnPlay.setImageResource(R.drawable.play_btn);
			current_page = 0;
			songDetailActivity.recordWhenExits(false, false);
		}

	}

	/**
	 * Cancels both handlers' pending work before releasing, so no queued run touches a released
	 * player.
	 */
	public void onDestroy() {
		/* Release all media resources when finished*/
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);
		fadeInHandler.removeCallbacks(fadeInRunnable);
		if (mp != null)
			mp.release();
		mp = null;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e("AudioPlayer", "onInfo:" + what);
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if (bufferDialog == null) {
				bufferDialog = new ProgressDialog(context);
			}
			bufferDialog.setMessage(context.getString(R.string.buffering_dialog));

			if (!bufferDialog.isShowing()) {
				bufferDialog.show();
			}

		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}
		}
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("AudioPlayer", "onError:" + what);
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if (bufferDialog == null) {
				bufferDialog = new ProgressDialog(context);
			}
			bufferDialog.setMessage(context.getString(R.string.buffering_dialog));

			if (!bufferDialog.isShowing()) {
				bufferDialog.show();
			}

		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}
		}
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);
		fadeInHandler.removeCallbacks(fadeInRunnable);
		if (bufferDialog != null && bufferDialog.isShowing()) {
			bufferDialog.dismiss();
		}
		search_in_page = 0;
		current_page = 0;
		currentFadeInCount = 0;
		lastLine = null;
		this.mp = null;
		mp.release();
		songProgressBar.setProgress(0);
		songCurrentDurationLabel.setText("0:00");
		btnPlay.setImageResource(R.drawable.play_btn);
		return true;
	}
}
