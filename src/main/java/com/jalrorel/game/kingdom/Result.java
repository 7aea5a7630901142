/*
 * Holds a success flag together with an optional message.
 */
package com.jalrorel.game.kingdom;

public class Result {
	public boolean bResult = false;
	public String strMessage = null;

	public Result(boolean result, String message) {
		bResult = result;
		strMessage = message;
	}
}
