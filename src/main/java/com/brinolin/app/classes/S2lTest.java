/*
 * One test record for a song: song, artist, genre, user and quiz ids, content data strings, and
 * price, language, date and score as strings, plus is_submit and is_purchased int flags that start
 * at 0.
 */
package com.brinolin.app.classes;

public class S2lTest {
  
	public int id;
	public int song_id;
	public String song_name;
	public int artist_id;
	public String artist_name;
	public int genre_id;
	public int user_id;
	public int quiz_category;
	public String song_data;
	public String image_data;
	public String xml_data;
	public String song_without_vioce;
	public String price;
	public String language;
	public String lang_code;
	public String created_date;
	public String score;
        public int is_submit=0;
        public int is_purchased=0;
	
}
