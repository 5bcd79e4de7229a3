/*
 * A user's song request: ids, email, song, artist, language, comments, a JSON detail string and a
 * count.
 */
package com.brinolin.app.classes;

public class SongRequest {
	public int id;
	public int userId;
	public String Email;
	public String songName;
	public String artistName;
        public String language;
	public String comments; 
        public String JSONdetail;
        public int count ;
	
}
