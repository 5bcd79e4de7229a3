package com.brinolin.app.utils;

import android.widget.TextView;

/**
 * One form field to check, with the message shown when it is empty.
 */
public class ElementToValidate<T> {

	private T element;
	private Class<T> type;
	private String errorMessage;

	public ElementToValidate(T element, Class<T> type, String errorMessage) {
		this.element = element;
		this.type = type;
		this.errorMessage = errorMessage;
	}

	/**
	 * A text field is valid when it holds more than blanks. Reads the field only, so it may run
	 * off the UI thread.
	 */
	public boolean isValid() {
		if (element != null && TextView.class.isAssignableFrom(type)) {
			CharSequence text = ((TextView) element).getText();
			return text != null && text.toString().trim().length() > 0;
		}
		return false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
