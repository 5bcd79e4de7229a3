package com.brinolin.app.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brinolin.app.classes.S2lTest;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class S2LTestHandlerTest {

	private static void save(SQLiteDatabase db, int userId, int songId, String score) {
		ContentValues v = new ContentValues();
		v.put("user_id", userId);
		v.put("song_id", songId);
		v.put("song_name", "Song " + songId);
		v.put("score", score);
		v.put("is_submit", 1);
		v.put("is_purchased", 0);
		db.insert("SLTest", null, v);
	}

	@Test
	public void savedTestsAreReadBackPerUserAndMarkedPurchased() {
		S2LTestHandler handler = new S2LTestHandler(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = handler.getWritableDatabase();
		save(db, 7, 1, "80");
		save(db, 7, 2, "95");
		save(db, 8, 1, "10");
		db.close();

		handler.UpdateSongPurchased(2);

		ArrayList<S2lTest> tests = handler.getAllData(7);
		assertEquals(2, tests.size());
		// newest first
		assertEquals("Song 2", tests.get(0).song_name);
		assertEquals("95", tests.get(0).score);
		assertEquals(1, tests.get(0).is_submit);
		assertEquals(1, tests.get(0).is_purchased);
		assertEquals(0, tests.get(1).is_purchased);
		assertEquals(1, handler.getAllData(8).size());
	}
}
