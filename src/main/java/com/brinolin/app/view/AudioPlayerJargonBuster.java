/*
 * Streams a song through MediaPlayer and, while it plays, colours the lyrics shown in the host
 * activity's TextView to match the playback position. The host must call setSong, setLyrics and
 * setOnPreviewCompleteListner before play. play() prepares the player on a background thread in
 * playSongTask, then updateProgressBar starts it and schedules mUpdateTimeTask every
 * timerUpdateTime ms. Each tick updates the time labels and seek bar, enforces the free-play
 * limit, finds the word under the current position with searchHMKey and rebuilds the lyrics HTML.
 * The tick, the seek-bar callbacks and the stop paths all read and reset the same fields (mp,
 * mHandler, current_page, search_in_page, line_index, lastLine); stop and stopPlaying release the
 * player and set mp to null.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinolin.app.classes.Page;
import com.brinolin.app.classes.PreviewCompleteListner;
import com.brinolin.app.classes.Word;
import com.brinolin.app.plus.JargonBusterActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A LinearLayout that is its own listener for the player's completion, info, buffering and error
 * events and for the seek bar's drag events, so all of them share one set of player and lyrics
 * state.
 */
public class AudioPlayerJargonBuster extends LinearLayout implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

	// Media Player
	private MediaPlayer mp;
	/**
	 * Created only in updateProgressBar, so it stays null until the first successful play; every
	 * use before then must check for null.
	 */
	private Handler mHandler;
	/**
	 * Delay in milliseconds between runs of mUpdateTimeTask.
	 */
	private int timerUpdateTime = 120;
	/**
	 * Key of the word highlighted last; -1 means none yet. The lyrics are rebuilt only when the
	 * current word key differs from it.
	 */
	private long prev_page_index = -1;
	/**
	 * dialog is shown while a song prepares and while the seek bar is dragged; bufferDialog is
	 * shown while the player reports buffering.
	 */
	ProgressDialog dialog,bufferDialog;
	protected SharedPreferences prefs;
	/*track lines*/
	private String lastLine;
	/**
	 * Index into the raw_html lines split on "<br>" where the current page's highlighted block
	 * starts; set by the tick and reused by the -1 branch.
	 */
	int line_index = 0;
	/**
	 * Translation lines, one per lyric line, drawn under the lyric line with the same index; null
	 * when the language is English.
	 */
	private String[] OtherLanguageLyrics;
	Context context;
	
	public AudioPlayerJargonBuster(Context context) {
		super(context);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public AudioPlayerJargonBuster(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/*
	 * Method to find the controls and set proper information according to
	 * orientation
	 */
	public void refreshViewForOrientation(AudioPlayerJargonBuster parent) {
		// Keeps the old button so its current play or pause image carries over to the button found
		// in the other instance.
		ImageButton oldbtnPlay = btnPlay;
		btnPlay = (ImageButton) parent.findViewById(R.id.btnPlay);
		btnPlay.setImageDrawable(oldbtnPlay.getDrawable());
		btnPlay.setOnClickListener(btnPlayPauseClick);

		songProgressBar = (SeekBar) parent
				.findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) parent
				.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) parent
				.findViewById(R.id.songTotalDurationLabel);

		// Redraws the labels and progress at once so the new views don't stay blank until the next
		// tick.
		changeTimeAndProress();
	}

	private String song;
	/**
	 * Pages keyed from 0 upward; searchHMKey reads keys 0 to total_page-1 and
	 * setDefaultLyricsToTextBox reads the key it is given, so keys are expected to be contiguous
	 * from 0.
	 */
	private SparseArray<Page> hmPage;
	private Boolean preview;
	private JargonBusterActivity jargonBusterActivity;
	private long currentDuration;
	private long totalDuration;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	private ImageButton btnPlay;
	private SeekBar songProgressBar;
	private PreviewCompleteListner previewCompleteListner;
	/**
	 * search_in_page is the page searchHMKey is scanning and moves forward during a search;
	 * current_page is the page of the last word found and is the page the tick draws.
	 */
	private int total_page = 0, search_in_page = 0, current_page = 0;

	/*
	 * Internal class to buffer the song in separate thread to start playing It
	 * generates waiting dialog in between
	 */
	private class playSongTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built on the activity because it must show over it; this runs on the
			// UI thread before doInBackground.
			dialog = new ProgressDialog(jargonBusterActivity);
			dialog.setMessage(context.getString(R.string.buffering_dialog));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// prepare() inside playSong blocks until enough of the stream is loaded, which is why
			// it runs here and not on the UI thread.
			playSong(); // set up the player and prepare the song
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// playSong sets mp to null when setDataSource or prepare fails, so the button goes
			// back to play and no timer starts.
			if (mp == null) {
				btnPlay.setImageResource(R.drawable.play_btn);
				return;
			}
			btnPlay.setImageResource(R.drawable.pause_btn);
			songProgressBar.setProgress(0);
			// Progress is kept on a 0 to 100 scale; changeTimeAndProress sets it from the
			// percentage computed from the current and total duration.
			songProgressBar.setMax(100);
			updateProgressBar();
		}
	}

	/* Play song when play button is clicked */
	private OnClickListener btnPlayPauseClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {

			// Three states: a playing player is paused, a paused player is resumed, and with no
			// player a new one is prepared, or a dialog closes the activity when there is no song
			// name.
			if (mp != null && mp.isPlaying()) {
				changeHeightOftext(160);
				/* pause the audio */
				mp.pause();
				// Stops the ticks so the highlighting stays where it was while paused.
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);
				btnPlay.setImageResource(R.drawable.play_btn);
			} else if (mp != null && !mp.isPlaying()) {
				// Resuming a stream requires a connection; offline, the player is released through
				// stop() and an error dialog is shown.
				if (General.isOnline(context)) {
					changeHeightOftext(210);
					mp.start();
					if (mHandler != null)
						mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
					btnPlay.setImageResource(R.drawable.pause_btn);
				} else {
					stop();
					Util.DisplayConnectionErrorDialog(context);
				}
			} else if (song == null || song.equals("")) {
				songProgressBar.setEnabled(false);
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(getResources().getString(R.string.no_audio_found));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// Closing the activity is the only way out of this dialog.
						jargonBusterActivity.finish();
					}
				});
				alertDialog.show();
			} else {
				changeHeightOftext(210);
				play();
			}
		}

	};

	/*
	 * Timer task that updates the progress bar and time labels and highlights
	 * the lyrics up to the current position
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			try {
				

				// A tick that finds no player or no handler does nothing and does not reschedule
				// itself, which ends the loop.
				if (mp != null && mHandler != null) {
					totalDuration = mp.getDuration();
					currentDuration = mp.getCurrentPosition();

					// Past General.free_play_time ms, playback is allowed only when logged in and
					// not a preview; the not-logged-in message wins when both apply.
					if (currentDuration > General.free_play_time) {
						Boolean playValid = true;
						String errMsg = "";
						if (!prefs.getBoolean(General.PREFS_login, false)) {
							playValid = false;
							errMsg = getResources().getString(R.string.song_play_login_error);
						} else if (preview) {
							playValid = false;
							errMsg = getResources().getString(R.string.song_purchase_error);
						}

						if (!playValid) {
							mp.stop();
							mHandler.removeCallbacks(mUpdateTimeTask);
							// The listener receives the error text so the host can explain why
							// playback stopped; the return skips the reschedule.
							stopPlaying();
							previewCompleteListner.onPreviewComplete(errMsg);
							return;
						}
					}

					changeTimeAndProress();
					// Each search starts at the page drawn last, so searchHMKey does not rescan
					// earlier pages on every tick.
					search_in_page = current_page;

					long curWordIndex = searchHMKey(currentDuration);
					if (prev_page_index < 0 || prev_page_index != curWordIndex) {
						TextView textView = jargonBusterActivity.txtLyricsEnglish;
						int last_red_line_no = 0;
						Page page = hmPage.get(current_page);
						// A positive key means a word is under the position; -1 means the position
						// is in a gap or after the last word and the last built line is redrawn.
						if (curWordIndex > 0) {

							Word w = page.hmWord.get(curWordIndex);
							if (w != null) {
								// The flag is stored back on the Word in the page map, so it
								// remains set on later ticks.
								w.selected = true; // setting that it is selected so it can be highlighted
								page.hmWord.put(curWordIndex, w);
								if (page != null) {
									String line = "";
									// Works on a copy so the page's own map is only read while the
									// line is built.
									LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
									w1.putAll(page.hmWord);
									Set<Long> words = w1.keySet();
									// Builds the page's text word by word in key order: words up
									// to the current key are wrapped in red font tags; a word
									// containing "<br>" has it moved to the end so each line
									// closes cleanly.
									for (Long l : words) {
										Word cur_w = w1.get(l);
										if (l <= curWordIndex) {
											if (cur_w.text.contains("<br>")) {
												last_red_line_no++;
												line = line + "<font color=\"red\">" + cur_w.text.replace("<br>", "") + "</font>" + "<br>";
											} else {
												line = line + "<font color=\"red\">" + cur_w.text + "</font>";
											}

										} else {
											if (cur_w.text.contains("<br>")) {
												line = line + cur_w.text.replace("<br>", "") + "<br>";
											} else {
												line = line + cur_w.text;
											}
										}
										// Reassigned for every word, so after the loop it holds
										// the line_no of the page's last entry minus 2.
										line_index = cur_w.line_no - 2;
									}

									lastLine = line;
									String finalText = "";
									String[] splits = jargonBusterActivity.raw_html.toString().split("<br>");

									Log.e("line", "compare: " + line_index + "\nline: " + line + "\nsplits: " + splits[line_index]);
									// If the plain text of that raw line is not found in the built
									// page text, the block is taken to begin on the next line.
									if (!Html.fromHtml(line).toString().contains(Html.fromHtml(splits[line_index]).toString())) {
										line_index = line_index + 1;
									}
									int start = 0, end = 0;
									// Walks every raw line: lines before line_index are red, lines
									// after are plain, and at line_index the page's lines are
									// placed one by one according to how much of each is red.
									for (int i = 0; i < splits.length; i++) {
										if (i == line_index) { // highlight line(s)
											String[] line_splits = line.split("<br>");
											for (int j = 0; j < line_splits.length; j++) {
												if (line_splits[j] != null && !line_splits[j].trim().equals("")) { // checking for empty lines
													if (line_splits[j].contains("</font>")) {
														// sub is the piece of the line up to its last
														// closing font tag, i.e. the red prefix; if it is
														// the whole line the raw line is drawn fully red.
														String sub = line_splits[j].substring(0, line_splits[j].lastIndexOf("</font>") + "</font>".length());
														if (sub.length() == line_splits[j].length()) {
															finalText = finalText + "<font color=\"red\">" + splits[line_index + j] + "</font><br>";
														} else {
															// A partly red line is drawn plain and its red
															// prefix is painted later as a span; for example, a
															// rendered finalText of "ab\n" (3 chars) and a
															// prefix rendering to "Hello" give start 3 and end
															// 8.
															start = Html.fromHtml(finalText).toString().length();
															end = start + Html.fromHtml(sub).toString().length();
															Log.e(context.getPackageName(), "start:" + start + "|end:" + end + "|" + sub + "||finalText:" + finalText);
															finalText = finalText + splits[line_index + j] + "<br>";
														}
													} else {
														finalText = finalText + splits[i + 1] + "<br>";
													}

													// Moves the outer index to the line just placed, so
													// the translation under it uses the matching index
													// and the outer loop resumes after the block.
													i = line_index + j;
													if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
														finalText += "<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>";
													}
												} else {
													i--;
												}
											}
										} else if (i < line_index) { // red font at past line
											finalText = finalText + "<font color=\"red\">" + splits[i] + "</font><br>";
											if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
												finalText += ("<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>");
											}
										} else { // black font for future lines
											finalText = finalText + splits[i] + "<br>";
											if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
												finalText += ("<font color=\"#000000\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>");
											}
										}
									}
									Log.e(context.getPackageName(), "start:" + start + "|end:" + end);
									Spanned _html = Html.fromHtml(Util.formatHtmlText(finalText));
									Spannable WordtoSpan = new SpannableString(_html);
									// Colours the characters from start to end; when no line was
									// partly red both stay 0 and the span is empty.
									WordtoSpan.setSpan(new ForegroundColorSpan(0xFFFF0000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									jargonBusterActivity.txtLyricsEnglish.setText(WordtoSpan);
								}
								prev_page_index = curWordIndex;
							}

							// Aims to show three lines past the block start; with translations
							// each lyric line takes more rows, so the count is scaled by 2.5 and
							// truncated to int, e.g. line_index 4 gives 7 and then 17.
							last_red_line_no = line_index + 3;
							if (OtherLanguageLyrics != null) {
								last_red_line_no *= 2.5;
							}
							if (last_red_line_no > textView.getLineCount())
								last_red_line_no = textView.getLineCount();

							// Scrolls so the bottom of the view reaches that line's top; a value
							// of zero or less means it already fits, so the view goes back to the
							// top.
							int scrollAmount = textView.getLayout().getLineTop(last_red_line_no) - textView.getHeight();
							// if there is no need to scroll, scrollAmount will be <=0
							if (scrollAmount > 0)
								textView.scrollTo(0, scrollAmount);
							else
								textView.scrollTo(0, 0);
						} else if (curWordIndex == -1) {
							
							// Redraws the last built page text so the highlighting stays in place
							// between words; before any word has matched, the full lyrics are
							// shown unhighlighted.
							if (lastLine != null && !lastLine.equals("")) {
								String finalText = "";
								String[] splits = jargonBusterActivity.raw_html.toString().split("<br>");
								int start = 0, end = 0;
								for (int i = 0; i < splits.length; i++) {
									if (i == line_index) { // highlight line(s)
										String[] line_splits = lastLine.split("<br>");
										for (int j = 0; j < line_splits.length; j++) {
											if (line_splits[j] != null && !line_splits[j].trim().equals("")) { // checking for empty lines
												if (line_splits[j].contains("</font>")) {
													String sub = line_splits[j].substring(0, line_splits[j].lastIndexOf("</font>") + "</font>".length());
													if (sub.length() == line_splits[j].length()) {
														finalText = finalText + "<font color=\"red\">" + splits[line_index + j] + "</font><br>";
													} else {
														start = Html.fromHtml(finalText).toString().length();
														end = start + Html.fromHtml(sub).toString().length();
														finalText = finalText + splits[line_index + j] + "<br>";
													}
												} else {
													finalText = finalText + splits[i + 1] + "<br>";
												}

												i = line_index + j;
												if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
													finalText += "<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>";
												}
											} else {
												i--;
											}
										}
									} else if (i < line_index) { // red
										finalText = finalText + "<font color=\"red\">" + splits[i] + "</font><br>";
										if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
											finalText += ("<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>");
										}
									} else { // black for future line
										finalText = finalText + splits[i] + "<br>";
										if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
											finalText += ("<font color=\"#000000\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>");
										}
									}
								}
								Spanned _html = Html.fromHtml(Util.formatHtmlText(finalText));
								Spannable WordtoSpan = new SpannableString(_html);
								WordtoSpan.setSpan(new ForegroundColorSpan(0xFFFF0000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								jargonBusterActivity.txtLyricsEnglish.setText(WordtoSpan);
							} else {
								jargonBusterActivity.txtLyricsEnglish.setText(Html.fromHtml(Util.formatHtmlText(jargonBusterActivity.raw_html)));
							}
						}
					}
					// Running this thread again after timerUpdateTime milliseconds
					// this refreshes time and sound bar and highlights the words in HashMap if required
					mHandler.postDelayed(this, timerUpdateTime);
				}
			} catch (Exception e) {
				// Any failure in one tick is logged and the loop continues, so a bad page or index
				// does not end the updates.
				e.printStackTrace();
				// restarting thread if any exception occurs
				if (mHandler != null)
					mHandler.postDelayed(this, timerUpdateTime);
			}

		}
	};
	


	/*
	 * Hook for resizing the lyrics text; currently does nothing.
	 */
	
	private void changeHeightOftext(int height) {
	}

	/*
	 * Stops playback, resets the lyrics display and releases the player
	 */
	public void stopPlaying() {
		// Unlike stop(), this also records the exit and resets the lyrics. When a second page exists,
		// its reset text replaces the first one's. The player controls are reset only when a player exists.
		jargonBusterActivity.recordWhenExits(false, false);
		// The exit is recorded before the player is released.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(bufferDialog !=null && bufferDialog.isShowing()){
				bufferDialog.dismiss();
			}
			// Puts the lyrics back to the colouring for the start of page 0 before the player is
			// cleared.
			setDefaultLyricsToTextBox(0);
			if (hmPage.get(1) != null)
				setDefaultLyricsToTextBox(1);

			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				mp.stop();
				mp.release();
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);

				songProgressBar.setProgress(0);
				songCurrentDurationLabel.setText("0:00");
				// Cleared so isPlaying, getMediaPlayer and the click handler treat the view as
				// having no song loaded.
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
	 * Releases the player and stops the ticks, but leaves the lyrics as they are and records
	 * nothing; unlike stopPlaying, the seek bar, label and button are reset even when no player
	 * exists.
	 */
	public void stop() {
		try {

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(bufferDialog !=null && bufferDialog.isShowing()){
				bufferDialog.dismiss();
			}

			if (mp != null) {
				search_in_page = 0;
				current_page = 0;
				mp.stop();
				mp.release();
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdateTimeTask);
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

	/**
	 * Returns null when nothing is loaded or after a stop.
	 */
	public MediaPlayer getMediaPlayer() {
		return mp;
	}

	/**
	 * Returns null when there is no player, unlike getCurrentPosition, which returns -1.
	 */
	public Integer getMediaPlayerCurrentPosition() {
		if (mp != null)
			return mp.getCurrentPosition();

		return null;
	}

	public void setOtherLanguageLyrics(String language, String lyrics) {
		try {
			if (!language.equalsIgnoreCase("English")) {
				// Lines are split on the platform line separator, so each entry lines up by index
				// with a line of raw_html.
				OtherLanguageLyrics = lyrics.split(System.getProperty("line.separator"));
			} else {
				OtherLanguageLyrics = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be set before playback passes the free-play limit; the tick calls it without a null
	 * check.
	 */
	public void setOnPreviewCompleteListner(PreviewCompleteListner previewCompleteListner) {
		this.previewCompleteListner = previewCompleteListner;
	}

	/* Assign a song to be played */
	public void setSong(Object a, String name, Boolean preview) {
		// The name is passed unchanged to setDataSource in playSong; the activity argument must be
		// a JargonBusterActivity or the cast throws ClassCastException.
		song = name;
		jargonBusterActivity = (JargonBusterActivity) a;
		this.preview = preview;
	}

	/* Assign a song to be played from assets */
	public void setSongFromAsset(Object a, String name, Boolean preview) {
		// Same assignments as setSong; the name is also passed to setDataSource.
		song = name;
		jargonBusterActivity = (JargonBusterActivity) a;
		this.preview = preview;
	}

	/* Assign lyrics to be displayed */
	public void setLyrics(SparseArray<Page> hmPage) {
		this.hmPage = hmPage;
		// The page count bounds how far searchHMKey moves forward.
		total_page = this.hmPage.size();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Binds the controls once the layout's children exist; refreshViewForOrientation rebinds
		// them to another instance's views.
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);

		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);

		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

		/* Listener for the play/pause button */
		btnPlay.setOnClickListener(btnPlayPauseClick);
	}

	private void playSong() {
		try {
			/* create a new player for the selected song and register the listeners */
			search_in_page = 0;
			current_page = 0;
			mp = new MediaPlayer();
			// Seek events are handled only once a player has been created.
			songProgressBar.setOnSeekBarChangeListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnInfoListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);
			// A freshly built player is reset before its data source is set.
			mp.reset();
			mp.setDataSource(song); // song URL as parameter

			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare();

		} catch (IllegalArgumentException e) {
			// On any of these failures the player is released and set to null, and onPostExecute
			// then resets the button.
			e.printStackTrace();
			mp.release();
			mp = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mp.release();
			mp = null;
		} catch (IOException e) {
			e.printStackTrace();
			mp.release();
			mp = null;
		}
	}

	public void play() {
		if (General.isOnline(context)) {

			// A new task is needed on each call because an AsyncTask instance can be executed only
			// once.
			new playSongTask().execute();	
		} else {
			stop();
			Util.DisplayConnectionErrorDialog(context);
		}
	}
	

	/**
	 * Returns null rather than false when no player exists.
	 */
	public Boolean isPlaying() {
		if (mp != null)
			return mp.isPlaying();

		return null;
	}

	public void pause() {
		// Both pause and resume toggle through the click handler, so calling either one flips the
		// current state; with no player they start preparing the song.
		btnPlayPauseClick.onClick(null);
	}

	public void resume() {
		btnPlayPauseClick.onClick(null);
	}

	/*
	 * Update timer on mp bar
	 */
	public void updateProgressBar() {
		// Playback starts here on the UI thread after prepare; the Handler is created on this
		// thread, so ticks also run on the UI thread.
		mp.start();
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
	}

	/*
	 * Update timer on mp bar
	 */
	public void updateProgressBarNow() {
		// Drops any pending tick and runs one right away so the labels and lyrics follow a seek
		// without waiting.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	public long getCurrentPosition() {
		return (mp != null) ? mp.getCurrentPosition() : -1;
	}
	
	private void setDefaultLyricsToTextBox(int currentFadeInCount) {
		Page p = hmPage.get(currentFadeInCount);
		Set<Long> l = p.hmWord.keySet();
		int line_num = p.hmWord.get(l.iterator().next()).line_no - 2;
		TextView textView = jargonBusterActivity.txtLyricsEnglish;
		
		String finalText = "";
		String[] splits = jargonBusterActivity.raw_html.toString().split("<br>");
		for (int i = 0; i < splits.length; i++) {
			if (i <= line_num) { // red
				splits[i] = "<font color=\"red\">" + splits[i] + "</font><br>";
				if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
					splits[i] += ("<font color=\"#FFFF00\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>");
				}
				finalText += splits[i];
			} else { // black
				splits[i] += "<br>";
				if (OtherLanguageLyrics != null && OtherLanguageLyrics.length > i) {
					splits[i] += ("<font color=\"#000000\"><b>" + OtherLanguageLyrics[i] + "</b></font><br>");
				}
				finalText += splits[i];
			}
		}
		textView.setText(Html.fromHtml(Util.formatHtmlText(finalText)));
		// Same scroll rule as the tick: three lines past the boundary, scaled by 2.5 and truncated
		// when translations are shown, and capped at the line count.
		int last_red_line_no = line_num + 3;
		if (OtherLanguageLyrics != null) {
			last_red_line_no *= 2.5;
		}
		if (last_red_line_no > textView.getLineCount())
			last_red_line_no = textView.getLineCount();

		int scrollAmount = textView.getLayout().getLineTop(last_red_line_no) - textView.getHeight();
		
		// if there is no need to scroll, scrollAmount will be <=0
		if (scrollAmount > 0)
			textView.scrollTo(0, scrollAmount);
		else
			textView.scrollTo(0, 0);
	}

	/*
	 * Change timer and progress bar
	 */
	private void changeTimeAndProress() {

		songTotalDurationLabel.setText("" + Util.milliSecondsToTimer(totalDuration));
		songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentDuration));
		// Updating progress bar
		int progress = (int) (Util.getProgressPercentage(currentDuration, totalDuration));
		songProgressBar.setProgress(progress);
	}

	/**
	 * Scans the words of search_in_page in key order and returns the key of the word whose start
	 * and end contain curtime, also setting current_page from it; -1 means no match.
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
						// A word that starts after curtime means the position is in a gap before
						// it, so the search stops without moving to a later page.
						if (wrd.lng_start > curtime) {
							stopRecursion = true;
							break;
						}

						if ((curtime >= wrd.lng_start) && (curtime <= wrd.lng_end)) {
							sel_l = l;
							current_page = wrd.page_no;
							break;
						}
					}
				}
				// continue with the next page if the word wasn't found yet
				if (sel_l == -1 && !stopRecursion && search_in_page < (total_page - 1)) {
					search_in_page++;
					sel_l = searchHMKey(curtime);
				}
			}
		} catch (Exception e) {
			// A failed lookup, such as a missing page, leaves the result at -1.
			HandleException.catchException(e, true);

		}
		return sel_l;
	}

	/*
	 * Called while handling progress bar. Find the current position based on progress (current position while moving) This is to just display the time during
	 * the dragging
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

		if (fromTouch && mp != null) {
			// totalDuration is passed through its string form to get an int.
			int currentPosition = Util.progressToTimer(seekBar.getProgress(), Integer.parseInt("" + totalDuration));

			// displaying the position being dragged to
			songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentPosition));
		}
	}

	/*
	 * Called when a tracking event begins. Remove time update thread for a while before it's up-to-date
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the ticks so they don't overwrite the label showing the dragged position; mHandler
		// is not null-checked here.
		mHandler.removeCallbacks(mUpdateTimeTask);
		jargonBusterActivity.runOnUiThread(new Runnable() {
			@Override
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

	/*
	 * Called when a tracking event ends. To seek to the position where we have actually reached by dragging Since time update thread was stopped due to
	 * tracking, now we are force running it recalling mUpdateTimeTask This has effect on overall timing
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (General.isOnline(context)) {
			if (mp != null) {
				seekBar.setEnabled(true);
				search_in_page = 0;
				current_page = 0;
				// Seeks with the player's own duration rather than the one the tick last stored.
				int totalDuration = mp.getDuration();
				int currentPosition = Util.progressToTimer(seekBar.getProgress(), totalDuration);
				mp.seekTo(currentPosition);
				currentDuration = mp.getCurrentPosition();
				// Picks the first page whose delayed value is past the new position; for example,
				// with delays 10000 and 25000 ms, a position of 12000 ms selects page 1, and if
				// none is greater current_page stays 0.
				for (int i = 0; i < JargonBusterActivity.pageFadeOutDelayed.size(); i++) {
					if (JargonBusterActivity.pageFadeOutDelayed.get(i).delayed > currentDuration) {
						current_page = i;
						break;
					}
				}
				// Clears the view and redraws the default colouring for that page so no highlight
				// from before the seek remains.
				jargonBusterActivity.txtLyricsEnglish.setText("");
				setDefaultLyricsToTextBox(current_page);
				updateProgressBarNow();
			} else {
				// Without a player, dragging only snaps the bar back to 0.
				seekBar.setProgress(0);
			}

		} else {
			seekBar.setProgress(0);
			stop();
			seekBar.setEnabled(false);
			Util.DisplayConnectionErrorDialog(context);
		}
	}

	/*
	 * Called when song playing is completed
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Handles completion only after playback was started through updateProgressBar, the only
		// place mHandler is set.
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			btnPlay.setImageResource(R.drawable.play_btn);
			current_page = 0;
			// Records the exit as stopPlaying does, but keeps the player so it can be played
			// again.
			jargonBusterActivity.recordWhenExits(false, false);
		}
	}

	/**
	 * Stops the ticks and releases the player; meant for the host's teardown.
	 */
	public void onDestroy() {
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);
		if (mp != null) {
			mp.release();
		}
	}

	/*
	 * Called when any event occurs while playing any audio
	 */
	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		// Shows the buffering dialog while the stream stalls and hides it when data resumes;
		// returning true marks the event as handled.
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
	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}

	/*
	 * Called when the player reports an error
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Buffering codes only toggle the dialog; any other code releases the player and shows the
		// connection error.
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
		} else {
			if (mHandler != null)
				mHandler.removeCallbacks(mUpdateTimeTask);
			mp.release();
			// The parameter shadows the field, so this.mp is cleared; stop() then finds no player
			// and only resets the controls.
			this.mp = null;
			stop();
			Util.DisplayConnectionErrorDialog(context);
		}
		// Returning true means the error is handled, so the player does not call onCompletion
		// afterwards.
		return true;
	}

}
