/*
 * Checks PasswordBasedPBES2 and PasswordBasedPBES1 against BouncyCastle's PBKDF2 and PKCS#12
 * generators. Each test builds one object from a password with an explicit salt and count, then
 * builds a second from the first one's encoded parameters. It expects equal keys, a working round
 * trip or equal MACs; one test passes malformed parameters and expects a rejection.
 */
package ua.minevan.DsLib.Algorithms;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PasswordBasedTest {
	static final CryptolibAlgFactory caf = new CryptolibAlgFactory();
	static final byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
	static final byte[] data = "content to protect, 41 bytes long........".getBytes();

	@Test
	public void pbes2DecryptsWithSamePasswordOnly() throws Exception {
		PasswordBasedPBES2 p = new PasswordBasedPBES2("пароль", "1.2.840.113549.1.5.13", salt, 1000,
				"1.2.840.113549.2.9", "2.16.840.1.101.3.4.1.42", caf);
		// A copy of the plaintext with 16 spare bytes, room for padding; encryptFinal works in
		// place and returns the ciphertext length n.
		byte[] ct = Arrays.copyOf(data, data.length + 16);
		int n = p.getEncryptor().encryptFinal(ct, 0, data.length);

		// Built only from the encoded parameters, so salt, count and algorithms must all survive
		// encoding.
		PasswordBasedPBES2 q = new PasswordBasedPBES2("пароль", "1.2.840.113549.1.5.13", p.getParams(), caf);
		// Expected key: PBKDF2 with HMAC-SHA256 over the UTF-8 password, 1000 rounds, 256 bits.
		PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new SHA256Digest());
		g.init("пароль".getBytes("UTF-8"), salt, 1000);
		assertArrayEquals(((KeyParameter) g.generateDerivedParameters(256)).getKey(), q.getEncryptor().getKeyOctets());
		byte[] out = new byte[n];
		int m = q.getEncryptor().decryptFinal(ct, 0, n, out, 0);
		assertArrayEquals(data, Arrays.copyOf(out, m));

		// One letter short; the test passes whether the padding check throws
		// IllegalArgumentException or the output merely differs from data.
		PasswordBasedPBES2 w = new PasswordBasedPBES2("парол", "1.2.840.113549.1.5.13", p.getParams(), caf);
		try {
			m = w.getEncryptor().decryptFinal(ct, 0, n, out, 0);
			assertFalse(Arrays.equals(data, Arrays.copyOf(out, m)));
		} catch (IllegalArgumentException e) {
			// bad padding
		}
	}

	@Test
	public void pbmac1GivesSameMacBothWays() throws Exception {
		PasswordBasedPBES2 p = new PasswordBasedPBES2("secret", "1.2.840.113549.1.5.14", salt, 100,
				"1.2.840.113549.2.9", "1.2.840.113549.2.9", caf);
		PasswordBasedPBES2 q = new PasswordBasedPBES2("secret", "1.2.840.113549.1.5.14", p.getParams(), caf);
		p.getDigester().update(data);
		q.getDigester().update(data);
		assertArrayEquals(p.getDigester().getDigest(), q.getDigester().getDigest());
	}

	@Test(expected = DsAlgorithmException.class)
	public void pbes2RejectsUnknownKdf() throws Exception {
		// The key derivation function is named by the PBES2 OID itself, with no KDF parameters and
		// no encryption scheme.
		DerEncoder de = new DerEncoder();
		de.SeqBegin();
		de.SeqBegin();
		de.addOid("1.2.840.113549.1.5.13");
		de.SeqEnd();
		de.SeqEnd();
		new PasswordBasedPBES2("secret", "1.2.840.113549.1.5.13", de.getEncoded(), caf);
	}

	@Test
	public void pbes1MatchesPkcs12Kdf() {
		MessageDigestAlg sha1 = caf.getDigestAlg("1.3.14.3.2.26", null, null);
		PKCS12ParametersGenerator g = new PKCS12ParametersGenerator(new SHA1Digest());
		// g supplies the reference key, IV and MAC key from the PKCS#12 password bytes with count
		// 5.
		g.init(PKCS12ParametersGenerator.PKCS12PasswordToBytes("smeg".toCharArray()), salt, 5);

		PasswordBasedPBES1 p = new PasswordBasedPBES1("smeg", "1.2.840.113549.3.7", sha1, salt, 5, caf);
		ParametersWithIV kiv = (ParametersWithIV) g.generateDerivedParameters(192, 64);
		assertArrayEquals(((KeyParameter) kiv.getParameters()).getKey(), p.getEncryptor().getKeyOctets());
		// getParams starts with a two-byte tag and length, so bytes 2 to 9 are the 8-byte IV.
		assertArrayEquals(kiv.getIV(), Arrays.copyOfRange(p.getEncryptor().getParams(), 2, 10));

		// Given a digest OID instead of a cipher, PBES1 gives an HMAC-SHA1 keyed with the 160-bit
		// PKCS#12 MAC key.
		PasswordBasedPBES1 mac = new PasswordBasedPBES1("smeg", "1.3.14.3.2.26", sha1, salt, 5, caf);
		HMac h = new HMac(new SHA1Digest());
		h.init(g.generateDerivedMacParameters(160));
		h.update(data, 0, data.length);
		byte[] expected = new byte[20];
		h.doFinal(expected, 0);
		mac.getDigester().update(data);
		assertArrayEquals(expected, mac.getDigester().getDigest());
	}
}
