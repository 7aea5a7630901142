package com.jalrorel.sdk;

class EmptyHolder {
	/** Where the held byte arrays come from: the holder itself. */
	final EmptyHolder source = this;

	/** @return the held byte arrays: none */
	final byte[][] getByteArrays() {
		return new byte[][] {};
	}
}
