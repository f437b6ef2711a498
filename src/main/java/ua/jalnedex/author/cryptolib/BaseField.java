/*
 * Converts between field elements and hex strings or byte arrays. Each converter fills a fresh
 * 16-word array and drops anything past 512 bits.
 */
package ua.jalnedex.author.cryptolib;

/**
 * Field elements of GF(2^m), m up to 512: int[16], 32-bit words, least significant word first.
 */
public class BaseField {

	public static int[] getElement(String s)
	{
		int[] el = new int[16];
		int bit = 0;
		// Digits are read from the right, and characters that are not hex digits are skipped. For
		// "1F", 15 goes to bit 0 and 1 to bit 4, so word 0 becomes 0x1F.
		for (int i=s.length()-1; i>=0 && bit<512; i--)
		{
			int d = Character.digit(s.charAt(i),16);
			if (d < 0)
				continue;
			el[bit>>5] |= d<<(bit&31);
			bit += 4;
		}
		return el;
	}

	public static int[] getElement(byte[] b, int len)
	{
		int[] el = new int[16];
		for (int i=0; i<len && i<64; i++)
			el[i>>2] |= (b[len-1-i]&0xFF)<<((i&3)*8);
		return el;
	}

	public static int[] getElementLSB(byte[] b)
	{
		int[] el = new int[16];
		for (int i=0; i<b.length && i<64; i++)
			el[i>>2] |= (b[i]&0xFF)<<((i&3)*8);
		return el;
	}

	public static byte[] toByteArrayLSB(int[] el, int size)
	{
		byte[] b = new byte[size];
		for (int i=0; i<size && i<64; i++)
			b[i] = (byte)(el[i>>2]>>>((i&3)*8));
		return b;
	}
}
