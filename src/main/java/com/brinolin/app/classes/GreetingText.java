/*
 * Greeting text with its id and language fields; toString returns vText, empty by default, so
 * widgets that call toString show the text.
 */
package com.brinolin.app.classes;

public class GreetingText {
	
	public int iId;
	
	public String vText = "";
	public String language = "";
	public int iLangId;
	public String code;

        @Override
    public String toString()
    {
        return vText;
    }
}
