/*
 * Builds DER output as a stack of in-memory buffers. Each Begin pushes a new buffer and its tag,
 * and every add writes into the innermost open buffer, or into root when none is open. The
 * matching End pops that buffer and writes it as one tag-length-content element into its parent,
 * so the length is known before it is written. Begin and End calls must therefore pair up and
 * nest, and getEncoded returns only what has reached root.
 */
package ua.minevan.DsLib.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DER writer. A Begin opens a nested element whose length is written by the matching End.
 */
public class DerEncoder {
	/**
	 * Buffers of elements still open, innermost last; tags holds their tags at the same indexes.
	 */
	private final ArrayList<ByteArrayOutputStream> open = new ArrayList<ByteArrayOutputStream>();
	private final ArrayList<Integer> tags = new ArrayList<Integer>();
	private final ByteArrayOutputStream root = new ByteArrayOutputStream();

	private ByteArrayOutputStream out() {
		// The innermost open element receives every write, so nesting follows call order.
		return open.isEmpty() ? root : open.get(open.size() - 1);
	}

	private static void writeElement(ByteArrayOutputStream out, int tag, byte[] content, int off, int len) {
		out.write(tag);
		if (len < 0x80)
			out.write(len);
		else {
			// Long form uses as few length bytes as possible; for example, 200 is written as 0x81
			// 0xC8 and 300 as 0x82 0x01 0x2C.
			int n = len < 0x100 ? 1 : len < 0x10000 ? 2 : len < 0x1000000 ? 3 : 4;
			out.write(0x80 + n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
		out.write(content, off, len);
	}

	private void add(int tag, byte[] content) {
		writeElement(out(), tag, content, 0, content.length);
	}

	private void begin(int tag) {
		open.add(new ByteArrayOutputStream());
		tags.add(tag);
	}

	private void end() {
		// An End with no open element throws IndexOutOfBoundsException from ArrayList.remove.
		ByteArrayOutputStream inner = open.remove(open.size() - 1);
		int tag = tags.remove(tags.size() - 1);
		byte[] content = inner.toByteArray();
		// The finished content goes to the new innermost buffer, which is the parent, or root at
		// the top level.
		add(tag, content);
	}

	public void SeqBegin() {
		begin(0x30);
	}

	public void SeqEnd() {
		end();
	}

	public void SetBegin() {
		begin(0x31);
	}

	public void SetEnd() {
		end();
	}

	public void SpecificBegin(byte tag) {
		begin(tag & 0xFF);
	}

	public void SpecificEnd() {
		end();
	}

	public void OctetBegin() {
		begin(0x04);
	}

	public void OctetEnd() {
		end();
	}

	/** A BIT STRING with 0 unused bits. */
	public void BitstringBegin() {
		begin(0x03);
		// The unused-bits byte goes in first so that later writes are the bit data.
		out().write(0);
	}

	public void BitstringEnd() {
		end();
	}

	public void addOid(String oid) {
		addObject(Ddec.DerEncodeOid(oid));
	}

	/** Minimal two's complement. */
	public void addInteger(long value) {
		// Drops leading bytes while the remaining top byte keeps the sign. For example, 127
		// becomes 7F, 128 becomes 00 80 and -129 becomes FF 7F.
		int n = 8;
		while (n > 1 && ((value >> (8 * (n - 1) - 1)) == 0 || (value >> (8 * (n - 1) - 1)) == -1))
			n--;
		byte[] c = new byte[n];
		for (int i = 0; i < n; i++)
			c[i] = (byte) (value >> (8 * (n - 1 - i)));
		add(0x02, c);
	}

	public void addOctets(byte[] data) {
		add(0x04, data);
	}

	/** An encoded element, copied as it is. */
	public void addObject(byte[] der) {
		// Nothing is checked; der must already be one or more complete elements.
		out().write(der, 0, der.length);
	}

	public void addNull() {
		add(0x05, new byte[0]);
	}

	public void addBool(boolean value) {
		// DER encodes true as 0xFF.
		add(0x01, new byte[] { (byte) (value ? 0xFF : 0) });
	}

	/** Algorithm parameters, copied as they are; null writes nothing. */
	public void addDerParams(byte[] der) {
		if (der != null)
			addObject(der);
	}

	public void addSpecific(byte tag, byte[] content) {
		add(tag & 0xFF, content);
	}

	public void addSpecific(byte tag, String value) {
		add(tag & 0xFF, value.getBytes(Charset.forName("UTF-8")));
	}

	/** UTCTime for the years 1950 to 2049, GeneralizedTime otherwise. */
	public void addTime(long ms) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(ms);
		int year = c.get(Calendar.YEAR);
		boolean utc = year >= 1950 && year <= 2049;
		// SimpleDateFormat is given UTC so the result does not depend on the machine's time zone.
		SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		add(utc ? 0x17 : 0x18, f.format(new Date(ms)).getBytes(Charset.forName("US-ASCII")));
	}

	/**
	 * Only the first len bytes of data are used; unusedBits goes into the leading count byte.
	 */
	public void addBitstring(byte[] data, int len, int unusedBits) {
		byte[] c = new byte[len + 1];
		c[0] = (byte) unusedBits;
		System.arraycopy(data, 0, c, 1, len);
		add(0x03, c);
	}

	public byte[] getEncoded() {
		// Elements still open inside a Begin are not included.
		return root.toByteArray();
	}
}
