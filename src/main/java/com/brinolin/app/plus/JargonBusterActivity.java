/*
 * Shows one song with timed lyrics in a chosen language, plays it with or without vocals or in
 * memory mode, and records audio or camera video over it. On first creation the lyrics XML is
 * downloaded through GetFileTask, GetJargonLyricsTask fetches the formatted lyrics and fills
 * hmPage from the XML, and runnableFillSong picks the song source and hands song and pages to the
 * player. Recording toggles on the videoRec and audioRec flags; stopping runs CreateVideoRecording
 * or CreateAudioRecording, which chain ffmpeg steps through runFFMPEGCMD callbacks, upload the
 * result and store a Recording row. Static fields plus orientationChange keep playback state
 * across rotation.
 */
package com.brinolin.app.plus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.ColorCodeAdapter;
import com.brinolin.app.classes.FadeIn;
import com.brinolin.app.classes.FadeOut;
import com.brinolin.app.classes.FileDownloadListener;
import com.brinolin.app.classes.FileUploadListener;
import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.classes.Page;
import com.brinolin.app.classes.PreviewCompleteListner;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Word;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.RecordingHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.GetFileTask;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.ImageLoader;
import com.brinolin.app.utils.Mp3Fenge;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
import com.brinolin.app.view.AudioPlayerJargonBuster;
import com.musicg.wave.Wave;
import com.musicg.wave.WaveHeader;
import com.netcompss.ffmpeg4android_client.RunningFinishListner;
import com.testflightapp.lib.TestFlight;
import com.todoroo.aacenc.AACEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javazoom.jl.decoder.JavaLayerException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * prefs, progressDialog, TAG, mServiceConn, alert, showSubscriptionDialog, SubscribeTask and the
 * ffmpeg setters used by runFFMPEGCMD come from the superclass; the SurfaceHolder callbacks are
 * implemented empty because the holder only serves as the MediaRecorder preview surface.
 */
public class JargonBusterActivity extends BaseActivityWithVideoMix implements
SurfaceHolder.Callback
{	
	public TextView txtLyricsEnglish;
	private TextView txtSong;
	/**
	 * Lyrics text joined with <br> by GetJargonLyricsTask; it stays empty when the server call
	 * fails, and that task's onPostExecute treats empty as a load failure and closes the screen.
	 */
	public String raw_html="";
	private ImageView imgSong;
	private Button recordVideo,stopVideo;
	private Button recAudio,withVocal,btnMemory, btnLearn, btnRequestLanguage;	
	/**
	 * Stays null until the lyrics load, so setDefaultLyricsToTextBox leaves the text view
	 * untouched before then.
	 */
	public Spanned formatted_html;
	private MultiLanguageSongLyrics ml;
	//GLOBAL....
	private static AudioPlayerJargonBuster audioplayer;	
	/**
	 * Page index to Page of timed words, filled by parseXml; static so a rotated activity reuses
	 * the parsed pages without downloading again.
	 */
	private static SparseArray<Page> hmPage;
	private Spinner ddLanguage;
	private ArrayAdapter<CharSequence> ddLanguageAdapter;
	/**
	 * Server languages followed by one sentinel entry with id -1 that stands for requesting a new
	 * language; spinner positions index this list directly, so the adapter must be built from it
	 * in the same order.
	 */
	private static  ArrayList<MultiLanguageSongLyrics> mLanguages;
	private LinearLayout rlButtons;
	/**
	 * Set in onSaveInstanceState from isChangingConfigurations; while true, onStop and
	 * recordWhenExits leave the player running, onCreate takes the restore branch, and onCreate
	 * clears it again at the end.
	 */
	private static Boolean orientationChange=false;
	/**
	 * Memory mode plays the track without vocals and hides the lyrics text; static so onCreate can
	 * reapply that look after rotation, and onBackPressed clears it.
	 */
	private static boolean isMemory = false;
	/**
	 * Set once the big play button was used; on rotation it decides whether the player or the play
	 * button is shown.
	 */
	private static boolean isFirstTimePlayed = false;
	/**
	 * Whether the player was playing when a recording stopped or a call paused it; resumeMusic and
	 * the recording tasks resume playback only when it is true.
	 */
	private Boolean songPlaying=false;
	private String songname;
	private String artist = "";
	private double s_Price=-1;
	private int songId=-1;
	private String xmlName,filename;
	public MediaRecorder mrec ;
	private Camera mCamera;
	/**
	 * Each flag is 0 or 1; both start paths run only when both flags are 0, so at most one of them
	 * is 1 at a time.
	 */
	private int videoRec = 0;
	private int audioRec = 0;
	private RecordingHandler recordingHandler;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	TelephonyManager mgr;
	/**
	 * Either a local file path or a server path chosen by runnableFillSong; WithVoice, doMemory
	 * and onActivityResult hand it back to the player to replay the vocal track.
	 */
	private static String songPath = "";
	private ProgressDialog uploadDialog;
	/**
	 * 0 selects the back camera and 1 the front camera as set by chooseCamera; it is passed to
	 * Camera.open and CamcorderProfile.get.
	 */
	private int currentCameraId = 0;
	/**
	 * Chooses the front or back orientation table in startRecording and the rotate expression of
	 * the final ffmpeg step.
	 */
	private boolean IsFront = false;
	/**
	 * True when only a preview of the song may play; it comes from the is_preview extra and is
	 * cleared once a local copy, a subscription or a purchase allows the full song.
	 */
	private boolean isPreview = false;
	
	/**
	 * Set only by earPhoneStateReceiver: true while a headset is reported plugged, false for
	 * unplugged or an unknown state; the recording tasks choose the mixing path on it.
	 */
	private boolean is_mix_recording = false;
	/**
	 * Set after the track without vocals was downloaded, so later recordings in the same activity
	 * instance skip the download.
	 */
	private boolean is_novokal_loaded = false;
	boolean isDownload=false;
	/**
	 * Player positions read when a recording starts and stops; the mixing steps cut the same span
	 * out of the track without vocals.
	 */
	private long recordingStartMilli = 0 ;
	private long recordingEndMilli = 0 ;
	/**
	 * Page index to fade timings, public and static so other classes can read them; parseXml
	 * clears and refills both arrays.
	 */
	public static SparseArray<FadeIn> pageFadeInDelayed;
	public static SparseArray<FadeOut> pageFadeOutDelayed;
		
	/**
	 * handlerFillSong runs runnableFillSong on the main thread; fillSongPending remembers across
	 * onStop whether a run was still queued so onRestart can post it again.
	 */
	private Handler handlerFillSong = new Handler();
	private boolean fillSongPending = false;
	private Runnable runnableFillSong = new Runnable() 
	{
		public void run() {
			
			setDefaultLyricsToTextBox();
	    	// The local file name comes from the id extra, e.g. id 42 gives MediaPath/Song_42.mp3;
	    	// a missing id gives Song_-1.mp3, which normally does not exist.
	    	songPath=General.MediaPath+File.separator+"Song_"+getIntent().getIntExtra("id", -1)+".mp3";
	    			    	
	    	File file = new File(songPath);
	    	// Source order: a local file plays in full, then a subscribed user streams the full
	    	// server file, otherwise the server file plays with the is_preview flag from the
	    	// intent.
	    	if(file.exists()){
	    		isPreview = false;
				audioplayer.setSong(JargonBusterActivity.this,songPath, false);
	    	}else{
	    		
	    		boolean isSubscribed = prefs.getBoolean(General.PREFS_subscribed, false);
	    		
	    		if(isSubscribed)
	    		{
	    			songPath=General.ServerUploadDirPath+getIntent().getStringExtra("songData");
	    			
	    			isPreview = false;
					// The player can be null after onStop or RequestSong, so the view is looked up
					// again before use.
					if(audioplayer == null) {
						audioplayer= (AudioPlayerJargonBuster) findViewById(R.id.player);
					}
	    			audioplayer.setSong(JargonBusterActivity.this,songPath, isPreview);
	    		}
	    		else
	    		{
		    		// An empty songData extra sets no song at all; lyrics and the listener below
		    		// are still attached.
		    		if (!getIntent().getStringExtra("songData").equals("")) 
					{
						songPath=General.ServerUploadDirPath+getIntent().getStringExtra("songData");
						isPreview = getIntent().getBooleanExtra("is_preview", false);
						if(audioplayer == null) {
							audioplayer= (AudioPlayerJargonBuster) findViewById(R.id.player);
						}
						audioplayer.setSong(JargonBusterActivity.this,songPath, isPreview);
					}
	    		}
	    	}
				
	    	audioplayer.setLyrics(hmPage);
			// The callback closes any running recording and stores it only in the local table,
			// with no ffmpeg step or upload, then stops playback through recordWhenExits and sends
			// logged-out users to login or offers a subscription in preview mode.
			audioplayer.setOnPreviewCompleteListner(new PreviewCompleteListner() {
				
				@Override
				public void onPreviewComplete(String errMsg) {
					try{							
						 // Same condition as the stop branch of recordVideo; here the raw mp4 name
						 // in filename is saved with isVideo 1 and the lyrics layout returns.
						 if (mrec != null && videoRec==1 && audioRec ==0) 
						 {
						 	stopRecording();
					        videoRec =0;
					        Recording r = new Recording();
					        r.createdDate = ""+System.currentTimeMillis();
					        r.filePath = filename;
					        r.songTitle = songname;
					        r.songArtist = artist;
					        r.isVideo = 1;
					        recordingHandler.addData(r);
					        showLanguageView();
					        
						 }
						 else if (audioRec == 1 && videoRec ==0) 
						 {
						 	recAudio.setText(getResources().getString(R.string.record_audio));
			    			recordVideo.setEnabled(true);
			                recordVideo.setBackgroundResource(R.drawable.button_black_selector);
			                resetBackground();
			                stopRecording();
						    audioRec =0;
						    Recording r = new Recording();
						    r.createdDate = ""+System.currentTimeMillis();
						    r.filePath = filename;
						    r.songTitle = songname;
						    r.songArtist = artist;
						    r.isVideo = 0;
						    recordingHandler.addData(r);
						 }
					}catch(Exception e){
						HandleException.catchException(e, true);
					}
					
					// With both flags now 0, recordWhenExits takes its plain branch: it removes
					// the queued fill run, stops the player and stopRecording, and finishes
					// nothing because both arguments are false.
					recordWhenExits(false, false);
					
					//Users who are not logged in are sent to login, preview users get the subscription dialog
					if(!prefs.getBoolean(General.PREFS_login, false))
					{
						new AlertDialog.Builder(JargonBusterActivity.this).setMessage(errMsg).setCancelable(false).setNegativeButton(
								getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
									}
								}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(JargonBusterActivity.this,
												LoginSelectActivity.class);
										startActivity(intent);
										dialog.dismiss();
										finish();
								
									}
								}).show();
						
					}
					else if(isPreview)
					{
						showSubscriptionDialog();
					}
				
					
					// Puts the full formatted lyrics back into the text view after the dialogs are
					// queued.
					txtLyricsEnglish.setText(formatted_html);
				}
			});
	    	// progressDialog was shown in onCreate before the XML download; it is dismissed here
	    	// once the player has been set up.
	    	if(progressDialog.isShowing())
	    		progressDialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jargon_buster);
		
		 // Binds the in-app billing service with an explicit package; mServiceConn belongs to the
		 // superclass, and purchase results arrive in onActivityResult.
		 Intent serviceIntent = 
	                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	           bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		TestFlight.passCheckpoint("song detail start");
		
		recordingHandler = new RecordingHandler(this);
		
		// The SurfaceView is the preview display for MediaRecorder; SURFACE_TYPE_PUSH_BUFFERS is
		// what old platform versions require for camera preview and newer ones ignore it.
		surfaceView = (SurfaceView) findViewById(R.id.preview);
	    surfaceHolder = surfaceView.getHolder();
	    surfaceHolder.addCallback(this);
	    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    
	    // Fresh fade arrays on every creation; parseXml fills them keyed by page index.
	    pageFadeInDelayed = new SparseArray<FadeIn>();
		pageFadeOutDelayed = new SparseArray<FadeOut>();
			
		rlButtons = (LinearLayout)findViewById(R.id.rlButtons);
		rlButtons.setVisibility(View.GONE);
		recordVideo = (Button) findViewById(R.id.btnRecordVideo);
		stopVideo = (Button) findViewById(R.id.btnStopVideo);
		recAudio = (Button) findViewById(R.id.btnRecordAudio);
		withVocal = (Button) findViewById(R.id.btnWithVoice);
		withVocal.setSelected(true);
		btnMemory = (Button) findViewById(R.id.btnMemory);
		btnLearn = (Button) findViewById(R.id.btnLearn);
		btnRequestLanguage = (Button) findViewById(R.id.btnRequestLanguage);
		txtLyricsEnglish = (TextView)findViewById(R.id.txtLyricsEnglish);
		//Properties for the changing languages 
		Typeface font=Typeface.createFromAsset(getAssets(), General.FONT_HINDI);
		Typeface fontAmerican=Typeface.createFromAsset(getAssets(), "american_typewriter_medium_bt.ttf");
		txtLyricsEnglish.setTypeface(fontAmerican);
		
		txtSong = (TextView)findViewById(R.id.txtSong);
		
		txtSong.setSelected(true);
		// The id extra keys the lyrics call, the favourite calls and uploads; -1 when absent.
		songId=getIntent().getIntExtra("id", -1);
		Log.e(getPackageName(), "songId:\t"+songId);
		
		isDownload=getIntent().getBooleanExtra("isDownload", false);
				
		// The songtitle extra is trimmed and used as the title for every stored or uploaded
		// recording.
		songname=getIntent().getStringExtra("songtitle").trim();
		txtSong.setText(songname);
		
		// Recording is disabled while a headphone is plugged in
		if(isHeadphonePlugged())
		{
			// The check runs only at creation; earPhoneStateReceiver changes only
			// is_mix_recording, while playSongFirstTime, WithVoice, WithoutVoice and doMemory
			// enable the buttons again without checking.
			disableRecordingsButtons();
		}
		else
		{
			enableRecordingsButtons();
		}
		
		// Without an atitle extra artist stays empty and the header shows only the song name.
		if(getIntent().getStringExtra("atitle")!=null){
			artist=getIntent().getStringExtra("atitle").trim();
			txtSong.setText(songname+" by "+artist);
		}
		
		// The favourite button and its status check exist only for logged-in users.
		if(prefs.getBoolean(General.PREFS_login, false)){
			((Button)findViewById(R.id.btnFavourite)).setVisibility(View.VISIBLE);
			new CheckFavoriteTask().execute();
		}else{
			((Button)findViewById(R.id.btnFavourite)).setVisibility(View.INVISIBLE);
		}
		  
		imgSong = (ImageView)findViewById(R.id.imgSong);
		
		
		ddLanguage =(Spinner)findViewById(R.id.ddLanguage);
		
		Spinner ddColorCode =(Spinner)findViewById(R.id.ddColorCode);
		String[] colorcodes= getResources().getStringArray(R.array.color_codes);
		
		 ArrayList<String> finalList = new ArrayList<String>(Arrays.asList(colorcodes));
		
		   ColorCodeAdapter ccAdapter; 
		   // Honeycomb (API 11) and later use spinner_item, older versions the black variant;
		   // GetLanguageTask makes the same choice.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ccAdapter = new ColorCodeAdapter(this,R.layout.spinner_item,finalList);         
		    } else {
		    	ccAdapter = new ColorCodeAdapter(this,R.layout.spinner_item_black,finalList); 
		    }
		   
		// Whatever row is picked, the shown view's text is replaced by the colour key HTML, so the
		// closed spinner always displays the key.
		ddColorCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				((TextView) view).setText(Html
						.fromHtml(getString(R.string.colour_key_code)));
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	
		ddColorCode.setAdapter(ccAdapter);
		ddColorCode.setSelection(0);
		
				
		// Is_Untranslated 1 hides both language controls at first; in either branch
		// GetLanguageTask's onPostExecute makes the final choice between spinner and request
		// button.
		if ( getIntent().getIntExtra("Is_Untranslated", 0) == 1)
		{
			((Spinner)findViewById(R.id.ddLanguage)).setVisibility(View.INVISIBLE);
			((Button)findViewById(R.id.btnRequestLanguage)).setVisibility(View.INVISIBLE);
			new GetLanguageTask().execute();
			((Button)findViewById(R.id.btnRequestLanguage)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RequestSong(songname, artist, true);
				}
			});
			
		}
		else
		{
			((Button)findViewById(R.id.btnRequestLanguage)).setVisibility(View.INVISIBLE);
			((Spinner)findViewById(R.id.ddLanguage)).setVisibility(View.VISIBLE);
			new GetLanguageTask().execute();
		}
		
	
		
		
		
		ddLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long arg3) {
				
				// The sentinel row appended by GetLanguageTask has id -1 and opens a request
				// instead of switching lyrics; RequestSong then puts the spinner back on selected.
				if (mLanguages.get(position).id == -1)
				{
					RequestSong(songname, artist, true);
				}
				else
				{
					// runOnUiThread runs its action at once here because this listener is already
					// on the UI thread, so the dialog shows before the language switch and is
					// dismissed right after it.
					final ProgressDialog pDialog = new ProgressDialog(JargonBusterActivity.this);
					pDialog.setMessage(getString(R.string.loading_dialog));
					 
					runOnUiThread(new Runnable() 
					{
						@Override
					    public void run() { 
							if(!progressDialog.isShowing())
								pDialog.show();
					    }
					});
					// selected is stored before switching so RequestSong and the offline path can
					// return the spinner to this row.
					selected=position;	
					changeOtherLyricsLanguage(position);
					setDefaultLyricsToTextBox();
					pDialog.dismiss();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		
		
		String imgPath=getIntent().getStringExtra("imageData");
		ImageLoader imgLoader=new ImageLoader(this);
		imgLoader.DisplayImage(imgPath,imgSong);
		
		txtLyricsEnglish.setMovementMethod(new ScrollingMovementMethod());
		// First creation parses everything; after a rotation the static player and pages are
		// reused and only the view state is restored.
		if (!orientationChange)
		{
			// A new page map is made before the download, so pages from an earlier song cannot
			// leak into this one.
			hmPage= new SparseArray<Page>();
			audioplayer = (AudioPlayerJargonBuster)findViewById(R.id.player);

			xmlName=getIntent().getStringExtra("xmlData");
			Log.e("xmlName", xmlName);
			
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// GetFileTask is run with the server URL and the local file name; its listener
			// receives the saved local path, or null when saving failed.
			new GetFileTask(new FileDownloadListener() 
			{
				@Override
				public void onFileDownload(String path) {
					// A null path shows the storage error and closes the screen, since there is
					// nothing to parse.
					if(path !=null )
					{
						new GetJargonLyricsTask().execute(path);
					}
					else
					{
						progressDialog.dismiss();
						AlertDialog alertDialog = new AlertDialog.Builder(
								JargonBusterActivity.this).create();
						alertDialog.setMessage(getString(R.string.memory_sdcard_error));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								});
						alertDialog.show();
					}

				
				}
			}).execute(General.ServerUploadDirPath + xmlName, xmlName);
		}
		else 
		{
			//This works when orientation change, 
			
			if(isMemory)
			{	
				// Reapplies the memory-mode look from the static flag: red Off button, vocal
				// toggle hidden and transparent lyrics text.
				btnMemory.setBackgroundResource(R.drawable.button_red_selector);
				btnMemory.setText(getString(R.string.off));
				withVocal.setVisibility(View.GONE);
				
				txtLyricsEnglish.setTextColor(getResources().getColor(android.R.color.transparent));
			}
			else
			{
				btnMemory.setBackgroundResource(R.drawable.button_green_selector);
				btnMemory.setText(getString(R.string.from_memory));
				withVocal.setVisibility(View.VISIBLE);
				
				txtLyricsEnglish.setTextColor(getResources().getColor(R.color.white));
			}
			
			
			// The retained static player is handed the newly inflated player view of this layout.
			AudioPlayerJargonBuster ap = (AudioPlayerJargonBuster)findViewById(R.id.player);
			if(ap!=null)
			{
			    audioplayer.refreshViewForOrientation(ap);
	
			}
		    // Posting the fill run again gives the retained player its song, lyrics and preview
		    // listener for this new activity.
		    handlerFillSong.post(runnableFillSong);
		    if(isFirstTimePlayed)
    			hideFirstPlayButton();
    			else
    			{
    				((ImageButton)findViewById(R.id.btnPlaySong)).setVisibility(View.VISIBLE);
    		    	txtSong.setVisibility(View.VISIBLE);
    		    	audioplayer.setVisibility(View.GONE);
    			}
		}
		// Cleared after use so a later onStop stops playback normally until the next
		// onSaveInstanceState sets it again.
		orientationChange=false;
	}
	
	private boolean isHeadphonePlugged() {
	    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    // A wired headset or an active Bluetooth A2DP route both count as plugged.
	    if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {
	        return true;
	    } else {    
	    	return false;
	    }
	}
	
	/**
	 * Stops playback and any recording, then opens the request screen for logged-in users or
	 * offers login otherwise; offline it only resets the spinner and shows the connection error.
	 */
	private void RequestSong(String keyword, String artist, boolean isSong)
	{
		if(General.isOnline(this)){
			
			if (audioplayer != null)
				audioplayer.stop();
			
			// && binds tighter than ||, so this is true for a video recording with a recorder, or
			// an audio recording whatever mrec holds.
			if (mrec != null && videoRec==1 && audioRec ==0 ||  audioRec == 1 && videoRec ==0) 
			{
				videoRec =0;
		        audioRec =0;
				recAudio.setText(getResources().getString(R.string.record_audio));
		        recordVideo.setText(getResources().getString(R.string.record_video));
				recAudio.setEnabled(true);
		        recordVideo.setEnabled(true);
				recAudio.setBackgroundResource(R.drawable.button_blue_selector);
		        recordVideo.setBackgroundResource(R.drawable.button_black_selector);
		        showLanguageView();
		        resetBackground();
			}
			// Called even when no recording runs; it does nothing then because mrec and mCamera
			// are null.
			stopRecording();
			// Moves the spinner back from the request row to the last real language.
			ddLanguage.setSelection(selected);
			
			if(prefs.getBoolean(General.PREFS_login, false)){
				if(audioplayer != null){
					// Nulling the static player makes onResume look it up again when this screen
					// returns.
					audioplayer = null;
				}
				Intent intent = new Intent(this, RequestSongActivity.class);
				intent.putExtra("KEYWORD", keyword );
				intent.putExtra("ARTIST", artist);
				intent.putExtra("IS_SONG", isSong);	
				
				startActivity(intent);
			}else{
				
				AlertDialog alertDialog = new AlertDialog.Builder(JargonBusterActivity.this).create();
				alertDialog.setMessage(getString(R.string.request_song_login_error));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(JargonBusterActivity.this, LoginSelectActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP brings back an existing login activity instead
						// of stacking another, and this screen finishes.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						dialog.dismiss();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				alertDialog.show();
			}
		}
		else{
			ddLanguage.setSelection(selected);
			Util.DisplayConnectionErrorDialog(JargonBusterActivity.this);
		}
	}
	
	/**
	 * Needs a connection and a non-empty songData extra; it marks the first play, enables
	 * recording and swaps the play button for the player.
	 */
	public void playSongFirstTime(View v){
		
		if(General.isOnline(this))
		{
			if (!getIntent().getStringExtra("songData").equals("")) 
			{
				isFirstTimePlayed=true;
				enableRecordingsButtons();
				hideFirstPlayButton();	
				audioplayer.play();
			}
		}
		else
			Util.DisplayConnectionErrorDialog(JargonBusterActivity.this);
		
	}
	
	/**
	 * enableRecordingsButtons and disableRecordingsButtons change only the two record buttons, not
	 * the mode buttons handled by setBackground and resetBackground.
	 */
	public void enableRecordingsButtons()
	{
		recordVideo.setEnabled(true);
		recAudio.setEnabled(true);
		recAudio.setBackgroundResource(R.drawable.button_blue_selector);
		recordVideo.setBackgroundResource(R.drawable.button_black_selector);
	}
	
	public void disableRecordingsButtons()
	{
		recordVideo.setEnabled(false);
		recAudio.setEnabled(false);
		recordVideo.setBackgroundResource(R.drawable.btn_disable);
		recAudio.setBackgroundResource(R.drawable.btn_disable);
	}
	
	/**
	 * SetFavoriteTask asks the server to change the favourite state and redraws the button from
	 * the reply.
	 */
	public void setFavorite(View v){
		if(General.isOnline(this)){
			new SetFavoriteTask().execute();
		}else{
			Util.DisplayConnectionErrorDialog(this);
		}
	}
	
	/**
	 * Hides the large play button and the title and shows the player in their place.
	 */
	private void hideFirstPlayButton(){
		((ImageButton)findViewById(R.id.btnPlaySong)).setVisibility(View.GONE);
    	txtSong.setVisibility(View.GONE);
    	audioplayer.setVisibility(View.VISIBLE);
	}
	
	boolean isBackPressed = false;
	boolean isLearnPressed = false;
	/**
	 * Spinner row of the current real language, restored after picking the request row or after a
	 * failed request.
	 */
	private int selected = 0;
	
	/**
	 * Ends whatever is running before leaving: a video recording is stopped and processed, an
	 * audio recording is stopped and processed, and otherwise playback and preview stop; back then
	 * finishes and learn opens learn mode.
	 */
	public void recordWhenExits(boolean isBackPressed, boolean isLearnPressed)
	{
		this.isBackPressed = isBackPressed;
		this.isLearnPressed = isLearnPressed;
		
		try {
			if (mrec != null && videoRec==1 && audioRec ==0)
			{
				// recordVideo stops the recorder and starts CreateVideoRecording, which keeps
				// working in the background while this method goes on to finish or navigate.
				recordVideo(recordVideo);
				if(isBackPressed)
				{
					if(audioplayer != null && !orientationChange)
					{
						audioplayer.stop();
						audioplayer = null;
					}
					// mrec is already null after recordVideo, so this only releases a camera that
					// may still be held.
					stopRecording();
					
					finish();
				}
				else if (isLearnPressed)
				{
					if(audioplayer!=null && !orientationChange)
			    	{
						audioplayer.stop();
						audioplayer = null;
			    	}
					
					stopRecording();
					
					if(isDownload){
						  // The launching intent is reused with all its extras and only its target
						  // class changed; downloaded songs go to the offline learn screen.
						  Intent intent=getIntent();
						  intent.setClass(JargonBusterActivity.this, LearnModeSongDetailsOfflineActivity.class);
						  startActivity(intent);
					}else{
						  Intent intent=getIntent();
						  intent.setClass(JargonBusterActivity.this, LearnModeSongDetailsActivity.class);
						  startActivity(intent);
					}
				}
				else
				{
					if(audioplayer!=null && !orientationChange)
			    	{
						audioplayer.stop();
			    	}
				}
			}
			else if (audioRec == 1 && videoRec ==0)
			{
				// This branch only stops and processes the audio recording; it neither finishes
				// nor opens learn mode, so a back press during audio recording stays on this
				// screen.
				startAudioRecording(recAudio);
			}
			else
			{
				// The queued fill run is removed first so it cannot set a song on a player that is
				// being stopped.
				handlerFillSong.removeCallbacks(runnableFillSong);
		    	if(audioplayer!=null && !orientationChange)
		    	{
		    		audioplayer.stop();
		    	}
			
		    	stopRecording();
		    	
		    	if (isBackPressed)
		    		finish();

				if (isLearnPressed)
				{
					
					
					if(isDownload){
						  Intent intent=getIntent();
						  intent.setClass(JargonBusterActivity.this, LearnModeSongDetailsOfflineActivity.class);
						  startActivity(intent);
					}else{
						  Intent intent=getIntent();
						  intent.setClass(JargonBusterActivity.this, LearnModeSongDetailsActivity.class);
						  startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			// Any failure shows a generic toast, drops the player, releases recorder and camera
			// and closes the screen.
			e.printStackTrace();
			Toast.makeText(JargonBusterActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
			if(audioplayer!=null && !orientationChange)
	    	{
				audioplayer.stop();
				audioplayer = null;
	    	}
	    	
	    	stopRecording();
			finish();
		}
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop stored whether the fill run was still queued; it is posted again so the player
		// still gets its song after returning.
		if (fillSongPending)
			handlerFillSong.post(runnableFillSong);
	}
	
	

	
	
	public void Back(View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Both static flags are cleared so a later launch of this screen starts without rotation
		// or memory state.
		if(orientationChange)
		{
			orientationChange = false;
		}
		
		if(isMemory)
		{
			isMemory = false;
		}
		
		// The fill run is removed before leaving so it cannot run after finish.
		handlerFillSong.removeCallbacks(runnableFillSong);
		recordWhenExits(true,false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TestFlight.passCheckpoint("song detail resume");
		if(mgr==null){
	    	mgr=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    }
	    // The call listener is registered here and removed in onStop and onDestroy.
	    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	    
	    if(audioplayer == null){
			audioplayer= (AudioPlayerJargonBuster) findViewById(R.id.player);
		}
	    
	    // Re-shows the formatted lyrics, which stay null until GetJargonLyricsTask has run.
	    setDefaultLyricsToTextBox();
	    
	    // Register Headphone Plug/unplugged Broadscaster
	    IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	    // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
	    // state at once and sets is_mix_recording; onPause must unregister exactly once per
	    // registration.
	    registerReceiver(earPhoneStateReceiver, receiverFilter);
	    
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
		TestFlight.passCheckpoint("song detail pause");
		unregisterReceiver(earPhoneStateReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TestFlight.passCheckpoint("song detail stop");
		if(mgr!=null){
	    	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    }
		
		// Posted runnables are queued as messages with what 0, so this records whether the fill
		// run was still waiting before it is removed.
		fillSongPending = handlerFillSong.hasMessages(0);
		handlerFillSong.removeCallbacks(runnableFillSong);
		
		// During a rotation the static player keeps playing; otherwise it is stopped and dropped,
		// and onResume looks it up again.
		if(audioplayer!=null && !orientationChange)
    	{
    		audioplayer.stop();
    		audioplayer = null;
    	}

		// A running recording is reset in the UI here and then discarded by stopRecording, without
		// processing or upload.
		if (mrec != null) {
			try {
				videoRec = 0;
				audioRec = 0;
				recAudio.setText(getResources().getString(R.string.record_audio));
		        recordVideo.setText(getResources().getString(R.string.record_video));
				recAudio.setEnabled(true);
		        recordVideo.setEnabled(true);
				recAudio.setBackgroundResource(R.drawable.button_blue_selector);
		        recordVideo.setBackgroundResource(R.drawable.button_black_selector);
		        resetBackground();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopRecording();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		// Records whether the activity is being recreated for a configuration change; onStop,
		// which runs after this, reads the flag.
		orientationChange=isChangingConfigurations();
	}

	@Override
	protected void onDestroy() {
		TestFlight.passCheckpoint("song detail destroy");
		// Deletes the downloaded track without vocals; is_novokal_loaded is an instance field, so
		// a new instance downloads it again.
		File f=new File(General.NoVocalAudio);
		if(f.exists()){
			@SuppressWarnings("unused")
			boolean res = f.delete();
		}
		
		if(mgr!=null){
	    	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    }
		// The flag is cleared when the activity is really going away or no player is left, so the
		// next creation starts fresh.
		if(orientationChange && (!isChangingConfigurations() || audioplayer == null))
		{
			orientationChange = false;
		}
		super.onDestroy();
	}
	
	public void setDefaultLyricsToTextBox(){
			
		if(formatted_html!=null){
				txtLyricsEnglish.setText(formatted_html);
		}
		
	}
	
	/**
	 * Applies the language at the given spinner position: picks a font by language code, stores
	 * the title as the current language and gives the player that language's text.
	 */
	private void changeOtherLyricsLanguage(int position)
	{
		try{
			if(mLanguages!=null ){
				ml=mLanguages.get(position);
				if(ml!=null) {
					// Gujarati and Punjabi get their own fonts; every other code, including the
					// sentinel, uses the typewriter font.
					if (ml.lang.equals("guj"))
					{
						Typeface font=Typeface.createFromAsset(getAssets(), General.FONT_GUJARATI);
						txtLyricsEnglish.setTypeface(font);
					}
					else if (ml.lang.equals("pa"))
					{
						Typeface font=Typeface.createFromAsset(getAssets(), General.FONT_PUNJABI);
						txtLyricsEnglish.setTypeface(font);
					}
					else
					{
						Typeface font=Typeface.createFromAsset(getAssets(), General.FONT_HINDI);
						Typeface fontAmerican=Typeface.createFromAsset(getAssets(), "american_typewriter_medium_bt.ttf");
						txtLyricsEnglish.setTypeface(fontAmerican);
					}
					
					if(ml != null){
						SharedPreferences.Editor e = prefs.edit();
						// GetLanguageTask matches this stored title, case-insensitively, to select
						// the same language next time.
						e.putString(General.PREFS_CURRENT_LANGUAGE, ml.langTitle.toString());
						e.commit();
						audioplayer.setOtherLanguageLyrics(ml.langTitle, ml.unicodeText);
					}
				}
			}
		}catch(Exception e){
			HandleException.catchException(e, true);
		}
	}
	
	private BroadcastReceiver earPhoneStateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
			{
	            // The state extra is 0 for unplugged and 1 for plugged; anything else, including
	            // the default -1, is treated as unplugged.
	            int state = intent.getIntExtra("state", -1);
	            switch (state) {
	            case 0:
	            	is_mix_recording = false;
	                Log.d(TAG, "Headset is unplugged");
	                break;
	            case 1:
	            	is_mix_recording = true;
	            	Log.d(TAG, "Headset is plugged");
	                break;
	            default:
	            	is_mix_recording = false;
	                Log.d(TAG, "I have no idea what the headset state is");
	            }
	        }
		}
	};
	
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
	    public void onCallStateChanged(int state, String incomingNumber) {
	      // TelephonyManager call states: 1 (ringing) and 2 (off hook) pause, 0 (idle) resumes.
	      if(state==1){
	        pauseMusic();
	      }
	      else if(state==0){
	        resumeMusic();
	      }
	      else if(state==2){
	        pauseMusic();
	      }
	      super.onCallStateChanged(state, incomingNumber);
	    }
	};

	 /**
	  * A running recording is stopped and processed instead of only pausing; otherwise the playing
	  * state and position are saved before pausing, for resumeMusic.
	  */
	 void pauseMusic(){
		 if (mrec != null && videoRec == 1 && audioRec == 0) {
			 recordVideo(recordVideo);
			 return;
		 }
		 if (mrec != null && audioRec == 1 && videoRec == 0) {
			 startAudioRecording(recAudio);
			 return;
		 }
		 if(audioplayer!=null){
			 songPlaying=audioplayer.isPlaying();
			 
			 // The end position is saved for a later mixing step even when no recording runs.
			 recordingEndMilli = audioplayer.getCurrentPosition();
			 
			 if(audioplayer.isPlaying()!=null &&audioplayer.isPlaying())
				 audioplayer.pause();
		 }
		 
		 stopRecording();
		 showLanguageView();
	 }
	 
	 /**
	  * Resumes only a song that had started (position above 0) and was playing when the call came;
	  * a song that was paused by the user stays paused.
	  */
	 void resumeMusic(){
		 if(audioplayer!=null && audioplayer!=null){
			 Integer curpos=audioplayer.getMediaPlayerCurrentPosition();
			 if(curpos!=null && curpos>0)
				 if(songPlaying!=null && songPlaying)			 
					 audioplayer.resume();
		 }
	 }

	/**
	 * Builds hmPage and the fade arrays from the lyrics XML: each page gives fade timings and a
	 * Page whose words are keyed by start time. Any exception is printed and ends the parse,
	 * keeping the pages already stored.
	 */
	private void parseXml(final File f) {
		try {
			if (!f.exists()) {
				return;
			}
			  // Only the fade arrays are cleared here; hmPage is replaced in onCreate, and page
			  // entries are overwritten by index.
			  pageFadeInDelayed.clear();
			  pageFadeOutDelayed.clear();
			  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			  // external entities in the downloaded file are not resolved
			  try {
				  // External general and parameter entities are turned off so the parser does not
				  // fetch them; a parser that rejects either feature keeps its defaults and
				  // parsing goes on.
				  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  } catch (Exception ignored) {
			  }
			  DocumentBuilder db = dbf.newDocumentBuilder();
			  Document doc = db.parse(f);
			 
			  NodeList nodesPage = doc.getElementsByTagName("page");
			  for (int i=0; i<nodesPage.getLength(); i++) 
			  {
			      Element element = (Element)nodesPage.item(i);
			      // Each page needs all four fade elements; a missing one makes item(0) null and
			      // the resulting exception ends the parse at this page.
			      Long nodesfadeinstart = General.DateToLong(element.getElementsByTagName("fadeinstart").item(0).getTextContent());
			      Long nodesfadeinduration = General.DateToLong(element.getElementsByTagName("fadeinduration").item(0).getTextContent());
			      Long nodesfadeoutstart = General.DateToLong(element.getElementsByTagName("fadeoutstart").item(0).getTextContent());
			      Long nodesfadeoutduration = General.DateToLong(element.getElementsByTagName("fadeoutduration").item(0).getTextContent());
			      
			      FadeIn fi = new FadeIn();
			      fi.duration = nodesfadeinduration;
			      fi.delayed = nodesfadeinstart;
			      // Fade entries and pages share the 0-based page index i in document order, which
			      // the player relies on to match them.
			      pageFadeInDelayed.put(i, fi);
			      
			      FadeOut fo = new FadeOut();
			      fo.duration = nodesfadeoutduration;
			      fo.delayed  = nodesfadeoutstart;
			      pageFadeOutDelayed.put(i, fo);
		          
			      NodeList nodesLine = element.getElementsByTagName("line");
			      final int totalLineInPage = nodesLine.getLength();
			      // A page without line elements still gets fade timings but no Page entry in
			      // hmPage.
			      if (totalLineInPage > 0) 
			      {
			    	  String current_line = "";
			    	  Page p = new Page();
			    	  
			    	  for (int j=0; j<totalLineInPage; j++) 
		    		  {
		    			  Element elementLine = (Element)nodesLine.item(j);
		    			  String line_no = elementLine.getAttribute("id");
		    			  
		    			  NodeList nodesWord = elementLine.getElementsByTagName("word");
		    			  final int totalWordInPage = nodesWord.getLength();
		    			  
		    			  if (totalWordInPage > 0) 
		    			  {
		    				  // key holds the start of the most recent syllable that had one and
		    				  // carries across words, so the word space and the line break are
		    				  // appended to that syllable's text.
		    				  Long key = null;
		    				  for (int k=0; k<totalWordInPage; k++) 
		    				  {
		    					  Element elementWord = (Element)nodesWord.item(k);
		    					  NodeList nodesSyllabe = elementWord.getElementsByTagName("syllabe");
		    					  final int totalSyllabeInPage = nodesSyllabe.getLength();
		    					  if (totalSyllabeInPage > 0) 
		    					  {
		    						  for(int l=0;l<totalSyllabeInPage;l++) 
		    						  {
		    							  Word w = new Word();
		    							  
		    							  Element elementSyllabe = (Element)nodesSyllabe.item(l);
		    							  NodeList nodesStart = elementSyllabe.getElementsByTagName("start");
		    							  if (nodesStart.getLength() > 0 ) 
		    							  {
		    								  w.start = nodesStart.item(0).getTextContent();
		    								  w.lng_start = General.DateToLong(w.start);
		    							  }
		    							  
		    							  NodeList nodesEnd = elementSyllabe.getElementsByTagName("end");
		    							  if ( nodesEnd.getLength() > 0) 
		    							  {
		    								  w.end = nodesEnd.item(0).getTextContent();
		    								  w.lng_end = General.DateToLong(w.end);
		    							  }
		    							  
		    							  NodeList nodesText = elementSyllabe.getElementsByTagName("text");
		    							  if (nodesText.getLength() > 0) 
		    							  {
		    								  w.text = nodesText.item(0).getTextContent();
		    								  current_line += w.text;
		    							  }
		    							  
		    							  w.page_no = i;
		    							  // The line id attribute must be numeric; a missing or
		    							  // non-numeric id throws and ends the parse.
		    							  w.line_no = Integer.valueOf(line_no);
		    							  // A syllable without a start element is not stored as a
		    							  // Word, but its text has already been added to
		    							  // current_line.
		    							  if(w.start != null) 
		    							  {
		    								  key = w.lng_start;
			    							  p.hmWord.put(key,w);
		    							  }
		    						 }
		    						  
									  // Example: a line with words Hel+lo and world builds
									  // current_line as "Hello world <br>", and the stored
									  // syllables lo and world end up as "lo " and "world <br>".
									  current_line += " "; 
		    						  Word w  = p.hmWord.get(key);
		    						  w.text = w.text+" ";
		    						  p.hmWord.put(key, w);
		    					 }
		    				 }
		    				 current_line += "<br>"; 
		    				 Word w  = p.hmWord.get(key);
		    				 w.text = w.text+"<br>";
		    				 p.hmWord.put(key, w);
		    			 }
		    		 }
		    		 // current_line spans the whole page, so p.lines holds every line of the page
		    		 // joined by <br>.
		    		 p.lines = current_line;
		    		 p.page_no = i;
		    		 hmPage.put(i,p);
		    	 }
			 }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Needs a connection; with a front camera present the user picks a camera in a dialog,
	 * defaulting to the back camera, otherwise the back camera records directly.
	 */
	public void chooseCamera(final View view){
		
	if(General.isOnline(this)){
			if(isFrontCamera()){
		        final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		        dialog.setContentView(R.layout.camera_switch_dialog);
		   
		        dialog.setCancelable(true);
		        dialog.show();
		        
		        currentCameraId = 0;
		        IsFront = false;
		        final RadioButton radioBack,radioFront;
		        radioFront = (RadioButton)dialog.findViewById(R.id.radioFrontCam);
		        radioBack = (RadioButton)dialog.findViewById(R.id.radioBackCam);
		        
		        
		        radioBack.setOnTouchListener(new View.OnTouchListener() {
		        
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touch listeners keep the two radio buttons exclusive by hand and set the
						// camera id (0 back, 1 front) before OK starts the recording.
						if(!radioBack.isChecked()){
				   			radioBack.setChecked(true);
				   			radioFront.setChecked(false);
				   			currentCameraId=0;
				   			IsFront = false;
				   		}
						return false;
					}
		        });
		        
			   
				radioFront.setOnTouchListener(new View.OnTouchListener() {
				      
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(!radioFront.isChecked()){
				   			radioFront.setChecked(true);
				   			radioBack.setChecked(false);
				   			currentCameraId=1;
				   			IsFront = true;
				   		}
						return false;
					}
				});
			   
			   	final Button okButton=(Button)dialog.findViewById(R.id.dialogOk);
			   	okButton.setOnClickListener(new Button.OnClickListener() {
	     	 			
			   		@Override
			   		public void onClick(View v) {
			   			dialog.dismiss();
			   			// view is the button that opened the dialog, passed on to recordVideo.
			   			recordVideo(view);
			   		}
			   	});
			   
			   	Button cancelButton=((Button)dialog.findViewById(R.id.dialogCancel));
			   	cancelButton.setOnClickListener(new Button.OnClickListener() {

			   		@Override
			   		public void onClick(View v) {
			   			dialog.dismiss();
			   		}
			   });
		  }
		  else{
			  IsFront = false;
			  currentCameraId = 0;
		      recordVideo(view);
	  	  }
   	  }
   		else{
   			Util.DisplayConnectionErrorDialog(JargonBusterActivity.this);
   		}
	}
	
	private boolean isFrontCamera()
	{
		// Scans every camera and returns true if any of them faces the front.
		boolean success = false;
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    int cameraCount = Camera.getNumberOfCameras();
	    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) 
	    {
	        Camera.getCameraInfo( camIdx, cameraInfo );
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) 
	        {
	            success  = true;
	        }
	    }
	    
	    return success;
	}
	/**
	 * Toggles video recording: when idle it shows the preview and schedules startRecording, and
	 * while recording it stops, pauses the song and starts CreateVideoRecording.
	 */
	public void recordVideo(View v) {
		
		  if (videoRec == 0 && audioRec == 0)
		  {
			try {
				hideLanguageView();
				// startRecording runs 100 ms later through hStartRecording; videoRec is set to 1
				// at once, and startRecording sets it back to 0 if the recorder fails.
				hStartRecording.postDelayed(rStartRecording, 100);
				videoRec =1;
			} catch (Exception e) {
				HandleException.catchException(e, true);
				videoRec =0;
				mrec.release();
				recAudio.setEnabled(true);
	            recAudio.setBackgroundResource(R.drawable.button_blue_selector);
				showLanguageView();
			}
	    	
			
		}
		else if (mrec != null && videoRec==1 && audioRec ==0) 
		{		
		    // Playing state and end position are captured before the pause so the mix step can cut
		    // the matching span and postexecute can resume.
		    songPlaying=audioplayer.isPlaying();
		    recordingEndMilli = audioplayer.getCurrentPosition();
		    
		    if(audioplayer!=null && audioplayer.isPlaying()!=null &&audioplayer.isPlaying())
			 	audioplayer.pause();
		    stopRecording();
		    showLanguageView();
		    new CreateVideoRecording().execute();
		 }		 
		}
	
	/**
	 * Runs one fixed ffmpeg command that copies the audio track of a fixed file into the temp
	 * folder, with a finish listener that does nothing.
	 */
	public  void runcommand(View v) 
	{
		runFFMPEGCMD("ffmpeg -i /mnt/sdcard/sing2learn/media/recMon_Nov_18_14_31_47_IST_2013.mp4 -vn -acodec copy /mnt/sdcard/sing2learn/temp/novokal_cut.aac", "", new RunningFinishListner() {
			
			@Override
			public void finishRunning() {
			}
		});
	}
	
	private void runFFMPEGCMD(final String commandStr, final String msg, final RunningFinishListner r)
	{
		// The listener, command and dialog texts are set on the UI thread and the superclass runs
		// the transcoding; the next step of a chain must start from the listener, not after this
		// call returns.
		runOnUiThread( new Runnable() {
            public void run() 
            {
                   Log.i("command", commandStr);
                   setRunningFinishListner(r);
                   setCommand(commandStr);
                   setProgressDialogTitle(getString(R.string.processing_dialog));
                   setProgressDialogMessage(msg);
                   runTranscoing();
            }
       });
	}
	
	/** Copies the watermark image and reads width, height and bitrate of the given video */
	@SuppressLint("InlinedApi")
	private String[] watermarkProperties(String VideoMp4)
	{
		// Also sets tempVideoFLV and finalVideoAVI from the name: recX.mp4 gives temp_recX.flv and
		// final_recX.avi, and final_recX.mp4 gives temp_final_recX.flv and final_final_recX.avi.
		copyFromAssetToWorkingDir("ic_launcher.png");
		
		tempVideoFLV = "temp_"+VideoMp4.replace(".mp4", ".flv");
		finalVideoAVI = "final_"+VideoMp4.replace(".mp4", ".avi");
		
		MediaMetadataRetriever metaRetriever  = new MediaMetadataRetriever();
		metaRetriever.setDataSource(General.MediaPath + File.separator + VideoMp4);		
		
		String height, width, s;
		
		// Below API 14 these metadata keys are not read and fixed values are used instead: 480 by
		// 320 at bitrate 3810000.
		if(Build.VERSION.SDK_INT >= 14)
			height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		else
			height = "320";
		
		if(Build.VERSION.SDK_INT >= 14)
			width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		else
			width = "480";
		
		if(Build.VERSION.SDK_INT >= 14)
			s = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		else
			s = "3810000";
	        
		try {
			metaRetriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("ffmpeg4android", "Original:\t"+width+"x"+height+"|bitrate:\t"+s);
		
		return new String[] {width, height, s};
	}
	
	/**
	 * Copies an asset into MediaPath once; an existing file is kept as it is, and any failure is
	 * only printed.
	 */
	private void copyFromAssetToWorkingDir(String filename)
	{
		try {
			
	  		File destLic = new File(General.MediaPath, filename);
	  		if (!destLic.exists()) 
	  		{
				Log.i("ffmpeg4android", "Adding lic file at " + destLic.getAbsolutePath());
	            InputStream is = getApplication().getAssets().open(filename);
	            BufferedOutputStream o = null;
	            try
				{
					final int BUFFER_SIZE = 10000;
					byte[] buff = new byte[BUFFER_SIZE];
				    o = new BufferedOutputStream(new FileOutputStream(destLic), BUFFER_SIZE);
					int read = 0;
					// Copies in 10000-byte chunks until read returns -1; finally closes both
					// streams even if a write fails.
					while ((read = is.read(buff)) > -1) 
					{
					    o.write(buff, 0, read);
					}
	            } 
				finally 
				{
	                is.close();
	                if (o != null) 
	                	o.close();
	            }
            
	            Log.i("ffmpeg4android", "Copy " + destLic.getAbsolutePath() + " from assets to SDCARD finished succesfully");
	        }
	  		else 
	  			Log.i("ffmpeg4android", destLic.getAbsolutePath() + " already exists in SDCARD");
	  		
	      } catch (Exception e) 
	      {
	          e.printStackTrace();
	      }
	}
	
	private void showLanguageView()
	{
		// showLanguageView and hideLanguageView swap between lyrics layout and camera preview,
		// enabling Learn and Request Language only while no video preview shows.
		surfaceView.setVisibility(View.GONE);
		stopVideo.setVisibility(View.GONE);
		rlButtons.setVisibility(View.GONE);
		txtLyricsEnglish.setBackgroundResource(R.drawable.lyrics_bg);
		btnLearn.setEnabled(true);
		btnLearn.setBackgroundResource(R.drawable.button_green_selector);
		btnRequestLanguage.setEnabled(true);
		btnRequestLanguage.setBackgroundResource(R.drawable.button_black_selector);
	
	}
	private void hideLanguageView()
	{
		rlButtons.setVisibility(View.GONE);
		surfaceView.setVisibility(View.VISIBLE);
		stopVideo.setVisibility(View.VISIBLE);
		txtLyricsEnglish.setBackgroundResource(android.R.color.transparent);
		btnLearn.setEnabled(false);
		btnLearn.setBackgroundResource(R.drawable.btn_disable);
		btnRequestLanguage.setEnabled(false);
		btnRequestLanguage.setBackgroundResource(R.drawable.btn_disable);
		
	}
	private void setBackground()
	{
		// setBackground disables the mode buttons during an audio recording and resetBackground
		// restores them with their normal colours.
		btnLearn.setEnabled(false);
		withVocal.setEnabled(false);
		btnMemory.setEnabled(false);
		withVocal.setBackgroundResource(R.drawable.btn_disable);
	    btnMemory.setBackgroundResource(R.drawable.btn_disable);
		btnLearn.setBackgroundResource(R.drawable.btn_disable);
		btnRequestLanguage.setEnabled(false);
		btnRequestLanguage.setBackgroundResource(R.drawable.btn_disable);
	}
	
	private void resetBackground()
	{
		btnLearn.setEnabled(true);
		withVocal.setEnabled(true);
		btnMemory.setEnabled(true);
		withVocal.setBackgroundResource(R.drawable.button_purple_selector);
	    btnMemory.setBackgroundResource(R.drawable.button_green_selector);
		btnLearn.setBackgroundResource(R.drawable.button_green_selector);
		btnRequestLanguage.setEnabled(true);
		btnRequestLanguage.setBackgroundResource(R.drawable.button_black_selector);
	}
	
	/** start the recording for the audio and video */
	protected void startRecording() throws IOException {
		
		// The camera is opened only if none is held; stopRecording releases it and sets the field
		// to null.
		if(mCamera == null)
		{
			mCamera = Camera.open(currentCameraId);
		}
		
		// Supported preview sizes are sorted by width, widest first; videoWidth and videoHeight
		// only gate the block below and do not size the recording.
		List<Camera.Size> tmpList = mCamera.getParameters().getSupportedPreviewSizes();
		Collections.sort(tmpList, new Comparator<Camera.Size>() 
		{
			@Override
			public int compare(Camera.Size s1, Camera.Size s2) {
			
				return s2.width - s1.width;
			}

		});
		
		int videoWidth = tmpList.get(0).width;
		int videoHeight = tmpList.get(0).height;
		
		int recording_oriantation;
		
		// Without a positive size nothing is recorded, yet videoRec stays 1 as set by recordVideo.
		if(videoWidth > 0 && videoHeight > 0)
		{
			if(IsFront){
				recording_oriantation = getFrontVideoOrientation();
			}
			else{
				recording_oriantation = getBackVideoOrientation();
			}
	
			// The preview uses getOrientation while the file gets the front or back orientation
			// hint chosen above.
			mCamera.setDisplayOrientation(getOrientation());
			Date date = new Date();
			
			// The name is rec plus the current date text with spaces and colons replaced by
			// underscores, ending in .mp4.
			filename = "rec" + date.toString().replace(" ", "_").replace(":","_") + ".mp4";
			
			CamcorderProfile cpHigh;
			File dir = new File(General.MediaPath);
			if(!dir.exists()){
				dir.mkdirs();
			}
	
			// The camera must be unlocked before MediaRecorder can use it, and is locked again
			// when released.
			mCamera.unlock();
	
			mrec = new MediaRecorder();
			mrec.setPreviewDisplay(surfaceHolder.getSurface());
			mrec.setCamera(mCamera);
			mrec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mrec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mrec.setOrientationHint(recording_oriantation);
		
			CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_HIGH);
		   
			// CIF quality is tried first and LOW is used when getting the CIF profile throws; AAC
			// then replaces the profile's audio codec.
			try {
				cpHigh = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_CIF);
		
			} catch (Exception e) {
					e.printStackTrace();
					cpHigh = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_LOW);
			} 
	        cpHigh.audioCodec = MediaRecorder.AudioEncoder.AAC;
	        mrec.setProfile(cpHigh);
	        mrec.setOutputFile(General.MediaPath + File.separator + filename);
	        try {
	        	mrec.prepare();
	        	mrec.start();
	        	// The player position at the moment recording starts becomes the start of the span
	        	// cut from the track without vocals.
	        	recordingStartMilli = audioplayer.getCurrentPosition();
			} catch (Exception e) {
				// On prepare or start failure recorder and camera are released and the flags and
				// layout return to idle, so a new attempt can open the camera again.
				e.printStackTrace();
				Toast.makeText(JargonBusterActivity.this,  getString(R.string.camera_initialization_failed), Toast.LENGTH_SHORT).show();
				mrec.release();
				mrec = null;
				mCamera.lock();
				mCamera.release();
				mCamera = null;
				videoRec = 0;
				showLanguageView();
			}
	        
		}
	    
	}
	
	public int getOrientation() {
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int i;

		// Example: display rotation 0 gives 90, 90 gives 0, 180 gives 270 and 270 gives 180
		// degrees.
		switch (rotation) {
			case Surface.ROTATION_90: i = 0; break;
			case Surface.ROTATION_270: i = 180; break;
			case Surface.ROTATION_180: i =  270; break;
			case Surface.ROTATION_0:
			default:
					i = 90; break;
		}

		return i;
	}
	
	@SuppressWarnings("deprecation")
	public int getFrontVideoOrientation() {
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int i;

		// Front table: rotation 0 gives 270 and 180 gives 90, mirrored against the back table; 90
		// and 270 match it.
		switch (rotation) {
			case Surface.ROTATION_90: i = 0; break;
			case Surface.ROTATION_270: i = 180; break;
			case Surface.ROTATION_180: i =  90; break;
			case Surface.ROTATION_0:
			default:
					i = 270; break;
		}

		return i;
	}
	
	@SuppressWarnings("deprecation")
	public int getBackVideoOrientation() {
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int i;

		// Back table, the same values as getOrientation.
		switch (rotation) {
			case Surface.ROTATION_90: i = 0; break;
			case Surface.ROTATION_270: i = 180; break;
			case Surface.ROTATION_180: i =  270; break;
			case Surface.ROTATION_0:
			default:
					i = 90; break;
		}

		return i;
	}

	/** used to stop the recording */
	protected void stopRecording()
	{
		// Can be called any number of times: it stops and releases whatever recorder or camera is
		// held and sets both to null; exceptions are only printed.
		try {
			if(mrec != null)
			{
				mrec.stop();
				
				mrec.release();
				mrec= null;
			}
			
			if (mCamera != null) 
			{
				mCamera.stopPreview();
				mCamera.lock();
				mCamera.release();
				mCamera= null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}


	@Override
	public void surfaceCreated(SurfaceHolder arg0) {

	}


	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {

	}

	/**
	 * Toggles audio-only recording and needs a connection; when idle it starts MediaRecorder, and
	 * while recording it pauses the song, stops and runs CreateAudioRecording.
	 */
	public void startAudioRecording(View v) 
	{
		if(General.isOnline(this)){
			try{
				if (audioRec == 0 && videoRec ==0) 
				{
					((Button) v).setText(getResources().getString(R.string.stop));
					recordVideo.setEnabled(false);
					recordVideo.setBackgroundResource(R.drawable.btn_disable);
					
					setBackground();
	
					// External storage must be mounted, otherwise an IOException reaches the catch
					// below and the buttons are reset.
					String state = Environment.getExternalStorageState();
					if(!state.equals(Environment.MEDIA_MOUNTED))  
					{
						throw new IOException("SD Card is not mounted.  It is " + state + ".");
					}
	              
					
					Date date = new Date();
					// MediaRecorder needs this order: source, then output format, then encoder,
					// and the file plus rate settings before prepare.
					mrec = new MediaRecorder();
					mrec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
					mrec.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					
					
					// The name is Audiorec plus the date text with spaces and colons replaced,
					// ending in .aac; CreateAudioRecording reads it from filename.
					filename = "Audiorec" + date.toString().replace(" ", "_").replace(":","_") + ".aac";
					String path = General.MediaPath + File.separator + filename;
	
					// make sure the directory we plan to store the recording in exists
					File directory = new File(path).getParentFile();
					if (!directory.exists() && !directory.mkdirs()) {
						throw new IOException("Path to file could not be created.");
					}
					
					// AAC at 128 kbit/s, two channels, 44100 Hz.
					mrec.setAudioEncodingBitRate(128000);
				    mrec.setAudioChannels(2);
					mrec.setAudioSamplingRate(44100);
					mrec.setOutputFile(path);
					mrec.prepare();
					mrec.start();
					audioRec=1;
						
					// Start position for cutting the backing track, read after recording has
					// begun.
					recordingStartMilli = audioplayer.getCurrentPosition();
				} 
				else if (audioRec == 1 && videoRec ==0) 
				{
					// songPlaying is read before the pause so postExecute can resume playback
					// afterwards.
					songPlaying=audioplayer.isPlaying();
					if(audioplayer!=null && audioplayer.isPlaying()!=null && audioplayer.isPlaying())
					 	audioplayer.pause();
					recordingEndMilli = audioplayer.getCurrentPosition();
					((Button) v).setText(getResources().getString(R.string.record_audio));
					recordVideo.setEnabled(true);
					recordVideo.setBackgroundResource(R.drawable.button_black_selector);
					resetBackground();
					stopRecording();
					new CreateAudioRecording().execute();
				}
			}catch(Exception e){
				HandleException.catchException(e, true);
				videoRec =0;
				stopRecording();
				recordVideo.setEnabled(true);
				recordVideo.setBackgroundResource(R.drawable.button_black_selector);
				resetBackground();
			}
		}else{
			Util.DisplayConnectionErrorDialog(this);
		}
	}
	
	/**
	 * Reads a whole WAV file into memory with musicg and encodes it to AAC at output; failures are
	 * only printed.
	 */
	public void wav_to_aac(String input, String output)
	{
		try {
			AACEncoder encoder = new AACEncoder();
			InputStream fi = new FileInputStream(input);
			Wave w = new Wave(fi);
			WaveHeader wh = w.getWaveHeader();
			byte[] buffer = w.getBytes();
			fi.close();
			// Bits per sample, channel count and sample rate come from the WAV header.
			encoder.init(wh.getBitsPerSample(), wh.getChannels(), wh.getSampleRate(), 16, output);
			encoder.encode(buffer);
			encoder.uninit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a finished camera recording into a watermarked, rotated AVI and uploads it; in mix
	 * mode the song without vocals is first cut and mixed into its audio. The ffmpeg steps run one
	 * after another from finish callbacks, after doInBackground has already returned.
	 */
	private class CreateVideoRecording extends AsyncTask<Void, Integer, Void>
	{
		private ProgressDialog progressD;
		private boolean error = false;
		@Override
		protected void onPreExecute() {
			TestFlight.log("song detail video recording pre exe");
			progressD = new ProgressDialog(JargonBusterActivity.this);
			progressD.setCancelable(false);
			progressD.setMessage(getString(R.string.creating_recording_dialog));
			progressD.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressD.setProgress(values[0]);
		}

		@SuppressLint("InlinedApi")
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Mix mode is chosen by the headset state seen when the recording is processed; the
			// download happens once per activity instance.
			if(is_mix_recording)
			{
				TestFlight.log("song detail video recording type mixes");
				if (!is_novokal_loaded) 
					getMixingSong(General.ServerUploadDirPath+ getIntent().getStringExtra("songWithoutVioce"), General.NoVocalAudioFileName);
				try {
					publishProgress(60);
					MixVideoRecording();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressD.dismiss();
						}
					});
					e.printStackTrace();
				}
			}
			else
			{
				// Without mixing the recorded mp4 is only watermarked, rotated and uploaded.
				publishProgress(80);
				videoRec =0;
				
				File file = new File(General.MediaPath + File.separator + filename);
				if(!file.exists()){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(JargonBusterActivity.this, getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
						}
					});
				}else{				  
					
					// Reads size and bitrate of the recording so the watermark step keeps them,
					// and sets the temp and final file names.
					final String[] video_params = watermarkProperties(filename);
					
					// Watermark on the top right corner, written to the temporary flv
					final String composecmd = "ffmpeg -y -i " + General.MediaPath + File.separator + filename +
	        				" -i " +General.MediaPath + File.separator + "ic_launcher.png -filter_complex overlay=main_w-overlay_w-10:10 -s "+video_params[0]+"x"+video_params[1]+" -b " + video_params[2] + " -ab 160k -ar 44100 " +
	        				General.MediaPath + File.separator + tempVideoFLV;
					
					// Watermark step: the launcher icon is overlaid 10 px from the top right
					// corner into the temporary FLV at the original size and bitrate, audio at 160
					// kbit/s and 44100 Hz; the source mp4 is deleted once it finishes.
					runFFMPEGCMD(composecmd, "Creating Video Step 4/3",new RunningFinishListner() {
						
						@Override
						public void finishRunning() 
						{
							//Delete the temporary file
		  	    			Log.d("ffmpeg4android", tempVideoFLV + " created succesfully");
							
		  	    			File f = new File(General.MediaPath + File.separator+ filename);
							if(f.exists()){
								f.delete();
							}
							
		  	    			publishProgress(90);
		  					// Rotate step: back camera turns by PI/2, front by PI+PI/2, and
		  					// ow=ih:oh=iw swaps width and height so a 640x480 input becomes
		  					// 480x640.
		  					final String composecmd = "ffmpeg -i " + General.MediaPath + File.separator + tempVideoFLV+
		  	        				" -vf rotate='" + (IsFront ? "PI+PI/2" : "PI/2") + ":ow=ih:oh=iw' -b " + video_params[2] + " -ab 160k -ar 44100 " +
		  	        				General.MediaPath + File.separator + finalVideoAVI;
		  					
		  					runFFMPEGCMD(composecmd, "Creating Video Step 5/3", new RunningFinishListner() {
								
								@Override
								public void finishRunning() 
								{
									//Delete the temporary file
					  	    			Log.d("ffmpeg4android", finalVideoAVI + " created succesfully");
										
					  	    			File f2 = new File(General.MediaPath + File.separator+ tempVideoFLV);
					  	    			
					  	    			if(f2.exists()){
					  	    				@SuppressWarnings("unused")
											boolean res = f2.delete();
										}
									
									publishProgress(100);
									progressD.dismiss();
									
									// Online, the AVI is uploaded on a new thread with type "1"
									// for video; offline the file at filename is deleted and an
									// error is shown.
									if(General.isOnline(JargonBusterActivity.this)){
										TestFlight.log("song detail video recording type normal");
										 runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													progressD.dismiss();
													uploadDialog = new ProgressDialog(JargonBusterActivity.this);
													uploadDialog.setCancelable(false);
													uploadDialog.setMessage(getString(R.string.uploading_dialog));
													uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
													uploadDialog.setProgress(0);
													uploadDialog.setMax(100);
													uploadDialog.show();
												}
											});
										 
										 TestFlight.log("song detail video recording uploading video");
										 
										 Thread thread = new Thread(new Runnable() {
											
											@Override
											public void run() {
												 try {
														// Upload progress callbacks arrive off the UI thread
														// and are posted to it to move the dialog.
														ParsedResponse p = Soap.apiUploadSong(JargonBusterActivity.this, prefs.getInt(General.PREFS_id, -1), songId, songname, artist, "1", General.MediaPath + File.separator + finalVideoAVI , new FileUploadListener() {
															
															@Override
															public void onFileUploadFinish() {
															}
															
															@Override
															public void onFileUpload(final int progress) {
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		uploadDialog.setProgress(progress);
																	}
																});
															}

															@Override
															public void onError(final String message) {
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		uploadDialog.dismiss();
																		if(message != null && !message.equals("")){
																			Toast.makeText(JargonBusterActivity.this, message, Toast.LENGTH_LONG).show();
																		}
																		postexecute();
																	}
																});
															}
														});
														// On success the server id in p.o is stored with the
														// local Recording row so both refer to the same
														// upload.
														if(!p.error)
														{
															Recording r = new Recording();
													        r.createdDate = ""+System.currentTimeMillis();
													        r.filePath = finalVideoAVI;
													        r.songTitle = songname;
													        r.songArtist = artist;
													        r.isVideo = 1;
													        r.id=(Integer) p.o;
													        recordingHandler.addData(r);
													        TestFlight.log("song detail video recording saved to local DB");
													        TestFlight.log("song detail video recording uploading video response : ");
													        
													        runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	postexecute();
																}
															});
														}
														else
														{
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
																	postexecute();
																}
															});
														}
												
											} catch (ClientProtocolException e) {
												e.printStackTrace();
												ByteArrayOutputStream baos=new ByteArrayOutputStream();
												PrintStream stream=new PrintStream(baos);
												e.printStackTrace(stream);
												stream.flush();
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
														postexecute();
													}
												});
												TestFlight.log("song detail video recording ClientProtocolException : "+new String (baos.toByteArray()));
											} catch (Exception e) {
												e.printStackTrace();
												ByteArrayOutputStream baos=new ByteArrayOutputStream();
												PrintStream stream=new PrintStream(baos);
												e.printStackTrace(stream);
												stream.flush();
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
														postexecute();
													}
												});
												TestFlight.log("song detail video recording IOException : "+new String(baos.toByteArray()));
											}
											}
										});
										 thread.start();
									}else{
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												progressD.dismiss();
												File f=new File(General.MediaPath + File.separator + filename);
												f.delete();
												Toast.makeText(JargonBusterActivity.this, getString(R.string.error_create_recording) +"\n" +
														getString(R.string.error_no_internet_connection_message), Toast.LENGTH_SHORT).show();
												postexecute();
											}
										});
									}
								}
							});
						}
					});
				}
			}
			return null;
		}
		
		/**
		 * Closes every dialog this task or the screen may have open and resumes the song if it had
		 * started and was playing when the recording stopped.
		 */
		private void postexecute() 
		{
			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setMessage(getString(R.string.loading_dialog));
				progressDialog.dismiss();
			}
			
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			
			if (error) {
				new AlertDialog.Builder(JargonBusterActivity.this)
						.setMessage(getResources().getString(R.string.error_recording))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(songPlaying!=null && songPlaying && audioplayer!=null){
					    			audioplayer.resume();
					    		}
							}
						});
			} else {
				if(audioplayer!=null){
					Integer curpos=audioplayer.getMediaPlayerCurrentPosition();
	    			if(curpos!=null && curpos>0)
	    				if(songPlaying!=null && songPlaying)
	    					audioplayer.resume();
	    		}
			}
		}
		
		/**
		 * Downloads the track without vocals into TempImagePath, replacing any old file; a null
		 * name falls back to the current time in milliseconds.
		 */
		private void getMixingSong(String... params) {
			try {
				File dir = new File(General.TempImagePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Progress starts at 5 and rises 0.07 per read, published only up to 60: after
				// about 786 reads it stops rising, so with full 25 KB reads that is at most about
				// 19 MB.
				final int THRESHOLD = 60;
				final float INCREAMENT = (float) 0.07;
				final URL ulrn = new URL(params[0]);
				HttpURLConnection con = (HttpURLConnection) ulrn
						.openConnection();
				final InputStream is = con.getInputStream();
				final byte[] bytes = new byte[25 * 1024];
				String fileName;
				if (params[1] == null) {
					fileName = String.valueOf(System.currentTimeMillis());
				} else {
					fileName = params[1];
				}

				OutputStream fOut = null;
				try {
					File file = new File(General.TempImagePath, fileName);
					if (file.exists()) {
						@SuppressWarnings("unused")
						boolean res = file.delete();
					}
					fOut = new FileOutputStream(file);
					int read;
					float progress = 5;
					while ((read = is.read(bytes)) != -1) {
						fOut.write(bytes, 0, read);
						progress = (float) (progress + INCREAMENT);
						// download progress is reported up to 60%
						if (progress <= THRESHOLD)
							publishProgress(Math.round(progress));
					}
					is.close();
					fOut.flush();
					fOut.close();
					// Set only after the stream was fully copied and closed, so a failed download
					// is tried again next time.
					is_novokal_loaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fOut != null)
							fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					con.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Mixes the song without vocals into a video recording and then runs the same watermark,
		 * rotate and upload steps as the plain path. Each ffmpeg step starts from the previous
		 * step's finish callback.
		 */
		private void MixVideoRecording() throws JavaLayerException, IOException, InterruptedException
		{
			File fchk = new File(General.MediaPath+File.separator+ filename);
			
	  	    if(!fchk.exists()){
	  	    	videoRec=0;
	  	  	    runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(JargonBusterActivity.this, getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
					}
				});
	  	  	
	  	    }else{
		  			// With a sync delay of 0 the shift below changes nothing; the start is only
		  			// clamped to 0.
		  			int delayMilliForSync = 0;
		  			String cut_base_mp3=General.TempImagePath+File.separator+"novokal_cut.mp3";
		  			
		  			//Delay it if not perfect
		  			if(recordingStartMilli - delayMilliForSync >= 0){
		  				recordingStartMilli -= delayMilliForSync;
		  				recordingEndMilli -= delayMilliForSync;
		  			}
		  			
		  			if(recordingStartMilli < 0)
		  				recordingStartMilli = 0;
		  			
		  			// cut the part of the song without vocals that was played while recording
		  			Mp3Fenge helper = new Mp3Fenge(new File(General.NoVocalAudio));
		  			// The span the user recorded over, from recordingStartMilli to
		  			// recordingEndMilli, is cut out of the track without vocals into
		  			// novokal_cut.mp3.
		  			helper.generateNewMp3ByTime(new File(cut_base_mp3), (int)recordingStartMilli, (int)recordingEndMilli);
					
					publishProgress(70);
					final String NoVocalCutAAC=General.TempImagePath+ File.separator+ "novokal_cut.aac";
					
					File f=new File(NoVocalCutAAC);
		 	    	if(f.exists())
		 	    		f.delete();
		 	    	
		 	    	final String base_aac=General.TempImagePath+File.separator+ "base.aac";
		 	    	File f1=new File(base_aac);
		 	    	if(f1.exists())
		 	    		f1.delete();
		 	    	
		 	    	Thread.sleep(500);
		  			// Step 1 converts the cut MP3 to AAC at 128 kbit/s and 48000 Hz in base.aac.
		  			runFFMPEGCMD("ffmpeg -i " + cut_base_mp3 + " -c:a aac -strict experimental -ab 128k -ar 48000 " + base_aac, "Creating Video Step 1/3", new RunningFinishListner() {
		  				
		  				@Override
		  				public void finishRunning() 
		  				{
		  					try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
		  					
		  					publishProgress(75);
		  					// Step 2 copies the recorded video's own audio track, the voice, into
		  					// novokal_cut.aac despite the file name.
		  					runFFMPEGCMD("ffmpeg -i " + General.MediaPath + File.separator + filename + " -vn -acodec copy " + NoVocalCutAAC, 
		  							"Creating Video Step 1/3",new RunningFinishListner() 
		  					{
								@Override
								public void finishRunning() {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									publishProgress(80);
									
									final String MixedAAC=General.TempImagePath+File.separator+"mixed.aac";
									
									File f=new File(MixedAAC);
						 	    	if(f.exists())
						 	    		f.delete();
						 	    	
						 	    	// Step 3 mixes voice and backing with duration=shortest, so a
						 	    	// 30 s voice with a 29.7 s backing gives 29.7 s of mixed.aac.
						 	    	final String mixaudiocmd = "ffmpeg -i " + NoVocalCutAAC + " -i " + base_aac + 
				  							" -filter_complex amix=inputs=2:duration=shortest -strict experimental -ab 128k -ar 48000 " + MixedAAC;
						 	    	
									runFFMPEGCMD(mixaudiocmd, "Creating Video Step 2/3",new RunningFinishListner() {
										
										@Override
										public void finishRunning() {
											try {
												Thread.sleep(500);
											} catch (InterruptedException e1) {
												e1.printStackTrace();
											}
											publishProgress(88);
											
											final String VideoMp4=General.MediaPath + File.separator+ "final_" + filename;
											File f=new File(VideoMp4);
								 	    	if(f.exists())
								 	    		f.delete();
								 	    	
											// Step 4 copies the first stream of the recording (the
											// video) and the mixed audio into final_ plus the file
											// name; aac_adtstoasc converts the ADTS audio for the
											// mp4 container.
											final String finalVideoRecordingCMD = "ffmpeg -i " + General.MediaPath + File.separator+ filename + 
													" -i " + MixedAAC + " -c copy -map 0:0 -map 1:0 -bsf:a aac_adtstoasc " + VideoMp4;
								 	    	
											runFFMPEGCMD(finalVideoRecordingCMD, "Creating Video Step 3/3",new RunningFinishListner() {
												
												@Override
												public void finishRunning() 
												{
													try {
														Thread.sleep(500);
													} catch (InterruptedException e1) {
														e1.printStackTrace();
													}
													publishProgress(90);
													
													final File file = new File(General.MediaPath + File.separator+ filename);
											    	if(file.exists()){
											    		@SuppressWarnings("unused")
														boolean res = file.delete();
											    	}
											    	
											    	final String newfilename = "final_" + filename;
											    	
													final String[] video_params = watermarkProperties(newfilename);
					        								        	
													// The watermark here sits 10 px from the bottom left
													// corner, unlike the top right in the plain path.
													final String composecmd = "ffmpeg -y -i " + General.MediaPath + File.separator + newfilename +
					        				" -i " +General.MediaPath + File.separator + "ic_launcher.png -filter_complex overlay=10:main_h-overlay_h-10 -s "+video_params[0]+"x"+video_params[1]+" -b " + video_params[2] + " -ab 160k -ar 44100 " +
					        				General.MediaPath + File.separator + tempVideoFLV;
													
													runFFMPEGCMD(composecmd, "Creating Video Step 4/3",new RunningFinishListner() {
														
														@Override
														public void finishRunning() {
															
															Log.d("ffmpeg4android", tempVideoFLV + " created succesfully");
															
								  	    			File f = new File(General.MediaPath + File.separator+ newfilename);
													if(f.exists()){
														@SuppressWarnings("unused")
														boolean res = f.delete();
													}
								  	    			
								  	    			publishProgress(95);
													final String composecmd = "ffmpeg -i " + General.MediaPath + File.separator+ tempVideoFLV+
								  	        				" -vf rotate='" + (IsFront ? "PI+PI/2" : "PI/2") + ":ow=ih:oh=iw' -b " + video_params[2] + " -ab 160k -ar 44100 " +
								  	        				General.MediaPath + File.separator + finalVideoAVI;
								  					
								  					runFFMPEGCMD(composecmd, "Creating Video Step 5/3", new RunningFinishListner() {
														
														@Override
														public void finishRunning() 
														{
															Log.d("ffmpeg4android", finalVideoAVI + " created succesfully");
																
											  	    		File f = new File(General.MediaPath + File.separator+ tempVideoFLV);
											  	    		if(f.exists()){
															  @SuppressWarnings("unused")
															  boolean res1 = f.delete();
														}
														
														publishProgress(100);
														
														// Online, the AVI uploads on a new thread and the
														// recording's file is deleted afterwards; offline a
														// success toast is shown and the AVI stays local
														// without a Recording row.
														if(General.isOnline(JargonBusterActivity.this)){
							
															 runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		progressD.dismiss();
																		uploadDialog = new ProgressDialog(JargonBusterActivity.this);
																		uploadDialog.setCancelable(false);
																		uploadDialog.setMessage(getString(R.string.uploading_dialog));
																		uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
																		uploadDialog.setProgress(0);
																		uploadDialog.setMax(100);
																		uploadDialog.show();
																	}
																});
															 
															 Thread thread = new Thread(new Runnable() {
																
																@Override
																public void run() {
																	try {
																			ParsedResponse p = Soap.apiUploadSong(JargonBusterActivity.this, prefs.getInt(General.PREFS_id, -1), songId, songname, artist, "1", General.MediaPath + File.separator + finalVideoAVI, new FileUploadListener() {
																					
																					
																					@Override
																					public void onFileUploadFinish() {
																						
																						
																					}
																					
																					@Override
																					public void onFileUpload(final int progress) {
																						runOnUiThread(new Runnable() {
																							
																							@Override
																							public void run() {
																								uploadDialog.setProgress(progress);
																							}
																						});
																					}


																					@Override
																					public void onError(
																							final String message) {
																						uploadDialog.dismiss();
																						runOnUiThread(new Runnable() {
																							
																							@Override
																							public void run() {
																								if(message != null && !message.equals("")){
																									Toast.makeText(JargonBusterActivity.this, message, Toast.LENGTH_LONG).show();
																								}
																								postexecute();
																							}
																						});
																					}
																				});
															
															if(!p.error)
															{
														        videoRec=0;
														        Recording r = new Recording();
														        r.createdDate = ""+System.currentTimeMillis();
														        r.filePath = finalVideoAVI;
														        r.songTitle = songname;
														        r.songArtist = artist;
														        r.isVideo = 1;
														        r.id=(Integer) p.o;
														        recordingHandler.addData(r);
														        TestFlight.log("song detail video recording saved to local DB");
														        TestFlight.log("song detail video recording uploading video response : ");
														        
														        runOnUiThread(new Runnable() {
																			
																			@Override
																			public void run() {
																				postexecute();
																			}
																		});
															}
															else
															{
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
																		postexecute();
																	}
																});
															}
													
														} catch (ClientProtocolException e) {
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
																	postexecute();
																}
															});
															e.printStackTrace();
														} catch (Exception e) {
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
																	postexecute();
																}
															});
															e.printStackTrace();
														}
														
											
														File f = new File(General.MediaPath + File.separator+ filename);
														if(f.exists()){
															@SuppressWarnings("unused")
				  	    									   boolean res = f.delete();  
				  	    								}
													   }
												   });
															 thread.start();
												}else{
													 runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																progressD.dismiss();
																Toast.makeText(JargonBusterActivity.this, getString(R.string.success_create_recording), Toast.LENGTH_SHORT).show();
																postexecute();
															}
														});
												}
														
													}
												});
														}
													});
												}
											});
										}
									});
								}
							});
		  				}
		  			});
	  	    }
		}
	}

	
	/**
	 * Handles a finished audio recording: in mix mode the song without vocals is cut and mixed
	 * into it, otherwise the raw AAC file is uploaded; either way a Recording row is stored after
	 * a successful upload.
	 */
	private class CreateAudioRecording extends AsyncTask<Void, Integer, Void>
	{
		private ProgressDialog progressD;
		private boolean error = false;
		@Override
		protected void onPreExecute() {
			progressD = new ProgressDialog(JargonBusterActivity.this);
			progressD.setMessage(getString(R.string.creating_recording_dialog));
			progressD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressD.setProgress(5);
			progressD.setMax(100);
			progressD.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressD.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			// audioRec is reset only after mixing has been scheduled, so no new recording can
			// start meanwhile.
			if(is_mix_recording)
			{
				if (!is_novokal_loaded) 
				{
					getMixingSong(General.ServerUploadDirPath+ getIntent().getStringExtra("songWithoutVioce"), General.NoVocalAudioFileName);
					publishProgress(60);
				}
				try {
					mixSoundUsingFFMPEG();
				} catch (Exception e) {
					e.printStackTrace();
				}
				audioRec=0;
			}
			else
			{
				// The plain path jumps to 100 at once because no conversion runs before the
				// upload.
				publishProgress(100);
				audioRec=0;
				
				File file = new File(General.MediaPath + File.separator + filename);
				if(!file.exists())
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(JargonBusterActivity.this, getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					if(General.isOnline(JargonBusterActivity.this))
					{
								try 
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											progressD.dismiss();
											uploadDialog = new ProgressDialog(JargonBusterActivity.this);
											uploadDialog.setCancelable(false);
											uploadDialog.setMessage(getString(R.string.uploading_dialog));
											uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											uploadDialog.setProgress(0);
											uploadDialog.setMax(100);
											uploadDialog.show();
										}
									});
									// Uploads with type "0" for audio; this runs on the task's
									// background thread, so UI changes are posted with
									// runOnUiThread.
									ParsedResponse p = Soap.apiUploadSong(JargonBusterActivity.this, prefs.getInt(General.PREFS_id, -1), songId, songname, artist, "0", General.MediaPath + File.separator + filename, new FileUploadListener() {
											
											@Override
											public void onFileUploadFinish() {
												
											}
											
											@Override
											public void onFileUpload(final int progress) {
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														uploadDialog.setProgress(progress);
													}
												});	
											}

											@Override
											public void onError(final String message) {
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														uploadDialog.dismiss();
														if(message != null && !message.equals("")){
															Toast.makeText(JargonBusterActivity.this, message, Toast.LENGTH_LONG).show();
														}
														postExecute();
													}
												});
												
												
											}
										});
									
									
							        if(!p.error)
							        {
										   Recording r = new Recording();
								           r.createdDate = ""+System.currentTimeMillis();
								           r.filePath = filename;
								           r.songTitle = songname;
								           r.songArtist = artist;
								           r.isVideo = 0;
								           r.id=(Integer) p.o;
								           recordingHandler.addData(r);
								           TestFlight.log("song detail video recording saved to local DB");
								           TestFlight.log("song detail video recording uploading video response : " );
								          
								           runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													postExecute();
												}
											});
										   
							        }
							        else
									{
										runOnUiThread(new Runnable() {
													
											@Override
											public void run() {
												Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
												postExecute();
											}
										});
									}
							   
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
										postExecute();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
										postExecute();
									}
								});
							}
					}
					else
					{
						 runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressD.dismiss();
									File f = new File(General.MediaPath + File.separator + filename);
									f.delete();
									
									Toast.makeText(JargonBusterActivity.this, getString(R.string.error_create_recording) +
																		"\n" + getString(R.string.error_no_internet_connection_message) , Toast.LENGTH_SHORT).show();
									postExecute();
								}
							});
					}
				}
			}
			return null;
		}
		
		/**
		 * Unlike the video version, this resumes whenever songPlaying is true, without checking
		 * that the player position is above 0.
		 */
		private void postExecute() 
		{
			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			
			if (error) {
				new AlertDialog.Builder(JargonBusterActivity.this)
						.setMessage(getResources().getString(R.string.error_recording))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(songPlaying!=null && songPlaying && audioplayer!=null){
					    			audioplayer.resume();
					    		}
							}
						});
			} else {
				if(songPlaying!=null && songPlaying && audioplayer!=null){
	    			audioplayer.resume();
	    		}
			}
		}
		
		/**
		 * Shifts the recorded span, cuts the song without vocals to it, mixes it with the voice
		 * into an MP3 with ffmpeg and uploads that file.
		 */
		private void mixSoundUsingFFMPEG()  throws IOException, IllegalArgumentException, JavaLayerException
		{
			File fchk = new File(General.MediaPath+File.separator+ filename);
	  	    if(!fchk.exists())
			{
	  	    	audioRec=0;
	  	    	runOnUiThread(new Runnable() {
	  	  			
	  	  			@Override
	  	  			public void run() {
	  	  				Toast.makeText(JargonBusterActivity.this, getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
	  	  			}
	  	  		});
	  	    }
	  	    else
	  	    {
	  	    	// The span moves 300 ms earlier when the start allows it: start 5000 and end 35000
	  	    	// become 4700 and 34700, while a start of 200 keeps both values.
	  	    	int delayMilliForSync = 300;
	  	    	String cut_base_mp3=General.TempImagePath+File.separator + "novokal_cut.mp3";
	  	    	// final_rec swaps .aac for .mp3: Audiorec_x.aac becomes final_Audiorec_x.mp3 in
	  	    	// MediaPath.
	  	    	final String final_rec = General.MediaPath + File.separator + "final_"+ filename.replace(".aac", ".mp3");
	  	    	final String normal_rec = General.MediaPath + File.separator + filename;
	  	    	
		  			//Delay it if not perfect
		  			if(recordingStartMilli - delayMilliForSync >= 0){
		  				recordingStartMilli -= delayMilliForSync;
		  				recordingEndMilli -= delayMilliForSync;
		  			}
		  			
		  			if(recordingStartMilli < 0)
		  				recordingStartMilli = 0;
	  	    	
		  			Mp3Fenge helper = new Mp3Fenge(new File(General.NoVocalAudio));
				
		  			helper.generateNewMp3ByTime(new File(cut_base_mp3), (int)recordingStartMilli, (int)recordingEndMilli);
		  			
		  			try {
		  				Thread.sleep(1500);
		  			} catch (InterruptedException e1) {
		  				e1.printStackTrace();
		  			}
		  			
	  	    	publishProgress(80);
	  	    	
	  			// amix with duration=shortest ends at the shorter input, and the output format
	  			// follows the .mp3 name.
	  			final String composecmd = "ffmpeg -i " + normal_rec + " -i " + cut_base_mp3 + 
	  					" -filter_complex amix=inputs=2:duration=shortest " + final_rec;
	  			
	  			runFFMPEGCMD(composecmd, "Creating recording", new RunningFinishListner() {
					
	  				@Override
	  				public void finishRunning() 
	  				{
	  					try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
	  					
	  					new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								File file_normal_rec = new File(normal_rec);
								if(file_normal_rec.exists())
									file_normal_rec.delete();
								
								// filename is switched to the mixed MP3 before uploading, so the
								// upload and the Recording row use the new name.
								filename = "final_"+ filename.replace(".aac", ".mp3");
				  	    	publishProgress(100);
				  	    	
				  	    	if(General.isOnline(JargonBusterActivity.this)){
				  	    		
				  	    		
				  	    		
				  	    		runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										progressD.dismiss();
										uploadDialog = new ProgressDialog(JargonBusterActivity.this);
										uploadDialog.setMessage(getString(R.string.uploading_dialog));
										uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										uploadDialog.setProgress(0);
										uploadDialog.setMax(100);
										uploadDialog.show();
									}
								});
				  	    		
				  	    		
				  	    		try 
				  	    		{
			                   	    		ParsedResponse p = Soap.apiUploadSong(JargonBusterActivity.this, prefs.getInt(General.PREFS_id, -1), songId, songname, artist, "0", General.MediaPath + File.separator + filename, new FileUploadListener() {
			                   	    				@Override
			                   	    				public void onFileUploadFinish() {
			                   	    					
			                   	    					
			                   	    				}
			                   	    				
			                   	    				@Override
			                   	    				public void onFileUpload(final int progress) {
			                   	    					runOnUiThread(new Runnable() {
			                   								
			                   								@Override
			                   								public void run() {
			                   									uploadDialog.setProgress(progress);
			                   								}
			                   							});
			                   	    					
			                   	    				}

			                   	    				@Override
			                   	    				public void onError(final String message) {
			                   	    					runOnUiThread(new Runnable() {
			                   							
			                   							@Override
			                   							public void run() {
			                   								uploadDialog.dismiss();
			                   								if(message != null && !message.equals(""))
			                   									Toast.makeText(JargonBusterActivity.this, message, Toast.LENGTH_LONG).show();
			                   								postExecute();
			                   							}
			                   						});
			                   	    				}
			                   	    			});
	                   	    		
									
	                   	    		if(!p.error)
	                   	    		{
											   Recording r = new Recording();
									           r.createdDate = ""+System.currentTimeMillis();
									           r.filePath = filename;
									           r.songTitle = songname;
									           r.songArtist = artist;
									           r.isVideo = 0;
									           r.id = (Integer) p.o;
									           recordingHandler.addData(r);
									           TestFlight.log("song detail video recording saved to local DB");
								    	       TestFlight.log("song detail video recording uploading video response : ");
										   
									           runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														postExecute();
													}
												});
	                   	    		}
	                   	    		else
	                   	    		{
	                   	    			// An upload answered with an error only closes the upload
	                   	    			// dialog and shows a toast; postExecute is not called in
	                   	    			// this branch.
	                   	    			runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													uploadDialog.dismiss();
													Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
												}
											});
	                   	    		}
									
				                   } catch (ClientProtocolException e) {
				                        e.printStackTrace();
				                        runOnUiThread(new Runnable() {
				                        	@Override
				                        	public void run() {
				                        		Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
				                        		postExecute();
				                        	}
				                        });
				                   } catch (Exception e) {
				                	   e.printStackTrace();
				                	   runOnUiThread(new Runnable() {
				                	   	@Override
				                	   	public void run() {
				                	   		Toast.makeText(JargonBusterActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
				                	   		postExecute();
				                	   	}
				                	   });
				                   }
				  	    		}else{
									 runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												progressD.dismiss();
												Toast.makeText(JargonBusterActivity.this, getString(R.string.success_create_recording), Toast.LENGTH_SHORT).show();
												postExecute();
											}
										});
				                 }
								
							}
				  	    	}).start();
	  	    	
	  				}
	  			});
	  	    }
		}
		
  	/**
  	 * Same download as the video task's version but with a 14 KB buffer, so progress stops rising
  	 * after at most about 11 MB; streams are closed in finally.
  	 */
  	private void getMixingSong(final String... params)
	{
		try
		{
			File dir = new File(General.TempImagePath);
			if (!dir.exists()) 
				dir.mkdirs();
			
			final int THRESHOLD = 60;
			final float INCREAMENT = (float) 0.07;
			final URL ulrn = new URL(params[0]);
		    HttpURLConnection con = (HttpURLConnection) ulrn.openConnection();
		    final InputStream is = con.getInputStream();
		    final byte[] bytes = new byte[14*1024];
	        String fileName;
	        if(params[1] == null)
	        	fileName = String.valueOf(System.currentTimeMillis());
	        else
	        	fileName = params[1];
	            
		    try 
			{
		    	File file = new File(General.TempImagePath,fileName);
		    	if(file.exists())
		    	{
		    		@SuppressWarnings("unused")
					boolean res = file.delete();
		    	}
		    	OutputStream fOut = new FileOutputStream( file );
		    	try {
		    	int read;
		    	float progress = 5;
		    	
				while((read = is.read(bytes)) != -1)
				{
					fOut.write(bytes,0,read);
					progress = (float) (progress +INCREAMENT);
					//download progress is reported up to 60%
					if(progress <= THRESHOLD)
						publishProgress(Math.round(progress));
				}
				fOut.flush();
		    	} finally {
				is.close();
				fOut.close();
		    	}
				is_novokal_loaded = true;
			}
		    catch(Exception e){
				 e.printStackTrace();
			 }
		}catch(Exception e){
			 e.printStackTrace();
		}
	}
  	
  }
	
	/**
	 * Set by watermarkProperties and read by the later ffmpeg steps and the upload; they describe
	 * only the most recent recording.
	 */
	String finalVideoAVI = ""; 
	String tempVideoFLV = ""; 
	
	private Handler hStartRecording= new Handler();
	/**
	 * Runs startRecording on the main thread; an IOException is only printed, leaving videoRec at
	 * 1.
	 */
	private Runnable rStartRecording = new Runnable() {
		
		@Override
		public void run() {
			
			try {
				startRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Toggles by the button's current text: "with voice" plays songPath with vocals and changes
	 * the label, "without voice" calls WithoutVoice and changes it back, so the label names what
	 * the next press plays.
	 */
	public  void WithVoice(View v) 
	{
		enableRecordingsButtons();
		if(General.isOnline(this)){
			
			if(withVocal.getText().toString().equalsIgnoreCase(getString(R.string.with_voice))){
				withVocal.setText(getString(R.string.without_voice));
				if (!getIntent().getStringExtra("songData").equals("")) 
				{
					setDefaultLyricsToTextBox();
					audioplayer.stop();
					audioplayer.setSong(JargonBusterActivity.this,songPath, isPreview);
					audioplayer.setLyrics(hmPage);
					hideFirstPlayButton();
					audioplayer.play();
				}
				else
					Toast.makeText(JargonBusterActivity.this, getResources().getString(R.string.with_voice_error), Toast.LENGTH_SHORT).show();
				
			}else if(withVocal.getText().toString().equalsIgnoreCase(getString(R.string.without_voice))){
				
				WithoutVoice(withVocal);
				withVocal.setText(getString(R.string.with_voice));
			}
		}else{
			Util.DisplayConnectionErrorDialog(JargonBusterActivity.this);
		}
	}
	
	/**
	 * Plays the server track without vocals with lyrics and the player shown; an empty
	 * songWithoutVioce extra only shows a toast.
	 */
	public  void WithoutVoice(View v) 
	{
		enableRecordingsButtons();
		if (!getIntent().getStringExtra("songWithoutVioce").equals("")) 
		{
			setDefaultLyricsToTextBox();
			audioplayer.stop();
			audioplayer.setSong(JargonBusterActivity.this,General.ServerUploadDirPath+ getIntent().getStringExtra("songWithoutVioce"), isPreview);
			audioplayer.setLyrics(hmPage);
			hideFirstPlayButton();
			audioplayer.play();
			
		}
		else
			Toast.makeText(JargonBusterActivity.this, getResources().getString(R.string.without_voice_error), Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Memory mode on plays the track without vocals and makes the lyrics text transparent; off
	 * replays songPath with white text. Both need a connection and the static isMemory flag
	 * records the state.
	 */
	public  void doMemory(View v) 
	{
		if(General.isOnline(this)){
			enableRecordingsButtons();
			if(!isMemory){
		
				if (!getIntent().getStringExtra("songWithoutVioce").equals("")) 
				{
					btnMemory.setBackgroundResource(R.drawable.button_red_selector);
					btnMemory.setText(getString(R.string.off));
					withVocal.setVisibility(View.GONE);
					setDefaultLyricsToTextBox();
					audioplayer.stop();
					audioplayer.setSong(JargonBusterActivity.this,General.ServerUploadDirPath+ getIntent().getStringExtra("songWithoutVioce"), isPreview);
					audioplayer.setLyrics(hmPage);
					hideFirstPlayButton();
					audioplayer.play();
					txtLyricsEnglish.setTextColor(getResources().getColor(android.R.color.transparent));
					
					isMemory = true;
				} 
				else
				{
					isMemory = false;
					Toast.makeText(JargonBusterActivity.this, getResources().getString(R.string.without_voice_error), Toast.LENGTH_SHORT).show();
				}
			}else{
				
				btnMemory.setBackgroundResource(R.drawable.button_green_selector);
				btnMemory.setText(getString(R.string.from_memory));
				withVocal.setVisibility(View.VISIBLE);
				setDefaultLyricsToTextBox();
				audioplayer.stop();
				audioplayer.setSong(JargonBusterActivity.this,songPath, isPreview);
				audioplayer.setLyrics(hmPage);
				hideFirstPlayButton();
				audioplayer.play();
				txtLyricsEnglish.setTextColor(getResources().getColor(R.color.white));
				isMemory = false;
			}
		}else{
			Util.DisplayConnectionErrorDialog(JargonBusterActivity.this);
		}
		
	}
	
	/**
	 * orientationChange is cleared so recordWhenExits stops the player before opening learn mode.
	 */
	public  void doLearn(View v) 
	{
		orientationChange=false;
		handlerFillSong.removeCallbacks(runnableFillSong);
		recordWhenExits(false,true);
	}
	
	
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// Back is consumed on key down and handled on key up, so onBackPressed runs once per
		// press.
		switch (keycode) {
	    case KeyEvent.KEYCODE_BACK:
	       return true;
	   }

	    return super.onKeyDown(keycode, e);
	}
	
	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		switch (keycode) {
	    case KeyEvent.KEYCODE_BACK:
	       onBackPressed();
	       return true;
	   }

	    return super.onKeyUp(keycode, e);
	}
	
	
	/**
	 * Loads the lyric languages for this song and decides whether the language spinner or the
	 * request button is shown.
	 */
	private class GetLanguageTask extends AsyncTask<Void, Void, Void>
	{
		
		ParsedResponse p;
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			try 
			{
				// A new list is made before the call, so after a failure it is empty and the
				// request button appears.
				mLanguages = new ArrayList<MultiLanguageSongLyrics>();
			    p = Soap.apigetMultiLanguageLyrics( getIntent().getIntExtra("id", -1));
				if(!p.error)
				{
						mLanguages.addAll((Collection<? extends MultiLanguageSongLyrics>) p.o);
						
						// The sentinel entry with id -1 goes last so its spinner row follows the
						// real languages.
						MultiLanguageSongLyrics mll=new MultiLanguageSongLyrics();
						mll.id = -1;
						mll.songid = -1;
						mll.unicodeText = "";
						mll.lang = "NIL";
						mll.langTitle = JargonBusterActivity.this.getString(R.string.request_language_title);
						
						
						mLanguages.add(mll);
						
				 }
						
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(p!=null && !p.error)
			{
				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						ddLanguageAdapter = new ArrayAdapter<CharSequence>(JargonBusterActivity.this,R.layout.spinner_item);         
				    } else {
				    	ddLanguageAdapter = new ArrayAdapter<CharSequence>(JargonBusterActivity.this,R.layout.spinner_item_black); 
				    }
					
					// selected becomes the index of the last entry whose title matches the stored
					// language, ignoring case; with no match it keeps its previous value.
					for(MultiLanguageSongLyrics mls:mLanguages){
						ddLanguageAdapter.add(mls.langTitle);
						if(mls.langTitle.equalsIgnoreCase(prefs.getString(General.PREFS_CURRENT_LANGUAGE, "")))
							selected=mLanguages.indexOf(mls);
					}
					
					
					ddLanguage.setAdapter(ddLanguageAdapter);
			        ddLanguage.setSelection(selected);
				
			}
			
			// The spinner shows only with more than two entries, i.e. at least two real languages
			// plus the sentinel; otherwise the request button shows.
			if((mLanguages != null && mLanguages.size() > 2 ))
			{
				((Spinner)findViewById(R.id.ddLanguage)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btnRequestLanguage)).setVisibility(View.INVISIBLE);
			}
			else
			{
				((Spinner)findViewById(R.id.ddLanguage)).setVisibility(View.INVISIBLE);
				((Button)findViewById(R.id.btnRequestLanguage)).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Fetches the formatted lyrics for songId, then parses the downloaded XML into pages and posts
	 * the fill run; an empty result closes the screen.
	 */
	private class GetJargonLyricsTask extends AsyncTask<String, Void,Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Void doInBackground(String... params) {

			try 
			{
			     ParsedResponse p = Soap.apigetjargonbuster(songId);
				 if(!p.error)
				   {
					 	String temp = (String) p.o;
					 
						// Example: "<p>a</p>\n\n<p>b</p>" loses its p tags, splits into a, empty
						// and b, drops the blank line and becomes "a<br>b".
						temp=temp.replaceAll("<p>", "");
						temp=temp.replaceAll("</p>", "");
						String[]  splits = temp.toString().split("\\r?\\n");
						raw_html="";
						for(int i=0;i<splits.length;i++){
							if(splits[i] !=null && !splits[i].trim().equals("") ){
								if(i==splits.length -1)
									raw_html+=splits[i].trim();
								else
									raw_html+=splits[i].trim()+"<br>";
							}
						}
						
						// formatted_html and hmPage are written on the background thread and read
						// on the UI thread only after onPostExecute posts the fill run.
						formatted_html=Html.fromHtml(Util.formatHtmlText(raw_html));
						
						File f = new File(params[0]);
						// The XML is parsed only when the lyrics call succeeded.
						parseXml(f);
				  }				
					 
		return null;
			}catch (Exception e) {
				e.printStackTrace();
			}
		return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Empty raw_html means the lyrics call failed or held only blank lines; the error
			// dialog finishes the screen.
			if (raw_html == null || raw_html.equals("")) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialog alertDialog = new AlertDialog.Builder(
						JargonBusterActivity.this).create();
				alertDialog.setCancelable(false);
				alertDialog.setMessage(getString(R.string.problem_loading_lyrics));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
				alertDialog.show();
				return;
			}

		    handlerFillSong.post(runnableFillSong);
		}
	}
	
	/**
	 * Sends the favourite request for this user and song and redraws the heart from the returned
	 * value; any failure shows a toast instead.
	 */
	private class SetFavoriteTask extends AsyncTask<Void, Void, Void>{

		int isFavorite=0;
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
			    ParsedResponse p =  Soap.apifavouriteSong(prefs.getInt(General.PREFS_id, -1), songId);
			    if(!p.error){
			    	isFavorite=(Integer) p.o;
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
				// A value above 0 shows the favourite icon, anything else the not-favourite icon.
				if(isFavorite>0){
					((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.favorite_song_icon);
				}else{
					((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.boy_favorite_song_icon);
				}
			}else{
				Toast.makeText(JargonBusterActivity.this, getString(R.string.load_data_fail), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Reads the current favourite state; on any failure isFavorite stays 0 and the not-favourite
	 * icon is shown.
	 */
	private class CheckFavoriteTask extends AsyncTask<Void, Void, Void> {
		
		int isFavorite=0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    ParsedResponse p = Soap.apicheckFavouriteSong( prefs.getInt(General.PREFS_id, -1), songId);
			    if(!p.error){
			    	isFavorite=(Integer) p.o;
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
	    String purchaseData = "";
	    String dataSignature = "";
	    int responseCode = 0;
	        // Only results for request code 20002 are read; the response code and signature are
	        // logged but not checked.
	        if (requestCode == 20002) 
	        {
                    responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                   purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                   dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                   Log.e(TAG, "dataSignature:"+dataSignature+"|responseCode"+responseCode);

               // On RESULT_OK the purchase JSON must contain productId; a parse error shows the
               // subscribe problem message instead.
               if (resultCode == RESULT_OK) {
                   try {
                       JSONObject jo = new JSONObject(purchaseData);
                       String sku = jo.getString("productId");
                       Log.e(TAG, "sku:"+sku);
                       alert(getString(R.string.paypal_transcation_success));
                       new SubscribeTask().execute();
                       // The subscribed flag makes runnableFillSong stream the full song from now
                       // on, and the current song is reloaded without preview at once.
                       prefs.edit().putBoolean(General.PREFS_subscribed, true).commit();
                   	   isPreview = false;
						audioplayer.setSong(JargonBusterActivity.this,songPath, isPreview);
                   }
                   catch (JSONException e) {
                       alert(getString(R.string.subcribe_problem));
                       e.printStackTrace();
                   }
               }
	        }
	}
  
}
