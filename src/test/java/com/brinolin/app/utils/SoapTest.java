package com.brinolin.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brinolin.app.classes.FileUploadListener;
import com.brinolin.app.classes.Genre;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.User;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.plus.R;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ApiServer;

/** Soap's api* calls against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SoapTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
		Soap.BaseURL = server.base() + "/api.php";
		Soap.AudioVideoBaseURL = server.base() + "/api_save.php";
		General.ServerUploadDirPath = server.base() + "/uploads/";
		General.AppContext = context;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private int signUp(String first, String email) throws Exception {
		ParsedResponse p = Soap.apiSignUp(first, "Test", email, General.EncryptToSHA1("pw1"), "", false, "A friend", "India", "Hindi", "gcm");
		assertFalse(p.error);
		return Integer.parseInt(p.response);
	}

	private static String message(ParsedResponse p) {
		assertTrue(p.error);
		return ((ErrorMgmt) p.o).getErrorMessage();
	}

	private static int[] ids(Object songs) {
		int[] ids = new int[((ArrayList<?>) songs).size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((Song) ((ArrayList<?>) songs).get(i)).id;
		return ids;
	}

	@Test
	public void signUpLogInAndNewPassword() throws Exception {
		int id = signUp("Mira", "mira@example.com");
		assertEquals(context.getString(R.string.signup_problem),
				message(Soap.apiSignUp("Mira", "Test", "MIRA@example.com", General.EncryptToSHA1("x"), "", false, "", "", "", "gcm")));

		ParsedResponse p = Soap.apiLogin("mira@example.com", General.EncryptToSHA1("pw1"), "gcm");
		assertFalse(p.error);
		assertEquals(id, ((User) p.o).id);
		assertEquals("Mira", ((User) p.o).firstName);
		assertEquals(context.getString(R.string.login_error), message(Soap.apiLogin("mira@example.com", General.EncryptToSHA1("pw2"), "gcm")));

		assertEquals(context.getString(R.string.forgot_password_success), Soap.apinewPassword("mira@example.com").o);
		assertTrue(Soap.apiLogin("mira@example.com", General.EncryptToSHA1("pw1"), "gcm").error);
		String sent = server.mail("mira@example.com");
		assertFalse(Soap.apiLogin("mira@example.com", General.EncryptToSHA1(sent.substring(sent.indexOf(": ") + 2)), "gcm").error);
	}

	@Test
	public void songListsSearchAndGenres() throws Exception {
		// Latest: newest first, translated songs only
		assertArrayEquals(new int[] { 5, 4, 3, 2, 1 }, ids(Soap.apigetSongsGenres("17", -1, 0, 0, 20).o));
		assertArrayEquals(new int[] { 6 }, ids(Soap.apigetSongsGenres("22", -1, 1, 0, 20).o));
		assertArrayEquals(new int[] { 1 }, ids(Soap.apiGetSongs(true, false, false, -1, 0, 0, 20).o));
		assertArrayEquals(new int[] { 2, 5 }, ids(Soap.apiSearchSongs(0, 1, "asha", -1, 0).o));
		assertEquals(context.getString(R.string.no_song_found), message(Soap.apiSearchSongs(1, 0, "zzz", -1, 0)));

		ArrayList<?> genres = (ArrayList<?>) Soap.apiGetGenres("hi").o;
		Genre jargon = (Genre) genres.get(genres.size() - 1);
		assertEquals(51, jargon.id);
		assertEquals("जार्गन बस्टर", jargon.title);
	}

	@Test
	public void favouriteTogglesOnAndOff() throws Exception {
		int user = signUp("Fay", "fay@example.com");
		assertEquals(0, Soap.apicheckFavouriteSong(user, 2).o);
		assertEquals(1, Soap.apifavouriteSong(user, 2).o);
		assertEquals(1, Soap.apicheckFavouriteSong(user, 2).o);
		assertArrayEquals(new int[] { 2 }, ids(Soap.apiuserFavouriteSong(user).o));
		assertEquals(0, Soap.apifavouriteSong(user, 2).o);
		assertTrue(Soap.apiuserFavouriteSong(user).error);
	}

	@Test
	public void purchaseAndGiftShowInMySongs() throws Exception {
		int buyer = signUp("Bea", "bea@example.com"), friend = signUp("Fred", "fred@example.com");
		assertTrue(Soap.apiMySongs(buyer).error);
		assertFalse(Soap.sendPurchaseProducts(buyer, new ArrayList<Integer>(Arrays.asList(3))).error);
		Song mine = (Song) ((ArrayList<?>) Soap.apiMySongs(buyer).o).get(0);
		assertEquals(3, mine.id);
		assertTrue(mine.isPurchased);
		for (Object o : (ArrayList<?>) Soap.apigetSongsGenres("17", buyer, 0, 0, 20).o)
			assertEquals(((Song) o).id == 3, ((Song) o).isPurchased);

		assertEquals(friend, Soap.apiIsEmailRegistered("fred@example.com").o);
		assertFalse(Soap.sendPurchaseProductsGift(buyer, friend, new ArrayList<Integer>(Arrays.asList(2))).error);
		Song gift = (Song) ((ArrayList<?>) Soap.apiMySongs(friend).o).get(0);
		assertEquals(2, gift.id);
		assertEquals("Bea Test", gift.giftedBy);
		assertEquals(1, ((ArrayList<?>) Soap.apiMySongs(buyer).o).size());
	}

	@Test
	public void uploadIsListedServedAndDeleted() throws Exception {
		int user = signUp("Rita", "rita@example.com");
		File rec = File.createTempFile("final_Audiorec", ".mp3");
		byte[] bytes = "recorded audio".getBytes("UTF-8");
		Files.write(rec.toPath(), bytes);
		ParsedResponse p = Soap.apiUploadSong(context, user, 2, "River Song", "Asha Rao", "0", rec.getPath(), new FileUploadListener() {
			public void onFileUpload(int progress) {
			}

			public void onFileUploadFinish() {
			}

			public void onError(String errorMsg) {
			}
		});
		assertFalse(p.error);
		Recording r = (Recording) ((ArrayList<?>) Soap.apiGetListAudioVideo(user).o).get(0);
		assertEquals(p.o, r.id);
		assertEquals("River Song", r.songTitle);
		try (InputStream in = new URL(General.ServerUploadDirPath + r.fileName).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		assertEquals(200, Soap.apiDeleteMyRecording(r.id).o);
		assertEquals(context.getString(R.string.error_no_recordings), message(Soap.apiGetListAudioVideo(user)));
	}

	@Test
	public void brokenOrEmptyReplyIsAnError() throws Exception {
		Soap.BaseURL = server.base() + "/missing.php";
		assertEquals(context.getString(R.string.load_data_fail), message(Soap.apiLogin("a@example.com", "x", "gcm")));
		try (ServerSocket closed = new ServerSocket(0)) {
			Soap.BaseURL = "http://127.0.0.1:" + closed.getLocalPort() + "/api.php";
		}
		assertEquals(context.getString(R.string.no_genre_found), message(Soap.apiGetGenres("en")));
	}
}
