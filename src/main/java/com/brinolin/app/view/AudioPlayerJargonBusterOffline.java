/*
 * A LinearLayout-based player that streams one song through MediaPlayer and highlights the
 * matching lyrics, karaoke style, in the hosting activity's English lyrics TextView. The play
 * button calls play(), which checks connectivity and runs playSongTask: it prepares the player off
 * the UI thread, then starts playback and a Handler that runs mUpdateTimeTask every
 * timerUpdateTime milliseconds. Each tick refreshes the time labels and seek bar, stops playback
 * once the free play time passes for logged-out or preview sessions, finds the word being sung
 * with searchHMKey, and rebuilds the lyric HTML with sung text in red and optional translated
 * lines interleaved. setSong or setSongFromAsset and setLyrics must be called before playback,
 * since ticks read the activity's raw_html and the page map.
 */
package com.brinolin.app.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.brinolin.app.plus.JargonBusterOfflineActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The view is its own listener for seek bar drags and for MediaPlayer completion, info, buffering
 * and error events, so every callback works on the same fields below.
 */
public class AudioPlayerJargonBusterOffline extends LinearLayout 
implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener{

	/**
	 * Set only by setSong or setSongFromAsset through a cast. It supplies txtLyricsEnglish,
	 * raw_html and recordWhenExits, and it owns the preparation dialog.
	 */
	private JargonBusterOfflineActivity jargonBusterActivity;

	Context context;

	/**
	 * Null until playSong creates it and again after stop, stopPlaying, onDestroy or a failed
	 * preparation. The play button uses null to tell "nothing loaded" apart from "loaded but
	 * paused".
	 */
	private MediaPlayer mp;
	private String song;

	private ImageButton btnPlay;
	private SeekBar songProgressBar;
	private TextView songTotalDurationLabel;
	private TextView songCurrentDurationLabel;
	private Handler mHandler;
	/**
	 * Delay in milliseconds between two runs of mUpdateTimeTask, so about eight lyric and progress
	 * updates a second.
	 */
	private int timerUpdateTime = 120;
	/**
	 * When true, playback is cut off after General.free_play_time even for a logged-in user.
	 */
	private Boolean preview;
	/**
	 * Looked up with get(index), so its keys act as page numbers from 0 to total_page - 1.
	 */
	private SparseArray<Page> hmPage;
	private int total_page = 0;
	/**
	 * Page where searchHMKey begins its scan. The scan advances it past pages that hold no match.
	 */
	private int search_in_page = 0;
	/**
	 * Page of the word matched most recently, taken from that word's page_no.
	 */
	private int current_page = 0;
	/**
	 * Key of the word highlighted last. -1 means nothing has been drawn yet. A tick redraws the
	 * lyrics only when the key it finds differs from this one.
	 */
	private long prev_page_index = -1;
	/**
	 * Both durations are in milliseconds and are refreshed on every tick. changeTimeAndProress
	 * reads them, including after an orientation change.
	 */
	private long totalDuration;
	private long currentDuration;
	/**
	 * Translated lines, where index i goes with line i of raw_html split on "<br>". Null when
	 * English is selected.
	 */
	private String[] OtherLanguageLyrics;

	/**
	 * dialog covers preparation and seek bar drags, and bufferDialog covers stream buffering. stop
	 * and stopPlaying dismiss both.
	 */
	ProgressDialog dialog;
	ProgressDialog bufferDialog;
	/**
	 * HTML of the current page as it was built at the last highlight. When the position falls
	 * between words, the lyrics are redrawn from it. It is null after a stop.
	 */
	private String lastLine;
	/**
	 * Zero-based index into raw_html split on "<br>" of the line being sung. It is derived from a
	 * word's line_no minus 2.
	 */
	int line_index = 0;
	private PreviewCompleteListner previewCompleteListner; 

	protected SharedPreferences prefs;


	/**
	 * Both constructors load the default shared preferences, where the tick reads the login flag.
	 * This one is for creating the view in code.
	 */
	public AudioPlayerJargonBusterOffline(Context context) {
		super(context);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Used when the view is inflated from XML. The child widgets are bound later, in
	 * onFinishInflate.
	 */
	public AudioPlayerJargonBusterOffline(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * After a configuration change, this binds the button, seek bar and labels from the newly
	 * inflated view. It carries over the current play or pause icon and reattaches both listeners,
	 * then redraws time and progress from the stored durations.
	 */
	public void refreshViewForOrientation(AudioPlayerJargonBusterOffline view){
		ImageButton oldbtnPlay = btnPlay;
		btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
		btnPlay.setImageDrawable(oldbtnPlay.getDrawable());
		btnPlay.setOnClickListener(btnPlayPauseClick);		
		songProgressBar = (SeekBar) view.findViewById(R.id.songProgressBar);
		songProgressBar.setOnSeekBarChangeListener(this);
		songCurrentDurationLabel = (TextView) view.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) view.findViewById(R.id.songTotalDurationLabel);

		changeTimeAndProress();
	}

	public MediaPlayer getMediaPlayer(){
		return mp;
	}

	/**
	 * Returns null rather than a number when no player exists, unlike getCurrentPosition, which
	 * returns -1.
	 */
	public Integer getMediaPlayerCurrentPosition(){
		return mp!=null ? mp.getCurrentPosition() : null;
	}

	/**
	 * Splits the lyrics on the platform line separator. Any casing of "English" clears the
	 * translation. A null argument throws; the exception is caught and printed, and the previous
	 * value is kept.
	 */
	public void setOtherLanguageLyrics(String language, String lyrics){
		try{
			if(!language.equalsIgnoreCase("English")){
				OtherLanguageLyrics = lyrics.split(System.getProperty("line.separator"));
			} else{
				OtherLanguageLyrics = null;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setOnPreviewCompleteListner(PreviewCompleteListner previewCompleteListner){
		this.previewCompleteListner = previewCompleteListner;
	}	

	/**
	 * Only stores the song source and the mode; playback starts later from the button. The
	 * activity must be a JargonBusterOfflineActivity, or the cast throws ClassCastException.
	 */
	public void setSong(Object activity, final String song, Boolean preview) {
		this.song = song;
		jargonBusterActivity = (JargonBusterOfflineActivity) activity;
		this.preview = preview;
	}

	/**
	 * Behaves exactly like setSong: the path is later passed unchanged to setDataSource.
	 */
	public void setSongFromAsset(Object activity, final String input_path, Boolean preview){
		this.song = input_path;
		jargonBusterActivity = (JargonBusterOfflineActivity) activity;
		this.preview = preview;		
	}

	/**
	 * total_page caps how far searchHMKey moves forward. It also decides whether stopPlaying
	 * redraws a second page.
	 */
	public void setLyrics(final SparseArray<Page> hmPage) {
		this.hmPage = hmPage;
		total_page = this.hmPage.size();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);		

		btnPlay.setOnClickListener(btnPlayPauseClick);
	}	

	/**
	 * Handles three states. While playing, it pauses and cancels the ticks. With a loaded but idle
	 * player, it resumes if online, and otherwise stops and shows a connection error. With no
	 * player, it prepares the song, or, if there is no song, disables the seek bar and shows a
	 * dialog whose OK button closes the activity.
	 */
	private OnClickListener btnPlayPauseClick = new OnClickListener() {
		public void onClick(final View arg0) {
			if (mp != null && mp.isPlaying()) {
				changeHeightOftext(160);
				mp.pause();
				if (mHandler != null) {
					mHandler.removeCallbacks(mUpdateTimeTask);
				}
				btnPlay.setImageResource(R.drawable.play_btn);
			} else {
				if (mp != null && !mp.isPlaying()) {
					if(General.isOnline(context)){
						changeHeightOftext(210);
						mp.start();
						if (mHandler != null) {
							mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
						}
						btnPlay.setImageResource(R.drawable.pause_btn);
					}
					else{
						stop();
						Util.DisplayConnectionErrorDialog(context);
					}
				} else {
					if (song != null && !song.equals("")) {
						changeHeightOftext(210);
						play();						
					}
					else{
						songProgressBar.setEnabled(false);
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(getResources().getString(R.string.no_audio_found));
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										jargonBusterActivity.finish();
									}
								});
						alertDialog.show();
					}
				}
			}
		}
	};

	private void changeHeightOftext(int newheight){
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around playSong. A null mp afterwards
	 * means preparation failed, and stop() then resets the controls. The seek bar max of 100
	 * matches the percentage that changeTimeAndProress writes.
	 */
	private class playSongTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(jargonBusterActivity);
			dialog.setMessage(context.getString(R.string.buffering_dialog));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(final Void... arg0) {
			playSong();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (mp == null) {
				stop();
				return;
			}
			btnPlay.setImageResource(R.drawable.pause_btn);
			songProgressBar.setProgress(0);
			songProgressBar.setMax(100);
			updateProgressBar();
		}
	}

	/**
	 * Used when the free play time ends. Beyond what stop does, it records the exit with the
	 * activity and redraws the first page's default highlighting. Unlike stop, it resets the seek
	 * bar, time label and icon only when a player exists.
	 */
	public void stopPlaying() {
		jargonBusterActivity.recordWhenExits(false,false);
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (bufferDialog !=null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}			
			setDefaultLyricsToTextBox(0); 
			if (total_page > 1) {
				setDefaultLyricsToTextBox(1);
			}

			if (mp != null) {
				search_in_page = 0;
				current_page = 0;

				mp.stop();
				mp.release();
				if (mHandler != null) {
					mHandler.removeCallbacks(mUpdateTimeTask);
				}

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
	 * Resets the controls even when no player exists. For that reason it is the shared fallback
	 * for failed preparation, lost connectivity and player errors.
	 */
	public void stop() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (bufferDialog !=null && bufferDialog.isShowing()) {
				bufferDialog.dismiss();
			}
			if (mp != null) {
				search_in_page = 0;
				current_page = 0;

				mp.stop();
				mp.release();
				if (mHandler != null) {
					mHandler.removeCallbacks(mUpdateTimeTask);
				}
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
	 * Each call creates a new task, because an AsyncTask instance can be executed only once.
	 */
	public void play() {
		if(General.isOnline(context)){
			new playSongTask().execute();
		}
		else{
			stop();
			Util.DisplayConnectionErrorDialog(context);
		}
	}

	/**
	 * Returns null when no player exists, so callers must check before unboxing.
	 */
	public Boolean isPlaying(){
		return mp!=null ? mp.isPlaying() : null;
	}

	/**
	 * pause and resume both just toggle through the click handler. Each therefore does the
	 * opposite of its name if the player is already in that state.
	 */
	public void pause(){
		btnPlayPauseClick.onClick(null);
	}

	public void resume(){
		btnPlayPauseClick.onClick(null);
	}

	/**
	 * Runs on the AsyncTask's background thread. The stream type must be set before prepare(). If
	 * any step throws, the error is printed and the player is released, leaving mp null.
	 */
	private void playSong() {
		try {
			// Page counters restart so that the first tick searches from page 0.
			search_in_page = 0;
			current_page = 0;			

			mp = new MediaPlayer();
			songProgressBar.setOnSeekBarChangeListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnInfoListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);

			mp.reset();					

			mp.setDataSource(song);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);			
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			releaseUnpreparedPlayer();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseUnpreparedPlayer();
		} catch (IOException e) {
			e.printStackTrace();
			releaseUnpreparedPlayer();
		}
	}

	/**
	 * Frees a player that failed to prepare and sets mp to null. onPostExecute treats that null as
	 * failure.
	 */
	private void releaseUnpreparedPlayer() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/**
	 * Runs on the thread whose Looper backs mHandler, which is the UI thread when it is created
	 * from onPostExecute. It reposts itself after every run, even after an exception, and stops
	 * only when mp or mHandler is null or the free play limit is hit.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			try {				
				if (mp != null && mHandler != null) {
					totalDuration = mp.getDuration();
					currentDuration = mp.getCurrentPosition();
					// Past the free play time, a logged-out user gets the login message first. A
					// logged-in user in preview mode gets the purchase message. Either way
					// playback stops and the listener receives that message.
					if (currentDuration > General.free_play_time) {
						Boolean playValid = true;
						String errMsg = "";
						if (!prefs.getBoolean(General.PREFS_login, false)) {
							playValid = false;
							errMsg = getResources().getString(R.string.song_play_login_error);
						} else if (preview == true) {
							playValid = false;
							errMsg = getResources().getString(R.string.song_purchase_error);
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

					// The search resumes from the page of the last match, so forward playback
					// never rescans earlier pages. After a seek, both counters go back to 0.
					search_in_page = current_page;
					long curWordIndex =  searchHMKey(currentDuration);					
					if(prev_page_index<0 || prev_page_index!=curWordIndex){	
						String line = "";
						SpannableString WordtoSpan; 
						TextView textView = jargonBusterActivity.txtLyricsEnglish;
						int last_red_line_no =0;
						Page p = hmPage.get(current_page);	
						// A key of 0 matches neither this branch nor the -1 branch, so nothing is
						// redrawn for it.
						if (curWordIndex > 0) {
							Word w = p.hmWord.get(curWordIndex);							
							if (w!=null) {
																
								// Mutates the shared Page, so the selected flag stays on the word
								// after playback moves on.
								w.selected = true;						
								p.hmWord.put(curWordIndex,  w);

								if (p!=null) {
									line = "";
									// Walks the copy in the page map's iteration order and wraps
									// every word with a key up to the current one in red font. A
									// "<br>" inside a word's text is moved after the closing tag.
									// Example: keys 100, 200 and 300 with current key 200 give red
									// w100, red w200, then plain w300.
									LinkedHashMap<Long, Word> w1 = new LinkedHashMap<Long, Word>();
									w1.putAll(p.hmWord);
									Set <Long>  words = w1.keySet();
									for (Long l : words) {
										Word cur_w =  w1.get(l);
										if (l <= curWordIndex ) {
											if (cur_w.text.contains("<br>")) {
												last_red_line_no++;
												line += "<font color=\"red\">"+cur_w.text.replace("<br>","")+"</font><br>";
											}else
												line += "<font color=\"red\">"+cur_w.text+"</font>";										
										} else {
											if (cur_w.text.contains("<br>"))
												line += cur_w.text.replace("<br>","") + "<br>";										
											else
												line += cur_w.text;
										}
										// Overwritten for every word, so after the loop it holds
										// the last word of the page. For example, line_no 5 gives
										// index 3.
										line_index = cur_w.line_no - 2;
									}  

									lastLine = line;
									String finalText = "";

									// If the plain text of the page does not contain the plain
									// text of raw line line_index, the index moves one line on. An
									// index outside splits throws; the outer catch prints it and
									// the tick is rescheduled.
									String[] splits = jargonBusterActivity.raw_html.toString().split("<br>");
									Log.e("line", "compare: " + line_index + "\nline: " + line + "\nsplits: " + splits[line_index]);
									if(!Html.fromHtml(line).toString().contains(Html.fromHtml(splits[line_index]).toString()))
										line_index++;

									// Lines before line_index are red. Lines after the page are
									// plain. For page lines, a fully red HTML line makes the whole
									// raw line red. A partly red line records start and end, the
									// plain-text offsets of its red prefix, and is appended
									// uncolored. Example: finalText rendering to 40 characters and
									// a prefix "Hello wor" give start 40 and end 49.
									int start = 0, end = 0;
									for(int i = 0; i < splits.length; i++){
										if(i == line_index){
											String[] line_splits = line.split("<br>");
											for(int j = 0; j < line_splits.length; j++){
												if(line_splits[j] != null && !line_splits[j].trim().equals("")){
													if(line_splits[j].contains("</font>")){
														String sub = line_splits[j].substring(0, line_splits[j].lastIndexOf("</font>")+"</font>".length());

														if(sub.length() == line_splits[j].length()){
															finalText += "<font color=\"red\">"+splits[line_index + j]+"</font><br>";
														} else{
															start = Html.fromHtml(finalText).toString().length();
															end = start + Html.fromHtml(sub).toString().length();
															Log.e(context.getPackageName(), "start:"+start + "|end:" + end + "|" + sub +"||finalText:" + finalText);
															finalText += splits[line_index + j]+"<br>";
														}
													} else{
														finalText += splits[i+1]+"<br>";
													}
													// Moves the outer index to the raw line just
													// written, so the outer loop continues after the
													// page's lines.
													i = line_index + j;

													if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
														finalText += "<font color=\"#FFFF00\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";
												} else{i--;}
											}
										} else if(i < line_index){
											finalText += "<font color=\"red\">"+splits[i]+"</font><br>";
											if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
												finalText += "<font color=\"#FFFF00\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";
										} else{
											finalText += splits[i]+"<br>";
											if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
												finalText += "<font color=\"#000000\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";
										}
									}
									Log.e(context.getPackageName(), "start:" + start + "|end:" + end );
									// The span paints only the partly sung line, using offsets
									// measured in rendered text. With start and end both 0 it
									// covers nothing.
									Spanned _html = Html.fromHtml(Util.formatHtmlText(finalText));    				
									WordtoSpan = new SpannableString(_html);  
									WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            
									textView.setText(WordtoSpan);
								}
								prev_page_index = curWordIndex;
							}

							// scroll so that the lines following the current one stay visible
							last_red_line_no = line_index + 3;
							// With translations interleaved, the target line is scaled by 2.5 and
							// truncated. For example, line_index 4 gives 7 and then 17.
							if(OtherLanguageLyrics != null)
								last_red_line_no = (int)(last_red_line_no * 2.5);

							// getLineTop accepts at most getLineCount(), which returns the bottom
							// of the last line.
							if(last_red_line_no > textView.getLineCount())
								last_red_line_no = textView.getLineCount();

							// Scrolls so that the top of the target line meets the bottom edge of
							// the view. A non-positive amount means the line already fits, so the
							// view returns to the top.
							int scrollAmount = textView.getLayout().getLineTop(last_red_line_no) - textView.getHeight();
							if(scrollAmount > 0){
								textView.scrollTo(0, scrollAmount);
							} else{
								textView.scrollTo(0, 0);
							}
						} else if(curWordIndex == -1){
							if(lastLine != null && !lastLine.equals("")){
								String finalText = "";
								String[] splits = jargonBusterActivity.raw_html.toString().split("<br>");
								int start = 0, end = 0;
								for(int i = 0; i < splits.length; i++){
									if(i == line_index){
										String[] line_splits = lastLine.split("<br>");
										for(int j = 0; j < line_splits.length; j++){
											if(line_splits[j] != null && !line_splits[j].trim().equals("")){
												if(line_splits[j].contains("</font>")){
													String sub = line_splits[j].substring(0, line_splits[j].lastIndexOf("</font>")+"</font>".length());

													if(sub.length() == line_splits[j].length()){
														finalText += "<font color=\"red\">"+splits[line_index + j]+"</font><br>";
													} else{
														start = Html.fromHtml(finalText).toString().length();
														end = start + Html.fromHtml(sub).toString().length();
														finalText += splits[line_index + j]+"<br>";
													}
												} else{
													finalText += splits[i+1]+"<br>";
												}
												i = line_index + j;
												
												if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
													finalText += "<font color=\"#FFFF00\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";
											} else{i--;}
										}
									} else if(i < line_index){
										finalText += "<font color=\"red\">"+splits[i]+"</font><br>";
										if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
											finalText += "<font color=\"#FFFF00\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";
									} else{
										finalText += splits[i]+"<br>";
										if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
											finalText += "<font color=\"#000000\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";
									}
								}
								Spanned _html = Html.fromHtml(Util.formatHtmlText(finalText));    				
								WordtoSpan = new SpannableString(_html);  
								WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            
								textView.setText(WordtoSpan);
							} else{
								textView.setText(Html.fromHtml(Util.formatHtmlText(jargonBusterActivity.raw_html)));
							}
						}
					}
					// Reposts the task for the next tick.
					mHandler.postDelayed(this, timerUpdateTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mHandler != null) {
					mHandler.postDelayed(this, timerUpdateTime);
				}
			}
		}
	};

	/**
	 * Handler() binds to the Looper of the calling thread, which is the UI thread when called from
	 * onPostExecute. Each call replaces mHandler.
	 */
	public void updateProgressBar() {
		mp.start();
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask, timerUpdateTime);
	}


	/**
	 * Drops any pending tick and runs one at once, so the lyrics and time follow a seek without
	 * waiting up to 120 ms. mHandler must already exist.
	 */
	public void updateProgressBarNow() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	public long getCurrentPosition(){
		return mp!=null ? mp.getCurrentPosition() : -1;
	}

	private void setDefaultLyricsToTextBox(int currentFadeInCount){
		Page p = hmPage.get(currentFadeInCount);

		Set <Long>  l = p.hmWord.keySet();
		Word word = p.hmWord.get(l.iterator().next());		
		int line_num = word.line_no - 2;

		TextView textView = jargonBusterActivity.txtLyricsEnglish;	
		String finalText = "";
		String[] splits = jargonBusterActivity.raw_html.toString().split("<br>");
		for(int i = 0; i < splits.length; i++){
			if(i <= line_num){
				splits[i] = "<font color=\"red\">"+splits[i]+"</font><br>";

				if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
					splits[i] += "<font color=\"#FFFF00\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";

				finalText += splits[i];
			} else{
				splits[i] += "<br>";

				if(OtherLanguageLyrics != null && OtherLanguageLyrics.length > i)
					splits[i] += "<font color=\"#000000\"><b>"+OtherLanguageLyrics[i]+"</b></font><br>";

				finalText += splits[i];
			}
		}
		textView.setText(Html.fromHtml(Util.formatHtmlText(finalText)));

		// scroll so that the lines following the current one stay visible
		int last_red_line_no = line_num + 3;
		if(OtherLanguageLyrics != null)
			last_red_line_no = (int)(last_red_line_no * 2.5);

		if(last_red_line_no > textView.getLineCount())
			last_red_line_no = textView.getLineCount();

		int scrollAmount = textView.getLayout().getLineTop(last_red_line_no) - textView.getHeight();
		if(scrollAmount > 0){
			textView.scrollTo(0, scrollAmount);
		} else{
			textView.scrollTo(0, 0);
		}
	}

	/**
	 * Writes the label text and a 0–100 percentage from the stored durations, without reading the
	 * player.
	 */
	private void changeTimeAndProress(){
		songTotalDurationLabel.setText(""+ Util.milliSecondsToTimer(totalDuration));		
		songCurrentDurationLabel.setText(""+ Util.milliSecondsToTimer(currentDuration));
		int progress = Util.getProgressPercentage(currentDuration, totalDuration);
		songProgressBar.setProgress(progress);
	}

	/**
	 * Scans the words of search_in_page and returns the key whose inclusive [lng_start, lng_end]
	 * range holds curtime, or -1. It stops early at the first word starting after curtime, so it
	 * relies on words iterating in ascending start time. Example: with ranges 1000–1500 and
	 * 1600–2000, a time of 1550 returns -1, while 2100 recurses into the next page. Recursion
	 * depth is bounded by total_page.
	 */
	private long searchHMKey(final Long curtime) {
		long sel_l = -1;
		Boolean stopRecursion = false;		
		try {
			Set<Long> w = hmPage.get(search_in_page).hmWord.keySet();
			if (w!=null) {
				if (w.size() > 0) {
					for (Long l : w) {
						Word wrd = hmPage.get(search_in_page).hmWord.get(l);						
						if (wrd.lng_start > curtime) {
							stopRecursion = true;
							break;
						}
						if (curtime >= wrd.lng_start && curtime <= wrd.lng_end) {
							sel_l = l;
							current_page = wrd.page_no;							
							break;
						}
					}						
				}

				// not found on this page: continue with the next one
				if (sel_l == -1 && !stopRecursion) {
					if (search_in_page < total_page - 1) {
						search_in_page++;
						sel_l = searchHMKey(curtime);
					}				
				}			
			}
		} catch (Exception e) {
			HandleException.catchException(e,true);
		}
		return sel_l;
	}

	/**
	 * Does nothing when no Handler was ever created. The player is not released, so the next click
	 * takes the resume branch.
	 */
	public void onCompletion(final MediaPlayer arg0) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			btnPlay.setImageResource(R.drawable.play_btn);
			current_page = 0;
			jargonBusterActivity.recordWhenExits(false,false);
		}			
	}

	/**
	 * While the user drags, only the time label follows the thumb. The actual seek waits for
	 * onStopTrackingTouch.
	 */
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {		
		if (fromUser && mp!=null) {
			int currentPosition = Util.progressToTimer(seekBar.getProgress(), Integer.parseInt(""+totalDuration));
			songCurrentDurationLabel.setText(""+ Util.milliSecondsToTimer(currentPosition));
		}
	}

	/**
	 * Cancels the ticks so that they do not move the thumb or lyrics during the drag. mHandler
	 * must already exist.
	 */
	public void onStartTrackingTouch(final SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		jargonBusterActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(dialog==null)
					dialog = new ProgressDialog(context);

				if(!dialog.isShowing())
					dialog.show();
			}
		});
	}

	/**
	 * When online with a player, it seeks and resets the page search to 0. It then picks the first
	 * page whose fade-out delay lies beyond the new position, redraws that page's starting state
	 * and forces a tick. Offline, it stops and disables the seek bar.
	 */
	public void onStopTrackingTouch(final SeekBar seekBar) {
		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if(General.isOnline(context)){
			if(mp!=null){
				seekBar.setEnabled(true);
				search_in_page = 0;
				current_page = 0;			
				int totalDuration = mp.getDuration();
				int currentPosition = Util.progressToTimer(seekBar.getProgress(), totalDuration);

				mp.seekTo(currentPosition);
				currentDuration = mp.getCurrentPosition();
				// If no delay is beyond the position, current_page stays 0. Example: delays of
				// 30000 and 60000 with a position of 45000 select page 1.
				for (int i = 0; i < JargonBusterOfflineActivity.pageFadeOutDelayed.size(); i++) {
					if(JargonBusterOfflineActivity.pageFadeOutDelayed.get(i).delayed > currentDuration) {
						current_page = i;		
						break;
					}				
				}
				jargonBusterActivity.txtLyricsEnglish.setText("");
				setDefaultLyricsToTextBox(current_page);

				updateProgressBarNow();
			} else{
				seekBar.setProgress(0);
			}
		} else{
			seekBar.setProgress(0);
			stop();
			seekBar.setEnabled(false);
			Util.DisplayConnectionErrorDialog(context);
		}
	}

	/**
	 * Releases the player without touching the widgets. After this, pending ticks are removed and
	 * mp is null.
	 */
	public void onDestroy() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/**
	 * Shows the buffering dialog when buffering starts and hides it when it ends. Returning true
	 * marks the info as handled.
	 */
	@Override	
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {		
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if(bufferDialog == null) {
				bufferDialog = new ProgressDialog(context);
			}
			bufferDialog.setMessage(context.getString(R.string.buffering_dialog));				

			if (!bufferDialog.isShowing()) {				
				bufferDialog.show();
			}
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (bufferDialog!=null && bufferDialog.isShowing()) {				
				bufferDialog.dismiss();
			}
		}
		return true;
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {		
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if(bufferDialog == null) {
				bufferDialog = new ProgressDialog(context);
			}
			bufferDialog.setMessage(context.getString(R.string.buffering_dialog));				

			if (!bufferDialog.isShowing()) {				
				bufferDialog.show();
			}
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (bufferDialog!=null && bufferDialog.isShowing()) {				
				bufferDialog.dismiss();
			}
		}
		// Returning true tells MediaPlayer the error was handled, so the completion listener is
		// not called afterwards.
		stop();
		return true;
	}	
}
