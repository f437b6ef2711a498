/*
 * Computes a 32-byte digest in the style of GOST 34.311-95. Hash buffers input into 32-byte
 * blocks; each full block is added into a running checksum and fed to step. step encrypts the
 * chaining value h with keys derived from h and the block, then mixes the result with psi. HashEnd
 * processes the padded last block, then a length block, then the checksum, and resets through
 * Clear. The S-boxes are expanded once into subst, and all fields are mutable state carried
 * between calls.
 */
package ua.jalnedex.author.cryptolib;

/**
 * GOST 34.311-95 hash over GOST 28147-89. HashEnd gives the digest and starts a new message.
 */
public class Gost34311 {
	/** The default DKE in the table layout: byte g*16+v holds S-box 2g (low nibble) and 2g+1 (high) for input v. */
	private static final byte[] DEFAULT_TABLE =
	{
		(byte)0x8A, (byte)0x09, (byte)0xCD, (byte)0x46, (byte)0x9E, (byte)0x6B, (byte)0x74, (byte)0xB5,
		(byte)0x2F, (byte)0x31, (byte)0x13, (byte)0xFC, (byte)0x57, (byte)0xE0, (byte)0xA8, (byte)0xD2,
		(byte)0x3F, (byte)0x86, (byte)0xD5, (byte)0x98, (byte)0x6E, (byte)0xBB, (byte)0xFA, (byte)0x04,
		(byte)0x2C, (byte)0x50, (byte)0xC3, (byte)0xA7, (byte)0x42, (byte)0xE9, (byte)0x11, (byte)0x7D,
		(byte)0x2F, (byte)0x88, (byte)0x9E, (byte)0x79, (byte)0x57, (byte)0xF2, (byte)0x00, (byte)0xBD,
		(byte)0xCC, (byte)0x16, (byte)0xD1, (byte)0xE5, (byte)0xAB, (byte)0x34, (byte)0x63, (byte)0x4A,
		(byte)0x13, (byte)0x28, (byte)0x3B, (byte)0xE5, (byte)0x66, (byte)0xD4, (byte)0xBE, (byte)0x8A,
		(byte)0xF2, (byte)0xAC, (byte)0xC1, (byte)0x57, (byte)0x79, (byte)0x9F, (byte)0x0D, (byte)0x40,
	};

	/** The nonzero constant C3 of the key schedule, least significant byte first. */
	private static final byte[] C3 =
	{
		(byte)0x00, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x00, (byte)0xFF,
		(byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x00,
		(byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0xFF,
		(byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0xFF,
	};

	// substitution of byte g of the word, already rotated left by 11
	private final int[][] subst = new int[4][256];
	/**
	 * H0, kept so that Clear can restore h. It is all zeros when the constructor was given null.
	 */
	private final byte[] start = new byte[32];
	/**
	 * When true, HashEnd returns h with its bytes reversed.
	 */
	private final boolean forGost;

	/**
	 * Chaining value, updated in place by each step.
	 */
	private final byte[] h = new byte[32];
	/**
	 * Sum of all blocks modulo 2^256, least significant byte first.
	 */
	private final byte[] sum = new byte[32];
	private final byte[] buf = new byte[32];
	/**
	 * Number of bytes waiting in buf, from 0 to 31 between calls.
	 */
	private int bufLen;
	/**
	 * Message bytes hashed so far. The padded tail is counted only by its real length.
	 */
	private long length;

	public Gost34311(byte[] table, byte[] start)
	{
		this(table,start,false);
	}

	/**
	 * table: 64 bytes in the layout of DEFAULT_TABLE, null for the default; start: H0 in the
	 * byte order of the digest, null for zeros.
	 */
	public Gost34311(byte[] table, byte[] start, boolean forGost)
	{
		if (table == null)
			table = DEFAULT_TABLE;
		for (int g=0; g<4; g++)
		{
			for (int v=0; v<256; v++)
			{
				// The low nibble comes from S-box 2g and the high nibble from S-box 2g+1, forming
				// one substituted byte.
				int o = (table[g*16+(v&15)]&0x0F) | (table[g*16+(v>>4)]&0xF0);
				o <<= g*8;
				// Placing the byte at position g and rotating by 11 here lets f XOR four lookups
				// into the rotated substitution of a whole word. For example, an output of 0xAB
				// for byte 0 becomes 0xAB << 11 = 0x00055800.
				subst[g][v] = (o<<11) | (o>>>21);
			}
		}
		if (start != null)
			System.arraycopy(start,0,this.start,0,32);
		this.forGost = forGost;
		Clear();
	}

	public void Hash(byte[] data, int len)
	{
		Hash(data,0,len);
	}

	public void Hash(byte[] data, int off, int len)
	{
		while (len > 0)
		{
			int n = Math.min(32-bufLen,len);
			System.arraycopy(data,off,buf,bufLen,n);
			bufLen += n;
			off += n;
			len -= n;
			// A full block is summed and stepped at once; a partial one waits for more data or for
			// HashEnd.
			if (bufLen == 32)
			{
				addSum(buf);
				step(buf);
				length += 32;
				bufLen = 0;
			}
		}
	}

	public byte[] HashEnd()
	{
		// The tail is zero-padded, but length counts only its real bytes. With no tail, no extra
		// block is stepped.
		if (bufLen > 0)
		{
			length += bufLen;
			for (int i=bufLen; i<32; i++)
				buf[i] = 0;
			addSum(buf);
			step(buf);
		}
		byte[] l = new byte[32];
		// The length block holds the bit count as a 256-bit little-endian number. For example, 40
		// bytes give 320 = 0x140, so l[0] = 0x40 and l[1] = 0x01. Byte 8 takes the top three bits
		// that the shift loses.
		long bits = length<<3;
		for (int i=0; i<8; i++)
			l[i] = (byte)(bits>>>(i*8));
		l[8] = (byte)(length>>>61);
		// The length block comes first, then the checksum; sum already includes the padded tail.
		step(l);
		step(sum);

		byte[] r = new byte[32];
		for (int i=0; i<32; i++)
			r[i] = forGost ? h[31-i] : h[i];
		Clear();
		return r;
	}

	public void Clear()
	{
		System.arraycopy(start,0,h,0,32);
		for (int i=0; i<32; i++)
		{
			sum[i] = 0;
			buf[i] = 0;
		}
		bufLen = 0;
		length = 0;
	}

	private void addSum(byte[] m)
	{
		int c = 0;
		for (int i=0; i<32; i++)
		{
			// Byte-wise addition with carry; the carry out of byte 31 is dropped.
			c += (sum[i]&0xFF) + (m[i]&0xFF);
			sum[i] = (byte)c;
			c >>= 8;
		}
	}

	private static int getInt(byte[] b, int off)
	{
		return (b[off]&0xFF) | ((b[off+1]&0xFF)<<8) | ((b[off+2]&0xFF)<<16) | ((b[off+3]&0xFF)<<24);
	}

	private static void putInt(int v, byte[] b, int off)
	{
		b[off] = (byte)v;
		b[off+1] = (byte)(v>>>8);
		b[off+2] = (byte)(v>>>16);
		b[off+3] = (byte)(v>>>24);
	}

	private int f(int x)
	{
		return subst[0][x&0xFF] ^ subst[1][(x>>>8)&0xFF] ^ subst[2][(x>>>16)&0xFF] ^ subst[3][x>>>24];
	}

	// GOST 28147-89 simple replacement of the 8 bytes at off of in, into out
	private void encrypt(int[] key, byte[] in, int off, byte[] out)
	{
		int n1 = getInt(in,off);
		int n2 = getInt(in,off+4);
		for (int r=0; r<32; r++)
		{
			// Rounds 0..23 use keys 0..7 three times, and rounds 24..31 use them in reverse order.
			int k = (r < 24) ? key[r&7] : key[7-(r&7)];
			int t = n1;
			n1 = n2 ^ f(n1+k);
			n2 = t;
		}
		// The halves are written out swapped, which undoes the exchange made in the last round.
		putInt(n2,out,off);
		putInt(n1,out,off+4);
	}

	// A(Y) = (y1 ^ y2) || y4 || y3 || y2, y1 being the lowest 8 bytes
	private static void transformA(byte[] y)
	{
		byte[] t = new byte[8];
		for (int i=0; i<8; i++)
			t[i] = (byte)(y[i]^y[i+8]);
		// arraycopy handles the overlapping shift, and t preserves y1 ^ y2 because y1 is
		// overwritten.
		System.arraycopy(y,8,y,0,24);
		System.arraycopy(t,0,y,24,8);
	}

	// psi: 16-bit words shift down, the top one becomes w1^w2^w3^w4^w13^w16
	private static void psi(byte[] y)
	{
		// Words are little-endian byte pairs: word 1 is bytes 0..1, word 13 is bytes 24..25 and
		// word 16 is bytes 30..31.
		byte lo = (byte)(y[0]^y[2]^y[4]^y[6]^y[24]^y[30]);
		byte hi = (byte)(y[1]^y[3]^y[5]^y[7]^y[25]^y[31]);
		System.arraycopy(y,2,y,0,30);
		y[30] = lo;
		y[31] = hi;
	}

	private void step(byte[] m)
	{
		// These are working copies, so h and m stay intact and encrypt keeps reading the old h.
		byte[] u = h.clone();
		byte[] v = m.clone();
		byte[] s = new byte[32];
		int[] key = new int[8];

		for (int i=0; i<4; i++)
		{
			if (i > 0)
			{
				transformA(u);
				// Only the third key also takes the constant C3.
				if (i == 2)
					for (int j=0; j<32; j++)
						u[j] ^= C3[j];
				transformA(v);
				transformA(v);
			}
			// key = P(u ^ v): byte 4k+j of the key is byte 8j+k of u ^ v
			for (int k=0; k<8; k++)
			{
				int w = 0;
				for (int j=0; j<4; j++)
					w |= ((u[8*j+k]^v[8*j+k])&0xFF)<<(j*8);
				key[k] = w;
			}
			// Key i encrypts the i-th 8-byte part of h into the same part of s.
			encrypt(key,h,i*8,s);
		}

		// Output transform: h becomes psi^61(h ^ psi(m ^ psi^12(s))).
		for (int i=0; i<12; i++)
			psi(s);
		for (int i=0; i<32; i++)
			s[i] ^= m[i];
		psi(s);
		for (int i=0; i<32; i++)
			s[i] ^= h[i];
		for (int i=0; i<61; i++)
			psi(s);
		System.arraycopy(s,0,h,0,32);
	}
}
