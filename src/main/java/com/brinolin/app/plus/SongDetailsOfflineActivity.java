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
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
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

import com.brinolin.app.classes.FadeIn;
import com.brinolin.app.classes.FadeOut;
import com.brinolin.app.classes.FileUploadListener;
import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.classes.Page;
import com.brinolin.app.classes.PreviewCompleteListner;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Word;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.sqlite.RecordingHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.ImageLoader;
import com.brinolin.app.utils.Mp3Fenge;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;
import com.brinolin.app.view.AudioPlayerOffline;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javazoom.jl.decoder.JavaLayerException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements SurfaceHolder.Callback only to register itself on the preview holder; all three
 * callbacks are empty, and the recorder takes the surface straight from surfaceHolder when
 * recording starts.
 */
public class SongDetailsOfflineActivity extends BaseActivityWithVideoMix implements SurfaceHolder.Callback {
/**
 * Lyrics pages keyed by their position among the XML page elements (0, 1, ...), each holding its
 * joined line text and its syllable Words keyed by start time. Static so a recreated instance
 * after a configuration change keeps it, since onCreate then skips parseXml.
 */
private static SparseArray<Page> hmPage;
/**
 * Fade-in start and duration per page index, refilled by parseXml, which clears both fade maps
 * before reading a new file; public static so other code can read them.
 */
public static SparseArray<FadeIn> pageFadeInDelayed;
public static SparseArray<FadeOut> pageFadeOutDelayed;
/**
 * Translation entries loaded by GetLanguageTask in spinner order; when non-empty, its last element
 * is an added entry with id -1 that the spinner listener treats as a request for a new language
 * rather than a translation.
 */
private static ArrayList<MultiLanguageSongLyrics> mLanguages;
/**
 * Whether the player was playing at the moment playback was paused for a call or a recording stop;
 * the resume paths restart playback only when this is true, so a song the user had paused stays
 * paused.
 */
private Boolean songPlaying=false;

TelephonyManager mgr;
/**
 * True from onSaveInstanceState during a configuration change until the end of the next onCreate;
 * while it is set, onStop and the exit paths keep the static player alive and onCreate reuses the
 * parsed pages instead of reparsing.
 */
private static Boolean orientationChange=false;
/**
 * Memory mode flag: the instrumental plays and lyric text is made transparent. Static so onCreate
 * can restore the button and text colours after rotation; onBackPressed clears it.
 */
private static boolean isMemory = false;
/**
 * Set once the first-play button is used; after rotation onCreate hides that button again instead
 * of showing it over the player.
 */
private static boolean isFirstTimePlayed = false;

private Spinner ddLanguage;
private ArrayAdapter<CharSequence> ddLanguageAdapter;
private MySongsHandler mysHandler;
private RecordingHandler recordingHandler;

private static String songPath = "";
private String xmlName;
private ImageView imgSong;
/**
 * Shared player view reference, static so it outlives a rotation, after which onCreate passes the
 * new layout's view to refreshViewForOrientation. onStop and the exit paths null it outside a
 * configuration change, and onResume looks it up again when it is null.
 */
private static AudioPlayerOffline audioplayer;
public TextView txtLyricsEnglishOdd;
public TextView txtLyricsEnglishEven;
private Button withVocal,btnMemory,btnLearn,btnRequestLanguage;

  
private MultiLanguageSongLyrics ml;
private TextView txtSong;

private LinearLayout rlButtons;

/**
 * Non-null only while a video or audio recording is running; stopRecording stops, releases and
 * nulls it, and several checks pair it with videoRec to recognise an active video recording.
 */
public MediaRecorder mrec;
private String songname, artist="";
private double s_Price = -1;

private int songId = -1;
/**
 * Recording state flags, each 0 or 1: both 0 is idle, videoRec 1 while a camera recording is
 * scheduled or running, audioRec 1 while a microphone recording runs. Both start paths proceed
 * only from idle, so the two never start together, and the next call of the same entry point stops
 * and processes the recording.
 */
private int videoRec=0;
private int audioRec=0;
private SurfaceView surfaceView;
private SurfaceHolder surfaceHolder;
private String filename;
private Button recordVideo;
private Button stopVideo;
private Button recAudio;
/**
 * Camera id passed to Camera.open and CamcorderProfile.get; chooseCamera sets it to 0 for the back
 * choice and 1 for the front choice.
 */
private int currentCameraId = 0;
/**
 * Chosen in chooseCamera; selects the orientation hint in startRecording and, in
 * CreateVideoRecording, the watermark image, its corner and the rotation angle.
 */
private boolean IsFront = false;
private ProgressDialog uploadDialog;
private Camera mCamera;
/**
 * Passed to every setSong call; runnableFillSong sets it from subscription state or the is_preview
 * extra, and a successful purchase in onActivityResult clears it.
 */
private boolean isPreview=false;
/**
 * True only after the headset receiver reports state 1 (plugged in); both recording tasks then mix
 * the instrumental track into the recording instead of using the raw capture.
 */
private boolean is_mix_recording=false;
/**
 * Set after getMixingSong has written the instrumental copy, so later recordings in this activity
 * skip the download or copy.
 */
private boolean is_novokal_loaded = false;
boolean isDownload = false;



/**
 * Player positions in milliseconds taken right after the recorder starts and when it is stopped;
 * the mix paths cut the instrumental track to this range so it lines up with the captured voice.
 */
private long recordingStartMilli =0;
private long recordingEndMilli =0;

/**
 * runnableFillSong is posted on this handler; onStop records whether it was still queued and
 * removes it, and onRestart posts it again if so.
 */
private Handler handlerFillSong = new Handler();
/**
 * Set in onStop from hasMessages(0): a Runnable posted with post() travels in a message whose what
 * is 0, so this is true when the fill step had not run yet.
 */
private boolean fillSongPending = false;

/**
 * Loads the song into the player once the pages exist. Source order: a local file Song_<id>.mp3 in
 * the media folder (id 42 gives Song_42.mp3) plays fully; otherwise a subscribed user streams
 * songData from the upload directory fully; otherwise a non-empty songData streams with the
 * intent's is_preview flag. The pages and a preview-complete listener are then set on the player
 * and the shared progress dialog is dismissed.
 */
private Runnable runnableFillSong = new Runnable() {
@Override public void run() {
	
	
	// Called first so both lyric boxes show pages 0 and 1 before playback starts.
	setDefaultLyricsToTextBox();

	// songPath is static and is read again by WithVoice and doMemory, so whichever source wins
	// here also becomes the with-vocal track for those modes.
	songPath = General.MediaPath + File.separator + "Song_" + getIntent().getIntExtra("id", -1) + ".mp3";
	File file = new File(songPath);
	if(file.exists()) {
		isPreview = false;
		
		audioplayer.setSong(SongDetailsOfflineActivity.this, songPath, isPreview);
		
		
	} else {
		
		// Subscribers stream the full song from the upload directory even without a local file;
		// isPreview is forced to false.
		if(prefs.getBoolean(General.PREFS_subscribed, false)) {
			songPath = General.ServerUploadDirPath + getIntent().getStringExtra("songData");
			isPreview = false;
			// The player reference may have been nulled by onStop, RequestSong or an exit path, so
			// it is looked up again before use.
			if (audioplayer == null) {
			audioplayer = (AudioPlayerOffline) findViewById(R.id.player);
			} 
			audioplayer.setSong(SongDetailsOfflineActivity.this, songPath, isPreview);
			
		}
		else if(!getIntent().getStringExtra("songData").equals("")) {
			songPath = General.ServerUploadDirPath + getIntent().getStringExtra("songData");
			isPreview = getIntent().getBooleanExtra("is_preview", false);
			if (audioplayer == null) {
			audioplayer = (AudioPlayerOffline) findViewById(R.id.player);
			} 
			audioplayer.setSong(SongDetailsOfflineActivity.this, songPath, isPreview);
			
		}
	}
	// The pages must already be parsed here; onCreate calls parseXml before posting this runnable,
	// and after a rotation the static map is reused.
	audioplayer.setLyrics(hmPage);

	// Runs when the player reports the end of a preview, with a message to show. Any running
	// recording is stopped and stored in the local database only, with no upload or ffmpeg
	// processing; playback is then stopped through recordWhenExits and the user is steered toward
	// login or the subscription dialog.
	audioplayer.setOnPreviewCompleteListner(new PreviewCompleteListner() {

	@Override public void onPreviewComplete(String errMsg) {
	
	try {
	// Video branch: the raw camera file name is stored with isVideo 1, and the language buttons
	// come back because hideLanguageView had replaced them during recording.
	if(mrec != null && videoRec == 1 && audioRec == 0) {
	stopRecording();
	videoRec = 0;
	// add record into db
	Recording r = new Recording();
	r.createdDate = "" + System.currentTimeMillis();
	r.filePath = filename;
	r.songTitle = songname;
	r.songArtist = artist;
	r.isVideo = 1;
	recordingHandler.addData(r);
	showLanguageView();
	}else if(audioRec == 1 && videoRec == 0) {	
	recAudio.setText(getResources().getString(R.string.record_audio));
	recordVideo.setEnabled(true);
	recordVideo.setBackgroundResource(R.drawable.button_black_selector);
	resetBackground();
	stopRecording();
	audioRec = 0;
	// add record into db
	Recording r = new Recording();
	r.createdDate = "" + System.currentTimeMillis();
	r.filePath = filename;
	r.songTitle = songname;
	r.songArtist = artist;
	r.isVideo = 0;
	recordingHandler.addData(r);
	}
	} catch (Exception e) {
	HandleException.catchException(e, true);
	}
	// With both flags now 0 this takes the idle branch of recordWhenExits, which cancels the fill
	// runnable and stops the player without finishing the activity.
	recordWhenExits(false, false);
	// Login is checked first: a logged-out user gets the message with a choice to go to login,
	// which finishes this screen; a logged-in user sees the subscription dialog only when the song
	// was a preview.
	if (!prefs.getBoolean(General.PREFS_login, false)) {
	new AlertDialog.Builder(SongDetailsOfflineActivity.this)
	.setMessage(errMsg)
	.setCancelable(false)
	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	@Override public void onClick(DialogInterface dialog, int which) {
	dialog.dismiss();
	}
	})
	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) {
	Intent intent = new Intent(SongDetailsOfflineActivity.this, LoginSelectActivity.class);
	startActivity(intent);
	dialog.dismiss();
	finish();
	}
	}).show();
	} else if (isPreview) {
	showSubscriptionDialog();
	}
	// Resets both boxes to plain bold pages 0 and 1, dropping any translation lines that
	// setDefaultLyricsToTextBox had interleaved.
	if (hmPage.get(0) != null)
	txtLyricsEnglishOdd.setText(Html.fromHtml("<b>" + hmPage.get(0).lines + "</b>"));
	if (hmPage.get(1) != null)
	txtLyricsEnglishEven.setText(Html.fromHtml("<b>" + hmPage.get(1).lines + "</b>"));
	}
	});
	
	// The shared progress dialog is closed here once the song source has been set.
	if (progressDialog.isShowing()) {
	progressDialog.dismiss();
	}
} 
};
/**
 * Tracks headset plug state from the ACTION_HEADSET_PLUG state extra: 1 turns mixing on, 0 or any
 * other value turns it off. Registered in onResume and unregistered in onPause; because this
 * broadcast is sticky, registering delivers the current state at once.
 */
private BroadcastReceiver earPhoneStateReceiver = new BroadcastReceiver() {
@Override
@SuppressWarnings("deprecation")
public void onReceive(Context context, Intent intent) {
if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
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
/**
 * Treats an incoming ring and an active call alike: both pause playback and end any recording
 * through pauseMusic; returning to idle calls resumeMusic, which restarts only a song that was
 * playing before.
 */
PhoneStateListener phoneStateListener = new PhoneStateListener()
{
@Override
public void onCallStateChanged(int state, String incomingNumber)
{
if(state==TelephonyManager.CALL_STATE_RINGING)
{
	pauseMusic();
}
else if(state==TelephonyManager.CALL_STATE_IDLE)
{
	resumeMusic();	
}
else if(state==TelephonyManager.CALL_STATE_OFFHOOK)
{
	pauseMusic();
}

super.onCallStateChanged(state, incomingNumber);
}
};

boolean isBackPressed=false;
boolean isLearnPressed=false;



private int selected=0;

/**
 * During a recording, pausing means finishing it: the toggle entry points are called in their stop
 * state, which pause the player and start processing, so nothing else is done here. Otherwise the
 * playing state and position are saved before pausing, and stopRecording and showLanguageView
 * restore the idle camera and button layout.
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
songPlaying = audioplayer.isPlaying();
recordingEndMilli = audioplayer.getCurrentPosition();
	
	
if(audioplayer.isPlaying()!=null && audioplayer.isPlaying()){
	audioplayer.pause();
} 


}
stopRecording();
showLanguageView();
}

/**
 * Resumes only when the player has a position above zero and songPlaying was true, so a song not
 * yet started or already paused by the user stays as it is.
 */
void resumeMusic(){ 
if(audioplayer!=null ){
if(audioplayer!=null){
Integer curpos = audioplayer.getMediaPlayerCurrentPosition();

if(curpos!=null && curpos>0){ 

		if(songPlaying!=null && songPlaying){  
			audioplayer.resume();
		
		}
}
}
}
}
private Handler hStartRecording = new Handler();


/**
 * Runs startRecording from the delayed post in recordVideo; hideLanguageView has just made the
 * preview surface visible, and the 100 ms delay gives it a chance to be laid out before its
 * Surface goes to the recorder.
 */
private Runnable rStartRecording = new Runnable()
{
@Override
public void run()
{
try {
	
	startRecording();
} catch (IOException e) {
	e.printStackTrace();
	}
}
};

/**
 * Wires the views, reads the intent extras and either parses the lyrics and posts the fill step on
 * a fresh start, or restores mode visuals and reuses the static pages and player after a
 * configuration change.
 */
@Override protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.song_detail_offline);
// Binds the in-app billing service through mServiceConn from the base class; the purchase result
// later arrives in onActivityResult.
bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);

recordingHandler = new RecordingHandler(this);
mysHandler = new MySongsHandler(this);

surfaceView = (SurfaceView) findViewById(R.id.preview);
surfaceHolder = surfaceView.getHolder();
 
surfaceHolder.addCallback(this); 
// Older platforms require the push-buffers surface type for a camera preview; later ones ignore
// this deprecated call.
surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

// Fresh fade maps per instance, which parseXml clears and refills; after a configuration change
// they stay empty because parseXml is skipped.
pageFadeInDelayed = new SparseArray<FadeIn>();
pageFadeOutDelayed = new SparseArray<FadeOut>();

rlButtons = (LinearLayout) findViewById(R.id.rlButtons);

recordVideo = (Button) findViewById(R.id.btnRecordVideo);

stopVideo = (Button) findViewById(R.id.btnStopVideo);

recAudio = (Button) findViewById(R.id.btnRecordAudio);

withVocal = (Button) findViewById(R.id.btnWithVoice);  

withVocal.setSelected(true);

btnMemory = (Button) findViewById(R.id.btnMemory);

btnLearn = (Button) findViewById(R.id.btnLearn);

btnRequestLanguage = (Button) findViewById(R.id.btnRequestLanguage);

txtLyricsEnglishOdd = (TextView) findViewById(R.id.txtLyricsEnglishOdd);

txtLyricsEnglishEven = (TextView) findViewById(R.id.txtLyricsEnglishEven);


// Hindi typeface by default; changeOtherLyricsLanguage switches to the Gujarati or Punjabi font
// when such a translation is chosen.
Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_HINDI);
txtLyricsEnglishOdd.setTypeface(font);
txtLyricsEnglishEven.setTypeface(font);

txtSong = (TextView) findViewById(R.id.txtSong);
txtSong.setSelected(true);
songId = getIntent().getIntExtra("id", -1);
isDownload = getIntent().getBooleanExtra("isDownload", false);

// songtitle is required, since trim() runs on it directly; atitle is optional and is appended as
// "by <artist>" only when present.
songname = getIntent().getStringExtra("songtitle").trim();
txtSong.setText(songname);
// Recording buttons start disabled while wired or Bluetooth audio output is active and enabled
// otherwise; playSongFirstTime and the mode buttons enable them again.
if(isHeadphonePlugged()) {
disableRecordingsButtons();
} else {
enableRecordingsButtons();
}
if(getIntent().getStringExtra("atitle")!=null){
artist = getIntent().getStringExtra("atitle").trim();
txtSong.setText(songname + " by " + artist);
}
// The learn button shows in both cases; the favourite button shows only when online and logged in,
// where CheckFavoriteTask fetches its current state.
if (General.isOnline(this)) {
((Button) findViewById(R.id.btnLearn)).setVisibility(View.VISIBLE);
if (prefs.getBoolean(General.PREFS_login, false)) {
	((Button) findViewById(R.id.btnFavourite)).setVisibility(View.VISIBLE);
	new CheckFavoriteTask().execute();
} else {
	((Button) findViewById(R.id.btnFavourite)).setVisibility(View.INVISIBLE);
}
}
else {
((Button) findViewById(R.id.btnLearn)).setVisibility(View.VISIBLE);
((Button) findViewById(R.id.btnFavourite)).setVisibility(View.INVISIBLE);
}
imgSong = (ImageView)findViewById(R.id.imgSong);
ddLanguage = (Spinner)findViewById(R.id.ddLanguage);
// Both branches load translations; for an untranslated song the spinner and request button start
// hidden, and GetLanguageTask.onPostExecute decides which of them to show once the list is known.
if (getIntent().getIntExtra("Is_Untranslated", 0) == 1) {
((Spinner) findViewById(R.id.ddLanguage)).setVisibility(View.INVISIBLE);
((Button) findViewById(R.id.btnRequestLanguage)).setVisibility(View.INVISIBLE);
new GetLanguageTask().execute();

((Button) findViewById(R.id.btnRequestLanguage)).setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	RequestSong(songname, artist,true);
	}
	});
	
} else {
((Button) findViewById(R.id.btnRequestLanguage)).setVisibility(View.INVISIBLE);
((Spinner) findViewById(R.id.ddLanguage)).setVisibility(View.VISIBLE);

new GetLanguageTask().execute();
}
// The last spinner entry (id -1) opens the language request flow, which puts the spinner back on
// the previous selection; any other entry becomes the selected translation and rebuilds both lyric
// boxes.
ddLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
@Override
public void onItemSelected(AdapterView<?> parent, View v, int position,long arg3) {
	
if (mLanguages.get(position).id==-1) {
	
	
	RequestSong(songname, artist, true);
} else {
	final ProgressDialog pDialog = new ProgressDialog(SongDetailsOfflineActivity.this);
	pDialog.setMessage(getString(R.string.loading_dialog));
	// The listener already runs on the UI thread, so runOnUiThread executes this at once; the
	// dialog is shown only when the shared progressDialog is not already up.
	runOnUiThread(new Runnable() {
			public void run() {
				if(!progressDialog.isShowing()){
				pDialog.show();
				}
	}
	});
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

String imgPath = getIntent() .getStringExtra("imageData");
ImageLoader imgLoader = new ImageLoader(this);
imgLoader.DisplayImage(imgPath, imgSong);

txtLyricsEnglishOdd.setMovementMethod(new ScrollingMovementMethod());
txtLyricsEnglishEven.setMovementMethod(new ScrollingMovementMethod());

// Fresh start: new page map, player view and a parse of LyricsPath/xmlData, all before the fill
// step is posted so runnableFillSong finds the pages. After rotation only view state is restored
// around the static pages and player.
if(!orientationChange){ 

	hmPage = new SparseArray<Page>();
	
	audioplayer = (AudioPlayerOffline) findViewById(R.id.player);			
	xmlName = getIntent().getStringExtra("xmlData");
	Log.e("xmlName", xmlName);
	
	
	
		File f = new File(General.LyricsPath + File.separator + xmlName); 
		parseXml(f); 
	handlerFillSong.post(runnableFillSong);
	
} else {

	// Re-applies memory mode visuals from the static flag: red "off" button, hidden vocal toggle
	// and transparent lyric text.
	if (isMemory) {
		btnMemory.setBackgroundResource(R.drawable.button_red_selector);
		btnMemory.setText(getString(R.string.off));
		withVocal.setVisibility(View.GONE);
		txtLyricsEnglishOdd.setTextColor(getResources().getColor(android.R.color.transparent));
		txtLyricsEnglishEven.setTextColor(getResources().getColor(android.R.color.transparent));
	} else {
		btnMemory.setBackgroundResource(R.drawable.button_green_selector);
		btnMemory.setText(getString(R.string.from_memory));
		withVocal.setVisibility(View.VISIBLE);
		txtLyricsEnglishOdd.setTextColor(getResources().getColor(R.color.white));
		txtLyricsEnglishEven.setTextColor(getResources().getColor(R.color.white));
	}
	
	// Gives the surviving static player the new layout's player view so it can carry its state
	// over to it.
	AudioPlayerOffline ap = (AudioPlayerOffline) findViewById(R.id.player);
	if (ap != null) {
	audioplayer.refreshViewForOrientation(ap);
	}
	
	handlerFillSong.post(runnableFillSong); 
	// After rotation the first-play button stays hidden if playback had already been started;
	// otherwise it is shown with the title and the player is hidden until it is pressed.
	if (isFirstTimePlayed) {
		hideFirstPlayButton();
	} else {
		((ImageButton)findViewById(R.id.btnPlaySong)).setVisibility(View.VISIBLE);
		txtSong.setVisibility(View.VISIBLE);
		audioplayer.setVisibility(View.GONE);
	}
}
// Cleared so the next ordinary launch parses again; onSaveInstanceState sets it only during a
// configuration change.
orientationChange = false;
}


/**
 * True for a wired headset or Bluetooth A2DP output; both AudioManager calls are deprecated but
 * still answer.
 */
@SuppressWarnings("deprecation")
private boolean isHeadphonePlugged() {
	AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE); 
    return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn();
}

/**
 * Sends the user to RequestSongActivity for this title and artist. Playback and any recording are
 * stopped first, the recording being discarded rather than processed, and the spinner is put back
 * on the last real selection so the request entry does not stay chosen. A logged-out user gets a
 * dialog leading to login; offline, only the connection error is shown.
 */
private void RequestSong(String keyword, String artist,boolean isSong) {

if (General.isOnline(SongDetailsOfflineActivity.this)) {
	if (audioplayer != null) {	
			audioplayer.stop();
		
	}
		
	// Operator precedence groups this as (mrec non-null and video recording) or (audio recording),
	// so an audio recording resets the buttons without the mrec check.
	if (mrec != null && videoRec == 1 && audioRec == 0 || audioRec == 1 && videoRec == 0) {

	videoRec = 0;
	audioRec = 0;
	recAudio.setText(getResources().getString(R.string.record_audio));
	recordVideo.setText(getResources().getString(R.string.record_video));
	recAudio.setEnabled(true);
	recordVideo.setEnabled(true);
	recAudio.setBackgroundResource(R.drawable.button_blue_selector);
	recordVideo.setBackgroundResource(R.drawable.button_black_selector);
	showLanguageView();
	resetBackground();
	
	}
stopRecording();
ddLanguage.setSelection(selected);

// The static player is dropped before leaving; onResume looks the view up again on return.
if (prefs.getBoolean(General.PREFS_login, false)) {
	if (audioplayer != null) {
		audioplayer = null;
	}
	
	Intent intent = new Intent(SongDetailsOfflineActivity.this, RequestSongActivity.class); 
	intent.putExtra("KEYWORD", keyword);
	intent.putExtra("ARTIST", artist);
	intent.putExtra("IS_SONG", isSong);
	startActivity(intent);
} else {
	AlertDialog alertDialog = new AlertDialog.Builder(SongDetailsOfflineActivity.this).create();
	alertDialog.setMessage(getString(R.string.request_song_login_error));
	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(SongDetailsOfflineActivity.this, LoginSelectActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			dialog.dismiss();
		}
	});
	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		}
	});
	alertDialog.show();
	}
} else {
	ddLanguage.setSelection(selected);
	Util.DisplayConnectionErrorDialog(SongDetailsOfflineActivity.this);
}
}

/**
 * Starts playback from the big play button only when the intent has a song file; it also enables
 * the recording buttons that onCreate may have disabled for headphones.
 */
public void playSongFirstTime(View v){
if (!getIntent().getStringExtra("songData").equals("")) {
isFirstTimePlayed = true;
enableRecordingsButtons();
hideFirstPlayButton();
audioplayer.play();
}
}

public void enableRecordingsButtons() {
recordVideo.setEnabled(true);
recAudio.setEnabled(true);
recAudio.setBackgroundResource(R.drawable.button_blue_selector);
recordVideo.setBackgroundResource(R.drawable.button_black_selector);
}

public void disableRecordingsButtons() {
recordVideo.setEnabled(false);
recAudio.setEnabled(false);
recordVideo.setBackgroundResource(R.drawable.btn_disable);
recAudio.setBackgroundResource(R.drawable.btn_disable);
}

/**
 * Toggles the favourite on the server through SetFavoriteTask when online; offline it shows the
 * connection dialog.
 */
public void setFavorite(View v){
if(General.isOnline(SongDetailsOfflineActivity.this)){
new SetFavoriteTask().execute();
} else {
Util.DisplayConnectionErrorDialog(SongDetailsOfflineActivity.this);
}
}

/**
 * Calls the favourite toggle API with the stored user id and songId, then paints the button from
 * the integer in the response: above zero uses favorite_song_icon, zero or less the other icon. A
 * thrown exception or an error response leaves success false and shows a toast.
 */
private class SetFavoriteTask extends AsyncTask<Void, Void, Void> {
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
		ParsedResponse p = Soap.apifavouriteSong( 
				prefs.getInt(General.PREFS_id, -1), songId); 
		if (!p.error) {
			isFavorite = ((Integer)p.o).intValue();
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
	if (progressDialog.isShowing()) {
		progressDialog.dismiss();
	}
	if (success) {
		if (isFavorite > 0) {
			((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.favorite_song_icon);
		} else {
			((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.boy_favorite_song_icon);
		}
	} else {
		Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.load_data_fail), Toast.LENGTH_LONG).show();
		
	}
}
}
/**
 * Like SetFavoriteTask but only reads the current state, without a dialog; any failure keeps
 * isFavorite at 0, so the button shows the not-favourite icon.
 */
private class CheckFavoriteTask extends AsyncTask<Void, Void, Void> {
int isFavorite = 0;

@Override
protected void onPreExecute() {
	super.onPreExecute();
}

@Override
protected Void doInBackground(Void... params) {
	try {
		
		if (General.isOnline(SongDetailsOfflineActivity.this)) {
			ParsedResponse p = Soap.apicheckFavouriteSong(
					prefs.getInt(General.PREFS_id, -1), songId);
			if (!p.error) {
				isFavorite = ((Integer)p.o).intValue();
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}

@Override
protected void onPostExecute(Void result) {
	super.onPostExecute(result);
	if (isFavorite > 0) {
		((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.favorite_song_icon);
	} else {
		((Button)findViewById(R.id.btnFavourite)).setBackgroundResource(R.drawable.boy_favorite_song_icon);
	}
}
}

/**
 * Swaps the start screen (play button and scrolling title) for the player controls; every path
 * that starts playback calls it.
 */
private void hideFirstPlayButton(){
((ImageButton)findViewById(R.id.btnPlaySong)).setVisibility(View.GONE);
txtSong.setVisibility(View.GONE);
audioplayer.setVisibility(View.VISIBLE);
}

/**
 * Shared exit path for back, learn mode and preview end. During a video recording, recordVideo
 * stops and processes it before the back or learn action runs; during an audio recording only the
 * stop and processing happen; when idle the fill step is cancelled, playback and camera stop, and
 * back finishes while learn opens LearnModeSongDetailsOfflineActivity. Any exception shows a toast
 * and finishes.
 */
public void recordWhenExits(boolean isBackPressed,boolean isLearnPressed){
this.isBackPressed = isBackPressed;
this.isLearnPressed = isLearnPressed;

try {
if(mrec != null && videoRec == 1 && audioRec == 0) {
// Called in its stop state: pauses playback, releases the recorder and starts CreateVideoRecording
// before the activity is left.
recordVideo(recordVideo);

if (isBackPressed) {
if  (audioplayer != null) {
// Outside a configuration change the static player is stopped and dropped; during one it is kept
// for the recreated activity.
if(orientationChange!=true){
audioplayer.stop();
audioplayer = null;
}
}
stopRecording();
finish();
} else if (isLearnPressed) {
	if  (audioplayer != null) {
		if(orientationChange!=true){
		audioplayer.stop();
		audioplayer = null;
		}
		}
		stopRecording();
	if (isDownload) {
		// getIntent() is reused with a new target class, so the learn screen receives every extra
		// this screen got.
		Intent intent = getIntent();
		intent.setClass(SongDetailsOfflineActivity.this, LearnModeSongDetailsOfflineActivity.class); 
		startActivity(intent);
	} else {
		Intent intent = getIntent();
		intent.setClass(SongDetailsOfflineActivity.this, LearnModeSongDetailsOfflineActivity.class);
		startActivity(intent);
	}
} else {

	
	if  (audioplayer != null) {
		if(orientationChange!=true){ 
		audioplayer.stop();
		}
		}
}
} else if(audioRec == 1 && videoRec == 0) { 
// Stops the audio recording and starts CreateAudioRecording; the back or learn request is not
// carried out in this branch.
startAudioRecording(recAudio);



} else {
handlerFillSong.removeCallbacks(runnableFillSong);
if  (audioplayer != null) {
if(orientationChange!=true){
audioplayer.stop();
}
}
stopRecording();
if (isBackPressed) {
finish();
} 
if(isLearnPressed){
if (isDownload) {
Intent intent = getIntent();
intent.setClass(SongDetailsOfflineActivity.this, LearnModeSongDetailsOfflineActivity.class); 
startActivity(intent);
} else {
Intent intent = getIntent();
intent.setClass(SongDetailsOfflineActivity.this, LearnModeSongDetailsOfflineActivity.class);
startActivity(intent);
}
}
}
} catch (Exception e) {
e.printStackTrace();
Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
if  (audioplayer != null) {
if(orientationChange!=true){
audioplayer.stop();
audioplayer = null;
}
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
// Re-posts the fill step that onStop removed when it had not run yet.
super.onRestart();
if (fillSongPending)
handlerFillSong.post(runnableFillSong);
}

/**
 * Layout click handler for the back button; it goes through onBackPressed so recordings are
 * handled the same way as the back key.
 */
public void Back(View v){
onBackPressed();

}


@Override
public void onBackPressed() {
// Clears the static flags so they do not carry into the next launch of this screen, then leaves
// through recordWhenExits, which finishes the activity itself instead of calling
// super.onBackPressed.
if(orientationChange){ 
	orientationChange = false;
}
if(isMemory) {
	isMemory = false;
}
handlerFillSong.removeCallbacks(runnableFillSong);	
recordWhenExits(true, false);
}

@Override protected void onResume() {
// Starts call-state listening, recovers the player view when onStop or an exit path had nulled it,
// refreshes the lyric boxes and registers the headset receiver that onPause unregisters.
super.onResume();
	
if(mgr==null){
mgr= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);       
}
mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
if (audioplayer == null) {
	audioplayer = (AudioPlayerOffline) findViewById(R.id.player);					
}

setDefaultLyricsToTextBox();

IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
registerReceiver(earPhoneStateReceiver, receiverFilter);
} 

@Override protected void onPause() { 
super.onPause(); 
// Must stay paired with the registerReceiver in onResume; unregistering a receiver that is not
// registered throws IllegalArgumentException.
unregisterReceiver(earPhoneStateReceiver);
}

@Override protected void onStop() { 
// Stops call listening, saves whether the fill step was still queued, then releases playback
// unless a configuration change is under way. A running recording is abandoned: its flags and
// buttons are reset and stopRecording releases recorder and camera without any processing.
super.onStop(); 

if(mgr!=null){      
mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
       
}
// Read before removeCallbacks below, which empties the queue and would make this always false.
fillSongPending = handlerFillSong.hasMessages(0);
handlerFillSong.removeCallbacks(runnableFillSong);
if(audioplayer != null) {
if (orientationChange!=true) {

audioplayer.stop();
audioplayer = null;
}
}
if  (mrec != null) {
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
// isChangingConfigurations is true while the activity is saved for a rotation or similar change,
// the only case in which this flag ends up true.
orientationChange = isChangingConfigurations();
}

@Override 
protected void onDestroy() {

// コールバック登録の解除
if(mgr!=null){      
mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
       
}

// Clears the flag when this destroy is not part of a configuration change or no player survived,
// so a later fresh launch does not skip parsing.
if(orientationChange && (!isChangingConfigurations() || audioplayer == null)){
orientationChange = false;
}


super.onDestroy();

}

/**
 * Fills both boxes with pages 0 and 1 in bold. With a non-English translation selected, each
 * original line is followed by the next translated line in yellow, the translation index running
 * on from page 0 into page 1. Example: page 0 with 3 lines and 5 translated lines shows
 * translations 0 to 2 under page 0, and page 1 starts at translation 3; lines beyond the
 * translation count get none.
 */
public void setDefaultLyricsToTextBox() {
if (hmPage!= null && hmPage.get(0)!=null) {

if (ml!=null && !ml.lang.equals("en")) {
Page p = hmPage.get(0);
String lines = "";
// parseXml ends each line with <br>; split drops the trailing empty piece, so this yields one
// entry per lyric line.
String[] temp = p.lines.split("<br>");

// The translation is split on the platform line separator, so each line of unicodeText pairs with
// one original line in order.
String[] OtherLanguageLyrics = ml.unicodeText.split(System.getProperty("line.separator"));
int line_num = 0;
for (String s: temp) {
lines += s + "<br>";
if (ml != null) {
	if (OtherLanguageLyrics.length > line_num) {
		lines += "<font color=\"#FFFF00\">" + OtherLanguageLyrics[line_num] + "</font><br>";
	}
}
line_num++;
}
String default_line = "<b>" +lines + "</b>";
txtLyricsEnglishOdd.setText(Html.fromHtml(default_line));

p = hmPage.get(1);
lines = "";
temp = p.lines.split("<br>");	
for (String s: temp) {
lines += s + "<br>";
if (ml != null) {
	if (OtherLanguageLyrics.length > line_num) {
		lines += "<font color=\"#FFFF00\">" + OtherLanguageLyrics[line_num] + "</font><br>";
	}
			}
		line_num++;
	}
	default_line = "<b>" +lines + "</b>";
	txtLyricsEnglishEven.setText(Html.fromHtml(default_line));
	
} else {	
	Page p = hmPage.get(0);
	String default_line = "<b>" +p.lines + "</b>";
	txtLyricsEnglishOdd.setText(Html.fromHtml(default_line));

	p = hmPage.get(1);
	default_line = "<b>" +p.lines + "</b>";
	txtLyricsEnglishEven.setText(Html.fromHtml(default_line));
	}
}
}

/**
 * Makes the spinner entry at position the current translation: picks the font by lang code (guj,
 * pa, otherwise Hindi), saves the title to PREFS_CURRENT_LANGUAGE so GetLanguageTask preselects it
 * next time, and passes title and text to the player. Errors go to HandleException.
 */
private void changeOtherLyricsLanguage(int position){
try {
	
	if(mLanguages!=null) {
		ml = mLanguages.get(position); 
		if (ml!= null) {
			/// set other lyrics
			 if (ml.lang.equals("guj")) {
				 Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_GUJARATI);
				txtLyricsEnglishOdd.setTypeface(font);
				txtLyricsEnglishEven.setTypeface(font);
			 } else if (ml.lang.equals("pa")) {
				 Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_PUNJABI);
				txtLyricsEnglishOdd.setTypeface(font);
				txtLyricsEnglishEven.setTypeface(font);
			 } else {
				 Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_HINDI);
				txtLyricsEnglishOdd.setTypeface(font);
				txtLyricsEnglishEven.setTypeface(font);
			 } 
		if (ml!=null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString(General.PREFS_CURRENT_LANGUAGE, ml.langTitle.toString());
			e.commit();
			
			audioplayer.setOtherLanguageLyrics(ml.langTitle, ml.unicodeText);
		}
		}
	}

	} catch (Exception e) {
		HandleException.catchException(e, true);
			
	}
}

/**
 * Builds mLanguages from JSON stored for this song in the local database. The expected shape is an
 * array whose first element is the array of translation objects with optional id, songid, lang,
 * title and unicodeText; absent fields keep the object's defaults. Errors are only printed,
 * leaving mLanguages null or partly filled.
 */
private class GetLanguageTask extends AsyncTask<Void, Void, Void> {
@Override
protected Void doInBackground(Void... params) {
try {
// Reset first so a failed load ends with null and onPostExecute shows the not-available toast.
mLanguages = null;
String result = mysHandler.getOtherLanguageLyrics(songId);
if (result != null && !result.equals("")) {
	JSONArray arrResp = new JSONArray(result);
	if (arrResp.length() > 0) {
		JSONArray arrJson = arrResp.getJSONArray(0);
		if (arrJson.length() > 0) {
			mLanguages = new ArrayList<MultiLanguageSongLyrics>();
			
			for (int i = 0; i < arrJson.length(); i++) { 
				MultiLanguageSongLyrics l = new MultiLanguageSongLyrics();
				JSONObject objLyrics = (JSONObject)arrJson.getJSONObject(i);
				// isNull is true for a missing key as well as for JSON null, so absent fields are
				// skipped instead of throwing.
				if (!objLyrics.isNull("id")) {
					l.id = objLyrics.getInt("id");
				}
				if (!objLyrics.isNull("songid")) {
					l.songid = objLyrics.getInt("songid");
				}
				if (!objLyrics.isNull("lang")) {
					l.lang = objLyrics.getString("lang");
				}
				if (!objLyrics.isNull("title")) {
					l.langTitle = objLyrics.getString("title");
				}
				if (!objLyrics.isNull("unicodeText")) {
					l.unicodeText = objLyrics.getString("unicodeText");
				}
				mLanguages.add(l);
			}
		}
	}
}

// Appends the request entry after the real translations; spinner position equals list index, which
// the item listener relies on. Example: two translations give a list of three with the request
// entry at index 2.
if (mLanguages != null) {
	if (mLanguages.size() > 0) {
		MultiLanguageSongLyrics mll = new MultiLanguageSongLyrics();
		mll.id = -1;
		mll.songid = -1;
		mll.unicodeText = "";
		mll.lang = "NIL";
		mll.langTitle = getString(R.string.request_language_title);
		mLanguages.add(mll);
	}
 
  }

} catch (Exception e) {
e.printStackTrace();
}
return null;
}

@SuppressWarnings("deprecation")
@Override
protected void onPostExecute(Void result) {
super.onPostExecute(result);
// Fills the adapter in list order and picks the entry whose title matches the saved language,
// ignoring case; if several match the last wins, and if none does selected keeps its earlier
// value, 0 on a fresh instance.
if (mLanguages != null && mLanguages.size() > 0) {
 
 // API level 11 and above uses spinner_item, older levels spinner_item_black.
 if (Build.VERSION.SDK_INT >= 11) {
ddLanguageAdapter = new ArrayAdapter<CharSequence>(SongDetailsOfflineActivity.this, R.layout.spinner_item);
} 
else {
ddLanguageAdapter = new ArrayAdapter<CharSequence>(SongDetailsOfflineActivity.this, R.layout.spinner_item_black);
}

for (MultiLanguageSongLyrics m: mLanguages) {
ddLanguageAdapter.add(m.langTitle);
if (m.langTitle.equalsIgnoreCase(prefs.getString(General.PREFS_CURRENT_LANGUAGE, ""))) {
	selected = mLanguages.indexOf(m);
}
}
ddLanguage.setAdapter(ddLanguageAdapter);
ddLanguage.setSelection(selected);
changeOtherLyricsLanguage(selected);
} else {
Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.other_lyrics_not_available), Toast.LENGTH_LONG).show();
}

// More than two entries means at least two real translations plus the request entry, so the
// spinner is shown; with one translation or none, the request button replaces it.
if (mLanguages != null && mLanguages.size() > 2) {
((Spinner) findViewById(R.id.ddLanguage)).setVisibility(View.VISIBLE);
((Button) findViewById(R.id.btnRequestLanguage)).setVisibility(View.INVISIBLE);
} else {
((Spinner) findViewById(R.id.ddLanguage)).setVisibility(View.INVISIBLE);
((Button) findViewById(R.id.btnRequestLanguage)).setVisibility(View.VISIBLE);
}
 
}
}

/**
 * Reads the lyrics XML: each page element gives fade-in and fade-out start and duration through
 * General.DateToLong, plus its line elements, whose word elements hold syllabe elements with
 * start, end and text. Each syllable with a start becomes a Word in the page's hmWord keyed by
 * that start, and all syllable text is joined into Page.lines. A missing file is skipped; an
 * exception stops parsing, keeping the pages read so far.
 */
private void parseXml(File f) {
boolean exists = f.exists();
try {
if (exists) {
pageFadeInDelayed.clear();
pageFadeOutDelayed.clear();
DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

Document doc = builder.parse(f);
NodeList nodesPage = doc.getElementsByTagName("page");
for (int i = 0; i < nodesPage.getLength(); i++) {
Element element = (Element) nodesPage.item(i);

// The four fade values are read with item(0), so each page element must contain all four tags.
Long nodesfadeinstart = General.DateToLong(element
		.getElementsByTagName("fadeinstart").item(0).getTextContent());
Long nodesfadeinduration = General.DateToLong(element
		.getElementsByTagName("fadeinduration").item(0).getTextContent());
Long nodesfadeoutstart = General.DateToLong(element
		.getElementsByTagName("fadeoutstart").item(0).getTextContent());
Long nodesfadeoutduration = General.DateToLong(element
		.getElementsByTagName("fadeoutduration").item(0).getTextContent());

FadeIn fi = new FadeIn();
fi.duration = nodesfadeinduration;
fi.delayed = nodesfadeinstart;
pageFadeInDelayed.put(i, fi);

FadeOut fo = new FadeOut();
fo.duration = nodesfadeoutduration;
fo.delayed = nodesfadeoutstart;
pageFadeOutDelayed.put(i, fo);

NodeList nodesLine = element.getElementsByTagName("line");
int totalLineInPage = nodesLine.getLength();
// Pages without line elements get fade entries but no Page, so hmPage can lack an index that the
// fade maps have.
if (totalLineInPage > 0) {
String current_line = "";

Page p = new Page();
for (int j = 0; j < totalLineInPage; j++) {
	Element elementLine = (Element) nodesLine.item(j);
	String line_no = elementLine.getAttribute("id");
	NodeList nodesWord = elementLine.getElementsByTagName("word");
int totalWordInPage = nodesWord.getLength();
if (totalWordInPage > 0) {
// key keeps the start of the most recent syllable that had one; after each word the space, and
// after each line the <br>, are also appended to that Word's text, so the stored word texts carry
// the same spacing and line breaks as Page.lines.
Long key = null;
for (int k = 0; k < totalWordInPage; k++) {
	Element elementWord = (Element) nodesWord.item(k);
	NodeList nodesSyllabe = elementWord.getElementsByTagName("syllabe");
int totalSyllabeInPage = nodesSyllabe.getLength();
if (totalSyllabeInPage > 0) {
for (int l = 0; l < totalSyllabeInPage; l++) {
		Word w = new Word();
		Element elementSyllabe = (Element) nodesSyllabe.item(l);
		NodeList nodesStart = elementSyllabe.getElementsByTagName("start");

if (nodesStart.getLength() > 0) {
		w.start = nodesStart.item(0).getTextContent();
		w.lng_start = General.DateToLong(w.start);
	}

NodeList nodesEnd = elementSyllabe.getElementsByTagName("end");
	if (nodesEnd.getLength() > 0) {
		w.end = nodesEnd.item(0).getTextContent();
		w.lng_end = General.DateToLong(w.end);
	}
	NodeList nodesText = elementSyllabe.getElementsByTagName("text");
	if (nodesText.getLength() > 0) {
		w.text = nodesText.item(0).getTextContent();
		current_line += w.text;
	}
	w.page_no = i;
	// The line's id attribute must be an integer; Integer.valueOf throws otherwise and ends the
	// parse.
	w.line_no = Integer.valueOf(line_no);
	if (w.start != null) {
		key = w.lng_start;
		p.hmWord.put(key, w);
	} 
	}
// Example: a line with words Hel+lo and world builds "Hello " then "Hello world ", and the line
// end below makes it "Hello world <br>".
current_line += " ";
Word w = p.hmWord.get(key);
String text = w.text;
w.text = text + " ";
p.hmWord.put(key, w);
}
}
current_line += "<br>";
Word w = p.hmWord.get(key);
String text = w.text;
w.text = text + "<br>";
p.hmWord.put(key, w);
}
}
p.lines = current_line;
p.page_no = i;
// Page index equals the page element's position, matching the keys of the fade maps.
hmPage.put(i, p);
}
}
} 
} catch (Exception e) {
e.printStackTrace();
} 
}

/**
 * When the device reports a front camera, asks which one to use in a dialog that starts on the
 * back camera; OK records with the choice and Cancel does nothing. Without a front camera it
 * records with camera 0 at once.
 */
public void chooseCamera(final View view) {
if (isFrontCamera()) {
final Dialog dialog = new Dialog(SongDetailsOfflineActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
dialog.setContentView(R.layout.camera_switch_dialog);
dialog.setCancelable(true); 
dialog.show();
currentCameraId = 0;
IsFront = false;
final RadioButton radioFront = (RadioButton) dialog.findViewById(R.id.radioFrontCam);
final RadioButton radioBack = (RadioButton) dialog.findViewById(R.id.radioBackCam);
// The touch listeners keep the radio pair exclusive by hand and return false so the radio still
// processes the touch itself.
radioBack.setOnTouchListener(new View.OnTouchListener() {

@Override
public boolean onTouch(View v, MotionEvent event) {
	if(radioBack.isChecked()!=true){
	radioBack.setChecked(true);
	radioFront.setChecked(false);
	currentCameraId = 0;
	IsFront = false;
	}
	return false;
}
}); 


radioFront.setOnTouchListener(new View.OnTouchListener() {

@Override
public boolean onTouch(View v, MotionEvent event) {
	if(radioFront.isChecked()!=true){
		radioFront.setChecked(true);
		radioBack.setChecked(false);
		currentCameraId = 1;
		IsFront = true;
	}
	return false;
}
});
Button btnOk = (Button)dialog.findViewById(R.id.dialogOk);
btnOk.setOnClickListener(new View.OnClickListener() {

@Override
public void onClick(View v) {
	dialog.dismiss();
	recordVideo(view);
}
});

Button btnCancel = (Button)dialog.findViewById(R.id.dialogCancel);
btnCancel.setOnClickListener(new View.OnClickListener() {

@Override
public void onClick(View v) {
	dialog.dismiss();
}
});

} else {
IsFront = false;
currentCameraId = 0;
recordVideo(view);
}
}

/**
 * True when any camera reports CAMERA_FACING_FRONT; the loop does not stop at the first match.
 */
private boolean isFrontCamera() {
boolean success = false;
Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
int cameraCount = Camera.getNumberOfCameras();
for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
Camera.getCameraInfo( camIdx, cameraInfo );
if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
success = true;

}
}
return success;
}


/**
 * Toggle for the video record button. From idle it swaps in the preview, schedules startRecording
 * after 100 ms and sets videoRec at once so the next tap takes the stop branch. While recording it
 * saves playing state and end position, pauses, releases recorder and camera and starts
 * CreateVideoRecording.
 */
public void recordVideo(View v) {
if(videoRec ==0 && audioRec ==0) {
	try {
		hideLanguageView();
		hStartRecording.postDelayed(rStartRecording, 100);
		videoRec = 1;
	} catch (Exception e) {
		HandleException.catchException(e, true);
		videoRec = 0;
		mrec.release();
		recAudio.setEnabled(true);
		recAudio.setBackgroundResource(R.drawable.button_blue_selector);
		showLanguageView();
	}

} else if(mrec != null && videoRec == 1 && audioRec == 0) {
// End position for the instrumental cut in the mix path, read from the player before pausing.
songPlaying = audioplayer.isPlaying();
recordingEndMilli = audioplayer.getCurrentPosition();


if(audioplayer!=null){
	if (audioplayer.isPlaying()!=null && audioplayer.isPlaying()){ 
	audioplayer.pause(); 
	} 
}


stopRecording();
showLanguageView(); 
new CreateVideoRecording().execute();
}
}



/**
 * Layout-reachable handler that runs one fixed command, dropping video and copying the audio
 * track, on fixed paths with an empty finish listener.
 */
public void runcommand(View v) {
	
	runFFMPEGCMD("ffmpeg -i /mnt/sdcard/sing2learn/media/recMon_Nov_18_14_31_47_IST_2013.mp4 -vn -acodec copy /mnt/sdcard/sing2learn/temp/novokal_cut.aac", "", new RunningFinishListner() {
		
		@Override
		public void finishRunning() {
			
		}
	});
}

/**
 * Configures the base class's transcoding run on the UI thread: finish listener, command, dialog
 * title and message, then runTranscoing. Multi-step pipelines chain by calling this again inside
 * the previous step's finishRunning, so step order follows the nesting.
 */
private void runFFMPEGCMD(final String commandStr,final String msg,final RunningFinishListner r) {
	
	runOnUiThread(new Runnable() {
		public void run() {
			
					Log.i("command", commandStr);
					setRunningFinishListner(r);
					setCommand(commandStr);
					setProgressDialogTitle(getString(R.string.processing_dialog));
					setProgressDialogMessage(msg);
					runTranscoing();
		}
	});
}

@SuppressLint("InlinedApi")
private String[] watermarkProperties(String VideoMp4){
copyFromAssetToWorkingDir("ic_launcher.png");
copyFromAssetToWorkingDir("ic_launcher_dub.png");
tempVideoFLV = "temp_"+VideoMp4.replace(".mp4", ".flv");
finalVideoAVI = "final_"+VideoMp4.replace(".mp4", ".avi");
MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
metaRetriever.setDataSource(General.MediaPath + File.separator + VideoMp4);
String h;
if (Build.VERSION.SDK_INT >= 14) {
h = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
} else { 
	h = "320";
}
String w;
if (Build.VERSION.SDK_INT >= 14) {
w = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
} else {
w = "480";
}
String o;
if (Build.VERSION.SDK_INT >= 14) {
o = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
} else {
o = "3810000";
}
Log.d("ffmpeg4android", "Original:\t"+w+"x"+h+"|bitrate:\t"+o);
try {
metaRetriever.release();
} catch (IOException e) {
e.printStackTrace();
}
return new String[]{w,h,o};
}

/**
 * Replaces any older copy in MediaPath with the asset of the same name, streaming through a
 * 10000-byte buffer; failures are only printed.
 */
private void copyFromAssetToWorkingDir(String filename){
try{
File destLic = new File(General.MediaPath, filename);
if(destLic.exists()){
destLic.delete();
}
Log.i("ffmpeg4android", "Adding lic file at " + destLic.getAbsolutePath());
AssetManager assetManager = getApplication().getAssets();
InputStream is = assetManager.open(filename);
BufferedOutputStream o = null;
try {
	byte[] buff = new byte[10000];
	o = new BufferedOutputStream(new FileOutputStream(destLic), buff.length);
	int read = 0;
	while ((read = is.read(buff)) > -1) {
		o.write(buff, 0, read);
	}
} finally {
	is.close();
	if(o != null) o.close();
}
Log.i("ffmpeg4android", "Copy " + destLic.getAbsolutePath() + " from assets to SDCARD finished succesfully");
} catch(Exception e) {
e.printStackTrace();
}
}

/**
 * Output names set by watermarkProperties and read by the ffmpeg finish callbacks and the upload.
 */
String finalVideoAVI = "";
String tempVideoFLV = "";

/**
 * Turns the raw camera file into the final video and uploads or keeps it. With a headset it
 * fetches the instrumental if needed and hands off to MixVideoRecording. Otherwise it watermarks
 * and rescales the capture into tempVideoFLV, deletes the raw file, rotates into finalVideoAVI,
 * deletes the FLV, then uploads when online or rescans when offline. doInBackground returns once
 * the first ffmpeg step is queued; later steps run from finish callbacks.
 */
private class CreateVideoRecording extends AsyncTask<Void, Integer, Void> {

private ProgressDialog progressD;

private boolean error=false;
@Override
protected void onPreExecute() {
TestFlight.log("song detail video recording pre exe");
progressD = new ProgressDialog(SongDetailsOfflineActivity.this);
progressD.setMessage(getString(R.string.txt_please_wait));
progressD.show();

super.onPreExecute();
}

@Override
protected void onProgressUpdate(Integer... values) {
super.onProgressUpdate(values);
progressD.setProgress(values[0]);
}

@Override
protected Void doInBackground(Void... params) {
if (is_mix_recording){
		TestFlight.log("song detail video recording type mixes");
		if(!is_novokal_loaded){ 
			// The instrumental comes from a local copy named by songWithoutVioce in the media
			// folder if present, otherwise from the upload directory, and is saved in the temp
			// folder as General.NoVocalAudioFileName.
			getMixingSong(General.ServerUploadDirPath +getIntent().getStringExtra("songWithoutVioce"),General.NoVocalAudioFileName);
		}
		try {
			
			publishProgress(60);
			MixVideoRecording();
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressD.dismiss();
				}
			});
			e.printStackTrace();
			
		} 
} else {
publishProgress(80);
videoRec=0;
// Without a headset the capture is used as recorded; a missing file only produces a toast.
File file = new File(General.MediaPath + File.separator + filename);
if (!file.exists()) {
	runOnUiThread(new Runnable() {
		public void run() {
			Toast.makeText(SongDetailsOfflineActivity.this,
					getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
		}
	});
} else {
	final String[] video_params = watermarkProperties(filename);		
	String commandStr = "";
	// Front camera: ic_launcher.png 10 px from the left and bottom; back camera:
	// ic_launcher_dub.png 10 px from the right and top. -s keeps the source size and -b its
	// bitrate, with audio at 160 kb/s and 44100 Hz; -y overwrites an old temp file.
	if(IsFront){
		commandStr = "ffmpeg -y -i "+General.MediaPath + File.separator +filename+" -i "+General.MediaPath+File.separator+"ic_launcher.png -filter_complex overlay=10:main_h-overlay_h-10 -s "+video_params[0]+"x"+video_params[1]
				+" -b "+video_params[2]+" -ab 160k -ar 44100 "+General.MediaPath + File.separator +tempVideoFLV;
	} else {
		commandStr = "ffmpeg -y -i "+General.MediaPath + File.separator +filename+" -i "+General.MediaPath+File.separator+"ic_launcher_dub.png -filter_complex overlay=main_w-overlay_w-10:10 -s "+video_params[0]+"x"+video_params[1]
				+" -b "+video_params[2]+" -ab 160k -ar 44100 "+General.MediaPath + File.separator +tempVideoFLV;
	}
	runFFMPEGCMD(commandStr,"Creating Video Step 4/3",new RunningFinishListner() {
		
		@Override
		public void finishRunning() {
			Log.d("ffmpeg4android",tempVideoFLV+" created succesfully");
			// removing last recording 
			File file = new File(General.MediaPath+File.separator+filename);
			if (file.exists()) {
				file.delete();
			}
			publishProgress(90);
			
			String commandStr = "";
			// rotate takes radians: PI/2 is 90 degrees for the back camera and PI+PI/2 is 270
			// degrees for the front one; ow=ih:oh=iw swaps width and height so the turned frame
			// fits.
			if(IsFront){
				commandStr = "ffmpeg -i " + General.MediaPath + File.separator +tempVideoFLV+ " -vf rotate='PI+PI/2:ow=ih:oh=iw'"
						+ " -b "+video_params[2]+" -ab 160k -ar 44100 "+General.MediaPath + File.separator +finalVideoAVI;
			} else {

				commandStr = "ffmpeg -i " + General.MediaPath + File.separator +tempVideoFLV+ " -vf rotate='PI/2:ow=ih:oh=iw'"
						+ " -b "+video_params[2]+" -ab 160k -ar 44100 "+General.MediaPath + File.separator +finalVideoAVI;				
						
			}
			
			runFFMPEGCMD(commandStr,"Creating Video Step 5/3", new RunningFinishListner() {
				
				@Override
				public void finishRunning() {
					Log.d("ffmpeg4android",finalVideoAVI+" created succesfully");
					// removing temporary video
					File file = new File(General.MediaPath +File.separator+tempVideoFLV);
					if (file.exists()) {
						file.delete();
					}
					publishProgress(100);
					// dismiss progress
					progressD.dismiss();
					
					// Online: shows a horizontal upload dialog and uploads on a separate thread
					// with type "1" (video). The integer in a successful response becomes the
					// Recording id stored with the AVI name; any failure shows the upload error
					// toast. Each outcome ends in postexecute on the UI thread.
					if(General.isOnline(SongDetailsOfflineActivity.this)){
						TestFlight.log("song detail video recording type normal");
						runOnUiThread(new Runnable() {
							public void run() {
								progressD.dismiss();
								uploadDialog = new ProgressDialog(SongDetailsOfflineActivity.this);
								uploadDialog.setCancelable(false);
								uploadDialog.setMessage(getString(R.string.uploading_dialog));
								uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								uploadDialog.setProgress(0);
								uploadDialog.setMax(100);
								uploadDialog.show();
							}
						});
						TestFlight.log("song detail video recording uploading video");
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									ParsedResponse p = Soap.apiUploadSong(
											SongDetailsOfflineActivity.this, 
											prefs.getInt(General.PREFS_id, -1), 
											songId, 
											songname, 
											artist, "1", 
											General.MediaPath + File.separator + finalVideoAVI, 
											new FileUploadListener() {
														
														@Override
														public void onFileUploadFinish() {
															
														}
														
														@Override
														public void onFileUpload(final int progress) {
															runOnUiThread(new Runnable() {
																public void run() {
																	uploadDialog.setProgress(progress);
																}
															});
															
														}
														
														@Override
														public void onError(final String message) {
															runOnUiThread(new Runnable() {
																public void run() {
																	uploadDialog.dismiss();
																	if (message != null && !message.equals("")) {
																		Toast.makeText(SongDetailsOfflineActivity.this, 
																				message,
																				Toast.LENGTH_LONG).show();
																	}
																	postexecute();
																}
															});
															
														}
													});
									if (!p.error) {
										Recording r = new Recording();
										r.createdDate = "" + System.currentTimeMillis();
										r.filePath = finalVideoAVI;
										r.songTitle = songname; 
										r.songArtist = artist;
										r.isVideo = 1;
										r.id = (Integer)p.o;
										
										recordingHandler.addData(r);
										TestFlight.log("song detail video recording saved to local DB");
										TestFlight.log("song detail video recording uploading video response : ");
										runOnUiThread(new Runnable() {
											public void run() {
												postexecute();	
											}
										});
										
									} else {
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(SongDetailsOfflineActivity.this, 
														getString(R.string.error_upload_recordings), 
														Toast.LENGTH_SHORT).show();
												postexecute();
											}
										});
										
									}
								} catch (ClientProtocolException e) {
									
									e.printStackTrace();
		                        	
		                        	// The stack trace is captured into a string to send with the
		                        	// remote log line below.
		                        	ByteArrayOutputStream baos=new ByteArrayOutputStream();
									PrintStream stream=new PrintStream(baos);
									e.printStackTrace(stream);
									stream.flush();
									
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(SongDetailsOfflineActivity.this, 
													getString(R.string.error_upload_recordings), 
													Toast.LENGTH_SHORT).show();
											postexecute();
										}
									});
									TestFlight.log("song detail video recording ClientProtocolException : "+new String(baos.toByteArray()));
								} catch (Exception e) {
									e.printStackTrace();
									
									ByteArrayOutputStream baos=new ByteArrayOutputStream();
									PrintStream stream=new PrintStream(baos);
									e.printStackTrace(stream);
									stream.flush();
									
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(SongDetailsOfflineActivity.this, 
													getString(R.string.error_upload_recordings), 
													Toast.LENGTH_SHORT).show();
											postexecute();
										}
									});
									TestFlight.log("song detail video recording IOException : "+new String(baos.toByteArray()));
								}
								
							}
						}).start();
					} else {
						// Offline: nothing is uploaded; a media scan of external storage is
						// requested so the new file shows up, and the success toast is shown.
						runOnUiThread(new Runnable() {
							public void run() {
								MediaScannerConnection.scanFile(SongDetailsOfflineActivity.this,
									    new String[] { 
									            Environment.getExternalStorageDirectory()
												.toString()}, null,
									    new MediaScannerConnection.OnScanCompletedListener() {
									        public void onScanCompleted(String path, Uri uri) {
									            Log.i("Gallery", "Scanned"); 
									        }
									});
								progressD.dismiss();
								Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.success_create_recording) , Toast.LENGTH_SHORT).show();
							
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
 * Closes whichever of the three dialogs are showing, then, unless error is set, resumes playback
 * if it had been playing and the player has a position above zero.
 */
private void postexecute() {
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
if(error){
new AlertDialog.Builder(SongDetailsOfflineActivity.this)
.setMessage(getResources().getString(R.string.error_recording))
.setPositiveButton(getString(R.string.ok),
new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog,
	int whichButton) {
if(songPlaying!=null && songPlaying) {
	if (audioplayer != null) {
	audioplayer.resume();
	}
} 

}
});
} else {
if(audioplayer!=null){ 
Integer curpos = audioplayer.getMediaPlayerCurrentPosition();
if(curpos!=null && curpos>0){
		if(songPlaying!=null && songPlaying) {
			audioplayer.resume();
		}		
}
}
} 
}

/**
 * Copies or downloads the instrumental into the temp folder under params[1], or a timestamp name
 * when that is null, reporting progress from 5 upward by 0.07 per 25600-byte read, capped at 60.
 * Example: 100 reads report 12; about 785 reads, about 20 MB, reach the cap. Success sets
 * is_novokal_loaded; errors are only printed.
 */
private void getMixingSong(String ... params){
try {
File dir = new File(General.TempImagePath);
if (!dir.exists()) {
dir.mkdirs();
}

// The local copy is looked for under the same name in the media folder; only when it is absent is
// params[0] fetched over HTTP.
File srcLocation = new File(General.MediaPath + File.separator + getIntent().getStringExtra("songWithoutVioce"));
try
{
InputStream is;

	URL ulrn;
	if(srcLocation.exists()) {
		is = new FileInputStream(srcLocation);
	} else {
	ulrn = new URL(params[0]);
	HttpURLConnection con = (HttpURLConnection) ulrn.openConnection();
	is = con.getInputStream();
	}
	
String fileName;
if (params[1] == null) {
fileName = String.valueOf(System.currentTimeMillis());
} else {
fileName = params[1];
}
File file = new File(General.TempImagePath, fileName);
if (file.exists()) {
file.delete();
}
float progress=5;
OutputStream fOut = null;
try {
fOut = new FileOutputStream(file);
byte[] bytes = new byte[25600];
int read;
while( (read = is.read(bytes)) != -1)
{
    fOut.write(bytes, 0, read);
    progress += 0.07;
    if (progress <= 60)  publishProgress(Math.round(progress));
}
fOut.flush();
} finally {
is.close();
if (fOut != null) fOut.close();
}
is_novokal_loaded = true;
} 
catch (Exception e)
{
e.printStackTrace();
}
} catch (Exception e) {
e.printStackTrace();
}
}

@SuppressWarnings("deprecation")
private void MixVideoRecording() throws JavaLayerException, IOException, InterruptedException {

	File fchk = new File(General.MediaPath + File.separator+filename);
	if(!fchk.exists()) {
		videoRec = 0;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SongDetailsOfflineActivity.this,  getString(R.string.error_create_recording),  Toast.LENGTH_SHORT).show();
			}
		});
	} else {
		// Shift applied to both cut times, 0 here so the cut starts at the recorded start; the
		// audio path uses 300. Times are shifted only when the start stays at or above zero.
		int delayMilliForSync = 0;
		String cut_base_mp3= General.TempImagePath +File.separator + "novokal_cut.mp3"; 
		
		if(recordingStartMilli - delayMilliForSync >= 0) {
		recordingStartMilli -= delayMilliForSync;
		recordingEndMilli -= delayMilliForSync;
		}
		if(recordingStartMilli < 0) {
			recordingStartMilli = 0;
		}
		Mp3Fenge helper =  new Mp3Fenge(new File(General.NoVocalAudio));
		// The millisecond range is cast to int; Mp3Fenge writes the instrumental section between
		// them to novokal_cut.mp3.
		helper.generateNewMp3ByTime(new File(cut_base_mp3), (int)recordingStartMilli, (int)recordingEndMilli); 

		publishProgress(70);
		
		final String NoVocalCutAAC= General.TempImagePath + File.separator + "novokal_cut.aac";
		// Earlier outputs with the same names are deleted first so each step writes a new file.
		File f = new File(NoVocalCutAAC);
		if(f.exists()) {
			f.delete();
		}
		final String base_aac = General.TempImagePath + File.separator + "base.aac";
		File f2 = new File(base_aac);
		if(f2.exists()) {
			f2.delete();
		}
		
		Thread.sleep(500);
		runFFMPEGCMD("ffmpeg -i "+ cut_base_mp3 + " -c:a aac -strict experimental -ab 128k -ar 48000 "+base_aac,"Creating Video Step 1/3", new RunningFinishListner() {
			
			@Override
			public void finishRunning() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress(75);
				// This step copies the recorded file's audio track without re-encoding into
				// NoVocalCutAAC.
				runFFMPEGCMD("ffmpeg -i "+General.MediaPath+File.separator+filename+" -vn -acodec copy "+NoVocalCutAAC,"Creating Video Step 1/3",new RunningFinishListner() {
					
					@Override
					public void finishRunning() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						publishProgress(80);
						final String MixedAAC = General.TempImagePath + File.separator + "mixed.aac";
						
						File f = new File(MixedAAC);
						if(f.exists()) {
							f.delete();
						}
						// amix with duration=shortest ends the mix with the shorter input, so an
						// instrumental cut longer than the capture is trimmed to it.
						runFFMPEGCMD("ffmpeg -i "+NoVocalCutAAC+" -i "+base_aac+" -filter_complex amix=inputs=2:duration=shortest -strict experimental -ab 128k -ar 48000 "+MixedAAC,"Creating Video Step 2/3",new RunningFinishListner() {
							@Override
							public void finishRunning() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								publishProgress(88);
								String VideoMp4 = General.MediaPath+File.separator+"final_"+filename;
								File f = new File(VideoMp4);
								if(f.exists()) {
									f.delete();
								}
								// -map 0:0 takes the first stream of the capture and -map 1:0 the
								// mixed audio, both copied; aac_adtstoasc converts the ADTS AAC
								// headers into the form the MP4 container needs.
								runFFMPEGCMD("ffmpeg -i "+General.MediaPath+File.separator+filename+" -i "+MixedAAC+" -c copy -map 0:0 -map 1:0 -bsf:a aac_adtstoasc "+VideoMp4,"Creating Video Step 3/3",new RunningFinishListner() {
									@Override
									public void finishRunning() {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										publishProgress(90);
										
										File file = new File(General.MediaPath+File.separator+filename);
										if (file.exists()) {
											file.delete();
										}
										final String newfilename = "final_"+filename;
										final String[] video_params = watermarkProperties(newfilename);
										
										// In the mix path the watermark is ic_launcher.png at
										// bottom-left for either camera; only the rotation below
										// depends on IsFront.
										String commandStr = "ffmpeg -y -i "+General.MediaPath + File.separator +newfilename+" -i "+General.MediaPath+File.separator+"ic_launcher.png -filter_complex overlay=10:main_h-overlay_h-10 -s "+video_params[0]+"x"+video_params[1]
												+" -b "+video_params[2]+" -ab 160k -ar 44100 "+General.MediaPath + File.separator +tempVideoFLV;
										runFFMPEGCMD(commandStr,"Creating Video Step 4/3",new RunningFinishListner() {
											
											@Override
											public void finishRunning() {
												Log.d("ffmpeg4android",tempVideoFLV+" created succesfully");
												// removing last recording 
												File file = new File(General.MediaPath+File.separator+newfilename);
												if (file.exists()) {
													file.delete();
												}
												publishProgress(95);
												
												String commandStr = "ffmpeg -i " + General.MediaPath + File.separator +tempVideoFLV+ " -vf rotate='"+(IsFront ? "PI+PI/2" : "PI/2")+":ow=ih:oh=iw'"
														+ " -b "+video_params[2]+" -ab 160k -ar 44100 "+General.MediaPath + File.separator +finalVideoAVI;
												runFFMPEGCMD(commandStr,"Creating Video Step 5/3", new RunningFinishListner() {
													
													@Override
													public void finishRunning() {
														Log.d("ffmpeg4android",finalVideoAVI+" created succesfully");
														// removing temporary video
														File file = new File(General.MediaPath +File.separator+tempVideoFLV);
														if (file.exists()) {
															file.delete();
														}
														publishProgress(100);
														if(General.isOnline(SongDetailsOfflineActivity.this)){
															runOnUiThread(new Runnable() {
																public void run() {
																	progressD.dismiss();
																	uploadDialog = new ProgressDialog(SongDetailsOfflineActivity.this);
																	uploadDialog.setCancelable(false);
																	uploadDialog.setMessage(getString(R.string.uploading_dialog));
																	uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
																	uploadDialog.setProgress(0);
																	uploadDialog.setMax(100);
																	uploadDialog.show();
																}
															});
															
															// Same upload as the non-mix path; here videoRec is
															// cleared on success, and the raw file name is
															// deleted afterwards whatever the outcome.
															new Thread(new Runnable() {
																
																@Override
																public void run() {
																	try {
																		ParsedResponse p = Soap.apiUploadSong(
																				SongDetailsOfflineActivity.this, 
																				prefs.getInt(General.PREFS_id, -1), 
																				songId, 
																				songname, 
																				artist, "1", 
																				General.MediaPath + File.separator + finalVideoAVI, 
																				new FileUploadListener() {
																							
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
																								uploadDialog.dismiss();
																								runOnUiThread(new Runnable() {
																								
																									@Override
																									public void run() {
																										if (message != null && !message.equals(""))  {
																											Toast.makeText(SongDetailsOfflineActivity.this, 
																													message,
																													Toast.LENGTH_LONG).show();
																										}
																										postexecute();
																									}
																								});
																								
																							}
																						});
																		if (!p.error) {
																			videoRec = 0;
																			Recording r = new Recording();
																			r.createdDate = "" + System.currentTimeMillis();
																			r.filePath = finalVideoAVI;
																			r.songTitle = songname; 
																			r.songArtist = artist;
																			r.isVideo = 1;
																			r.id = (Integer)p.o;
																			
																			recordingHandler.addData(r);
																			TestFlight.log("song detail video recording saved to local DB");
																			TestFlight.log("song detail video recording uploading video response : ");
																			runOnUiThread(new Runnable() {
																				public void run() {
																					postexecute();	
																				}
																			});
																			
																		} else {
																			runOnUiThread(new Runnable() {
																				public void run() {
																					Toast.makeText(SongDetailsOfflineActivity.this, 
																							getString(R.string.error_upload_recordings), 
																							Toast.LENGTH_SHORT).show();
																					postexecute();
																				}
																			});
																			
																		}
																	} catch (ClientProtocolException e) {
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(SongDetailsOfflineActivity.this, 
																						getString(R.string.error_upload_recordings), 
																						Toast.LENGTH_SHORT).show();
																				postexecute();
																			}
																		});
																		e.printStackTrace();
																	} catch (Exception e) {
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(SongDetailsOfflineActivity.this, 
																						getString(R.string.error_upload_recordings), 
																						Toast.LENGTH_SHORT).show();
																				postexecute();
																			}
																		});
																		e.printStackTrace();
																	}
																	File f = new File(General.MediaPath+File.separator+filename);
																	if (f.exists()) {
																		f.delete();
																	}
																	
																}
															}).start();
														} else {
															runOnUiThread(new Runnable() {
																public void run() {
																	MediaScannerConnection.scanFile(SongDetailsOfflineActivity.this,
																		    new String[] { 
																		            Environment.getExternalStorageDirectory()
																					.toString()}, null,
																		    new MediaScannerConnection.OnScanCompletedListener() {
																		        public void onScanCompleted(String path, Uri uri) {
																		            Log.i("Gallery", "Scanned"); 
																		        }
																		});
																	progressD.dismiss();

																	Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.success_create_recording) , Toast.LENGTH_SHORT).show();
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
 * Leaves the recording layout: hides preview and stop button, shows the mode buttons and lyric
 * backgrounds, and re-enables learn and request-language.
 */
private void showLanguageView() {
surfaceView.setVisibility(View.GONE);
stopVideo.setVisibility(View.GONE);
rlButtons.setVisibility(View.VISIBLE);
txtLyricsEnglishOdd.setBackgroundResource(R.drawable.lyrics_bg);
txtLyricsEnglishEven.setBackgroundResource(R.drawable.lyrics_bg);
btnLearn.setEnabled(true);
btnLearn.setBackgroundResource(R.drawable.button_green_selector);
btnRequestLanguage.setEnabled(true);
btnRequestLanguage.setBackgroundResource(R.drawable.button_black_selector);
}

/**
 * Recording layout: shows the camera preview and stop button, clears the lyric backgrounds and
 * disables learn and request-language.
 */
private void hideLanguageView() {
rlButtons.setVisibility(View.GONE);
surfaceView.setVisibility(View.VISIBLE);
stopVideo.setVisibility(View.VISIBLE);
txtLyricsEnglishOdd.setBackgroundResource(android.R.color.transparent);
txtLyricsEnglishEven.setBackgroundResource(android.R.color.transparent);
btnLearn.setEnabled(false);
btnLearn.setBackgroundResource(R.drawable.btn_disable);
btnRequestLanguage.setEnabled(false);
btnRequestLanguage.setBackgroundResource(R.drawable.btn_disable);
}

/**
 * Disables the mode buttons for an audio recording; resetBackground reverses every change made
 * here.
 */
private void setBackground() {
btnLearn.setEnabled(false);
withVocal.setEnabled(false);
btnMemory.setEnabled(false);
withVocal.setBackgroundResource(R.drawable.btn_disable);
btnMemory.setBackgroundResource(R.drawable.btn_disable);
btnLearn.setBackgroundResource(R.drawable.btn_disable);
btnRequestLanguage.setEnabled(false);
btnRequestLanguage.setBackgroundResource(R.drawable.btn_disable);
}

private void resetBackground() {
btnLearn.setEnabled(true);
withVocal.setEnabled(true);
btnMemory.setEnabled(true);
withVocal.setBackgroundResource(R.drawable.button_purple_selector);
btnMemory.setBackgroundResource(R.drawable.button_green_selector);
btnLearn.setBackgroundResource(R.drawable.button_green_selector);
btnRequestLanguage.setEnabled(true);
btnRequestLanguage.setBackgroundResource(R.drawable.button_black_selector);
}

/**
 * Opens the selected camera if needed and picks a video size from its preview sizes: sorted by
 * area ascending, the first with a width of 480 or more; if none qualifies, the size the device
 * listed first is kept. Example: 320x240, 640x480 and 1280x720 give 640x480. It then configures
 * and starts MediaRecorder and records the player position as the recording start.
 */
protected void startRecording() throws IOException {
if(mCamera==null){

mCamera = Camera.open(currentCameraId);

}

List<Camera.Size> tmpList = mCamera.getParameters().getSupportedPreviewSizes();

int videoWidth = tmpList.get(0).width;
int videoHeight = tmpList.get(0).height;
// smallest preview size first, then pick the first one at least 480 wide
Collections.sort(tmpList, new Comparator<Camera.Size>(){
public int compare(Camera.Size first, Camera.Size second) {
return (first.width * first.height) - (second.width * second.height);
}});
for (Camera.Size s: tmpList) {
if (s.width >= 480) {
videoWidth = s.width;
videoHeight = s.height;
break;
}
}

if(videoWidth > 0 && videoHeight > 0) {
int recording_oriantation;
if(IsFront){
recording_oriantation = getFrontVideoOrientation();
} else {
recording_oriantation = getBackVideoOrientation(); 
}
mCamera.setDisplayOrientation(this.getOrientation());
Date date = new Date();
// Name from Date.toString with spaces and colons replaced by underscores so it works as a file
// name; Date.toString has second precision.
filename = "rec"+ date.toString().replace(" ", "_").replace(":", "_") + ".mp4";
File dir=new File(General.MediaPath);
                if(!dir.exists())
                	dir.mkdirs();
                
                // The camera must be unlocked before MediaRecorder.setCamera can use it;
                // stopRecording and the failure path lock it again before release.
                mCamera.unlock();   
                mrec = new MediaRecorder();
                mrec.setPreviewDisplay(surfaceHolder.getSurface());
                mrec.setCamera(mCamera);
                
                // Sources are set before setProfile, which sets output format and encoders from
                // the high-quality profile with AAC audio; setVideoSize afterwards replaces the
                // profile's size with the one chosen above.
                mrec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mrec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

                mrec.setOrientationHint(recording_oriantation);
                CamcorderProfile cpHigh = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_HIGH);
                cpHigh.audioCodec = MediaRecorder.AudioEncoder.AAC;
                mrec.setProfile(cpHigh);

        mrec.setOutputFile(General.MediaPath + File.separator + filename);
        mrec.setVideoSize(videoWidth, videoHeight);
        try { 
        mrec.prepare();
        mrec.start();
        // Taken after start() so the instrumental cut begins where the capture begins.
        recordingStartMilli = audioplayer.getCurrentPosition();
        
        } catch(Exception e){
        	e.printStackTrace();
        	Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.camera_initialization_failed), Toast.LENGTH_SHORT).show();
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

/**
 * Degrees for setDisplayOrientation from the display rotation: 0 gives 90, 90 gives 0, 180 gives
 * 270, 270 gives 180, and an unknown value 90.
 */
public int getOrientation() {
    int rotation= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    switch (rotation) {
        case Surface.ROTATION_0:
            return 90;
        case Surface.ROTATION_90:
            return 0;
        case Surface.ROTATION_180:
			return 270;
        case Surface.ROTATION_270:
			return 180;
        default:
        	return 90;
    }
}
//front rear orientation property
@SuppressLint("NewApi")
public int getFrontVideoOrientation() {
// Front-camera hint for setOrientationHint: rotation 0 gives 270 and 180 gives 90, while 90 and
// 270 match getOrientation.
int rotation= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
switch (rotation) {
case Surface.ROTATION_0:
return 270;
case Surface.ROTATION_90:
return 0;
case Surface.ROTATION_180:
	return 90;
case Surface.ROTATION_270:
	return 180;
default:
	return 270;
}
}

public int getBackVideoOrientation() {
	// Back-camera hint, the same table as getOrientation.
	int rotation= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	switch (rotation) {
        case Surface.ROTATION_0:
            return 90;
        case Surface.ROTATION_90:
            return 0;
        case Surface.ROTATION_180:
            return 270;
        case Surface.ROTATION_270:
            return 180;
        
        default:
            return 90;
    }
}

@SuppressWarnings("deprecation")
protected void stopRecording() {
// Releases recorder and camera when present and does nothing when both are already null, so the
// many callers may call it repeatedly. stop() throws RuntimeException when no valid data was
// recorded, for example right after start; that is caught so release still runs.
try {
if (mrec != null) {
try {
mrec.stop();
} catch (RuntimeException e) {
e.printStackTrace();
}
mrec.release();
mrec = null;
}

if(mCamera!=null){
mCamera.stopPreview();
mCamera.lock();
mCamera.release();
mCamera = null;  
}
} catch (Exception e){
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
 * Toggle for the audio record button. From idle: labels it stop, disables video and mode buttons,
 * requires mounted external storage, records AAC stereo at 44100 Hz and 128 kb/s to an Audiorec
 * file named from the current Date, and saves the player position as start. While recording: saves
 * playing state, pauses, saves the end position, restores buttons, releases the recorder and
 * starts CreateAudioRecording.
 */
public void startAudioRecording(View v){

try {
if(audioRec == 0 && videoRec == 0) {
((Button) v).setText(getResources().getString(R.string.stop));
recordVideo.setEnabled(false);
recordVideo.setBackgroundResource(R.drawable.btn_disable);
setBackground();
String state = android.os.Environment.getExternalStorageState();
if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
// An unmounted card becomes an IOException so the catch below restores the buttons.
throw new IOException("SD Card is not mounted.  It is " + state + ".");
}

Date date = new Date();
mrec = new MediaRecorder();
// The audio source is set before output format and encoder, as MediaRecorder requires; audioRec
// becomes 1 only after start() succeeds.
mrec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
mrec.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
filename = "Audiorec"+ date.toString().replace(" ", "_").replace(":", "_") + ".aac";

String path = General.MediaPath + File.separator + filename;
// make sure the directory we plan to store the recording in exists
File directory = new File(path).getParentFile();
// mkdirs returns false when it cannot create the folder; checking exists first keeps an existing
// folder from counting as a failure.
if (!directory.exists() && !directory.mkdirs()) {
throw new IOException("Path to file could not be created.");
}
mrec.setAudioEncodingBitRate(128000);  
mrec.setAudioChannels(2);
mrec.setAudioSamplingRate(44100);
mrec.setOutputFile(path);
mrec.prepare();
mrec.start();
audioRec = 1;
recordingStartMilli = audioplayer.getCurrentPosition();
} else  if (audioRec == 1 && videoRec == 0) {
songPlaying = audioplayer.isPlaying();
if(audioplayer!=null){
if (audioplayer.isPlaying()!=null && audioplayer.isPlaying()){
	audioplayer.pause();
} 
}
recordingEndMilli = audioplayer.getCurrentPosition();

((Button) v).setText(getResources().getString(R.string.record_audio));
recordVideo.setEnabled(true);
recordVideo.setBackgroundResource(R.drawable.button_black_selector);
resetBackground();
stopRecording();
new CreateAudioRecording().execute();

}
} catch (Exception e) {

HandleException.catchException(e, true);
videoRec = 0;
stopRecording();
recordVideo.setEnabled(true);
recordVideo.setBackgroundResource(R.drawable.button_black_selector);
resetBackground();
}
}

/**
 * Processes a finished audio recording. With a headset it fetches the instrumental if needed and
 * mixes through mixSoundUsingFFMPEG; otherwise the raw AAC is uploaded here in doInBackground with
 * type "0", or kept and rescanned when offline. audioRec is reset in both paths.
 */
private class CreateAudioRecording extends AsyncTask<Void, Integer, Void> {

private ProgressDialog progressD;

private boolean error=false;
@Override
protected void onPreExecute() {
progressD = new ProgressDialog(SongDetailsOfflineActivity.this);
progressD.setMessage(getString(R.string.txt_please_wait));
progressD.show();
super.onPreExecute();
}

@Override
protected void onProgressUpdate(Integer... values) {
super.onProgressUpdate(values);
progressD.setProgress(values[0]);
}

@Override
protected Void doInBackground(Void... params) {
if (is_mix_recording){

if(!is_novokal_loaded){ 
getMixingSong(General.ServerUploadDirPath +getIntent().getStringExtra("songWithoutVioce"), General.NoVocalAudioFileName);
publishProgress(60);
}
try {
	
	mixSoundUsingFFMPEG();
} catch (Exception e) {
	runOnUiThread(new Runnable() {
		public void run() {
			Toast.makeText(SongDetailsOfflineActivity.this,
					getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
			postExecute();
		}
	});
	
	e.printStackTrace();
} 
audioRec = 0;
} else {
publishProgress(100);
audioRec = 0;
File file = new File(General.MediaPath + File.separator + filename);
if (!file.exists()) {
runOnUiThread(new Runnable() {
	public void run() {
		Toast.makeText(SongDetailsOfflineActivity.this,
				getString(R.string.error_create_recording), Toast.LENGTH_SHORT).show();
	}
});
} else {
if (General.isOnline(SongDetailsOfflineActivity.this)) {
	try {
		runOnUiThread(new Runnable() {
			public void run() {
				progressD.dismiss();
				uploadDialog = new ProgressDialog(SongDetailsOfflineActivity.this);
				uploadDialog.setCancelable(false);
				uploadDialog.setMessage(getString(R.string.uploading_dialog));
				uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				uploadDialog.setProgress(0);
				uploadDialog.setMax(100);
				uploadDialog.show();
			}
		});
		ParsedResponse p = Soap.apiUploadSong(
				SongDetailsOfflineActivity.this, 
				prefs.getInt(General.PREFS_id, -1), 
				songId, songname, artist, "0", 
				General.MediaPath + File.separator + filename, new FileUploadListener() {
					
					@Override
					public void onFileUploadFinish() {
						
					}
					
					@Override
					public void onFileUpload(final int progress) {
						runOnUiThread(new Runnable() {
							public void run() {
								uploadDialog.setProgress(progress);
							}
						});
						
					}
					
					@Override
					public void onError(final String message) {
						runOnUiThread(new Runnable() {
							public void run() {
								uploadDialog.dismiss();
								if (message != null && !message.equals("")) {
									Toast.makeText(SongDetailsOfflineActivity.this, 
											message,
											Toast.LENGTH_LONG).show();
								}
								postExecute();
							}
						});
						
						
					}
				});
		// A successful upload stores the Recording with the server's integer as id and the file
		// name relative to the media folder.
		if (!p.error) {
			Recording r = new Recording();
			r.createdDate = "" + System.currentTimeMillis();
			r.filePath = filename;
			r.songTitle = songname; 
			r.songArtist = artist;
			r.isVideo = 0;
			r.id = (Integer)p.o;
			recordingHandler.addData(r);
			TestFlight.log("song detail video recording saved to local DB");
			TestFlight.log("song detail video recording uploading video response : ");
			runOnUiThread(new Runnable() {
				public void run() {	
					postExecute();	
				}
			});
			
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SongDetailsOfflineActivity.this, 
							getString(R.string.error_upload_recordings), 
							Toast.LENGTH_SHORT).show();
					postExecute();
				}
			});
			
		}
	} catch (ClientProtocolException e) {
		
		e.printStackTrace();
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SongDetailsOfflineActivity.this, 
						getString(R.string.error_upload_recordings), 
						Toast.LENGTH_SHORT).show();
				postExecute();
			}
		});
	} catch (Exception e) {
		e.printStackTrace();
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SongDetailsOfflineActivity.this, 
						getString(R.string.error_upload_recordings), 
						Toast.LENGTH_SHORT).show();
				postExecute();
			}
		});
	}
} else { 
	runOnUiThread(new Runnable() {
		public void run() {
			MediaScannerConnection.scanFile(SongDetailsOfflineActivity.this,
				    new String[] { 
				            Environment.getExternalStorageDirectory()
							.toString()}, null,
				    new MediaScannerConnection.OnScanCompletedListener() {
				        public void onScanCompleted(String path, Uri uri) {
				            Log.i("Gallery", "Scanned"); 
				        }
				});
			progressD.dismiss();
			Toast.makeText(SongDetailsOfflineActivity.this,
					getString(R.string.success_create_recording), Toast.LENGTH_SHORT).show();
			postExecute();
		}
	});
}
}
}
return null;
}

/**
 * Like the video task's postexecute, but resumes whenever songPlaying was true, without checking
 * the player position.
 */
private void postExecute() {
if (progressD != null && progressD.isShowing()) {
progressD.dismiss();
}
if (progressDialog != null && progressDialog.isShowing()) {
progressDialog.dismiss();
}
if (uploadDialog != null && uploadDialog.isShowing()) {
uploadDialog.dismiss();
}
if(error){
new AlertDialog.Builder(SongDetailsOfflineActivity.this)
.setMessage(getResources().getString(R.string.error_recording))
.setPositiveButton(getString(R.string.ok),
new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog,
	int whichButton) {
if(songPlaying!=null && songPlaying) {
	if (audioplayer != null) {
	audioplayer.resume();
	}
} 

}
});
} else {
if(songPlaying!=null && songPlaying) {
if (audioplayer != null) {
audioplayer.resume();
}
} 
}
}

/**
 * Mix path for audio: shifts both times 300 ms earlier when that keeps the start at or above zero,
 * cuts the instrumental to that range, waits 1.5 s, then mixes capture and cut into
 * final_<name>.mp3. Example: start 12000 and end 42000 become 11700 and 41700; start 200 stays 200
 * with its end unshifted. The finish callback deletes the raw file, points filename at the mix and
 * uploads or rescans on a new thread.
 */
private void mixSoundUsingFFMPEG() throws IOException,IllegalArgumentException, JavaLayerException { 

	File fchk = new File(General.MediaPath + File.separator+filename);
	if(!fchk.exists()) {
		audioRec = 0;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SongDetailsOfflineActivity.this,  getString(R.string.error_create_recording),  Toast.LENGTH_SHORT).show();
			}
		});
	} else {
		int delayMilliForSync = 300;
		String cut_base_mp3= General.TempImagePath +File.separator + "novokal_cut.mp3"; 
		String final_rec = General.MediaPath+File.separator+"final_"+filename.replace(".aac", ".mp3");
		final String normal_rec = General.MediaPath+File.separator+filename;
		if(recordingStartMilli - delayMilliForSync >= 0) {
			recordingStartMilli -= delayMilliForSync;
			recordingEndMilli -= delayMilliForSync;
			}
		
		if(recordingStartMilli < 0) {
			recordingStartMilli = 0;
		}
		Mp3Fenge helper =  new Mp3Fenge(new File(General.NoVocalAudio));
		helper.generateNewMp3ByTime(new File(cut_base_mp3), (int)recordingStartMilli, (int)recordingEndMilli);
		
		
	try {
	
		Thread.sleep(1500);
	
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
			
		publishProgress(80);
		// amix with duration=shortest stops the output with the shorter of voice and instrumental.
		runFFMPEGCMD("ffmpeg -i "+normal_rec+" -i "+cut_base_mp3+" -filter_complex amix=inputs=2:duration=shortest "+final_rec,"Creating recording",new RunningFinishListner() {
	
		@Override
		public void finishRunning() {
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			new Thread(new Runnable(){ 
			
				@Override
				public void run() {
					File file_normal_rec = new File(normal_rec);
					if (file_normal_rec.exists()) {
						file_normal_rec.delete();
					}
					// filename now names the mixed file, so the upload and the stored Recording
					// point at it: Audiorec…aac becomes final_Audiorec…mp3.
					filename = "final_"+filename.replace(".aac", ".mp3");
					
					publishProgress(100);
					
					if(General.isOnline(SongDetailsOfflineActivity.this)){
						runOnUiThread(new Runnable() {
							public void run() {
								progressD.dismiss();
								uploadDialog = new ProgressDialog(SongDetailsOfflineActivity.this);
								uploadDialog.setMessage(getString(R.string.uploading_dialog));
								uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								uploadDialog.setProgress(0);
								uploadDialog.setMax(100);
								uploadDialog.show();
								}
						});
						try {
								ParsedResponse p = Soap.apiUploadSong(
								SongDetailsOfflineActivity.this,
								prefs.getInt(General.PREFS_id, -1), 
								songId, songname, artist, "0", 
								General.MediaPath + File.separator + filename, new FileUploadListener() {
							
								@Override
								public void onFileUploadFinish() {
								}
							
								@Override
								public void onFileUpload(final int progress) {
									
									runOnUiThread(new Runnable() {
										public void run() {
											uploadDialog.setProgress(progress);
										}
									});
								}
							
								@Override
								public void onError(final String message) {
									runOnUiThread(new Runnable() {
										public void run() {
											uploadDialog.dismiss();
											if (message != null && !message.equals("")) {
												Toast.makeText(SongDetailsOfflineActivity.this, message,  Toast.LENGTH_LONG).show();
												
											}
											postExecute();
										}
									});
								}
							});
							if (!p.error) {
								Recording r = new Recording();
								r.createdDate = "" + System.currentTimeMillis();
								r.filePath = filename;
								r.songTitle = songname;
								r.songArtist = artist;
								r.isVideo = 0;
								r.id = (Integer) p.o;
								recordingHandler.addData(r);
								TestFlight.log("song detail video recording saved to local DB");
								TestFlight.log("song detail video recording uploading video response : ");
								runOnUiThread(new Runnable() {
									public void run() {
									postExecute();
									}
								});
					
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										uploadDialog.dismiss();
										Toast.makeText(SongDetailsOfflineActivity.this, 
										getString(R.string.error_upload_recordings), 
										Toast.LENGTH_SHORT).show();
										}
								});
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
									postExecute();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.error_upload_recordings), Toast.LENGTH_SHORT).show();
									postExecute();
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								MediaScannerConnection.scanFile(SongDetailsOfflineActivity.this,
								new String[] { 
								Environment.getExternalStorageDirectory() .toString()}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, Uri uri) {
										Log.i("Gallery", "Scanned");
									}
								});
						progressD.dismiss();
						Toast.makeText(SongDetailsOfflineActivity.this, getString(R.string.success_create_recording), Toast.LENGTH_SHORT).show();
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
 * Same copy or download as the video task's version but with 14336-byte reads, so the 60 cap is
 * reached after about 785 reads, about 11 MB.
 */
private void getMixingSong(String ... params){
try {
File dir = new File(General.TempImagePath);
if (!dir.exists()) {
dir.mkdirs();
}

File srcLocation = new File(General.MediaPath + File.separator + getIntent().getStringExtra("songWithoutVioce"));
try
{
InputStream is;

	URL ulrn;
	if(srcLocation.exists()) {
		is = new FileInputStream(srcLocation);
	} else {
	ulrn = new URL(params[0]);
	HttpURLConnection con = (HttpURLConnection) ulrn.openConnection();
	is = con.getInputStream();
	}
	
String fileName;
if (params[1] == null) {
fileName = String.valueOf(System.currentTimeMillis());
} else {
fileName = params[1];
}
File file = new File(General.TempImagePath, fileName);
if (file.exists()) {
file.delete();
}
float progress=5;
OutputStream fOut = new FileOutputStream(file);
try {
byte[] bytes = new byte[14336];
int read;
while( (read = is.read(bytes)) != -1)
{
    fOut.write(bytes, 0, read);
    progress += 0.07;
    if (progress <= 60)  publishProgress(Math.round(progress));
}
fOut.flush();
} finally {
is.close();
fOut.close();
}
is_novokal_loaded = true;
} 
catch (Exception e)
{
e.printStackTrace();
}
} catch (Exception e) {
e.printStackTrace();
}
}

}

/**
 * Reads a whole WAV file with the musicg Wave class and encodes its bytes to an AAC file at
 * output, using the header's bits per sample, channels and sample rate. Errors are printed, and
 * the input stream is closed in finally.
 */
public void wav_to_aac(String input,String output){

InputStream fi=null;
try {
AACEncoder encoder=new AACEncoder();
fi=new FileInputStream(input);

Wave w=new Wave(fi);
WaveHeader wh=w.getWaveHeader();
byte[] buffer=w.getBytes();

encoder.init(wh.getBitsPerSample(), wh.getChannels(),wh.getSampleRate(),
16, output);

encoder.encode(buffer);
encoder.uninit();
} catch (Exception e) {
e.printStackTrace();
} finally {
if (fi != null) {
try {
fi.close();
} catch (IOException e) {
e.printStackTrace();
}
}
}

}

/**
 * The button text tells which track plays next: under the with_voice label it reloads songPath,
 * plays it and relabels to without_voice; under the without_voice label it switches to the
 * instrumental through WithoutVoice and relabels back. The text comparison ignores case.
 */
public void WithVoice(View v) {
enableRecordingsButtons();
if(withVocal.getText().toString().equalsIgnoreCase(getString(R.string.with_voice))) {	
		withVocal.setText(getString(R.string.without_voice));
		if (!getIntent().getStringExtra("songData").equals("")) {
			setDefaultLyricsToTextBox();
			audioplayer.stop();
			audioplayer.setSong(SongDetailsOfflineActivity.this, songPath, isPreview);
			audioplayer.setLyrics(hmPage);
			hideFirstPlayButton();
			audioplayer.play();
		} else {
			Toast.makeText(SongDetailsOfflineActivity.this, getResources().getString(R.string.with_voice_error), Toast.LENGTH_SHORT).show();
		}
	} else if(withVocal.getText().toString().equalsIgnoreCase(getString(R.string.without_voice))) {		 				
			WithoutVoice(withVocal);
			withVocal.setText(getString(R.string.with_voice));
	}
}

/**
 * Plays the instrumental file named by songWithoutVioce from the media folder, keeping the preview
 * flag and lyrics; an empty extra shows an error toast instead.
 */
public void WithoutVoice(View v) {
enableRecordingsButtons();
if (!getIntent().getStringExtra("songWithoutVioce").equals("")) {
setDefaultLyricsToTextBox();
audioplayer.stop();
audioplayer.setSong(SongDetailsOfflineActivity.this, General.MediaPath + File.separator + getIntent().getStringExtra("songWithoutVioce"), isPreview);
audioplayer.setLyrics(hmPage);
hideFirstPlayButton();
	
	audioplayer.play();
	} else {
	Toast.makeText(SongDetailsOfflineActivity.this, getResources().getString(R.string.without_voice_error), Toast.LENGTH_SHORT).show();
	}
}

/**
 * Toggles memory mode. On: instrumental from the media folder, vocal toggle hidden, lyric text
 * transparent; without an instrumental it shows an error and stays off. Off: songPath again, white
 * text and the vocal toggle back. Each switch stops the player and loads the track again before
 * playing.
 */
public void doMemory(View v) {
enableRecordingsButtons();
if (!isMemory) {
if (!getIntent().getStringExtra("songWithoutVioce").equals("")) {
	btnMemory.setBackgroundResource(R.drawable.button_red_selector);
	btnMemory.setText(getString(R.string.off));
	withVocal.setVisibility(View.GONE);
	setDefaultLyricsToTextBox();
	audioplayer.stop();
	audioplayer.setSong(SongDetailsOfflineActivity.this, General.MediaPath + File.separator + getIntent().getStringExtra("songWithoutVioce"), isPreview);
	audioplayer.setLyrics(hmPage);
	hideFirstPlayButton();
	audioplayer.play();
	
	txtLyricsEnglishOdd.setTextColor(getResources().getColor(android.R.color.transparent));
	txtLyricsEnglishEven.setTextColor(getResources().getColor(android.R.color.transparent));
	isMemory = true;
} else {
	isMemory = false;
	Toast.makeText(SongDetailsOfflineActivity.this, getResources().getString(R.string.without_voice_error), Toast.LENGTH_SHORT).show();
}
} else {
	btnMemory.setBackgroundResource(R.drawable.button_green_selector);
	btnMemory.setText(getString(R.string.from_memory));
	withVocal.setVisibility(View.VISIBLE);
	setDefaultLyricsToTextBox();
	audioplayer.stop();
	audioplayer.setSong(SongDetailsOfflineActivity.this, songPath, isPreview);
	audioplayer.setLyrics(hmPage);
	hideFirstPlayButton();
	audioplayer.play();
	txtLyricsEnglishOdd.setTextColor(getResources().getColor(R.color.white));
	txtLyricsEnglishEven.setTextColor(getResources().getColor(R.color.white));
	isMemory = false;
}
}

public void doLearn(View v) {
// Clears orientationChange first so recordWhenExits stops and drops the player, then leaves for
// learn mode.
orientationChange = false;
handlerFillSong.removeCallbacks(runnableFillSong);
recordWhenExits(false, true);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

	// The back key's down event is consumed and the action runs on key up, so onBackPressed runs
	// once per press.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
	}
	return super.onKeyDown(keyCode, event);
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	onBackPressed();
	return true;
	}
	return super.onKeyUp(keyCode, event);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Handles the purchase flow result for request code 20002. On RESULT_OK the purchase JSON must
	// contain productId; then a success alert, SubscribeTask, the subscribed preference and a
	// full, non-preview reload of songPath follow. Malformed JSON shows the subscription problem
	// alert instead. Other request codes are ignored.
	if (requestCode == 20002) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		Log.e(TAG, "dataSignature:"+dataSignature+"|responseCode"+responseCode);
		if (resultCode == RESULT_OK) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				Log.e(TAG, "sku:"+sku);
				alert(getString(R.string.paypal_transcation_success));
				new SubscribeTask().execute();
				prefs.edit().putBoolean(General.PREFS_subscribed, true).commit();
				
				isPreview = false;
				audioplayer.setSong(SongDetailsOfflineActivity.this, songPath, isPreview);
				
			} catch (JSONException e) {
				alert(getString(R.string.subcribe_problem));
				e.printStackTrace();
			}
		}
		} 
}
}
