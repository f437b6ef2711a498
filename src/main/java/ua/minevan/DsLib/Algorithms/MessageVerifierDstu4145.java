/*
 * Verifies DSTU 4145 elliptic-curve signatures with cryptolib's Ecc4145 over a hash from the
 * supplied MessageDigestAlg. The constructor uses initializeEccByCert to read the curve and public
 * point from the certificate. If that fails, initialized stays false and verify returns false.
 * update feeds the digest; verify consumes it once, then checks the signature raw and, when it
 * carries an OCTET STRING header, unwrapped.
 */
package ua.minevan.DsLib.Algorithms;

import java.math.BigInteger;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Non-thread-safe! (by cryptolib)
 */

public class MessageVerifierDstu4145 extends MessageVerifierAlg {
	private MessageDigestAlg digestAlg;
	private Ecc4145 ecc;
	private EcPoint keyQ;
	private boolean initialized;

	/**
	 * Reverses in place; for an odd length the middle byte stays put.
	 */
	static void reverse(byte[] a) {
		for (int i = 0; i < a.length / 2; i++) {
			byte t = a[i];
			a[i] = a[a.length - i - 1];
			a[a.length - i - 1] = t;
		}
	}

	/**
	 * Fills ecc and h from the certificate and returns false on any parse or setup failure. The
	 * key algorithm OID selects the byte order of field elements: the shorter OID means
	 * little-endian, the longer one big-endian. Any other OID is rejected.
	 */
	static boolean initializeEccByCert(Certificate cert, Ecc4145 ecc, EcPoint h) {
		int bigEndian;
		String oid = cert.getPublicKeyAlgOid();
		if (oid.equals("1.2.804.2.1.1.1.1.3.1.1"))
			bigEndian = 0;
		else if (oid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
			bigEndian = 1;
		else
			return false;

		byte[] buf;
		byte[] pki = cert.getPublicKeyInfo();
		try {
			buf = Ddec.DerGetElementBuf(pki, "SSdSx");
		} catch (DdecException e) {
			return false;
		}
		// A leading tag 6 (OBJECT IDENTIFIER) names a standard curve. Anything else is read as
		// explicit field and curve parameters.
		if (buf[0] != 6) {
			int m;
			int k1 = 0;
			int k2 = 0;
			int kn = 0;

			try {
				// m is read first. Then either a single k1 or the triple kn, k2, k1 is read; with
				// neither present, all three stay 0.
				m = Ddec.DerGetElementInt(buf, "Soe0SI");
				if (Ddec.DerIsElementPresent(buf, "Soe0SiI"))
					k1 = Ddec.DerGetElementInt(buf, "Soe0SiI");
				else if (Ddec.DerIsElementPresent(buf, "Soe0SiSI")) {
					kn = Ddec.DerGetElementInt(buf, "Soe0SiSI");
					k2 = Ddec.DerGetElementInt(buf, "Soe0SiSiI");
					k1 = Ddec.DerGetElementInt(buf, "Soe0SiSiiI");
				}
			} catch (DdecException e) {
				return false;
			}
			if (!ecc.SetBaseField(m, k1, k2, kn))
				return false;

			int a;
			int b[];
			BigInteger P;
			try {
				a = Ddec.DerGetElementInt(buf, "Soe0sI");
				byte[] tmp = Ddec.DerGetElementBuf(buf, "Soe0siQ");
				if (bigEndian != 0)
					b = ecc.fromByteArrayEl(tmp);
				else
					b = ecc.fromByteArrayLsbEl(tmp);
				byte[] PP = Ddec.DerGetElementBuf(buf, "Soe0siqI");
				// BigInteger reads PP as big-endian two's complement, so a leading zero byte keeps
				// the value positive.
				P = new BigInteger(PP);
			} catch (DdecException e) {
				return false;
			}
			if (!ecc.SetCurve(a, b, P))
				return false;

			try {
				byte[] bQ = Ddec.DerGetElementBuf(buf, "Soe0siqiQ");
				int[] P2;
				if (bigEndian != 0)
					P2 = ecc.fromByteArrayEl(bQ);
				else
					P2 = ecc.fromByteArrayLsbEl(bQ);
				if (!ecc.SetBasePoint(ecc.ExpandPoint(P2)))
					return false;
			} catch (DdecException e) {
				return false;
			}
		} else {
			if (!ecc.SetStdParamsByEncodedOid(buf, 0))
				return false;
		}

		int[] k;
		try {
			buf = Ddec.DerGetElementBuf(pki, "SsG=Q");
			if (bigEndian != 0)
				k = ecc.fromByteArrayEl(buf);
			else {
				// Both branches end in fromByteArrayEl, so a little-endian key is reversed first.
				reverse(buf);
				k = ecc.fromByteArrayEl(buf);
			}
		} catch (DdecException e) {
			return false;
		}

		EcPoint qq = ecc.ExpandPoint(k);

		// h is the constructor's keyQ, so this call is how the verifier receives the public point.
		h.update(qq.x, qq.y);

		return true;
	}

	MessageVerifierDstu4145(String oid, byte[] params, Certificate cert,
			MessageDigestAlg digestAlg) {
		this.digestAlg = digestAlg;
		initialized = false;

		ecc = new Ecc4145();
		keyQ = new EcPoint();

		if (!initializeEccByCert(cert, ecc, keyQ))
			return;

		initialized = true;
	}

	@Override
	public void update(byte[] data, int off, int len) {
		digestAlg.update(data, off, len);
	}

	@Override
	public void update(byte[] data) {
		digestAlg.update(data, 0, data.length);
	}

	@Override
	public boolean verify(byte[] signature) {
		if (!initialized)
			return false;
		if (signature.length < 2)
			return false;

		// The digest is consumed here, so each verify must be preceded by a full set of updates.
		byte[] hash = digestAlg.getDigest();

		// A signature no longer than ecc.SignSize is checked as it stands.
		if (signature.length <= ecc.SignSize) {
			return ecc.Check(keyQ, hash, signature);
		}
		int signOff = 0;
		// Strips an OCTET STRING header. In short form (total at most 129 bytes) the second byte
		// must equal length−2: 66 bytes starting 04 40 give signOff 2. In long form, 0x81 plus a
		// length equal to length−3 gives signOff 3.
		if (signature[0] == 4 /* OCTET STRING */) {
			if (signature.length <= 129) {
				if (signature[1] == signature.length - 2)
					signOff = 2;
			} else {
				if ((signature[1] & 0xFF) == 129)
					if ((signature[2] & 0xFF) == signature.length - 3)
						signOff = 3;
			}
		}
		if (signOff > 0) {
			byte[] signature2 = new byte[signature.length - signOff];
			System.arraycopy(signature, signOff, signature2, 0,
					signature.length - signOff);
			if (ecc.Check(keyQ, hash, signature2))
				return true;

			// If the unwrapped check failed and the whole array is longer than twice BaseSize, the
			// raw check below is skipped.
			if (signature.length > ecc.BaseSize * 2)
				return false;
		}
		return ecc.Check(keyQ, hash, signature);
	}
}
