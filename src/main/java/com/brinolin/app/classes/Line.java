/*
 * A line's text with its words keyed by long in insertion order, and a page number starting at 0.
 */
package com.brinolin.app.classes;

import java.util.LinkedHashMap;

public class Line {
	
	public LinkedHashMap<Long,Word> hmWord = new LinkedHashMap<Long,Word>();
	public int page_no = 0 ;
	public String line;
}
