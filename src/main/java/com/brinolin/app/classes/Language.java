/*
 * Language id, code, title and status; toString returns the title, empty by default, so widgets
 * that call it show the name.
 */
package com.brinolin.app.classes;

public class Language {
	
	public int id;
	public String code = "";
	public String title = "";
	public int status;
        @Override
    public String toString()
    {
        return title;
    }

}
