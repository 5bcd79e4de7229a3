/*
 * One styled word with line and index positions; text, color and size start empty and both flags
 * start false.
 */
package com.brinolin.app.classes;

public class HtmlWord {
	public String text = "";
	public int line;
	public int index;
	public String color = "";
	public String size = "";
	public boolean isBold = false;
	public boolean isHtml = false;
	
}
