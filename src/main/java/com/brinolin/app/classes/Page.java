/*
 * A page's text with its words in a LinkedHashMap, which keeps insertion order, and a page number
 * starting at 0.
 */
package com.brinolin.app.classes;

import java.util.LinkedHashMap;

public class Page {
	
	public LinkedHashMap<Long,Word> hmWord = new LinkedHashMap<Long,Word>();
	public int page_no = 0 ;
	public String lines;
}
