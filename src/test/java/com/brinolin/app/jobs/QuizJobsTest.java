/*
 * Robolectric tests that walk the quiz screens against the test server: choosing a written or oral
 * test, picking a language, category and song, taking the test, and reading results and scores.
 * Users log in through a real login call, and its reply is copied into the default shared
 * preferences the way the login screen stores it. A subscription or oral purchase runs through the
 * billing screen, whose result is handed back to the screen that asked for it. Each step acts on a
 * view, then waits on a condition for background replies before reading lists, dialogs, toasts or
 * the next started intent. Saved results are checked both in the local test database and on the
 * server's high-score list.
 */
package com.brinolin.app.jobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.brinolin.app.AppTestBase;
import com.brinolin.app.classes.HighScore;
import com.brinolin.app.classes.S2lTest;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.User;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.plus.BaseActivityWithSubscription;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.QuizCategoryActivity;
import com.brinolin.app.plus.QuizHighscoresActivity;
import com.brinolin.app.plus.QuizLanguagesActivity;
import com.brinolin.app.plus.QuizLaunchActivity;
import com.brinolin.app.plus.QuizLyricsActivity;
import com.brinolin.app.plus.QuizMyScoresActivity;
import com.brinolin.app.plus.QuizOralTestActivity;
import com.brinolin.app.plus.QuizResultActivity;
import com.brinolin.app.plus.QuizSongLanguageActivity;
import com.brinolin.app.plus.QuizSongSelectTypeActivity;
import com.brinolin.app.plus.QuizSongsActivity;
import com.brinolin.app.plus.QuizSongsActivityNew;
import com.brinolin.app.plus.QuizWrittenTestActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RequestLanguageActivity;
import com.brinolin.app.plus.SongTranslateActivity;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.sqlite.S2LTestHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.SelectableTextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the quiz jobs, from the quiz tab to the written and oral tests, results and scores. */
@RunWith(RobolectricTestRunner.class)
public class QuizJobsTest extends AppTestBase {

	/** The user as the server has it now (its login reply). */
	private User onServer(String email, String password) {
		// Set before the Soap call, as other Soap calls in these tests do.
		General.AppContext = app;
		try {
			// The password is sent as its SHA-1 hash, as the login screen sends it.
			ParsedResponse p = Soap.apiLogin(email, General.EncryptToSHA1(password), "reg-test");
			assertFalse(p.error);
			return (User) p.o;
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked so this can run inside waitFor lambdas,
			// which poll the server until a payment shows.
			throw new RuntimeException(e);
		}
	}

	/** Logs in through the server and keeps the user as LoginActivity does. */
	private User login(String email, String password) throws Exception {
		User u = onServer(email, password);
		// Copies the server's id, email, subscription and oral-purchase flags, so screens built
		// next see the same state the server had at login.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(General.PREFS_id, u.id)
				.putString(General.PREFS_email, u.email).putBoolean(General.PREFS_login, true)
				.putBoolean(General.PREFS_subscribed, u.subscribed)
				.putBoolean(General.PREFS_written_oral_purchase, u.isOralPurchase).commit();
		return u;
	}

	/** A subscribed user: the subscription saved on the server as SubscribeTask does, then the login. */
	private User subscribed(String email, String password) throws Exception {
		User u = login(email, password);
		// Stores a subscription for the user, keyed by the MD5 of the email, at 4.99; the second
		// login then copies the new subscribed flag, since the first login's copy predates it.
		assertFalse(Soap.apisaveSubscribe(u.id, General.EncryptToMD5(email), 4.99).error);
		return login(email, password);
	}

	/** Presses a dialog's button as the user does (the dialog hands the click on through the main looper). */
	private static void press(AlertDialog dialog, int button) {
		// The listener runs only once the main looper idles, which the next line does.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	private static void click(View root, String text) {
		View v = byText(root, text);
		// A missing label fails with the label as its message.
		assertNotNull(text, v);
		v.performClick();
	}

	/** The row of a list as the list shows it. */
	private static View row(AbsListView list, int position) {
		// A fresh row from the adapter, bound to the item's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String texts(AbsListView list, int id) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : "|").append(((TextView) (id == 0 ? row(list, i) : row(list, i).findViewById(id))).getText());
		return s.toString();
	}

	/** Waits for a search to end (its dialog is shown while it runs) with these songs listed. */
	private static void searched(BaseActivityWithSubscription screen, AbsListView list, String titles) {
		// Both conditions must hold at once, so an old list that happens to match while the search
		// is still running does not end the wait.
		waitFor(() -> !screen.progressDialog.isShowing() && titles.equals(texts(list, R.id.txtSongName)));
	}

	private static void waitForList(AbsListView list, int count) {
		// Waits for an exact count, not just a filled list.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	private static Intent latest() {
		// The Latest genre's new-songs list; no component is set because buildActivity adds it.
		return new Intent().putExtra("isNew", true).putExtra("is_untranslated", 0).putExtra("GenresId", "17")
				.putExtra("GenresName", "Latest");
	}

	@Test
	public void job1_quizTabOffersWrittenAndOralTestsAndScores() throws Exception {
		login("asha@example.com", "asha123");
		SongsActivity songs = Robolectric.buildActivity(SongsActivity.class, latest()).setup().get();
		songs.findViewById(R.id.tabS2lTest).performClick();
		// Switching to the quiz tab closes the song list.
		assertTrue(songs.isFinishing());
		QuizLaunchActivity launch = next(songs, QuizLaunchActivity.class);

		launch.findViewById(R.id.btnWtest1).performClick();
		Intent written = shadowOf(launch).getNextStartedActivity();
		assertEquals(QuizLanguagesActivity.class.getName(), written.getComponent().getClassName());
		// The written test starts at the language grid with isNormalQuiz true.
		assertTrue(written.getBooleanExtra("isNormalQuiz", false));
		launch.findViewById(R.id.btnOtest1).performClick();
		Intent oral = shadowOf(launch).getNextStartedActivity();
		assertEquals(QuizSongsActivityNew.class.getName(), oral.getComponent().getClassName());
		// The oral test skips the language choice and goes straight to English songs, with
		// isNormalQuiz false.
		assertEquals("en", oral.getStringExtra("langCode"));
		assertFalse(oral.getBooleanExtra("isNormalQuiz", true));
		// The score buttons are found by their labels.
		click(launch.getWindow().getDecorView(), launch.getString(R.string.high_scores));
		next(launch, QuizHighscoresActivity.class);
		click(launch.getWindow().getDecorView(), launch.getString(R.string.my_scores));
		next(launch, QuizMyScoresActivity.class);
	}

	@Test
	public void job2_writtenTestPathLanguagesCategoriesSongsSearchAndGates() throws Exception {
		QuizLaunchActivity launch = Robolectric.buildActivity(QuizLaunchActivity.class).setup().get();
		launch.findViewById(R.id.btnWtest1).performClick();
		QuizLanguagesActivity languages = next(launch, QuizLanguagesActivity.class);
		AbsListView grid = (AbsListView) languages.findViewById(R.id.gridLanguages);
		// Four tiles: three quiz languages, then the tile that requests a new language.
		waitForList(grid, 4);
		assertEquals("Hindi|Punjabi|Gujarati|" + languages.getString(R.string.request_language_title), texts(grid, R.id.txtLanguage));

		// a guest asking for a new language is sent to log in
		grid.performItemClick(row(grid, 3), 3, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(languages.getString(R.string.request_language_login_error), shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		next(languages, LoginSelectActivity.class);

		grid.performItemClick(row(grid, 0), 0, 0);
		QuizCategoryActivity categories = next(languages, QuizCategoryActivity.class);
		AbsListView list = (AbsListView) categories.findViewById(R.id.llCategoryType);
		waitForList(list, 3);
		// The first language's three categories, titled in that language.
		assertEquals("खुशी के गीत|यादें|काम पर", texts(list, R.id.txtCatType));
		list.performItemClick(row(list, 0), 0, 0);
		QuizSongsActivity quizSongs = next(categories, QuizSongsActivity.class);
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		waitForList(songs, 2);
		// The first category holds two songs.
		assertEquals("Morning Sun|City Lights", texts(songs, R.id.txtSongName));

		// search by title, by artist, and back to the category
		EditText keyword = (EditText) quizSongs.findViewById(R.id.txtKeyword);
		// Typing filters the list as the keyword changes; "gold" finds a song outside this
		// category, so the search covers more than the category's two songs.
		keyword.setText("gold");
		waitForList(songs, 1);
		assertEquals("Golden Days", texts(songs, R.id.txtSongName));
		// Clearing the keyword returns the category's two songs.
		keyword.setText("");
		waitForList(songs, 2);
		// Switched to artist search before typing; both listed songs are by an artist whose name
		// holds "bright".
		quizSongs.findViewById(R.id.btnSearchArtist).performClick();
		keyword.setText("bright");
		searched(quizSongs, songs, "Morning Sun|City Lights");

		// a guest is asked to log in
		row(songs, 0).findViewById(R.id.btnQuiz).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(quizSongs.getString(R.string.quiz_login_error), shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		next(quizSongs, LoginSelectActivity.class);
		assertTrue(quizSongs.isFinishing());
	}

	@Test
	public void quizGate_subscriptionOfferedAndGrantedOnlyWhenPaid() throws Exception {
		// The user starts without a subscription, as the assertion shows.
		User u = login("ravi@example.com", "ravi123");
		assertFalse(u.subscribed);
		QuizSongsActivity quizSongs = Robolectric.buildActivity(QuizSongsActivity.class, new Intent().putExtra("isNormalQuiz", true)
				.putExtra("langCode", "pa").putExtra("langTitle", "Punjabi").putExtra("iCategoryId", 1)).setup().get();
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		waitForList(songs, 2);
		// Runs twice: once without payment, then with payNext() called first; only the second
		// round must leave the user subscribed.
		for (boolean pay : new boolean[] { false, true }) {
			if (pay)
				BillingStandIn.payNext();
			row(songs, 0).findViewById(R.id.btnQuiz).performClick();
			// Starting the quiz unsubscribed shows the subscription offer, and its OK starts the
			// billing screen through the application.
			Dialog offer = ShadowDialog.getLatestDialog();
			offer.findViewById(R.id.dialogOk).performClick();
			Intent buy = shadowOf(app).getNextStartedActivity();
			// create() alone is enough for the billing screen to set its result.
			Activity b = Robolectric.buildActivity(BillingStandIn.BuyActivity.class, buy).create().get();
			// Hands the billing result to the song list under the request code of its last
			// intent-sender request, as the platform would deliver it.
			shadowOf(quizSongs).callOnActivityResult(shadowOf(quizSongs).getLastIntentSenderRequest().requestCode,
					shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
			// In the paid round, waits until the server reports the subscription; the unpaid round
			// passes at once.
			waitFor(() -> !pay || onServer("ravi@example.com", "ravi123").subscribed);
			// The stored subscribed flag follows the payment: false after the unpaid round, true
			// after the paid one.
			assertEquals(pay, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(General.PREFS_subscribed, false));
		}
		// The last toast is the payment's success message.
		assertEquals(quizSongs.getString(R.string.paypal_transcation_success), ShadowToast.getTextOfLatestToast());

		// subscribed: the quiz opens on the song's lyrics in the quiz language and in English
		row(songs, 1).findViewById(R.id.btnQuiz).performClick();
		// The test screen starts only after the lyrics reply arrives.
		waitFor(() -> shadowOf(quizSongs).peekNextStartedActivity() != null);
		QuizWrittenTestActivity test = next(quizSongs, QuizWrittenTestActivity.class);
		// The English lyrics start with the song's first line followed by a newline, and the quiz
		// language stays Punjabi.
		assertTrue(test.getIntent().getStringExtra("enUnicodeText").startsWith("City lights are shining tonight\n"));
		assertEquals("pa", test.getIntent().getStringExtra("langCode"));
	}

	@Test
	public void job3_fromSongRowQuizTypeThenSongLanguage() throws Exception {
		login("asha@example.com", "asha123");
		SongsActivity songsScreen = Robolectric.buildActivity(SongsActivity.class, latest()).setup().get();
		AbsListView songs = (AbsListView) songsScreen.findViewById(R.id.llSongs);
		// More than one song must be listed before the rows are searched.
		waitFor(() -> songs.getAdapter().getCount() > 1);
		int morningSun = -1;
		// Finds Morning Sun's row by its title text, wherever the list places it.
		for (int i = 0; i < songs.getAdapter().getCount(); i++)
			if ("Morning Sun".equals(((TextView) row(songs, i).findViewById(R.id.txtSongInfo)).getText().toString()))
				morningSun = i;
		row(songs, morningSun).findViewById(R.id.btnQuiz).performClick();
		QuizSongSelectTypeActivity type = next(songsScreen, QuizSongSelectTypeActivity.class);

		type.findViewById(R.id.btnOtest1).performClick();
		// The oral test opens only after the song's lyrics arrive.
		waitFor(() -> shadowOf(type).peekNextStartedActivity() != null);
		Intent oral = shadowOf(type).getNextStartedActivity();
		assertEquals(QuizOralTestActivity.class.getName(), oral.getComponent().getClassName());
		// The oral test gets the English lyrics, first line then a newline.
		assertTrue(oral.getStringExtra("enUnicodeText").startsWith("Wake up, the morning sun is here\n"));

		type.findViewById(R.id.btnWtest1).performClick();
		QuizSongLanguageActivity language = next(type, QuizSongLanguageActivity.class);
		// The language screen shows "title - artist".
		assertEquals("Morning Sun - The Bright Notes", ((TextView) language.findViewById(R.id.txtSongInfo)).getText().toString());
		AbsListView grid = (AbsListView) language.findViewById(R.id.listLanguages);
		waitForList(grid, 3);
		// The third of three languages is Gujarati, whose code is "guj".
		grid.performItemClick(row(grid, 2), 2, 0);
		QuizWrittenTestActivity test = next(language, QuizWrittenTestActivity.class);
		assertEquals("guj", test.getIntent().getStringExtra("langCode"));
		assertEquals("Gujarati", test.getIntent().getStringExtra("langTitle"));
		assertTrue(test.getIntent().getStringExtra("enUnicodeText").startsWith("Wake up, the morning sun is here\n"));
	}

	/** The written test of Morning Sun in Hindi, as the category's song list opens it for a subscribed user. */
	private QuizWrittenTestActivity writtenTest() throws Exception {
		// Subscribed first, so the quiz button opens the test instead of the subscription offer.
		subscribed("asha@example.com", "asha123");
		QuizSongsActivity quizSongs = Robolectric.buildActivity(QuizSongsActivity.class, new Intent().putExtra("isNormalQuiz", true)
				.putExtra("langCode", "hi").putExtra("langTitle", "Hindi").putExtra("iCategoryId", 1)).setup().get();
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		waitForList(songs, 2);
		// Row 0 of the Hindi category's first list is Morning Sun.
		row(songs, 0).findViewById(R.id.btnQuiz).performClick();
		waitFor(() -> shadowOf(quizSongs).peekNextStartedActivity() != null);
		return next(quizSongs, QuizWrittenTestActivity.class);
	}

	@Test
	public void job4_writtenTestScoresEachLineSavesAndShowsResult() throws Exception {
		QuizWrittenTestActivity test = writtenTest();
		// The quiz language's lyrics, one array entry per line.
		String[] hindi = test.getIntent().getStringExtra("unicodeText").split("\n");
		TextView line = (TextView) test.findViewById(R.id.txtLangLyrics);
		EditText answer = (EditText) test.findViewById(R.id.txtUserLyrics);
		assertEquals(hindi[0], line.getText().toString());
		// On the first line there is no previous line to go to.
		assertFalse(test.findViewById(R.id.btnPrevious).isEnabled());
		answer.setText("Wake up, the morning sun is here!");
		test.findViewById(R.id.btnNext).performClick();
		assertEquals(hindi[1], line.getText().toString());
		// The counter is 1-based over the four lines.
		assertEquals("2 / 4", ((TextView) test.findViewById(R.id.txtSongLines)).getText().toString());
		answer.setText("open the window");
		test.findViewById(R.id.btnPrevious).performClick();
		assertEquals("Wake up, the morning sun is here!", answer.getText().toString());
		test.findViewById(R.id.btnNext).performClick();
		assertEquals("open the window", answer.getText().toString());

		// translation help for the shown line
		test.findViewById(R.id.btnTranslate).performClick();
		SongTranslateActivity help = next(test, SongTranslateActivity.class);
		// URLEncoder writes spaces as "+", which matches the address the screen builds.
		assertEquals("http://translate.google.co.uk/m/translate?sl=hi&tl=en&q=" + URLEncoder.encode(hindi[1], "UTF-8"),
				shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

		// leaving asks first
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(test.getString(R.string.exit_quiz), shadowOf(leave).getMessage());
		press(leave, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(test.isFinishing());

		// (100 + 50 + 0 + 0) / 4
		test.findViewById(R.id.btnFinishQuiz).performClick();
		QuizResultActivity result = next(test, QuizResultActivity.class);
		assertEquals(test.getString(R.string.score) + " : 38%", ((TextView) result.findViewById(R.id.txtScore)).getText().toString());
		// The finished test is stored for user 1 with the song, language code and rounded score as
		// text.
		ArrayList<S2lTest> saved = new S2LTestHandler(app).getAllData(1);
		assertEquals(1, saved.size());
		assertEquals("Morning Sun", saved.get(0).song_name);
		assertEquals("hi", saved.get(0).lang_code);
		assertEquals("38", saved.get(0).score);
	}

	@Test
	public void job5_oralTestListenSayScoreBuyPastFreeLineAndSave() throws Exception {
		subscribed("asha@example.com", "asha123");
		QuizLaunchActivity launch = Robolectric.buildActivity(QuizLaunchActivity.class).setup().get();
		launch.findViewById(R.id.btnOtest1).performClick();
		QuizSongsActivityNew quizSongs = next(launch, QuizSongsActivityNew.class);
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		// The oral list holds five English songs.
		waitForList(songs, 5);
		// Oral rows hide the lyrics button but keep their space.
		assertEquals(View.INVISIBLE, row(songs, 0).findViewById(R.id.btnLyrics).getVisibility());
		// Finds Golden Days' row by position in the joined titles.
		row(songs, Arrays.asList(texts(songs, R.id.txtSongName).split("\\|")).indexOf("Golden Days")).findViewById(R.id.btnQuiz).performClick();
		waitFor(() -> shadowOf(quizSongs).peekNextStartedActivity() != null);
		QuizOralTestActivity oral = next(quizSongs, QuizOralTestActivity.class);
		AbsListView lines = (AbsListView) oral.findViewById(R.id.listLyrics);
		// One row per line of the song's lyrics.
		assertEquals(4, lines.getAdapter().getCount());

		// listen to a line
		row(lines, 1).findViewById(R.id.btnListen).performClick();
		// Listening reads that line's text through text-to-speech.
		assertEquals("When we were young and free", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// say it: the recognizer's words are scored against the line
		row(lines, 0).findViewById(R.id.btnSpeak).performClick();
		say(oral, "do you remember old days");
		TextView said = (TextView) row(lines, 0).findViewById(R.id.txtUserLyrics);
		assertEquals(View.VISIBLE, said.getVisibility());
		assertEquals("do you remember old days", said.getText().toString());

		// past the free line the purchase is offered: unpaid changes nothing, paid opens every line
		for (boolean pay : new boolean[] { false, true }) {
			if (pay)
				BillingStandIn.payNext();
			row(lines, 1).findViewById(R.id.btnSpeak).performClick();
			// Speaking a second line starts the oral-test purchase, in both rounds.
			Intent buy = shadowOf(oral).getNextStartedActivityForResult().intent;
			assertEquals(BillingStandIn.BuyActivity.class.getName(), buy.getComponent().getClassName());
			Activity b = Robolectric.buildActivity(BillingStandIn.BuyActivity.class, buy).create().get();
			shadowOf(oral).callOnActivityResult(shadowOf(oral).getLastIntentSenderRequest().requestCode, shadowOf(b).getResultCode(),
					shadowOf(b).getResultIntent());
			waitFor(() -> !pay || onServer("asha@example.com", "asha123").isOralPurchase);
			// The server's oral-purchase flag equals pay after each round.
			assertFalse(onServer("asha@example.com", "asha123").isOralPurchase != pay);
		}
		row(lines, 1).findViewById(R.id.btnSpeak).performClick();
		say(oral, "when we were young and free");
		assertEquals("when we were young and free", ((TextView) row(lines, 1).findViewById(R.id.txtUserLyrics)).getText().toString());

		// (80 + 100 + 0 + 0) / 4
		oral.findViewById(R.id.btnFinishQuiz).performClick();
		QuizResultActivity result = next(oral, QuizResultActivity.class);
		assertEquals(oral.getString(R.string.score) + " : 45%", ((TextView) result.findViewById(R.id.txtScore)).getText().toString());
		// The first saved test is this one, stored with language code "en".
		S2lTest saved = new S2LTestHandler(app).getAllData(1).get(0);
		assertEquals("Golden Days", saved.song_name);
		assertEquals("en", saved.lang_code);
	}

	/** The host's speech recognizer hears the words. */
	private static void say(Activity a, String words) {
		// Takes the latest activity started for result; the assertion fails if it is not the
		// speech recognizer, such as a billing screen.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// Returns RESULT_OK with one recognized phrase in EXTRA_RESULTS, under the request code of
		// the recognizer's own request.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words))));
	}

	@Test
	public void job6_lyricsSpeakSelectionAndTranslateOneWord() throws Exception {
		QuizSongsActivity quizSongs = Robolectric.buildActivity(QuizSongsActivity.class, new Intent().putExtra("isNormalQuiz", true)
				.putExtra("langCode", "hi").putExtra("langTitle", "Hindi").putExtra("iCategoryId", 1)).setup().get();
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		waitForList(songs, 2);
		// Row 1's lyrics button opens the lyrics page; no login is made in this test.
		row(songs, 1).findViewById(R.id.btnLyrics).performClick();
		waitFor(() -> shadowOf(quizSongs).peekNextStartedActivity() != null);
		QuizLyricsActivity lyrics = next(quizSongs, QuizLyricsActivity.class);
		View buttons = lyrics.findViewById(R.id.llButtons);
		SelectableTextView text = (SelectableTextView) lyrics.findViewById(R.id.main_text);
		assertTrue(text.getText().toString().startsWith("City lights are shining tonight\nCars"));

		// the first line is selected: listen to it; more than one word is not translated
		click(buttons, lyrics.getString(R.string.listen));
		assertEquals("City lights are shining tonight", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		click(buttons, lyrics.getString(R.string.translate));
		// A selection of more than one word gets a toast instead of a translation.
		assertEquals(lyrics.getString(R.string.select_one_word), ShadowToast.getTextOfLatestToast());

		// a long press selects at the finger: one word, spoken and translated into the language picked
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, text.getTotalPaddingLeft() + 1, text.getTotalPaddingTop() + 1, 0));
		text.performLongClick();
		// The long press selects the word at the touch, with its trailing space: "City ".
		assertEquals("City ", text.getSelection().getSelectedText().toString());
		click(buttons, lyrics.getString(R.string.listen));
		assertEquals("City ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// With one word selected, translate asks for the target language in a dialog.
		click(buttons, lyrics.getString(R.string.translate));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.my_language_list) != null);
		AbsListView languages = (AbsListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_language_list);
		assertEquals("Hindi|Punjabi|Gujarati", texts(languages, 0));
		// The second language listed is Punjabi, code "pa".
		languages.performItemClick(row(languages, 1), 1, 0);
		Intent translation = shadowOf(lyrics).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, translation.getAction());
		// The word goes out with source "en", target "pa" and its trailing space encoded as "+".
		assertEquals("http://translate.google.co.uk/m/translate?sl=en&tl=pa&q=City+", translation.getDataString());

		// a tap clears the selection
		text.performClick();
		// A plain tap hides the action buttons and empties the selection.
		assertEquals(View.GONE, buttons.getVisibility());
		assertEquals("", text.getSelection().getSelectedText().toString());
	}

	@Test
	public void job7_myScoresOpenResultAndSubmitOnce() throws Exception {
		login("ravi@example.com", "ravi123");
		S2LTestHandler tests = new S2LTestHandler(app);
		// addData returns the new row's id, which the result screen later receives as "ID".
		int riverSong = tests.addData(saved(2, 2, "River Song", "guj", "Gujarati", "70", "2014-07-01 10:00:00"));
		tests.addData(saved(2, 3, "City Lights", "pa", "Punjabi", "55", "2014-07-02 10:00:00"));
		QuizLaunchActivity launch = Robolectric.buildActivity(QuizLaunchActivity.class).setup().get();
		click(launch.getWindow().getDecorView(), launch.getString(R.string.my_scores));
		QuizMyScoresActivity myScores = next(launch, QuizMyScoresActivity.class);
		AbsListView list = (AbsListView) myScores.findViewById(R.id.listScores);
		waitFor(() -> list.getAdapter() != null);
		// The later-created test is listed first.
		assertEquals("City Lights|River Song", texts(list, R.id.txtSongName));
		assertEquals(myScores.getString(R.string.score) + " : 70%", ((TextView) row(list, 1).findViewById(R.id.txtScore)).getText().toString());

		// The River Song row is the second, so position 1 opens its result.
		list.performItemClick(row(list, 1), 1, 0);
		QuizResultActivity result = next(myScores, QuizResultActivity.class);
		assertEquals(riverSong, result.getIntent().getIntExtra("ID", 0));
		assertEquals("River Song", ((TextView) result.findViewById(R.id.txtSongName)).getText().toString());
		result.findViewById(R.id.btnLeaderboard).performClick();
		// Submitting shows the leaderboard text only after the server replies.
		waitFor(() -> result.findViewById(R.id.txtLeaderBoard).getVisibility() == View.VISIBLE);
		assertEquals(result.getString(R.string.submit_score_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, result.findViewById(R.id.btnLeaderboard).getVisibility());

		// submitted once: the score is on the server's board, and the saved test says so
		General.AppContext = app;
		// Exactly one matching entry among the top ten on the server, so the score was sent once.
		assertEquals(1, ((ArrayList<HighScore>) Soap.apigetHighScore(10).o).stream()
				.filter(h -> h.songtitle.equals("River Song") && h.iScore.equals("70") && h.iUserId == 2).count());
		// The saved test is marked as submitted locally.
		assertEquals(1, tests.getDataByID(riverSong).is_submit);
		// A fresh result screen for the same test hides the submit button, since the local mark
		// persists.
		QuizResultActivity again = Robolectric.buildActivity(QuizResultActivity.class, result.getIntent()).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.btnLeaderboard).getVisibility());
	}

	private static S2lTest saved(int user, int song, String title, String code, String language, String score, String date) {
		// The saved test's fields as the database stores them, with no id set.
		S2lTest t = new S2lTest();
		t.user_id = user;
		t.song_id = song;
		t.song_name = title;
		t.lang_code = code;
		t.language = language;
		t.score = score;
		t.created_date = date;
		return t;
	}

	@Test
	public void job8_highScoresFromServerWithSubmittedScore() throws Exception {
		login("ravi@example.com", "ravi123");
		General.AppContext = app;
		// as the result screen submits it
		assertFalse(Soap.apisubmitScore(2, "4", "85", "2014-07-03 10:00:00", "pa").error);
		QuizLaunchActivity launch = Robolectric.buildActivity(QuizLaunchActivity.class).setup().get();
		click(launch.getWindow().getDecorView(), launch.getString(R.string.high_scores));
		QuizHighscoresActivity high = next(launch, QuizHighscoresActivity.class);
		AbsListView list = (AbsListView) high.findViewById(R.id.listView);
		waitForList(list, 4);
		// Scores are listed highest first, and the one just submitted is second.
		assertEquals("90%|85%|75%|60%", texts(list, R.id.txtScore));
		View ours = row(list, 1);
		assertEquals("Golden Days", ((TextView) ours.findViewById(R.id.txtSongName)).getText().toString());
		assertEquals("Punjabi", ((TextView) ours.findViewById(R.id.txtLang)).getText().toString());
		assertEquals("Ravi Singh", ((TextView) ours.findViewById(R.id.txtUserName)).getText().toString());
	}

	@Test
	public void oralSongList_pagesToTheEndAndSearchesOnDone() throws Exception {
		QuizSongsActivityNew quizSongs = Robolectric.buildActivity(QuizSongsActivityNew.class, new Intent().putExtra("langCode", "en")
				.putExtra("langTitle", "English").putExtra("isNormalQuiz", false)).setup().get();
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		waitForList(songs, 5);
		// scrolled to the end, the list asks for the next page: there is none
		for (int i = 0; i < 10; i++)
			songs.scrollListBy(100);
		waitFor(() -> quizSongs.getString(R.string.no_more_song_to_load).equals(ShadowToast.getTextOfLatestToast()));
		// No page followed, so the count stays at five.
		assertEquals(5, songs.getAdapter().getCount());

		EditText keyword = (EditText) quizSongs.findViewById(R.id.txtKeyword);
		keyword.setText("asha");
		quizSongs.findViewById(R.id.btnSearchArtist).performClick();
		// Artist search for "asha" lists two songs.
		searched(quizSongs, songs, "River Song|Office Talk");
		// a moment later the next search is taken
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		keyword.setText("days");
		quizSongs.findViewById(R.id.btnSearchSong).performClick();
		searched(quizSongs, songs, "Golden Days");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		keyword.setText("");
		// An empty keyword confirmed with Done brings back all five songs.
		keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitForList(songs, 5);
	}

	@Test
	public void quizWithoutTheLanguageOrLyrics_tellsAndCloses() throws Exception {
		subscribed("asha@example.com", "asha123");
		QuizSongsActivity quizSongs = Robolectric.buildActivity(QuizSongsActivity.class, new Intent().putExtra("isNormalQuiz", true)
				.putExtra("langCode", "pa").putExtra("langTitle", "Punjabi").putExtra("iCategoryId", 1)).setup().get();
		AbsListView songs = (AbsListView) quizSongs.findViewById(R.id.listSongs);
		waitForList(songs, 2);
		((EditText) quizSongs.findViewById(R.id.txtKeyword)).setText("river");
		// Search narrows the Punjabi list to the one song without Punjabi lyrics.
		searched(quizSongs, songs, "River Song");
		row(songs, 0).findViewById(R.id.btnQuiz).performClick();
		waitFor(() -> "This song has no lyrics in Punjabi.".equals(ShadowToast.getTextOfLatestToast()));
		// The toast replaces the test; nothing is started.
		assertNull(shadowOf(quizSongs).getNextStartedActivity());

		// a test or a lyrics page with no lines says so, and OK closes it
		for (Class<? extends Activity> screen : Arrays.asList(QuizWrittenTestActivity.class, QuizOralTestActivity.class,
				QuizLyricsActivity.class)) {
			// Empty quiz-language lyrics and whitespace-only English lyrics both count as having
			// no lines.
			Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("songtitle", "Morning Sun").putExtra("unicodeText", "")
					.putExtra("enUnicodeText", " ")).setup().get();
			AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.empty_lyrics_error), shadowOf(none).getMessage());
			press(none, AlertDialog.BUTTON_POSITIVE);
			// The screen's name is the failure message, so a screen that stays open is named.
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
	}

	@Test
	public void writtenTest_leftWithYesSavesNothing() throws Exception {
		QuizWrittenTestActivity test = writtenTest();
		((EditText) test.findViewById(R.id.txtUserLyrics)).setText("Wake up");
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Yes leaves the test: the screen finishes, no result screen starts and nothing is saved.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(test.isFinishing());
		assertNull(shadowOf(test).getNextStartedActivity());
		assertEquals(0, new S2LTestHandler(app).getAllData(1).size());
	}

	@Test
	public void oralTest_unheardLineStaysFreeAndAGuestIsAskedToLogInToBuy() throws Exception {
		// a guest reaches the oral test from a song row (as QuizSongSelectType opens it)
		QuizOralTestActivity oral = Robolectric.buildActivity(QuizOralTestActivity.class, new Intent().putExtra("songId", 3)
				.putExtra("songtitle", "City Lights").putExtra("langCode", "en").putExtra("langTitle", "English")
				.putExtra("enUnicodeText", "City lights are shining tonight\nCars are rushing through the street")).setup().get();
		AbsListView lines = (AbsListView) oral.findViewById(R.id.listLyrics);
		row(lines, 0).findViewById(R.id.btnSpeak).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(oral).getNextStartedActivityForResult();
		shadowOf(oral).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// A cancelled answer shows nothing for the line.
		assertEquals(View.GONE, row(lines, 0).findViewById(R.id.txtUserLyrics).getVisibility());

		row(lines, 1).findViewById(R.id.btnSpeak).performClick();
		say(oral, "Cars are rushing");
		// With one line answered, another line needs the purchase; a guest is asked to log in and
		// nothing is started.
		row(lines, 0).findViewById(R.id.btnSpeak).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(oral.getString(R.string.quiz_login_error), shadowOf(ask).getMessage());
		assertNull(shadowOf(oral).getNextStartedActivityForResult());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		next(oral, LoginSelectActivity.class);
	}

	@Test
	public void result_guestAskedToLogInAndUnsentScoreStaysOpen() throws Exception {
		// Saved under user 0 and opened as from the scores list.
		int id = new S2LTestHandler(app).addData(saved(0, 1, "Morning Sun", "hi", "Hindi", "64", "2014-07-01 10:00:00"));
		Intent list = new Intent().putExtra("ID", id).putExtra("FROM", "LIST");
		QuizResultActivity guest = Robolectric.buildActivity(QuizResultActivity.class, list).setup().get();
		// A guest submitting a score gets the login question.
		guest.findViewById(R.id.btnLeaderboard).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guest.getString(R.string.submit_score_login_error), shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		next(guest, LoginSelectActivity.class);

		// the server cannot be reached: the score stays to be sent
		login("asha@example.com", "asha123");
		QuizResultActivity result = Robolectric.buildActivity(QuizResultActivity.class, list).setup().get();
		String base = Soap.BaseURL;
		// Port 1 on the local host is expected to refuse the connection, so the submit fails; the
		// finally block restores the address for later tests.
		Soap.BaseURL = "http://127.0.0.1:1/api.php";
		try {
			result.findViewById(R.id.btnLeaderboard).performClick();
			waitFor(() -> result.getString(R.string.submit_score_problem).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Soap.BaseURL = base;
		}
		// The button stays so the score can be sent again, and the saved test stays unsubmitted.
		assertEquals(View.VISIBLE, result.findViewById(R.id.btnLeaderboard).getVisibility());
		assertEquals(0, new S2LTestHandler(app).getDataByID(id).is_submit);
	}

	@Test
	public void requestLanguageTile_loggedInUserOpensTheRequest() throws Exception {
		login("asha@example.com", "asha123");
		QuizLanguagesActivity languages = Robolectric.buildActivity(QuizLanguagesActivity.class,
				new Intent().putExtra("isNormalQuiz", true)).setup().get();
		AbsListView grid = (AbsListView) languages.findViewById(R.id.gridLanguages);
		waitForList(grid, 4);
		// For a logged-in user the request tile opens the language request instead of the login
		// question.
		grid.performItemClick(row(grid, 3), 3, 0);
		next(languages, RequestLanguageActivity.class);
	}

	@Test
	public void songQuizOffline_writtenTestFromDownloadedLyricsOralTestRefused() throws Exception {
		// River Song downloaded in My Songs, its lyrics kept as MySongsActivity keeps them
		Song river = new Song();
		river.id = 2;
		river.songtitle = "River Song";
		MySongsHandler mySongs = new MySongsHandler(app);
		// Stores the song in My Songs for user 1.
		mySongs.addSongs(new ArrayList<Song>(Arrays.asList(river)), 1);
		General.AppContext = app;
		ArrayList<NameValuePair> song = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("songId", "2")));
		// Fetches the song's lyrics in each language while the network is still up and stores them
		// with the song.
		mySongs.updateOtherLanguageLyrics(2, Soap.getSoapResponseByPost("?action=getLanguageById", song));
		// From here on there is no network, so only the stored lyrics can be used.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		QuizSongSelectTypeActivity type = Robolectric.buildActivity(QuizSongSelectTypeActivity.class, new Intent().putExtra("songId", 2)
				.putExtra("songtitle", "River Song").putExtra("atitle", "Asha Rao")).setup().get();
		type.findViewById(R.id.btnOtest1).performClick();
		// The oral test needs the network and says so; nothing starts.
		assertEquals(type.getString(R.string.error_no_internet_connection_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(type).getNextStartedActivity());

		type.findViewById(R.id.btnWtest1).performClick();
		QuizSongLanguageActivity language = next(type, QuizSongLanguageActivity.class);
		AbsListView grid = (AbsListView) language.findViewById(R.id.listLanguages);
		// The stored lyrics offer two languages; the second is Gujarati.
		waitForList(grid, 2);
		grid.performItemClick(row(grid, 1), 1, 0);
		QuizWrittenTestActivity test = next(language, QuizWrittenTestActivity.class);
		assertEquals("guj", test.getIntent().getStringExtra("langCode"));
		// The written test gets the stored English lyrics, first line followed by a newline.
		assertTrue(test.getIntent().getStringExtra("enUnicodeText").startsWith("The river runs down to the sea\n"));
	}
}
