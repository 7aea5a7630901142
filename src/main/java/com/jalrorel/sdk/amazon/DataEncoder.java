package com.jalrorel.sdk.amazon;

import com.jalrorel.sdk.Utils;

/**
 * Encodes the receipt data sent to the verify server.
 */
final class DataEncoder {
	private DataEncoder() {
	}

	/** @return the data as Base64 text */
	static String encode(final byte[] data) {
		// Base64 output is plain ASCII, so decoding it with the platform's default charset keeps
		// it unchanged.
		return new String(Utils.Base64Coder.encode(data));
	}
}
