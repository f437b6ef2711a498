/*
 * Static byte array helpers: encode a string as big-endian UTF-16, copy an array to a new length,
 * and zero a buffer in place.
 */
package ua.minevan.DsLib.Utils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ArrayUtil {
	/** UTF-16BE bytes of s, no terminator. */
	public static byte[] AsBigEndianUnicode(String s) {
		return s.getBytes(Charset.forName("UTF-16BE"));
	}

	public static byte[] resizeOf(byte[] a, int newLength) {
		// Arrays.copyOf pads with zero bytes when newLength is longer and drops the tail when it
		// is shorter.
		return Arrays.copyOf(a, newLength);
	}

	public static void clear(byte[] a) {
		if (a != null)
			Arrays.fill(a, (byte) 0);
	}
}
