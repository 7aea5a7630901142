package com.jalrorel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * DataOutputStreamEx and DataInputStreamEx: what one writes the other reads back, the XUTF strings
 * keyed by HCLib.counter as the save files use them.
 */
public class DataStreamExTest {

	@After
	public void resetCounter() {
		HCLib.counter.set(0);
	}

	private static byte[] write(int counter, String[] strings) throws IOException {
		HCLib.counter.set(counter);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStreamEx out = new DataOutputStreamEx(bytes);
		out.writeXInt(new XInt(-1941));
		out.writeXUTFs(strings);
		out.writeBooleans(new boolean[] { true, false, false, false, false, false, false, true, true });
		out.writeInts(new int[] { 7, -7 });
		out.writeXInts(XInt.createArray(new int[] { 3, 0x7fffffff }));
		out.close();
		return bytes.toByteArray();
	}

	@Test
	public void roundTrip() throws IOException {
		final String[] strings = { "key", "", null, "Привет, мир", "_1dRe\u0000" };
		final DataInputStreamEx in = new DataInputStreamEx(new ByteArrayInputStream(write(43, strings)));
		assertEquals(-1941, in.readXInt().get());
		assertArrayEquals(strings, in.readXUTFs());
		assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, true, true }, in.readBooleans());
		assertArrayEquals(new int[] { 7, -7 }, in.readInts());
		final XInt[] xints = in.readXInts();
		assertEquals(3, xints[0].get());
		assertEquals(0x7fffffff, xints[1].get());
		assertEquals(-1, in.read());
	}

	@Test
	public void valuesAreStoredMaskedAndXutfIsKeyedByTheCounter() throws IOException {
		final DataInputStreamEx plain = new DataInputStreamEx(new ByteArrayInputStream(write(43, new String[] { "secret" })));
		// the XInt is stored masked, not as its value
		assertFalse(plain.readInt() == -1941);
		plain.readInt();
		final String stored = plain.readUTF();
		assertFalse(stored.contains("secret"));

		final DataInputStreamEx in = new DataInputStreamEx(new ByteArrayInputStream(write(43, new String[] { "secret" })));
		in.readInt();
		HCLib.counter.set(44);
		assertFalse("secret".equals(in.readXUTFs()[0]));
	}

	@Test
	public void brokenInputFails() throws IOException {
		final byte[] data = write(0, new String[] { "abc" });
		final DataInputStreamEx cut = new DataInputStreamEx(new ByteArrayInputStream(data, 0, 10));
		cut.readXInt();
		try {
			cut.readXUTFs();
			fail();
		} catch (EOFException e) {
		}
		try {
			new DataInputStreamEx(new ByteArrayInputStream(new byte[] { -1, -1, -1, -2 })).readBooleans();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Invalid array length"));
		}
		assertNull(Utils.utfBytes2String(new byte[] { 0, 5, 'a' }, true));
	}
}
