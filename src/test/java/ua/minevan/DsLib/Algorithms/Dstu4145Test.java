/*
 * Checks the DSTU 4145 and GOST 34.311 algorithms from CryptolibAlgFactory against BouncyCastle as
 * the reference. The digest test compares outputs for three S-box parameter forms. The verifier
 * test signs a GOST hash with DSTU4145Signer and expects a verifier built from a hand-encoded
 * certificate to accept it and to reject other data. The CMS test wraps such a signature in a
 * hand-built SignedData and runs CmsSigned verification. The helpers unpack, fixed and rev turn
 * BouncyCastle values into the byte layouts the library reads.
 */
package ua.minevan.DsLib.Algorithms;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.asn1.ua.DSTU4145PointEncoder;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSTU4145Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.Utils.DerEncoder;

public class Dstu4145Test {
	static final CryptolibAlgFactory caf = new CryptolibAlgFactory();
	static final String GOST = "1.2.804.2.1.1.1.1.2.1";
	/**
	 * Under LE, cert() writes b, the base point and the public key byte-reversed; CURVE is a
	 * prefix that takes a curve index, as in CURVE + 6.
	 */
	static final String LE = "1.2.804.2.1.1.1.1.3.1.1";
	static final String CURVE = "1.2.804.2.1.1.1.1.3.1.1.2.";

	/**
	 * Splits each of the 64 packed bytes into two nibbles, high nibble first, giving the 128-byte
	 * form GOST3411Digest takes; for example 0xAB becomes 0x0A, 0x0B.
	 */
	static byte[] unpack(byte[] packed) {
		byte[] sb = new byte[128];
		for (int i = 0; i < 64; i++) {
			sb[2 * i] = (byte) ((packed[i] >> 4) & 15);
			sb[2 * i + 1] = (byte) (packed[i] & 15);
		}
		return sb;
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Reference hash under a 128-byte S-box; a new digest object on each call, so no state carries
	 * over between calls.
	 */
	static byte[] gost(byte[] sbox128, byte[] data) {
		GOST3411Digest d = new GOST3411Digest(sbox128);
		d.update(data, 0, data.length);
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	@Test
	public void gostDigestMatchesBouncyCastle() {
		byte[] ea = GOST28147Engine.getSBox("E-A"), eb = GOST28147Engine.getSBox("E-B");
		// Packs table E-A two nibbles a byte, the inverse of unpack, for the packed 04 40 form.
		byte[] packedA = new byte[64];
		for (int i = 0; i < 64; i++)
			packedA[i] = (byte) (ea[2 * i] << 4 | ea[2 * i + 1]);
		// params null (the default DKE), 04 40 packed, 04 81 80 one nibble a byte
		byte[][] params = { null, cat(new byte[] { 4, 0x40 }, packedA), cat(new byte[] { 4, (byte) 0x81, (byte) 0x80 }, eb) };
		// Reference S-boxes in the same order as params, so index t pairs each encoded form with
		// the table it must select.
		byte[][] sboxes = { unpack(DSTU4145Params.getDefaultDKE()), ea, eb };
		Random r = new Random(5);
		byte[] m100 = new byte[100];
		r.nextBytes(m100);
		for (int t = 0; t < 3; t++) {
			MessageDigestAlg d = caf.getDigestAlg(GOST, params[t], null);
			// The same digest object serves every length, so getDigest must also reset it, or the
			// next result would include earlier input; lengths 0, 32 and 50 give empty input,
			// exactly one 32-byte block and a partial block.
			for (int len : new int[] { 0, 32, 50 }) {
				byte[] m = java.util.Arrays.copyOf(m100, len);
				d.update(m);
				assertArrayEquals("table " + t + " length " + len, gost(sboxes[t], m), d.getDigest());
			}
			// Offsets 0, 5 and 45 with lengths 5, 40 and 55 cover all 100 bytes, feeding the
			// offset form of update across block borders.
			d.update(m100, 0, 5);
			d.update(m100, 5, 40);
			d.update(m100, 45, 55);
			assertArrayEquals("table " + t + " in parts", gost(sboxes[t], m100), d.getDigest());
		}
	}

	static byte[] rev(byte[] a) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[a.length - 1 - i];
		return r;
	}

	/**
	 * Right-aligns the value in len bytes with zero padding on the left; a leading sign byte from
	 * toByteArray is dropped when it does not fit, so 255 (00 FF) becomes 00 00 00 FF for len 4.
	 */
	static byte[] fixed(BigInteger v, int len) {
		byte[] b = v.toByteArray(), r = new byte[len];
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, r, len - n, n);
		return r;
	}

	/** A certificate whose key Q has DSTU 4145 params: named curve id, or explicit ones when named is false. */
	static Certificate cert(String oid, int id, boolean named, ECPoint q) throws Exception {
		// Only the LE OID reverses b, G and the key; any other OID writes them in BouncyCastle's
		// order.
		boolean le = oid.equals(LE);
		ECDomainParameters p = DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier(CURVE + id));
		ECCurve.F2m c = (ECCurve.F2m) p.getCurve();
		DerEncoder e = new DerEncoder();
		// Certificate and TBS sequences; before the key info the TBS holds only an integer and
		// four empty sequences.
		e.SeqBegin(); e.SeqBegin();
		e.addInteger(1);
		e.SeqBegin(); e.SeqEnd(); e.SeqBegin(); e.SeqEnd(); e.SeqBegin(); e.SeqEnd(); e.SeqBegin(); e.SeqEnd();
		e.SeqBegin(); e.SeqBegin(); e.addOid(oid); e.SeqBegin();
		if (named)
			e.addOid(CURVE + id);
		else {
			e.SeqBegin();
			e.SeqBegin();
			// Field polynomial: m, then one integer for a trinomial or a sequence of k1, k2, k3
			// for a pentanomial.
			e.addInteger(c.getM());
			if (c.isTrinomial())
				e.addInteger(c.getK1());
			else {
				e.SeqBegin(); e.addInteger(c.getK1()); e.addInteger(c.getK2()); e.addInteger(c.getK3()); e.SeqEnd();
			}
			e.SeqEnd();
			e.addInteger(c.getA().toBigInteger().intValue());
			// b takes (m + 7) / 8 bytes, for example 21 bytes when m = 163.
			byte[] b = fixed(c.getB().toBigInteger(), (c.getM() + 7) / 8);
			e.addOctets(le ? rev(b) : b);
			e.addSpecific((byte) 2, p.getN().toByteArray());
			byte[] g = DSTU4145PointEncoder.encodePoint(p.getG());
			e.addOctets(le ? rev(g) : g);
			e.SeqEnd();
		}
		e.SeqEnd(); e.SeqEnd();
		byte[] k = DSTU4145PointEncoder.encodePoint(q);
		e.BitstringBegin(); e.addOctets(le ? rev(k) : k); e.BitstringEnd();
		e.SeqEnd();
		e.SeqEnd(); e.SeqEnd();
		return new Certificate(e.getEncoded());
	}

	@Test
	public void verifierAcceptsBouncyCastleSignatureAndRejectsOtherData() throws Exception {
		byte[] data = "signed data".getBytes(), other = "signed datA".getBytes();
		byte[] hash = gost(unpack(DSTU4145Params.getDefaultDKE()), data);
		SecureRandom rnd = new SecureRandom();
		// named 6 (m = 257, 64-byte signature), explicit 0 (pentanomial) and 1 (trinomial)
		int[] ids = { 6, 0, 1 };
		for (int i = 0; i < ids.length; i++) {
			ECDomainParameters p = DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier(CURVE + ids[i]));
			// Private key in 1 .. 2^(bits-1): never zero, and below n because n has that many
			// bits.
			BigInteger d = new BigInteger(p.getN().bitLength() - 1, rnd).add(BigInteger.ONE);
			DSTU4145Signer s = new DSTU4145Signer();
			s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, p), rnd));
			BigInteger[] rs = s.generateSignature(hash);
			// r and s each take the byte length of n; for curve 6 that is 32, which makes bare 64
			// bytes.
			int half = (p.getN().bitLength() + 7) / 8;
			byte[] bare = cat(rev(fixed(rs[0], half)), rev(fixed(rs[1], half)));
			// The same bytes as an OCTET STRING with a one-byte length, which holds while bare is
			// under 128 bytes.
			byte[] wrapped = cat(new byte[] { 4, (byte) bare.length }, bare);
			// The longer OID is not equal to LE, so its certificate is written unreversed while
			// the signature bytes stay reversed.
			for (String oid : new String[] { LE, LE + ".1.1" }) {
				// the public key of d is -d*G
				Certificate cert = cert(oid, ids[i], i == 0, p.getG().multiply(d).negate().normalize());
				for (byte[] sig : new byte[][] { bare, wrapped }) {
					String what = oid + " curve " + ids[i] + " length " + sig.length;
					// A new verifier for each check, so the second check does not see the first
					// check's input.
					MessageVerifierAlg v = caf.getVerifierAlg(null, null, oid, null, cert);
					v.update(data);
					assertTrue(what, v.verify(sig));
					v = caf.getVerifierAlg(null, null, oid, null, cert);
					v.update(other);
					assertFalse(what, v.verify(sig));
				}
			}
		}
	}

	/** SignedData with one DSTU 4145 signer over GOST 34.311 (signed attributes), as other software makes it. */
	static byte[] signedData(byte[] content, Certificate cert, BigInteger d, ECDomainParameters p) throws Exception {
		byte[] dke = unpack(DSTU4145Params.getDefaultDKE());
		DerEncoder a = new DerEncoder();
		// Signed attributes contentType and messageDigest over the content, encoded first with the
		// SET tag.
		a.SetBegin();
		a.SeqBegin(); a.addOid("1.2.840.113549.1.9.3"); a.SetBegin(); a.addOid("1.2.840.113549.1.7.1"); a.SetEnd(); a.SeqEnd();
		a.SeqBegin(); a.addOid("1.2.840.113549.1.9.4"); a.SetBegin(); a.addOctets(gost(dke, content)); a.SetEnd(); a.SeqEnd();
		a.SetEnd();
		byte[] attrs = a.getEncoded();
		DSTU4145Signer s = new DSTU4145Signer();
		s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, p), new SecureRandom()));
		// The signature covers the SET form; only afterwards is the first byte changed to 0xA0,
		// the [0] tag the attributes carry inside SignerInfo, because CMS verification hashes the
		// SET form.
		BigInteger[] rs = s.generateSignature(gost(dke, attrs));
		// 32-byte r and s fit curve 6; 04 40 wraps the 64 bytes as an OCTET STRING.
		byte[] sig = cat(new byte[] { 4, 0x40 }, cat(rev(fixed(rs[0], 32)), rev(fixed(rs[1], 32))));
		attrs[0] = (byte) 0xA0;

		DerEncoder e = new DerEncoder();
		e.SeqBegin(); e.addOid("1.2.840.113549.1.7.2"); e.SpecificBegin((byte) 0xA0); e.SeqBegin();
		e.addInteger(1);
		e.SetBegin(); e.SeqBegin(); e.addOid(GOST); e.SeqEnd(); e.SetEnd();
		e.SeqBegin(); e.addOid("1.2.840.113549.1.7.1");
		e.SpecificBegin((byte) 0xA0); e.addOctets(content); e.SpecificEnd(); e.SeqEnd();
		e.SpecificBegin((byte) 0xA0); e.addObject(cert.getEncoded()); e.SpecificEnd();
		e.SetBegin(); e.SeqBegin();
		e.addInteger(1);
		// The signer is identified by issuer and serial, with the serial being the encoded INTEGER
		// that getSerial returns.
		e.SeqBegin(); e.addObject(cert.getIssuerDN()); e.addObject(cert.getSerial()); e.SeqEnd();
		e.SeqBegin(); e.addOid(GOST); e.SeqEnd();
		e.addObject(attrs);
		e.SeqBegin(); e.addOid(LE); e.SeqEnd();
		// sig already carries 04 40, so the signature field is an OCTET STRING holding an OCTET
		// STRING.
		e.addOctets(sig);
		e.SeqEnd(); e.SetEnd();
		e.SeqEnd(); e.SpecificEnd(); e.SeqEnd();
		return e.getEncoded();
	}

	@Test
	public void cmsWithDstuSignerVerifies() throws Exception {
		ECDomainParameters p = DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier(CURVE + 6));
		BigInteger d = new BigInteger(p.getN().bitLength() - 1, new SecureRandom()).add(BigInteger.ONE);
		Certificate cert = cert(LE, 6, true, p.getG().multiply(d).negate().normalize());
		byte[] cms = signedData("DSTU content".getBytes(), cert, d, p);
		CmsSigned parsed = new CmsSigned(cms);
		parsed.verifyBegin(caf, null);
		assertTrue(parsed.verifyAll());
		assertArrayEquals(cert.getEncoded(), parsed.getSigner(0).getCertificate().getEncoded());

		byte[] changed = cms.clone();
		// ISO-8859-1 maps each byte to one char, so the index is the byte offset; flipping one bit
		// makes the messageDigest attribute stale, so verification must fail.
		int at = new String(changed, "ISO-8859-1").indexOf("DSTU content");
		changed[at] ^= 1;
		parsed = new CmsSigned(changed);
		parsed.verifyBegin(caf, null);
		assertFalse(parsed.verifyAll());
	}
}
