/*
 * Drives the cart, purchase, gift, subscription and payment-authorization screens end to end under
 * Robolectric, against the inherited test server and the inherited waitFor and next helpers.
 * Helpers write the logged-in user into default shared preferences, fill the local cart table,
 * build activities and find list rows or buttons by their visible text. A purchase is finished by
 * reading the billing intent the screen started, building the buy activity from it and passing its
 * result back, so buyScreen must follow the buy click. Each outcome is then checked on screen and
 * also through direct Soap calls and local handler reads.
 */
package com.brinolin.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.brinolin.app.AppTestBase;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.User;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.plus.CartActivity;
import com.brinolin.app.plus.GCMIntentService;
import com.brinolin.app.plus.LoginActivity;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.MySongsActivity;
import com.brinolin.app.plus.PaypalAuthorizationActivity;
import com.brinolin.app.plus.QuizLaunchActivity;
import com.brinolin.app.plus.QuizSongsActivityNew;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.sqlite.RecordingHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: cart, buy, gift, subscribe and the PayPal page, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CartJobsTest extends AppTestBase {

	/**
	 * These titles are shared by the seeded songs and the server's latest list, and row() matches
	 * them exactly, so a changed title breaks the lookups.
	 */
	private static final String RIVER = "River Song", CITY = "City Lights", GOLDEN = "Golden Days";

	/**
	 * The commit is synchronous, so an activity built right after sees the user; calling it again
	 * switches the user, as the gift test does.
	 */
	private void logIn(int id, String email) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(General.PREFS_login, true).putInt(General.PREFS_id, id)
				.putString(General.PREFS_email, email).commit();
	}

	/**
	 * Every seeded song costs 0.99; the totals asserted below are what the cart screen shows for
	 * such rows, for example 1.99 for two and 2.99 for three.
	 */
	private static Song song(int id, String title) {
		Song s = new Song();
		s.id = id;
		s.songtitle = title;
		s.price = 0.99f;
		s.songData = "song.mp3";
		return s;
	}

	/** The cart screen over the given cart rows of a user. */
	private CartActivity cart(int user, Song... songs) {
		// Rows go in before the activity is built so the screen loads them on creation; a user of
		// -1 files them as a guest's.
		for (Song s : songs)
			new CartHandler(app).addItem(s, user);
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		// The total is filled in even for an empty cart; otherwise cart(1) with no songs would
		// never return.
		waitFor(() -> ((TextView) cart.findViewById(R.id.txtTotal)).getText().length() > 0);
		return cart;
	}

	/** The latest songs, as the landing screen's free try-out opens them. */
	private SongsActivity latest() {
		Intent in = new Intent(app, SongsActivity.class).putExtra("isNew", true).putExtra("GenresId", "17").putExtra("GenresName", "Latest");
		SongsActivity list = Robolectric.buildActivity(SongsActivity.class, in).setup().get();
		// ListView only holds laid-out children, so the tall h1600dp qualifier is what lets five
		// or more rows exist for row() to search.
		waitFor(() -> ((ListView) list.findViewById(R.id.llSongs)).getChildCount() >= 5);
		return list;
	}

	/**
	 * Each list uses a different row layout, so all three title ids are tried; the first matching
	 * child wins, and the thrown AssertionError makes a bare call a check that the row is present.
	 */
	private static View row(Activity a, int listId, String title) {
		ListView lv = (ListView) a.findViewById(listId);
		for (int i = 0; i < lv.getChildCount(); i++)
			for (int id : new int[] { R.id.txtSongInfo, R.id.txtSongTitle, R.id.txtSongName }) {
				TextView t = (TextView) lv.getChildAt(i).findViewById(id);
				if (t != null && t.getText().toString().equals(title))
					return lv.getChildAt(i);
			}
		throw new AssertionError("no row " + title);
	}

	/** Clicks the button that shows the given text. */
	private static void click(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT also matches case-insensitive substrings, so the loop keeps only a
		// Button whose text is exactly the label.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(text))) {
				v.performClick();
				return;
			}
		throw new AssertionError("no button " + a.getString(text));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The Play buy screen the app started: paid only when the test says so; its result goes back to the app. */
	private static String buyScreen(Activity a, boolean paid) {
		// The billing request is started asynchronously, so this waits until it appears; payNext
		// must come before the activity is built so it returns a paid result.
		waitFor(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null);
		if (paid)
			BillingStandIn.payNext();
		Intent buy = shadowOf(a.getApplication()).getNextStartedActivity();
		Activity b = Robolectric.buildActivity(BillingStandIn.BuyActivity.class, buy).create().get();
		// The result is sent with the request code of the screen's last intent-sender request, so
		// the app pairs it with the purchase it is waiting on.
		shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, shadowOf(b).getResultCode(),
				shadowOf(b).getResultIntent());
		return buy.getStringExtra("productId");
	}

	private static ArrayList<Integer> ids(ParsedResponse p) {
		ArrayList<Integer> l = new ArrayList<Integer>();
		// An error response counts as an empty list, so checks that nothing was bought do not fail
		// on the cast.
		for (Song s : p.error ? new ArrayList<Song>() : (ArrayList<Song>) p.o)
			l.add(s.id);
		return l;
	}

	private void toast(int id) {
		// Results arrive off the main thread, so this polls until a toast with that exact text has
		// been shown.
		waitFor(() -> ShadowToast.showedToast(app.getString(id)));
	}

	@Test
	public void addSongsToTheCartFromAList() {
		SongsActivity list = latest();
		row(list, R.id.llSongs, RIVER).findViewById(R.id.btnBuyNow).performClick();
		// next() takes the started cart activity, which is why nothing is left to start at the
		// assertNull below.
		next(list, CartActivity.class);
		row(list, R.id.llSongs, CITY).findViewById(R.id.btnBuyNow).performClick();
		CartActivity cart = next(list, CartActivity.class);
		waitFor(() -> ((ListView) cart.findViewById(R.id.llSongs)).getChildCount() == 2);
		row(list, R.id.llSongs, RIVER).findViewById(R.id.btnBuyNow).performClick();
		// Adding a song that is already in the cart only toasts; it opens no new cart screen.
		assertEquals(app.getString(R.string.item_already_in_cart_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		shadowOf(list.getMainLooper()).idle();
		assertEquals(app.getString(R.string.in_cart), ((Button) row(list, R.id.llSongs, RIVER).findViewById(R.id.btnBuyNow)).getText());
		assertEquals(app.getString(R.string.in_cart), ((Button) row(list, R.id.llSongs, CITY).findViewById(R.id.btnBuyNow)).getText());
		// No one is logged in, so both rows are stored under the guest id -1.
		assertEquals(2, new CartHandler(app).getCartItems(-1).size());
	}

	@Test
	public void theCartShowsItsSongsTheTotalAndTheReferralDiscount() throws Exception {
		logIn(1, "asha@example.com");
		Song[] five = { song(2, RIVER), song(3, CITY), song(4, GOLDEN), song(5, "Office Talk"), song(6, "Quiet Night") };
		CartActivity cart = cart(1, five);
		assertEquals(5, ((ListView) cart.findViewById(R.id.llSongs)).getChildCount());
		row(cart, R.id.llSongs, "Quiet Night");
		assertEquals("4.99", text(cart, R.id.txtTotal));
		assertEquals("0.00", text(cart, R.id.txtDiscount));
		// a friend Asha referred signs up: the server counts one referral, 10% off per 5 songs
		Soap.apiReferFriend(1, "mira@example.com");
		assertFalse(Soap.apiSignUp("Mira", "Shah", "mira@example.com", General.EncryptToSHA1("mira123"), "", false, "", "", "", "d").error);
		// A fresh screen is built so the discount is loaded again after the sign-up; five songs
		// then total 4.49 instead of 4.99.
		CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
		waitFor(() -> text(again, R.id.txtTotal).equals("4.49"));
		// the shown discount is 0.01 less per block than what is taken off (notes S22, left as the app has it)
		assertEquals("0.49", text(again, R.id.txtDiscount));
	}

	@Test
	public void removingASongChangesTheTotalAndWhatIsBought() throws Exception {
		logIn(1, "asha@example.com");
		// A second user's row on the same device must survive both the removal and the purchase.
		new CartHandler(app).addItem(song(3, CITY), 2); // Ravi's cart on the same phone
		CartActivity cart = cart(1, song(2, RIVER), song(3, CITY), song(4, GOLDEN));
		assertEquals("2.99", text(cart, R.id.txtTotal));
		// Removing a row updates the total from 2.99 to 1.99, the list and the stored rows
		// together; only the two remaining songs are bought.
		row(cart, R.id.llSongs, CITY).findViewById(R.id.btnCartRemove).performClick();
		shadowOf(cart.getMainLooper()).idle();
		assertEquals("1.99", text(cart, R.id.txtTotal));
		assertEquals(2, ((ListView) cart.findViewById(R.id.llSongs)).getChildCount());
		assertEquals(2, new CartHandler(app).getCartItems(1).size());
		cart.findViewById(R.id.btnBuy).performClick();
		assertEquals("sing2learn_product_2", buyScreen(cart, true));
		toast(R.string.songs_purchase_success);
		assertEquals(Arrays.asList(2, 4), ids(Soap.apiMySongs(1)));
		assertEquals(1, new CartHandler(app).getCartItems(2).size());
	}

	@Test
	public void aGuestLogsInAndBuysAndKeepsTheOtherLocalData() throws Exception {
		// Local data of user 1 that the guest purchase must leave alone: one owned song and one
		// recording.
		new MySongsHandler(app).addSongs(new ArrayList<Song>(Arrays.asList(song(5, "Office Talk"))), 1);
		Recording r = new Recording();
		r.filePath = r.fileName = "rec1.mp4";
		r.songTitle = "Office Talk";
		new RecordingHandler(app).addData(r);
		CartActivity guest = cart(-1, song(2, RIVER), song(3, CITY));
		guest.findViewById(R.id.btnBuy).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.purchase_song_login_error), shadowOf(ask).getMessage());
		// Accepting the login prompt leads through the login chooser to the login screen.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(guest.getMainLooper()).idle();
		LoginSelectActivity select = next(guest, LoginSelectActivity.class);
		select.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = next(select, LoginActivity.class);
		((TextView) login.findViewById(R.id.txtEmail)).setText("asha@example.com");
		((TextView) login.findViewById(R.id.txtPassword)).setText("asha123");
		click(login, R.string.login);
		waitFor(() -> {
			// getNextStartedService removes the intent it returns, so each push service the login
			// starts is run once, until the login screen starts its next activity.
			Intent push = shadowOf(app).getNextStartedService();
			if (push != null)
				Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
			return shadowOf(login).peekNextStartedActivity() != null;
		});
		SongsActivity list = next(login, SongsActivity.class);
		list.findViewById(R.id.btnViewCart).performClick();
		CartActivity cart = next(list, CartActivity.class);
		// After login the guest's two rows show as the user's cart, 1.99 in total.
		waitFor(() -> text(cart, R.id.txtTotal).equals("1.99"));
		cart.findViewById(R.id.btnBuy).performClick();
		buyScreen(cart, true);
		toast(R.string.songs_purchase_success);
		assertEquals(Arrays.asList(2, 3), ids(Soap.apiMySongs(1)));
		assertEquals("0.00", text(cart, R.id.txtTotal));
		assertEquals(0, ((ListView) cart.findViewById(R.id.llSongs)).getChildCount());
		assertTrue(new CartHandler(app).getCartItems(1).isEmpty());
		assertEquals(1, new RecordingHandler(app).getAllData().size());
		MySongsActivity mine = Robolectric.buildActivity(MySongsActivity.class).setup().get();
		// Three rows: the song owned before plus the two just bought.
		waitFor(() -> ((ListView) mine.findViewById(R.id.llSongs)).getChildCount() == 3);
		row(mine, R.id.llSongs, "Office Talk");
		row(mine, R.id.llSongs, RIVER);
		SongsActivity again = latest();
		// In the latest list a bought song shows the purchased badge in place of its buy button,
		// while a song not bought keeps its buy button.
		assertEquals(View.VISIBLE, row(again, R.id.llSongs, CITY).findViewById(R.id.btnPurchased).getVisibility());
		assertEquals(View.GONE, row(again, R.id.llSongs, CITY).findViewById(R.id.btnBuyNow).getVisibility());
		assertEquals(View.VISIBLE, row(again, R.id.llSongs, GOLDEN).findViewById(R.id.btnBuyNow).getVisibility());
	}

	@Test
	public void anEmptyCartIsRefusedAndAnUnpaidBuyBuysNothing() throws Exception {
		logIn(1, "asha@example.com");
		CartActivity empty = cart(1);
		// An empty cart toasts and starts no billing request at all.
		empty.findViewById(R.id.btnBuy).performClick();
		assertEquals(app.getString(R.string.no_item_in_cart), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(empty).getLastIntentSenderRequest());
		CartActivity cart = cart(1, song(2, RIVER), song(3, CITY));
		cart.findViewById(R.id.btnBuy).performClick();
		// An unpaid result must leave the server's songs, the total and the local rows as they
		// were.
		buyScreen(cart, false);
		shadowOf(cart.getMainLooper()).idle();
		assertTrue(ids(Soap.apiMySongs(1)).isEmpty());
		assertEquals("1.99", text(cart, R.id.txtTotal));
		assertEquals(2, new CartHandler(app).getCartItems(1).size());
	}

	@Test
	public void aGiftGoesToTheFriendWithGiftedBy() throws Exception {
		logIn(1, "asha@example.com");
		new CartHandler(app).addItem(song(3, CITY), 2); // Ravi's cart on the same phone
		CartActivity cart = cart(1, song(2, RIVER), song(4, GOLDEN));
		// Ticking the gift box reveals the friend's email field.
		cart.findViewById(R.id.checkGift).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.editFriendEmail).getVisibility());
		((TextView) cart.findViewById(R.id.editFriendEmail)).setText("ravi@example.com");
		cart.findViewById(R.id.btnBuy).performClick();
		buyScreen(cart, true);
		toast(R.string.songs_gift_success);
		// A gift adds nothing to the buyer's songs but still empties the buyer's cart, and it
		// leaves the other user's row untouched.
		assertTrue(ids(Soap.apiMySongs(1)).isEmpty());
		assertTrue(new CartHandler(app).getCartItems(1).isEmpty());
		assertEquals(1, new CartHandler(app).getCartItems(2).size());
		logIn(2, "ravi@example.com");
		MySongsActivity ravi = Robolectric.buildActivity(MySongsActivity.class).setup().get();
		// The friend's songs only show after a sync; each row names the giver by the full name the
		// server holds.
		ravi.findViewById(R.id.btnSync).performClick();
		waitFor(() -> ((ListView) ravi.findViewById(R.id.llSongs)).getChildCount() == 2);
		for (String title : new String[] { RIVER, GOLDEN })
			assertEquals(app.getString(R.string.gifted_by) + " Asha Patel", ((TextView) row(ravi, R.id.llSongs, title).findViewById(R.id.txtGiftedBy)).getText().toString());
	}

	@Test
	public void aGiftNeedsAnotherRegisteredEmail() {
		logIn(1, "asha@example.com");
		CartActivity cart = cart(1, song(2, RIVER));
		cart.findViewById(R.id.checkGift).performClick();
		TextView email = (TextView) cart.findViewById(R.id.editFriendEmail);
		// Each pair is an email and the name of the string resource its toast must show;
		// getIdentifier turns the name into the id.
		String[][] cases = { { "", "email_error" }, { "nobody@example.com", "error_email_not_registered" },
				{ "asha@example.com", "error_gift_self" } };
		for (String[] c : cases) {
			email.setText(c[0]);
			cart.findViewById(R.id.btnBuy).performClick();
			toast(app.getResources().getIdentifier(c[1], "string", app.getPackageName()));
		}
		// the server answers with an error page instead of JSON
		Soap.BaseURL = server.base() + "/down";
		email.setText("ravi@example.com");
		cart.findViewById(R.id.btnBuy).performClick();
		toast(R.string.load_data_fail);
		assertNull(shadowOf(cart).getLastIntentSenderRequest());
	}

	private boolean subscribedOnServer() throws Exception {
		// A fresh login reads the subscription flag the server now holds for the user.
		return ((User) Soap.apiLogin("asha@example.com", General.EncryptToSHA1("asha123"), "d").o).subscribed;
	}

	/**
	 * Wraps the checked exception so this can be passed to waitFor as a method reference.
	 */
	private boolean subscribedNow() {
		try {
			return subscribedOnServer();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The subscription dialog: the yearly radio answers a touch, as the app listens for it. */
	private static void choose(boolean yearly) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (yearly)
			d.findViewById(R.id.radioYearly).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		d.findViewById(R.id.dialogOk).performClick();
	}

	@Test
	public void subscribeFromTheCart() throws Exception {
		logIn(1, "asha@example.com");
		CartActivity cart = cart(1);
		View subscribe = cart.findViewById(R.id.btnSubscribe);
		subscribe.performClick();
		choose(false);
		// Monthly is refused here; the subscribe button stays and the server stays unsubscribed.
		assertEquals("sing2learn_subscription_month", buyScreen(cart, false));
		assertEquals(View.VISIBLE, subscribe.getVisibility());
		assertFalse(subscribedOnServer());
		subscribe.performClick();
		choose(true);
		assertEquals("sing2learn_subscription_year", buyScreen(cart, true));
		// A paid yearly subscription hides the button at once, while the server flag is only
		// polled for.
		assertEquals(View.GONE, subscribe.getVisibility());
		waitFor(this::subscribedNow);
	}

	@Test
	public void subscribeFromTheSubscriptionDialog() throws Exception {
		logIn(1, "asha@example.com");
		QuizLaunchActivity quiz = Robolectric.buildActivity(QuizLaunchActivity.class).setup().get();
		quiz.findViewById(R.id.btnOtest1).performClick();
		QuizSongsActivityNew songs = next(quiz, QuizSongsActivityNew.class);
		waitFor(() -> ((ListView) songs.findViewById(R.id.listSongs)).getChildCount() > 1);
		// For a logged-in user who is not subscribed, the quiz button on a song row opens the
		// subscription dialog.
		row(songs, R.id.listSongs, CITY).findViewById(R.id.btnQuiz).performClick();
		choose(false);
		buyScreen(songs, false);
		// The unpaid attempt must leave both the local subscribed preference and the server
		// unchanged.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(General.PREFS_subscribed, false));
		assertFalse(subscribedOnServer());
		row(songs, R.id.listSongs, CITY).findViewById(R.id.btnQuiz).performClick();
		choose(false);
		buyScreen(songs, true);
		waitFor(this::subscribedNow);
		CartActivity cart = cart(1);
		// After the paid subscription, a new cart screen no longer offers to subscribe.
		assertEquals(View.GONE, cart.findViewById(R.id.btnSubscribe).getVisibility());
	}

	/**
	 * The starting page is passed in the "URL" extra and must be the first one loaded.
	 */
	private static final String PAGE = "http://payments.example/?action=pay&token=t7";

	private static PaypalAuthorizationActivity paypal() {
		return Robolectric.buildActivity(PaypalAuthorizationActivity.class, new Intent().putExtra("URL", PAGE)).setup().get();
	}

	@Test
	public void thePayPalPageReturnsItsReturnAddressOrCancels() {
		PaypalAuthorizationActivity page = paypal();
		WebView web = (WebView) page.findViewById(R.id.webView);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, PAGE);
		// The loading dialog is no longer showing once the first page has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Any address that is not the return address is loaded in the same view and the screen
		// stays open.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://payments.example/?action=login"));
		assertEquals("http://payments.example/?action=login", shadowOf(web).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		// The return address ends the screen with RESULT_OK and hands back the address,
		// upper-cased, in RETURN_URL.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://payments.example/?action=return&token=t7&PayerID=p9"));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("HTTP://PAYMENTS.EXAMPLE/?ACTION=RETURN&TOKEN=T7&PAYERID=P9", shadowOf(page).getResultIntent().getStringExtra("RETURN_URL"));

		// Three ways out that must each end in RESULT_CANCELED: the close button, the back key,
		// and a load error whose dialog shows the error text and closes on OK.
		PaypalAuthorizationActivity closed = paypal();
		click(closed, R.string.close);
		PaypalAuthorizationActivity back = paypal();
		back.onBackPressed();
		PaypalAuthorizationActivity failed = paypal();
		WebView failedWeb = (WebView) failed.findViewById(R.id.webView);
		shadowOf(failedWeb).getWebViewClient().onReceivedError(failedWeb, WebViewClient.ERROR_HOST_LOOKUP, "host not found", PAGE);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("host not found", shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(failed.getMainLooper()).idle();
		for (Activity a : new Activity[] { closed, back, failed }) {
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
	}
}
