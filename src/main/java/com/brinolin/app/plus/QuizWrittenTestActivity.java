/*
 * Runs the written test one line at a time and holds the helpers both test screens share. onCreate
 * pairs each non-blank line in the quiz language with the English line at the same index. showLine
 * fills the screen for index, and saveLine keeps and scores the typed answer before next, previous
 * and finishQuiz act. finishTest averages the line scores, saves an S2lTest through S2LTestHandler
 * and opens QuizResultActivity on it.
 */
package com.brinolin.app.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinolin.app.classes.QuizLyric;
import com.brinolin.app.classes.S2lTest;
import com.brinolin.app.sqlite.S2LTestHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Written test: shows the song line by line in the quiz language (unicodeText); the user types
 * each line in English, which is scored against the same line of enUnicodeText. Finishing saves
 * the test and shows its result.
 */
public class QuizWrittenTestActivity extends BaseActivity {

	private ArrayList<QuizLyric> lyrics = new ArrayList<QuizLyric>();
	/**
	 * Parallel to lyrics: entry k is the quiz-language text shown for lyrics entry k.
	 */
	private ArrayList<String> langLines = new ArrayList<String>();
	/**
	 * Index of the shown line, kept between 0 and lyrics.size() - 1 by next and previous.
	 */
	private int index = 0;
	private TextView txtSongLines, txtLangLyrics;
	private EditText txtUserLyrics;
	private View btnPrevious, btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skills_test);

		String songinfo = getIntent().getStringExtra("songtitle");
		String artistTitle = getIntent().getStringExtra("atitle");
		if (artistTitle != null && !artistTitle.equals("") && !artistTitle.equalsIgnoreCase("null"))
			songinfo += " - " + artistTitle;
		((TextView) findViewById(R.id.txtSongInfo)).setText(songinfo + " (" + getIntent().getStringExtra("langTitle") + ")");

		txtSongLines = (TextView) findViewById(R.id.txtSongLines);
		txtLangLyrics = (TextView) findViewById(R.id.txtLangLyrics);
		txtUserLyrics = (EditText) findViewById(R.id.txtUserLyrics);
		btnPrevious = findViewById(R.id.btnPrevious);
		btnNext = findViewById(R.id.btnNext);

		// line k of a translation is the translation of line k of the English lyrics
		String text = getIntent().getStringExtra("unicodeText");
		String enText = getIntent().getStringExtra("enUnicodeText");
		String[] lines = text == null ? new String[0] : text.split("\n");
		String[] enLines = enText == null ? new String[0] : enText.split("\n");
		// Blank quiz-language lines are skipped but i still indexes enLines, so the pairing stays
		// by original line number. A missing English line gives an empty engLyric, which scoreLine
		// scores 0.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) {
				QuizLyric lyric = new QuizLyric();
				lyric.engLyric = i < enLines.length ? enLines[i].trim() : "";
				lyrics.add(lyric);
				langLines.add(lines[i].trim());
			}
		}

		if (lyrics.size() == 0) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.empty_lyrics_error)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		showLine();
	}

	private void showLine() {
		txtSongLines.setText((index + 1) + " / " + lyrics.size());
		txtLangLyrics.setText(langLines.get(index));
		QuizLyric lyric = lyrics.get(index);
		txtUserLyrics.setText(lyric.userLyric == null ? "" : lyric.userLyric);
		btnPrevious.setEnabled(index > 0);
		// Previous is disabled on the first line and Next on the last; next and previous also
		// check the bounds themselves.
		btnNext.setEnabled(index < lyrics.size() - 1);
	}

	// keeps and scores the answer typed for the shown line
	private void saveLine() {
		QuizLyric lyric = lyrics.get(index);
		lyric.userLyric = txtUserLyrics.getText().toString().trim();
		// An empty answer scores -1, which finishTest leaves out of the sum while still counting
		// the line.
		lyric.score = lyric.userLyric.equals("") ? -1 : scoreLine(lyric.engLyric, lyric.userLyric);
	}

	public void next(View v) {
		saveLine();
		if (index < lyrics.size() - 1) {
			index++;
			showLine();
		}
	}

	public void previous(View v) {
		saveLine();
		if (index > 0) {
			index--;
			showLine();
		}
	}

	public void translate(View v) {
		try {
			Intent intent = new Intent(this, SongTranslateActivity.class);
			// The shown line is URL-encoded as UTF-8 and sent, with the song's langCode as source
			// and English as target, to a translation page shown in SongTranslateActivity.
			intent.putExtra("URL", "http://translate.google.co.uk/m/translate?sl=" + getIntent().getStringExtra("langCode")
					+ "&tl=en&q=" + URLEncoder.encode(langLines.get(index), "UTF-8"));
			startActivity(intent);
		} catch (Exception e) {
			HandleException.catchException(e, true);
		}
	}

	public void finishQuiz(View v) {
		saveLine();
		finishTest(this, lyrics, prefs.getInt(General.PREFS_id, 0));
	}

	public void Back(View v) {
		confirmExit(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	static void confirmExit(final Activity activity) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(activity.getString(R.string.exit_quiz));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Lower-case words of a line, without punctuation.
	 */
	static String[] words(String line) {
		// Each run of characters other than letters, digits and apostrophes becomes one space, so
		// "Don't stop, me now!" gives don't, stop, me, now. A line with none of those characters
		// gives an empty array rather than one empty word.
		String s = line.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}']+", " ").trim();
		return s.length() == 0 ? new String[0] : s.split(" ");
	}

	/**
	 * Percentage of the English line's words that the answer has (each answer word counts once).
	 */
	static double scoreLine(String engLyric, String userLyric) {
		String[] engWords = words(engLyric);
		if (engWords.length == 0)
			return 0;
		// The answer's words are removed as they match, so a repeated answer word counts once:
		// English "la la la" against "la" matches 1 of 3, about 33.3.
		ArrayList<String> userWords = new ArrayList<String>(Arrays.asList(words(userLyric)));
		int matched = 0;
		for (String w : engWords) {
			if (userWords.remove(w))
				matched++;
		}
		return matched * 100.0 / engWords.length;
	}

	/**
	 * Stores a finished test (written or oral) of the song in the screen's extras, with the mean
	 * of its lines' scores, and shows its result.
	 */
	static void finishTest(Activity activity, ArrayList<QuizLyric> lyrics, int userId) {
		double total = 0;
		// Only positive scores are added, but the mean divides by every line: scores 80, 50, -1
		// and 0 give 130 / 4 = 32.5, stored as "33".
		for (QuizLyric lyric : lyrics) {
			if (lyric.score > 0)
				total += lyric.score;
		}
		// All song details come from the calling screen's own extras, so both test screens must be
		// started with the same keys.
		Intent extras = activity.getIntent();
		S2lTest test = new S2lTest();
		test.user_id = userId;
		test.song_id = extras.getIntExtra("songId", -1);
		test.song_name = extras.getStringExtra("songtitle");
		test.artist_id = extras.getIntExtra("artistid", -1);
		test.artist_name = extras.getStringExtra("atitle");
		test.genre_id = extras.getIntExtra("genreid", -1);
		test.quiz_category = extras.getIntExtra("iQuizCategory", -1);
		test.song_data = extras.getStringExtra("songData");
		test.image_data = extras.getStringExtra("imageData");
		test.xml_data = extras.getStringExtra("xmlData");
		test.song_without_vioce = extras.getStringExtra("songWithoutVioce");
		test.price = String.valueOf(extras.getFloatExtra("songPrice", 0));
		test.language = extras.getStringExtra("langTitle");
		test.lang_code = extras.getStringExtra("langCode");
		test.created_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		test.score = String.valueOf(Math.round(total / lyrics.size()));
		test.is_purchased = extras.getBooleanExtra("isPurchased", false) ? 1 : 0;
		Intent intent = new Intent(activity, QuizResultActivity.class);
		// The value addData returns is the ID that QuizResultActivity loads the test by.
		intent.putExtra("ID", new S2LTestHandler(activity).addData(test));
		intent.putExtra("FROM", "TEST");
		activity.startActivity(intent);
		// Closing the test screen means Back from the result does not return to the finished quiz.
		activity.finish();
	}
}
