package com.jalrorel.sdk.amazon;

import com.jalrorel.sdk.Utils;

/**
 * Signing and transport of the receipt check against the verify server.
 */
final class VerifyHelper {
	private VerifyHelper() {
	}

	/** @return the MD5 digest of the text, as lower-case hex */
	static String sign(final String text) {
		return Utils.MD5(text);
	}

	/** @return the server's answer, or null when the request fails */
	static byte[] fetch(final String url) {
		try {
			// Every exception is printed and turned into null, so callers see no cause.
			return Utils.httpRequest(url, "GET", null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
