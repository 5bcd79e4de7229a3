/*
 * Runs the oral test for one song: each non-blank English line becomes a QuizLyric row in
 * QuizSpeechAdapter, which calls back into listen, speakNow and getPosition. speakNow remembers
 * the row in speakPosition and starts the speech recognizer; onActivityResult then scores the
 * first result with scoreSpeech and redraws the list. A completed purchase is saved in
 * preferences, rebuilds the adapter as purchased and is reported to the server by
 * OralPurchaseTask. finishQuiz and Back delegate to the shared helpers in QuizWrittenTestActivity.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.Interface.PositionGet;
import com.brinolin.app.adapter.QuizSpeechAdapter;
import com.brinolin.app.classes.QuizLyric;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Oral test: lists the English lines (enUnicodeText); each can be listened to (text to speech)
 * and said (speech recognition), and what was said is scored against the line. Without the
 * oral-test purchase only the first answered line is free; the adapter then asks getPosition,
 * which offers the purchase. Finishing saves the test and shows its result.
 */
public class QuizOralTestActivity extends BaseActivityWithSubscription implements PositionGet, TextToSpeech.OnInitListener {

	/**
	 * Request codes that tell onActivityResult whether a result came from the speech recognizer or
	 * from the purchase flow.
	 */
	public static final int SPEECH_REQUEST = 1001;
	public static final int INAPPORALPURCHASE = 30003;

	private ArrayList<QuizLyric> lyrics = new ArrayList<QuizLyric>();
	private ListView listLyrics;
	private QuizSpeechAdapter adapter;
	private TextToSpeech tts;
	/**
	 * Row whose line the last recognizer request answers. It is -1 until speakNow runs, and
	 * onActivityResult ignores results while it is negative.
	 */
	private int speakPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz_speech);

		String songinfo = getIntent().getStringExtra("songtitle");
		String artistTitle = getIntent().getStringExtra("atitle");
		if (artistTitle != null && !artistTitle.equals("") && !artistTitle.equalsIgnoreCase("null"))
			songinfo += " - " + artistTitle;
		((TextView) findViewById(R.id.txtSongInfo)).setText(songinfo);

		String enText = getIntent().getStringExtra("enUnicodeText");
		// A missing extra gives no lines and blank lines are skipped, so row k is the k-th
		// non-blank English line; an empty list ends the screen through the dialog below.
		String[] lines = enText == null ? new String[0] : enText.split("\n");
		for (String line : lines) {
			if (line.trim().length() > 0) {
				QuizLyric lyric = new QuizLyric();
				lyric.engLyric = line.trim();
				lyrics.add(lyric);
			}
		}

		listLyrics = (ListView) findViewById(R.id.listLyrics);
		adapter = new QuizSpeechAdapter(this, lyrics, prefs.getBoolean(General.PREFS_written_oral_purchase, false), this);
		listLyrics.setAdapter(adapter);

		if (lyrics.size() == 0) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.empty_lyrics_error)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		// Text to speech is created only when there are lines, which is why onPause, onDestroy and
		// listen check tts for null after the empty-lyrics return.
		tts = new TextToSpeech(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// unbound again in onStop
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		if (tts != null) {
			tts.stop();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// US English matches the recognizer language set in speakNow. Missing or unsupported
			// voice data is only reported, and listen still calls speak afterwards.
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(this, getString(R.string.text_to_speech_lang_not_supported), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.text_to_speech_not_initialize), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the line aloud.
	 */
	public void listen(String text) {
		if (tts != null) {
			// QUEUE_FLUSH drops any line still being read, so tapping another row speaks that line
			// at once.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Asks the speech recognizer for the user's English; onActivityResult scores it against the
	 * line at position, and the adapter shows it in the row's txtUserLyrics.
	 */
	public void speakNow(TextView txtUserLyrics, int position) {
		speakPosition = position;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_in_english));
		try {
			startActivityForResult(intent, SPEECH_REQUEST);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.speech_to_text_not_supported), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by the adapter for a user without the oral-test purchase once a line is answered:
	 * offers the purchase.
	 */
	@Override
	public void getPosition(int position) {
		// The purchase payload is the MD5 of the stored user id, so a guest is sent to the quiz
		// login dialog instead.
		if (!prefs.getBoolean(General.PREFS_login, false)) {
			showQuizLoginDialog();
			return;
		}
		try {
			// Buys sing2learn_oral_test through in-app billing version 3 on the bound service; any
			// exception on the way shows the purchase-problem alert.
			PendingIntent pendingIntent = mService.getBuyIntent(3, getPackageName(), "sing2learn_oral_test", "inapp",
					General.EncryptToMD5("" + prefs.getInt(General.PREFS_id, -1))).getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), INAPPORALPURCHASE, new Intent(),
					Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		} catch (Exception e) {
			alert(getString(R.string.song_purchase_problem));
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SPEECH_REQUEST) {
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (results != null && results.size() > 0 && speakPosition >= 0) {
					// Only the recognizer's first result is scored.
					scoreSpeech(lyrics.get(speakPosition), results.get(0));
					adapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == INAPPORALPURCHASE) {
			if (resultCode == RESULT_OK && data != null) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				try {
					JSONObject jo = new JSONObject(purchaseData);
					Log.e(TAG, "sku:" + jo.getString("productId"));
					alert(getString(R.string.paypal_transcation_success));
					// The flag is saved before the adapter is rebuilt with purchased set to true,
					// so every row becomes answerable and later screens read the same flag.
					prefs.edit().putBoolean(General.PREFS_written_oral_purchase, true).commit();
					adapter = new QuizSpeechAdapter(this, lyrics, true, this);
					listLyrics.setAdapter(adapter);
					new OralPurchaseTask().execute();
				} catch (JSONException e) {
					alert(getString(R.string.song_purchase_problem));
					e.printStackTrace();
				}
			}
		}
	}

	// said words of the line are green, other words red
	private void scoreSpeech(QuizLyric lyric, String said) {
		ArrayList<String> engWords = new ArrayList<String>(Arrays.asList(QuizWrittenTestActivity.words(lyric.engLyric)));
		int total = engWords.size();
		int matched = 0;
		StringBuilder html = new StringBuilder();
		for (String w : QuizWrittenTestActivity.words(said)) {
			if (engWords.remove(w)) {
				matched++;
				html.append("<font color='#43A047'>");
			} else {
				html.append("<font color='#E53935'>");
			}
			html.append(w).append("</font> ");
		}
		lyric.userLyric = html.toString().trim();
		// A line with no words scores 0 instead of dividing by zero. Extra spoken words are only
		// shown in red and do not lower the score, which counts matches against the English words.
		lyric.score = total == 0 ? 0 : matched * 100.0 / total;
	}

	public void finishQuiz(View v) {
		// finishTest adds only positive scores but divides by the number of lines, so each line
		// scored 0 or below pulls the mean down.
		QuizWrittenTestActivity.finishTest(this, lyrics, prefs.getInt(General.PREFS_id, 0));
	}

	public void Back(View v) {
		QuizWrittenTestActivity.confirmExit(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			QuizWrittenTestActivity.confirmExit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class OralPurchaseTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse p = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs without a progress dialog. Only a failed update is shown, as an alert, and
				// the local purchase flag set before it stays true.
				p = Soap.apiuserOralPurchaseUpdate(prefs.getInt(General.PREFS_id, 0));
			} catch (Exception e) {
				p = new ParsedResponse();
				ErrorMgmt err = new ErrorMgmt(getString(R.string.load_data_fail));
				err.SetForsedError(true);
				p.error = true;
				p.o = err;
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (p.error) {
				alert(((ErrorMgmt) p.o).getErrorMessage());
			}
		}
	}
}
