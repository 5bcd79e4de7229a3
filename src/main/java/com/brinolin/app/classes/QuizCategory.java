/*
 * Quiz category with a name, a numeric id and an int enabled value.
 */
package com.brinolin.app.classes;

public class QuizCategory {
	public String iCategoryName;
	public int iCategoryId;
	public int iCategoryEnabled;
	
}
