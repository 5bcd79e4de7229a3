package com.brinolin.app.utils;

import java.util.ArrayList;

/**
 * Checks the fields of a form. validate() is true when some field is invalid; getErrorMessage()
 * then gives the messages of those fields, one a line.
 */
public class FormValidate {

	@SuppressWarnings("rawtypes")
	private ArrayList<ElementToValidate> elements;
	private String errorMessage = "";

	@SuppressWarnings("rawtypes")
	public FormValidate(ArrayList<ElementToValidate> elements) {
		this.elements = elements;
	}

	@SuppressWarnings("rawtypes")
	public boolean validate() {
		boolean invalid = false;
		StringBuilder sb = new StringBuilder();
		for (ElementToValidate elem : elements) {
			if (!elem.isValid()) {
				if (invalid)
					sb.append("\n");
				sb.append(elem.getErrorMessage());
				invalid = true;
			}
		}
		errorMessage = sb.toString();
		return invalid;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
