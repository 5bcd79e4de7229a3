/*
 * Robolectric tests that drive the app's song screens the way a user would and check what each
 * screen shows and starts. Screens are built with Robolectric's activity controllers, and each
 * next screen is taken from the intent the previous one started. The tests put data on the local
 * API server through reflection, then wait for the app's background work to finish. Playback time
 * is simulated by advancing the paused main looper, so lyric colouring, countdowns and preview
 * cut-offs are checked at exact offsets. Static fields in General, Soap and the footer, plus the
 * shared preferences and the media folder, are shared by all tests and are reset or set before
 * use.
 */
package com.brinolin.app.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.brinolin.app.AppTestBase;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.plus.BaseActivityWithVideoMix;
import com.brinolin.app.plus.CategoryActivity;
import com.brinolin.app.plus.CommunityActivity;
import com.brinolin.app.plus.FavoriteSongsActivity;
import com.brinolin.app.plus.JargonBusterActivity;
import com.brinolin.app.plus.JargonBusterOfflineActivity;
import com.brinolin.app.plus.LandingActivity;
import com.brinolin.app.plus.LearnModeSongDetailsActivity;
import com.brinolin.app.plus.LearnModeSongDetailsOfflineActivity;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.MySongsActivity;
import com.brinolin.app.plus.QuizLaunchActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RequestSongActivity;
import com.brinolin.app.plus.SearchSongActivity;
import com.brinolin.app.plus.SettingsActivity;
import com.brinolin.app.plus.SongDetailsActivity;
import com.brinolin.app.plus.SongDetailsOfflineActivity;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.plus.UntranslatedGenreActivity;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.AudioPlayer;
import com.brinolin.app.view.Footer_New;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import replacement.ApiServer;

/** Issue 8: the song jobs, each run from the screen a user reaches it on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongJobsTest.DeviceMediaPlayer.class)
public class SongJobsTest extends AppTestBase {

	/** The host's media player as on a device: right after seekTo, the position is the one sought. */
	@Implements(MediaPlayer.class)
	public static class DeviceMediaPlayer extends ShadowMediaPlayer {
		/**
		 * Reports the position of a seek that is still pending, and otherwise the shadow's own
		 * position. Code that reads the position right after seekTo therefore sees the target at
		 * once. For example, after seekTo(3000) the call returns 3000 even before the seek
		 * completes on the looper. The check treats a negative pending value as no seek.
		 */
		@Implementation
		@Override
		protected int getCurrentPosition() {
			return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
		}
	}

	/**
	 * Runs before each test, because the statics and the media folder it resets outlive a single
	 * test in the same process.
	 */
	@Before
	public void freshStart() {
		// every song file (on the server or downloaded) and the beep are a minute long for the media player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		General.AppContext = app;
		// Footer clicks change this static, so a test would otherwise start with the tab that an
		// earlier test left selected.
		Footer_New.selectedResourceId = R.id.tabCategory;
		// listFiles returns null when the folder does not exist yet, and the null check skips the
		// loop in that case. Deleting the files makes each test start with no downloaded songs,
		// which the download checks rely on.
		File[] media = new File(General.MediaPath).listFiles();
		if (media != null)
			for (File f : media)
				f.delete();
	}

	/** The song details screen a row's button opened, once its lyrics are shown. */
	private static <T extends Activity> T opened(Activity from, Class<T> screen) {
		// Takes the screen that `from` started. The odd-line lyrics view filling is used as the
		// sign that the song's data has loaded, because it arrives after the screen is built.
		T details = next(from, screen);
		TextView lyrics = (TextView) details.findViewById(R.id.txtLyricsEnglishOdd);
		waitFor(() -> lyrics.getText().length() > 0);
		return details;
	}

	/** The words a lyrics view shows in red: those sung so far on its page. */
	private static String red(View lyrics) {
		// The cast expects the view to hold styled text; plain text would throw ClassCastException
		// here.
		Spanned text = (Spanned) ((TextView) lyrics).getText();
		StringBuilder words = new StringBuilder();
		// Appends the text of each red span with no separator, so spans on different lines run
		// together, as in "MondayWe" in the explanation test. A view with no red span gives an
		// empty string.
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
			if (span.getForegroundColor() == Color.RED)
				words.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
		return words.toString().trim();
	}

	/** Lets the song play on, a tenth of a second at a time, until the condition holds (at most two minutes). */
	private static void playUntil(BooleanSupplier condition) {
		// At most 1200 steps of 100 ms, which is 120 s of song time. The loop stops as soon as the
		// condition holds, and the assert after it fails the test if the condition never held.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
			play(100);
		assertTrue(condition.getAsBoolean());
	}

	/** Lyrics XML of the given number of pages, 4 s each: two lines of three words p1w1 ... p1w6 (half a second each). */
	private static String lyrics(int pages) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><lyrics>");
		for (int p = 0; p < pages; p++) {
			x.append("<page><fadeinstart>" + time(p * 4000) + "</fadeinstart><fadeinduration>00:00:00.200</fadeinduration><fadeoutstart>"
					+ time(p * 4000 + 3800) + "</fadeoutstart><fadeoutduration>00:00:00.100</fadeoutduration>");
			for (int l = 0; l < 2; l++) {
				x.append("<line id=\"" + (2 * p + l + 1) + "\">");
				for (int w = 0; w < 3; w++) {
					int start = p * 4000 + 300 + (3 * l + w) * 500;
					x.append("<word><syllabe><start>" + time(start) + "</start><end>" + time(start + 500) + "</end><text>p" + (p + 1) + "w"
							+ (3 * l + w + 1) + "</text></syllabe></word>");
				}
				x.append("</line>");
			}
			x.append("</page>");
		}
		return x.append("</lyrics>").toString();
	}

	private static String time(int ms) {
		// Only seconds and milliseconds vary, so the format fits times under a minute; 3800 gives
		// 00:00:03.800. Four pages reach 15.9 s at most.
		return String.format("00:00:%02d.%03d", ms / 1000, ms % 1000);
	}

	/** Puts a file in the server's uploads folder. */
	private void upload(String name, String text) throws Exception {
		// Reaches the server's private uploads folder by reflection. The file is written there as
		// UTF-8, and an existing file of the same name is replaced.
		Field f = ApiServer.class.getDeclaredField("uploads");
		f.setAccessible(true);
		Files.write(new File((File) f.get(server), name).toPath(), text.getBytes("UTF-8"));
	}

	/** Asha's songs, bought on the server, synced and downloaded in My Songs. */
	private MySongsActivity downloaded(Integer... ids) throws Exception {
		// Logs in first and buys the songs for user 1 on the server, so the sync has purchases to
		// fetch. The wait ends only when there is one row per id and the last row shows its delete
		// button. The screen shows that button for a downloaded song, so its presence marks the
		// downloads as done.
		logIn();
		Soap.sendPurchaseProducts(1, new ArrayList<Integer>(Arrays.asList(ids)));
		MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class).setup().get();
		mySongs.findViewById(R.id.btnSync).performClick();
		waitFor(() -> ((ListView) mySongs.findViewById(R.id.llSongs)).getAdapter().getCount() == ids.length
				&& shown(row(mySongs, ids.length - 1), R.id.btnDelete));
		return mySongs;
	}

	/** No network: the device is offline and the server is out of reach. */
	private void offline() {
		// Points both the file address and the API address at a port on the local host where
		// requests to the server fail.
		General.ServerUploadDirPath = "http://127.0.0.1:1/";
		Soap.BaseURL = General.ServerUploadDirPath;
		// With no active network info, the app's connectivity checks report the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Lets the song play on for the given time. */
	private static void play(long ms) {
		// Advances the paused main looper's clock, running each posted task and media player event
		// due within that span. This is simulated time, not a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int background(View v) {
		// Compares by the resource id the drawable was created from, so a state can be checked
		// against an R.drawable id.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Opens a song of the latest list with the given row button and starts it playing. */
	private SongDetailsActivity playing(int position, int button) {
		// Shared by several playback tests: open a row of the latest list with the given button,
		// wait for the lyrics, press play, then wait for playback to start.
		SongsActivity songs = latest();
		row(songs, position).findViewById(button).performClick();
		SongDetailsActivity details = opened(songs, SongDetailsActivity.class);
		AudioPlayer player = (AudioPlayer) details.findViewById(R.id.player);
		details.findViewById(R.id.btnPlaySong).performClick();
		// The player's isPlaying can return null, and Boolean.TRUE.equals treats null as not
		// playing.
		waitFor(() -> Boolean.TRUE.equals(player.isPlaying()));
		return details;
	}

	/** A media player of a song player view (the field named so in it). */
	private static MediaPlayer media(View player, String field) {
		// getDeclaredField looks only at fields declared on the view's own class, not inherited
		// ones. The tests use "mp", "mpBeepPlayer" and "mpNoVokal". A missing field becomes an
		// AssertionError so the test fails with that cause.
		try {
			Field f = player.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (MediaPlayer) f.get(player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean playing(View player, String field) {
		MediaPlayer mp = media(player, field);
		// A player that has not been created yet counts as not playing.
		return mp != null && mp.isPlaying();
	}

	/** Whether the song player's media player plays the given file (a name on the server or a path), once it plays. */
	private static boolean plays(View player, String field, String name) {
		// Waits until the player plays before comparing its source. A name starting with "/" is
		// taken as the path of a downloaded file; any other name is prefixed with the current
		// upload URL. So "song.mp3" becomes General.ServerUploadDirPath + "song.mp3". After
		// offline() changes that URL, the prefix changes too.
		waitFor(() -> playing(player, field));
		return shadowOf(media(player, field)).getDataSource()
				.equals(DataSource.toDataSource(name.startsWith("/") ? name : General.ServerUploadDirPath + name));
	}

	private static boolean plays(View player, String name) {
		// Checks the song's main player, which is held in the field named "mp".
		return plays(player, "mp", name);
	}

	/** The entries of a spinner, as the user sees them. */
	private static List<String> entries(Spinner spinner) {
		List<String> entries = new ArrayList<String>();
		// Reads each entry through the adapter's toString, which is the text the spinner's default
		// item view shows.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			entries.add(spinner.getAdapter().getItem(i).toString());
		return entries;
	}

	/** Picks a spinner entry as the user's tap does. */
	private static void pick(Spinner spinner, int position) {
		// setSelection delivers its listener callback through the main looper, so idling lets the
		// screen react before the test looks.
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest songs, as the landing screen's free try-out, the login and the footer open them. */
	private SongsActivity latest() {
		// The extras mirror how the footer and the landing screen open the latest list: the isNew
		// flag plus the genre id and name.
		Intent intent = new Intent(app, SongsActivity.class).putExtra("isNew", true).putExtra("GenresId", "17").putExtra("GenresName", "Latest");
		SongsActivity songs = Robolectric.buildActivity(SongsActivity.class, intent).setup().get();
		ListView list = (ListView) songs.findViewById(R.id.llSongs);
		// Waits for at least one row, because the list fills after the server answers.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return songs;
	}


	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.llSongs);
		// Passing null as the convert view builds a fresh row from the adapter's current data on
		// each call. The tests therefore call row again after every change instead of keeping an
		// older view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View row, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int tabBackground(Activity a, int tab) {
		// Same check as background, but finds the tab by id within the given screen.
		return shadowOf(a.findViewById(tab).getBackground()).getCreatedFromResId();
	}

	/** Logged in as Asha (user 1), as the login screen leaves the settings. */
	private void logIn() {
		// commit writes synchronously, so the screens built next read the logged-in state at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(General.PREFS_id, 1).putBoolean(General.PREFS_login, true)
				.putString(General.PREFS_email, "asha@example.com").commit();
	}

	/** Adds a song to the server's catalogue: a copy of song 2 (River Song) with the given fields. */
	@SuppressWarnings("unchecked")
	private void addSong(int id, Object... fields) throws Exception {
		// Reflection first reaches the server's private api object, then that object's songs map,
		// which is keyed by song id.
		Field f = ApiServer.class.getDeclaredField("api");
		f.setAccessible(true);
		Object api = f.get(server);
		f = api.getClass().getDeclaredField("songs");
		f.setAccessible(true);
		Map<Integer, JSONObject> songs = (Map<Integer, JSONObject>) f.get(api);
		// The round trip through a string copies song 2, so the changes below leave song 2 itself
		// untouched. Reusing an existing id replaces that song in the map.
		JSONObject song = new JSONObject(songs.get(2).toString()).put("id", id);
		// Fields come in name and value pairs. For example, "songtitle", "Free Wind", "price", 0
		// gives the copy a new title and a price of 0. An odd count would throw
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < fields.length; i += 2)
			song.put((String) fields[i], fields[i + 1]);
		songs.put(id, song);
	}

	/** Serves an uploaded file in two parts: the first 2 KB at once, the rest when the latch opens. */
	private void slow(String name, CountDownLatch latch) throws Exception {
		Field f = ApiServer.class.getDeclaredField("server");
		f.setAccessible(true);
		// Reads the file from a folder relative to the working directory. The file must be longer
		// than 2048 bytes for the first write to succeed.
		byte[] song = Files.readAllBytes(new File("stubs/server/data/uploads", name).toPath());
		((HttpServer) f.get(server)).createContext("/uploads/" + name, x -> {
			// The full length is announced up front, so the app can show progress from the first 2
			// KB.
			x.sendResponseHeaders(200, song.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(song, 0, 2048);
				// The flush sends the first part before the handler blocks. Until the latch opens,
				// the download stays partly done.
				out.flush();
				latch.await();
				out.write(song, 2048, song.length - 2048);
			} catch (InterruptedException e) {
				// A handler may only throw IOException, so an interrupt while waiting is wrapped
				// in one.
				throw new IOException(e);
			}
		});
	}

	private static String title(AbsListView list, int position) {
		// Reads a grid tile's caption from its genre text view, built fresh as in row.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtCatGenre)).getText().toString();
	}

	@Test
	public void job1_footerTabsSwitchScreens() {
		// Starts from the landing screen as a new user does and uses the free try-out to reach the
		// latest list.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		byText(landing.getWindow().getDecorView(), landing.getString(R.string.free_try_out)).performClick();
		SongsActivity songs = next(landing, SongsActivity.class);
		songs.findViewById(R.id.tabMySong).performClick();
		// A footer tab closes the screen it is pressed on, so tab switches do not pile up screens.
		assertTrue(songs.isFinishing());
		MySongsActivity mySongs = next(songs, MySongsActivity.class);
		// The tab of the screen just opened carries the selected background.
		assertEquals(R.drawable.footer_selected, tabBackground(mySongs, R.id.tabMySong));
		mySongs.findViewById(R.id.tabS2lTest).performClick();
		QuizLaunchActivity quiz = next(mySongs, QuizLaunchActivity.class);
		quiz.findViewById(R.id.tabCommunity).performClick();
		CommunityActivity community = next(quiz, CommunityActivity.class);
		community.findViewById(R.id.tabMore).performClick();
		SettingsActivity more = next(community, SettingsActivity.class);
		// The category tab leads back to the latest list, which the title below confirms.
		more.findViewById(R.id.tabCategory).performClick();
		SongsActivity back = next(more, SongsActivity.class);
		assertEquals("Latest", ((TextView) back.findViewById(R.id.txtGenTitle)).getText().toString());
	}

	@Test
	public void job2_latestAndGenreListsWithTheirButtons() throws Exception {
		// Song 2 is bought and song 3 is put in the local cart, so the list shows the bought,
		// in-cart and plain cases side by side.
		logIn();
		Soap.sendPurchaseProducts(1, new ArrayList<Integer>(Arrays.asList(2)));
		Song inCart = new Song();
		inCart.id = 3;
		inCart.songtitle = "City Lights";
		new CartHandler(app).addItem(inCart, 1);
		SongsActivity songs = latest();
		// The latest list holds five songs, and their positions are fixed below by name.
		assertEquals(5, ((ListView) songs.findViewById(R.id.llSongs)).getAdapter().getCount());
		View office = row(songs, 0), golden = row(songs, 1), city = row(songs, 2), river = row(songs, 3), morning = row(songs, 4);
		assertEquals("Office Talk", text(office, R.id.txtSongInfo));
		assertEquals(songs.getString(R.string.by) + " Kiran Mehta", text(golden, R.id.txtArtist));
		// A free song offers only the Free button, with no preview and no purchase.
		assertTrue(shown(morning, R.id.btnFree) && !shown(morning, R.id.btnPreview) && !shown(morning, R.id.btnBuyNow));
		// A bought song shows Purchased, hides the purchase button and labels its preview button
		// as Play.
		assertTrue(shown(river, R.id.btnPurchased) && !shown(river, R.id.btnBuyNow));
		assertEquals(songs.getString(R.string.play), text(river, R.id.btnPreview));
		assertEquals(songs.getString(R.string.in_cart), text(city, R.id.btnBuyNow));
		assertTrue(shown(golden, R.id.btnPreview) && shown(golden, R.id.btnBuyNow) && !shown(golden, R.id.btnPurchased));
		assertEquals(songs.getString(R.string.purchase), text(golden, R.id.btnBuyNow));
		ListView rows = (ListView) songs.findViewById(R.id.llSongs);
		// Passes the bought song's row as the convert view for the position of an unbought song.
		// The recycled row must show Preview again, not keep Play.
		assertEquals(songs.getString(R.string.preview), text(rows.getAdapter().getView(1, river, rows), R.id.btnPreview));
		// Rows of the latest list offer the quiz but no request. The free untranslated list below
		// does the opposite.
		assertTrue(shown(golden, R.id.btnQuiz) && !shown(golden, R.id.btnRequest));
		ImageView cover = (ImageView) golden.findViewById(R.id.imgSong);
		// The cover image loads after the row is built.
		waitFor(() -> cover.getDrawable() != null);

		// a genre's list, longer than one page: the end of the list loads the next page, once
		for (int i = 0; i < 20; i++)
			addSong(100 + i, "songtitle", "Folk song " + i);
		// The 20 songs added above are copies of song 2, so they land in the genre list opened
		// from the third tile, together with that list's own songs.
		CategoryActivity genres = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		GridView grid = (GridView) genres.findViewById(R.id.gridGenres);
		waitFor(() -> grid.getAdapter().getCount() > 2);
		grid.performItemClick(null, 2, 0);
		SongsActivity folk = next(genres, SongsActivity.class);
		ListView list = (ListView) folk.findViewById(R.id.llSongs);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The first page holds 20 rows.
		assertEquals(20, list.getAdapter().getCount());
		// Each pass scrolls to the last row and waits for exactly 21 rows. The first pass needs
		// the next page's single row, and the later passes find the count already at 21.
		for (int i = 0; i < 3; i++) {
			list.setSelection(list.getAdapter().getCount() - 1);
			waitFor(() -> list.getAdapter().getCount() == 21);
		}
		// The 21st row, at index 20, is the one row that the second page brought.
		assertEquals("Folk song 19", text(row(folk, 20), R.id.txtSongInfo));
	}

	@Test
	public void job3_untranslatedGenresWithFreePopularAndExplanationLists() throws Exception {
		// A free untranslated song, so the free list below has exactly one entry.
		addSong(100, "songtitle", "Free Wind", "price", 0, "Is_Untranslated", 1);
		Soap.apifavouriteSong(2, 6);
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		// The community screen's request button opens the grid of untranslated genres.
		community.findViewById(R.id.btnRequest).performClick();
		UntranslatedGenreActivity grid = next(community, UntranslatedGenreActivity.class);
		GridView genres = (GridView) grid.findViewById(R.id.gridGenres);
		waitFor(() -> genres.getAdapter().getCount() > 2);
		String[] tiles = new String[genres.getAdapter().getCount()];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = title(genres, i);
		// The two special tiles come first, then the genres, with the explanation list last at
		// index 5.
		assertArrayEquals(new String[] { grid.getString(R.string.most_popular), grid.getString(R.string.free), "Latest", "Pop", "Folk", "Jargon Buster" }, tiles);
		// a genre's tile lists all its songs, not only the free ones
		genres.performItemClick(null, 2, 0);
		// A genre tile opens its list without the isFree flag. The default of true makes a missing
		// extra fail too. Reading the intent removes it, so the next call to next takes the free
		// tile's intent.
		assertFalse(shadowOf(grid).getNextStartedActivity().getBooleanExtra("isFree", true));

		genres.performItemClick(null, 1, 0);
		SongsActivity free = next(grid, SongsActivity.class);
		waitFor(() -> ((ListView) free.findViewById(R.id.llSongs)).getAdapter().getCount() > 0);
		assertEquals(1, ((ListView) free.findViewById(R.id.llSongs)).getAdapter().getCount());
		View wind = row(free, 0);
		assertEquals("Free Wind", text(wind, R.id.txtSongInfo));
		// Rows of the untranslated free list offer Free and Request, and no quiz.
		assertTrue(shown(wind, R.id.btnFree) && shown(wind, R.id.btnRequest) && !shown(wind, R.id.btnQuiz));

		genres.performItemClick(null, 0, 0);
		SongsActivity popular = next(grid, SongsActivity.class);
		// Waits for exactly two rows, with Quiet Night ranked first.
		waitFor(() -> ((ListView) popular.findViewById(R.id.llSongs)).getAdapter().getCount() == 2);
		assertEquals("Quiet Night", text(row(popular, 0), R.id.txtSongInfo));

		genres.performItemClick(null, 5, 0);
		SongsActivity jargon = next(grid, SongsActivity.class);
		waitFor(() -> ((ListView) jargon.findViewById(R.id.llSongs)).getAdapter().getCount() > 0);
		assertEquals("Office Talk", text(row(jargon, 0), R.id.txtSongInfo));
		// In the explanation list, a row's preview button opens the explanation screen instead of
		// song details.
		row(jargon, 0).findViewById(R.id.btnPreview).performClick();
		assertEquals(JargonBusterActivity.class.getName(), shadowOf(jargon).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog answer(int button) {
		// The latest dialog must be showing. Clicking a button of a dialog that is already closed
		// would act on a stale dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idles so that anything the button posts, such as a follow-up dialog or a new screen, has
		// happened before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static int search(SearchSongActivity search, int by, String keyword) {
		search.findViewById(by).performClick();
		((EditText) search.findViewById(R.id.txtKeyword)).setText(keyword);
		// The wait relies on the screen turning the search button back on once the server has
		// answered. The count returned is then final.
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> search.findViewById(R.id.btnSearch).isEnabled());
		return ((ListView) search.findViewById(R.id.llSongs)).getAdapter().getCount();
	}

	@Test
	public void job4_searchBySongOrArtistAndRequestWhatIsNotFound() throws Exception {
		// Adds a second untranslated title containing "night", so the song search finds two
		// matches.
		addSong(100, "songtitle", "Night Train", "Is_Untranslated", 1);
		UntranslatedGenreActivity genres = Robolectric.buildActivity(UntranslatedGenreActivity.class).setup().get();
		byText(genres.getWindow().getDecorView(), genres.getString(R.string.search)).performClick();
		SearchSongActivity search = next(genres, SearchSongActivity.class);
		assertEquals(2, search(search, R.id.btnSearchSong, "night"));
		assertEquals(1, search(search, R.id.btnSearchArtist, "kiran"));
		assertEquals("Quiet Night", text(row(search, 0), R.id.txtSongInfo));
		// No match opens a dialog offering to request the song.
		assertEquals(0, search(search, R.id.btnSearchArtist, "Nina Gray"));
		// Accepting the offer as a guest leads to a second dialog asking to log in, and accepting
		// that opens the login screen and closes the search.
		assertEquals(search.getString(R.string.no_song_request_track), message(answer(DialogInterface.BUTTON_POSITIVE)));
		assertEquals(search.getString(R.string.request_song_login_error), message(answer(DialogInterface.BUTTON_POSITIVE)));
		next(search, LoginSelectActivity.class);
		assertTrue(search.isFinishing());

		logIn();
		// A fresh search screen for a logged-in user, opened with the untranslated flag that the
		// genres screen passes.
		search = Robolectric.buildActivity(SearchSongActivity.class, new Intent().putExtra("is_untranslated", 1)).setup().get();
		assertEquals(0, search(search, R.id.btnSearchSong, "Blue Moon Road"));
		// Accepting the offer now opens the request form, prefilled with the keyword and marked as
		// a search by song.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(search).getNextStartedActivity();
		assertEquals(RequestSongActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("Blue Moon Road", request.getStringExtra("KEYWORD"));
		assertTrue(request.getBooleanExtra("IS_SONG", false));
	}

	@Test
	public void job5_favouritesMarkedOnDetailsListedAndUnmarked() throws Exception {
		logIn();
		SongsActivity songs = latest();
		// Marks River Song and then City Lights, in that order, which is the order the favourites
		// list shows them.
		for (int position : new int[] { 3, 2 }) {
			row(songs, position).findViewById(R.id.btnPreview).performClick();
			SongDetailsActivity details = opened(songs, SongDetailsActivity.class);
			View heart = details.findViewById(R.id.btnFavourite);
			// The heart starts in the not-favourite drawable once the screen has asked the server.
			// It turns to the favourite drawable after the click is saved.
			waitFor(() -> background(heart) == R.drawable.boy_favorite_song_icon);
			heart.performClick();
			waitFor(() -> background(heart) == R.drawable.favorite_song_icon);
			details.onBackPressed();
			assertTrue(details.isFinishing());
		}
		// The favourites button's intent is built into its own controller so the screen can be
		// cycled through its lifecycle below.
		songs.findViewById(R.id.tabMySong).performClick();
		MySongsActivity mySongs = next(songs, MySongsActivity.class);
		mySongs.findViewById(R.id.btnFavorites).performClick();
		ActivityController<FavoriteSongsActivity> screen = Robolectric.buildActivity(FavoriteSongsActivity.class,
				shadowOf(mySongs).getNextStartedActivity()).setup();
		FavoriteSongsActivity favourites = screen.get();
		ListView list = (ListView) favourites.findViewById(R.id.llSongs);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("River Song", text(row(favourites, 0), R.id.txtSongInfo));
		assertEquals("City Lights", text(row(favourites, 1), R.id.txtSongInfo));

		// Unmarking from the details screen reached through favourites flips the heart back.
		row(favourites, 0).findViewById(R.id.btnPreview).performClick();
		SongDetailsActivity river = opened(favourites, SongDetailsActivity.class);
		View heart = river.findViewById(R.id.btnFavourite);
		waitFor(() -> background(heart) == R.drawable.favorite_song_icon);
		heart.performClick();
		waitFor(() -> background(heart) == R.drawable.boy_favorite_song_icon);
		river.onBackPressed();
		// Cycling the favourites screen through stop and resume makes it reload, after which it
		// lists only the song still marked.
		screen.pause().stop().restart().start().resume();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("City Lights", text(row(favourites, 0), R.id.txtSongInfo));
	}

	@Test
	public void job6_detailsOnlineLyricsFollowPlayPauseAndSeek() {
		SongsActivity songs = latest();
		// Row 4 is the free song Morning Sun, whose first two lyric lines fill the odd and even
		// views.
		row(songs, 4).findViewById(R.id.btnFree).performClick();
		SongDetailsActivity details = opened(songs, SongDetailsActivity.class);
		View odd = details.findViewById(R.id.txtLyricsEnglishOdd), even = details.findViewById(R.id.txtLyricsEnglishEven);
		assertTrue(((TextView) odd).getText().toString().startsWith("Wake up, the morning sun is here"));
		assertTrue(((TextView) even).getText().toString().startsWith("Birds are singing in the tree"));
		AudioPlayer player = (AudioPlayer) details.findViewById(R.id.player);
		details.findViewById(R.id.btnPlaySong).performClick();
		waitFor(() -> Boolean.TRUE.equals(player.isPlaying()));
		// After 0.4 s only the first word has started, so only "Wake" is red.
		play(400);
		assertEquals("Wake", red(odd));
		// At 1.3 s five words are red, and the time label shows whole seconds, 0:01.
		play(900);
		assertEquals("Wake up, the morning sun", red(odd));
		TextView now = (TextView) player.findViewById(R.id.songCurrentDurationLabel);
		assertEquals("0:01", now.getText().toString());
		assertEquals("1:00", ((TextView) player.findViewById(R.id.songTotalDurationLabel)).getText().toString());

		// The play button pauses. Three more seconds of looper time leave the time label at 0:01.
		player.findViewById(R.id.btnPlay).performClick();
		assertFalse(player.isPlaying());
		play(3000);
		assertEquals("0:01", now.getText().toString());
		player.findViewById(R.id.btnPlay).performClick();
		assertTrue(player.isPlaying());

		SeekBar bar = (SeekBar) player.findViewById(R.id.songProgressBar);
		// Dragging the seek bar is reproduced as start tracking, set progress and stop tracking.
		// The seek takes place on stop tracking.
		player.onStartTrackingTouch(bar);
		bar.setProgress(5);
		player.onStopTrackingTouch(bar);
		// The asserted 0:03 fits the progress read as a percentage of the minute-long file: 5 of
		// 60 s is 3 s, plus 0.4 s of play. The even line's first word is then red, and the
		// shadow's pending-seek position is what lets the lyrics follow at once.
		play(400);
		assertEquals("Birds", red(even));
		assertEquals("0:03", now.getText().toString());
		assertEquals(5, bar.getProgress());
	}

	@Test
	public void job7_previewStopsAtTheFreeTimeAndAGuestIsAskedToLogIn() {
		SongDetailsActivity details = playing(1, R.id.btnPreview);
		AudioPlayer player = (AudioPlayer) details.findViewById(R.id.player);
		// A guest's preview is still playing one second before the free play time ends.
		play(General.free_play_time - 1000);
		assertTrue(player.isPlaying());
		// One second past it, playback has stopped; isPlaying may then be null as well as false.
		play(2000);
		assertTrue(player.isPlaying() == null || !player.isPlaying());
		// A guest is then asked to log in, and accepting opens the login screen and closes the
		// song.
		assertEquals(details.getString(R.string.song_play_login_error), message(answer(DialogInterface.BUTTON_POSITIVE)));
		next(details, LoginSelectActivity.class);
		assertTrue(details.isFinishing());
	}

	@Test
	public void previewOfAUserOffersTheSubscriptionThatStaysUnpaid() {
		logIn();
		SongDetailsActivity details = playing(1, R.id.btnPreview);
		// For a logged-in user, the end of the preview opens the subscription offer instead of the
		// login question.
		play(General.free_play_time + 1000);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// The yearly option is picked with a touch-down event, which the click below then uses.
		offer.findViewById(R.id.radioYearly).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		offer.findViewById(R.id.dialogOk).performClick();
		Intent buy = shadowOf(app).getNextStartedActivity();
		assertNotNull(buy);
		// Builds the billing screen from the intent the app started. Its result is handed back to
		// the details screen under the request code of its last intent-sender request.
		Activity store = Robolectric.buildActivity(BillingStandIn.BuyActivity.class, buy).create().get();
		shadowOf(details).callOnActivityResult(shadowOf(details).getLastIntentSenderRequest().requestCode, shadowOf(store).getResultCode(),
				shadowOf(store).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
		// A cancelled purchase leaves the subscribed flag false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(General.PREFS_subscribed, false));
	}

	@Test
	public void freeBoughtAndSubscribedSongsPlayInFull() throws Exception {
		logIn();
		Soap.sendPurchaseProducts(1, new ArrayList<Integer>(Arrays.asList(2)));
		// Checks three cases in turn: the free song at row 4, the bought song 2 at row 3, and row
		// 1 after the subscribed flag is set.
		for (int position : new int[] { 4, 3, 1 }) {
			if (position == 1)
				PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(General.PREFS_subscribed, true).commit();
			SongDetailsActivity details = playing(position, position == 4 ? R.id.btnFree : R.id.btnPreview);
			play(General.free_play_time + 1000);
			// Each case is still playing past the free play time.
			assertTrue(((AudioPlayer) details.findViewById(R.id.player)).isPlaying());
			details.onBackPressed();
		}
	}

	@Test
	public void job8_withAndWithoutVocalsAndFromMemory() {
		SongDetailsActivity details = playing(4, R.id.btnFree);
		View player = details.findViewById(R.id.player);
		TextView odd = (TextView) details.findViewById(R.id.txtLyricsEnglishOdd);
		Button voice = (Button) details.findViewById(R.id.btnWithVoice), memory = (Button) details.findViewById(R.id.btnMemory);
		// 61 s runs past the minute-long file, so the song has ended.
		play(61000);
		assertFalse(((AudioPlayer) player).isPlaying() == Boolean.TRUE);
		// The vocals button switches to the backing track and relabels itself to offer the voice
		// back.
		voice.performClick();
		assertTrue(plays(player, "novocal_1.mp3"));
		assertEquals(details.getString(R.string.with_voice), voice.getText().toString());
		// The red word after 0.4 s shows that the backing track starts again from the beginning.
		play(400);
		assertEquals("Wake", red(odd));
		voice.performClick();
		assertTrue(plays(player, "song.mp3"));

		// Memory mode plays the backing track, hides the lyrics by making them transparent, hides
		// the vocals button and relabels itself to Off. A second press undoes each of these.
		memory.performClick();
		assertTrue(plays(player, "novocal_1.mp3"));
		assertEquals(Color.TRANSPARENT, odd.getCurrentTextColor());
		assertEquals(View.GONE, voice.getVisibility());
		assertEquals(details.getString(R.string.off), memory.getText().toString());
		memory.performClick();
		assertTrue(plays(player, "song.mp3"));
		assertEquals(Color.WHITE, odd.getCurrentTextColor());
		assertEquals(View.VISIBLE, voice.getVisibility());
	}

	@Test
	public void job9_lyricsTranslationLineByLineAndRequestOfAMissingLanguage() throws Exception {
		logIn();
		SongDetailsActivity details = playing(4, R.id.btnFree);
		Spinner languages = (Spinner) details.findViewById(R.id.ddLanguage);
		waitFor(() -> languages.getAdapter() != null);
		// The spinner lists each translation the server has, followed by an entry to request a
		// language.
		assertEquals(Arrays.asList("English", "Hindi", "Punjabi", "Gujarati", details.getString(R.string.request_language_title)), entries(languages));
		// Index 3 is Gujarati. The odd view then interleaves each English line with its
		// translation.
		pick(languages, 3);
		TextView odd = (TextView) details.findViewById(R.id.txtLyricsEnglishOdd);
		play(400);
		assertEquals("Wake", red(odd));
		String[] lines = odd.getText().toString().split("\n");
		assertEquals("Wake up, the morning sun is here", lines[0].trim());
		assertEquals("જાગો, સવારનો સૂરજ આવી ગયો", lines[1].trim());
		assertEquals("Open the window, feel the light", lines[2].trim());
		// The view switches to the Gujarati font, and the choice is saved as the current language.
		assertEquals(General.FONT_GUJARATI, shadowOf(odd.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("Gujarati", PreferenceManager.getDefaultSharedPreferences(app).getString(General.PREFS_CURRENT_LANGUAGE, ""));
		// The last entry opens the request form, prefilled with the song's title and artist.
		pick(languages, 4);
		Intent request = shadowOf(details).getNextStartedActivity();
		assertEquals(RequestSongActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("Morning Sun", request.getStringExtra("KEYWORD"));
		assertEquals("The Bright Notes", request.getStringExtra("ARTIST"));
	}

	@Test
	public void aSongInEnglishOnlyOffersTheLanguageRequestButton() throws Exception {
		logIn();
		// The lyrics hold only an English entry, and with the added date this song is the first
		// row of the latest list.
		addSong(100, "songtitle", "Only English", "price", 0, "dAddedDate", "2015-01-01 09:00:00",
				"lyrics", new JSONObject().put("en", new JSONArray().put("One line")));
		SongDetailsActivity details = playing(0, R.id.btnFree);
		View button = details.findViewById(R.id.btnRequestLanguage);
		// With no translation, the request button appears and the language spinner stays
		// invisible.
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, details.findViewById(R.id.ddLanguage).getVisibility());
		button.performClick();
		Intent request = shadowOf(details).getNextStartedActivity();
		assertNotNull(request);
		assertEquals("Only English", request.getStringExtra("KEYWORD"));
	}

	@Test
	public void job10_mySongsSyncGiftedDownloadCancelAndDelete() throws Exception {
		logIn();
		// Song 2 is bought by user 1 and song 3 comes as a gift, so the sync lists two rows, and
		// only the second shows who gifted it.
		Soap.sendPurchaseProducts(1, new ArrayList<Integer>(Arrays.asList(2)));
		Soap.sendPurchaseProductsGift(2, 1, new ArrayList<Integer>(Arrays.asList(3)));
		CountDownLatch latch = new CountDownLatch(1);
		// Song 2's file is held back after 2 KB, so the sync's download can be cancelled midway.
		slow("song.mp3", latch);
		MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class).setup().get();
		ListView list = (ListView) mySongs.findViewById(R.id.llSongs);
		mySongs.findViewById(R.id.btnSync).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("River Song", text(row(mySongs, 0), R.id.txtSongInfo));
		assertFalse(shown(row(mySongs, 0), R.id.txtGiftedBy));
		assertEquals(mySongs.getString(R.string.gifted_by) + " Ravi Singh", text(row(mySongs, 1), R.id.txtGiftedBy));

		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> download.getProgress() > 0);
		// With only the first part sent, progress is above zero and below half.
		assertTrue(download.getProgress() < 50);
		download.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles so the cancel runs while the server still holds back the rest of the song.
		shadowOf(Looper.getMainLooper()).idle(); // the dialog's button acts, while the song is still coming
		// Releases the rest. The wait then shows that the dialog closes and that no partial song
		// file is left.
		latch.countDown();
		File song = new File(General.MediaPath, "Song_2.mp3");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !song.exists());
		assertTrue(shown(row(mySongs, 0), R.id.btnDownload) && !shown(row(mySongs, 0), R.id.btnDelete));

		// cancelled during the backing track, the sync keeps the whole song and no part of the backing track, which the next sync gets
		CountDownLatch backing = new CountDownLatch(1);
		// This time the backing track is held back, so the cancel lands after the full song has
		// arrived.
		slow("novocal_2.mp3", backing);
		File noVocals = new File(General.MediaPath, "novocal_2.mp3");
		mySongs.findViewById(R.id.btnSync).performClick();
		// Progress above half is taken as the point where the backing track download is under way.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 50);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		backing.countDown();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !noVocals.exists());
		// The whole song is kept, and no part of the backing track is.
		assertTrue(song.exists());
		// A new sync gets the backing track; the wait checks the file's full length and that the
		// dialog has closed.
		mySongs.findViewById(R.id.btnSync).performClick();
		waitFor(() -> noVocals.length() == 6264 && !ShadowDialog.getLatestDialog().isShowing());

		// Deleting removes both files and brings the download button back.
		row(mySongs, 0).findViewById(R.id.btnDelete).performClick();
		waitFor(() -> mySongs.getString(R.string.my_songs_data_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(song.exists() || noVocals.exists());
		assertTrue(shown(row(mySongs, 0), R.id.btnDownload));

		// The slowed handlers stay registered, but their latches are open, so this download gets
		// whole files at once.
		row(mySongs, 0).findViewById(R.id.btnDownload).performClick();
		waitFor(() -> mySongs.getString(R.string.download_song_success).equals(ShadowToast.getTextOfLatestToast()));
		// A row download also stores the lyrics file, and it saves the other languages in the
		// local database.
		assertTrue(song.exists() && noVocals.exists() && new File(General.LyricsPath, "lyrics_2.xml").exists());
		assertTrue(new MySongsHandler(app).getOtherLanguageLyrics(2).contains("Gujarati"));
		assertTrue(shown(row(mySongs, 0), R.id.btnDelete) && !shown(row(mySongs, 0), R.id.btnDownload));
	}

	@Test
	public void job11_aDownloadedSongPlaysOfflineWithTranslationsFromTheDatabase() throws Exception {
		// Songs 2 and 3 are downloaded while online, and then the device goes offline.
		MySongsActivity mySongs = downloaded(2, 3);
		String song = General.MediaPath + "/Song_2.mp3", backing = General.MediaPath + "/novocal_2.mp3";
		offline();

		row(mySongs, 0).findViewById(R.id.btnPlay).performClick();
		SongDetailsOfflineActivity details = opened(mySongs, SongDetailsOfflineActivity.class);
		Spinner languages = (Spinner) details.findViewById(R.id.ddLanguage);
		waitFor(() -> languages.getAdapter() != null);
		// Offline, the spinner lists the languages saved in the database, so its entries differ
		// from the online list.
		assertEquals(Arrays.asList("English", "Hindi", "Gujarati", details.getString(R.string.request_language_title)), entries(languages));
		pick(languages, 1);
		View player = details.findViewById(R.id.player);
		details.findViewById(R.id.btnPlaySong).performClick();
		// The player uses the downloaded file's path, not the server URL.
		assertTrue(plays(player, song));
		TextView odd = (TextView) details.findViewById(R.id.txtLyricsEnglishOdd);
		play(400);
		assertEquals("The", red(odd));
		assertEquals("नदी बहकर सागर तक जाती है", odd.getText().toString().split("\\n")[1].trim());
		// A downloaded song is not cut off at the free play time.
		play(General.free_play_time);
		assertTrue(playing(player, "mp"));
		// The test expects the minute-long file to have ended by now.
		play(31000);
		assertFalse(playing(player, "mp"));
		// The vocals button switches to the downloaded backing track.
		details.findViewById(R.id.btnWithVoice).performClick();
		assertTrue(plays(player, backing));
	}

	@Test
	public void job12_learnModeOnlinePageTurnsRepeatAndNextPage() throws Exception {
		// Four-page lyrics with known word times replace the song's own, so page turns can be
		// timed exactly.
		upload("lyrics_learn.xml", lyrics(4));
		// A free copy of song 2 with an older added date takes row 0 of the latest list and plays
		// song 2's audio files.
		addSong(100, "songtitle", "Learn Song", "price", 0, "dAddedDate", "2015-01-01 09:00:00", "xmlData", "lyrics_learn.xml");
		SongsActivity songs = latest();
		row(songs, 0).findViewById(R.id.btnFree).performClick();
		SongDetailsActivity details = opened(songs, SongDetailsActivity.class);
		details.findViewById(R.id.btnLearn).performClick();
		LearnModeSongDetailsActivity learn = opened(details, LearnModeSongDetailsActivity.class);
		View player = learn.findViewById(R.id.player);
		TextView odd = (TextView) learn.findViewById(R.id.txtLyricsEnglishOdd), even = (TextView) learn.findViewById(R.id.txtLyricsEnglishEven);
		TextView count = (TextView) learn.findViewById(R.id.txtSingIndication);
		Button repeat = (Button) learn.findViewById(R.id.btnRepeating);
		learn.findViewById(R.id.btnPlaySong).performClick();
		assertTrue(plays(player, "song.mp3"));
		// Waits until the second word of page 1 is sung before following the turns.
		playUntil(() -> red(odd).equals("p1w1 p1w2"));

		// The first turn switches repeating on and the second switches it off.
		for (int turn = 0; turn < 2; turn++) {
			// the page is sung, then 3-2-1 with a beep each, then the user's turn on the backing track
			playUntil(() -> count.getText().toString().equals("3"));
			// During the countdown the song is paused and the beep player sounds, while the even
			// view shows the page for the user to sing with nothing red yet.
			assertFalse(playing(player, "mp"));
			assertTrue(playing(player, "mpBeepPlayer"));
			assertEquals(learn.getString(R.string.your_turn), ((TextView) learn.findViewById(R.id.txtYourTurn)).getText().toString());
			assertTrue(even.getText().toString().startsWith("p1w1 p1w2 p1w3"));
			assertEquals("", red(even));
			playUntil(() -> count.getText().toString().equals("2"));
			playUntil(() -> count.getText().toString().equals("1"));
			playUntil(() -> learn.findViewById(R.id.llIndication).getVisibility() == View.GONE);
			// Once the countdown closes, the user sings to the backing track in its own player.
			assertTrue(plays(player, "mpNoVokal", "novocal_2.mp3"));
			playUntil(() -> red(even).equals("p1w1 p1w2"));
			repeat.performClick();
			// The label offers the opposite of the new state: Stop repeating once it is on, and
			// Start repeating once it is off.
			assertEquals(learn.getString(turn == 0 ? R.string.stop_repeating : R.string.start_repeating), repeat.getText().toString());
			// After the user's turn, the song player resumes and the backing track player stops.
			playUntil(() -> playing(player, "mp"));
			assertFalse(playing(player, "mpNoVokal"));
			// repeating: the same page again; then the next page
			String next = turn == 0 ? "p1w1" : "p3w1";
			// With repeating on, page 1 starts again. With it off, the song goes on, and the test
			// expects page three's first word.
			playUntil(() -> red(odd).equals(next));
		}
	}

	/** A downloaded song of four lyric pages, opened in learn mode offline. */
	private LearnModeSongDetailsOfflineActivity learnModeOffline() throws Exception {
		// Same lyrics as the online learn test, but the song keeps song 2's price, so downloaded
		// buys it before syncing.
		upload("lyrics_learn.xml", lyrics(4));
		addSong(100, "songtitle", "Learn Song", "xmlData", "lyrics_learn.xml");
		// Downloading the song puts Song_100.mp3 on the device. The backing track keeps song 2's
		// file name.
		MySongsActivity mySongs = downloaded(100);
		offline();
		row(mySongs, 0).findViewById(R.id.btnPlay).performClick();
		SongDetailsOfflineActivity details = opened(mySongs, SongDetailsOfflineActivity.class);
		details.findViewById(R.id.btnLearn).performClick();
		return opened(details, LearnModeSongDetailsOfflineActivity.class);
	}

	@Test
	public void learnModeOfflinePlaysTheDownloadedFiles() throws Exception {
		LearnModeSongDetailsOfflineActivity learn = learnModeOffline();
		View player = learn.findViewById(R.id.player);
		TextView odd = (TextView) learn.findViewById(R.id.txtLyricsEnglishOdd), even = (TextView) learn.findViewById(R.id.txtLyricsEnglishEven);
		learn.findViewById(R.id.btnPlaySong).performClick();
		// Offline learn mode plays the downloaded song file.
		assertTrue(plays(player, General.MediaPath + "/Song_100.mp3"));
		playUntil(() -> red(odd).equals("p1w1 p1w2"));
		playUntil(() -> ((TextView) learn.findViewById(R.id.txtSingIndication)).getText().toString().equals("3"));
		playUntil(() -> learn.findViewById(R.id.llIndication).getVisibility() == View.GONE);
		// The user's turn plays the downloaded backing track in its own player.
		assertTrue(plays(player, "mpNoVokal", General.MediaPath + "/novocal_2.mp3"));
		playUntil(() -> red(even).equals("p1w1"));
		playUntil(() -> red(odd).equals("p3w1"));
	}

	@Test
	public void learnModeOfflineWithAnUnreadableBackingTrackStaysStopped() throws Exception {
		// Makes setting that path as a data source throw, so the backing track cannot be loaded.
		ShadowMediaPlayer.addException(DataSource.toDataSource(General.MediaPath + "/novocal_2.mp3"), new IOException("unreadable"));
		LearnModeSongDetailsOfflineActivity learn = learnModeOffline();
		View player = learn.findViewById(R.id.player);
		learn.findViewById(R.id.btnPlaySong).performClick();
		// Once the loading dialog closes, the song has not started and the play button still shows
		// the play icon.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(playing(player, "mp"));
		assertEquals(R.drawable.play_btn, shadowOf(((ImageButton) player.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
	}

	/** The jargon list (genre 51), as the genres grids open it. */
	private SongsActivity jargonList() {
		// The jargon_buster extra together with the genre id and name opens the explanation list.
		SongsActivity jargon = Robolectric.buildActivity(SongsActivity.class, new Intent(app, SongsActivity.class).putExtra("jargon_buster", true)
				.putExtra("GenresId", "51").putExtra("GenresName", "Jargon Buster")).setup().get();
		waitFor(() -> ((ListView) jargon.findViewById(R.id.llSongs)).getAdapter().getCount() > 0);
		return jargon;
	}

	/**
	 * The full text of the explanation song, with lines joined by newlines, as the screen shows
	 * it.
	 */
	private static final String OFFICE_TALK = "Let us touch base on Monday\nWe need to think outside the box\nSend me the ballpark figure\n"
			+ "And we will circle back at noon";

	@Test
	public void job13_explanationTextTimedToTheSongWithItsColourKey() throws Exception {
		SongsActivity jargon = jargonList();
		row(jargon, 0).findViewById(R.id.btnPreview).performClick();
		JargonBusterActivity explained = next(jargon, JargonBusterActivity.class);
		TextView text = (TextView) explained.findViewById(R.id.txtLyricsEnglish);
		// the loading dialog, which keeps a user from the play button, closes once the song is set
		waitFor(() -> text.getText().length() > 0 && !explained.progressDialog.isShowing());
		// The text matches once leading and trailing whitespace is trimmed.
		assertEquals(OFFICE_TALK, text.getText().toString().trim());
		Spanned marked = (Spanned) text.getText();
		// The first style span marks the first jargon phrase, "touch base".
		StyleSpan jargonWords = marked.getSpans(0, marked.length(), StyleSpan.class)[0];
		assertEquals("touch base", marked.subSequence(marked.getSpanStart(jargonWords), marked.getSpanEnd(jargonWords)).toString());
		assertEquals("american_typewriter_medium_bt.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
		Spinner key = (Spinner) explained.findViewById(R.id.ddColorCode);
		// The spinner's closed view shows the colour key title with its HTML tags stripped. Its
		// five entries start with the title, followed by the colours.
		assertEquals(explained.getString(R.string.colour_key_code).replaceAll("<[^>]+>", ""), ((TextView) key.getSelectedView()).getText().toString());
		assertEquals(5, key.getAdapter().getCount());
		assertTrue(((TextView) key.getAdapter().getDropDownView(1, null, key)).getText().toString().startsWith("Red"));

		View player = explained.findViewById(R.id.player);
		explained.findViewById(R.id.btnPlaySong).performClick();
		assertTrue(plays(player, "song.mp3"));
		// After 0.6 s the first two words are red.
		play(600);
		assertEquals("Let us", red(text));
		playUntil(() -> red(text).endsWith("Send me the"));
		// Red spans join across lines without the newlines, so the three-line prefix reads as one
		// run.
		assertEquals("Let us touch base on MondayWe need to think outside the boxSend me the", red(text));
		playUntil(() -> red(text).endsWith("at noon"));
	}

	@Test
	public void explanationOfADownloadedSongPlaysItsFileAndFollowsASeek() throws Exception {
		// a fresh start: the online explanation screen was never opened
		JargonBusterActivity.pageFadeOutDelayed = null;
		// Buys and downloads song 5, so the explanation row opens the offline screen.
		downloaded(5);
		SongsActivity jargon = jargonList();
		row(jargon, 0).findViewById(R.id.btnPreview).performClick();
		JargonBusterOfflineActivity explained = next(jargon, JargonBusterOfflineActivity.class);
		TextView text = (TextView) explained.findViewById(R.id.txtLyricsEnglish);
		// the loading dialog, which keeps a user from the play button, closes once the song is set
		waitFor(() -> text.getText().length() > 0 && !explained.progressDialog.isShowing());
		assertEquals(OFFICE_TALK, text.getText().toString().trim());
		View player = explained.findViewById(R.id.player);
		explained.findViewById(R.id.btnPlaySong).performClick();
		assertTrue(plays(player, General.MediaPath + "/Song_5.mp3"));
		play(600);
		assertEquals("Let us", red(text));
		SeekBar bar = (SeekBar) player.findViewById(R.id.songProgressBar);
		((SeekBar.OnSeekBarChangeListener) player).onStartTrackingTouch(bar);
		// The seek goes through the player's own listener methods, as a drag of the bar would.
		bar.setProgress(8);
		((SeekBar.OnSeekBarChangeListener) player).onStopTrackingTouch(bar);
		play(300);
		// The red text is passed as the message, so a failure shows what was red.
		assertTrue(red(text), red(text).endsWith("And we will circle"));
	}

	@Test
	public void explanationScreensPlayTheBackingTrackOnceTheSongHasEnded() throws Exception {
		logIn();
		Soap.sendPurchaseProducts(1, new ArrayList<Integer>(Arrays.asList(5)));
		// Runs the online screen first, then downloads song 5 and runs the offline screen.
		for (boolean download : new boolean[] { false, true }) {
			// downloaded logs in and buys song 5 again before syncing it.
			if (download)
				downloaded(5);
			SongsActivity jargon = jargonList();
			row(jargon, 0).findViewById(R.id.btnPreview).performClick();
			Class<? extends Activity> screen = download ? JargonBusterOfflineActivity.class : JargonBusterActivity.class;
			Activity explained = next(jargon, screen);
			waitFor(() -> ((TextView) explained.findViewById(R.id.txtLyricsEnglish)).getText().length() > 0
					&& !((BaseActivityWithVideoMix) explained).progressDialog.isShowing());
			View player = explained.findViewById(R.id.player);
			explained.findViewById(R.id.btnPlaySong).performClick();
			waitFor(() -> playing(player, "mp"));
			// 61 s plays past the end of the minute-long song.
			play(61000);
			assertFalse(playing(player, "mp"));
			explained.findViewById(R.id.btnWithVoice).performClick();
			// Online, the backing track comes from the server; offline, it comes from the
			// downloaded file.
			assertTrue(plays(player, download ? General.MediaPath + "/novocal_5.mp3" : "novocal_5.mp3"));
			// Leaves the screen so the second pass starts from a new list.
			explained.onBackPressed();
		}
	}

	@Test
	public void job14_requestASongFromARowOrADetailsScreen() throws Exception {
		UntranslatedGenreActivity genres = Robolectric.buildActivity(UntranslatedGenreActivity.class).setup().get();
		GridView grid = (GridView) genres.findViewById(R.id.gridGenres);
		waitFor(() -> grid.getAdapter().getCount() > 2);
		// Tile 0 is the most popular list, whose first row is Quiet Night.
		grid.performItemClick(null, 0, 0);
		SongsActivity guest = next(genres, SongsActivity.class);
		waitFor(() -> ((ListView) guest.findViewById(R.id.llSongs)).getAdapter().getCount() > 0);
		row(guest, 0).findViewById(R.id.btnRequest).performClick();
		// A guest's request from a row asks the guest to log in, and accepting opens the login
		// screen and closes the list.
		assertEquals(guest.getString(R.string.request_song_login_error), message(answer(DialogInterface.BUTTON_POSITIVE)));
		next(guest, LoginSelectActivity.class);
		assertTrue(guest.isFinishing());

		logIn();
		// The same grid is used again after logging in, and its tile now leads to a form the user
		// can submit.
		grid.performItemClick(null, 0, 0);
		SongsActivity songs = next(genres, SongsActivity.class);
		waitFor(() -> ((ListView) songs.findViewById(R.id.llSongs)).getAdapter().getCount() > 0);
		row(songs, 0).findViewById(R.id.btnRequest).performClick();
		// The form is prefilled from the row's song and artist.
		RequestSongActivity request = next(songs, RequestSongActivity.class);
		assertEquals("Quiet Night", ((TextView) request.findViewById(R.id.txtSongName)).getText().toString());
		assertEquals("Kiran Mehta", ((TextView) request.findViewById(R.id.txtArtistName)).getText().toString());
		((TextView) request.findViewById(R.id.txtSongLanguage)).setText("Hindi");
		byText(request.getWindow().getDecorView(), request.getString(R.string.submit)).performClick();
		// The form empties its fields once the server has taken the request.
		waitFor(() -> ((TextView) request.findViewById(R.id.txtSongName)).getText().length() == 0);
		boolean stored = false;
		// The server's stored requests must include one for this song and artist.
		for (Object r : (ArrayList<?>) Soap.apiallSongRequest().o)
			stored |= ((SongRequest) r).songName.equals("Quiet Night") && ((SongRequest) r).artistName.equals("Kiran Mehta");
		assertTrue(stored);

		// the details screen of an untranslated song offers the request in place of its languages
		row(songs, 0).findViewById(R.id.btnPreview).performClick();
		// The details screen is built in its own controller so it can be sent to the background
		// below.
		ActivityController<SongDetailsActivity> shown = Robolectric.buildActivity(SongDetailsActivity.class, shadowOf(songs).getNextStartedActivity()).setup();
		SongDetailsActivity details = shown.get();
		View button = details.findViewById(R.id.btnRequestLanguage);
		waitFor(() -> button.getVisibility() == View.VISIBLE && ((TextView) details.findViewById(R.id.txtLyricsEnglishOdd)).getText().length() > 0);
		button.performClick();
		Intent again = shadowOf(details).getNextStartedActivity();
		assertEquals(RequestSongActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("Quiet Night", again.getStringExtra("KEYWORD"));

		// the request form covers the song screen, which goes to the background; from the form's Songs tab another song opens
		shown.pause().stop().saveInstanceState(new Bundle());

		// The request form is built from the intent the details screen started. Its Songs tab
		// opens the latest list, and another song's details must then open while the first details
		// screen is stopped.
		RequestSongActivity form = Robolectric.buildActivity(RequestSongActivity.class, again).setup().get();
		form.findViewById(R.id.tabCategory).performClick();
		SongsActivity latest = next(form, SongsActivity.class);
		waitFor(() -> ((ListView) latest.findViewById(R.id.llSongs)).getAdapter().getCount() > 0);
		row(latest, 4).findViewById(R.id.btnFree).performClick();
		opened(latest, SongDetailsActivity.class);
	}

	@Test
	public void withoutTheServerTheGenresAndTheLyricsTellOfTheFailure() throws Exception {
		SongsActivity songs = latest();
		// The latest list loads while online; only the screens opened after it meet the failure.
		offline();
		UntranslatedGenreActivity genres = Robolectric.buildActivity(UntranslatedGenreActivity.class).setup().get();
		// The genres grid reports that no genre was found.
		waitFor(() -> genres.getString(R.string.no_genre_found).equals(ShadowToast.getTextOfLatestToast()));
		row(songs, 4).findViewById(R.id.btnFree).performClick();
		SongDetailsActivity details = next(songs, SongDetailsActivity.class);
		// The details screen cannot load the song and shows an error dialog. Accepting it closes
		// the screen.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(details.getString(R.string.memory_sdcard_error), message(answer(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(details.isFinishing());
	}

	@Test
	public void aGuestHasNoFavouritesAndIsSentToLogInForFavouritesAndSync() throws Exception {
		SongsActivity songs = latest();
		row(songs, 4).findViewById(R.id.btnFree).performClick();
		SongDetailsActivity details = opened(songs, SongDetailsActivity.class);
		// A guest's details screen hides the favourite heart.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btnFavourite).getVisibility());
		// Both My Songs buttons ask a guest to log in, each with its own message, and accepting
		// opens the login screen and closes My Songs.
		for (int button : new int[] { R.id.btnFavorites, R.id.btnSync }) {
			MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class).setup().get();
			mySongs.findViewById(button).performClick();
			assertEquals(mySongs.getString(button == R.id.btnSync ? R.string.sync_my_songs_login_error : R.string.favorite_songs_login_error),
					message(answer(DialogInterface.BUTTON_POSITIVE)));
			next(mySongs, LoginSelectActivity.class);
			assertTrue(mySongs.isFinishing());
		}
	}
}
