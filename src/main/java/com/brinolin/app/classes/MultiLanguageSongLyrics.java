/*
 * A song's lyrics in one language: ids, language code and title, and the text.
 */
package com.brinolin.app.classes;

public class MultiLanguageSongLyrics {
	public int id;
	public int songid;
	public String lang;
	public String langTitle;
	public String unicodeText;
}
