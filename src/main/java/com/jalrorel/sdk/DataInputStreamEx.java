/*
 * Reads the length-prefixed arrays and strings that DataOutputStreamEx writes. Each array reader
 * first takes a non-negative int count through readLength and then that many elements, with
 * booleans packed eight per byte, lowest bit first. The overloads that take an array call the
 * allocating reader and copy its result in. readXUTF reverses the steps of writeXUTF and turns the
 * marker back into null. Fields carry no tags, so calls must follow the exact order the writer
 * used.
 */
package com.jalrorel.sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataInputStreamEx extends DataInputStream
{
	public DataInputStreamEx(InputStream in)
	{
		super(in);
	}

	/**
	 * A negative count fails here as an IOException rather than as a NegativeArraySizeException in
	 * the callers.
	 */
	private final int readLength() throws IOException
	{
		int n = readInt();
		if (n < 0) {
			throw new IOException("Invalid array length: " + n);
		}
		return n;
	}

	/**
	 * Reads until end of stream and writes each chunk to out, returning the number of bytes
	 * copied.
	 */
	public final int copy(OutputStream out) throws IOException
	{
		byte[] buf = new byte[2048];
		int len;
		int total = 0;

		while ((len = read(buf)) != -1) {
			total += len;
			out.write(buf, 0, len);
		}

		return total;
	}

	/**
	 * Only rn.length slots are set, so any later slots of array keep their old values.
	 */
	public final void readBooleans(boolean[] array) throws IOException {
		boolean[] rn;

		rn = readBooleans();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final boolean[] readBooleans() throws IOException {
	    boolean[] array = new boolean[readLength()];

	    if(array.length > 0)
	    {
	    	// Rounds up to whole bytes: 10 flags need 10/8 + 1 = 2 bytes.
	    	int byteCount = array.length/8 + ((array.length % 8 > 0) ? 1 : 0);
	    	byte[] bytes = new byte[byteCount];
	    	readFully(bytes);

	    	int sh=0, ctr=0;

	    	for(int i=0; i<array.length; i++)
	    	{
	    		// Flag i is bit i%8 of byte i/8; for example, i = 9 reads bit 1 of bytes[1].
	    		array[i] = ((bytes[ctr] >> sh) & 0x1) == 1;
				sh++;
				if(sh > 7) {
					ctr++;
					sh=0;
				}
	    	}
	    }

	    return array;
	}

	public final void readBytes(byte[] array) throws IOException
	{
		byte[] rn;

		rn = readBytes();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final byte[] readBytes() throws IOException
	{
	    byte[] array = new byte[readLength()];

	    for(int i=0; i<array.length; i++)
	    {
	    	array[i] = readByte();
	    }

	    return array;
	}

	public final void readFloats(float[] array) throws IOException {
		float[] rn;

		rn = readFloats();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final float[] readFloats() throws IOException
	{
	    float[] array = new float[readLength()];

	    for(int i=0; i<array.length; i++)
	    {
	    	array[i] = readFloat();
	    }

	    return array;
	}

	public final void readInts(int[] array) throws IOException {
		int[] rn;

		rn = readInts();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final int[] readInts() throws IOException
	{
	    int[] array = new int[readLength()];

	    for(int i=0; i<array.length; i++)
	    {
	    	array[i] = readInt();
	    }

	    return array;
	}

	/**
	 * Reads one byte at a time up to CR or LF and appends each byte as one char.
	 */
	public final String readLineToEnd() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		byte b;
		EOFException stored_ex = null;

		try {
			do {
				b = readByte();
				if(b == '\r' || b == '\n') break;

				sb.append((char)b);
			} while(true);

			// After a CR one more byte is consumed, which drops the LF of a CRLF pair.
			if(b == '\r') { b = readByte(); }
		}
		catch (EOFException ex) {
			stored_ex = ex;
		}

		String result;

		if (sb.length() > 0) {
			result = sb.toString();
		}
		else if (stored_ex == null) {
			result = "";
		}
		else {
			// The EOFException is rethrown only when the stream ended before any character was
			// read, while an empty line read before end of stream gives "".
			throw stored_ex;
		}

		return result;
	}

	public final void readLongs(long[] array) throws IOException {
		long[] rn;

		rn = readLongs();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final long[] readLongs() throws IOException
	{
	    long[] array = new long[readLength()];

	    for(int i=0; i<array.length; i++)
	    {
	    	array[i] = readLong();
	    }

	    return array;
	}

	/**
	 * Holds everything left in the stream in memory, and gives an empty array if the stream is
	 * already at its end.
	 */
	public final byte[] readStreamToEnd() throws IOException {
		byte[] buf = new byte[1024];
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while((len = read(buf)) != -1) {
			baos.write(buf, 0, len);
		}

		return baos.toByteArray();
	}

	public final XInt readXInt() throws IOException {
		XInt ih = new XInt(0);
		ih.readFrom(this);
		return ih;
	}

	public final void readXInt(XInt ih) throws IOException {
		ih.readFrom(this);
	}

	public final void readXInts(XInt[] array) throws IOException {
		XInt[] rn;

		rn = readXInts();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final XInt[] readXInts() throws IOException {
		// XInt.createArray supplies the elements, and readFrom then fills each one in order.
		XInt[] array = XInt.createArray(readLength(), 0);

	    for(int i=0; i<array.length; i++)
	    {
	    	array[i].readFrom(this);
	    }

	    return array;
	}

	public final String readXUTF() throws IOException {
		// Reads a writeUTF string, passes it to Utils.decodeBytes with the value of
		// HCLib.counter.get(), and converts the result back to a String.
		String ret_val = Utils.utfBytes2String(Utils.decodeBytes(readUTF(), HCLib.counter.get(), false), false);
		// the marker string stands for a written null
		return "_1dRe3seTv3_".equals(ret_val) ? null : ret_val;
	}

	public final void readXUTFs(String[] array) throws IOException {
		String[] rn;

		rn = readXUTFs();

		for(int i=0; i < rn.length; i++)
		{
			array[i] = rn[i];
		}
	}

	public final String[] readXUTFs() throws IOException {
		String[] array = new String[readLength()];

	    for(int i=0; i<array.length; i++)
	    {
	    	array[i] = readXUTF();
	    }

	    return array;
	}
}
