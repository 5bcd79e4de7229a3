/*
 * Plays a song in learn mode with time-synced lyrics. onCreate reads the song's extras from the
 * launching Intent and fills in the title and artwork. When online and logged in, it checks the
 * favourite state over SOAP. It then parses the lyrics XML into the static hmPage map plus
 * per-page fade timings, and posts runnableFillSong, which chooses the audio source and hands the
 * song and lyrics to the player view. The player, hmPage, songPath and orientationChange are
 * static, so a later instance shares them; when orientationChange is set at onCreate, the parse is
 * skipped and the existing player is refreshed against the new view. Phone-call states pause and
 * resume playback, and a completed in-app purchase lifts preview mode.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.classes.FadeIn;
import com.brinolin.app.classes.FadeOut;
import com.brinolin.app.classes.Page;
import com.brinolin.app.classes.PreviewCompleteListner;
import com.brinolin.app.classes.Word;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.ImageLoader;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
import com.brinolin.app.view.AudioPlayerLearnModeOffline;
import com.brinolin.app.view.MarqueeViewSingle;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LearnModeSongDetailsOfflineActivity extends BaseActivityWithSubscription implements SurfaceHolder.Callback
{	
	private String artist = "";
	private double s_Price = -1; 
	private int songId = -1;
	
	public TextView txtLyricsEnglishEven;
	public TextView txtLyricsEnglishOdd;
	public LinearLayout llIndication;
	
	public TextView txtSingIndication;
	public TextView txtYourTurn;
	public Button btnRepeating;
	public MarqueeViewSingle txtTitleWithMarquee;
	
	/**
	 * Static, so a later instance of the activity can keep the same player; Back sets it to null
	 * and onResume looks it up again from the layout.
	 */
	private static AudioPlayerLearnModeOffline objAudioPlayerLearnMode;
	
	/**
	 * Combined lyric pages keyed by page number from 0, built by parseXml with two XML pages per
	 * entry and handed to the player through setLyrics.
	 */
	private static SparseArray<Page> hmPage;
	
	/**
	 * Fade timing per combined page number, filled by parseXml and cleared at the start of each
	 * parse; being public and static, these maps are reachable without an instance of this
	 * activity.
	 */
	public static SparseArray<FadeIn> pageFadeInDelayed = new SparseArray<FadeIn>();
	public static SparseArray<FadeOut> pageFadeOutDelayed = new SparseArray<FadeOut>();

	private ImageView imgSong;
	private TextView txtSong;

	/**
	 * Holds either the local Song_<id>.mp3 path or the server path, whichever runnableFillSong
	 * chose; onActivityResult reuses it to reload the song without preview.
	 */
	private static String songPath = "";
	private String noVokalSongPath;
	private String xmlName;
	private String songname;
	
	/**
	 * True only when a non-subscriber gets the server file and the Intent's is_preview extra is
	 * true; it decides whether preview completion opens the subscription dialog.
	 */
	private boolean isPreview = false;
	/**
	 * Set in onSaveInstanceState from isChangingConfigurations and read in onCreate to choose
	 * between parsing the lyrics anew and reusing the static player and pages.
	 */
	private static Boolean orientationChange = false;
	
	
	private Handler handlerFillSong=new Handler();
	/**
	 * Set in onStop when a runnableFillSong post was still queued, so that onRestart can post it
	 * again.
	 */
	private boolean fillSongPending = false;
	private Runnable runnableFillSong=new Runnable()
	{
		
		@Override
		public void run()
		{
			setDefaultLyricsToTextBox();
			// The local download is tried first: General.MediaPath/Song_<id>.mp3, so id 42 gives
			// Song_42.mp3; when that file exists, the full song plays with no preview limit.
			songPath = General.MediaPath + File.separator + "Song_" + getIntent().getIntExtra("id", -1) + ".mp3";
			
			File fsongPath = new File(songPath);
			
			if(fsongPath.exists()){
				
				isPreview = false;
				objAudioPlayerLearnMode.setSong(LearnModeSongDetailsOfflineActivity.this, songPath,noVokalSongPath,false);
			}else{
				// With no local file, subscribers get the full server file named by the songData
				// extra.
				if(prefs.getBoolean(General.PREFS_subscribed, false)){
					songPath = General.ServerUploadDirPath + getIntent().getStringExtra("songData");
					isPreview = false;
					if(objAudioPlayerLearnMode == null)
						objAudioPlayerLearnMode = (AudioPlayerLearnModeOffline)findViewById(R.id.player);
						
					objAudioPlayerLearnMode.setSong(LearnModeSongDetailsOfflineActivity.this, songPath,noVokalSongPath,isPreview);	
				}else{
					// Non-subscribers get the server file only when songData is non-empty, with
					// preview mode taken from the is_preview extra; with an empty songData no song
					// is set, though the lyrics still are.
					if(!getIntent().getStringExtra("songData").equals("")){
						songPath = General.ServerUploadDirPath + getIntent().getStringExtra("songData");
						isPreview = getIntent().getBooleanExtra("is_preview", false);
						if(objAudioPlayerLearnMode == null)
							objAudioPlayerLearnMode = (AudioPlayerLearnModeOffline)findViewById(R.id.player);
						
						objAudioPlayerLearnMode.setSong(LearnModeSongDetailsOfflineActivity.this, songPath,noVokalSongPath,isPreview);	
					}
				}
			}
			
			// The player receives the same hmPage object that parseXml filled, so it reads the
			// combined pages and their word timings from there.
			objAudioPlayerLearnMode.setLyrics(hmPage);
			
			objAudioPlayerLearnMode.setOnPreviewCompleteListner(new PreviewCompleteListner() {
			
			@Override
			public void onPreviewComplete(String errMsg)
			{
				// When the preview ends, a user who is not logged in is offered the login screen,
				// where OK also finishes this activity; a logged-in user in preview mode gets the
				// subscription dialog instead.
				if (!prefs.getBoolean(General.PREFS_login, false)) 
				{
					new AlertDialog.Builder(LearnModeSongDetailsOfflineActivity.this)
							.setMessage(errMsg)
							.setCancelable(false)
							.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Intent intent = new Intent(LearnModeSongDetailsOfflineActivity.this, LoginSelectActivity.class);                               
                                    startActivity(intent);
                                    dialog.dismiss();
                                    finish();
                                }
                            })
							.show();
	
					
				}else if(isPreview){
					showSubscriptionDialog();
				}
				
				// In either case the odd lyrics box goes back to the first page's lines in bold.
				if (hmPage.get(0) != null)
					txtLyricsEnglishOdd.setText(Html.fromHtml("<b>"+ hmPage.get(0).lines +"</b>"));
			}
		});
			
			// progressDialog belongs to the base activity; if it is showing, it is closed here
			// once the song has been handed to the player.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};
	
	/**
	 * Queues runnableFillSong again, so the player reloads the current song and lyrics.
	 */
	public void resetFillsong(){
		handlerFillSong.post(runnableFillSong);
	}
	
	/**
	 * Records whether the player was playing at the last pauseMusic call; resumeMusic resumes only
	 * when this is true.
	 */
	boolean songPlaying = false;

	/**
	 * Ringing and off-hook both pause playback; a return to idle resumes only what pauseMusic
	 * paused.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Phone is ringing
				pauseMusic();
			} else if(state == TelephonyManager.CALL_STATE_IDLE) {
				// Call is disconnected
				resumeMusic();
			} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Call with person has started
				pauseMusic();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	TelephonyManager mgr;
	
	void pauseMusic() {
		if (objAudioPlayerLearnMode != null) {
			songPlaying = objAudioPlayerLearnMode.isPlaying();
			if (songPlaying) {
				objAudioPlayerLearnMode.pause();
			}
		}
	}

	void resumeMusic() {
		if (objAudioPlayerLearnMode != null) {

			Integer curpos = objAudioPlayerLearnMode
					.getMediaPlayerCurrentPosition();
			// Resuming needs a known position above 0 and a song that was playing at the pause, so
			// a call that arrives before playback starts does not start it afterwards.
			if (curpos != null && curpos > 0 && songPlaying) {
				objAudioPlayerLearnMode.resume();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_song_detail_offline);
		
		// Binds the Google Play in-app billing service through mServiceConn, which is not declared
		// here and so comes from the base activity; results for request 20002 are handled in
		// onActivityResult.
		bindService(new 
				Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),	mServiceConn, Context.BIND_AUTO_CREATE);	// in-app billing
		txtLyricsEnglishOdd = (TextView) findViewById(R.id.txtLyricsEnglishOdd);
		txtLyricsEnglishEven = (TextView) findViewById(R.id.txtLyricsEnglishEven);
		
		llIndication= (LinearLayout) findViewById(R.id.llIndication);
		
		txtSingIndication = (TextView) findViewById(R.id.txtSingIndication);
		txtYourTurn = (TextView) findViewById(R.id.txtYourTurn);
		txtTitleWithMarquee = (MarqueeViewSingle) findViewById(R.id.txtTitleWitmMarquee);
		txtTitleWithMarquee.setText1(getString(R.string.learn_mode_header));
		txtTitleWithMarquee.startMarquee();
		btnRepeating = (Button) findViewById(R.id.btnRepeating);
		
		Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_HINDI);
		txtLyricsEnglishOdd.setTypeface(font);
		txtLyricsEnglishEven.setTypeface(font);		
		txtSong = (TextView) findViewById(R.id.txtSong);
		txtSong.setSelected(true);
		
		// Extras read here are id, songtitle, optional atitle, songWithoutVioce, imageData and
		// xmlData; songtitle must be present, because it is trimmed without a null check.
		songId = getIntent().getIntExtra("id", -1);
		songname = getIntent().getStringExtra("songtitle").trim();	
		txtSong.setText(songname);
		if (getIntent().getStringExtra("atitle") != null) 
		{
			artist = getIntent().getStringExtra("atitle").trim();			
			txtSong.setText(songname + " by " +artist);
		}
		
		// The favourite button is shown and its state checked only when online and logged in;
		// otherwise it is invisible but still takes up its space.
		if(General.isOnline(this)){
			if(prefs.getBoolean(General.PREFS_login, false)){
				((Button)this.findViewById(R.id.btnFavourite)).setVisibility(View.VISIBLE);
				new CheckFavoriteTask().execute();
		    }else{
		    	((Button)this.findViewById(R.id.btnFavourite)).setVisibility(View.INVISIBLE);
		    }
		}else{
			((Button)this.findViewById(R.id.btnFavourite)).setVisibility(View.INVISIBLE);
		}
		
		imgSong = (ImageView) findViewById(R.id.imgSong);
		// Path of the track without vocals, passed alongside the main song to every setSong call.
		noVokalSongPath = General.MediaPath + File.separator + getIntent().getStringExtra("songWithoutVioce");
		Log.e(TAG,"songWithoutVioce:\t" + noVokalSongPath);
		String imgPath = getIntent().getStringExtra("imageData");

		ImageLoader imgLoader = new ImageLoader(this);
		imgLoader.DisplayImage(imgPath, imgSong);
		txtLyricsEnglishOdd.setMovementMethod(new ScrollingMovementMethod());
		txtLyricsEnglishEven.setMovementMethod(new ScrollingMovementMethod());
		
		// Fresh start: a new empty page map is created, the player is looked up from the layout,
		// and the lyrics are parsed from General.LyricsPath/xmlData with two XML pages per Page;
		// only then is the song fill posted.
		if (!orientationChange) 
	    {
			hmPage = new SparseArray<Page>();			
			objAudioPlayerLearnMode = (AudioPlayerLearnModeOffline) findViewById(R.id.player);			
			xmlName = getIntent().getStringExtra("xmlData");
			Log.e("xmlName",xmlName);
			File f = new File(General.LyricsPath + File.separator + xmlName);
			parseXml(f, 2);
			handlerFillSong.post(runnableFillSong);
	    }
	    else
	    {   
	    	// Reuse path: the static player keeps its state and is refreshed against the newly
	    	// inflated player view, if one is present; hmPage is not rebuilt.
	    	AudioPlayerLearnModeOffline ap = (AudioPlayerLearnModeOffline) findViewById(R.id.player);		
	    	if(ap != null)
	    		objAudioPlayerLearnMode.refreshViewForOrientation(ap);
			
	    	handlerFillSong.post(runnableFillSong);
	    	
	    }
		
		// Cleared after use, so the next onCreate parses again unless onSaveInstanceState sets the
		// flag first.
		orientationChange = false;
	}

	/**
	 * toggleRepeating returns the new repeat state: on shows stop_repeating on red, off shows
	 * start_repeating on black.
	 */
	public void ToogleRepeat(View v) {

		if (objAudioPlayerLearnMode.toggleRepeating()) {
			btnRepeating.setText(getResources()
					.getString(R.string.stop_repeating));
			btnRepeating
					.setBackgroundResource(R.drawable.button_red_selector);

		} else {
			btnRepeating.setText(getResources()
					.getString(R.string.start_repeating));
			btnRepeating
					.setBackgroundResource(R.drawable.button_black_selector);
		}

	}

	/**
	 * Starts playback from the first play button only when songData is non-empty, swapping the
	 * button and title for the player controls.
	 */
	public void playSongFirstTime(View v) {
		if(!getIntent().getStringExtra("songData").equals("")){
			hideFirstPlayButton();
			objAudioPlayerLearnMode.play();
			
		}
	}
	
	 	
	private void hideFirstPlayButton() {
		((ImageButton) findViewById(R.id.btnPlaySong))
				.setVisibility(View.GONE);
		txtSong.setVisibility(View.GONE);
		objAudioPlayerLearnMode.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The TelephonyManager and the player are looked up lazily, so a resume after Back, which
		// nulls the player, finds it again.
		if(mgr == null)
		{
			mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		}
		if(objAudioPlayerLearnMode == null)
		{
			objAudioPlayerLearnMode = (AudioPlayerLearnModeOffline) findViewById(R.id.player);
		}
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Restores a fill that onStop cancelled before it ran.
		if (fillSongPending)
			handlerFillSong.post(runnableFillSong);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if(mgr != null)
		{
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Handler.post queues messages whose what is 0, so hasMessages(0) tells whether
		// runnableFillSong was still waiting; the runnable is then removed so it cannot run while
		// the activity is stopped.
		fillSongPending = handlerFillSong.hasMessages(0);
		handlerFillSong.removeCallbacks(runnableFillSong);
		
		if(objAudioPlayerLearnMode != null){
			// Playback is stopped, not paused, whenever the activity stops.
			objAudioPlayerLearnMode.stop();
		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		if(mgr != null)
		{
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		if(orientationChange){
			orientationChange = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Shows the first combined page in bold in the odd box unless the player reports
	 * isContinuePlaying; it does nothing while hmPage is null.
	 */
	private void setDefaultLyricsToTextBox()
	{
		if(hmPage != null)
		{
			if(hmPage.get(0) != null && !objAudioPlayerLearnMode.isContinuePlaying)
			{
				Page p = hmPage.get(0);
				String default_line = "<b>"+ p.lines +"</b>";
				txtLyricsEnglishOdd.setText(Html.fromHtml(default_line));
			}
		}
	}
	
	/**
	 * Back button handler: cancels a pending fill, stops and drops the static player, then
	 * finishes.
	 */
	public void Back(View v)
	{
		handlerFillSong.removeCallbacks(runnableFillSong);
		if(objAudioPlayerLearnMode != null){
			objAudioPlayerLearnMode.stop();
			objAudioPlayerLearnMode = null;
		}
		finish();
	}

	
	
	// Reads the lyrics XML, merging every NumOfPageToCombine pages into one Page
	private void parseXml(File f, int NumOfPageToCombine)
	{
		// A missing file leaves hmPage empty; any exception, such as a page without a fadeoutstart
		// tag, ends the parse, and only the pages already put in hmPage remain.
		try
		{
			if (f.exists())
			{
				// Only the fade maps are cleared here, not hmPage; onCreate supplies a fresh map
				// before calling.
				pageFadeInDelayed.clear();
				pageFadeOutDelayed.clear();

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
	
				builder = factory.newDocumentBuilder();
				Document doc = builder.parse(f);
	
				NodeList nodesPage = doc.getElementsByTagName("page");
				
				Page p = null;
				// InnerCurPage counts XML pages within the current group, from 1 to
				// NumOfPageToCombine, and pageNum is the combined page index; setEnd marks a new
				// group whose fade-in waits for its first syllable start.
				int InnerCurPage = 0;
				int pageNum = 0;
				boolean setEnd = false;
				
				int i = 0;
				for (; i < nodesPage.getLength(); i++)
				{
					// Counted before the line check, so an XML page with no lines still uses up a
					// slot in its group.
					InnerCurPage++;
					Element element = (Element) nodesPage.item(i);

					NodeList nodesLine = element.getElementsByTagName("line");

					int totalLineInPage = nodesLine.getLength();

					if (totalLineInPage > 0)
					{
						String current_line = "";
						// Worked example with NumOfPageToCombine 2 and five XML pages: pages 1 and
						// 2 build Page 0. Page 3 makes InnerCurPage 3, stores Page 0 and starts
						// Page 1, and page 4 joins it. Page 5 stores Page 1 and starts Page 2,
						// which the check after the loop stores.
						if(InnerCurPage > NumOfPageToCombine || p == null)
						{
							if(InnerCurPage > NumOfPageToCombine)
							{
								if(p != null)
								{
									hmPage.put(pageNum, p);
								}
								
								InnerCurPage = 1;
								pageNum++;
								p = new Page();
							}
							
							// Only the very first group gets here: its fade-in has zero delay and
							// zero duration, and its fade-out start and length come from the
							// page's fadeoutstart and fadeoutduration tags, converted by
							// General.DateToLong.
							if(p == null)
							{
								p = new Page();
								
								NodeList nodesfadeinstart = element.getElementsByTagName("fadeinstart");
								Long.valueOf(General.DateToLong(nodesfadeinstart.item(0).getTextContent()));
								NodeList nodesfadeinduration = element.getElementsByTagName("fadeinduration");
								Long.valueOf(General.DateToLong(nodesfadeinduration.item(0).getTextContent()));
								Long nodesfadeoutstart = General.DateToLong(element.getElementsByTagName("fadeoutstart").item(0).getTextContent());
								Long nodesfadeoutduration = General.DateToLong(element.getElementsByTagName("fadeoutduration").item(0).getTextContent());
								
								FadeIn fi = new FadeIn();
								fi.duration = 0L;
								fi.delayed = 0L;
								pageFadeInDelayed.put(pageNum, fi);
								
								FadeOut fo = new FadeOut();
								fo.duration = nodesfadeoutduration;
								fo.delayed = nodesfadeoutstart;
								
								pageFadeOutDelayed.put(pageNum, fo);
							}else{
								// Later groups defer their fade timing until a syllable start time
								// is known.
								setEnd = true;
							}
						}
						
						int j = 0;
						for (; j < totalLineInPage; j++)
						{
							Element elementLine = (Element) nodesLine.item(j);

							// The line's id attribute becomes each word's line_no; Integer.valueOf
							// throws on a missing or non-numeric id, which ends the parse.
							String line_no = elementLine.getAttribute("id");

							NodeList nodesWord = elementLine.getElementsByTagName("word");

							int totalWordInPage = nodesWord.getLength();

							if (totalWordInPage > 0)
							{
								// key holds the start time of the last stored syllable in this
								// line, so the word spaces and the line break can be appended to
								// it.
								Long key = null;

								for (int k = 0; k < totalWordInPage; k++)
								{
									Element elementWord = (Element) nodesWord.item(k);

									NodeList nodesSyllabe = elementWord.getElementsByTagName("syllabe");

									int totalSyllabeInPage = nodesSyllabe.getLength();

									if (totalSyllabeInPage > 0)
									{
										for (int l = 0; l < totalSyllabeInPage; l++)
										{
											Word w = new Word();

											Element elementSyllabe = (Element) nodesSyllabe.item(l);

											NodeList nodesStart = elementSyllabe
													.getElementsByTagName("start");

											if (nodesStart.getLength() > 0)
											{
												w.start = nodesStart.item(0).getTextContent();
												w.lng_start = General.DateToLong(w.start);
												
												// First timed syllable of a later group: its start
												// time becomes both the fade-in delay and the
												// fade-in duration, so a start of 12000 gives
												// delayed 12000 and duration 12000, while the
												// fade-out comes from this XML page's tags.
												if(setEnd)
												{
													
													setEnd = false;
													
													NodeList nodesfadeinstart = element.getElementsByTagName("fadeinstart");
													Long.valueOf(General.DateToLong(nodesfadeinstart.item(0).getTextContent()));
													NodeList nodesfadeinduration = element.getElementsByTagName("fadeinduration");
													Long.valueOf(General.DateToLong(nodesfadeinduration.item(0).getTextContent()));
													Long nodesfadeoutstart = General.DateToLong(element.getElementsByTagName("fadeoutstart").item(0).getTextContent());
													Long nodesfadeoutduration = General.DateToLong(element.getElementsByTagName("fadeoutduration").item(0).getTextContent());
													
													FadeIn fi = new FadeIn();
													fi.duration = w.lng_start;
													fi.delayed = w.lng_start;
													pageFadeInDelayed.put(pageNum, fi);
													
													FadeOut fo = new FadeOut();
													fo.duration = nodesfadeoutduration;
													fo.delayed = nodesfadeoutstart;
													pageFadeOutDelayed.put(pageNum, fo);
												}
											}

											
											
											NodeList nodesEnd = elementSyllabe
													.getElementsByTagName("end");

											if (nodesEnd.getLength() > 0)
											{
												w.end = nodesEnd.item(0).getTextContent();
												w.lng_end = General.DateToLong(w.end);
											}

											NodeList nodesText = elementSyllabe
													.getElementsByTagName("text");

											if (nodesText.getLength() > 0)
											{
												w.text = nodesText.item(0).getTextContent();
												// Syllable texts are joined with no separator;
												// spaces come only after each word.
												current_line = current_line + w.text;
											}

											w.page_no = pageNum;
											w.line_no = Integer.valueOf(line_no);

											// Only syllables with a start time are stored in the
											// page, keyed by that time.
											if (w.start != null)
											{
												key = w.lng_start;
												p.hmWord.put(key, w);
											}																						
										}
										// After each word, a space goes onto both the running line
										// and the text of the last stored syllable, so the stored
										// word text matches the line HTML.
										current_line = current_line + " ";
										
										
										Word w = p.hmWord.get(key);
										String text = w.text;
										text += " ";
										w.text = text;
										p.hmWord.put(key, w);
									}
								}
								// Each line ends with <br> in both the page HTML and the last
								// stored syllable.
								current_line = current_line + "<br>";
								
								Word w = p.hmWord.get(key);
								String text = w.text;
								text += "<br>";
								w.text = text;
								p.hmWord.put(key, w);
							}

						}

						// Lines from every XML page in the group are appended into one HTML
						// string, which is later shown with Html.fromHtml.
						if(p.lines == null){
							p.lines = current_line;
						}else{
							String lines = p.lines;
							lines += current_line;
							p.lines = lines;
						}
						
						p.page_no = pageNum;
					}

				}
				
				// The last group is never stored inside the loop, so it is added here if its slot
				// is still empty.
				if(hmPage.get(pageNum)== null && p != null)
				{
					hmPage.put(pageNum, p);
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The SurfaceHolder.Callback methods are empty, so surface events do nothing in this activity.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		// The Back key cancels a pending fill and finishes, and the event still goes to the
		// superclass; playback is stopped by onStop.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			handlerFillSong.removeCallbacks(runnableFillSong);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		// Request code 20002 carries the in-app purchase result; the billing extras are read
		// before the result code is checked, so data must be non-null.
		if (requestCode == 20002)
	    {
	      
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
			Log.e(TAG, "dataSignature:" + dataSignature + "|responseCode" + responseCode );
			
			// On success the purchase JSON must hold productId; then the server subscription task
			// runs, the subscribed flag is saved, and the song reloads out of preview mode. A JSON
			// failure shows the subscribe problem alert and changes nothing else.
			if (resultCode == RESULT_OK)
			{
				try 
				{
					
					
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");					
					Log.e(TAG, "sku:" + sku);
					alert(getString(R.string.paypal_transcation_success));		
					new SubscribeTask().execute();
					
					prefs.edit().putBoolean(General.PREFS_subscribed, true).commit();
					isPreview = false;
					objAudioPlayerLearnMode.setSong(LearnModeSongDetailsOfflineActivity.this, songPath,noVokalSongPath,isPreview);
										
				}
				catch (JSONException e)
				{
					alert(getString(R.string.subcribe_problem));
					e.printStackTrace();
				}
			}			
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// isChangingConfigurations is true when the activity is being recreated, as on rotation;
		// the static flag carries that into the next onCreate.
		orientationChange = isChangingConfigurations();
	}
	
	/**
	 * When offline, a tap shows the connection error dialog instead of calling the server.
	 */
	public void setFavorite(View v){
		if(General.isOnline(LearnModeSongDetailsOfflineActivity.this)){
			new SetFavoriteTask().execute();
		}else{
			Util.DisplayConnectionErrorDialog(LearnModeSongDetailsOfflineActivity.this);
		}	
	}

	/**
	 * Fetches the favourite state for the saved user id, or -1 if none is saved, and songId; a
	 * value above 0 shows the favourite icon, and an error leaves 0, which shows the plain icon.
	 */
	private class CheckFavoriteTask extends AsyncTask<Void, Void, Void>{

		int isFavorite = 0;
    	
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	
	    @Override
	    protected Void doInBackground(Void... params) {
	    	try {
				ParsedResponse p = Soap.apicheckFavouriteSong(prefs.getInt(General.PREFS_id, -1), songId);
				if(!p.error){
					isFavorite = (Integer) p.o;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        if(isFavorite>0){
	        	((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.favorite_song_icon);
	        }else{
	        	((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.boy_favorite_song_icon);
	        }
	    }
	}
	
	/**
	 * Sends the favourite request behind a non-cancelable progress dialog; the returned value sets
	 * the icon as in CheckFavoriteTask, and a failed call shows load_data_fail instead.
	 */
	private class SetFavoriteTask extends AsyncTask<Void, Void, Void>{

		int isFavorite = 0;
		boolean success = false;
    	
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialog.setCancelable(false);
       	 	progressDialog.show();
	    }
	
	    @Override
	    protected Void doInBackground(Void... params) {
	    	try {
	    		ParsedResponse p = Soap.apifavouriteSong(prefs.getInt(General.PREFS_id, -1), songId);
				if(!p.error){
					isFavorite = (Integer) p.o;
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        if(progressDialog.isShowing())
           	 	progressDialog.dismiss();
		            
	        if(success){	                	
		        if(isFavorite>0){
		        	((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.favorite_song_icon);
		        }else{
		        	((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.boy_favorite_song_icon);
		        }
	        }else{
	        	Toast.makeText(LearnModeSongDetailsOfflineActivity.this, getString(R.string.load_data_fail), Toast.LENGTH_LONG).show();				        
	        }	
	    }
	}
}
