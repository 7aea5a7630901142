package com.jalrorel.sdk;

/**
 * Receives the result of an asynchronous operation, such as a dialog or a request.
 */
public interface OnResultListener {
	/**
	 * Utils.notifyListener calls this on a new thread of its own.
	 */
	void onResult(Object result);
}
