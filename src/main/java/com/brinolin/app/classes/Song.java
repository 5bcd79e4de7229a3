/*
 * Catalog song with artist, genre, quiz and lyric flag fields, content data strings, a float price
 * and language, plus download, purchase and cart state, with isInCart false by default and
 * giftedBy as a string.
 */
package com.brinolin.app.classes;

public class Song {

	public int id;
	public String songtitle;
	public int artistid;
	public String atitle;
	public int genreid;
	public int isFeatured;
	public int ContainsExplicitLyrics;
        public int iQuizCategory;
        public int Is_Untranslated;
	public String songData;
	public String imageData;
	public String xmlData;
	public String songWithoutVioce;
	public float price;
	public String language;
        public String langCode;
	public boolean isDownload;
	public String downloadPath;
	public boolean isPurchased;	
	public boolean isInCart = false;       
        public String giftedBy ;
}
