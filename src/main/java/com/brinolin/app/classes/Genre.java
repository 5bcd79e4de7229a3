/*
 * Genre id and title with two background flags, both false by default.
 */
package com.brinolin.app.classes;

public class Genre {
	public int id;
	public String title;	
	public boolean isYellowBg = false;
	public boolean isGreenBg = false;
}
