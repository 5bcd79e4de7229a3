/*
 * Holds one parsed server reply: an error flag, a payload object and the raw response text.
 */
package com.brinolin.app.parser;

public class ParsedResponse {
	public Boolean error;
	public Object o;
	public String response;
}
