/*
 * Stores and reads a cart as rows of table_cart, one row per song and user, in the database
 * inherited from AllTable. addItem maps a Song's fields to columns, and getCartItems maps them
 * back into new Song objects. isItemAdded, updateUserId, removeCartItem and removeAllItem check,
 * reassign or delete rows by song id and user id. Each method opens the writable database, runs
 * one statement and closes the connection itself, so no connection is held between calls.
 */
package com.brinolin.app.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brinolin.app.classes.Song;

import java.util.ArrayList;

public class CartHandler extends AllTable {
	
	public CartHandler(Context context) {
		super(context);
	}
	
	// Cart table name
	public static final String TABLE_CART = "table_cart";

	// Cart table column names
	public static final String key_id = "_id";
	/**
	 * These names must equal the table_cart columns in AllTable; for a name that does not match,
	 * getColumnIndex returns -1 and the cursor getters in getCartItems fail.
	 */
	public static final String key_song_id = "song_id";
	public static final String key_user_id = "user_id";
	public static final String key_artist_id = "song_artist_id";
	public static final String key_genre_id = "song_genre_id";
	public static final String key_price = "song_price";
	public static final String key_songtitle = "song_songtitle";
	public static final String key_songdata = "song_songdata";
	public static final String key_songwithoutvoice = "song_songwithoutvoice";
	public static final String key_xmldata = "song_xmldata";
	public static final String key_otherxmldata = "song_otherxmldata";
	public static final String key_imagedata = "song_imagedata";
	public static final String key_ispurchased = "song_ispurchased";
	public static final String key_isfeatured = "song_isfeatured";
	public static final String key_containexplicitlyrics = "song_containexplicitlyrics";
	public static final String key_iquizcategory = "song_iquizcategory";
	public static final String key_atitle = "song_atitle";
	public static final String key_downloadpath = "song_downloadpath";
	public static final String key_isdownload = "song_isdownload";
	public static final String key_langcode = "song_langcode";
	public static final String key_language = "song_language";
	public static final String key_isincart = "song_isincart";
	public static final String key_isuntranslated = "song_isuntranslated";
	public static final String key_giftedby = "song_giftedby";

	// Adding new record
	public boolean addItem(Song o_Song, int userId) {

		boolean b_Result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// No duplicate check is made, so adding the same song twice for a user creates two rows;
		// isItemAdded lets a caller test first.
		values.put(key_song_id, o_Song.id);
		values.put(key_user_id, userId);
		values.put(key_artist_id, o_Song.artistid);
		values.put(key_genre_id, o_Song.genreid);
		values.put(key_price, o_Song.price);
		values.put(key_songtitle, o_Song.songtitle);
		values.put(key_songdata, o_Song.songData);
		values.put(key_songwithoutvoice, o_Song.songWithoutVioce);
		values.put(key_xmldata, o_Song.xmlData);
		// song_otherxmldata is always stored empty, and getCartItems does not read it back.
		values.put(key_otherxmldata, "");
		values.put(key_imagedata, o_Song.imageData);
		// Boolean song fields are stored as 1 or 0, and getCartItems turns any value above 0 back
		// into true.
		values.put(key_ispurchased, o_Song.isPurchased ? 1 : 0);
		values.put(key_isfeatured, o_Song.isFeatured);
		values.put(key_containexplicitlyrics, o_Song.ContainsExplicitLyrics);
		values.put(key_iquizcategory, o_Song.iQuizCategory);
		values.put(key_atitle, o_Song.atitle);
		values.put(key_downloadpath, o_Song.downloadPath);
		values.put(key_isdownload, o_Song.isDownload ? 1 : 0);
		values.put(key_langcode, o_Song.langCode);
		values.put(key_language, o_Song.language);
		// Every inserted row is flagged as in the cart, whatever the Song's own isInCart value is.
		values.put(key_isincart, true);
		values.put(key_isuntranslated, o_Song.Is_Untranslated);
		values.put(key_giftedby, o_Song.giftedBy);
		
		// Inserting Row
		long i = db.insert(TABLE_CART, null, values);
		
		Log.d(TABLE_CART, "inserted song:\t" + o_Song.id +" as "+i);
		
		db.close(); // Closing database connection

		// insert returns the new row id, or -1 when the insert fails, so any id from 0 up counts
		// as success.
		if(i >= 0) 
			b_Result = true;

		return b_Result;
	}

	// Is Item Existing
	public boolean isItemAdded(Integer i_SongId, int userId) {

		boolean b_Result = false;

		// Both ids are joined into the SQL text directly; a null song id becomes the literal null,
		// and song_id=null matches no row.
		String selectQuery = "SELECT  * FROM " + TABLE_CART + " WHERE " + key_song_id + "=" + i_SongId + " AND " + key_user_id + "=" + userId;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Only whether at least one row matches is checked, and both branches close the cursor and
		// the connection before returning.
		if (cursor.moveToFirst()) {
			cursor.close();
			db.close();

			b_Result = true;
		} else {
			cursor.close();
			db.close();

			b_Result = false;
		}
		return b_Result;
	}
	
	// Getting all cart items of a user
	public ArrayList<Song> getCartItems(int userId) {

		ArrayList<Song> al_ReturnSong = new ArrayList<Song>();

		// Rows come back in ascending _id order; with no rows the loop is skipped and an empty
		// list is returned, not null.
		String selectQuery = "SELECT  * FROM " + TABLE_CART + " WHERE " + key_user_id + "=" + userId + " ORDER BY " + key_id;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Song o_Song = new Song();
				// The Song id is taken from song_id, not from the row's _id, so it is the value
				// removeCartItem and isItemAdded expect.
				o_Song.id = cursor.getInt(cursor.getColumnIndex(key_song_id));
				o_Song.artistid = cursor.getInt(cursor.getColumnIndex(key_artist_id));
				o_Song.genreid = cursor.getInt(cursor.getColumnIndex(key_genre_id));
				o_Song.price = cursor.getInt(cursor.getColumnIndex(key_price));
				o_Song.songtitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
				o_Song.songData = cursor.getString(cursor.getColumnIndex(key_songdata));
				o_Song.songWithoutVioce = cursor.getString(cursor.getColumnIndex(key_songwithoutvoice));
				o_Song.xmlData = cursor.getString(cursor.getColumnIndex(key_xmldata));
				o_Song.imageData = cursor.getString(cursor.getColumnIndex(key_imagedata));
				o_Song.isPurchased = cursor.getInt(cursor.getColumnIndex(key_ispurchased)) > 0 ? true : false;
				o_Song.isFeatured = cursor.getInt(cursor.getColumnIndex(key_isfeatured));
				o_Song.ContainsExplicitLyrics = cursor.getInt(cursor.getColumnIndex(key_containexplicitlyrics));
				o_Song.iQuizCategory = cursor.getInt(cursor.getColumnIndex(key_iquizcategory));
				o_Song.atitle = cursor.getString(cursor.getColumnIndex(key_atitle));
				o_Song.downloadPath = cursor.getString(cursor.getColumnIndex(key_downloadpath));
				o_Song.isDownload = cursor.getInt(cursor.getColumnIndex(key_isdownload)) > 0 ? true : false;
				o_Song.langCode = cursor.getString(cursor.getColumnIndex(key_langcode));
				o_Song.language = cursor.getString(cursor.getColumnIndex(key_language));
				o_Song.isInCart = cursor.getInt(cursor.getColumnIndex(key_isincart)) > 0 ? true : false;
				o_Song.Is_Untranslated = cursor.getInt(cursor.getColumnIndex(key_isuntranslated));
				o_Song.giftedBy = cursor.getString(cursor.getColumnIndex(key_giftedby));				

				// Adding record/row to list
				al_ReturnSong.add(o_Song);
			} while (cursor.moveToNext());
		}

		// Closing cursor and database connection
		cursor.close();
		db.close();

		// return song list
		return al_ReturnSong;
	}
	

	// Updating user id of the cart rows of a song
	public boolean updateUserId(Integer SongId, Integer UserId) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(key_user_id, UserId);

		// updating row
		int i = db.update(TABLE_CART, values, key_song_id + "=?", new String[] { String.valueOf(SongId) });
		db.close(); // Closing database connection

		if(i > 0) {
			return true;
		} else {
			return false;
		}	
	}

	// Deleting single record
	public boolean removeCartItem(int i_Id, int userId) {

		SQLiteDatabase db = this.getWritableDatabase();
		// i_Id is matched against song_id, not _id, and all rows for that song and user are
		// removed, including duplicates from repeated addItem calls; true means at least one row
		// was deleted.
		int i = db.delete(TABLE_CART, key_song_id + "=? AND "+key_user_id + "=?", new String[] { Integer.toString(i_Id), Integer.toString(userId) });
		
		// Closing database connection
		db.close();

		if(i > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	// Deleting All records of one user
	public void removeAllItem(int userId) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		// The count of deleted rows is ignored, so an empty cart and a filled one look the same to
		// the caller.
		db.delete(TABLE_CART, key_user_id + "=?", new String[] { Integer.toString(userId) });
		db.close();
	}	
	
}
