package com.jalrorel.sdk;

/**
 * Error condition from YourCraft service and server
 */
public class YourCraftException extends Exception {

	private String message = null;
	private int error = 0;

	/**
	 * 
	 * @param error
	 *            error code, must not be 0
	 */
	public YourCraftException(int error) {
		super("" + error);
		this.error = error;
		if (this.error == 0) {
			throw new IllegalArgumentException("");
		}
		message = YourCraftProfile.getErrorMessage(error);
		if (message == null || message.length() < 1) {
			message = "" + this.error;
		}
	}

	/**
	 * Get error code.
	 */
	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public boolean isNotPermitted() {
		return error == YourCraftProfile.ERROR_NOT_PERMITTED;
	}

	public boolean isUserCanceled() {
		return error == YourCraftProfile.ERROR_USER_CANCELED;
	}

	public String toString() {
		return getMessage();
	}

}
