/*
 * Derives shared keys by elliptic-curve Diffie-Hellman, pairing an Ecc4145 curve engine with a
 * Gost34311 hash. Each constructor builds the hash and engine, then sets field, curve and base
 * point, throwing IllegalArgumentException when a setter returns false. DeriveKeySend and
 * DeriveKeyReceive form an ephemeral exchange: both sides hash the shared x coordinate twice, with
 * tags 0 and 1. DeriveKeyEx instead hashes the shared x coordinate and a label under KDF flag
 * bits, and every derivation feeds the one hash object in turn.
 */
package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

public class EcDHKD {
	/**
	 * Each mode is a sum of the FLAG bits below: 0 uses none, 1 cofactor, 2 strip zeros, 3 both, 6
	 * strip plus reject, 7 all three.
	 */
	public static final int KDF_N739_INTERNATIONAL_STD = 0;
	public static final int KDF_N739_INTERNATIONAL_COFACTOR = 1;
	public static final int KDF_N739_UA_STD = 2;
	public static final int KDF_N739_UA_COFACTOR = 3;

	public static final int KDF_N739_FCOMPATIBLE_STD = 6;
	public static final int KDF_N739_FCOMPATIBLE_COFACTOR = 7;

	private static final int FLAG_COFACTOR = 1;
	private static final int FLAG_STRIP_ZEROS = 2;
	/**
	 * Has an effect only together with FLAG_STRIP_ZEROS, since pos leaves zero only while
	 * stripping.
	 */
	private static final int FLAG_REJECT_ZEROS = 4;

	private Ecc4145 ecc;
	private Gost34311 hash;

	/**
	 * Label hashed after the shared x coordinate when DeriveKeyEx gets a null border.
	 */
	private static final byte[] DEFAULT_LABEL =
	{
		(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x30, (byte)0x19, (byte)0x30, (byte)0x0F,
		(byte)0x06, (byte)0x0B, (byte)0x2A, (byte)0x86,
		(byte)0x24, (byte)0x02, (byte)0x01, (byte)0x01,
		(byte)0x01, (byte)0x01, (byte)0x01, (byte)0x01,
		(byte)0x05, (byte)0x05, (byte)0x00, (byte)0xA2,
		(byte)0x06, (byte)0x04, (byte)0x04, (byte)0x00,
		(byte)0x00, (byte)0x01, (byte)0x00,
	};

	/**
	 * Only the 27 bytes before and the 8 bytes after the 64 zero bytes are hashed; the caller's
	 * border takes the place of offsets 27 to 90.
	 */
	private static final byte[] LABEL_FRAME =
	{
		(byte)0, (byte)0, (byte)0, (byte)1,
		(byte)0x30, (byte)0x5D, (byte)0x30, (byte)0x0F,
		(byte)0x06, (byte)0x0B, (byte)0x2A, (byte)0x86,
		(byte)0x24, (byte)0x02, (byte)0x01, (byte)0x01,
		(byte)0x01, (byte)0x01, (byte)0x01, (byte)0x01,
		(byte)0x05, (byte)0x05, (byte)0x00, (byte)0xA0,
		(byte)0x42, (byte)0x04, (byte)0x40,

		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,

		(byte)0xA2, (byte)0x06, (byte)0x04, (byte)0x04,
		(byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00,
	};


	public EcDHKD(	int fieldOrder,
			int genPolyH,
			int genPolyM,
			int genPolyL,
			int basicCurveId,
			int[] curveParams,
			BigInteger n,
			EcPoint basePoint,
			byte[] s,
			byte[] r,
			boolean forGost, // only for Gost3411
			Random rand)
	{
		// default prng
		if (rand == null)
			rand = new Prng4145A();

		hash = new Gost34311(s,r,forGost);
		ecc = new Ecc4145(rand);

		if (!ecc.SetBaseField(fieldOrder,genPolyH,genPolyM,genPolyL))
			throw new IllegalArgumentException("Invalid Base Field");

		if (!ecc.SetCurve(basicCurveId,curveParams,n))
			throw new IllegalArgumentException("Invalid Curve");

		if (!ecc.SetBasePoint(basePoint))
			throw new IllegalArgumentException("Invalid Base Point");
	}

	public EcDHKD(	int fieldOrder,
			int genPolyH,
			int genPolyM,
			int genPolyL,
			int basicCurveId,
			int[] curveParams,
			BigInteger n,
			EcPoint basePoint,
			byte[] s,
			byte[] r,
			Random rand)
	{
		this(fieldOrder,genPolyH,genPolyM,genPolyL,basicCurveId,curveParams,n,basePoint,
			s,r,
			false,
			rand);
	}


	public EcDHKD(	int basicCurveId,
			boolean BE,
			EcPoint basePoint,
			byte[] s,
			byte[] r,
			boolean forGost, // only for Gost3411
			Random rand)
	{
		// default prng
		if (rand == null)
			rand = new Prng4145A();

		hash = new Gost34311(s,r,forGost);
		ecc = new Ecc4145(rand);

		if (!ecc.SetStdCurve(basicCurveId,BE))
			throw new IllegalArgumentException("Invalid Base Field");

		// standart base point?
		if (basePoint == null)
		{
			// A null basePoint selects the chosen curve's standard base point instead of an
			// explicit one.
			if (!ecc.SetStdBasePoint())
				throw new IllegalArgumentException("No Standard Base Point");
		}
		else
		{
			if (!ecc.SetBasePoint(basePoint))
				throw new IllegalArgumentException("Invalid Base Point");
		}
	}

	public EcDHKD(	int basicCurveId,
			boolean BE,
			EcPoint basePoint,
			byte[] s,
			byte[] r,
			Random rand)
	{
		this(	basicCurveId,
			BE,
			basePoint,
			s,r,
			false,
			rand);
	}


	public EcDHKD(	Ecc4145 copyFrom,
			byte[] s,
			boolean forGost) // only for Gost3411
	{
		// The copy gets no r value and always its own Prng4145A; only field, curve and base point
		// come from copyFrom.
		hash = new Gost34311(s,null,forGost);
		ecc = new Ecc4145(new Prng4145A());

		int[] f = copyFrom.GetBaseField();
		if (!ecc.SetBaseField(f[0],f[1],f[2],f[3]))
			throw new IllegalArgumentException("Invalid Base Field");

		// GetCurve packs curve id, parameters and order n in the order SetCurve takes them.
		Object[] o = copyFrom.GetCurve();

		if (!ecc.SetCurve((Integer)o[0], (int[])o[1], (BigInteger)o[2]))
			throw new IllegalArgumentException("Invalid Curve");

		if (!ecc.SetBasePoint(copyFrom.GetBasePoint()))
			throw new IllegalArgumentException("Invalid Base Point");
	}

	public EcDHKD(	Ecc4145 copyFrom,
			byte[] s)
	{
		this(copyFrom,s,false);
	}


	public EcDHKD(	int basicCurveId,
			boolean BE,
			EcPoint basePoint)
	{
		this(basicCurveId, BE, basePoint,
			null,null,
			null);
	}

	/*
		static from String and from Bytes 
	*/

	/**
	 * Static functions (from String)
	*/
	public static int[] getElement(String s)
	{
		return BaseField.getElement(s);
	}

	/*
		static from Bytes (BE and/or LSB)
	*/
	public static int[] getElementLSB(byte[] b)
	{
		return BaseField.getElementLSB(b);
	}

	public static int[] getElementMSB(byte[] b)
	{
		return BaseField.getElement(b, b.length);
	}

	/*
		internal
	*/
	public int[] fromByteArrayEl(byte[] b)
	{
		return BaseField.getElement(b, b.length);
	}

	public byte[] toByteArray(int[] el)
	{
		return ecc.toByteArray(el);
	}

	public byte[] toByteArrayLsb(int[] el)
	{
		// Reverses toByteArray's output in place to give the opposite byte order.
		byte[] b = ecc.toByteArray(el);
		reverseBytes(b);
		return b;
	}

    public boolean VerifyParams(int flags)
    {
        return ecc.VerifyParams(flags);
    }

	public int[] ShrinkPoint(EcPoint publicKey)
	{
		return ecc.ShrinkPoint(publicKey);
	}

	public EcPoint ExpandPoint(int[] point)
	{
		return ecc.ExpandPoint(point);
	}

	public Ecc4145 GetInternalEcc()
	{
		return ecc;
	}

	private byte[] hashCoordinate(int[] coordinate, int xTag)
	{
		// the last byte of the 32-byte aligned buffer carries xTag (0 or 1)
		int s = (ecc.BaseSize+1+31) & ~31;
		// s rounds BaseSize+1 up to a multiple of 32, keeping room for the tag byte: BaseSize 21
		// gives 53 & ~31 = 32, BaseSize 32 gives 64.
		byte[] b = BaseField.toByteArrayLSB(coordinate,s);

		b[s-1] = (byte)xTag;

		hash.Hash(b,s);
		return hash.HashEnd();
	}


	public Object[] DeriveKeySend(EcPoint recPublicKey)
	{
		BigInteger pPrivate;
		EcPoint ePublic;
		EcPoint eShared;

		// ePublic is returned for the receiver, whose DeriveKeyReceive with the matching private
		// key reaches the same shared point.
		pPrivate = ecc.GeneratePrivateKey();

		ePublic = ecc.ScalarMul(pPrivate,ecc.basePoint);
		eShared = ecc.ScalarMul(pPrivate,recPublicKey);

		byte[] p1 = hashCoordinate(eShared.x,0);
		byte[] p2 = hashCoordinate(eShared.x,1);

		return new Object[]{p1,p2,ePublic};
	}

	public Object[] DeriveKeyReceive(EcPoint sePublicKey, BigInteger pPrivate)
	{
		// An invalid sender point returns null before any multiplication or hashing.
		if (!ecc.VerifyPublicKey(sePublicKey))
			return null;

		EcPoint eShared = ecc.ScalarMul(pPrivate, sePublicKey);

		byte[] p1 = hashCoordinate(eShared.x,0);
		byte[] p2 = hashCoordinate(eShared.x,1);

		// Wipes the first 16 words of each shared coordinate once both digests exist.
		for (int i=0; i<16; i++)
			eShared.x[i]=0;
		for (int i=0; i<16; i++)
			eShared.y[i]=0;

		return new Object[]{p1,p2};
	}
	/*
		EcDHKD внутренние 
	*/
	private static void reverseBytes(byte[] a)
	{
		for (int i=0; i<a.length/2; i++)
		{
			byte b = a[i];
			a[i] = a[a.length-i-1];
			a[a.length-i-1] = b;
		}
	}

	private void cofactorMultiply(EcPoint point)
	{
		int degree = ecc.GetBaseField()[0];
		int byteSize = (degree+7)/8;
		BigInteger bi = (BigInteger)ecc.GetCurve()[2];
		// n is made little-endian in a 64-byte buffer so its top bytes sit at byteSize-1 and
		// byteSize-2.
		byte[] b = bi.toByteArray();
		reverseBytes(b);
		byte[] nData = new byte[64];
		System.arraycopy(b,0,nData,0,b.length);

		// cofactor estimated from the two highest bytes of n
		int cofactor = (1<<((degree&0x7)+8));
		// Dividing 2^((degree mod 8)+8) by n's top 16 bits estimates the cofactor: degree 163
		// gives 2048, and top bytes 0x04 0x00 give 1024, so cofactor 2.
		cofactor /= ((nData[byteSize-1]&0xFF) * 256 + (nData[byteSize-2]&0xFF));

		// Each pass doubles the point and halves cofactor, so a cofactor of 4 gives two doublings,
		// 4·P.
		while (cofactor > 1)
		{
			ecc.AfSum(point,point);
			cofactor >>= 1;
		}
	}

	public byte[] DeriveKey( EcPoint publicKey,
		BigInteger privateKey, 
		boolean isEvgen, 
		byte[] border)
	{
		return DeriveKeyEx(
			publicKey,
			privateKey,
			isEvgen ? KDF_N739_UA_COFACTOR : KDF_N739_UA_STD,
			border);
	}

	public byte[] DeriveKeyEx(
		EcPoint publicKey,
		BigInteger pPrivate,
		// KDF args
		int KDFflags,
		byte[] border)
	{
		int pos = 0;
		EcPoint edPoint;
		byte[] p;

		// A copy keeps cofactor doubling from altering the caller's point.
		edPoint = publicKey.newCopy();
		if ((KDFflags & FLAG_COFACTOR) != 0)
		{
			cofactorMultiply(edPoint);
			// After cofactor multiplication only the partial check runs; either check failing
			// returns null before hashing.
			if (!ecc.VerifyPublicKeyPartial(edPoint))
				return null;
		} 
		else
		{
			if (!ecc.VerifyPublicKey(edPoint))
				return null;
		}

		edPoint = ecc.ScalarMul(pPrivate,edPoint);

		p = ecc.toByteArray(edPoint.x);

		if ((KDFflags & FLAG_STRIP_ZEROS) != 0)
		{
			// Stripping stops at the last byte, so an all-zero coordinate still hashes one byte.
			while ((p[pos] == 0) && (pos < p.length-1))
				pos++;
		}

		if ((KDFflags & FLAG_REJECT_ZEROS) != 0)
		{
			// error if strip zero bytes
			if (pos != 0)
				return null;
		}

		hash.Hash(p, pos, p.length-pos);

		if (border == null)
		{
			hash.Hash(DEFAULT_LABEL,DEFAULT_LABEL.length);
		}
		else
		{
			// Only the first 64 border bytes are used; a shorter border clears the hash, which
			// already holds the coordinate, and returns null.
			if (border.length < 64)
			{
				hash.Clear();
				return null;
			}
			hash.Hash(LABEL_FRAME, 0, 27);
			hash.Hash(border, 64);
			hash.Hash(LABEL_FRAME, 91, 8);
		}

		// The shared point and its byte copy are wiped before the digest is returned.
		edPoint.Cleanup();

		for (int i=0; i<p.length; i++)
			p[i]=0;

		return hash.HashEnd();
	}

}
