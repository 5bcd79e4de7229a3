/*
 * Persists Recording objects in one SQLite table. addData inserts a row, getAllData and
 * getRecordingByUser read rows back newest recordingId first, updateRecord rewrites the row and
 * deleteByID removes it. Recording.id is stored in the recordingId column, and that column is the
 * key used for ordering, updating and deleting. Each method opens and closes the database itself.
 */
package com.brinolin.app.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinolin.app.classes.Recording;

import java.util.ArrayList;

public class RecordingHandler extends AllTable {


    public RecordingHandler(Context context) {
        super(context);
    }


    public static final String TABLE_RECORDING = "Recording";
    public static final String key_id = "id";
    public static final String key_songid = "songId";
    public static final String key_songtitle = "songTitle";
    public static final String key_songartist = "songArtist";
    public static final String key_isvideo = "isVideo";
    public static final String key_createddate = "createdDate";
    public static final String key_filename = "fileName";
    public static final String key_userid = "userId";
    public static final String key_filepath = "filePath";
    /**
     * Receives Recording.id on insert and update; every lookup and sort in this class goes through
     * this column.
     */
    public static final String key_recordingid = "recordingId";


    // Add Recording
    public void addData(Recording recording) {
        // The result of insert is not checked, so a failed insert is not reported to the caller.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_recordingid, recording.id);
        values.put(key_songid, recording.songId);
        values.put(key_songtitle, recording.songTitle);
        values.put(key_songartist, recording.songArtist);
        // Stored as given and read back with getInt, with no boolean conversion.
        values.put(key_isvideo, recording.isVideo);
        // Kept as text; results are sorted by recordingId, not by this date.
        values.put(key_createddate, recording.createdDate);
        values.put(key_filename, recording.fileName);
        values.put(key_userid, recording.userId);
        values.put(key_filepath, recording.filePath);

        db.insert(TABLE_RECORDING, null, values);
        db.close();

    }

    // Get All Data
    public ArrayList<Recording> getAllData() {
        ArrayList<Recording> DataList = new ArrayList<Recording>();
        // Descending order puts the highest id first; recordingIds 3, 5 and 9 come back as 9, 5,
        // 3.
        String selectQuery = "SELECT  * FROM " + TABLE_RECORDING +
                " ORDER BY recordingId DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table skips the loop and yields an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                Recording recording = new Recording();
                recording.id = cursor.getInt(cursor.getColumnIndex(key_recordingid));
                recording.songId = cursor.getInt(cursor.getColumnIndex(key_songid));
                recording.songTitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
                recording.songArtist = cursor.getString(cursor.getColumnIndex(key_songartist));
                recording.isVideo = cursor.getInt(cursor.getColumnIndex(key_isvideo));
                recording.createdDate = cursor.getString(cursor.getColumnIndex(key_createddate));
                recording.fileName = cursor.getString(cursor.getColumnIndex(key_filename));
                recording.userId = cursor.getInt(cursor.getColumnIndex(key_userid));
                recording.filePath = cursor.getString(cursor.getColumnIndex(key_filepath));
                DataList.add(recording);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return DataList;
    }


    /**
     * Same mapping and ordering as getAllData, limited to one owner; userId 4 gives "... WHERE
     * userId=4 ORDER BY recordingId DESC".
     */
    public ArrayList<Recording> getRecordingByUser(int userId) {
        ArrayList<Recording> DataList = new ArrayList<Recording>();
        String selectQuery = "SELECT  * FROM " + TABLE_RECORDING +
                " WHERE " + key_userid + "=" + userId +
                " ORDER BY recordingId DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Recording recording = new Recording();
                recording.id = cursor.getInt(cursor.getColumnIndex(key_recordingid));
                recording.songId = cursor.getInt(cursor.getColumnIndex(key_songid));
                recording.songTitle = cursor.getString(cursor.getColumnIndex(key_songtitle));
                recording.songArtist = cursor.getString(cursor.getColumnIndex(key_songartist));
                recording.isVideo = cursor.getInt(cursor.getColumnIndex(key_isvideo));
                recording.createdDate = cursor.getString(cursor.getColumnIndex(key_createddate));
                recording.fileName = cursor.getString(cursor.getColumnIndex(key_filename));
                recording.userId = cursor.getInt(cursor.getColumnIndex(key_userid));
                recording.filePath = cursor.getString(cursor.getColumnIndex(key_filepath));
                DataList.add(recording);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return DataList;
    }


    /*
      * Updating single recording
 */
    public void updateRecord(Recording recording) {
        // Every column is overwritten from the object, including recordingId with the same value
        // it is matched on.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_recordingid, recording.id);
        values.put(key_songid, recording.songId);
        values.put(key_songtitle, recording.songTitle);
        values.put(key_songartist, recording.songArtist);
        values.put(key_isvideo, recording.isVideo);
        values.put(key_createddate, recording.createdDate);
        values.put(key_filename, recording.fileName);
        values.put(key_userid, recording.userId);
        values.put(key_filepath, recording.filePath);

        // updating row
        db.update(TABLE_RECORDING, values, "recordingId=?", new String[]{Integer
                .toString(recording.id)});
        db.close();
    }

    // Deleting single recording
    public void deleteByID(int ID) {

        // Removes every row whose recordingId equals ID; an unknown id deletes nothing and raises
        // no error.
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete data
        db.delete(TABLE_RECORDING, "recordingId=?", new String[]{Integer
                .toString(ID)});
        db.close();
    }
}
