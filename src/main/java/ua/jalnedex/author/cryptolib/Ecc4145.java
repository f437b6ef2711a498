/*
 * Wraps a DSTU 4145 curve for key generation, point compression and signature verification. Setup
 * runs in order: SetBaseField, then SetCurve, then SetBasePoint. Each earlier setter clears what
 * the later ones set, and SetStdCurve with SetStdBasePoint runs the same chain from a named curve.
 * Every operation converts EcPoint and int[16] values to BouncyCastle objects through toBig and
 * toBc and back through fromBc, so the all-zero point stands for infinity throughout.
 */
package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.asn1.ua.DSTU4145PointEncoder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSTU4145Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * DSTU 4145-2002 curve y^2 + xy = x^3 + a*x^2 + b over GF(2^m). Field elements are int[16], points
 * EcPoint; the arithmetic is BouncyCastle's.
 */
public class Ecc4145 {
	/** The standard curve OIDs 1.2.804.2.1.1.1.1.3.1.1.2.0 .. .9 encoded, less the last byte. */
	private static final byte[] STD_OID_PREFIX =
	{
		(byte)0x06, (byte)0x0D, (byte)0x2A, (byte)0x86, (byte)0x24, (byte)0x02, (byte)0x01,
		(byte)0x01, (byte)0x01, (byte)0x01, (byte)0x03, (byte)0x01, (byte)0x01, (byte)0x02,
	};

	public EcPoint basePoint;
	/**
	 * Bytes in an encoded field element, (m+7)/8: a 163-bit field gives 21.
	 */
	public int BaseSize;
	/**
	 * Bytes in a whole signature: r and s, each padded to the byte length of n.
	 */
	public int SignSize;

	private Random rand;
	/**
	 * These are zero until SetBaseField succeeds, and SetCurve refuses to run while m is 0. k1 is
	 * the largest exponent in both polynomial forms.
	 */
	private int m, k1, k2, k3;
	private int a;
	private int[] b;
	private BigInteger n;
	private ECCurve.F2m curve;
	/**
	 * Index of the named curve last set by SetStdCurve, or -1. SetStdBasePoint needs it.
	 */
	private int stdId = -1;
	private boolean BE;

	public Ecc4145()
	{
		this(new Prng4145A());
	}

	public Ecc4145(Random rand)
	{
		this.rand = rand;
	}

	/**
	 * x^m + x^k1 + 1, or x^m + x^k1 + x^k2 + x^k3 + 1 with k1 > k2 > k3.
	 */
	public boolean SetBaseField(int m, int k1, int k2, int k3)
	{
		// A rejection leaves the previous field and curve untouched.
		if (m < 2 || m > 512 || k1 <= 0 || k1 >= m)
			return false;
		if (!(k2 == 0 && k3 == 0) && !(k1 > k2 && k2 > k3 && k3 > 0))
			return false;
		this.m = m;
		this.k1 = k1;
		this.k2 = k2;
		this.k3 = k3;
		BaseSize = (m+7)/8;
		// A new field invalidates the curve and the base point, so SetCurve and SetBasePoint must
		// follow.
		curve = null;
		basePoint = null;
		stdId = -1;
		BE = false;
		return true;
	}

	public int[] GetBaseField()
	{
		return new int[]{m,k1,k2,k3};
	}

	public boolean SetCurve(int a, int[] b, BigInteger n)
	{
		if (m == 0 || (a != 0 && a != 1) || b == null || n == null || n.signum() <= 0)
			return false;
		try
		{
			// BouncyCastle takes pentanomial exponents smallest first, so k3, k2 and k1 are passed
			// in reverse.
			if (k2 == 0)
				curve = new ECCurve.F2m(m,k1,BigInteger.valueOf(a),toBig(b),n,null);
			else
				curve = new ECCurve.F2m(m,k3,k2,k1,BigInteger.valueOf(a),toBig(b),n,null);
		}
		catch (IllegalArgumentException e)
		{
			// If BouncyCastle rejects the parameters, the old curve is dropped as well, and there
			// is no usable curve until a later call succeeds.
			curve = null;
			return false;
		}
		this.a = a;
		this.b = b.clone();
		this.n = n;
		// Example: a 163-bit n gives 2*21 = 42 bytes.
		SignSize = 2*((n.bitLength()+7)/8);
		basePoint = null;
		stdId = -1;
		BE = false;
		return true;
	}

	public Object[] GetCurve()
	{
		return new Object[]{Integer.valueOf(a),b.clone(),n};
	}

	public boolean SetBasePoint(EcPoint p)
	{
		if (p == null || !VerifyPublicKeyPartial(p))
			return false;
		// The base point is stored as a copy, so later changes to p don't move it. Only the curve
		// equation is checked here; VerifyParams with bit 0 set checks the order.
		basePoint = p.newCopy();
		return true;
	}

	public EcPoint GetBasePoint()
	{
		return basePoint;
	}

	/**
	 * id 0..9: the curves 1.2.804.2.1.1.1.1.3.1.1.2.id. BE makes Check read the signature with its
	 * bytes reversed.
	 */
	public boolean SetStdCurve(int id, boolean BE)
	{
		if (id < 0 || id > 9)
			return false;
		ECDomainParameters p = DSTU4145NamedCurves.getByOID(stdOid(id));
		ECCurve.F2m c = (ECCurve.F2m)p.getCurve();
		boolean ok;
		// BouncyCastle lists exponents in ascending order, so getK3 is the largest one and becomes
		// k1 here.
		if (c.isTrinomial())
			ok = SetBaseField(c.getM(),c.getK1(),0,0);
		else
			ok = SetBaseField(c.getM(),c.getK3(),c.getK2(),c.getK1());
		if (!ok || !SetCurve(c.getA().toBigInteger().intValue(),fromBig(c.getB().toBigInteger()),p.getN()))
			return false;
		// stdId and BE are stored only after both setters succeed, because those setters reset
		// them.
		stdId = id;
		this.BE = BE;
		return true;
	}

	public boolean SetStdBasePoint()
	{
		if (stdId < 0)
			return false;
		return SetBasePoint(fromBc(DSTU4145NamedCurves.getByOID(stdOid(stdId)).getG()));
	}

	/**
	 * oidElement holds a whole OBJECT IDENTIFIER element at offset; sets the standard curve and its
	 * base point.
	 */
	public boolean SetStdParamsByEncodedOid(byte[] oidElement, int offset)
	{
		// At least one byte must follow the prefix. That last OID byte is taken as the curve
		// index, and values outside 0..9, including negative bytes, fail in SetStdCurve.
		if (oidElement == null || offset < 0 || oidElement.length - offset <= STD_OID_PREFIX.length)
			return false;
		for (int i=0; i<STD_OID_PREFIX.length; i++)
			if (oidElement[offset+i] != STD_OID_PREFIX[i])
				return false;
		return SetStdCurve(oidElement[offset+STD_OID_PREFIX.length],false) && SetStdBasePoint();
	}

	public byte[] toByteArray(int[] el)
	{
		byte[] l = BaseField.toByteArrayLSB(el,BaseSize);
		byte[] r = new byte[BaseSize];
		for (int i=0; i<BaseSize; i++)
			r[i] = l[BaseSize-1-i];
		return r;
	}

	public int[] fromByteArrayEl(byte[] b)
	{
		return BaseField.getElement(b,b.length);
	}

	public int[] fromByteArrayLsbEl(byte[] b)
	{
		return BaseField.getElementLSB(b);
	}

	/**
	 * DSTU 4145 compression: x with its lowest bit replaced by trace(y/x); null for the point at
	 * infinity or a point off the field.
	 */
	public int[] ShrinkPoint(EcPoint p)
	{
		try
		{
			ECPoint q = toBc(p);
			if (q.isInfinity())
				return null;
			// The encoder returns big-endian bytes, which fromByteArrayEl reads with the last byte
			// as least significant.
			return fromByteArrayEl(DSTU4145PointEncoder.encodePoint(q));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Null when no point of order n has this compressed form.
	 */
	public EcPoint ExpandPoint(int[] point)
	{
		try
		{
			// toByteArray writes BaseSize big-endian bytes, the form the decoder reads.
			return fromBc(DSTU4145PointEncoder.decodePoint(curve,toByteArray(point)));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public BigInteger GeneratePrivateKey()
	{
		BigInteger d;
		do
		{
			// Draws n.bitLength() random bits and retries until the value lies in 1..n-1. Since
			// the top bit of n is set, each try succeeds with probability above one half. SetCurve
			// must have run first.
			d = new BigInteger(n.bitLength(),rand);
		}
		while (d.signum() == 0 || d.compareTo(n) >= 0);
		return d;
	}

	public EcPoint ScalarMul(BigInteger k, EcPoint p)
	{
		// An all-zero result means k*p is the point at infinity, for example when k is a multiple
		// of the order of p.
		return fromBc(toBc(p).multiply(k));
	}

	/**
	 * p becomes p + q; p and q may be the same object.
	 */
	public void AfSum(EcPoint p, EcPoint q)
	{
		// Both operands are converted before p is overwritten, which is why p and q may be the
		// same object.
		ECPoint r = toBc(p).add(toBc(q));
		EcPoint s = fromBc(r);
		p.update(s.x,s.y);
	}

	public boolean VerifyPublicKey(EcPoint q)
	{
		// n*Q must be infinity, so Q lies in the subgroup of order n.
		return VerifyPublicKeyPartial(q) && toBc(q).multiply(n).isInfinity();
	}

	/**
	 * On the curve and not the point at infinity.
	 */
	public boolean VerifyPublicKeyPartial(EcPoint q)
	{
		if (curve == null)
			return false;
		ECFieldElement x, y;
		try
		{
			// A coordinate the field rejects is reported as a point not on the curve.
			x = curve.fromBigInteger(toBig(q.x));
			y = curve.fromBigInteger(toBig(q.y));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		if (x.isZero() && y.isZero())
			return false;
		// The two sides of y^2 + xy = x^3 + a*x^2 + b, with the right side computed as x^2*(x + a)
		// + b.
		ECFieldElement left = y.square().add(x.multiply(y));
		ECFieldElement right = x.square().multiply(x.add(curve.getA())).add(curve.getB());
		return left.equals(right);
	}

	/**
	 * flags: 0 checks that the base point is on the curve, bit 0 adds n*G = infinity, bit 1 that n
	 * is a probable prime.
	 */
	public boolean VerifyParams(int flags)
	{
		if (basePoint == null || !VerifyPublicKeyPartial(basePoint))
			return false;
		if ((flags & 1) != 0 && !VerifyPublicKey(basePoint))
			return false;
		// With certainty 64, a composite n passes with probability at most 2^-64.
		if ((flags & 2) != 0 && !n.isProbablePrime(64))
			return false;
		return true;
	}

	/**
	 * sig is r then s, each least significant byte first; the hash too is read least significant
	 * byte first.
	 */
	public boolean Check(EcPoint Q, byte[] hash, byte[] sig)
	{
		// r and s must have equal lengths, so an odd-length or empty signature fails at once.
		if (basePoint == null || sig.length == 0 || (sig.length & 1) != 0)
			return false;
		int half = sig.length/2;
		byte[] r = new byte[half];
		byte[] s = new byte[half];
		// Trace for 4 bytes, half 2: without BE, r = sig[1],sig[0] and s = sig[3],sig[2]; with BE,
		// r = sig[2],sig[3] and s = sig[0],sig[1]. Either way both arrays end up big-endian for
		// BigInteger.
		for (int i=0; i<half; i++)
		{
			int j = BE ? sig.length-1-i : i;
			r[half-1-i] = sig[j];
			s[half-1-i] = sig[BE ? j-half : j+half];
		}
		try
		{
			// The domain parameters are rebuilt on every call from the current curve, base point
			// and n.
			ECDomainParameters dp = new ECDomainParameters(curve,toBc(basePoint),n);
			DSTU4145Signer signer = new DSTU4145Signer();
			signer.init(false,new ECPublicKeyParameters(toBc(Q),dp));
			return signer.verifySignature(hash,new BigInteger(1,r),new BigInteger(1,s));
		}
		catch (IllegalArgumentException e)
		{
			// A point that BouncyCastle refuses gives false rather than an exception.
			return false;
		}
	}

	/*
		internal
	*/
	private static ASN1ObjectIdentifier stdOid(int id)
	{
		return new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.1.1.2."+id);
	}

	private static BigInteger toBig(int[] el)
	{
		// A fixed 64 bytes covers all 512 bits; the bytes are reversed to big-endian and read as
		// unsigned.
		byte[] l = BaseField.toByteArrayLSB(el,64);
		byte[] r = new byte[64];
		for (int i=0; i<64; i++)
			r[i] = l[63-i];
		return new BigInteger(1,r);
	}

	private static int[] fromBig(BigInteger v)
	{
		// toByteArray may prepend a zero sign byte. It lands in the highest position, and with 65
		// bytes it falls beyond the 64 that are kept.
		byte[] b = v.toByteArray();
		return BaseField.getElement(b,b.length);
	}

	/** (0, 0) is the point at infinity. */
	private ECPoint toBc(EcPoint p)
	{
		BigInteger x = toBig(p.x);
		BigInteger y = toBig(p.y);
		if (x.signum() == 0 && y.signum() == 0)
			return curve.getInfinity();
		return curve.createPoint(x,y);
	}

	private static EcPoint fromBc(ECPoint q)
	{
		EcPoint p = new EcPoint();
		// Normalizing yields affine coordinates. Infinity leaves both arrays zero, which matches
		// toBc.
		q = q.normalize();
		if (!q.isInfinity())
			p.update(fromBig(q.getAffineXCoord().toBigInteger()),fromBig(q.getAffineYCoord().toBigInteger()));
		return p;
	}
}
