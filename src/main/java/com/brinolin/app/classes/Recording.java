/*
 * Saved recording with file name, path, date, user and song details; isStoredToDB starts false and
 * isVideo is an int value.
 */
package com.brinolin.app.classes;

public class Recording {

    public int id;
    public String fileName;
    public String filePath;
    public String createdDate;
    public int userId;
    public int songId;
    public String songTitle;
    public String songArtist;
    public boolean isStoredToDB = false;
    public int isVideo;
}
