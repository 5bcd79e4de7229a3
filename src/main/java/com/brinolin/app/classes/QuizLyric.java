/*
 * Pairs an English lyric with the user's lyric; score starts at -1 until one is set.
 */
package com.brinolin.app.classes;

public class QuizLyric {
	public String engLyric;
	public String userLyric;
	public double score = -1;
	
}
