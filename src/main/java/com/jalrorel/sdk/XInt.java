/*
 * Stores an int as its bit-reversed value XORed with a fixed key, so the field never holds the
 * plain number; get undoes both steps. The arithmetic helpers read through get, compute, and store
 * back through set, returning the new plain value. equals, hashCode, arraysEquals, copyArray,
 * set(XInt), readFrom and writeTo work directly on the masked form, which gives consistent results
 * because every instance uses the same key.
 */
package com.jalrorel.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class XInt {
	private int value;
	private final int key = 0xf75af96e;
	/**
	 * When set, toString prints the masked field instead of the plain value.
	 */
	private boolean plainMode = false;// toString shows the stored value as is
	Utils.CRC32 checksum = null;

	public XInt(int value) {
		set(value);
	}

	/**
	 * Unlike the constructor, this also turns on plainMode and attaches Utils.crc32.
	 */
	static final XInt of(int value) {
		final XInt h = new XInt(value);
		h.plainMode = true;
		h.checksum = Utils.crc32;
		return h;
	}

	static final XInt copyOf(XInt holder) {
		return XInt.of(holder.get());
	}

	/**
	 * 
	 * @return true if arrays equal by values of their elements
	 */
	public static final boolean arraysEquals(XInt[] array1, XInt[] array2) {
		boolean result = false;
		if (array1 == array2) {
			result = true;
		} else if (array1 != null && array2 != null && array1.length == array2.length) {
			result = true;
			for (int i = 0; i < array1.length; ++i) {
				if (array1[i].value != array2[i].value) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * destArray must already hold non-null holders, at least as many as sourceArray.
	 */
	public static final void copyArray(XInt[] sourceArray, XInt[] destArray) {
		for (int i = 0; i < sourceArray.length; ++i) {
			destArray[i].value = sourceArray[i].value;
		}
	}

	/**
	 * Holder factory (see {@link XInt#XInt(int)})
	 */
	public static final XInt[] createArray(int count, int defaultValue) {
		XInt[] holders = new XInt[count];
		fillArray(holders, defaultValue);
		return holders;
	}

	public static final XInt[] createArray(int[] vals) {
		XInt[] res = new XInt[vals.length];
		fillArray(res, vals);
		return res;
	}

	/**
	 * Fills array with new holders of the given value
	 */
	public static final void fillArray(XInt[] array, int defaultValue) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = new XInt(defaultValue);
		}
	}

	public static final void fillArray(XInt[] array, int[] data) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = new XInt(data[i]);
		}
	}

	public int add(int value) {
		return set(get() + value);
	}

	/**
	 * Division by zero throws ArithmeticException before anything is stored; add, sub and mul wrap
	 * on overflow like plain int arithmetic.
	 */
	public int div(int value) {
		return set(get() / value);
	}

	public boolean equals(Object obj) {
		try {
			// A null or non-XInt argument throws inside the try and yields false.
			return ((XInt) obj).value == this.value;
		} catch (Throwable e) {
			return false;
		}
	}

	public int get() {
		// XORing with the key first undoes the masking step of set.
		int reversed = (value ^ key);
		int res = 0;
		for (int i = 0; i < 32; ++i) {
			// Bit i of the result is bit 31-i of the input. For example, a stored 1 becomes
			// 0x80000000 before masking, and reversing that again gives back 1.
			res |= (((reversed >>> (31 - i)) & 1) << i);
		}
		return res;
	}

	public int hashCode() {
		return value;
	}

	public int mul(int value) {
		return set(get() * value);
	}

	public final void readFrom(DataInputStream dis) throws IOException {
		// The stream carries the masked form, matching writeTo, so values survive a round trip
		// without decoding.
		value = dis.readInt();
	}

	public int rem(int value) {
		return set(get() % value);
	}

	public int set(int value) {
		// store bit-reversed value masked with the key
		final int value2 = value;
		int res = 0;
		for (int i = 0; i < 32; ++i) {
			res |= (((value2 >>> (31 - i)) & 1) << i);
		}
		this.value = (res ^ key);
		return value;
	}

	public void set(XInt holder) {
		value = holder.value;
	}

	public int sub(int value) {
		return set(get() - value);
	}

	public String toString() {
		if (plainMode) {
			return "" + value;
		}
		return "" + get();
	}

	public final void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(value);
	}

}
