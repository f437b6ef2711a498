/*
 * Maps OIDs to GOST 34.311, JCA SHA digests, DSTU 4145 and RSA verifiers, HMAC and block ciphers.
 * The SHA-related tables are parallel, so an index found in any one of them selects the JCA name
 * and block size. Verifier and HMAC lookups reduce to getDigestAlg. Every failure, including a JCA
 * provider that lacks an algorithm, gives null rather than an exception.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import ua.minevan.DsLib.Certificate;

/**
 * Builds the algorithms of this package.
 */
public class CryptolibAlgFactory extends CryptoAlgorithmFactory {
	private static final String GOST34311 = "1.2.804.2.1.1.1.1.2.1";
	private static final String DSTU4145LE = "1.2.804.2.1.1.1.1.3.1.1";
	private static final String DSTU4145BE = "1.2.804.2.1.1.1.1.3.1.1.1.1";
	private static final String RSA = "1.2.840.113549.1.1.1";
	private static final String HMAC_SHA1 = "1.3.6.1.5.5.8.1.2";

	// One column a digest: SHA-1, SHA-224, SHA-256, SHA-384, SHA-512.
	private static final String[] shaOids = { "1.3.14.3.2.26", "2.16.840.1.101.3.4.2.4",
			"2.16.840.1.101.3.4.2.1", "2.16.840.1.101.3.4.2.2", "2.16.840.1.101.3.4.2.3" };
	private static final String[] shaNames = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
	/**
	 * Block sizes in bytes, handed to MessageDigestJCA.
	 */
	private static final int[] shaBlocks = { 64, 64, 64, 128, 128 };
	private static final String[] hmacOids = { "1.2.840.113549.2.7", "1.2.840.113549.2.8",
			"1.2.840.113549.2.9", "1.2.840.113549.2.10", "1.2.840.113549.2.11" };
	private static final String[] rsaOids = { "1.2.840.113549.1.1.5", "1.2.840.113549.1.1.14",
			"1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13" };

	/**
	 * One shared generator for random keys and IVs.
	 */
	private static final SecureRandom rnd = new SecureRandom();

	public CryptolibAlgFactory() {
	}

	private static int indexOf(String[] oids, String oid) {
		for (int i = 0; i < oids.length; i++)
			if (oids[i].equals(oid))
				return i;
		return -1;
	}

	@Override
	public MessageDigestAlg getDigestAlg(String oid, byte[] params, Certificate cert) {
		if (GOST34311.equals(oid)) {
			try {
				// A GOST digest whose params the constructor rejects gives null.
				return new MessageDigestGost34311(params);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		int i = indexOf(shaOids, oid);
		if (i < 0)
			return null;
		try {
			return new MessageDigestJCA(oid, shaNames[i], shaBlocks[i]);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public MessageVerifierAlg getVerifierAlg(String digestOid, byte[] digestParams,
			String signOid, byte[] signParams, Certificate cert) {
		if (DSTU4145LE.equals(signOid) || DSTU4145BE.equals(signOid)) {
			// Without a digest OID, DSTU 4145 defaults to GOST 34.311. A digest that can't be
			// built makes the verifier fail too.
			MessageDigestAlg dg = getDigestAlg(digestOid == null ? GOST34311 : digestOid,
					digestParams, cert);
			if (dg == null)
				return null;
			return new MessageVerifierDstu4145(signOid, signParams, cert, dg);
		}
		int i = indexOf(rsaOids, signOid);
		// Bare rsaEncryption takes the digest from digestOid.
		if (RSA.equals(signOid))
			i = indexOf(shaOids, digestOid);
		if (i < 0)
			return null;
		try {
			// The index from one table selects the name in another. For example,
			// "1.2.840.113549.1.1.11" is index 2, which gives "SHA-256" and so "SHA256withRSA".
			return new MessageVerifierRsa15(signOid, signParams, cert,
					shaNames[i].replace("-", "") + "withRSA");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public MessageDigestAlg getHmacAlg(String oid, byte[] params, byte[] key) {
		// An HMAC OID is replaced by the digest at its index, so "1.2.840.113549.2.9" becomes
		// SHA-256. Any other OID is tried directly as a digest, including GOST 34.311.
		int i = indexOf(hmacOids, oid);
		if (i >= 0)
			oid = shaOids[i];
		else if (HMAC_SHA1.equals(oid))
			oid = shaOids[0];
		MessageDigestAlg dg = getDigestAlg(oid, params, null);
		if (dg == null)
			return null;
		return new MessageHmacGeneral(dg, key == null ? new byte[0] : key);
	}

	@Override
	public MessageDigestAlg getMacingAlg(String oid, byte[] params, byte[] key) {
		return getHmacAlg(oid, params, key);
	}

	@Override
	public ContentEncryptionAlg getEncryptionAlg(String oid, byte[] params, byte[] key) {
		int bits = 0;
		int mode = 0;
		int rcX = 0;
		int size;
		int ivSize = 8;
		if (oid == null)
			return null;
		if (oid.startsWith("2.16.840.1.101.3.4.1.")) {
			// Arcs 1..4, 21..24, 41..44: key size by the tens, mode ECB, CBC, OFB, CFB by the units.
			int n;
			try {
				// Example: an OID ending in 42 gives n = 42, mode 2, bits 256 and a 32-byte key; n
				// = 5 or n = 60 is rejected.
				n = Integer.parseInt(oid.substring(21));
			} catch (NumberFormatException e) {
				return null;
			}
			mode = n % 20;
			if (n / 20 > 2 || mode < 1 || mode > 4)
				return null;
			// Tens of 0, 20 and 40 give 128, 192 and 256 bits.
			bits = 128 + n / 20 * 64;
			size = bits / 8;
			ivSize = 16;
		} else if (oid.equals("1.3.14.3.2.7"))
			size = 8;
		else if (oid.equals("1.2.840.113549.3.7"))
			size = 24;
		else if (oid.equals("1.2.840.113549.3.2")) {
			// rcX is nonzero only for this OID. The other two non-AES OIDs take 8- and 24-byte
			// keys, all with an 8-byte IV.
			rcX = 2;
			size = 16;
		} else
			return null;

		byte[] k = new byte[size];
		// A longer key is cut to size; a shorter one gives null.
		if (key == null)
			rnd.nextBytes(k);
		else if (key.length < size)
			return null;
		else
			System.arraycopy(key, 0, k, 0, size);
		// The default params are a DER OCTET STRING (tag 4 and a length byte) around a random IV:
		// 18 bytes for AES, 10 otherwise.
		if (params == null) {
			params = new byte[2 + ivSize];
			rnd.nextBytes(params);
			params[0] = 4;
			params[1] = (byte) ivSize;
		}
		try {
			if (bits != 0)
				return new ContentEncryptionAes(bits, mode, params, k);
			return new ContentEncryptionDesRc2(rcX, size, 2, params, k);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			// k is zeroed on every exit, even after the constructor has run, so the cipher object
			// must not keep this array itself.
			Arrays.fill(k, (byte) 0);
		}
	}
}
