/*
 * Drives a learn-mode player view that alternates two prepared MediaPlayers over one lyric
 * timeline. The vocal track plays a lyric page while its words turn red, then pauses for a
 * three-beep countdown, after which the no-vocal track replays that page for the user to sing.
 * Three Handler loops do this work in turn: mUpdateTimeTask for the vocal track,
 * mIndicationRunnable for the countdown and mNovocalUpdateTimeTask for the no-vocal track. Each
 * loop hands off to the next when its page index changes and records itself in lastRunHandlar, so
 * the play button can resume the right loop. In preview mode the vocal loop stops playback once
 * the position passes General.free_play_time and sends a message to the listener. Callers must
 * pass the activity and paths through setSong and the pages through setLyrics before play(), which
 * prepares both players on a background task.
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
import com.brinolin.app.plus.LearnModeSongDetailsOfflineActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Implements the seek bar, info, buffering and error callbacks itself; both track players register
 * this view for info, buffering and error events.
 */
public class AudioPlayerLearnModeOffline extends LinearLayout implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener
{
	// Media Player
	private MediaPlayer mp, mpNoVokal, mpBeepPlayer;
	/**
	 * Host activity whose lyric, countdown and repeat-button views the loops write to directly; it
	 * is set by setSong, setSongFromAsset or setOtherLanguageLyrics and must be set before any
	 * loop runs.
	 */
	private LearnModeSongDetailsOfflineActivity activity;
	/**
	 * dialog is shown while playSongTask prepares the players; bufferDialog is created on the
	 * first buffering-start event and then reused.
	 */
	ProgressDialog dialog, bufferDialog;
	// Song Duration
	private long totalDuration, totalNovocalDuration, currentDuration, currentNovocalDuration;

	/**
	 * Paths handed to MediaPlayer.setDataSource; a null or empty song, with no players loaded,
	 * makes the play button show a no-audio alert instead of loading.
	 */
	private String song, no_vokal_song;
	// preview mode
	private Boolean preview;
	/**
	 * Lyric pages keyed from 0 to total_page - 1; each page's hmWord maps a word key to a Word
	 * whose lng_start and lng_end are compared with player positions in milliseconds, and the
	 * searches assume words iterate in ascending start time.
	 */
	private SparseArray<Page> hmPage;
	private ImageButton btnPlay;
	protected SharedPreferences prefs;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;

	private SeekBar songProgressBar;
	/**
	 * Translation lines indexed by a word's line_no minus one; when non-null, a yellow translation
	 * follows each lyric line and the scroll target is doubled.
	 */
	private String[] OtherLanguageLyrics;

	private Handler mHandler;
	/**
	 * Poll interval in milliseconds for both progress loops; the no-vocal loop also uses it as the
	 * margin when it checks for the end of its track.
	 */
	private int timerUpdateTime = 110;
	Animation fadeOutAnimation, fadeInAnimation;
	/**
	 * current_page is the page holding the vocal track's current word, prev_page the page the
	 * vocal loop last acted on, and search_in_page where searchHMKey starts; the novocal_ trio
	 * mirrors these for the no-vocal track.
	 */
	private int total_page = 0, search_in_page = 0, current_page = 0, prev_page = 0,
			novocal_search_in_page = 0, novocal_current_page = 0, novocal_prev_page = 0;
	/**
	 * Key of the word last highlighted on each track; -1 forces the first redraw, and later
	 * redraws happen only when the key changes.
	 */
	private long novocal_prev_page_index = -1;
	private long prev_page_index = -1;
	/**
	 * Latest highlighted HTML for each track; handoffs reuse it with red turned to white to show
	 * the finished page as not yet sung.
	 */
	private String lastLine, no_vokal_lastLine;
	/**
	 * While set, the no-vocal handoff seeks both players back to RepeatingSeakTime instead of
	 * moving on, so the vocal track replays that page.
	 */
	private boolean isRepeating = false;
	private long RepeatingSeakTime = 0;
	/**
	 * Set by the completion listeners; stopPlaying reads onCompletion to chain from the finished
	 * vocal track into one last countdown and no-vocal pass.
	 */
	private boolean onCompletion = false, onCompletionNoVokal = false;
	private boolean isPlaying = false;
	private boolean vocalStartPending = false;
	/**
	 * Which player the button paused: 0 for vocal, 1 for no-vocal; read together with
	 * lastRunHandlar on resume.
	 */
	private int pausedPlayer = 0;
	/**
	 * Receives the error message when a preview passes its free play time, so it must be set
	 * before a preview plays that far.
	 */
	private PreviewCompleteListner previewCompleteListner;
	/**
	 * Decides by player state rather than by the button image, trying five cases in order:
	 * something playing, both players idle, only the no-vocal player left, no song path, and first
	 * play.
	 */
	private View.OnClickListener btnPlayPauseClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{

			// check for already playing
			if ((mp != null && mp.isPlaying()) || (mpNoVokal != null && mpNoVokal.isPlaying())
					|| isPlaying)
			{

				// During a countdown or the 2-second wait neither player is playing, so nothing is
				// paused here and pausedPlayer keeps its value; removing the callbacks below is
				// what halts the sequence then.
				if (mp != null && mp.isPlaying())
				{
					// Pausing media player
					mp.pause();
					pausedPlayer = 0;
				} else if (mpNoVokal != null && mpNoVokal.isPlaying())
				{
					// Pausing media player
					mpNoVokal.pause();
					pausedPlayer = 1;
				}

				// All three loops are removed so that no pending handoff restarts a player while
				// paused.
				if (mHandler != null)
				{
					// removing mUpdateTimeTask thread
					mHandler.removeCallbacks(mUpdateTimeTask);
					
					
				}
				if (mIndicationHandler != null)
				{
					mIndicationHandler.removeCallbacks(mIndicationRunnable);
				}
				if (mNovocalHandler != null)
				{
					mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
				}
				btnPlay.setImageResource(R.drawable.play_btn);
				isPlaying = false;
				isIndicationRunning = false;
			}

			// check for play next time
			else if ((mp != null && !mp.isPlaying()) && (mpNoVokal != null && !mpNoVokal.isPlaying())
					&& !isPlaying)
			{
				// Resume song
				if (lastRunHandlar == 0 && pausedPlayer == 0)
				{
					// The vocal track resumes only when the vocal loop ran last and the vocal
					// player was the one paused; lastRunHandlar 0 with pausedPlayer 1 falls to the
					// no-vocal branch.
					mp.start();

					// Starting handler to update UI
					mHandler.post(mUpdateTimeTask);

				}
				else if (lastRunHandlar == 1)
				{
					mIndicationHandler.post(mIndicationRunnable);
					isIndicationRunning = true;
				}
				else
				{
					mpNoVokal.start();

					// Starting handler to update UI
					mNovocalHandler.post(mNovocalUpdateTimeTask);
				}
				// Changing button image to pause button
				btnPlay.setImageResource(R.drawable.pause_btn);
				isPlaying = true;
			}
			else if (mp == null && ((mpNoVokal != null && !mpNoVokal.isPlaying()) && !isPlaying))
			{
				if (lastRunHandlar == 1 || lastRunHandlar == 0)
				{
					if (!isIndicationRunning)
					{
						mIndicationHandler.post(mIndicationRunnable);
						isIndicationRunning = true;
						btnPlay.setImageResource(R.drawable.pause_btn);
						isPlaying = true;
					}else{
						if(mIndicationHandler != null)
						{
							mIndicationHandler.removeCallbacks(mIndicationRunnable);
						}
						
						isIndicationRunning = false;
						btnPlay.setImageResource(R.drawable.play_btn);
						isPlaying = false;
					}
					
				}
				else  
				{
					mpNoVokal.start();

					// Starting handler to update UI
					mNovocalHandler.post(mNovocalUpdateTimeTask);
					// Changing button image to pause button
					btnPlay.setImageResource(R.drawable.pause_btn);
					isPlaying = true;
				}

				

			}
			else if (song == null || song.equals(""))
			{
				// The alert's only button finishes the host activity, so a missing song path
				// closes the screen.
				songProgressBar.setEnabled(false);
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(getResources().getString(R.string.no_audio_found));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.finish();
					}

				});

				alertDialog.show();
			}
			else
			{
				changeHeightOftext(210);
				// play() returns at once while loading runs on a background task; isPlaying is
				// already true then, so a tap during loading takes the first branch.
				play();
				isPlaying = true;

			}

		}

	};
	/**
	 * Set by play() and cleared by stop, stopPlaying and a failed load.
	 */
	public boolean isContinuePlaying = false;
	/**
	 * Each loop writes its own code at the start of every run, and the no-vocal handoff writes 0
	 * ahead of the delayed vocal run.
	 */
	private int lastRunHandlar = 0;
	// 0 = mUpdateTimeTask
	// 1 = mIndicationRunnable
	// 2 = mNovocalUpdateTimeTask
	private int indicationCount = 3;
	boolean isIndicationRunning = false;
	/**
	 * Constructed with the view, so it posts to the looper of the thread that created the view.
	 */
	private Handler mIndicationHandler = new Handler();
	/**
	 * Countdown loop: while indicationCount is above 0 each run beeps, shows the count with the
	 * your-turn text, decrements and reposts itself after 1200 ms. The run that finds 0 resets the
	 * count to 3, hides the countdown and starts the no-vocal track. From 3 that gives beeps at 0,
	 * 1200 and 2400 ms and the start at 3600 ms.
	 */
	private Runnable mIndicationRunnable = new Runnable()
	{

		public void run()
		{
			lastRunHandlar = 1;
			isIndicationRunning = true;
			if (indicationCount == 0)
			{

				indicationCount = 3;

				activity.txtSingIndication.setText("");
				activity.txtYourTurn.setText("");

				// Show heading normally
				activity.txtTitleWithMarquee.setText1(activity.getString(R.string.learn_mode_header));
				activity.llIndication.setVisibility(View.GONE);

				// Repeating: the no-vocal track moves to RepeatingSeakTime and its page fields are
				// synced to the page found there, so its loop resumes without seeing a page
				// change.
				if (isRepeating)
				{
					mpNoVokal.seekTo(Integer.valueOf(RepeatingSeakTime + ""));
					noVocalSearchHMKey(RepeatingSeakTime);
					novocal_prev_page = novocal_current_page;
					novocal_search_in_page = novocal_current_page;
					// The white copy of the last no-vocal text is used if one exists; otherwise
					// the vocal track's lastLine is shown.
					if (no_vokal_lastLine != null)
					{
						no_vokal_lastLine = no_vokal_lastLine.replace("color=\"red\"", "color=\"white\"");
						activity.txtLyricsEnglishEven.setText(Html.fromHtml(no_vokal_lastLine));
					}
					else
					{
						String NovacalLyrics = lastLine.replace("color=\"red\"", "color=\"white\"");
						activity.txtLyricsEnglishEven.setText(Html.fromHtml(NovacalLyrics));
					}
					mpNoVokal.start();
					// Starting handler to update UI
					mNovocalHandler.post(mNovocalUpdateTimeTask);

					activity.btnRepeating.setVisibility(View.VISIBLE);
				}
				else
				{
					// The seek bar is disabled during the countdown and while repeating, and is
					// enabled again here only outside repeat mode.
					songProgressBar.setEnabled(true);

					String NovacalLyrics = lastLine.replace("color=\"red\"", "color=\"white\"");
					activity.txtLyricsEnglishEven.setText(Html.fromHtml(NovacalLyrics));
					mpNoVokal.start();
					// Starting handler to update UI
					mNovocalHandler.post(mNovocalUpdateTimeTask);
					// onCompletion is true only on the final pass chained from stopPlaying, and
					// the repeat button is hidden for it.
					if (onCompletion)
					{
						activity.btnRepeating.setVisibility(View.INVISIBLE);
					}
					else
					{
						activity.btnRepeating.setVisibility(View.VISIBLE);
					}

				}

			}
			else
			{
				songProgressBar.setEnabled(false);

				// A beep still sounding is rewound to 0 so each count starts its own beep.
				if (mpBeepPlayer.isPlaying())
				{
					mpBeepPlayer.pause();
					mpBeepPlayer.seekTo(0);
				}

				mpBeepPlayer.start();

				// Hide heading during counting
				activity.txtTitleWithMarquee.setText1("");
				activity.llIndication.setVisibility(View.VISIBLE);

				activity.txtSingIndication.setText(String.valueOf(indicationCount));
				activity.txtYourTurn.setText(context.getResources().getString(R.string.your_turn));

				indicationCount = indicationCount - 1;
				mIndicationHandler.postDelayed(mIndicationRunnable, 1200);
			}

		}
	};

	// Background Runnable thread
	private Runnable mUpdateTimeTask = new Runnable()
	{
		// Vocal loop, run every timerUpdateTime ms: it applies the preview limit, updates the time
		// labels and bar, finds the current word, then either hands off on a page change or
		// redraws the highlighted page.
		public void run()
		{
			lastRunHandlar = 0;
			try
			{
				// With mp or mHandler null the run does nothing and does not repost, which ends
				// the loop after the player is released.
				if (mp != null && mHandler != null)
				{
					if (vocalStartPending)
					{
						vocalStartPending = false;
						mp.start();
					}
					// get Media Player total duration
					totalDuration = mp.getDuration();

					// getting display currentDuration
					currentDuration = mp.getCurrentPosition();

					// Past General.free_play_time a preview is cut off with a login message when
					// no login flag is stored and a purchase message otherwise; full songs
					// continue, so both branches amount to playValid = !preview.
					if (currentDuration > General.free_play_time)
					{
						Boolean playValid = true;
						String errMsg = "";
						if (!prefs.getBoolean(General.PREFS_login, false))
						{
							if (preview)
							{
								playValid = false;
								errMsg = getResources().getString(R.string.song_play_login_error);
							}
							else
							{
								playValid = true;
							}
						}
						else
						{
							if (preview)
							{
								playValid = false;
								errMsg = getResources().getString(R.string.song_purchase_error);
							}
						}

						// Invalid preview: the loop ends without reposting and the message goes to
						// the listener.
						if (!playValid)
						{
							mp.stop();
							mHandler.removeCallbacks(mUpdateTimeTask);
							stopPlaying();
							previewCompleteListner.onPreviewComplete(errMsg);
							return;
						}
					}

					changeTimeAndProress();

					// The search starts from the page found on the last run and only moves
					// forward; a backward seek works because changeTimerOnstopTrakingTouch resets
					// search_in_page to 0.
					search_in_page = current_page;
					long curWordIndex = searchHMKey(currentDuration);
					// Page change: the vocal track has reached a word on the next page. It is
					// paused there, the finished page is copied in white to the no-vocal view, and
					// the countdown starts 200 ms later; this loop is not reposted until the
					// no-vocal handoff restarts it.
					if (prev_page != current_page)
					{
						prev_page = current_page;

						mHandler.removeCallbacks(mUpdateTimeTask);
						mp.pause();

						String NovacalLyrics = lastLine.replace("color=\"red\"", "color=\"white\"");
						activity.txtLyricsEnglishEven.setText(Html.fromHtml(NovacalLyrics));

						mIndicationHandler.postDelayed(mIndicationRunnable, 200);
					}
					else
					{
						// Redraws only when a different word is reached, or before any word was
						// highlighted; between words the search returns -1.
						if ((prev_page_index < 0) || (prev_page_index != curWordIndex))
						{
							TextView t = activity.txtLyricsEnglishOdd;
							int last_red_line_no = 0;
							Page page = hmPage.get(current_page);
							// A key of 0 is treated like a miss; the -1 case falls to the else-if,
							// which keeps showing lastLine.
							if (curWordIndex > 0)
							{
								Word w = page.hmWord.get(curWordIndex);
								if (w != null)
								{
									// Marks the word selected in the shared page map; the put
									// stores the same object back.
									w.selected = true;
									page.hmWord.put(curWordIndex, w);
									if (page != null)
									{
										String line = "";
										// Copying into a LinkedHashMap keeps the page map's order;
										// every word whose key is at or below the current key is
										// wrapped in red bold, the rest in plain bold. Example:
										// keys 10, 11, 12 with current key 11 give red 10 and 11
										// and plain 12.
										LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
										w1.putAll(page.hmWord);
										Set<Long> words = w1.keySet();
										for (Long l : words)
										{
											Word cur_w = w1.get(l);
											if (l <= curWordIndex)
											{
												// A word containing <br> ends a lyric line: the
												// break is moved outside the font tags so it
												// survives, and each red line end adds to
												// last_red_line_no for scrolling.
												if (cur_w.text.contains("<br>"))
												{
													last_red_line_no++;
													line = line + "<b><font color=\"red\">"
															+ (cur_w.text.replace("<br>", ""))
															+ "</font></b>"
															+ "<br>";
												}
												else
												{
													line += "<b><font color=\"red\">" + cur_w.text
															+ "</font></b>";
												}
											}
											else
											{
												if (cur_w.text.contains("<br>"))
												{
													line = line + "<b>"
															+ (cur_w.text.replace("<br>", ""))
															+ "</b>" + "<br>";
												}
												else
												{
													line += "<b>" + cur_w.text + "</b>";
												}
											}

											// After each line-ending word, the translation at
											// line_no - 1 is added in yellow on its own line when
											// the array is long enough.
											if (OtherLanguageLyrics != null
													&& OtherLanguageLyrics.length > cur_w.line_no - 1)
											{
												if (cur_w.text.contains("<br>"))
												{
													line += "<font color=\"#FFFF00\">"
															+ OtherLanguageLyrics[cur_w.line_no - 1] + "</font>";
													line += "<br>";
												}
											}
										}
										lastLine = line;
										t.setText(Html.fromHtml(line));
									}
									prev_page_index = curWordIndex;
								}
								// Scroll target: red lines plus 2, doubled when translations fill
								// every other line, capped at the laid-out line count. Example: 3
								// red lines with translations gives (3 + 2) × 2 = 10; if the text
								// has 8 lines, 8 is used.
								last_red_line_no += 2;
								if (OtherLanguageLyrics != null)
								{
									last_red_line_no = last_red_line_no * 2;
								}
								if (last_red_line_no > t.getLineCount())
								{
									last_red_line_no = t.getLineCount();
								}
								// Scrolls so the target line's top sits at the bottom edge of the
								// view, or back to the top when the lines above it fit.
								int scrollAmount = t.getLayout().getLineTop(last_red_line_no) - t.getHeight();
								if (scrollAmount > 0)
								{
									t.scrollTo(0, scrollAmount);
								}
								else
								{
									t.scrollTo(0, 0);
								}
							}
							else if (curWordIndex == -1 && lastLine != null && !lastLine.equals(""))
							{
								t.setText(Html.fromHtml(lastLine));
							}
						}
						// Running this thread again after timerUpdateTime milliseconds
						mHandler.postDelayed(this, timerUpdateTime);
					}

				}
			}
			catch (Exception e)
			{
				// Any exception is logged and the loop reposted, so it keeps running after a
				// failed frame.
				e.printStackTrace();
				mHandler.postDelayed(this, timerUpdateTime);
			}
		}
	};

	// Novocal background Runnable thread
	private Handler mNovocalHandler = new Handler();
	/**
	 * No-vocal loop: same shape as the vocal loop but writing txtLyricsEnglishEven and the
	 * novocal_ fields, with no preview check; on a page change it pauses the no-vocal track and
	 * schedules the vocal loop 2 s later.
	 */
	private Runnable mNovocalUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			lastRunHandlar = 2;
			try
			{
				if (mpNoVokal != null && mHandler != null)
				{
					// The end check uses the position and length read on the previous run, before
					// they are refreshed below; it calls stopPlaying only within one poll interval
					// of the end after the no-vocal track completed.
					if (onCompletionNoVokal && (currentNovocalDuration >= (totalNovocalDuration - timerUpdateTime)))
					{
						stopPlaying();
					}

					// get Media Player total no vokal duration
					totalNovocalDuration = mpNoVokal.getDuration();

					// getting display no vocal currentDuration
					currentNovocalDuration = mpNoVokal.getCurrentPosition();

					novocal_search_in_page = novocal_current_page;
					long curWordIndex = noVocalSearchHMKey(currentNovocalDuration);
					// The user's pass over the page is over, so the repeat button is hidden while
					// the vocal track waits.
					if (novocal_prev_page != novocal_current_page)
					{
						activity.btnRepeating.setVisibility(View.INVISIBLE);
						novocal_prev_page = novocal_current_page;

						mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
						mpNoVokal.pause();

						// The vocal loop is posted 2 s later as a pause before the vocal track
						// continues, and starts the vocal player on its first run. A resume during
						// the wait goes to the vocal track.
						lastRunHandlar = 0;
						pausedPlayer = 0;

						// Repeating: both players are moved back to RepeatingSeakTime and the
						// vocal page fields synced there, so the vocal track replays that page
						// before the next countdown.
						if (isRepeating)
						{
							changeTimerOnstopTrakingTouch(Integer.valueOf(RepeatingSeakTime + ""));

							searchHMKey(RepeatingSeakTime);
							prev_page = current_page;
							lastLine = lastLine.replace("color=\"red\"", "color=\"white\"");
							activity.txtLyricsEnglishOdd.setText(Html.fromHtml(lastLine));
							vocalStartPending = true;
							mHandler.postDelayed(mUpdateTimeTask, 2000);

						}
						else
						{
							vocalStartPending = true;
							// Not repeating: records the pageFadeInDelayed entry of the page the
							// vocal track plays next, which a later repeat returns to.
							RepeatingSeakTime = LearnModeSongDetailsOfflineActivity.pageFadeInDelayed.get(current_page).delayed;
							mHandler.postDelayed(mUpdateTimeTask, 2000);
						}
						// Clears the no-vocal view; the vocal loop redraws the other view when it
						// resumes.
						activity.txtLyricsEnglishEven.setText("");
					}
					else
					{
						// Same redraw and scroll rules as the vocal loop, with the result kept in
						// no_vokal_lastLine.
						if ((novocal_prev_page_index < 0) || (novocal_prev_page_index != curWordIndex))
						{
							TextView t = activity.txtLyricsEnglishEven;
							int last_red_line_no = 0;
							Page page = hmPage.get(novocal_current_page);
							if (curWordIndex > 0)
							{
								Word w = page.hmWord.get(curWordIndex);
								if (w != null)
								{
									w.selected = true;
									page.hmWord.put(curWordIndex, w);
									if (page != null)
									{
										String line = "";
										LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
										w1.putAll(page.hmWord);
										Set<Long> words = w1.keySet();
										for (Long l : words)
										{
											Word cur_w = w1.get(l);
											if (l <= curWordIndex)
											{
												if (cur_w.text.contains("<br>"))
												{
													last_red_line_no++;
													line = line + "<b><font color=\"red\">"
															+ (cur_w.text.replace("<br>", ""))
															+ "</font></b>"
															+ "<br>";
												}
												else
												{
													line += "<b><font color=\"red\">" + cur_w.text
															+ "</font></b>";
												}
											}
											else
											{
												if (cur_w.text.contains("<br>"))
												{
													line = line + "<b>"
															+ (cur_w.text.replace("<br>", ""))
															+ "</b>" + "<br>";
												}
												else
												{
													line += "<b>" + cur_w.text + "</b>";
												}
											}

											if (OtherLanguageLyrics != null
													&& OtherLanguageLyrics.length > cur_w.line_no - 1)
											{
												if (cur_w.text.contains("<br>"))
												{
													line += "<font color=\"#FFFF00\">"
															+ OtherLanguageLyrics[cur_w.line_no - 1] + "</font>";
													line += "<br>";
												}
											}
										}
										no_vokal_lastLine = line;
										t.setText(Html.fromHtml(line));
									}
									novocal_prev_page_index = curWordIndex;
								}
								last_red_line_no += 2;
								if (OtherLanguageLyrics != null)
								{
									last_red_line_no = last_red_line_no * 2;
								}
								if (last_red_line_no > t.getLineCount())
								{
									last_red_line_no = t.getLineCount();
								}
								int scrollAmount = t.getLayout().getLineTop(last_red_line_no) - t.getHeight();
								if (scrollAmount > 0)
								{
									t.scrollTo(0, scrollAmount);
								}
								else
								{
									t.scrollTo(0, 0);
								}
							}
							else if (curWordIndex == -1 && no_vokal_lastLine != null && !no_vokal_lastLine.equals(""))
							{
								t.setText(Html.fromHtml(no_vokal_lastLine));
							}
						}
						// Running this thread again after timerUpdateTime milliseconds
						mNovocalHandler.postDelayed(this, timerUpdateTime);
					}
				}
			}
			catch (Exception e)
			{
				// Errors are logged under the PLAYER tag and the loop reposted if its handler
				// exists.
				e.printStackTrace();
				Log.e("PLAYER", "Exception: " + e.getMessage());
				if (mNovocalHandler != null)
				{
					mNovocalHandler.postDelayed(this, timerUpdateTime);
				}

			}
		}
	};
	/**
	 * The vocal track's end sets onCompletion before calling stopPlaying, which then runs a final
	 * countdown for the last page instead of resetting.
	 */
	MediaPlayer.OnCompletionListener completionListener1 = new MediaPlayer.OnCompletionListener()
	{

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			onCompletion = true;
			stopPlaying();
		}
	};

	/**
	 * stopPlaying branches only on onCompletion; this flag is read by the no-vocal loop's end
	 * check and cleared by the final reset.
	 */
	MediaPlayer.OnCompletionListener completionListener2 = new MediaPlayer.OnCompletionListener()
	{

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			onCompletionNoVokal = true;
			stopPlaying();
		}
	};
	Context context;

	/**
	 * Reads the default shared preferences used for the login check and loads fade animations set
	 * to play once; the players are created later by playSong.
	 */
	public AudioPlayerLearnModeOffline(Context context)
	{
		super(context);

		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		this.fadeInAnimation.setRepeatCount(0);

		this.fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		this.fadeOutAnimation.setRepeatCount(0);

	}

	/**
	 * Inflation constructor with the same set-up; child views are bound later in onFinishInflate.
	 */
	public AudioPlayerLearnModeOffline(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

		this.fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		this.fadeInAnimation.setRepeatCount(0);

		this.fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		this.fadeOutAnimation.setRepeatCount(0);

	}

	/**
	 * Flips repeat mode and returns the new state, disabling the seek bar while repeating;
	 * songProgressBar must already be bound.
	 */
	public boolean toggleRepeating()
	{
		if (isRepeating)
		{
			isRepeating = false;
			songProgressBar.setEnabled(true);
		}
		else
		{
			isRepeating = true;
			songProgressBar.setEnabled(false);
		}

		return isRepeating;
	}

	/**
	 * Rebinds the button, seek bar and labels to those found inside view a, keeps the button
	 * image, and redraws the times from the stored durations.
	 */
	public void refreshViewForOrientation(AudioPlayerLearnModeOffline a)
	{

		ImageButton oldbtnPlay = btnPlay;

		this.btnPlay = (ImageButton) a.findViewById(R.id.btnPlay);

		btnPlay.setImageDrawable(oldbtnPlay.getDrawable());

		this.btnPlay.setOnClickListener(btnPlayPauseClick);

		this.songProgressBar = (SeekBar) a.findViewById(R.id.songProgressBar);
		this.songCurrentDurationLabel = (TextView) a.findViewById(R.id.songCurrentDurationLabel);
		this.songTotalDurationLabel = (TextView) a.findViewById(R.id.songTotalDurationLabel);

		changeTimeAndProress();

	}

	/**
	 * Splits translations on the platform line separator for any language other than English,
	 * compared ignoring case, and redraws the current page's default text; English clears them.
	 * setLyrics must come first, as the redraw reads hmPage, and a failure is only logged.
	 */
	public void setOtherLanguageLyrics(Object o, String language, String lyrics)
	{
		this.activity = (LearnModeSongDetailsOfflineActivity) o;
		try
		{
			if (!language.equalsIgnoreCase("English"))
			{
				this.OtherLanguageLyrics = lyrics.split(System.getProperty("line.separator"));

				setDefaultLyricsToTextBox(current_page);
			}
			else
			{
				this.OtherLanguageLyrics = null;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setOnPreviewCompleteListner(PreviewCompleteListner previewCompleteListner)
	{
		this.previewCompleteListner = previewCompleteListner;
	}

	/**
	 * Stores the track paths, host activity and preview flag; call before the first play.
	 */
	public void setSong(Object o, String name, String no_vocal_name, Boolean preview)
	{
		this.song = name;
		this.no_vokal_song = no_vocal_name;
		this.activity = (LearnModeSongDetailsOfflineActivity) o;
		this.preview = preview;
	}

	/**
	 * Sets only the vocal path; no_vokal_song keeps its previous value.
	 */
	public void setSongFromAsset(Object o, String name, Boolean preview)
	{
		this.song = name;
		this.activity = (LearnModeSongDetailsOfflineActivity) o;
		this.preview = preview;

	}

	/**
	 * total_page bounds the forward page search in both search methods.
	 */
	public void setLyrics(SparseArray<Page> hmPage)
	{
		this.hmPage = hmPage;
		this.total_page = this.hmPage.size();
	}

	/**
	 * Binds the child views by id after inflation; the button responds from here on.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

		btnPlay.setOnClickListener(btnPlayPauseClick);
	}

	/**
	 * Reads the vocal player only and returns null when none exists, where getCurrentPosition
	 * returns -1.
	 */
	public Integer getMediaPlayerCurrentPosition()
	{
		return mp != null ? mp.getCurrentPosition() : null;
	}

	public long getCurrentPosition()
	{
		return mp != null ? mp.getCurrentPosition() : -1;
	}

	/**
	 * Reports the vocal player only, so it is false during the countdown and the no-vocal pass.
	 */
	public boolean isPlaying()
	{
		return mp != null ? mp.isPlaying() : false;
	}

	/**
	 * pause and resume both run the button's tap handler, so each toggles according to the current
	 * state.
	 */
	public void pause()
	{
		btnPlayPauseClick.onClick(null);
	}

	public void resume()
	{
		btnPlayPauseClick.onClick(null);
	}

	private void changeHeightOftext(int height)
	{
	}

	/**
	 * Full teardown: dismisses dialogs, removes all three loops, stops and releases both track
	 * players and clears the kept text; the beep player is only stopped, and playSong releases it
	 * on the next load.
	 */
	public void stop()
	{
		isContinuePlaying = false;
		try
		{
			// Dissmissing Synchronization dialog
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			// Dissmissing Buffer dialog
			if (bufferDialog != null && bufferDialog.isShowing())
			{
				bufferDialog.dismiss();
			}
			if (mHandler != null)
			{
				mHandler.removeCallbacks(mUpdateTimeTask);
				
			}
			if (mIndicationHandler != null)
			{
				mIndicationHandler.removeCallbacks(mIndicationRunnable);
			}
			if (mNovocalHandler != null)
			{
				mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
			}

			if (mp != null)
			{
				search_in_page = 0;
				current_page = 0;
				mp.stop();
				mp.release();
				this.mp = null;
			}
			if (mpNoVokal != null)
			{
				mpNoVokal.stop();
				mpNoVokal.release();
				this.mpNoVokal = null;
			}
			if (mpBeepPlayer != null && mpBeepPlayer.isPlaying())
			{

				mpBeepPlayer.stop();
			}
			this.lastLine = null;
			this.no_vokal_lastLine = null;
			isPlaying = false;
			pausedPlayer = 0;
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Runs on track completion, preview cut-off, seeking to the end and the no-vocal end check.
	 * With onCompletion set it works in two stages: while the vocal player exists it releases it
	 * and starts a last countdown so the final page can be sung; once only the no-vocal player is
	 * left it resets everything to page 0. Otherwise it releases both players and resets the
	 * display.
	 */
	public void stopPlaying()
	{
		isContinuePlaying = false;
		try
		{
			// Dissmissing Synchronization dialog
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			// Dissmissing Buffer dialog
			if (bufferDialog != null && bufferDialog.isShowing())
			{
				bufferDialog.dismiss();
			}

			if (onCompletion)
			{
				// Second stage: the final no-vocal pass has ended.
				if (mp == null && mpNoVokal != null)
				{
					this.onCompletion = false;
					this.onCompletionNoVokal = false;
					setDefaultLyricsToTextBox(0);
					mpNoVokal.stop();
					mpNoVokal.release();

					if (mNovocalHandler != null)
					{
						mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
					}
					this.mpNoVokal = null;
					this.lastLine = null;
					this.no_vokal_lastLine = null;
					isPlaying = false;
					pausedPlayer = 0;

					search_in_page = 0;
					current_page = 0;
					prev_page = 0;

					novocal_current_page = 0;
					novocal_prev_page = 0;
					novocal_search_in_page = 0;

					// for show 0 progress
					songProgressBar.setProgress(0);
					songProgressBar.setEnabled(true);

					// for show 0 current time
					songCurrentDurationLabel.setText("0:00");

					btnPlay.setImageResource(R.drawable.play_btn);
					btnPlay.setEnabled(true);

				}
				// First stage: the vocal track ended; the finished page is shown in white and the
				// countdown posted before the vocal player is released.
				if (mp != null)
				{
					search_in_page = 0;

					prev_page = 0;
					current_page = 0;

					if (mHandler != null)
					{
						mHandler.removeCallbacks(mUpdateTimeTask);
					}

					prev_page = current_page;

					String NovacalLyrics = lastLine.replace("color=\"red\"", "color=\"white\"");
					activity.txtLyricsEnglishEven.setText(Html.fromHtml(NovacalLyrics));

					mIndicationHandler.postDelayed(mIndicationRunnable, 200);
					mp.stop();
					mp.release();
					this.mp = null;

					songProgressBar.setEnabled(false);

				}

			}
			else
			{
				// Not after completion: shows page 0's default text and releases whichever players
				// exist.
				setDefaultLyricsToTextBox(0);
				if (mp != null)
				{
					search_in_page = 0;
					current_page = 0;
					prev_page = 0;
					mp.stop();
					mp.release();
					if (mHandler != null)
					{

						mHandler.removeCallbacks(mUpdateTimeTask);
					}
					// for show 0 progress
					songProgressBar.setProgress(0);
					// for show 0 current time
					songCurrentDurationLabel.setText("0:00");

					this.mp = null;
					btnPlay.setImageResource(R.drawable.play_btn);
				}

				if (mpNoVokal != null)
				{
					mpNoVokal.stop();
					mpNoVokal.release();
					if (mNovocalHandler != null)
					{
						mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
					}
					this.mpNoVokal = null;
				}
				this.lastLine = null;
				this.no_vokal_lastLine = null;
				isPlaying = false;
				pausedPlayer = 0;
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Playback begins in onPostExecute, after both players are prepared.
	 */
	public void play()
	{
		isContinuePlaying = true;
		new playSongTask().execute();

	}

	/**
	 * Runs on the AsyncTask worker thread: creates and synchronously prepares the vocal and then
	 * the no-vocal player from the stored paths, and reloads the beep. Any of the caught
	 * exceptions releases both players, leaving mp null, which onPostExecute reads as a failed
	 * load.
	 */
	private void playSong()
	{
		try
		{
			search_in_page = 0;
			current_page = 0;
			mp = new MediaPlayer();
			songProgressBar.setOnSeekBarChangeListener(this);
			mp.setOnCompletionListener(completionListener1);

			mp.setOnInfoListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);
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
			{
				mpBeepPlayer.release();
			}
			// MediaPlayer.create returns a player already prepared for the raw beep resource, or
			// null if creation fails.
			mpBeepPlayer = MediaPlayer.create(getContext(), R.raw.beep);

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			releaseOnLoadFailure();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			releaseOnLoadFailure();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			releaseOnLoadFailure();
		}
	}

	/**
	 * Leaves both fields null so onPostExecute and the button see an unloaded state.
	 */
	private void releaseOnLoadFailure()
	{
		if (mp != null)
		{
			mp.release();
			mp = null;
		}
		if (mpNoVokal != null)
		{
			mpNoVokal.release();
			mpNoVokal = null;
		}
	}

	/**
	 * Starts the vocal track, creates mHandler and runs the first vocal loop after one poll
	 * interval; mHandler is assigned only here, so it is null before the first load.
	 */
	public void updateProgressBar()
	{
		// Update timer on seekbar
		mp.start();
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
	}

	/**
	 * Used after a seek: cancels the countdown and no-vocal loops, starts the vocal player if
	 * paused and runs its loop at once, so a seek always continues on the vocal track.
	 */
	public void updateProgressBarNow()
	{
		if (mIndicationHandler != null)
		{
			mIndicationHandler.removeCallbacks(mIndicationRunnable);
		}
		if (mNovocalHandler != null)
		{
			mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
		}

		mHandler.removeCallbacks(mUpdateTimeTask);

		if (!mp.isPlaying())
		{
			mp.start();
		}
		// Starting handler to update UI
		mHandler.post(mUpdateTimeTask);
	}

	/**
	 * Shows a page unhighlighted in the odd view and clears the even one. With translations, the
	 * page text is split on <br> and each line is followed by its yellow translation, counting
	 * from the first word's line_no. Example: a page whose first word has line_no 5 pairs its
	 * lines with entries 4, 5 and so on.
	 */
	private void setDefaultLyricsToTextBox(int currentFadeInCount)
	{
		TextView t = activity.txtLyricsEnglishOdd;
		if (OtherLanguageLyrics != null)
		{
			Page p = hmPage.get(currentFadeInCount);

			String firstLine = "";
			String[] firstLines = p.lines.split("<br>");
			Set<Long> l = p.hmWord.keySet();

			// Uses the first key in the page's word map, so a page with no words makes next()
			// throw.
			int line_num = p.hmWord.get(l.iterator().next()).line_no - 1;
			for (int i = 0; i < firstLines.length; i++)
			{
				firstLine += firstLines[i] + "<br>";
				if (OtherLanguageLyrics.length > line_num)
				{
					firstLine += "<font color=\"#FFFF00\">" + OtherLanguageLyrics[line_num] + "</font><br>";
				}
				line_num++;
			}

			String default_line;

			default_line = "<b>" + firstLine + "</b>";
			t.setText(Html.fromHtml(default_line));
		}
		else
		{
			Page p = hmPage.get(currentFadeInCount);

			String default_line = "<b>" + p.lines + "</b>";
			t.setText(Html.fromHtml(default_line));

		}
		// Empty the novocaltext box
		activity.txtLyricsEnglishEven.setText("");

	}

	/**
	 * Draws the labels and bar from the durations stored by the vocal loop, so the bar follows the
	 * vocal track only.
	 */
	private void changeTimeAndProress()
	{
		// Displaying Total Duration time
		songTotalDurationLabel.setText("" + Util.milliSecondsToTimer(totalDuration));
		// Displaying time completed playing
		songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentDuration));

		// Updating progress bar
		int progress = (Util.getProgressPercentage(currentDuration, totalDuration));
		songProgressBar.setProgress(progress);
	}

	/**
	 * Finds the key of the word whose lng_start to lng_end range holds curtime, scanning
	 * search_in_page and then later pages by recursion, and sets current_page from that word's
	 * page_no. It returns -1 at the first word starting after curtime or past the last page.
	 * Example: words at 1000-1400 and 1500-1900 with curtime 1450 stop at the second word and give
	 * -1.
	 */
	private long searchHMKey(Long curtime)
	{
		long sel_l = -1;
		Word wrd;

		Boolean stopRecursion = false;
		Set<Long> w;
		try
		{

			w = hmPage.get(search_in_page).hmWord.keySet();
			if (w != null)
			{
				if (w.size() > 0)
				{
					for (Iterator<Long> iterator = w.iterator(); iterator.hasNext();)
					{
						Long l = iterator.next();
						wrd = hmPage.get(search_in_page).hmWord.get(l);
						if (wrd.lng_start > curtime)
						{
							stopRecursion = true;
							break;
						}
						if (curtime >= wrd.lng_start && curtime <= wrd.lng_end)
						{
							sel_l = l;
							current_page = wrd.page_no;
							break;
						}
					}
				}
				// Moves on only when every word on this page ended before curtime; search_in_page
				// is left at the page where the scan stopped.
				if (sel_l == -1 && !stopRecursion)
				{
					if (search_in_page < total_page - 1)
					{
						search_in_page++;
						sel_l = searchHMKey(curtime);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Lookup failures, such as a missing page, go to HandleException and leave -1.
			HandleException.catchException(e, true);
		}

		return sel_l;
	}

	// Novocal search
	private long noVocalSearchHMKey(Long curtime)
	{
		// Same search as searchHMKey, using novocal_search_in_page and setting
		// novocal_current_page.
		long sel_l = -1;
		Word wrd;

		Boolean stopRecursion = false;
		Set<Long> w;
		try
		{
			w = hmPage.get(novocal_search_in_page).hmWord.keySet();
			if (w != null)
			{
				if (w.size() > 0)
				{
					for (Iterator<Long> iterator = w.iterator(); iterator.hasNext();)
					{
						Long l = iterator.next();
						wrd = hmPage.get(novocal_search_in_page).hmWord.get(l);
						if (wrd.lng_start > curtime)
						{
							stopRecursion = true;
							break;
						}
						if (curtime >= wrd.lng_start && curtime <= wrd.lng_end)
						{
							sel_l = l;
							novocal_current_page = wrd.page_no;
							break;
						}
					}
				}

				if (sel_l == -1 && !stopRecursion)
				{
					if (novocal_search_in_page < total_page - 1)
					{
						novocal_search_in_page++;
						sel_l = noVocalSearchHMKey(curtime);
					}
				}
			}
		}
		catch (Exception e)
		{
			HandleException.catchException(e, true);
		}
		return sel_l;
	}

	/**
	 * Shows the time of the dragged position while the user moves the progress handler
	 * */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only drags by the user update the label, converting the bar position to a time in the
		// vocal track.
		if (fromUser && mp != null)
		{
			int currentPosition = Util.progressToTimer(seekBar.getProgress(), Integer.parseInt(totalDuration + ""));
			songCurrentDurationLabel.setText("" + Util.milliSecondsToTimer(currentPosition));
		}
	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Both progress loops stop while dragging; a running countdown is not removed.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mNovocalHandler.removeCallbacks(mNovocalUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Releasing at the maximum ends playback through stopPlaying; any other position seeks
		// both tracks and resumes on the vocal track. Before anything is loaded the bar snaps back
		// to 0.
		if (mp != null)
		{
			Log.i("onStopTrackingTouch", seekBar.getProgress() + "||" + seekBar.getMax());
			if (seekBar.getProgress() == seekBar.getMax())
			{
				stopPlaying();
			}
			else
			{
				int totalDuration = mp.getDuration();
				int currentPosition = Util.progressToTimer(seekBar.getProgress(), totalDuration);

				changeTimerOnstopTrakingTouch(currentPosition);
				activity.btnRepeating.setVisibility(View.INVISIBLE);

				updateProgressBarNow();
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

	}

	/**
	 * Moves both players to one position, leaves them paused and resets all page fields. The page
	 * chosen is the first whose pageFadeOutDelayed entry is later than the position, and
	 * RepeatingSeakTime becomes that page's pageFadeInDelayed entry. Example: entries 10000,
	 * 20000, 30000 and position 15000 select page 1; past the last entry the pages stay 0.
	 */
	private void changeTimerOnstopTrakingTouch(int currentPosition)
	{
		search_in_page = 0;
		current_page = 0;

		prev_page = 0;

		novocal_search_in_page = 0;
		novocal_current_page = 0;
		novocal_prev_page = 0;

		mp.seekTo(currentPosition);
		if (mp.isPlaying())
		{

			mp.pause();
		}

		mpNoVokal.seekTo(currentPosition);
		if (mpNoVokal.isPlaying())
		{

			mpNoVokal.pause();
		}

		currentDuration = mp.getCurrentPosition();
		int i;
		for (i = 0; i < LearnModeSongDetailsOfflineActivity.pageFadeOutDelayed.size(); i++)
		{
			if (LearnModeSongDetailsOfflineActivity.pageFadeOutDelayed.get(i).delayed > currentDuration)
			{
				current_page = i;
				prev_page = current_page;

				novocal_current_page = i;
				novocal_prev_page = novocal_current_page;

				RepeatingSeakTime = LearnModeSongDetailsOfflineActivity.pageFadeInDelayed.get(current_page).delayed;

				break;
			}
		}

		// Empty strings, not null, so the loops' restore branch skips them and the page's default
		// text stays until a word is reached.
		lastLine = "";
		no_vokal_lastLine = "";

		activity.txtLyricsEnglishEven.setText("");

		activity.txtSingIndication.setText("");
		activity.txtYourTurn.setText("");

		// Show heading normally
		activity.txtTitleWithMarquee.setText1(activity.getString(R.string.learn_mode_header));
		setDefaultLyricsToTextBox(current_page);
	}

	/**
	 * Releases both track players; the fields still hold them afterwards.
	 */
	public void onDestroy()
	{
		if (this.mp != null)
		{
			this.mp.release();
		}
		if (this.mpNoVokal != null)
		{
			this.mpNoVokal.release();
		}
	}

	/**
	 * Shared by both players; returning true marks the event handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// Show the buffer dialog while buffering, dismiss it when buffering ends
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
		{
			if (bufferDialog == null)
			{
				bufferDialog = new ProgressDialog(context);
				bufferDialog.setMessage(context.getString(R.string.buffering_dialog));
			}
			if (!bufferDialog.isShowing())
			{

				bufferDialog.show();
			}
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
		{
			if (bufferDialog != null && bufferDialog.isShowing())
			{
				bufferDialog.dismiss();
			}

		}

		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{

	}

	/**
	 * Logs the error and shows or dismisses the buffer dialog for buffering codes
	 * */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{

		// Compares the error code with the buffering info constants, as onInfo does; returning
		// true means MediaPlayer does not also call the completion listener.
		Log.e("AudioPlayer", "onError:" + what);
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
		{
			if (bufferDialog == null)
			{
				bufferDialog = new ProgressDialog(context);
				bufferDialog.setMessage(context.getString(R.string.buffering_dialog));
			}
			if (!bufferDialog.isShowing())
			{
				bufferDialog.show();
			}
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
		{
			if (bufferDialog != null && bufferDialog.isShowing())
			{
				bufferDialog.dismiss();
			}

		}

		return true;
	}

	/**
	 * Loads the players off the UI thread behind a dialog that cannot be cancelled, then starts
	 * playback on the UI thread.
	 */
	private class playSongTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Showing Synchronization Dialog
			dialog = new ProgressDialog(activity);
			dialog.setMessage(context.getString(R.string.buffering_dialog));
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// preparing the players
			playSong();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Dissmissing Synchronization dialog
			dialog.dismiss();
			// mp is null after a failed load: the button returns to play and the flags clear, with
			// no message shown.
			if (mp == null)
			{
				btnPlay.setImageResource(R.drawable.play_btn);
				isPlaying = false;
				isContinuePlaying = false;
				return;
			}

			// Changing button image to pause button
			btnPlay.setImageResource(R.drawable.pause_btn);

			// set progress to 0
			songProgressBar.setProgress(0);
			// The bar runs from 0 to 100, and onStopTrackingTouch treats reaching the maximum as
			// the end.
			songProgressBar.setMax(100);

			// Updating progress bar
			updateProgressBar();
		}
	}

}
