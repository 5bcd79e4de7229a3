package com.brinolin.app.utils;

/**
 * The error of a failed server call, carried in ParsedResponse.o. Its message is the one given to
 * the constructor.
 */
public class ErrorMgmt {

	private String errorMessage;
	private boolean error = false;

	public ErrorMgmt(String defaultMsg) {
		errorMessage = defaultMsg;
	}

	/**
	 * A reply is an error when it is empty or is not a JSON array.
	 */
	public Boolean isError(String serverResult) {
		error = serverResult == null || !serverResult.trim().startsWith("[");
		return error;
	}

	public void SetForsedError(boolean forced) {
		error = forced;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
