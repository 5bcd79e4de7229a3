/*
 * Runs the account features end to end through the app's own screens under Robolectric, against
 * the server that AppTestBase starts: splash and landing, the rate prompt, guest use, sign up, log
 * in, forgotten password, profile editing, log out, app language, the More tab and referrals.
 * Buttons are found by their visible text, fields are filled by id, and each started intent is
 * followed with next(). Background calls are awaited by polling the main looper. During that wait,
 * any service the app starts for push registration is run, so that login and sign up can finish.
 */
package com.brinolin.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.brinolin.app.AppTestBase;
import com.brinolin.app.plus.GCMIntentService;
import com.brinolin.app.classes.Song;
import com.brinolin.app.plus.CartActivity;
import com.brinolin.app.plus.EditProfileActivity;
import com.brinolin.app.plus.FaqActivity;
import com.brinolin.app.plus.ForgotPasswordActivity;
import com.brinolin.app.plus.LanguageActivity;
import com.brinolin.app.plus.ReferFriendActivity;
import com.brinolin.app.plus.RequestLanguageActivity;
import com.brinolin.app.plus.RequestSongActivity;
import com.brinolin.app.plus.SongMeaningsActivity;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.plus.LandingActivity;
import com.brinolin.app.plus.LoginActivity;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.SettingsActivity;
import com.brinolin.app.plus.SignupActivity;
import com.brinolin.app.sqlite.CartHandler;
import com.google.android.gcm.GCMRegistrar;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.plus.SplashActivity;
import com.brinolin.app.utils.General;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Issue 7, the account jobs, each run through the screens from where a user starts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

	/**
	 * The app's default shared preferences, the same store the screens read and write. Tests seed
	 * it and check the stored user id, login flag, names and language code in it.
	 */
	SharedPreferences prefs;

	@Before
	public void fresh() {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The registration id is a static field, so it is emptied before each test; otherwise a
		// value set in one test could satisfy the login test's check that registration filled it.
		General.GCM_REGISTER_ID = "";
		// Clears the recorded dialogs so that shown() and ShadowDialog.getLatestDialog() see only
		// dialogs raised by this test.
		ShadowAlertDialog.reset();
		ShadowDialog.reset();
	}

	// ---- helpers: the user's taps

	/** The button showing this text (layouts name their onClick handlers, not ids). */
	static Button button(Activity a, int text) {
		// The label is resolved through the activity, so the match follows the current locale's
		// text. The search covers the whole decor view, including any footer outside the content
		// layout.
		Button b = find(a.getWindow().getDecorView(), a.getString(text));
		assertNotNull("no button " + a.getString(text), b);
		return b;
	}

	private static Button find(View v, String text) {
		// Depth-first, so the first matching button in tree order wins. Only the button's own
		// visibility is checked, not that of its parents.
		if (v instanceof Button && v.getVisibility() == View.VISIBLE && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	static String text(Activity a, int id) {
		// Casts to TextView, so the id must name a TextView or a subclass such as Button or
		// EditText; an id missing from the layout throws a NullPointerException here.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * No key events or focus changes are sent; text-change watchers still run because setText
	 * notifies them.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Waits, running the push stand-in's service when the app has asked it to register. */
	void waitWithPush(BooleanSupplier done) {
		waitFor(() -> {
			// Checked on every poll. getNextStartedService removes the intent from the queue, so
			// each started service is created and given one start command with start id 1, just
			// once, inside the wait.
			Intent gcm = shadowOf(app).getNextStartedService();
			if (gcm != null)
				Robolectric.buildService(GCMIntentService.class, gcm).create().startCommand(0, 1);
			return done.getAsBoolean();
		});
	}

	/** The message dialog on show (progress dialogs aside), or null. */
	static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so a loading spinner would also be the latest alert
		// dialog; it is skipped so that it is not taken as the answer. A dismissed dialog also
		// counts as none.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	static AlertDialog alert() {
		// After the wait, shown() is read again; nothing runs the looper in between, so it returns
		// the dialog the wait found.
		waitFor(() -> shown() != null);
		return shown();
	}

	static String message(AlertDialog d) {
		// Reads the message through the shadow. A dialog without a message throws a
		// NullPointerException here.
		return shadowOf(d).getMessage().toString();
	}

	/** Taps a dialog button and forgets the dialog. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs the work the click handler posted, such as starting the next
		// screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Forgets the latest dialog even if it is still showing, so that a later shown() cannot
		// return this one again.
		ShadowAlertDialog.reset();
	}

	/** Opens a wheel, turns it to the entry and takes it with Done. */
	static void pick(Activity a, int open, int wheel, String entry, int done) {
		a.findViewById(open).performClick();
		NumberPicker w = (NumberPicker) a.findViewById(wheel);
		assertTrue(w.isShown());
		// Turns the entry into its index among the displayed values and uses that index as the
		// value, which holds only for a wheel whose minValue is 0. For example, with entries A, B
		// and C, picking B sets value 1.
		w.setValue(Arrays.asList(w.getDisplayedValues()).indexOf(entry));
		a.findViewById(done).performClick();
		// Done must close the wheel again; together with the check that the wheel opened, this
		// covers both halves of the open and close toggle.
		assertFalse(w.isShown());
	}

	/** Waits until the activity has started another screen. */
	static <T extends Activity> T started(T from) {
		// Uses peek, not get, so the started intent stays queued for the next() call that follows.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return from;
	}

	/** A footer tab finished the screen and started this one. */
	static <T extends Activity> T nextOf(Activity from, Class<T> expected) {
		// The footer tabs finish the current screen when they switch, and this assert fails if a
		// tab leaves the screen running.
		assertTrue(from.isFinishing());
		return next(from, expected);
	}

	LandingActivity landing() {
		// Each call builds a new SplashActivity, so each call counts as an app launch;
		// theFifthLaunchAsksToRateTheApp depends on that.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.llSplash).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		LandingActivity landing = next(splash, LandingActivity.class);
		// The landing greeting comes from background work, so an empty text means the screen is
		// not ready yet.
		waitFor(() -> text(landing, R.id.txtLandingText).length() > 0);
		return landing;
	}

	/** From the landing through LoginSelect and Login to the latest songs. */
	SongsActivity logIn(LandingActivity landing, String email, String password) {
		button(landing, R.string.login).performClick();
		LoginSelectActivity select = next(landing, LoginSelectActivity.class);
		// LoginSelect's button is found by id; the landing and login buttons are found by their
		// label.
		select.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = next(select, LoginActivity.class);
		type(login, R.id.txtEmail, email);
		type(login, R.id.txtPassword, password);
		button(login, R.string.login).performClick();
		// The wait ends once LoginActivity has started its next screen, and that intent stays
		// queued for latestSongs. Push registration may be requested meanwhile, so waitWithPush
		// runs that service.
		waitWithPush(() -> shadowOf(login).peekNextStartedActivity() != null);
		return latestSongs(login);
	}

	static SettingsActivity more(Activity from) {
		from.findViewById(R.id.tabMore).performClick();
		return nextOf(from, SettingsActivity.class);
	}

	static SongsActivity latestSongs(Activity from) {
		SongsActivity songs = next(from, SongsActivity.class);
		// Genre 17 with isNew set is the intent for the latest songs, so an intent for any other
		// list fails here.
		assertEquals("17", songs.getIntent().getStringExtra("GenresId"));
		assertTrue(songs.getIntent().getBooleanExtra("isNew", false));
		ListView list = (ListView) songs.findViewById(R.id.llSongs);
		// Waits until the list adapter holds at least two rows.
		waitFor(() -> list.getAdapter().getCount() > 1);
		return songs;
	}

	// ---- 1. splash, 2. landing language, 3. rate prompt, 4. guest, 7. returning user

	@Test
	public void splashPlaysTheIntroThenATapGoesToTheLanding() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The intro is read from a raw resource through an android.resource URI, and the assertion
		// below shows it is already started.
		ShadowVideoView video = shadowOf((VideoView) splash.findViewById(R.id.video));
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.sing2learn_x264, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// No screen is started until the user taps or the video ends.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The tap goes to the video view itself here, while landing() taps the splash layout; both
		// paths must lead on.
		splash.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(splash.isFinishing());
		LandingActivity landing = next(splash, LandingActivity.class);
		waitFor(() -> text(landing, R.id.txtLandingText).startsWith("Welcome"));
		// A second splash covers the other way out: firing the completion listener starts the
		// landing without any tap.
		SplashActivity watched = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf((VideoView) watched.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
		next(watched, LandingActivity.class);
	}

	@Test
	public void landingGreetsInTheChosenLanguageAndRestartsInAnotherWithItsFont() {
		LandingActivity landing = landing();
		assertEquals("English", text(landing, R.id.buttonLanguage));
		assertEquals("Welcome! Learn a language through songs.", text(landing, R.id.txtLandingText));
		// Each row holds the language's name in the picker, the start of its greeting and the font
		// family the greeting must use.
		String[][] picks = { { "Hindi", "स्वागत", General.FONT_HINDI }, { "Punjabi", "ਜੀ ਆਇਆਂ", General.FONT_PUNJABI },
				{ "Gujarati", "સ્વાગત", General.FONT_GUJARATI } };
		for (String[] pick : picks) {
			landing.findViewById(R.id.buttonLanguage).performClick();
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_language_list);
			assertEquals(4, list.getAdapter().getCount());
			// Finds the row by its label. A label not in the list runs past the end and makes
			// getItem throw.
			int row = 0;
			while (!list.getAdapter().getItem(row).equals(pick[0]))
				row++;
			shadowOf(list).performItemClick(row);
			// Picking a language finishes this landing and starts a fresh one; that new screen is
			// followed and used for the next pick.
			assertTrue(landing.isFinishing());
			final LandingActivity again = next(landing, LandingActivity.class);
			waitFor(() -> text(again, R.id.txtLandingText).startsWith(pick[1]));
			assertEquals(pick[0], text(again, R.id.buttonLanguage));
			// Compares the greeting's typeface family with the app's font constant for that
			// language.
			assertEquals(pick[2], shadowOf(((TextView) again.findViewById(R.id.txtLandingText)).getTypeface()).getFontDescription().getFamilyName());
			landing = again;
		}
		// Gujarati is the last pick, so its code is the one left stored.
		assertEquals("guj", prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, ""));
	}

	@Test
	public void theFifthLaunchAsksToRateTheApp() {
		// Launches one to four show no dialog. At the fifth, app_launch reaches 5, which meets
		// RATE_AFTER_LAUNCHES in Util.showRateApp.
		for (int launch = 1; launch < 5; launch++) {
			landing();
			assertNull(shown());
		}
		landing();
		AlertDialog rate = alert();
		assertEquals(app.getString(R.string.rate_message), message(rate));
		// Later puts app_launch back to 0 and leaves app_rate true, so the sixth launch counts
		// only 1 and no prompt shows.
		press(rate, AlertDialog.BUTTON_NEUTRAL); // later: counted again from the start
		landing();
		assertNull(shown());
	}

	@Test
	public void aGuestTriesTheLatestSongsWithoutLoggingIn() {
		LandingActivity landing = landing();
		button(landing, R.string.free_try_out).performClick();
		// Reading with a default of true makes this assert fail unless the try-out actually wrote
		// false.
		assertFalse(prefs.getBoolean(General.PREFS_login, true));
		latestSongs(landing);
		// A guest has no stored user id, and -1 is the default of getInt.
		assertEquals(-1, prefs.getInt(General.PREFS_id, -1));
	}

	@Test
	public void aReturningUserGoesStraightToTheSongs() {
		// A stored user id alone should skip the landing. The landing finishes at once, sets the
		// login flag and starts the latest songs.
		prefs.edit().putInt(General.PREFS_id, 2).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.llSplash).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		LandingActivity landing = next(splash, LandingActivity.class);
		assertTrue(landing.isFinishing());
		assertTrue(prefs.getBoolean(General.PREFS_login, false));
		latestSongs(landing);
	}

	// ---- 5. sign up

	@Test
	public void signUpWithTheWheelsMakesTheAccountAndLogsIn() {
		LandingActivity landing = landing();
		button(landing, R.string.signup).performClick();
		SignupActivity signup = next(landing, SignupActivity.class);
		NumberPicker heard = (NumberPicker) signup.findViewById(R.id.wheelHeard);
		// The heard-from options come from the server; the wheel is ready when it has all seven
		// entries.
		waitFor(() -> heard.getDisplayedValues() != null && heard.getDisplayedValues().length == 7);
		// Once the options have loaded, the open button must not carry the disabled drawable.
		assertNotEquals(R.drawable.btn_disable, shadowOf(signup.findViewById(R.id.btnHeard).getBackground().getCurrent()).getCreatedFromResId());
		pick(signup, R.id.btnHeard, R.id.wheelHeard, "Twitter", R.id.btnWheelDone);
		pick(signup, R.id.btnCountry, R.id.wheelHeardCountry, "India", R.id.btnWheelDoneCountry);
		// Choosing Others on the language wheel enables the free-text language field, which is
		// filled next.
		pick(signup, R.id.btnLanguage, R.id.wheelHeardLanguage, "Others", R.id.btnWheelDoneLanguage);
		assertEquals("Twitter", text(signup, R.id.txtHeard));
		assertEquals("India", text(signup, R.id.txtCountry));
		assertTrue(signup.findViewById(R.id.txtLanguage).isEnabled());
		type(signup, R.id.txtLanguage, "Tamil");
		type(signup, R.id.txtFirstname, "Meera");
		type(signup, R.id.txtLastname, "Nair");
		type(signup, R.id.txtEmail, "meera@example.com");
		type(signup, R.id.txtPassword, "meera123");
		button(signup, R.string.signup).performClick();
		// Sign up can request push registration before it answers, so the wait runs that service
		// until the result dialog shows.
		waitWithPush(() -> shown() != null);
		AlertDialog done = shown();
		assertEquals(app.getString(R.string.signup_success), message(done));
		press(done, AlertDialog.BUTTON_POSITIVE);
		// Pressing OK on the success dialog starts the songs; started() waits for that intent, and
		// latestSongs then checks it.
		latestSongs(started(signup));
		// The test expects the server to give the new account id 3 and the app to store it, along
		// with the login flag and the first name.
		assertEquals(3, prefs.getInt(General.PREFS_id, -1));
		assertTrue(prefs.getBoolean(General.PREFS_login, false));
		assertEquals("Meera", prefs.getString(General.PREFS_firstName, ""));
	}

	@Test
	public void signUpChecksTheFormAndRefusesAKnownEmail() {
		// Built directly, with every field empty.
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		button(signup, R.string.signup).performClick();
		waitWithPush(() -> shown() != null);
		// With nothing filled in, one dialog lists all seven errors, one per line, in the form's
		// order.
		assertEquals(String.join("\n", app.getString(R.string.first_name_error), app.getString(R.string.last_name_error),
				app.getString(R.string.email_error), app.getString(R.string.password_error), app.getString(R.string.heard_from_error),
				app.getString(R.string.country_error), app.getString(R.string.language_error)), message(shown()));
		press(shown(), AlertDialog.BUTTON_POSITIVE);
		// Every field except email gets some text, so in the loop below only the email checks can
		// fail.
		for (int id : new int[] { R.id.txtFirstname, R.id.txtLastname, R.id.txtPassword, R.id.txtHeard, R.id.txtCountry, R.id.txtLanguage })
			type(signup, id, "Ravi");
		// An address without an at sign fails the local format check. An address the server
		// already holds gets signup_problem.
		String[][] tries = { { "ravi.example.com", app.getString(R.string.email_validation_error) },
				{ "ravi@example.com", app.getString(R.string.signup_problem) } };
		for (String[] t : tries) {
			type(signup, R.id.txtEmail, t[0]);
			button(signup, R.string.signup).performClick();
			assertEquals(t[1], message(alert()));
			press(shown(), AlertDialog.BUTTON_POSITIVE);
		}
		// Neither refused attempt stored a user id.
		assertEquals(-1, prefs.getInt(General.PREFS_id, -1));
	}

	@Test
	public void withoutTheHeardOptionsTheHeardWheelStaysShut() {
		// Points the API at a port where nothing listens, so loading the heard-from options fails,
		// as the toast awaited below shows.
		Soap.BaseURL = "http://127.0.0.1:" + closedPort() + "/api.php";
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		waitFor(() -> app.getString(R.string.load_data_fail).equals(ShadowToast.getTextOfLatestToast()));
		View open = signup.findViewById(R.id.btnHeard);
		assertEquals("the disabled look", R.drawable.btn_disable, shadowOf(open.getBackground().getCurrent()).getCreatedFromResId());
		// Sends a real down and up touch instead of performClick, so the disabled state is tested
		// the way a finger meets it.
		open.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		open.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// If the wheel did open anyway, Done is pressed, so the empty heard-from text below proves
		// that nothing was picked.
		if (signup.findViewById(R.id.wheelHeard).isShown())
			signup.findViewById(R.id.btnWheelDone).performClick();
		assertEquals("", text(signup, R.id.txtHeard));
		// The failed load leaves the country button usable.
		assertTrue(signup.findViewById(R.id.btnCountry).isEnabled());
	}

	static int closedPort() {
		// Binding port 0 takes a port the system has free. The socket is closed before the method
		// returns, so nothing listens there afterwards.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- 6. log in, 7 above, 8. forgot password

	@Test
	public void aGuestLogsInFromTheMoreTabKeepingTheCartAndRememberedLogin() {
		LandingActivity landing = landing();
		button(landing, R.string.free_try_out).performClick();
		SongsActivity songs = latestSongs(landing);
		ListView list = (ListView) songs.findViewById(R.id.llSongs);
		int added = 0;
		// Adds the first two rows that show a buy button. Each tap opens the cart, and that intent
		// is taken off the queue so it does not block later next() calls.
		for (int row = 0; row < list.getAdapter().getCount() && added < 2; row++) {
			View buy = list.getAdapter().getView(row, null, list).findViewById(R.id.btnBuyNow);
			if (buy.getVisibility() == View.VISIBLE) {
				buy.performClick();
				assertEquals(CartActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
				added++;
			}
		}
		CartHandler cart = new CartHandler(app);
		// A guest's cart items are stored under user id -1.
		assertEquals(2, cart.getCartItems(-1).size());
		songs.findViewById(R.id.tabMore).performClick();
		SettingsActivity settings = nextOf(songs, SettingsActivity.class);
		settings.findViewById(R.id.btnLogin).performClick();
		LoginSelectActivity select = next(settings, LoginSelectActivity.class);
		select.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = next(select, LoginActivity.class);
		type(login, R.id.txtEmail, "asha@example.com");
		type(login, R.id.txtPassword, "asha123");
		// Remember me is ticked so that the next LoginActivity opens with the email and password
		// filled in, as the last asserts check.
		login.findViewById(R.id.checkRememberMe).performClick();
		button(login, R.string.login).performClick();
		// Waits until login has started the songs screen, running push registration if it is
		// requested meanwhile.
		waitWithPush(() -> shadowOf(login).peekNextStartedActivity() != null);
		latestSongs(login);
		// Logging in also finishes the LoginSelect screen left behind it.
		assertTrue(select.isFinishing());
		assertEquals(1, prefs.getInt(General.PREFS_id, -1));
		assertTrue(prefs.getBoolean(General.PREFS_login, false));
		assertEquals("Asha", prefs.getString(General.PREFS_firstName, ""));
		// Registration ran during the wait, so the stored id must be filled and must equal the
		// registrar's.
		assertFalse(General.GCM_REGISTER_ID.isEmpty());
		assertEquals(GCMRegistrar.getRegistrationId(app), General.GCM_REGISTER_ID);
		// The guest cart moves to the logged-in user: none is left under -1 and both items are
		// under id 1.
		assertEquals(0, cart.getCartItems(-1).size());
		assertEquals(2, cart.getCartItems(1).size());
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("asha@example.com", text(again, R.id.txtEmail));
		assertEquals("asha123", text(again, R.id.txtPassword));
	}

	@Test
	public void loginAsksForEmailAndPasswordAndRefusesAWrongOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row gives email, password and expected message: nothing typed, then a single space
		// as the password, which counts as none, then a password the server refuses for that
		// account.
		String[][] tries = { { "", "", app.getString(R.string.email_error) },
				{ "ravi@example.com", " ", app.getString(R.string.password_error) },
				{ "ravi@example.com", "asha123", app.getString(R.string.login_error) } };
		for (String[] t : tries) {
			type(login, R.id.txtEmail, t[0]);
			type(login, R.id.txtPassword, t[1]);
			button(login, R.string.login).performClick();
			waitWithPush(() -> shown() != null);
			assertEquals(t[2], message(shown()));
			press(shown(), AlertDialog.BUTTON_POSITIVE);
		}
		// No screen was started and no user id was stored after any of the three attempts.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(-1, prefs.getInt(General.PREFS_id, -1));
	}

	@Test
	public void forgotPasswordResetsAKnownEmailOnly() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		button(login, R.string.forgot_password).performClick();
		ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
		String[][] tries = { { "", app.getString(R.string.email_error) },
				{ "nobody@example.com", app.getString(R.string.forgot_password_error) },
				{ "ravi@example.com", "A new password has been sent to ravi@example.com." } };
		for (String[] t : tries) {
			type(forgot, R.id.txtEmail, t[0]);
			button(forgot, R.string.submit).performClick();
			assertEquals(t[1], message(alert()));
			press(shown(), AlertDialog.BUTTON_POSITIVE);
		}
		// The field is cleared only after a successful reset.
		assertEquals("", text(forgot, R.id.txtEmail));
		// The server records the mail it sent, and the mail to this address must begin with the
		// new password line.
		assertTrue(server.mail("ravi@example.com").startsWith("Your new password: "));
	}

	// ---- 9. edit profile, 12. log out

	@Test
	public void editedProfileIsSavedAndTheNewPasswordWorksAtTheNextLogin() {
		// Logs in and goes to the More tab in one chain.
		SettingsActivity settings = more(logIn(landing(), "ravi@example.com", "ravi123"));
		settings.findViewById(R.id.btnEditProfile).performClick();
		EditProfileActivity edit = next(settings, EditProfileActivity.class);
		// The form opens filled with the account's stored data.
		assertEquals("Ravi", text(edit, R.id.txtFirstname));
		assertEquals("ravi@example.com", text(edit, R.id.txtEmail));
		type(edit, R.id.txtFirstname, "Ravinder");
		type(edit, R.id.txtLastname, "Sandhu");
		pick(edit, R.id.btnCountry, R.id.wheelHeardCountry, "UK", R.id.btnWheelDoneCountry);
		pick(edit, R.id.btnLanguage, R.id.wheelHeardLanguage, "Punjabi", R.id.btnWheelDoneLanguage);
		type(edit, R.id.txtPasswordOld, "ravi123");
		type(edit, R.id.txtPasswordNew, "ravi456");
		type(edit, R.id.txtPasswordConfirm, "ravi456");
		// Sends the edit with a correct old password and a matching new one, then waits for the
		// server's answer.
		edit.findViewById(R.id.btnEditProfile).performClick();
		waitWithPush(() -> shown() != null);
		assertEquals(app.getString(R.string.edit_profile_success), message(shown()));
		press(shown(), AlertDialog.BUTTON_POSITIVE);
		// OK on the success dialog closes the edit screen.
		assertTrue(edit.isFinishing());
		// Country and language chosen on the wheels are stored in preferences after success.
		assertEquals("UK", prefs.getString(General.PREFS_Country, ""));
		assertEquals("Punjabi", prefs.getString(General.PREFS_Language, ""));

		// Logging out asks first. Yes clears the user id and the login flag, finishes settings and
		// starts the landing.
		settings.findViewById(R.id.btnLogout).performClick();
		AlertDialog sure = alert();
		assertEquals(app.getString(R.string.logout_alert), message(sure));
		press(sure, AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, prefs.getInt(General.PREFS_id, -1));
		assertFalse(prefs.getBoolean(General.PREFS_login, false));
		LandingActivity landing = nextOf(settings, LandingActivity.class);
		waitFor(() -> text(landing, R.id.txtLandingText).length() > 0);
		// Logging in with the new password shows that the change reached the server, and the new
		// names come back with it.
		logIn(landing, "ravi@example.com", "ravi456");
		assertEquals(2, prefs.getInt(General.PREFS_id, -1));
		assertEquals("Ravinder", prefs.getString(General.PREFS_firstName, ""));
		assertEquals("Sandhu", prefs.getString(General.PREFS_lastName, ""));
	}

	@Test
	public void editProfileChecksTheFormAndTheServerRefusesAWrongOldPasswordOrATakenEmail() {
		// Seeds a logged-in state straight into preferences instead of going through login.
		prefs.edit().putInt(General.PREFS_id, 2).putBoolean(General.PREFS_login, true).putString(General.PREFS_firstName, "Ravi")
				.putString(General.PREFS_lastName, "Singh").putString(General.PREFS_email, "ravi@example.com")
				.putString(General.PREFS_Country, "UK").putString(General.PREFS_Language, "Punjabi").commit();
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		// field values in order: first, last, email, old, new, confirm, country, language; then the message
		String[][] tries = { { "", "Singh", "ravi@example.com", "", "", "", "UK", "Punjabi", app.getString(R.string.first_name_error) },
				{ "Ravi", " ", "ravi@example.com", "", "", "", "UK", "Punjabi", app.getString(R.string.last_name_error) },
				{ "Ravi", "Singh", "", "", "", "", "UK", "Punjabi", app.getString(R.string.email_error) },
				{ "Ravi", "Singh", "ravi@", "", "", "", "UK", "Punjabi", app.getString(R.string.email_validation_error) },
				{ "Ravi", "Singh", "ravi@example.com", "ravi123", "", "", "UK", "Punjabi", app.getString(R.string.new_password_error) },
				{ "Ravi", "Singh", "ravi@example.com", "", "x1", "x1", "UK", "Punjabi", app.getString(R.string.old_password_error) },
				{ "Ravi", "Singh", "ravi@example.com", "ravi123", "x1", "", "UK", "Punjabi", app.getString(R.string.confirm_password_error) },
				{ "Ravi", "Singh", "ravi@example.com", "ravi123", "x1", "x2", "UK", "Punjabi", app.getString(R.string.confirm_password_match_error) },
				{ "Ravi", "Singh", "ravi@example.com", "", "", "", "", "Punjabi", app.getString(R.string.country_error) },
				{ "Ravi", "Singh", "ravi@example.com", "", "", "", "UK", "", app.getString(R.string.language_error) } };
		// Item i of a row goes into fields[i]; item 8 is the expected toast.
		int[] fields = { R.id.txtFirstname, R.id.txtLastname, R.id.txtEmail, R.id.txtPasswordOld, R.id.txtPasswordNew, R.id.txtPasswordConfirm,
				R.id.txtCountry, R.id.txtLanguage };
		for (String[] t : tries) {
			for (int i = 0; i < fields.length; i++)
				type(edit, fields[i], t[i]);
			// Toasts are cleared before each press, so a press that shows no toast yields null
			// instead of the previous message.
			ShadowToast.reset();
			edit.findViewById(R.id.btnEditProfile).performClick();
			// These form checks answer with a toast, not a dialog, so no server call is awaited.
			assertEquals(t[8], ShadowToast.getTextOfLatestToast());
		}
		// The last row left the language empty. It is filled again so that the form passes locally
		// and the server is asked.
		type(edit, R.id.txtLanguage, "Punjabi");
		// The first row sends a wrong old password; the second sends another account's email with
		// no password change.
		String[][] refused = { { "ravi@example.com", "wrong1", app.getString(R.string.old_password_match_error) },
				{ "asha@example.com", "", app.getString(R.string.email_exist_error) } };
		for (String[] t : refused) {
			type(edit, R.id.txtEmail, t[0]);
			type(edit, R.id.txtPasswordOld, t[1]);
			// The new and confirm fields are filled only together with an old password and are
			// left empty with it, following the form rules the rows above test.
			type(edit, R.id.txtPasswordNew, t[1].isEmpty() ? "" : "ravi456");
			type(edit, R.id.txtPasswordConfirm, t[1].isEmpty() ? "" : "ravi456");
			edit.findViewById(R.id.btnEditProfile).performClick();
			waitWithPush(() -> shown() != null);
			assertEquals(t[2], message(shown()));
			press(shown(), AlertDialog.BUTTON_POSITIVE);
		}
		// Neither refused change altered the stored email.
		assertEquals("ravi@example.com", prefs.getString(General.PREFS_email, ""));
	}

	// ---- 10. app language, 12. the More tab's screens

	@Test
	public void theLanguageScreenReturnsItsResultAndTheAppTurnsToThatLanguage() throws Exception {
		// The settings screen opens in English, and the FAQ button label serves as a sample of the
		// resource strings.
		SettingsActivity settings = more(logIn(landing(), "asha@example.com", "asha123"));
		assertEquals("English", text(settings, R.id.txtSelectLanguage));
		assertEquals("FAQ", text(settings, R.id.btnFAQ));
		settings.findViewById(R.id.llLanguage).performClick();
		// The language screen is started for a result, so it is built from that intent, as Android
		// would build it.
		Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
		LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, asked).setup().get();
		RadioGroup group = (RadioGroup) language.findViewById(R.id.radLanguageList);
		// The radio buttons are added after a load; four languages are expected, with English
		// checked.
		waitFor(() -> group.getChildCount() == 4);
		assertEquals("English", ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
		// Clicks the Hindi radio button, whichever position it has.
		for (int i = 0; i < group.getChildCount(); i++)
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals("Hindi"))
				group.getChildAt(i).performClick();
		button(language, R.string.back).performClick();
		assertTrue(language.isFinishing());
		// Back must finish the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
		// Hands the result back to settings and idles the looper, so the locale change and the
		// recreation that follows run.
		shadowOf(settings).receiveResult(asked, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("hi", app.getResources().getConfiguration().locale.getLanguage());
		// The test expects General.AppActivity to hold the screen now in front.
		SettingsActivity again = (SettingsActivity) General.AppActivity; // recreated
		assertNotSame(settings, again);
		assertEquals("Hindi", text(again, R.id.txtSelectLanguage));
		assertEquals("अक्सर पूछे जाने वाले सवाल", text(again, R.id.btnFAQ)); // values-hi
		again.findViewById(R.id.btnFAQ).performClick();
		FaqActivity faq = next(again, FaqActivity.class);
		ListView questions = (ListView) faq.findViewById(R.id.listFAQ);
		// The FAQ list loads in the background; the test expects two questions.
		waitFor(() -> questions.getAdapter() != null && questions.getAdapter().getCount() > 0);
		assertEquals(2, questions.getAdapter().getCount());
	}

	@Test
	public void theMoreTabOpensEachOfItsScreens() {
		SettingsActivity settings = more(logIn(landing(), "asha@example.com", "asha123"));
		// A logged-in user sees no login button.
		assertEquals(View.GONE, settings.findViewById(R.id.btnLogin).getVisibility());
		// Pairs each button id with the screen it must open.
		Object[][] links = { { R.id.btnEditProfile, EditProfileActivity.class }, { R.id.btnReferFriend, ReferFriendActivity.class },
				{ R.id.btnRequestSong, RequestSongActivity.class }, { R.id.btnRequestLanguage, RequestLanguageActivity.class },
				{ R.id.btnFAQ, FaqActivity.class }, { R.id.btnSongMeanings, SongMeaningsActivity.class } };
		for (Object[] link : links) {
			settings.findViewById((Integer) link[0]).performClick();
			// next() builds each screen, so every screen must also start without failing.
			next(settings, (Class<? extends Activity>) link[1]);
		}
		settings.findViewById(R.id.llLanguage).performClick();
		// Language is started for a result, so it is not in the plain started queue and is checked
		// through getNextStartedActivityForResult.
		assertEquals(LanguageActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aGuestInTheMoreTabIsSentToLogIn() {
		LandingActivity landing = landing();
		button(landing, R.string.free_try_out).performClick();
		SettingsActivity settings = more(latestSongs(landing));
		// A guest sees neither log out nor edit profile.
		assertEquals(View.GONE, settings.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.btnEditProfile).getVisibility());
		// Requesting a song as a guest shows a login prompt; OK finishes settings and opens
		// LoginSelect.
		settings.findViewById(R.id.btnRequestSong).performClick();
		AlertDialog gate = alert();
		assertEquals(app.getString(R.string.request_song_login_error), message(gate));
		press(gate, AlertDialog.BUTTON_POSITIVE);
		assertNotNull(nextOf(settings, LoginSelectActivity.class));
	}

	// ---- 11. refer a friend

	@Test
	public void referredFriendsWhoSignUpCountInTheReferrersCartDiscount() throws Exception {
		SettingsActivity settings = more(logIn(landing(), "asha@example.com", "asha123"));
		settings.findViewById(R.id.btnReferFriend).performClick();
		ReferFriendActivity refer = next(settings, ReferFriendActivity.class);
		// Three addresses with uneven spacing after the commas. One of them is already referred,
		// so the dialog reports success and then lists that address.
		type(refer, R.id.txtEmail, "neha@example.com, ravi@example.com,kiran@example.com");
		refer.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.refer_friend_success) + ".\n" + app.getString(R.string.refer_friend_already_referred)
				+ ":\nravi@example.com", message(alert()));
		press(shown(), AlertDialog.BUTTON_POSITIVE);
		// Success clears the email field.
		assertEquals("", text(refer, R.id.txtEmail));

		CartHandler cart = new CartHandler(app);
		// Five songs, ids 2 to 6, at 0.99 each, are put in the cart directly, for a total of 4.95.
		for (int id = 2; id <= 6; id++) {
			Song s = new Song();
			s.id = id;
			s.songtitle = "Song " + id;
			s.price = 0.99f;
			cart.addItem(s, 1);
		}
		// No referred friend has signed up yet, so the discount is 0.00.
		assertEquals("0.00", cartDiscount());
		// on another phone, Neha signs up
		assertFalse(Soap.apiSignUp("Neha", "Joshi", "neha@example.com", General.EncryptToSHA1("neha123"), "", false, "A friend", "India",
				"Hindi", "push-id").error);
		// Once one referred friend has signed up, the same 4.95 cart shows a discount of 0.49.
		assertEquals("0.49", cartDiscount());
	}

	String cartDiscount() {
		// Builds a new CartActivity on each call, so the discount is fetched again. It waits for
		// the list adapter, checks that all five rows are there and reads the discount label.
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		ListView rows = (ListView) cart.findViewById(R.id.llSongs);
		waitFor(() -> rows.getAdapter() != null);
		assertEquals(5, rows.getAdapter().getCount());
		return text(cart, R.id.txtDiscount);
	}

	@Test
	public void referringNeedsAnEmailAndAnAccount() {
		// Built directly, with no logged-in user stored in preferences.
		ReferFriendActivity refer = Robolectric.buildActivity(ReferFriendActivity.class).setup().get();
		refer.findViewById(R.id.btnSubmit).performClick();
		// An empty email field fails first, before any account check.
		assertEquals(app.getString(R.string.refer_friend_email_error), message(alert()));
		press(shown(), AlertDialog.BUTTON_POSITIVE);
		type(refer, R.id.txtEmail, "neha@example.com");
		refer.findViewById(R.id.btnSubmit).performClick();
		// With an email but no account, the referral is refused.
		assertEquals(app.getString(R.string.refer_friend_error), message(alert()));
		// After a refusal the typed email is kept, unlike after a success.
		assertEquals("neha@example.com", text(refer, R.id.txtEmail));
	}
}
