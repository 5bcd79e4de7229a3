/*
 * Robolectric tests that drive the community, request, FAQ and web-page screens with clicks and
 * taps, and check what each screen shows, which screen it starts and what the server records. Most
 * journeys start from a song list and a footer tab, so each screen is reached the way a user
 * reaches it. The helpers share one pattern: act on a view, let the main looper run, then wait on
 * a condition for the background reply before reading adapters, dialogs or toasts. A test is a
 * guest until it writes the login keys into the default shared preferences. Static fields such as
 * the footer's selected tab, the pending push message and the SOAP base URL are set before or
 * inside tests. The network alert is reached by removing the active network and broadcasting the
 * change.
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
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brinolin.app.AppTestBase;
import com.brinolin.app.plus.CategoryActivity;
import com.brinolin.app.plus.CommunityActivity;
import com.brinolin.app.plus.FaqActivity;
import com.brinolin.app.plus.ForumActivity;
import com.brinolin.app.plus.GCMIntentService;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.NetworkNotFoundActivity;
import com.brinolin.app.plus.PlayYoutubeVideoActivity;
import com.brinolin.app.plus.QuizWrittenTestActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RecordingActivity;
import com.brinolin.app.plus.RequestLanguageActivity;
import com.brinolin.app.plus.RequestSongActivity;
import com.brinolin.app.plus.RequestedSongDetailActivity;
import com.brinolin.app.plus.RequestedSongListActivity;
import com.brinolin.app.plus.SettingsActivity;
import com.brinolin.app.plus.SongMeaningsActivity;
import com.brinolin.app.plus.SongTranslateActivity;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.plus.VideoCommentActivity;
import com.brinolin.app.plus.VideosListActivity;
import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: community, requests and help jobs; the no-network alert; the push notification. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends AppTestBase {

	/**
	 * Runs before every test, because static fields keep their values across tests in the same
	 * process; each test starts with the category tab selected and no pending push text.
	 */
	@Before
	public void guest() {
		Footer_New.selectedResourceId = R.id.tabCategory;
		General.PUSH_MESSAGE = "";
	}

	/** Logs Asha in as LoginActivity stores her. */
	private void asha() {
		// commit() writes synchronously, unlike apply(), so a screen built on the very next line
		// already reads user id 1 as logged in.
		prefs().edit().putInt(General.PREFS_id, 1).putBoolean(General.PREFS_login, true)
				.putString(General.PREFS_email, "asha@example.com").commit();
	}

	private SharedPreferences prefs() {
		// The default preferences of the test application; the login keys are written here and
		// every screen built afterwards reads the same file.
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The song list a user is on after the start, then a footer tab. */
	private <T extends Activity> T tab(int tabId, Class<T> screen) {
		// The extras describe the new-songs list of genre 17 ("Latest"), with nothing free,
		// popular, untranslated or jargon-only, so the footer is clicked on a real screen.
		Intent latest = new Intent(app, SongsActivity.class).putExtra("isFree", false).putExtra("isPopular", false)
				.putExtra("isNew", true).putExtra("is_untranslated", 0).putExtra("jargon_buster", false)
				.putExtra("GenresId", "17").putExtra("GenresName", "Latest");
		// setup() runs create, start and resume, so the footer views exist and accept clicks.
		SongsActivity songs = Robolectric.buildActivity(SongsActivity.class, latest).setup().get();
		songs.findViewById(tabId).performClick();
		// The tab click only starts an intent; next() turns the screen that was started into an
		// activity of the expected class.
		return next(songs, screen);
	}


	private static void click(Activity a, int textId) {
		// The view is found by its shown label, resolved from the string resource, anywhere in the
		// window, not by its id.
		byText(a.getWindow().getDecorView(), a.getString(textId)).performClick();
	}

	/** Waits for the list to fill and gives the texts of one view id, row by row. */
	private static List<String> rows(AdapterView<?> list, int id) {
		// The adapter is set and filled after a background reply, so both a missing adapter and an
		// empty one keep the wait going.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> texts = new ArrayList<String>();
		// Rows come from the adapter rather than from the list's children, so rows scrolled off
		// screen are read as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		return texts;
	}

	/** A finger's tap on the middle of the view, through the screen's window. */
	private static void tap(Activity a, View v) {
		// getLocationInWindow gives the view's top-left corner in window coordinates; for a 100 by
		// 40 view at (20, 300) the tap lands at (70, 320).
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The touch goes in through the decor view, so the parent list and row get to handle it as
		// they would a real finger.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The clock moves 50 ms between down and up, matching the up event's time of t + 50, which
		// keeps the press well short of a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Half a second of idle time lets the click posted after ACTION_UP, and any short delayed
		// work it schedules, run before the test reads the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static View row(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build a fresh row bound to the current data;
		// changes to it do not reach the list on screen, but its buttons' listeners are the ones
		// clicked.
		return ((ListAdapter) list.getAdapter()).getView(position, null, list);
	}

	private static AlertDialog dialog() {
		// ShadowAlertDialog keeps only the latest alert dialog shown since its last reset; the
		// assertion fails with "no dialog" when there is none.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	/** Taps the dialog's button as a user would. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		// The dialog passes the button's click on through a message, so the listener has run only
		// after the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's answer in a dialog (the progress dialog is one too). */
	private static String answer() {
		// ProgressDialog is an AlertDialog, so the wait ends only once a later dialog has replaced
		// it; a dialog left over from an earlier step would end the wait at once, which is why
		// callers reset the shadow before submitting.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return dialogText();
	}

	private static String dialogText() {
		// Reads the message text of the latest alert dialog, asserting first that one exists.
		return shadowOf(dialog()).getMessage().toString();
	}

	private static String lastLoaded(Activity a) {
		// The URL the screen's WebView was last told to load, read from its shadow rather than
		// from a rendered page.
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	// Job 1
	@Test
	public void communityTabOpensItsPartsAndTheChannels() {
		// Opened from the song list's footer, as a user on the first screen after start reaches
		// it.
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		AdapterView<?> list = (AdapterView<?>) community.findViewById(R.id.listCommunity);
		// Three community parts come from the server fixture, in the server's order.
		assertEquals(List.of("Learn Hindi with songs", "Sing along in Punjabi", "Gujarati song of the week"), rows(list, R.id.txtTitle));

		// getChildAt needs the list laid out, and the play button is reached by a real tap rather
		// than performClick so the row's touch handling runs.
		tap(community, list.getChildAt(0).findViewById(R.id.btnPlay));
		// getNextStartedActivity removes the intent it returns, so each later next() sees only
		// what the following click started.
		Intent play = shadowOf(community).getNextStartedActivity();
		assertEquals(PlayYoutubeVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://www.youtube.com/watch?v=s2lVideo001", play.getStringExtra("videoUrl"));

		click(community, R.string.video_of_day);
		// The same screen serves both video lists; OPTION 0 is the video of the day and 1 the
		// showcase, and a missing extra would read as -1 and fail.
		assertEquals(0, next(community, VideosListActivity.class).getIntent().getIntExtra("OPTION", -1));
		click(community, R.string.s2l_video_showcase);
		assertEquals(1, next(community, VideosListActivity.class).getIntent().getIntExtra("OPTION", -1));
		click(community, R.string.forum);
		next(community, ForumActivity.class);
		click(community, R.string.requested_song_list);
		next(community, RequestedSongListActivity.class);
		click(community, R.string.my_recordings);
		// The recordings screen is checked by its intent only, without building it.
		assertEquals(RecordingActivity.class.getName(), shadowOf(community).getNextStartedActivity().getComponent().getClassName());
	}

	// Job 2
	@Test
	public void videoListsAndPlayingAVideo() {
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		click(community, R.string.video_of_day);
		VideosListActivity today = next(community, VideosListActivity.class);
		// The list screen's heading is the label of the community item that opened it.
		assertEquals(today.getString(R.string.video_of_day), ((TextView) today.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(List.of("River Song in Gujarati"), rows((AdapterView<?>) today.findViewById(R.id.listVideos), R.id.txtTitle));

		click(community, R.string.s2l_video_showcase);
		VideosListActivity showcase = next(community, VideosListActivity.class);
		AdapterView<?> list = (AdapterView<?>) showcase.findViewById(R.id.listVideos);
		assertEquals(List.of("River Song in Gujarati", "Ravi sings City Lights", "Asha sings Morning Sun"), rows(list, R.id.txtTitle));

		// Taps the second visible row, whose title is the second of the three listed.
		tap(showcase, list.getChildAt(1).findViewById(R.id.btnPlay));
		PlayYoutubeVideoActivity play = next(showcase, PlayYoutubeVideoActivity.class);
		assertEquals("Ravi sings City Lights", ((TextView) play.findViewById(R.id.txtTitle)).getText().toString());
		// The player loads the video's address into its WebView, so the address checked is that of
		// the tapped row.
		assertEquals("http://www.youtube.com/watch?v=s2lVideo002", lastLoaded(play));
	}

	/**
	 * Opens the showcase list as a guest or as whoever is logged in; callers log in first when
	 * they need to.
	 */
	private VideosListActivity showcase() {
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		click(community, R.string.s2l_video_showcase);
		return next(community, VideosListActivity.class);
	}

	// Job 3
	@Test
	public void readAndPostAComment() {
		asha();
		VideosListActivity videos = showcase();
		AdapterView<?> list = (AdapterView<?>) videos.findViewById(R.id.listVideos);
		// Called only to wait until the list is filled before its rows are built.
		rows(list, R.id.txtTitle);
		row(list, 2).findViewById(R.id.btnComment).performClick();
		VideoCommentActivity comments = next(videos, VideoCommentActivity.class);
		// Looked up inside the submit button's own parent, because the comment rows in the list
		// also contain a view with the id txtComment.
		EditText text = (EditText) ((ViewGroup) comments.findViewById(R.id.submitButton).getParent()).findViewById(R.id.txtComment);
		AdapterView<?> listComments = (AdapterView<?>) comments.findViewById(R.id.listComments);
		assertEquals(List.of("Lovely voice!", "Thank you, Ravi."), rows(listComments, R.id.txtComment));

		// Leading and trailing spaces are typed on purpose; the posted comment comes back trimmed
		// as "See you at the concert".
		text.setText("  See you at the concert ");
		comments.findViewById(R.id.submitButton).performClick();
		// The third row appears only after the post reaches the server and the list reloads.
		waitFor(() -> listComments.getAdapter().getCount() == 3);
		assertEquals("See you at the concert", ((TextView) row(listComments, 2).findViewById(R.id.txtComment)).getText().toString());
		// The author line is the "by" label, a space, then the user's full name as the server
		// knows it.
		assertEquals(comments.getString(R.string.by) + " Asha Patel", ((TextView) row(listComments, 2).findViewById(R.id.txtName)).getText().toString());
		// The input is emptied after a successful post.
		assertEquals("", text.getText().toString());
	}

	@Test
	public void aGuestIsAskedToLogInAndAnEmptyCommentIsNotSent() {
		VideosListActivity videos = showcase();
		AdapterView<?> list = (AdapterView<?>) videos.findViewById(R.id.listVideos);
		rows(list, R.id.txtTitle);
		// A guest tapping the comment button gets the login question instead of the comment
		// screen.
		row(list, 0).findViewById(R.id.btnComment).performClick();
		assertEquals(videos.getString(R.string.comment_login_error), dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		next(videos, LoginSelectActivity.class);

		// With the login keys written, the same row's button now opens the comments.
		asha();
		row(list, 0).findViewById(R.id.btnComment).performClick();
		VideoCommentActivity comments = next(videos, VideoCommentActivity.class);
		AdapterView<?> listComments = (AdapterView<?>) comments.findViewById(R.id.listComments);
		// A video with no comments tells so in a toast, after the reply arrives.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(comments.getString(R.string.no_comments), ShadowToast.getTextOfLatestToast());
		View submit = comments.findViewById(R.id.submitButton);
		// Submit follows the trimmed text: disabled for empty, for "   " and for empty again,
		// enabled for "Hi".
		assertFalse(submit.isEnabled());
		((EditText) comments.findViewById(R.id.txtComment)).setText("   ");
		assertFalse(submit.isEnabled());
		((EditText) comments.findViewById(R.id.txtComment)).setText("Hi");
		assertTrue(submit.isEnabled());
		((EditText) comments.findViewById(R.id.txtComment)).setText("");
		assertFalse(submit.isEnabled());
		// No comment was ever sent, so the list is still empty.
		assertEquals(0, listComments.getAdapter().getCount());
	}

	// Job 4
	@Test
	public void requestASongAndALanguage() throws Exception {
		asha();
		// Both request screens are opened from the More tab's settings screen.
		SettingsActivity settings = tab(R.id.tabMore, SettingsActivity.class);
		settings.findViewById(R.id.btnRequestSong).performClick();
		RequestSongActivity request = next(settings, RequestSongActivity.class);
		AutoCompleteTextView song = (AutoCompleteTextView) request.findViewById(R.id.txtSongName);
		AutoCompleteTextView lang = (AutoCompleteTextView) request.findViewById(R.id.txtSongLanguage);
		song.requestFocus();
		song.setText("Ni");
		// Suggestions arrive from the server after typing, so the test waits for a filled adapter.
		waitFor(() -> song.getAdapter() != null && song.getAdapter().getCount() > 0);
		// Both titles contain "ni" in some letter case, in the middle of a word, so matching is
		// not limited to the start of the title.
		assertEquals(List.of("Morning Sun", "Quiet Night"), items(song));
		lang.requestFocus();
		lang.setText("h");
		waitFor(() -> lang.getAdapter() != null && lang.getAdapter().getCount() > 0);
		// Only one language matches "h".
		assertEquals(List.of("Hindi"), items(lang));
		song.setText("Quiet Night");
		lang.setText("Hindi");
		((EditText) request.findViewById(R.id.txtArtistName)).setText("Kiran Mehta");
		click(request, R.string.submit);
		// answer() waits past the progress dialog for the server's reply.
		assertEquals(request.getString(R.string.song_request_success), answer());
		assertEquals("", song.getText().toString());
		// requested() lists one "song / artist / language" entry per stored request detail, so the
		// new request must appear as one of them.
		assertTrue(requested().contains("Quiet Night / Kiran Mehta / Hindi"));

		settings.findViewById(R.id.btnRequestLanguage).performClick();
		RequestLanguageActivity language = next(settings, RequestLanguageActivity.class);
		AutoCompleteTextView txtLanguage = (AutoCompleteTextView) language.findViewById(R.id.txtLanguage);
		txtLanguage.requestFocus();
		txtLanguage.setText("T");
		waitFor(() -> txtLanguage.getAdapter() != null && txtLanguage.getAdapter().getCount() > 0);
		// Four languages start with "T", listed in this order.
		assertEquals(List.of("Tamil", "Telugu", "Thai", "Turkish"), items(txtLanguage));
		txtLanguage.setText("Tamil");
		click(language, R.string.submit);
		assertEquals(language.getString(R.string.language_request_success), answer());
		// The field is emptied after the language request succeeds.
		assertEquals("", txtLanguage.getText().toString());
	}

	// Job 5
	@Test
	public void requestedSongsTheirDetailsAndRequestingAgain() {
		asha();
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		click(community, R.string.requested_song_list);
		RequestedSongListActivity requests = next(community, RequestedSongListActivity.class);
		AdapterView<?> list = (AdapterView<?>) requests.findViewById(R.id.listRequests);
		// Two requested songs, as the server lists them.
		assertEquals(List.of("Blue Moon Road", "Desert Wind"), rows(list, R.id.txtSongName));
		// The count label is trimmed and followed by a space and the count in brackets, so a song
		// asked for twice shows "label [2]".
		String count = requests.getString(R.string.request_count).trim();
		assertEquals(List.of(count + " [2]", count + " [1]"), rows(list, R.id.txtCount));

		row(list, 0).findViewById(R.id.btnView).performClick();
		RequestedSongDetailActivity detail = next(requests, RequestedSongDetailActivity.class);
		assertEquals("Blue Moon Road", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
		AdapterView<?> details = (AdapterView<?>) detail.findViewById(R.id.listRequests);
		// The detail screen lists one row per request of the song, here two languages by the same
		// artist.
		assertEquals(List.of("Hindi", "Punjabi"), rows(details, R.id.txtLanguage));
		assertEquals(List.of("Nina Gray", "Nina Gray"), rows(details, R.id.txtArtist));

		// The "request" button of the second row opens the request form with that song's title
		// already filled in.
		row(list, 1).findViewById(R.id.btnRequest).performClick();
		RequestSongActivity again = next(requests, RequestSongActivity.class);
		assertEquals("Desert Wind", ((TextView) again.findViewById(R.id.txtSongName)).getText().toString());
		((EditText) again.findViewById(R.id.txtSongLanguage)).setText("Hindi");
		click(again, R.string.submit);
		assertEquals(again.getString(R.string.song_request_success), answer());
		// The community screen is still alive, so its item opens a fresh list that reloads from
		// the server.
		click(community, R.string.requested_song_list);
		AdapterView<?> after = (AdapterView<?>) next(community, RequestedSongListActivity.class).findViewById(R.id.listRequests);
		// Requesting the second song in one more language raised its count from 1 to 2.
		assertEquals(List.of(count + " [2]", count + " [2]"), rows(after, R.id.txtCount));
	}

	// Job 6
	@Test
	public void faqInTheAppsLanguage() {
		// The app's language code is "hi" before the settings screen is built.
		prefs().edit().putString(General.PREFS_CURRENT_LANGUAGE_CODE, "hi").commit();
		SettingsActivity settings = tab(R.id.tabMore, SettingsActivity.class);
		settings.findViewById(R.id.btnFAQ).performClick();
		FaqActivity faq = next(settings, FaqActivity.class);
		AdapterView<?> list = (AdapterView<?>) faq.findViewById(R.id.listFAQ);
		List<String> questions = rows(list, R.id.txtQuetion);
		assertTrue(questions.size() > 1);
		for (int i = 0; i < questions.size(); i++)
			assertTrue(questions.get(i), questions.get(i).matches("Q\\. " + (i + 1) + "  \\P{InBasicLatin}.*"));
		View first = list.getChildAt(0);
		// Answers start hidden and a click on the question shows its answer.
		assertEquals(View.GONE, first.findViewById(R.id.txtAnswer).getVisibility());
		first.findViewById(R.id.txtQuetion).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.txtAnswer).getVisibility());
		assertTrue(((TextView) first.findViewById(R.id.txtAnswer)).getText().toString().startsWith("Ans."));
		// the open row, reused for another question, shows that question closed
		TextView reused = (TextView) list.getAdapter().getView(1, first, list).findViewById(R.id.txtQuetion);
		// Index 2 of getCompoundDrawables is the right-hand drawable, and the reused row must show
		// the closed disclosure arrow, not the open one.
		assertEquals(R.drawable.faq_disclosure, shadowOf(reused.getCompoundDrawables()[2]).getCreatedFromResId());
	}

	// Job 7
	@Test
	public void forumSongMeaningsAndTranslationPagesLoadTheirAddresses() {
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		click(community, R.string.forum);
		// Each page screen only loads a fixed address into its WebView.
		assertEquals("http://app-forum.example/forum", lastLoaded(next(community, ForumActivity.class)));

		SettingsActivity settings = tab(R.id.tabMore, SettingsActivity.class);
		settings.findViewById(R.id.btnSongMeanings).performClick();
		assertEquals("http://www.songmeanings.net/", lastLoaded(next(settings, SongMeaningsActivity.class)));

		// The Hindi lyrics are two lines separated by a newline; only the first is translated.
		Intent quiz = new Intent(app, QuizWrittenTestActivity.class).putExtra("songtitle", "Morning Sun").putExtra("langCode", "hi")
				.putExtra("langTitle", "Hindi").putExtra("unicodeText", "\u0938\u0941\u092c\u0939 \u0915\u093e \u0938\u0942\u0930\u091c\nline two")
				.putExtra("enUnicodeText", "Morning sun\nline two");
		QuizWrittenTestActivity test = Robolectric.buildActivity(QuizWrittenTestActivity.class, quiz).setup().get();
		test.findViewById(R.id.btnTranslate).performClick();
		SongTranslateActivity translate = next(test, SongTranslateActivity.class);
		// The address holds the first line alone, UTF-8 percent-encoded with spaces as "+", and
		// source "hi" with target "en"; nothing after the newline is sent.
		assertEquals("http://translate.google.co.uk/m/translate?sl=hi&tl=en&q=%E0%A4%B8%E0%A5%81%E0%A4%AC%E0%A4%B9+%E0%A4%95%E0%A4%BE+%E0%A4%B8%E0%A5%82%E0%A4%B0%E0%A4%9C",
				lastLoaded(translate));
	}

	// Job 8
	@Test
	public void losingTheNetworkOpensTheAlertAndOkClosesIt() {
		// The community screen stays resumed, so the app is in front when the network goes.
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		NetworkNotFoundActivity alert = networkLost();
		assertEquals(alert.getString(R.string.error_no_internet_connection_message), dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		// Pressing OK closes the alert screen as well as its dialog.
		assertTrue(alert.isFinishing());
		assertFalse(dialog().isShowing());
	}

	/**
	 * Keeps the controller of the last alert screen opened, so a test can later pause, stop and
	 * destroy it.
	 */
	private ActivityController<NetworkNotFoundActivity> alertScreen;

	/** The phone loses its network: the app's receiver gets the broadcast; gives the screen it opened. */
	private NetworkNotFoundActivity networkLost() {
		// Cleared so dialog() can only return a dialog shown by this loss of network.
		ShadowAlertDialog.reset();
		// A null active network is how a missing connection is presented to the app.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast to the registered receiver before checking what it started.
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver starts the screen through the application, so the started intent is read
		// from the application's shadow, not from an activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		// Null means the receiver opened nothing, which the once-at-a-time test relies on.
		if (started == null)
			return null;
		assertEquals(NetworkNotFoundActivity.class.getName(), started.getComponent().getClassName());
		// Built from the very intent the receiver sent, and set up so its dialog is shown.
		alertScreen = Robolectric.buildActivity(NetworkNotFoundActivity.class, started).setup();
		return alertScreen.get();
	}

	// Job 9
	@Test
	public void aPushMessageGivesANotificationThatOpensTheGenres() {
		// Addressed to the push service by class name, with the push's title and an "NT" value of
		// "1".
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "com.brinolin.app.plus.GCMIntentService")
				.putExtra("title", "New songs this week").putExtra("NT", "1");
		// Creates the service and delivers the intent with flags 0 and start id 1, as the system
		// does for a started service.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the notification manager holds at least one notification.
		waitFor(() -> shadowOf(nm).size() > 0);
		Notification n = shadowOf(nm).getNotification(0);
		// The notification's title is the app's name and its text is the push's title.
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals("New songs this week", shadowOf(n).getContentText().toString());

		// The pending intent's saved intent is what a tap on the notification would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("New songs this week", open.getStringExtra("title"));
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, open).setup().get();
		// The genres screen shows the push's title as its greeting.
		assertEquals("New songs this week", ((TextView) category.findViewById(R.id.txtGreetings)).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) category.findViewById(R.id.gridGenres);
		List<String> genres = rows(grid, R.id.txtCatGenre);
		assertTrue(genres.toString(), genres.size() > 2 && genres.contains("Pop"));
		// Clicks the grid item at Pop's position, with that row as the clicked view.
		grid.performItemClick(row(grid, genres.indexOf("Pop")), genres.indexOf("Pop"), 0);
		SongsActivity songs = next(category, SongsActivity.class);
		// Pop's genre id travels on to the song list.
		assertEquals("21", songs.getIntent().getStringExtra("GenresId"));
	}

	@Test
	public void requestsNeedALoginTheirFieldsAndAreTakenOnce() throws Exception {
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		click(community, R.string.requested_song_list);
		RequestedSongListActivity requests = next(community, RequestedSongListActivity.class);
		AdapterView<?> list = (AdapterView<?>) requests.findViewById(R.id.listRequests);
		rows(list, R.id.txtSongName);
		// A guest pressing "request" on a listed song gets the login question.
		row(list, 0).findViewById(R.id.btnRequest).performClick();
		assertEquals(requests.getString(R.string.request_song_login_error), dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		next(requests, LoginSelectActivity.class);
		// Going to login also closes the request list.
		assertTrue(requests.isFinishing());

		asha();
		SettingsActivity settings = tab(R.id.tabMore, SettingsActivity.class);
		settings.findViewById(R.id.btnRequestSong).performClick();
		RequestSongActivity song = next(settings, RequestSongActivity.class);
		click(song, R.string.submit);
		// Both errors for an empty form are shown together in one dialog.
		assertTrue(dialogText().contains(song.getString(R.string.song_name_error)));
		assertTrue(dialogText().contains(song.getString(R.string.language_error)));
		// Nothing was sent, so the server still holds the same three request details.
		assertEquals(3, requested().size());
		((EditText) song.findViewById(R.id.txtSongName)).setText("Blue Moon Road");
		((EditText) song.findViewById(R.id.txtArtistName)).setText("Nina Gray");
		((EditText) song.findViewById(R.id.txtSongLanguage)).setText("Gujarati");
		// Cleared so answer() cannot return the earlier error dialog.
		ShadowAlertDialog.reset();
		click(song, R.string.submit);
		// The server reports this song, artist and language as already requested, and adds no
		// detail.
		assertEquals(song.getString(R.string.song_request_already), answer());
		assertEquals(3, requested().size());

		settings.findViewById(R.id.btnRequestLanguage).performClick();
		RequestLanguageActivity language = next(settings, RequestLanguageActivity.class);
		click(language, R.string.submit);
		// Trimmed because only the error's text matters, not the whitespace around it.
		assertEquals(language.getString(R.string.language_error), dialogText().trim());
		// The same language is sent twice: the first answer is success and the second says it was
		// already requested.
		for (String answer : new String[] { language.getString(R.string.language_request_success), language.getString(R.string.language_request_already) }) {
			((EditText) language.findViewById(R.id.txtLanguage)).setText("Gujarati");
			ShadowAlertDialog.reset();
			click(language, R.string.submit);
			assertEquals(answer, answer());
		}
	}

	@Test
	public void withTheServerOutOfReachEachListSaysSo() throws Exception {
		// Port 0 binds any free port; closing the socket at the end of the block leaves a port
		// where no one listens, so every call is refused.
		try (ServerSocket gone = new ServerSocket(0)) {
			Soap.BaseURL = "http://127.0.0.1:" + gone.getLocalPort() + "/api.php";
		}
		CommunityActivity community = tab(R.id.tabCommunity, CommunityActivity.class);
		// Each screen reports its own failure in a toast: community parts, videos, requests, then
		// the FAQ.
		toasted(community.getString(R.string.no_community));
		click(community, R.string.s2l_video_showcase);
		next(community, VideosListActivity.class);
		toasted(community.getString(R.string.no_video));
		click(community, R.string.requested_song_list);
		next(community, RequestedSongListActivity.class);
		toasted(community.getString(R.string.no_request_found));
		SettingsActivity settings = tab(R.id.tabMore, SettingsActivity.class);
		settings.findViewById(R.id.btnFAQ).performClick();
		next(settings, FaqActivity.class);
		toasted(community.getString(R.string.load_data_fail));
	}

	@Test
	public void aPageInsteadOfTheServersReplyIsAnErrorNotACrash() {
		asha();
		// Points the API at a path of the test server whose reply is a page, not the API's reply.
		Soap.BaseURL = server.base() + "/portal.php";
		VideosListActivity videos = showcase();
		toasted(videos.getString(R.string.load_data_fail));
		// showedToast matches any toast since the last reset, so clearing makes the next wait see
		// only the comment screen's toasts.
		ShadowToast.reset();
		// Built directly with video id 1, without going through the list.
		Intent comment = new Intent(app, VideoCommentActivity.class).putExtra("videoId", 1).putExtra("videoTitle", "Asha sings Morning Sun");
		VideoCommentActivity comments = Robolectric.buildActivity(VideoCommentActivity.class, comment).setup().get();
		toasted(videos.getString(R.string.load_data_fail));
		((EditText) comments.findViewById(R.id.txtComment)).setText("Hello");
		comments.findViewById(R.id.submitButton).performClick();
		// A failed post is reported in a toast rather than ending the screen.
		toasted(videos.getString(R.string.video_comment_fail));
	}

	private static void toasted(String text) {
		// Order is not checked: the wait ends once any toast shown since the last reset had this
		// text.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void theAlertShowsOnlyOverTheAppAndOnceAtATime() {
		// Built without an intent, only to have an app screen to pause and resume.
		ActivityController<CommunityActivity> community = Robolectric.buildActivity(CommunityActivity.class).setup();
		community.pause();
		// With the app's screen paused the receiver opens nothing.
		assertNull("alert over another app", networkLost());

		community.resume();
		assertNotNull(networkLost());
		AlertDialog alert = dialog();
		community.pause();
		// While the first alert is still open, a second loss opens no second alert.
		assertNull("a second alert", networkLost());

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Taking the alert screen through to destroy ends it fully before the next loss.
		alertScreen.pause().stop().destroy();
		community.resume();
		// Once the first alert has ended, the next loss opens a new one.
		assertNotNull("no alert at the next loss", networkLost());
	}

	/** The song requests on the server, as the app reads them. */
	private static List<String> requested() throws Exception {
		List<String> l = new ArrayList<String>();
		// Each server request carries its details as a JSON array in JSONdetail, so a song asked
		// for in two languages gives two entries.
		for (SongRequest r : (ArrayList<SongRequest>) Soap.apiallSongRequest().o)
			for (int i = 0; i < new JSONArray(r.JSONdetail).length(); i++) {
				JSONObject d = new JSONArray(r.JSONdetail).getJSONObject(i);
				// One "song / artist / language" line per detail, the format the tests look for.
				l.add(d.getString("songName") + " / " + d.getString("artistName") + " / " + d.getString("language"));
			}
		return l;
	}

	private static List<String> items(AutoCompleteTextView field) {
		// The suggestion texts in adapter order, as the drop-down would list them.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < field.getAdapter().getCount(); i++)
			l.add(field.getAdapter().getItem(i).toString());
		return l;
	}
}
