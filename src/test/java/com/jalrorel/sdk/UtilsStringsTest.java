package com.jalrorel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The string helpers: their edge cases and the codecs the stream and save formats rest on.
 */
public class UtilsStringsTest {

	@Test
	public void splitString() {
		assertArrayEquals(new String[] { "en", "ru", "de" }, Utils.splitString("en,ru,de", ','));
		assertArrayEquals(new String[] { "", "a", "", "" }, Utils.splitString(",a,,", ','));
		assertArrayEquals(new String[] { "" }, Utils.splitString("", ','));
		assertNull(Utils.splitString(null, ','));
	}

	@Test
	public void stringReplace() {
		assertEquals("x[p]y", Utils.stringReplace("[p][p]y", "[p][p]", "x[p]"));
		assertEquals("ba", Utils.stringReplace("aaa", "aa", "b"));
		assertEquals("abc", Utils.stringReplace("abc", "", "-"));
		assertEquals("?pid=1&g=[pid]", Utils.stringReplace("?pid=[pid]&g=[gid]", new String[] { "[pid]", "[gid]" }, new String[] { "1", "[pid]" }));
	}

	@Test
	public void str2int() {
		assertEquals(42, Utils.str2int(" 42 ", -1));
		assertEquals(-1, Utils.str2int("4x", -1));
		assertEquals(-1, Utils.str2int(null, -1));
		assertEquals(-1, Utils.str2int("2147483648", -1));
		assertEquals(2147483648L, Utils.str2long("2147483648", -1));
	}

	@Test
	public void utfBytes() {
		assertEquals("/dnach", Utils.utfBytes2String(new byte[] { 0, 6, 47, 100, 110, 97, 99, 104 }, true));
		assertEquals("dnach", Utils.utfBytes2String(new byte[] { 100, 110, 97, 99, 104 }, false));
		assertEquals("", Utils.utfBytes2String(new byte[] {}, true));
		assertArrayEquals(new byte[] { 0, 4, -48, -81, 0x78, 0x41 }, Utils.string2UtfBytes("Яx" + "A", true));
		assertArrayEquals(new byte[] { -64, -128 }, Utils.string2UtfBytes("\u0000", false));
		assertEquals("\u0000Я", Utils.utfBytes2String(Utils.string2UtfBytes("\u0000Я", false), false));
		assertNull(Utils.utfBytes2String(new byte[] { -1 }, false));
	}

	@Test
	public void keyedCodec() {
		final byte[] data = Utils.string2UtfBytes("Привет", false);
		final String text = Utils.encodeBytes(data, 0x12345678);
		assertArrayEquals(data, Utils.decodeBytes(text, 0x12345678, false));
		assertFalse(java.util.Arrays.equals(data, Utils.decodeBytes(text, 0x12345679, false)));
		assertEquals("Привет", Utils.utfBytes2String(Utils.decodeBytes(text, 0x12345678, true), true));
		assertArrayEquals(new byte[] { 'h', 'i' }, Utils.decodeBytes("aGk="));
		assertEquals("secret", Utils.decodeXOR(Utils.encodeXOR("secret", "k3y"), "k3y"));
	}
}
