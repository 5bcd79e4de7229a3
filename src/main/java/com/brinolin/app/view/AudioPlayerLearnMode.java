/*
 * Drives a two-track learn-mode player: a vocal MediaPlayer and a no-vocal MediaPlayer, both
 * loaded from the same song's timing data, take turns page by page. mUpdateTimeTask polls the
 * vocal track and highlights the sung words on the odd lyrics view. When the word search finds a
 * new page, the vocal track pauses and mIndicationRunnable runs a beep countdown, then starts the
 * no-vocal track, which mNovocalUpdateTimeTask follows on the even view. At the no-vocal track's
 * own page change, mTurnEndRunnable waits two seconds and resumes the vocal track, or with
 * repeating on it seeks both back to RepeatingSeakTime. lastRunHandlar records which step ran last
 * so play/pause can resume it.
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
import com.brinolin.app.plus.LearnModeSongDetailsActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Registers itself as the seek bar listener and as the info, buffering and error listener of both
 * players in playSong.
 */
public class AudioPlayerLearnMode extends LinearLayout implements
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
	/**
	 * mp is the vocal track and mpNoVokal the no-vocal track; both are null until playSong
	 * prepares them, and each is set back to null when it is released, which the click handler
	 * uses to tell the playback phases apart.
	 */
	private MediaPlayer mp, mpNoVokal;
	/**
	 * Set true by play and false by stop, stopPlaying and a failed load; nothing in this view
	 * reads it.
	 */
	public boolean isContinuePlaying;

	private String song, no_vokal_song;
	/**
	 * Last page HTML rendered for the vocal track; it is shown again with red turned to white on
	 * the even view as the line to sing during the no-vocal turn.
	 */
	private String lastLine;
	/**
	 * Same as lastLine for the no-vocal track; repeating mode prefers it when the countdown ends.
	 */
	private String no_vokal_lastLine;
	/**
	 * One translated line per lyric line, indexed by Word.line_no minus one; null means no
	 * translation is interleaved.
	 */
	private String[] OtherLanguageLyrics;

	private ImageButton btnPlay;
	private SeekBar songProgressBar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;

	/**
	 * Only mNovocalHandler is created here; mHandler stays null until updateProgressBar creates
	 * it, so every use outside the polling tasks checks it for null first.
	 */
	private Handler mHandler, mNovocalHandler = new Handler();

	/**
	 * Polling interval in milliseconds for both update tasks and the first delay after playback
	 * starts.
	 */
	private int timerUpdateTime = 110;

	private long currentDuration, totalDuration, currentNovocalDuration,
			totalNovocalDuration;

	/**
	 * total_page bounds the page search; search_in_page is where the next word search starts,
	 * current_page is the page of the word found last, and prev_page is the page the vocal task
	 * last rendered, so a difference between the last two marks a page change.
	 */
	private int total_page = 0;
	private int search_in_page = 0;
	private int current_page = 0;
	private int prev_page = 0;

	private int novocal_search_in_page = 0;
	private int novocal_current_page = 0;
	private int novocal_prev_page = 0;
	/**
	 * Key of the word last highlighted; -1 forces the next match to rebuild the lyrics HTML,
	 * otherwise it is rebuilt only when the selected word changes.
	 */
	private long novocal_prev_page_index = -1;
	private long prev_page_index = -1;

	private boolean isRepeating = false;
	/**
	 * Start time of the page being learned, taken from pageFadeInDelayed; in repeating mode both
	 * tracks seek back to it.
	 */
	private long RepeatingSeakTime = 0;
	/**
	 * Set by the vocal track's completion listener; it makes stopPlaying hand the last page to the
	 * no-vocal track instead of tearing everything down.
	 */
	private boolean onCompletion = false;
	private boolean onCompletionNoVokal = false;
	/**
	 * Pages of word timings keyed by page number; both word searches and the lyric rendering read
	 * from it.
	 */
	private SparseArray<Page> hmPage;
	/**
	 * UI-level playing flag; it stays true during the countdown and the turn-end pause, when
	 * neither player is running.
	 */
	private boolean isPlaying = false;
	private int pausedPlayer = 0; // 0 means normal player, 1 means no-vocal
									// player

	private Boolean preview;
	private PreviewCompleteListner previewCompleteListner;

	private LearnModeSongDetailsActivity activity;
	Context context;

	protected SharedPreferences prefs;

	Animation fadeInAnimation, fadeOutAnimation;
	private MediaPlayer mpBeepPlayer;
	ProgressDialog bufferDialog, dialog;

	/**
	 * Play/pause toggle, also used by pause and resume. It picks one of four cases from which
	 * players exist and whether anything is playing, and on resume restarts the step named by
	 * lastRunHandlar.
	 */
	private View.OnClickListener btnPlayPauseClick = new View.OnClickListener() {

		public void onClick(View v) {

			// Something is active: pause whichever player runs, remember which one in
			// pausedPlayer, and cancel every posted task so no countdown or turn end fires while
			// paused.
			if ((mp != null && mp.isPlaying())
					|| (mpNoVokal != null && mpNoVokal.isPlaying()) || isPlaying) {
				// Changing button image to play button
				if (mp != null && mp.isPlaying()) {
					mp.pause();
					pausedPlayer = 0;
				} else if (mpNoVokal != null && mpNoVokal.isPlaying()) {
					mpNoVokal.pause();
					pausedPlayer = 1;
				}
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);
				if (mIndicationHandler != null)
					mIndicationHandler.removeCallbacks(mIndicationRunnable);
				if (mNovocalHandler != null) {
					mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
					mNovocalHandler.removeCallbacks(mTurnEndRunnable);
				}
				btnPlay.setImageResource(R.drawable.play_btn);
				isPlaying = false;
				isIndicationRunning = false;
			} else if ((mp != null && !mp.isPlaying())
					&& (mpNoVokal != null && !mpNoVokal.isPlaying())
					&& !isPlaying) {
				// Both players exist and are idle. 0 with the vocal track paused restarts it, 1
				// restarts the countdown, 3 re-posts the two-second turn end, and anything else
				// (2, or 0 after the no-vocal track was paused) resumes the no-vocal track.
				if (lastRunHandlar == 0 && pausedPlayer == 0) {
					mp.start();
					mHandler.post(mUpdateTimeTask);
				} else if (lastRunHandlar == 1) {
					mIndicationHandler.post(mIndicationRunnable);
					isIndicationRunning = true;

				} else if (lastRunHandlar == 3) {
					mNovocalHandler.post(mTurnEndRunnable);
				} else {
					mpNoVokal.start();
					mNovocalHandler.post(mNovocalUpdateTimeTask);
				}

				btnPlay.setImageResource(R.drawable.pause_btn);
				isPlaying = true;
			} else if (mp == null
					&& (mpNoVokal != null && !mpNoVokal.isPlaying())
					&& !isPlaying) {
				// The vocal track has completed and been released, leaving only the no-vocal
				// track; here the click either toggles the final countdown or resumes the no-vocal
				// track.
				if (lastRunHandlar == 1 || lastRunHandlar == 0) {
					if (!isIndicationRunning) {
						mIndicationHandler.post(mIndicationRunnable);
						isIndicationRunning = true;
						btnPlay.setImageResource(R.drawable.pause_btn);
						isPlaying = true;
					} else {
						if (mIndicationHandler != null)
							mIndicationHandler
									.removeCallbacks(mIndicationRunnable);
						isIndicationRunning = false;
						btnPlay.setImageResource(R.drawable.play_btn);
						isPlaying = false;
					}
				} else {
					mpNoVokal.start();
					mNovocalHandler.post(mNovocalUpdateTimeTask);
					btnPlay.setImageResource(R.drawable.pause_btn);
					isPlaying = true;
				}
			} else {
				// No player exists yet, so a click starts loading; with no song source a dialog is
				// shown instead and its OK button closes the activity.
				if (song != null && !song.equals("")) {
					changeHeightOftext(210);
					play();
					isPlaying = true;
				} else {
					songProgressBar.setEnabled(false);
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.create();
					alertDialog.setTitle(getResources().getString(
							R.string.no_audio_found));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							context.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									activity.finish();
								}
							});
					alertDialog.show();
					return;
				}

			}

		}

	};

	public AudioPlayerLearnMode(Context context) {
		super(context);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		fadeInAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in); // Animation Object
		fadeInAnimation.setRepeatCount(0);

		fadeOutAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out); // Animation Object
		fadeOutAnimation.setRepeatCount(0);
	}

	public AudioPlayerLearnMode(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		fadeInAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in); // Animation Object
		fadeInAnimation.setRepeatCount(0);

		fadeOutAnimation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out); // Animation Object
		fadeOutAnimation.setRepeatCount(0);
	}

	/**
	 * Repeating and seeking exclude each other: the seek bar is disabled while repeating is on.
	 * Returns the new state.
	 */
	public boolean toggleRepeating() {
		if (isRepeating) {
			isRepeating = false;
			songProgressBar.setEnabled(true);
		} else {
			isRepeating = true;
			songProgressBar.setEnabled(false);

		}
		return isRepeating;
	}

	/**
	 * Rebinds the controls to the view inflated after a rotation, carrying over the play/pause
	 * icon and click handler, then redraws the time labels from the durations polled last.
	 */
	public void refreshViewForOrientation(AudioPlayerLearnMode view) {
		ImageButton oldbtnPlay = this.btnPlay;
		btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
		btnPlay.setImageDrawable(oldbtnPlay.getDrawable());
		btnPlay.setOnClickListener(btnPlayPauseClick);
		this.songProgressBar = (SeekBar) view
				.findViewById(R.id.songProgressBar);
		this.songCurrentDurationLabel = (TextView) view
				.findViewById(R.id.songCurrentDurationLabel);
		this.songTotalDurationLabel = (TextView) view
				.findViewById(R.id.songTotalDurationLabel);
		changeTimeAndProress();
	}

	/**
	 * Any language other than English (case ignored) splits the alternate lyrics on the platform
	 * line separator and redraws the current page with translations; English clears them.
	 * Exceptions are only printed.
	 */
	public void setOtherLanguageLyrics(Object learnActivity,
			String OtherLanguage, String AlternateLyrics) {
		this.activity = (LearnModeSongDetailsActivity) learnActivity;

		try {
			if (!OtherLanguage.equalsIgnoreCase("English")) {
				OtherLanguageLyrics = AlternateLyrics.split(System
						.getProperty("line.separator"));
				setDefaultLyricsToTextBox(this.current_page);
			} else {
				OtherLanguageLyrics = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setOnPreviewCompleteListner(
			PreviewCompleteListner previewCompleteListner) {
		this.previewCompleteListner = previewCompleteListner;
	}

	/**
	 * Only stores the sources and mode; nothing is loaded until play.
	 */
	public void setSong(Object learnActivity, String song,
			String no_vocal_song, Boolean preview) {
		this.song = song;
		this.no_vokal_song = no_vocal_song;
		this.activity = (LearnModeSongDetailsActivity) learnActivity;
		this.preview = preview;
	}

	/**
	 * Leaves no_vokal_song as it was, yet playSong still prepares the no-vocal player from it.
	 */
	public void setSongFromAsset(Object learnActivity, String song,
			Boolean preview) {
		this.song = song;
		this.activity = (LearnModeSongDetailsActivity) learnActivity;
		this.preview = preview;
	}

	/**
	 * Must be called before playback, because the word searches recurse only up to total_page
	 * minus one.
	 */
	public void setLyrics(SparseArray<Page> hmPage) {
		this.hmPage = hmPage;
		this.total_page = this.hmPage.size();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Buttons
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		// Controllers
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		// Listeners
		btnPlay.setOnClickListener(btnPlayPauseClick);
	}

	/**
	 * Returns null with no vocal player, where getCurrentPosition returns -1.
	 */
	public Integer getMediaPlayerCurrentPosition() {
		return mp != null ? mp.getCurrentPosition() : null;
	}

	public long getCurrentPosition() {
		return mp != null ? mp.getCurrentPosition() : -1;
	}

	/**
	 * Reports only the vocal track, so it is false during the countdown and the no-vocal turn.
	 */
	public boolean isPlaying() {
		return mp != null ? mp.isPlaying() : false;
	}

	/**
	 * Both pause and resume call the same toggle, so each flips the current state rather than
	 * forcing one.
	 */
	public void pause() {
		btnPlayPauseClick.onClick(null);
	}

	public void resume() {
		btnPlayPauseClick.onClick(null);
	}

	private void changeHeightOftext(int height) {
	}

	/**
	 * Releases all three players and cancels every task without resetting the progress bar, labels
	 * or lyrics.
	 */
	public void stop() {
		isContinuePlaying = false;
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}
			if (mHandler != null)
				mHandler.removeCallbacks(mUpdateTimeTask);
			if (mIndicationHandler != null)
				mIndicationHandler.removeCallbacks(mIndicationRunnable);
			if (mNovocalHandler != null) {
				mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
				mNovocalHandler.removeCallbacks(mTurnEndRunnable);
			}
			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				mp.stop();
				// Release readed file resource
				mp.release();
				mp = null;
			}
			if (mpNoVokal != null) {
				mpNoVokal.stop();
				mpNoVokal.release();
				mpNoVokal = null;
			}
			if (mpBeepPlayer != null && mpBeepPlayer.isPlaying())
				mpBeepPlayer.stop();
			lastLine = null;
			no_vokal_lastLine = null;
			isPlaying = false;
			pausedPlayer = 0;

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called at the end of a track, when the seek bar is dragged to its end, or when a preview
	 * runs out; what it tears down depends on onCompletion and on which players still exist.
	 */
	public void stopPlaying() {
		isContinuePlaying = false;
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (bufferDialog != null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}

			// The vocal track finished. The first call releases it and starts the final countdown;
			// a later call, with only the no-vocal track left, resets everything to the first
			// page.
			if (onCompletion) {
				// Final teardown after the no-vocal turn of the last page: all page trackers, the
				// bar and the labels go back to zero.
				if (mp == null && mpNoVokal != null) {
					onCompletion = false;
					onCompletionNoVokal = false;
					setDefaultLyricsToTextBox(0);
					mpNoVokal.stop();
					mpNoVokal.release();
					if (mNovocalHandler != null)
						mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
					mpNoVokal = null;
					lastLine = null;
					no_vokal_lastLine = null;
					isPlaying = false;
					pausedPlayer = 0;
					search_in_page = 0;
					current_page = 0;
					prev_page = 0;
					novocal_current_page = 0;
					novocal_prev_page = 0;
					novocal_search_in_page = 0;
					songProgressBar.setProgress(0);
					songProgressBar.setEnabled(true);
					songCurrentDurationLabel.setText("0:00");
					btnPlay.setImageResource(R.drawable.play_btn);
					btnPlay.setEnabled(true);
				}
				// Shows the last vocal page in white on the even view and starts the countdown
				// after 200 ms, so the user still sings the last page over the no-vocal track.
				if (mp != null) {
					search_in_page = 0;
					prev_page = 0;
					current_page = 0;
					if (mHandler != null)
						mHandler.removeCallbacks(mUpdateTimeTask);
					prev_page = current_page;
					String NovacalLyrics = lastLine.replace(
							"color=\"red\"", "color=\"white\"");
					activity.txtLyricsEnglishEven.setText(Html
							.fromHtml(NovacalLyrics));
					mIndicationHandler.postDelayed(mIndicationRunnable, 200);
					mp.stop();
					mp.release();
					mp = null;
					songProgressBar.setEnabled(false);
				}
			} else {
				// Normal stop: redraw the first page and release both players.
				setDefaultLyricsToTextBox(0);
				if (mp != null) {
					search_in_page = 0;
					current_page = 0;
					mp.stop();
					// Release mediaplayer resource
					mp.release();
					if (mHandler != null)
						mHandler.removeCallbacks(mUpdateTimeTask);
					songProgressBar.setProgress(0);
					songCurrentDurationLabel.setText("0:00");
					mp = null;
					btnPlay.setImageResource(R.drawable.play_btn);
				}
				if (mpNoVokal != null) {
					mpNoVokal.stop();
					mpNoVokal.release();
					if (mNovocalHandler != null)
						mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
					mpNoVokal = null;
				}
				lastLine = null;
				no_vokal_lastLine = null;
				isPlaying = false;
				pausedPlayer = 0;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loading runs on an AsyncTask because prepare blocks.
	 */
	public void play() {
		isContinuePlaying = true;
		new playSongTask().execute();
	}

	/**
	 * The vocal track reaching its end starts the final no-vocal turn through stopPlaying.
	 */
	MediaPlayer.OnCompletionListener completionListener1 = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			onCompletion = true;
			stopPlaying();
		}

	};
	/**
	 * The no-vocal flag alone leaves onCompletion false, so stopPlaying takes its normal stop
	 * branch unless the vocal track has already finished.
	 */
	MediaPlayer.OnCompletionListener completionListener2 = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			onCompletionNoVokal = true;
			stopPlaying();
		}

	};

	/**
	 * Shows a non-cancelable buffering dialog while both players are prepared in the background,
	 * then starts playback on the UI thread.
	 */
	private class playSongTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(activity);
			dialog.setMessage(context.getString(R.string.buffering_dialog));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// playSong calls the blocking prepare on both players, so it must stay off the UI
			// thread.
			playSong();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A null vocal player means playSong failed and released both, so the UI goes back to
			// idle.
			if (mp == null) {
				btnPlay.setImageResource(R.drawable.play_btn);
				isPlaying = false;
				isContinuePlaying = false;
				return;
			}

			btnPlay.setImageResource(R.drawable.pause_btn);
			songProgressBar.setProgress(0);
			songProgressBar.setMax(100);
			// The bar's max of 100 lets the percentage from Util.getProgressPercentage be used as
			// the progress directly.
			updateProgressBar();
		}
	}

	/**
	 * Both tracks must load. Any IllegalArgument, IllegalState or IO exception releases both, and
	 * the null mp tells onPostExecute the load failed. The beep player is created again on every
	 * load.
	 */
	private void playSong() {
		// Play song
		try {
			search_in_page = 0;
			current_page = 0;
			mp = new MediaPlayer();
			songProgressBar.setOnSeekBarChangeListener(this);
			mp.setOnCompletionListener(completionListener1);
			mp.setOnInfoListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);
			// reset on a new player keeps the usual idle-then-setDataSource order of the
			// MediaPlayer states.
			mp.reset();
			mp.setDataSource(song);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare();

			novocal_search_in_page = 0;
			novocal_current_page = 0;
			mpNoVokal = new MediaPlayer();
			songProgressBar.setOnSeekBarChangeListener(this);
			mpNoVokal.setOnCompletionListener(completionListener2);
			mpNoVokal.setOnInfoListener(this);
			mpNoVokal.setOnBufferingUpdateListener(this);
			mpNoVokal.setOnErrorListener(this);
			mpNoVokal.reset();
			mpNoVokal.setDataSource(no_vokal_song);
			mpNoVokal.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mpNoVokal.prepare();

			if (mpBeepPlayer != null)
				mpBeepPlayer.release();
			mpBeepPlayer = MediaPlayer.create(this.getContext(), R.raw.beep);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			releaseOnLoadFailure();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseOnLoadFailure();
		} catch (IOException e) {
			e.printStackTrace();
			releaseOnLoadFailure();
		}

	}

	private void releaseOnLoadFailure() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
		if (mpNoVokal != null) {
			mpNoVokal.release();
			mpNoVokal = null;
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Starts the vocal track and creates mHandler; the first poll runs one interval later.
		mp.start();
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
	}

	/**
	 * Used after a seek: cancels the countdown and no-vocal polling so playback always resumes on
	 * the vocal track, then polls at once.
	 */
	public void updateProgressBarNow() {
		if (mIndicationHandler != null)
			mIndicationHandler.removeCallbacks(mIndicationRunnable);
		if (mNovocalHandler != null)
			mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (!mp.isPlaying())
			mp.start();
		mHandler.post(mUpdateTimeTask);
	}

	/**
	 * True while the countdown is posted; the click handler uses it to tell whether to pause or
	 * restart the countdown.
	 */
	boolean isIndicationRunning = false;
	private int lastRunHandlar = 0; // 0 means main player, 1 means indication,
									// 2 means main no vokal, 3 means the pause
									// after the no-vocal turn
	private Runnable mTurnEndRunnable;

	/**
	 * Beeps left before the user's turn; reset to 3 when the countdown ends.
	 */
	private int indicationCount = 3;
	private Handler mIndicationHandler = new Handler();
	/**
	 * Counts down before the user's turn, then starts the no-vocal player
	 * */
	private Runnable mIndicationRunnable = new Runnable() {
		public void run() {

			// Recorded first so a pause during the countdown restarts the countdown on resume.
			lastRunHandlar = 1;
			isIndicationRunning = true;
			// With count 3 and 1200 ms between ticks, the user hears beeps showing 3, 2 and 1 and
			// the no-vocal track starts about 3.6 s after the first tick.
			if (indicationCount == 0) {
				indicationCount = 3;
				activity.txtSingIndication.setText("");
				activity.txtYourTurn.setText("");
				activity.txtTitleWithMarquee
						.setText1(activity.getString(R.string.learn_mode_header));
				activity.llIndication.setVisibility(View.GONE);
				// Repeating: move the no-vocal track to the page start and find its page, and make
				// the previous and search pages equal to it so polling does not see a page change
				// at once.
				if (isRepeating) {
					mpNoVokal.seekTo(Integer.valueOf("" + RepeatingSeakTime));
					noVocalSearchHMKey(RepeatingSeakTime);
					novocal_prev_page = novocal_current_page;
					novocal_search_in_page = novocal_current_page;
					if (no_vokal_lastLine != null) {
						no_vokal_lastLine = no_vokal_lastLine.replace(
								"color=\"red\"", "color=\"white\"");
						activity.txtLyricsEnglishEven.setText(Html
								.fromHtml(no_vokal_lastLine));
					} else {
						String nextLyric = lastLine.replace("color=\"red\"",
								"color=\"white\"");
						activity.txtLyricsEnglishEven.setText(Html
								.fromHtml(nextLyric));
					}
					mpNoVokal.start();
					mNovocalHandler.post(mNovocalUpdateTimeTask);
					activity.btnRepeating.setVisibility(View.VISIBLE);
				} else {
					// Normal turn: the no-vocal track goes on from where it last paused, which is
					// the start of the page the vocal track just finished, so the user sings that
					// page again.
					songProgressBar.setEnabled(true);
					String nextLyric = lastLine.replace("color=\"red\"",
							"color=\"white\"");
					activity.txtLyricsEnglishEven.setText(Html
							.fromHtml(nextLyric));
					mpNoVokal.start();
					mNovocalHandler.post(mNovocalUpdateTimeTask);
					if (onCompletion)
						activity.btnRepeating.setVisibility(View.INVISIBLE);
					else
						activity.btnRepeating.setVisibility(View.VISIBLE);
				}
			} else {
				// Stopping the beep before starting it again makes every tick sound, even when the
				// previous beep is still playing.
				songProgressBar.setEnabled(false);
				if (mpBeepPlayer.isPlaying())
					mpBeepPlayer.stop();
				mpBeepPlayer.start();
				activity.txtTitleWithMarquee.setText1("");
				activity.llIndication.setVisibility(View.VISIBLE);
				activity.txtSingIndication.setText("" + indicationCount);
				activity.txtYourTurn.setText(context.getResources()
						.getString(R.string.your_turn));
				indicationCount--;
				mIndicationHandler.postDelayed(mIndicationRunnable, 1200);
			}

		}

	};

	/**
	 * Polls the vocal track every timerUpdateTime ms: it checks the preview limit, updates the
	 * bar, finds the current word, and either highlights it or hands over to the countdown at a
	 * page change.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			lastRunHandlar = 0;
			try {
				if (mp == null || mHandler == null) {
					return;
				}
				totalDuration = mp.getDuration();
				currentDuration = mp.getCurrentPosition();
				// Past the free play time a preview stops. Without a login the listener gets the
				// login error, with one it gets the purchase error; full songs play on.
				if (currentDuration > General.free_play_time) {

					Boolean playValid = true;
					String errMsg = "";
					if (!prefs.getBoolean(General.PREFS_login, false)) {
						if (preview) {
							playValid = false;
							errMsg = getResources().getString(
									R.string.song_play_login_error);
						} else
							playValid = true;
					} else {
						if (preview) {
							playValid = false;
							errMsg = getResources().getString(
									R.string.song_purchase_error);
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
				changeTimeAndProress();

				// The search starts from the current page instead of page 0, so each poll scans
				// only the page in play and any that follow.
				search_in_page = current_page;
				long sel_l = searchHMKey(currentDuration);
				// The word search moved to a new page: pause the vocal track, copy the finished
				// page in white to the even view, and start the countdown after 200 ms. This task
				// is not re-posted, so polling stops until mTurnEndRunnable resumes it.
				if (prev_page != current_page) {
					prev_page = current_page;
					mHandler.removeCallbacks(mUpdateTimeTask);
					mp.pause();
					String NovacalLyrics = lastLine.replace(
							"color=\"red\"", "color=\"white\"");
					activity.txtLyricsEnglishEven.setText(Html
							.fromHtml(NovacalLyrics));
					mIndicationHandler.postDelayed(mIndicationRunnable,
							200);
				} else {

					// Only keys above zero count as a selection, and -1 means the time falls
					// between words.
					if (prev_page_index < 0 || prev_page_index != sel_l) {
						TextView t = activity.txtLyricsEnglishOdd;
						int last_red_line_no = 0;
						Page page = hmPage.get(current_page);
						if (sel_l > 0) {
							Word w = page.hmWord.get(sel_l);
							if (w != null) {
								w.selected = true;
								page.hmWord.put(sel_l, w);

								if (page != null) {
									String line = "";

									// Iterates a copy of the page's words; words whose key is not
									// above the selected key turn red, which assumes keys grow
									// along the page. A word containing <br> ends a line.
									LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
									w1.putAll(page.hmWord);
									Iterator itr = w1.keySet().iterator();

									while (itr.hasNext()) {
										Long l = (Long) itr.next();
										Word cur_w = w1.get(l);
										if (l <= sel_l) {
											if (cur_w.text.contains("<br>")) {
												last_red_line_no++;
												line += "<b><font color=\"red\">"
														+ cur_w.text.replace(
																"<br>", "")
														+ "</font>"
														+ "</b>" + "<br>";
											} else {
												line += "<b><font color=\"red\">"
														+ cur_w.text
														+ "</font></b>";
											}
										} else {
											if (cur_w.text.contains("<br>")) {
												line += "<b>"
														+ cur_w.text.replace(
																"<br>", "")
														+ "</b>" + "<br>";
											} else {
												line += "<b>" + cur_w.text
														+ "</b>";
											}
										}

										// After each line-ending word, the translation for that
										// line is added in yellow when the array has an entry at
										// line_no minus one.
										if (OtherLanguageLyrics != null) {
											if (OtherLanguageLyrics.length > (cur_w.line_no - 1)) {
												if (cur_w.text.contains("<br>")) {
													line += "<font color=\"#FFFF00\">"
															+ OtherLanguageLyrics[cur_w.line_no - 1]
															+ "</font><br>";
												}
											}
										}

									}
									lastLine = line;
									t.setText(Html.fromHtml(line));
								}
								prev_page_index = sel_l;
							}
							last_red_line_no = last_red_line_no + 2;
							if (OtherLanguageLyrics != null) {
								last_red_line_no = last_red_line_no * 2;
							}
							if (last_red_line_no > t.getLineCount()) {
								last_red_line_no = t.getLineCount();
							}
							int scrollAmount = t.getLayout().getLineTop(
									last_red_line_no)
									- t.getHeight();
							if (scrollAmount > 0)
								t.scrollTo(0, scrollAmount);
							else
								t.scrollTo(0, 0);
						} else if (sel_l == -1 && lastLine != null
								&& !lastLine.equals("")) {
							// Between words the last HTML is shown again, so the highlight stays
							// in place.
							t.setText(Html.fromHtml(lastLine));
						}
					}
					// Re-posting itself keeps the poll running; the page-change branch skips this
					// on purpose.
					mHandler.postDelayed(this, timerUpdateTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception still re-posts the poll, so a bad frame does not stop playback
				// tracking.
				mHandler.postDelayed(this, timerUpdateTime);
			}
		}
	};
	/**
	 * Poll loop for the no-vocal turn, rendering onto the even view. A page change here ends the
	 * turn and hands back to the vocal track after two seconds.
	 */
	private Runnable mNovocalUpdateTimeTask = new Runnable() {
		public void run() {
			lastRunHandlar = 2;
			try {
				if (mpNoVokal == null || mHandler == null) {
					return;
				}
				// Uses the durations from the previous poll: once the no-vocal track has completed
				// and was within one interval of its end, the final teardown runs.
				if (onCompletionNoVokal
						&& currentNovocalDuration >= (totalNovocalDuration - timerUpdateTime)) {

					Log.e("View", "stopPlaying called");
					stopPlaying();

				}

				totalNovocalDuration = mpNoVokal.getDuration();
				currentNovocalDuration = mpNoVokal.getCurrentPosition();

				novocal_search_in_page = novocal_current_page;

				long sel_l = noVocalSearchHMKey(currentNovocalDuration);
				// The user's page is done: hide the repeat button, pause the track and mark step 3
				// so a resume re-posts the turn end.
				if (novocal_prev_page != novocal_current_page) {
					activity.btnRepeating.setVisibility(View.INVISIBLE);
					novocal_prev_page = novocal_current_page;
					mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
					mpNoVokal.pause();
					lastRunHandlar = 3;
					// The runnable is kept in mTurnEndRunnable so pause, seek and stop can cancel
					// it during its two-second delay.
					mNovocalHandler.postDelayed(mTurnEndRunnable = new Runnable() {
						public void run() {
							try {
								// Repeating seeks both tracks to the page start, finds its page
								// and replays it with vocals; otherwise the vocal track goes on
								// and the current page's fade-in time is kept as the new repeat
								// point.
								if (isRepeating) {

									changeTimerOnstopTrakingTouch(Integer.valueOf(""
											+ RepeatingSeakTime));
									searchHMKey(RepeatingSeakTime);
									prev_page = current_page;

									lastLine = lastLine.replace("color=\"red\"",
											"color=\"white\"");
									activity.txtLyricsEnglishOdd.setText(Html
											.fromHtml(lastLine));
									mp.start();
									mHandler.post(mUpdateTimeTask);
								} else {
									mp.start();
									RepeatingSeakTime = LearnModeSongDetailsActivity.pageFadeInDelayed
											.get(current_page).delayed;
									mHandler.post(mUpdateTimeTask);
								}
								activity.txtLyricsEnglishEven.setText("");
							} catch (Exception e) {
								e.printStackTrace();
								if (mNovocalHandler != null)
									mNovocalHandler.postDelayed(mNovocalUpdateTimeTask, timerUpdateTime);
							}
						}
					}, 2000);

				} else {
					// Same word highlighting and scrolling as the vocal task, but drawing on the
					// even view with the no-vocal page trackers.
					if (novocal_prev_page_index < 0
							|| novocal_prev_page_index != sel_l) {
						TextView t = activity.txtLyricsEnglishEven;
						int last_red_line_no = 0;
						Page page = hmPage.get(novocal_current_page);
						if (sel_l > 0) {
							Word w = page.hmWord.get(sel_l);
							if (w != null) {
								w.selected = true;
								page.hmWord.put(sel_l, w);
								if (page != null) {
									String line = "";

									LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
									w1.putAll(page.hmWord);

									Iterator itr = w1.keySet().iterator();

									while (itr.hasNext()) {
										Long l = (Long) itr.next();
										Word cur_w = w1.get(l);
										if (l <= sel_l) {
											if (cur_w.text.contains("<br>")) {
												last_red_line_no++;
												line += "<b><font color=\"red\">"
														+ cur_w.text.replace(
																"<br>", "")
														+ "</font>"
														+ "</b>" + "<br>";

											} else {
												line += "<b><font color=\"red\">"
														+ cur_w.text
														+ "</font></b>";
											}
										} else {
											if (cur_w.text.contains("<br>")) {
												line += "<b>"
														+ cur_w.text.replace(
																"<br>", "")
														+ "</b>" + "<br>";

											} else {
												line += "<b>" + cur_w.text
														+ "</b>";
											}
										}
										if (OtherLanguageLyrics != null)
											if (OtherLanguageLyrics.length > (cur_w.line_no - 1)) {
												if (cur_w.text.contains("<br>")) {
													line += "<font color=\"#FFFF00\">"
															+ OtherLanguageLyrics[cur_w.line_no - 1]
															+ "</font><br>";
												}
											}
									}
									no_vokal_lastLine = line;
									t.setText(Html.fromHtml(line));
								}
								novocal_prev_page_index = sel_l;
							}
							last_red_line_no = last_red_line_no + 2;
							if (OtherLanguageLyrics != null) {
								last_red_line_no = last_red_line_no * 2;
							}
							if (last_red_line_no > t.getLineCount()) {
								last_red_line_no = t.getLineCount();
							}
							int scrollAmount = t.getLayout().getLineTop(
									last_red_line_no)
									- t.getHeight();
							if (scrollAmount > 0)
								t.scrollTo(0, scrollAmount);
							else
								t.scrollTo(0, 0);
						} else if (sel_l == -1 && no_vokal_lastLine != null
								&& !no_vokal_lastLine.equals("")) {
							t.setText(Html.fromHtml(no_vokal_lastLine));
						}
					}
					// Re-posted only when the page did not change, as in the vocal task.
					mNovocalHandler.postDelayed(this, timerUpdateTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PLAYER", "Exception: " + e.getMessage());
				if (mNovocalHandler != null)
					mNovocalHandler.postDelayed(this, timerUpdateTime);
			}
		}
	};

	/**
	 * Draws the whole page unhighlighted on the odd view and clears the even view; the activity
	 * and hmPage must already be set.
	 */
	private void setDefaultLyricsToTextBox(int currentFadeInCount) {
		TextView t = activity.txtLyricsEnglishOdd;
		String default_line = "";
		if (OtherLanguageLyrics != null) {
			Page p = hmPage.get(currentFadeInCount);
			String firstLine = "";
			String[] firstLines = p.lines.split("<br>");
			Set<Long> l = p.hmWord.keySet();
			Iterator<Long> it = l.iterator();
			int line_num = p.hmWord.get(it.next()).line_no - 1;
			for (int i = 0; i < firstLines.length; i++) {
				firstLine += firstLines[i] + "<br>";
				if (OtherLanguageLyrics.length > line_num)
					firstLine += "<font color=\"#FFFF00\">"
							+ OtherLanguageLyrics[line_num] + "</font><br>";
				line_num++;
			}
			default_line = "<b>" + firstLine + "</b>";
			t.setText(Html.fromHtml(default_line));
		} else {
			Page p = hmPage.get(currentFadeInCount);
			default_line = "<b>" + p.lines + "</b>";
			t.setText(Html.fromHtml(default_line));
		}
		activity.txtLyricsEnglishEven.setText("");
	}

	/**
	 * Redraws the labels and bar from the durations stored by the last vocal poll.
	 */
	private void changeTimeAndProress() {
		// Displaying Total Duration time
		songTotalDurationLabel.setText(""
				+ Util.milliSecondsToTimer(totalDuration));
		// Displaying time completed playing
		songCurrentDurationLabel.setText(""
				+ Util.milliSecondsToTimer(currentDuration));

		// Updating progress bar
		int progress = (int) (Util.getProgressPercentage(currentDuration,
				totalDuration));
		songProgressBar.setProgress(progress);

	}

	/**
	 * Finds the word whose start–end range holds curtime, scanning words in order from
	 * search_in_page. It sets current_page to the word's page and returns its key. It returns -1
	 * for a gap or when no page matches.
	 */
	private long searchHMKey(Long curtime) {
		long sel_l = -1;

		Boolean stopRecursion = false;
		try {
			Set<Long> w = hmPage.get(search_in_page).hmWord.keySet();

			if (w != null) {
				if (w.size() > 0) {
					Iterator itr = w.iterator();
					while (itr.hasNext()) {
						Long l = (Long) itr.next();
						Word wrd = hmPage.get(search_in_page).hmWord.get(l);
						// A word that starts later means curtime falls in a gap on this page, so
						// the search stops without trying later pages.
						if (wrd.lng_start > curtime) {
							stopRecursion = true;
							break;
						}
						if ((curtime >= wrd.lng_start)
								&& (curtime <= wrd.lng_end)) {
							sel_l = l;
							current_page = wrd.page_no;
							break;
						}

					}
				}
				// Every word on the page ended before curtime, so the search recurses into the
				// next page and moves search_in_page forward. For example, a page ending at 5000
				// ms and curtime 5200 moves on to the next page, whose first word might span
				// 5100–5600.
				if (sel_l == -1 && !stopRecursion) {
					if (search_in_page < total_page - 1) {
						search_in_page++;
						sel_l = searchHMKey(curtime);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions go to HandleException, and the key found so far is returned.
			HandleException.catchException(e, true);
		}

		return sel_l;
	}

	/**
	 * Same search as searchHMKey, but over the no-vocal trackers novocal_search_in_page and
	 * novocal_current_page.
	 */
	private long noVocalSearchHMKey(Long curtime) {
		long sel_l = -1;

		Boolean stopRecursion = false;
		try {
			Set<Long> w = hmPage.get(novocal_search_in_page).hmWord.keySet();

			if (w != null) {
				if (w.size() > 0) {

					Iterator itr = w.iterator();
					while (itr.hasNext()) {
						Long l = (Long) itr.next();
						Word wrd = hmPage.get(novocal_search_in_page).hmWord
								.get(l);
						if (wrd.lng_start > curtime) {
							stopRecursion = true;
							break;
						}
						if ((curtime >= wrd.lng_start)
								&& (curtime <= wrd.lng_end)) {
							sel_l = l;
							novocal_current_page = wrd.page_no;
							break;
						}
					}
				}

				if (sel_l == -1 && !stopRecursion) {
					if (novocal_search_in_page < total_page - 1) {
						novocal_search_in_page++;
						sel_l = noVocalSearchHMKey(curtime);
					}
				}
			}
		} catch (Exception e) {
			HandleException.catchException(e, true);
		}

		return sel_l;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// While dragging only the time label follows the thumb; the players move when the touch
		// ends.
		if (fromUser && mp != null) {
			int currentPosition = Util.progressToTimer(seekBar.getProgress(),
					Integer.parseInt("" + totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText(""
					+ Util.milliSecondsToTimer(currentPosition));

		}

	}

	/**
	 * Stops all polling and any pending turn end so the tasks do not move the bar back during the
	 * drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
		mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
		mNovocalHandler.removeCallbacks(mTurnEndRunnable);
	}

	/**
	 * If user lift you finger from track of the seek bar
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mp != null) {
			Log.i("onStopTrackingTouch", seekBar.getProgress() + "||"
					+ seekBar.getMax());
			// Dragging to the very end is treated as the end of the song.
			if (seekBar.getProgress() == seekBar.getMax())
				stopPlaying();
			else {
				int totalDuration = mp.getDuration();
				int currentPosition = Util.progressToTimer(
						seekBar.getProgress(), totalDuration);

				// Any seek leaves turn-taking and resumes on the vocal track, with the repeat
				// button hidden.
				changeTimerOnstopTrakingTouch(currentPosition);
				activity.btnRepeating.setVisibility(View.INVISIBLE);
				// update timer progress again
				updateProgressBarNow();
			}
		} else {
			seekBar.setProgress(0);
		}
	}

	/**
	 * Moves both tracks to the same position, paused, and works out which page contains it; the
	 * callers then resume the vocal track.
	 */
	private void changeTimerOnstopTrakingTouch(int currentPosition) {
		// forward or backward to certain seconds
		this.search_in_page = 0;
		this.current_page = 0;
		this.prev_page = 0;

		this.novocal_search_in_page = 0;
		this.novocal_current_page = 0;
		this.novocal_prev_page = 0;

		// Both tracks are kept at the same position so the later no-vocal turn lines up with the
		// page just heard.
		mp.seekTo(currentPosition);
		if (mp.isPlaying())
			mp.pause();
		mpNoVokal.seekTo(currentPosition);
		if (mpNoVokal.isPlaying())
			mpNoVokal.pause();

		currentDuration = mp.getCurrentPosition();
		// The first page whose fade-out time is after the position becomes current. For example,
		// fade-outs of 8000, 16000 and 24000 ms with the position at 9500 select page 1 and its
		// fade-in time becomes the repeat point. Past the last page, the trackers stay at 0.
		for (int i = 0; i < LearnModeSongDetailsActivity.pageFadeOutDelayed
				.size(); i++) {
			if (LearnModeSongDetailsActivity.pageFadeOutDelayed.get(i).delayed > currentDuration) {
				this.current_page = i;
				this.prev_page = this.current_page;
				this.novocal_current_page = i;
				this.novocal_prev_page = this.novocal_current_page;
				RepeatingSeakTime = LearnModeSongDetailsActivity.pageFadeInDelayed
						.get(this.current_page).delayed;
				break;
			}

		}
		// Empty last lines stop the old page's HTML from being redrawn after the jump.
		this.lastLine = "";
		this.no_vokal_lastLine = "";
		activity.txtLyricsEnglishEven.setText("");
		activity.txtSingIndication.setText("");
		activity.txtYourTurn.setText("");
		activity.txtTitleWithMarquee
				.setText1(activity.getString(R.string.learn_mode_header));
		setDefaultLyricsToTextBox(this.current_page);
	}

	/**
	 * On Destroy release all the media player resources
	 * */
	public void onDestroy() {
		// Releases the players without setting the fields to null, so this view should not play
		// again afterwards.
		if (mp != null)
			mp.release();
		if (mpNoVokal != null)
			mpNoVokal.release();
		if (mpBeepPlayer != null)
			mpBeepPlayer.release();
	}

	/**
	 * Shows a buffering dialog while either player buffers and hides it when buffering ends;
	 * returning true marks the info as handled.
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if (bufferDialog == null)
				bufferDialog = new ProgressDialog(this.context);
			bufferDialog.setMessage(context
					.getString(R.string.buffering_dialog));
			if (!bufferDialog.isShowing())
				bufferDialog.show();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (bufferDialog != null && bufferDialog.isShowing())
				bufferDialog.dismiss();
		}
		return true;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Logs the error code; returning true tells MediaPlayer the error was handled, so it does not
	 * go on to call the completion listener.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("AudioPlayer", "onError:" + what);
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if (bufferDialog == null)
				bufferDialog = new ProgressDialog(this.context);
			bufferDialog.setMessage(context
					.getString(R.string.buffering_dialog));
			if (!bufferDialog.isShowing())
				bufferDialog.show();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (bufferDialog != null && bufferDialog.isShowing())
				bufferDialog.dismiss();
		}
		return true;
	}
}
