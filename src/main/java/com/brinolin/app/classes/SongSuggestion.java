/*
 * Suggested song with its id, title, artist name and added date.
 */
package com.brinolin.app.classes;

public class SongSuggestion {
      public int id;
      public String song_title;
      public String artist_name;
      public String dAddedDate;
}
