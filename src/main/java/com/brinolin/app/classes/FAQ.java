/*
 * Plain holder for one FAQ entry: question, answer, numeric id and status.
 */
package com.brinolin.app.classes;

public class FAQ {
	public String tQuestion;
	public String tAnswer;	
	public int iFaqId;
	public String eStatus;
	
}
