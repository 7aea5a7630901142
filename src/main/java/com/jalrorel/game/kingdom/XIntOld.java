/*
 * Holds an int in an encoded form that is bit-reversed and then XOR-masked; get() and set()
 * convert in each direction. Arithmetic helpers decode, compute and re-encode. read and write
 * stream the encoded form as is, so saved data stays encoded.
 */
package com.jalrorel.game.kingdom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class XIntOld {

	private int data;

	private final int XOR = 0xf85af96f;

	public XIntOld(int init) {
		set(init);
	}

	public final void read(DataInputStream dis) throws IOException {
		data = dis.readInt();
	}

	public final void write(DataOutputStream dos) throws IOException {
		dos.writeInt(data);
	}

	// Stored value is bit-reversed and XOR-masked
	public int get() {
		int rev = data ^ XOR;
		int ret_val = 0;
		for (int i = 0; i < 32; i++) {
			// Because of 1L, each term is computed as a long and then narrowed back to int by the
			// compound assignment. The loop moves bit 31-i of the input to bit i.
			ret_val |= ((rev >>> (31 - i)) & (1L)) << i;
		}
		return ret_val;
	}

	public int set(int val) {
		int rev = 0;
		for (int i = 0; i < 32; i++) {
			// For example, val = 1 reverses to 0x80000000, and that value is then masked with XOR.
			rev |= ((val >>> (31 - i)) & (1L)) << i;
		}
		data = XOR ^ rev;

		return val;
	}

	public void set(XIntOld val) {
		data = val.data;
	}

	public int add(int val) {
		return set(get() + val);
	}

	public int sub(int val) {
		return set(get() - val);
	}

	public int mul(int val) {
		return set(get() * val);
	}

	public int div(int val) {
		// A zero divisor throws ArithmeticException before anything is stored.
		return set(get() / val);
	}

	public int rem(int val) {
		return set(get() % val);
	}

	@Override
	public String toString() {
		return ("" + get());
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		try {
			// This compares encoded values, which matches comparing decoded ones because the
			// encoding is one-to-one. A null or a different type yields false.
			ret = ((XIntOld) obj).data == data;
		} catch (Throwable e) {
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return data;
	}

	@Override
	protected Object clone() {
		return new XIntOld(get());
	}

	public static final XIntOld[] createArray(int size, int init) {
		XIntOld[] ret_val = new XIntOld[size];
		fillArray(ret_val, init);
		return ret_val;
	}

	public static final XIntOld[] createArray(int[] src) {
		XIntOld[] ret_val = new XIntOld[src.length];
		fillArray(ret_val, src);
		return ret_val;
	}

	public static final void fillArray(XIntOld[] arr, int init) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = new XIntOld(init);
		}
	}
	
	public static final void fillArray(XIntOld[] arr, int[] src) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = new XIntOld(src[i]);
		}
	}
	
	/**
	 * dst must be at least as long as src, with every element non-null. Encoded values are copied
	 * without decoding.
	 */
	public static final void copyArray(XIntOld[] src, XIntOld[] dst) {

		for (int i = 0; i < src.length; i++) {
			dst[i].data = src[i].data;
		}
	}

	public static final boolean arraysEquals(XIntOld[] first, XIntOld[] second) {
		boolean ret_val = true;
		if (first != second) {
			if (first == null || second == null || first.length != second.length) {
				ret_val = false;
			} else {
				for (int i = 0; i < first.length; i++) {
					if (first[i].data != second[i].data) {
						ret_val = false;
						break;
					}
				}
			}
		}

		return ret_val;
	}
}
