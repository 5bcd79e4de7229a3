/*
 * One high score with user and song ids; the score and its date time are strings, kept with song
 * title, language code, title and user name.
 */
package com.brinolin.app.classes;

public class HighScore {
	
	public int iHighScoreId;
	public String iScore;
	public int iUserId;	
	public int iSongId;	
	public String iDateTime;
        public String songtitle;
        public String lang_code;
        public String title;
        public String user_name;

}
