/*
 * One timed word: start and end as strings and as longs, page and line numbers starting at 0, and
 * a selected flag.
 */
package com.brinolin.app.classes;

public class Word {
	public String text;
	public String start;
	public String end;
       
        public long lng_start;
        public long lng_end;        
	public int page_no = 0;
	public int line_no = 0;
	public boolean selected = false;
	
}
