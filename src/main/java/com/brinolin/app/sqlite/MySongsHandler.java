/*
 * Stores a per-user list of Song objects in one SQLite table and reads them back, using the
 * database supplied by the superclass. addSongs writes one row per song tagged with the given user
 * id, and getSongs and getSongsByTitle turn that user's rows back into Song objects in two
 * different orders. The two getSongById overloads return a single song, with or without a user
 * filter. The other-language lyrics column is written empty on insert, set later by
 * updateOtherLanguageLyrics and read only through getOtherLanguageLyrics. Each method opens the
 * database, does its work and closes it before returning, so no connection is held between calls.
 */
package com.brinolin.app.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brinolin.app.classes.Song;

import java.util.ArrayList;

public class MySongsHandler extends AllTable {


    /**
     * Only hands the context to the superclass, which is where getWritableDatabase comes from.
     */
    public MySongsHandler(Context context) {
        super(context);
    }



    /**
     * The column-name constants below are used both when rows are written and when they are read,
     * so renaming one changes both sides at once.
     */
    public static final String TABLE_MY_SONGS = "table_my_songs";
    /**
     * addSongs never puts this column, so its value comes from the table itself; getSongs uses it
     * only for ordering.
     */
    public static final String key_id = "_id";
    /**
     * Holds the song's own id, which is not unique per row: the same song can be stored once for
     * each user, so lookups may also filter by user_id.
     */
    public static final String key_song_id = "song_id";
    /**
     * Owner of the row; every read except the single-argument getSongById and
     * getOtherLanguageLyrics filters on it.
     */
    public static final String key_user_id = "user_id";
    public static final String key_artist_id = "song_artist_id";
    public static final String key_genre_id = "song_genre_id";
    public static final String key_price = "song_price";
    public static final String key_songtitle = "song_songtitle";
    public static final String key_songdata = "song_songdata";
    public static final String key_songwithoutvoice = "song_songwithoutvoice";
    public static final String key_xmldata = "song_xmldata";
    /**
     * No Song getter copies this column; it is reachable only through getOtherLanguageLyrics and
     * updateOtherLanguageLyrics.
     */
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


    // Add to Table
    public void addSongs(ArrayList<Song> songsList, int id) {
        // One connection serves the whole loop. No transaction is begun, so each insert stands on
        // its own and rows written before a failed one stay in the table.
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty list inserts nothing and just opens and closes the database.
        for (Song s : songsList) {
            ContentValues values = new ContentValues();
            values.put(key_song_id, s.id);
            // The owner comes from the id parameter, not from any field of the song, so the caller
            // decides which user the whole batch belongs to.
            values.put(key_user_id, id);
            values.put(key_artist_id, s.artistid);
            values.put(key_genre_id, s.genreid);
            values.put(key_price, s.price);
            values.put(key_songtitle, s.songtitle);
            values.put(key_songdata, s.songData);
            values.put(key_songwithoutvoice, s.songWithoutVioce);
            values.put(key_xmldata, s.xmlData);
            values.put(key_otherxmldata, ""); // empty default value for other xml data
            values.put(key_imagedata, s.imageData);
            // Booleans are stored as 1 or 0, and the getters read them back with "> 0"; for
            // example, true is written as 1 and 1 > 0 reads back as true.
            values.put(key_ispurchased, s.isPurchased ? 1 : 0);
            // isFeatured, ContainsExplicitLyrics, iQuizCategory and Is_Untranslated are put as
            // they are and read back with getInt, with no 1/0 conversion.
            values.put(key_isfeatured, s.isFeatured);
            values.put(key_containexplicitlyrics, s.ContainsExplicitLyrics);
            values.put(key_iquizcategory, s.iQuizCategory);
            values.put(key_atitle, s.atitle);
            values.put(key_downloadpath, s.downloadPath);
            values.put(key_isdownload, s.isDownload ? 1 : 0);
            values.put(key_langcode, s.langCode);
            values.put(key_language, s.language);
            values.put(key_isincart, s.isInCart ? 1 : 0);
            values.put(key_isuntranslated, s.Is_Untranslated);
            values.put(key_giftedby, s.giftedBy);

            //Insert into Database
            long inserted = db.insert(TABLE_MY_SONGS, null, values);
            Log.e(TABLE_MY_SONGS, "inserted song:\t" + s.id + " as " + inserted);
        }
        db.close();
    }

    // Get All Data
    public ArrayList<Song> getSongs(int userId) {
        // Stays empty when the user has no rows, so the method never returns null.
        ArrayList<Song> songList = new ArrayList<Song>();
        // The user id is joined into the SQL text; for userId 7 the query reads "SELECT  * FROM
        // table_my_songs WHERE user_id=7 ORDER BY _id".
        String selectQuery = "SELECT  * FROM " +
                TABLE_MY_SONGS +
                " WHERE " + key_user_id + "=" + userId +
                " ORDER BY " + key_id;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Song song = new Song();
                // Columns are looked up by name on every row, so the column order in the table
                // does not matter here. A field added to Song has to be added to this mapping and
                // to the three copies below it.
                song.id = cursor.getInt(cursor.getColumnIndex(key_song_id));
                song.artistid = cursor.getInt(cursor.getColumnIndex(key_artist_id));
                song.genreid = cursor.getInt(cursor.getColumnIndex(key_genre_id));
                song.price = cursor.getInt(cursor.getColumnIndex(key_price));
                song.songtitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
                song.songData = cursor.getString(cursor.getColumnIndex(key_songdata));
                song.songWithoutVioce = cursor.getString(cursor.getColumnIndex(key_songwithoutvoice));
                song.xmlData = cursor.getString(cursor.getColumnIndex(key_xmldata));
                song.imageData = cursor.getString(cursor.getColumnIndex(key_imagedata));
                song.isPurchased = cursor.getInt(cursor.getColumnIndex(key_ispurchased)) > 0;
                song.isFeatured = cursor.getInt(cursor.getColumnIndex(key_isfeatured));
                song.ContainsExplicitLyrics = cursor.getInt(cursor.getColumnIndex(key_containexplicitlyrics));
                song.iQuizCategory = cursor.getInt(cursor.getColumnIndex(key_iquizcategory));
                song.atitle = cursor.getString(cursor.getColumnIndex(key_atitle));
                song.downloadPath = cursor.getString(cursor.getColumnIndex(key_downloadpath));
                song.isDownload = cursor.getInt(cursor.getColumnIndex(key_isdownload)) > 0;
                song.langCode = cursor.getString(cursor.getColumnIndex(key_langcode));
                song.language = cursor.getString(cursor.getColumnIndex(key_language));
                song.isInCart = cursor.getInt(cursor.getColumnIndex(key_isincart)) > 0;
                song.Is_Untranslated = cursor.getInt(cursor.getColumnIndex(key_isuntranslated));
                song.giftedBy = cursor.getString(cursor.getColumnIndex(key_giftedby));

                songList.add(song);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return songList;
    }

    // Get All Data, ordered by song title
    public ArrayList<Song> getSongsByTitle(int userId) {
        // Same mapping as getSongs; only the ORDER BY differs, sorting by song title instead of
        // _id.
        ArrayList<Song> songList = new ArrayList<Song>();
        String selectQuery = "SELECT  * FROM " +
                TABLE_MY_SONGS +
                " WHERE " + key_user_id + "=" + userId +
                " ORDER BY " + key_songtitle;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Song song = new Song();
                song.id = cursor.getInt(cursor.getColumnIndex(key_song_id));
                song.artistid = cursor.getInt(cursor.getColumnIndex(key_artist_id));
                song.genreid = cursor.getInt(cursor.getColumnIndex(key_genre_id));
                song.price = cursor.getInt(cursor.getColumnIndex(key_price));
                song.songtitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
                song.songData = cursor.getString(cursor.getColumnIndex(key_songdata));
                song.songWithoutVioce = cursor.getString(cursor.getColumnIndex(key_songwithoutvoice));
                song.xmlData = cursor.getString(cursor.getColumnIndex(key_xmldata));
                song.imageData = cursor.getString(cursor.getColumnIndex(key_imagedata));
                song.isPurchased = cursor.getInt(cursor.getColumnIndex(key_ispurchased)) > 0;
                song.isFeatured = cursor.getInt(cursor.getColumnIndex(key_isfeatured));
                song.ContainsExplicitLyrics = cursor.getInt(cursor.getColumnIndex(key_containexplicitlyrics));
                song.iQuizCategory = cursor.getInt(cursor.getColumnIndex(key_iquizcategory));
                song.atitle = cursor.getString(cursor.getColumnIndex(key_atitle));
                song.downloadPath = cursor.getString(cursor.getColumnIndex(key_downloadpath));
                song.isDownload = cursor.getInt(cursor.getColumnIndex(key_isdownload)) > 0;
                song.langCode = cursor.getString(cursor.getColumnIndex(key_langcode));
                song.language = cursor.getString(cursor.getColumnIndex(key_language));
                song.isInCart = cursor.getInt(cursor.getColumnIndex(key_isincart)) > 0;
                song.Is_Untranslated = cursor.getInt(cursor.getColumnIndex(key_isuntranslated));
                song.giftedBy = cursor.getString(cursor.getColumnIndex(key_giftedby));

                songList.add(song);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return songList;
    }

    /**
     * Matches on both the song id and the owner. It returns null when no row matches, so callers
     * have to check before using the result.
     */
    public Song getSongById(Integer ID, int userId) {
        Song song = null;
        // A null ID is joined in as the text null, and "song_id=null" matches no row in SQLite, so
        // the method then returns null.
        String selectQuery = "SELECT  * FROM " + TABLE_MY_SONGS +
                " WHERE " + key_song_id + "=" + ID +
                " AND " + key_user_id + "=" + userId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows; the last match is returned
        if (cursor.moveToFirst()) {
            do {

                // A new Song is built for each matching row, so an earlier match is replaced
                // rather than merged.
                song = new Song();
                song.id = cursor.getInt(cursor.getColumnIndex(key_song_id));
                song.artistid = cursor.getInt(cursor.getColumnIndex(key_artist_id));
                song.genreid = cursor.getInt(cursor.getColumnIndex(key_genre_id));
                song.price = cursor.getInt(cursor.getColumnIndex(key_price));
                song.songtitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
                song.songData = cursor.getString(cursor.getColumnIndex(key_songdata));
                song.songWithoutVioce = cursor.getString(cursor.getColumnIndex(key_songwithoutvoice));
                song.xmlData = cursor.getString(cursor.getColumnIndex(key_xmldata));
                song.imageData = cursor.getString(cursor.getColumnIndex(key_imagedata));
                song.isPurchased = cursor.getInt(cursor.getColumnIndex(key_ispurchased)) > 0;
                song.isFeatured = cursor.getInt(cursor.getColumnIndex(key_isfeatured));
                song.ContainsExplicitLyrics = cursor.getInt(cursor.getColumnIndex(key_containexplicitlyrics));
                song.iQuizCategory = cursor.getInt(cursor.getColumnIndex(key_iquizcategory));
                song.atitle = cursor.getString(cursor.getColumnIndex(key_atitle));
                song.downloadPath = cursor.getString(cursor.getColumnIndex(key_downloadpath));
                song.isDownload = cursor.getInt(cursor.getColumnIndex(key_isdownload)) > 0;
                song.langCode = cursor.getString(cursor.getColumnIndex(key_langcode));
                song.language = cursor.getString(cursor.getColumnIndex(key_language));
                song.isInCart = cursor.getInt(cursor.getColumnIndex(key_isincart)) > 0;
                song.Is_Untranslated = cursor.getInt(cursor.getColumnIndex(key_isuntranslated));
                song.giftedBy = cursor.getString(cursor.getColumnIndex(key_giftedby));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return song
        return song;
    }

    // Get Data By ID
    public Song getSongById(Integer ID) {
        // Unlike the overload above, this one ignores the user. When the same song is stored for
        // several users, the query has no ORDER BY, so which of their rows ends up as the last
        // match is not fixed.
        Song song = null;
        String selectQuery = "SELECT  * FROM " + TABLE_MY_SONGS +
                " WHERE " + key_song_id + "=" + ID;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows; the last match is returned
        if (cursor.moveToFirst()) {
            do {

                song = new Song();
                song.id = cursor.getInt(cursor.getColumnIndex(key_song_id));
                song.artistid = cursor.getInt(cursor.getColumnIndex(key_artist_id));
                song.genreid = cursor.getInt(cursor.getColumnIndex(key_genre_id));
                song.price = cursor.getInt(cursor.getColumnIndex(key_price));
                song.songtitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
                song.songData = cursor.getString(cursor.getColumnIndex(key_songdata));
                song.songWithoutVioce = cursor.getString(cursor.getColumnIndex(key_songwithoutvoice));
                song.xmlData = cursor.getString(cursor.getColumnIndex(key_xmldata));
                song.imageData = cursor.getString(cursor.getColumnIndex(key_imagedata));
                song.isPurchased = cursor.getInt(cursor.getColumnIndex(key_ispurchased)) > 0;
                song.isFeatured = cursor.getInt(cursor.getColumnIndex(key_isfeatured));
                song.ContainsExplicitLyrics = cursor.getInt(cursor.getColumnIndex(key_containexplicitlyrics));
                song.iQuizCategory = cursor.getInt(cursor.getColumnIndex(key_iquizcategory));
                song.atitle = cursor.getString(cursor.getColumnIndex(key_atitle));
                song.downloadPath = cursor.getString(cursor.getColumnIndex(key_downloadpath));
                song.isDownload = cursor.getInt(cursor.getColumnIndex(key_isdownload)) > 0;
                song.langCode = cursor.getString(cursor.getColumnIndex(key_langcode));
                song.language = cursor.getString(cursor.getColumnIndex(key_language));
                song.isInCart = cursor.getInt(cursor.getColumnIndex(key_isincart)) > 0;
                song.Is_Untranslated = cursor.getInt(cursor.getColumnIndex(key_isuntranslated));
                song.giftedBy = cursor.getString(cursor.getColumnIndex(key_giftedby));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return song
        return song;
    }


    /*
     * get other language lyrics on the basis of songId
     */
    public String getOtherLanguageLyrics(Integer ID) {
        // Returned unchanged when no row has this song id.
        String otherxmldata = "";
        String selectQuery = "SELECT  * FROM " + TABLE_MY_SONGS +
                " WHERE " + key_song_id + "=" + ID;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows; the last match is returned
        if (cursor.moveToFirst()) {
            do {
                // Reads only the other-language column, since the rest of the row is not needed.
                otherxmldata = cursor.getString(cursor.getColumnIndex(key_otherxmldata));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return otherxmldata;
    }


    /*
     * Updating other language lyrics using songId
     */
    public boolean updateOtherLanguageLyrics(Integer ID, String otherxmldata) {
        // Changes every row with this song id, whatever user owns it, unlike the per-user reads
        // above.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(key_otherxmldata, otherxmldata);

        // update row
        int value = db.update(TABLE_MY_SONGS, values, key_song_id + "=?", new String[]{String.valueOf(ID)});
        db.close();
        // True when at least one row changed; false when no row has this song id, in which case
        // nothing is inserted.
        return value > 0;
    }

    // Deleting all songs
    public void deleteSongs() {

        // Passing a null where-clause to delete removes every row for every user, not only the
        // current one's.
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete data
        db.delete(TABLE_MY_SONGS, null, null);
        db.close();
    }
}
