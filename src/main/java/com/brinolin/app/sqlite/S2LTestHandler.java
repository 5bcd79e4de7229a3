/*
 * Reads and writes quiz test rows in the SLTest table through the database helper of the base
 * class. Each public method opens the database, runs one query, insert or update, and closes it
 * again, so no connection is kept between calls. Both readers go through select, which binds one
 * integer value and maps each column of a row to the S2lTest field of the same name.
 */
package com.brinolin.app.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinolin.app.classes.S2lTest;

import java.util.ArrayList;

/**
 * The quiz tests of the SLTest table. Column names equal the S2lTest fields.
 */
public class S2LTestHandler extends AllTable {

	public S2LTestHandler(Context context) {
		super(context);
	}

	/**
	 * Table and column names, used both to read cursors and to fill ContentValues, so each must
	 * match the column in the table.
	 */
	public static final String TABLE_S2LTEST = "SLTest";
	public static final String key_id = "id";
	public static final String key_user_id = "user_id";
	public static final String key_song_id = "song_id";
	public static final String key_is_purchased = "is_purchased";
	public static final String key_artist_id = "artist_id";
	public static final String key_genre_id = "genre_id";
	public static final String key_quiz_category = "quiz_category";
	public static final String key_song_name = "song_name";
	public static final String key_price = "price";
	public static final String key_artist_name = "artist_name";
	public static final String key_language = "language";
	public static final String key_lang_code = "lang_code";
	public static final String key_score = "score";
	public static final String key_created_date = "created_date";
	public static final String key_song_data = "song_data";
	public static final String key_song_without_vioce = "song_without_vioce";
	public static final String key_xml_data = "xml_data";
	public static final String key_image_data = "image_data";
	public static final String key_is_submit = "is_submit";

	// Getting all tests of a user, newest first
	public ArrayList<S2lTest> getAllData(int userId) {
		// The ORDER BY is appended after the placeholder, so select's one bound value still fills
		// user_id: user 5 gives WHERE user_id=? ORDER BY id DESC with args {"5"}.
		return select(key_user_id + "=? ORDER BY " + key_id + " DESC", userId);
	}

	// Getting one test by its id, or null
	public S2lTest getDataByID(int id) {
		ArrayList<S2lTest> tests = select(key_id + "=?", id);
		// Returns the first matching row; an id with no row gives null.
		return tests.size() > 0 ? tests.get(0) : null;
	}

	/**
	 * where must hold exactly one ? placeholder, since only value is bound, as its decimal string.
	 */
	private ArrayList<S2lTest> select(String where, int value) {
		ArrayList<S2lTest> DataList = new ArrayList<S2lTest>();
		String selectQuery = "SELECT  * FROM " + TABLE_S2LTEST + " WHERE " + where;
		// A writable handle is opened even for this read; it is closed below after the cursor.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(value) });
		// moveToFirst is false on an empty result, so no rows give an empty list.
		if (cursor.moveToFirst()) {
			do {
				S2lTest test = new S2lTest();
				// Columns are looked up by name, so their order in the table does not matter; ids
				// and flags are read as int, the rest as text.
				test.id = cursor.getInt(cursor.getColumnIndex(key_id));
				test.user_id = cursor.getInt(cursor.getColumnIndex(key_user_id));
				test.song_id = cursor.getInt(cursor.getColumnIndex(key_song_id));
				test.artist_id = cursor.getInt(cursor.getColumnIndex(key_artist_id));
				test.genre_id = cursor.getInt(cursor.getColumnIndex(key_genre_id));
				test.quiz_category = cursor.getInt(cursor.getColumnIndex(key_quiz_category));
				test.song_name = cursor.getString(cursor.getColumnIndex(key_song_name));
				test.price = cursor.getString(cursor.getColumnIndex(key_price));
				test.artist_name = cursor.getString(cursor.getColumnIndex(key_artist_name));
				test.language = cursor.getString(cursor.getColumnIndex(key_language));
				test.lang_code = cursor.getString(cursor.getColumnIndex(key_lang_code));
				test.score = cursor.getString(cursor.getColumnIndex(key_score));
				test.created_date = cursor.getString(cursor.getColumnIndex(key_created_date));
				test.song_data = cursor.getString(cursor.getColumnIndex(key_song_data));
				test.song_without_vioce = cursor.getString(cursor.getColumnIndex(key_song_without_vioce));
				test.xml_data = cursor.getString(cursor.getColumnIndex(key_xml_data));
				test.image_data = cursor.getString(cursor.getColumnIndex(key_image_data));
				test.is_submit = cursor.getInt(cursor.getColumnIndex(key_is_submit));
				test.is_purchased = cursor.getInt(cursor.getColumnIndex(key_is_purchased));
				DataList.add(test);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return DataList;
	}

	// Marking the tests of a bought song as purchased
	public void UpdateSongPurchased(Integer songId) {
		// Updates every test row of the song, for any user; when no row matches, nothing changes.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(key_is_purchased, 1);
		db.update(TABLE_S2LTEST, values, key_song_id + "=?", new String[] { String.valueOf(songId) });
		db.close();
	}

	// Adding a finished test; returns its id
	public int addData(S2lTest test) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// id is not put, so the row id comes from the insert and is what this method returns.
		values.put(key_user_id, test.user_id);
		values.put(key_song_id, test.song_id);
		values.put(key_artist_id, test.artist_id);
		values.put(key_genre_id, test.genre_id);
		values.put(key_quiz_category, test.quiz_category);
		values.put(key_song_name, test.song_name);
		values.put(key_price, test.price);
		values.put(key_artist_name, test.artist_name);
		values.put(key_language, test.language);
		values.put(key_lang_code, test.lang_code);
		values.put(key_score, test.score);
		values.put(key_created_date, test.created_date);
		values.put(key_song_data, test.song_data);
		values.put(key_song_without_vioce, test.song_without_vioce);
		values.put(key_xml_data, test.xml_data);
		values.put(key_image_data, test.image_data);
		values.put(key_is_submit, test.is_submit);
		values.put(key_is_purchased, test.is_purchased);
		// insert gives the new row id as a long, or -1 when the insert fails; either is cast to
		// int and returned.
		int id = (int) db.insert(TABLE_S2LTEST, null, values);
		db.close();
		return id;
	}

	// Marking a test as submitted to the leaderboard
	public void updateSubmit(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(key_is_submit, 1);
		// Only the row with this id changes; an unknown id updates nothing.
		db.update(TABLE_S2LTEST, values, key_id + "=?", new String[] { String.valueOf(id) });
		db.close();
	}
}
