/*
 * Creates and rebuilds the SQLite database "sing_to_learn", at schema version 2, with four tables:
 * Recording, SLTest, table_my_songs and table_cart. The framework calls onCreate when the file is
 * first created and onUpgrade when the stored version is older than DATABASE_VERSION. DeleteAll
 * does the same drop-and-recreate whenever a caller asks for it. CartHandler extends this helper,
 * so it opens the same file and relies on the table and column names written here.
 */
package com.brinolin.app.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AllTable extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sing_to_learn";

	public AllTable(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Only id is constrained, as the primary key; every other column accepts nulls and
		// repeated values.
		String CREATE_RECORDING_TABLE = "CREATE TABLE Recording(id INTEGER PRIMARY KEY,"
				+ "recordingId INTEGER,"
				+ "songId INTEGER,"
				+ "songTitle TEXT,"
				+ "songArtist TEXT,"
				+ "isVideo INTEGER,"
				+ "createdDate TEXT,"
				+ "fileName TEXT,"
				+ "userId INTEGER,"
				+ "filePath TEXT)";

		db.execSQL(CREATE_RECORDING_TABLE);

		String CREATE_S2LTEST_TABLE = "CREATE TABLE SLTest("
				+ "id INTEGER PRIMARY KEY,"
				+ "user_id INTEGER," 
				+ "song_id INTEGER,"
				+ "artist_id INTEGER," 
				+ "genre_id INTEGER," 
				+ "quiz_category INTEGER,"
				+ "song_name TEXT," 
				+ "price TEXT," 
				+ "artist_name TEXT," 
				+ "language TEXT," 
				+ "lang_code TEXT," 
				+ "score TEXT," 
				+ "created_date TEXT," 
				+ "song_data TEXT," 
				+ "song_without_vioce TEXT,"
				+ "xml_data TEXT," 
				+ "image_data TEXT," 
				+ "is_submit INTEGER," 
				+ "is_purchased INTEGER"
				+ ")";

		db.execSQL(CREATE_S2LTEST_TABLE);
		
		// table_my_songs and table_cart share an identical column list, and CartHandler's column
		// constants must keep matching these names.
		String CREATE_MYSONGS_TABLE = "CREATE TABLE table_my_songs("
				+ "_id INTEGER PRIMARY KEY," 
				+ "song_id INTEGER," 
				+ "user_id INTEGER," 
				+ "song_artist_id INTEGER," 
				+ "song_genre_id INTEGER," 
				+ "song_price INTEGER," 
				+ "song_songtitle TEXT," 
				+ "song_songdata TEXT," 
				+ "song_songwithoutvoice TEXT," 
				+ "song_xmldata TEXT," 
				+ "song_otherxmldata TEXT," 
				+ "song_imagedata TEXT," 
				+ "song_ispurchased INTEGER,"  
				+ "song_isfeatured INTEGER,"  
				+ "song_containexplicitlyrics INTEGER," 
				+ "song_iquizcategory INTEGER," 
				+ "song_atitle TEXT," 
				+ "song_downloadpath TEXT," 
				+ "song_isdownload INTEGER," 
				+ "song_langcode TEXT," 
				+ "song_language TEXT,"
				+ "song_giftedby TEXT,"
				+ "song_isuntranslated INTEGER,"
				+ "song_isincart INTEGER)";

		db.execSQL(CREATE_MYSONGS_TABLE);
		
		String CREATE_CART_TABLE = "CREATE TABLE table_cart("
				+ "_id INTEGER PRIMARY KEY," 
				+ "song_id INTEGER," 
				+ "user_id INTEGER," 
				+ "song_artist_id INTEGER," 
				+ "song_genre_id INTEGER," 
				+ "song_price INTEGER," 
				+ "song_songtitle TEXT," 
				+ "song_songdata TEXT," 
				+ "song_songwithoutvoice TEXT," 
				+ "song_xmldata TEXT," 
				+ "song_otherxmldata TEXT," 
				+ "song_imagedata TEXT," 
				+ "song_ispurchased INTEGER,"  
				+ "song_isfeatured INTEGER,"  
				+ "song_containexplicitlyrics INTEGER," 
				+ "song_iquizcategory INTEGER," 
				+ "song_atitle TEXT," 
				+ "song_downloadpath TEXT," 
				+ "song_isdownload INTEGER," 
				+ "song_langcode TEXT," 
				+ "song_language TEXT,"
				+ "song_giftedby TEXT,"
				+ "song_isuntranslated INTEGER,"
				+ "song_isincart INTEGER)";

		db.execSQL(CREATE_CART_TABLE);

	}

	/**
	 * Runs when DATABASE_VERSION exceeds the version stored on the device, for example 1 to 2; all
	 * rows in the four tables are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older tables, then create them again
		
		try {
			// The drops share one try block, so an exception on one skips the rest; the exception
			// is only printed, and onCreate still runs.
			String  sDrop_Table = "DROP TABLE Recording";
			db.execSQL(sDrop_Table);
			
			sDrop_Table = "DROP TABLE SLTest";
			db.execSQL(sDrop_Table);
			
			sDrop_Table = "DROP TABLE table_my_songs";
			db.execSQL(sDrop_Table);
			
			sDrop_Table = "DROP TABLE table_cart";
			db.execSQL(sDrop_Table);		
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		onCreate(db);
	}
	
	// Drops all tables and creates them again
	public void DeleteAll() {
		
		// Opening the writable database first lets the framework run onCreate or onUpgrade if
		// either is due; this connection is left open.
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			String  sDrop_Table = "DROP TABLE Recording";
			db.execSQL(sDrop_Table);
			
			sDrop_Table = "DROP TABLE SLTest";
			db.execSQL(sDrop_Table);
			
			sDrop_Table = "DROP TABLE table_my_songs";
			db.execSQL(sDrop_Table);
			
			sDrop_Table = "DROP TABLE table_cart";
			db.execSQL(sDrop_Table);		
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		 
		// Rebuilds the four tables empty, so every stored row is gone after this call.
		onCreate(db);
		
	}

	/**
	 * Raising this value makes existing installs run onUpgrade, which wipes all four tables.
	 */
	private static final int DATABASE_VERSION = 2;

}
