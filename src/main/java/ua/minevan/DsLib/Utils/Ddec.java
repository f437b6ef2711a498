/*
 * Reads values out of DER input by walking a short path string, one letter per element, and never
 * builds a tree. Every public getter runs walk, which keeps the current range and the last matched
 * element in a Walk. A small converter then turns that match's bytes into a buffer, a pointer, an
 * integer, a boolean, an OID string, a text string or a time. DerFindFirstElement and
 * DerFindNextElement iterate over the children of the container the walk stopped in. DerEncodeOid
 * and oidString convert between dotted OIDs and DER; the f/F path letters use DerEncodeOid to
 * build the OID they search for.
 */
package ua.minevan.DsLib.Utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * DER decoding by path. A path is read left to right: each letter matches the element at the
 * position by its tag (S SEQUENCE, U SET, I INTEGER, Z ENUMERATED, B BOOLEAN, D OID, Q OCTET
 * STRING, G BIT STRING, T time, C string, En [n] constructed, Yn [n] primitive, X any). Lower case
 * takes the element whole and moves past it, upper case enters its content. "o" makes the next
 * letter optional, "f"/"F" followed by an OID find the SEQUENCE that starts with it among the
 * children or at any depth; "=" and space do nothing.
 */
public class Ddec {

	/**
	 * Cursor for iterating a container's children; each record is built by record and is only
	 * meaningful to DerFindNextElement.
	 */
	public static class DerSearchRec {
		/**
		 * Start of the current child element, at its tag byte.
		 */
		public Pointer der;
		/**
		 * Total size of that child, header plus content, so der.pos + size is the next sibling.
		 */
		public int size;
		/**
		 * Exclusive end of the enclosing range; iteration stops when the next header would not fit
		 * before it.
		 */
		int end;
	}

	/** The state of one walk: range [pos, end) and the last match. */
	private static final class Walk {
		byte[] buf;
		int pos;
		int end;
		/**
		 * Tag of the last matched element, used by string and time to pick the charset or format.
		 */
		int tag;
		/**
		 * Stays -1 until a letter matches, so a path that matches nothing is detected after the
		 * loop.
		 */
		int start = -1;
		int len;
		/**
		 * Header bytes included in [start, start + len): 0 when the element was entered, the
		 * header size when it was taken whole, so content() always strips to the value.
		 */
		int hdr;
	}

	/**
	 * Universal string tags that the C letter accepts; string() picks a charset for 0x1E and 0x1C
	 * and reads every other tag as UTF-8.
	 */
	private static final int[] STRING_TAGS = { 0x0C, 0x12, 0x13, 0x14, 0x16, 0x1A, 0x1C, 0x1E };

	/** Returns {tag, header size, content size} of the element at pos, or null. */
	private static int[] header(byte[] buf, int pos, int end) {
		// At least a tag byte and a length byte must fit before end.
		if (buf == null || pos < 0 || pos + 2 > end)
			return null;
		int tag = buf[pos] & 0xFF;
		int l = buf[pos + 1] & 0xFF;
		int hdr = 2;
		// Long-form length: the low bits give the number of length bytes. For example, 0x82 0x01
		// 0x2C means two bytes follow and the length is 300.
		if (l > 0x80) {
			int n = l - 0x80;
			if (n > 4 || pos + 2 + n > end)
				return null;
			l = 0;
			for (int i = 0; i < n; i++)
				l = (l << 8) | (buf[pos + 2 + i] & 0xFF);
			// Four length bytes with the top bit set overflow int to a negative value, so such
			// lengths are rejected.
			if (l < 0)
				return null;
			hdr += n;
		} else if (l == 0x80)
			return null;
		return new int[] { tag, hdr, l };
	}

	/** The element at pos, which must lie inside the range. */
	private static int[] element(byte[] buf, int pos, int end) {
		int[] h = header(buf, pos, end);
		// The long cast keeps pos + header + content from wrapping around, so a huge length is
		// rejected instead of passing the bounds check.
		if (h == null || (long) pos + h[1] + h[2] > end)
			return null;
		return h;
	}

	private static boolean tagMatches(char c, int n, int tag) {
		switch (Character.toUpperCase(c)) {
		case 'S': return tag == 0x30;
		case 'U': return tag == 0x31;
		case 'I': return tag == 0x02;
		case 'Z': return tag == 0x0A;
		case 'B': return tag == 0x01;
		case 'D': return tag == 0x06;
		case 'Q': return tag == 0x04;
		case 'G': return tag == 0x03;
		case 'T': return tag == 0x17 || tag == 0x18;
		case 'C':
			for (int t : STRING_TAGS)
				if (tag == t)
					return true;
			return false;
		// The number after E or Y is added to the context tag, so E0 matches 0xA0 and Y1 matches
		// 0x81.
		case 'E': return tag == 0xA0 + n;
		case 'Y': return tag == 0x80 + n;
		case 'X': return true;
		default: return false;
		}
	}

	private static Walk walk(byte[] buf, int pos, String path) throws DdecException {
		Walk w = new Walk();
		w.buf = buf;
		w.pos = pos;
		w.end = buf == null ? 0 : buf.length;
		boolean optional = false;
		int i = 0;
		// Each pass consumes one letter, plus its number or OID, and moves w either into the match
		// or past it.
		while (i < path.length()) {
			char c = path.charAt(i++);
			if (c == '=' || c == ' ')
				continue;
			if (c == 'o') {
				optional = true;
				continue;
			}
			int j = i;
			if (c == 'f' || c == 'F') {
				while (j < path.length() && (Character.isDigit(path.charAt(j)) || path.charAt(j) == '.'))
					j++;
				// The OID characters after f/F are digits and dots up to the first other
				// character; the encoded form includes tag and length, so it can be compared with
				// the bytes at the start of a SEQUENCE's content.
				byte[] oid = DerEncodeOid(path.substring(i, j));
				i = j;
				// The search runs inside the element at the current position, which must be
				// constructed (bit 0x20 set); on success find has already moved w past the OID.
				int[] h = element(buf, w.pos, w.end);
				if (oid == null || h == null || (h[0] & 0x20) == 0
						|| !find(w, oid, w.pos + h[1], w.pos + h[1] + h[2], c == 'F'))
					throw new DdecException();
				continue;
			}
			// n stays 0 for letters that take no number; only E and Y read digits, and one of them
			// with no digits is an error.
			int n = 0;
			if (c == 'E' || c == 'e' || c == 'Y' || c == 'y') {
				while (j < path.length() && Character.isDigit(path.charAt(j)))
					j++;
				if (j == i)
					throw new DdecException();
				n = Integer.parseInt(path.substring(i, j));
				i = j;
			}
			int[] h = element(buf, w.pos, w.end);
			// A missing element, including the end of the range, or a tag mismatch only skips an
			// optional letter; the position does not move, so the next letter tests the same
			// element.
			if (h == null || !tagMatches(c, n, h[0])) {
				if (optional) {
					optional = false;
					continue;
				}
				throw new DdecException();
			}
			optional = false;
			w.tag = h[0];
			// Upper case narrows the range to the content so later letters read children; lower
			// case leaves the range alone and steps to the next sibling.
			if (Character.isUpperCase(c)) {
				// A BIT STRING's first content byte counts unused bits, so entering it with G
				// skips that byte and exposes only the bit data.
				int skip = c == 'G' ? 1 : 0;
				if (h[2] < skip)
					throw new DdecException();
				w.start = w.pos + h[1] + skip;
				w.len = h[2] - skip;
				w.hdr = 0;
				w.pos = w.start;
				w.end = w.start + w.len;
			} else {
				w.start = w.pos;
				w.len = h[1] + h[2];
				w.hdr = h[1];
				w.pos += w.len;
			}
		}
		// Reached when the path is empty or every letter was an optional one that did not match.
		if (w.start < 0)
			throw new DdecException();
		return w;
	}

	/** Looks in [pos, end) for a SEQUENCE whose first element is oid, at any depth when deep. */
	private static boolean find(Walk w, byte[] oid, int pos, int end, boolean deep) {
		// Scans siblings in order; the first SEQUENCE whose content begins with the OID element
		// wins, before deeper levels of later siblings are searched.
		while (pos < end) {
			int[] h = element(w.buf, pos, end);
			if (h == null)
				return false;
			int cs = pos + h[1];
			int ce = cs + h[2];
			// oid holds the whole OID element (06, length, content), so this compares the full
			// first child of the SEQUENCE.
			if (h[0] == 0x30 && h[2] >= oid.length && new Pointer(w.buf, cs).CompareTo(oid)) {
				w.start = cs;
				w.len = h[2];
				w.hdr = 0;
				w.tag = h[0];
				// Sets pos just past the OID and end to the SEQUENCE's end, so the next path
				// letter reads the element that follows the OID.
				w.pos = cs + oid.length;
				w.end = ce;
				return true;
			}
			// With F every constructed element, context-tagged ones included, is searched depth
			// first before moving to the next sibling.
			if (deep && (h[0] & 0x20) != 0 && find(w, oid, cs, ce, true))
				return true;
			// Moves to the next sibling; when the content is malformed, element returns null above
			// and the search fails.
			pos = ce;
		}
		return false;
	}

	private static byte[] copy(Walk w, int len) {
		byte[] r = new byte[len];
		System.arraycopy(w.buf, w.start, r, 0, len);
		return r;
	}

	/** The content of the last match, whether it was taken whole or entered. */
	private static byte[] content(Walk w) {
		// w.len - w.hdr is the value size in both cases: for an entered element hdr is 0 and len
		// already excludes the header.
		byte[] r = new byte[w.len - w.hdr];
		System.arraycopy(w.buf, w.start + w.hdr, r, 0, r.length);
		return r;
	}

	public static byte[] DerGetElementBuf(byte[] data, String path) throws DdecException {
		// A taken element is copied with its header, an entered one without it, because copy takes
		// len bytes from start.
		Walk w = walk(data, 0, path);
		return copy(w, w.len);
	}

	public static byte[] DerGetElementBuf(Pointer data, String path) throws DdecException {
		Walk w = walk(data.array, data.pos, path);
		return copy(w, w.len);
	}

	public static Two<Pointer, Integer> DerGetElementPtr(byte[] data, String path) throws DdecException {
		Walk w = walk(data, 0, path);
		// The pointer shares the input array and nothing is copied; len has the same meaning as in
		// DerGetElementBuf.
		return new Two<Pointer, Integer>(new Pointer(w.buf, w.start), w.len);
	}

	public static Two<Pointer, Integer> DerGetElementPtr(Pointer data, String path) throws DdecException {
		Walk w = walk(data.array, data.pos, path);
		return new Two<Pointer, Integer>(new Pointer(w.buf, w.start), w.len);
	}

	/** From the last match's start to the end of the input. */
	public static byte[] DerGetElementForward(byte[] data, String path) throws DdecException {
		Walk w = walk(data, 0, path);
		// The copy runs to the end of the whole input, not just to the end of the matched element.
		return copy(w, data.length - w.start);
	}

	private static long integer(Walk w, int maxBytes) throws DdecException {
		byte[] c = content(w);
		if (c.length == 0 || c.length > maxBytes)
			throw new DdecException();
		// The first byte is sign-extended as a Java byte, so the value is two's complement. For
		// example, 0xFF 0x00 gives -256, while 0x00 0xFF gives 255.
		long v = c[0];
		for (int i = 1; i < c.length; i++)
			v = (v << 8) | (c[i] & 0xFF);
		return v;
	}

	public static int DerGetElementInt(byte[] data, String path) throws DdecException {
		// Values up to four bytes fit in int after the cast; a fifth byte throws instead of being
		// truncated.
		return (int) integer(walk(data, 0, path), 4);
	}

	public static int DerGetElementInt(Pointer data, String path) throws DdecException {
		return (int) integer(walk(data.array, data.pos, path), 4);
	}

	public static long DerGetElementInt64(byte[] data, String path) throws DdecException {
		return integer(walk(data, 0, path), 8);
	}

	public static long DerGetElementInt64(Pointer data, String path) throws DdecException {
		return integer(walk(data.array, data.pos, path), 8);
	}

	public static boolean DerGetElementBool(byte[] data, String path) throws DdecException {
		return bool(walk(data, 0, path));
	}

	public static boolean DerGetElementBool(Pointer data, String path) throws DdecException {
		return bool(walk(data.array, data.pos, path));
	}

	private static boolean bool(Walk w) throws DdecException {
		byte[] c = content(w);
		if (c.length == 0)
			throw new DdecException();
		// Any nonzero first byte counts as true, not only 0xFF.
		return c[0] != 0;
	}

	public static String DerGetElementOid(byte[] data, String path) throws DdecException {
		return oidString(content(walk(data, 0, path)));
	}

	public static String DerGetElementOid(Pointer data, String path) throws DdecException {
		return oidString(content(walk(data.array, data.pos, path)));
	}

	public static String DerGetElementStr(byte[] data, String path) throws DdecException {
		return string(walk(data, 0, path));
	}

	public static String DerGetElementStr(Pointer data, String path) throws DdecException {
		return string(walk(data.array, data.pos, path));
	}

	private static String string(Walk w) throws DdecException {
		// 0x1E is BMPString and 0x1C is UniversalString; every other tag the C letter matched is
		// read as UTF-8.
		String cs = w.tag == 0x1E ? "UTF-16BE" : w.tag == 0x1C ? "UTF-32BE" : "UTF-8";
		return new String(content(w), Charset.forName(cs));
	}

	public static long DerGetElementTime(byte[] data, String path) throws DdecException {
		return time(walk(data, 0, path));
	}

	public static long DerGetElementTime(Pointer data, String path) throws DdecException {
		return time(walk(data.array, data.pos, path));
	}

	/** UTCTime (YY below 50 is 20YY) or GeneralizedTime, as UTC milliseconds. */
	private static long time(Walk w) throws DdecException {
		String s = new String(content(w), Charset.forName("US-ASCII"));
		try {
			int p = 0;
			int year;
			// UTCTime has a two-digit year; 49 becomes 2049 and 50 becomes 1950.
			if (w.tag == 0x17) {
				year = Integer.parseInt(s.substring(0, 2));
				year += year < 50 ? 2000 : 1900;
				p = 2;
			} else if (w.tag == 0x18) {
				year = Integer.parseInt(s.substring(0, 4));
				p = 4;
			} else
				throw new DdecException();
			int[] f = new int[5];
			// The five two-digit fields are month, day, hour, minute and second. Seconds may be
			// missing, and then the loop stops without advancing p.
			for (int i = 0; i < 5; i++, p += 2) {
				if (i == 4 && (p >= s.length() || !Character.isDigit(s.charAt(p))))
					break;
				f[i] = Integer.parseInt(s.substring(p, p + 2));
			}
			int ms = 0;
			// A fraction after a dot or comma becomes milliseconds; ".5" gives 500 and ".1234"
			// gives 123, because the cast truncates.
			if (p < s.length() && (s.charAt(p) == '.' || s.charAt(p) == ',')) {
				int q = ++p;
				while (p < s.length() && Character.isDigit(s.charAt(p)))
					p++;
				ms = (int) (Double.parseDouble("0." + s.substring(q, p)) * 1000);
			}
			int offset = 0;
			if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
				// An offset such as +0130 is 90 minutes; local time minus the offset is UTC, so 90
				// minutes are subtracted below.
				offset = Integer.parseInt(s.substring(p + 1, p + 3)) * 60 + Integer.parseInt(s.substring(p + 3, p + 5));
				if (s.charAt(p) == '-')
					offset = -offset;
			}
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.clear();
			c.set(year, f[0] - 1, f[1], f[2], f[3], f[4]);
			// A trailing Z, or no zone at all, leaves offset 0 and reads the time as UTC.
			return c.getTimeInMillis() + ms - offset * 60000L;
		} catch (RuntimeException e) {
			throw new DdecException();
		}
	}

	public static void DerGetElementNull(byte[] data, String path) throws DdecException {
		// Only whether the path resolves matters; the matched value is discarded.
		walk(data, 0, path);
	}

	public static void DerGetElementNull(Pointer data, String path) throws DdecException {
		walk(data.array, data.pos, path);
	}

	public static byte[] TryGetElementBuf(byte[] data, String path) {
		try {
			return DerGetElementBuf(data, path);
		} catch (DdecException e) {
			return null;
		}
	}

	public static String TryGetElementOid(byte[] data, String path) {
		try {
			return DerGetElementOid(data, path);
		} catch (DdecException e) {
			return null;
		}
	}

	public static boolean DerIsElementPresent(byte[] data, String path) {
		try {
			walk(data, 0, path);
			return true;
		} catch (DdecException e) {
			return false;
		}
	}

	/** The first element inside the container that the path entered last, or null. */
	public static DerSearchRec DerFindFirstElement(byte[] data, String path) {
		try {
			Walk w = walk(data, 0, path);
			// After an upper-case last letter, w.pos and w.end span the entered content, so this
			// is its first child. After a lower-case letter it is the next sibling in the same
			// range.
			return record(w.buf, w.pos, w.end);
		} catch (DdecException e) {
			return null;
		}
	}

	public static DerSearchRec DerFindFirstElement(Pointer data, String path) {
		try {
			Walk w = walk(data.array, data.pos, path);
			return record(w.buf, w.pos, w.end);
		} catch (DdecException e) {
			return null;
		}
	}

	public static DerSearchRec DerFindNextElement(DerSearchRec rec) {
		// The end stored in the record keeps the iteration inside the original container; the
		// result is null when no further complete element fits.
		return record(rec.der.array, rec.der.pos + rec.size, rec.end);
	}

	private static DerSearchRec record(byte[] buf, int pos, int end) {
		int[] h = element(buf, pos, end);
		if (h == null)
			return null;
		DerSearchRec r = new DerSearchRec();
		r.der = new Pointer(buf, pos);
		r.size = h[1] + h[2];
		r.end = end;
		return r;
	}

	/** Size of the first element, header included; -1 when no header can be read. */
	public static long DerGetTotalSize(byte[] data) {
		// Reads only the header, so it works even when data holds just the start of the element.
		int[] h = header(data, 0, data == null ? 0 : data.length);
		if (h == null)
			return -1;
		return (long) h[1] + h[2];
	}

	/** The whole OID element (06 len content), or null for a malformed OID. */
	public static byte[] DerEncodeOid(String oid) {
		if (oid == null)
			return null;
		// The -1 limit keeps trailing empty arcs, so "1.2." fails the digit check instead of
		// encoding as 1.2.
		String[] arcs = oid.split("\\.", -1);
		if (arcs.length < 2)
			return null;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			BigInteger first = new BigInteger(arcs[0]);
			BigInteger second = new BigInteger(arcs[1]);
			// The first arc must be 0, 1 or 2. Under 0 or 1 the second arc must be below 40 so the
			// two can be merged into one value as 40 * first + second.
			if (!arcs[0].matches("\\d+") || first.intValue() > 2 || first.bitLength() > 2
					|| (first.intValue() < 2 && second.compareTo(BigInteger.valueOf(40)) >= 0))
				return null;
			for (int i = 1; i < arcs.length; i++) {
				if (!arcs[i].matches("\\d+"))
					return null;
				BigInteger v = new BigInteger(arcs[i]);
				if (i == 1)
					v = v.add(BigInteger.valueOf(40L * first.intValue()));
				// Each byte carries seven bits, high groups first, with 0x80 on all but the last.
				// For example, 840 needs 10 bits, so it is written as two bytes, 0x86 0x48, and
				// "1.2.840" encodes to 06 03 2A 86 48.
				int n = Math.max(1, (v.bitLength() + 6) / 7);
				for (int k = n - 1; k >= 0; k--)
					out.write(v.shiftRight(7 * k).intValue() & 0x7F | (k > 0 ? 0x80 : 0));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		byte[] c = out.toByteArray();
		// Only the short length form is written, so the content is limited to 127 bytes.
		if (c.length > 127)
			return null;
		byte[] r = new byte[c.length + 2];
		r[0] = 6;
		r[1] = (byte) c.length;
		System.arraycopy(c, 0, r, 2, c.length);
		return r;
	}

	private static String oidString(byte[] c) throws DdecException {
		// A final byte with the continuation bit set would leave an arc unfinished.
		if (c.length == 0 || (c[c.length - 1] & 0x80) != 0)
			throw new DdecException();
		StringBuilder sb = new StringBuilder();
		BigInteger v = BigInteger.ZERO;
		boolean first = true;
		for (byte b : c) {
			v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			if ((b & 0x80) != 0)
				continue;
			if (first) {
				// The first value merges two arcs. For example, 42 gives 1.2; any value of 80 or
				// more belongs under arc 2, so 100 gives 2.20.
				int top = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
				sb.append(top).append('.').append(v.subtract(BigInteger.valueOf(40L * top)));
				first = false;
			} else
				sb.append('.').append(v);
			v = BigInteger.ZERO;
		}
		return sb.toString();
	}

	public static boolean DerIsOidInCsvList(byte[] oidElement, String csv) {
		// A null element gives false before a Pointer is built.
		return oidElement != null && DerIsOidInCsvList(new Pointer(oidElement), csv);
	}

	/** Whether the OID element's dotted value is in a list separated by commas and/or spaces. */
	public static boolean DerIsOidInCsvList(Pointer oidElement, String csv) {
		if (oidElement == null || csv == null)
			return false;
		String oid;
		try {
			oid = DerGetElementOid(oidElement, "D");
		} catch (DdecException e) {
			return false;
		}
		// An element that is not a readable OID has already returned false above, so only a
		// decoded OID is compared, by exact string match.
		for (String s : csv.split("[,\\s]+"))
			if (s.equals(oid))
				return true;
		return false;
	}
}
