package com.brinolin.app.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Song;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Song song(int id, String title) {
		Song s = new Song();
		s.id = id;
		s.songtitle = title;
		s.atitle = "Artist " + id;
		return s;
	}

	@Test
	public void cartAddsRemovesAndMovesGuestItemsToTheUser() {
		CartHandler cart = new CartHandler(context);
		assertTrue(cart.addItem(song(1, "One"), -1));
		assertTrue(cart.addItem(song(2, "Two"), -1));
		assertTrue(cart.isItemAdded(1, -1));
		assertFalse(cart.isItemAdded(1, 7));

		// what LoginActivity does with a guest's cart
		for (Song s : cart.getCartItems(-1)) {
			cart.updateUserId(s.id, 7);
		}
		assertEquals(0, cart.getCartItems(-1).size());
		ArrayList<Song> mine = cart.getCartItems(7);
		assertEquals(2, mine.size());
		assertEquals("One", mine.get(0).songtitle);
		assertTrue(mine.get(0).isInCart);

		assertTrue(cart.removeCartItem(1, 7));
		assertFalse(cart.removeCartItem(1, 7));
		assertFalse(cart.isItemAdded(1, 7));
		assertEquals(1, cart.getCartItems(7).size());
	}

	@Test
	public void mySongsAreListedPerUserWithTheirOtherLanguageLyrics() {
		MySongsHandler mySongs = new MySongsHandler(context);
		Song gifted = song(3, "Three");
		gifted.giftedBy = "Asha";
		mySongs.addSongs(new ArrayList<Song>(Arrays.asList(song(4, "Four"), gifted)), 7);
		mySongs.addSongs(new ArrayList<Song>(Arrays.asList(song(5, "Five"))), 8);

		ArrayList<Song> list = mySongs.getSongs(7);
		assertEquals(2, list.size());
		assertEquals(4, list.get(0).id);
		assertEquals("Asha", list.get(1).giftedBy);

		assertEquals("", mySongs.getOtherLanguageLyrics(3));
		String lyrics = "[[{\"id\":1,\"lang\":\"hi\",\"unicodeText\":\"line\"}]]";
		assertTrue(mySongs.updateOtherLanguageLyrics(3, lyrics));
		assertEquals(lyrics, mySongs.getOtherLanguageLyrics(3));
	}

	@Test
	public void recordingsAreAddedUpdatedAndDeletedByTheirId() {
		RecordingHandler recordings = new RecordingHandler(context);
		Recording r = new Recording();
		r.id = 11;
		r.songId = 4;
		r.fileName = "final_a.mp3";
		r.userId = 7;
		recordings.addData(r);
		Recording other = new Recording();
		other.id = 12;
		other.userId = 8;
		recordings.addData(other);

		r.filePath = "final_a.mp3";
		r.isVideo = 1;
		recordings.updateRecord(r);
		ArrayList<Recording> mine = recordings.getRecordingByUser(7);
		assertEquals(1, mine.size());
		assertEquals("final_a.mp3", mine.get(0).filePath);
		assertEquals(1, mine.get(0).isVideo);

		recordings.deleteByID(11);
		assertEquals(0, recordings.getRecordingByUser(7).size());
		assertEquals(1, recordings.getAllData().size());
	}
}
