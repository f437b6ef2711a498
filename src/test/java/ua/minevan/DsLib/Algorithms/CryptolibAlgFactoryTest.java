/*
 * Checks CryptolibAlgFactory against known answers and round trips through the shared caf
 * instance. Digests and HMACs are fed through both update overloads and run twice on the same
 * object, which also checks that getDigest resets the state. Ciphers encrypt and decrypt in
 * separate and shared buffers, with chunked calls, and rebuild the decryptor from getOid and
 * getParams. RSA verifiers check a good signature and one with a flipped bit. Unknown OIDs and bad
 * parameters must give null.
 */
package ua.minevan.DsLib.Algorithms;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.DerEncoder;

public class CryptolibAlgFactoryTest {
	static final CryptoAlgorithmFactory caf = new CryptolibAlgFactory();
	static final String GOST = "1.2.804.2.1.1.1.1.2.1";
	// GOST R 34.11-94 test S-boxes (RFC 5831), two values a byte, high nibble first.
	static final String TEST_SBOX = "4a92d80e6b1c7f53eb4c6dfa23810759581da342efc7609b7da1089fe46cb253"
			+ "6c715fd84a9e03b24ba0721d36859cfedb413f590ae7682c1fd057a4923e6b8c";

	/**
	 * Half the message goes through the offset overload and the rest through the array overload,
	 * so both paths must join into one hash.
	 */
	static String run(MessageDigestAlg d, String msg) {
		byte[] b = msg.getBytes();
		d.update(b, 0, b.length / 2);
		d.update(Arrays.copyOfRange(b, b.length / 2, b.length));
		return Hex.toHexString(d.getDigest());
	}

	@Test
	public void digestsGiveKnownAnswers() {
		// packed is an OCTET STRING of 64 bytes (04 40) holding the table as given.
		byte[] packed = Hex.decode("0440" + TEST_SBOX);
		byte[] nibbles = new byte[3 + 128];
		// nibbles is an OCTET STRING with a long-form length of 128 (04 81 80), one table entry
		// per byte, made by splitting every packed byte into its high and low nibble.
		nibbles[0] = 4; nibbles[1] = (byte) 0x81; nibbles[2] = (byte) 0x80;
		for (int i = 0; i < 64; i++) {
			nibbles[3 + 2 * i] = (byte) ((packed[2 + i] >> 4) & 15);
			nibbles[4 + 2 * i] = (byte) (packed[2 + i] & 15);
		}
		Object[][] cases = {
			{ "1.3.14.3.2.26", null, "abc", "a9993e364706816aba3e25717850c26c9cd0d89d" },
			{ "1.3.14.3.2.26", null, "", "da39a3ee5e6b4b0d3255bfef95601890afd80709" },
			{ "2.16.840.1.101.3.4.2.1", null, "abc", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" },
			{ "2.16.840.1.101.3.4.2.1", null, "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq",
				"248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1" },
			// the default DKE
			{ GOST, null, "abc", "a34a53504d8ba070cb73a583146167a0a3c226d793440d9cea24465fe02251f2" },
			{ GOST, packed, "This is message, length=32 bytes", "b1c466d37519b82e8319819ff32595e047a28cb6f83eff1c6916a815a637fffa" },
			{ GOST, nibbles, "Suppose the original message has length = 50 bytes", "471aba57a60a770d3a76130635c1fbea4ef14de51f78b4ae57dd893b62f55208" },
		};
		for (Object[] c : cases) {
			MessageDigestAlg d = caf.getDigestAlg((String) c[0], (byte[]) c[1], null);
			assertEquals(c[0] + " " + c[2], c[3], run(d, (String) c[2]));
			// The same object is run again, so getDigest must leave it ready for a new message.
			assertEquals("second message", c[3], run(d, (String) c[2]));
			// Default parameters come back as null for GOST and as encoded NULL for the other
			// digests; a nibble table comes back in packed form.
			assertArrayEquals(c[1] == null ? (GOST.equals(c[0]) ? null : new byte[] { 5, 0 }) : packed, d.getParams());
		}
		// An unsupported OID under the same GOST arc gives null.
		assertNull(caf.getDigestAlg("1.2.804.2.1.1.1.1.2.2", null, null));
		// A two-byte OCTET STRING is not an acceptable S-box table, so the factory returns null.
		assertNull(caf.getDigestAlg(GOST, new byte[] { 4, 2, 1, 2 }, null));
	}

	@Test
	public void hmacGivesRfcResults() {
		// The 80- and 131-byte keys are longer than the 64-byte hash block, so the key is first
		// hashed.
		byte[] k20 = new byte[20], k80 = new byte[80], k131 = new byte[131];
		Arrays.fill(k20, (byte) 0x0b);
		Arrays.fill(k80, (byte) 0xaa);
		Arrays.fill(k131, (byte) 0xaa);
		String big = "Test Using Larger Than Block-Size Key - Hash Key First";
		// HMAC is requested by HMAC OIDs and also by plain digest OIDs; each pair must give the
		// listed result.
		Object[][] cases = {
			{ "1.2.840.113549.2.7", k20, "Hi There", "b617318655057264e28bc0b6fb378c8ef146be00" },
			{ "1.3.6.1.5.5.8.1.2", "Jefe".getBytes(), "what do ya want for nothing?", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79" },
			{ "1.3.14.3.2.26", k80, big, "aa4ae5e15272d00e95705637ce8a3b55ed402112" },
			{ "1.2.840.113549.2.9", k20, "Hi There", "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7" },
			{ "2.16.840.1.101.3.4.2.1", k131, big, "60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54" },
			{ "1.2.840.113549.2.11", "Jefe".getBytes(), "what do ya want for nothing?",
				"164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737" },
		};
		for (Object[] c : cases) {
			MessageDigestAlg h = caf.getHmacAlg((String) c[0], null, (byte[]) c[1]);
			assertEquals((String) c[0], c[3], run(h, (String) c[2]));
			assertEquals("second message", c[3], run(h, (String) c[2]));
		}
		// getDigest with no update gives the HMAC of an empty message.
		assertEquals("empty message", "5d5d139563c95b5967b9bd9a8c9b233a9dedb45072794cd232dc1b74832607d0",
				Hex.toHexString(caf.getHmacAlg("1.2.840.113549.2.9", null, "key".getBytes()).getDigest()));
	}

	@Test
	public void ciphersEncryptAndDecryptBack() {
		String[] oids = { "1.3.14.3.2.7", "1.2.840.113549.3.7", "1.2.840.113549.3.2" };
		byte[] key = new byte[40];
		Random r = new Random(1);
		r.nextBytes(key);
		for (int n = 0; n < 12 + oids.length; n++) {
			// n from 0 to 11 gives the arcs 1 to 4, 21 to 24 and 41 to 44 by n / 4 * 20 + n % 4 +
			// 1, followed by the three other cipher OIDs.
			String oid = n < 12 ? "2.16.840.1.101.3.4.1." + (n / 4 * 20 + n % 4 + 1) : oids[n - 12];
			// Lengths of 1, 16, 37 and 200 bytes cover less than a block, exactly one block, a
			// partial last block and many blocks.
			for (int len : new int[] { 1, 16, 37, 200 }) {
				byte[] pt = new byte[len];
				r.nextBytes(pt);
				// into another buffer in two parts, then in place by a cipher made from getOid/getParams
				ContentEncryptionAlg enc = caf.getEncryptionAlg(oid, null, key);
				// 16 spare bytes leave room for padding added by encryptFinal.
				byte[] ct = new byte[len + 16];
				int c = enc.encrypt(pt, 0, len / 2, ct, 0);
				c += enc.encryptFinal(pt, len / 2, len - len / 2, ct, c);
				assertFalse(oid, Arrays.equals(pt, Arrays.copyOf(ct, len)));
				ContentEncryptionAlg dec = caf.getEncryptionAlg(enc.getOid(), enc.getParams(), key);
				assertEquals(oid, dec.getOid());
				// Decrypts in place in ct, and decryptFinal continues at p with no further input.
				int p = dec.decrypt(ct, 0, c);
				p += dec.decryptFinal(ct, p, 0);
				assertArrayEquals(oid + " " + len, pt, Arrays.copyOf(ct, p));

				// in place, same IV: same ciphertext; then into another buffer
				ContentEncryptionAlg enc2 = caf.getEncryptionAlg(oid, enc.getParams(), key);
				byte[] buf = Arrays.copyOf(pt, len + 16);
				int c2 = enc2.encrypt(buf, 0, len);
				c2 += enc2.encryptFinal(buf, c2, 0);
				// Equal parameters, and so the same IV, must give the same ciphertext length from
				// the in-place run.
				assertEquals(c, c2);
				byte[] out = new byte[c2];
				ContentEncryptionAlg dec2 = caf.getEncryptionAlg(oid, enc.getParams(), key);
				p = dec2.decrypt(buf, 0, c2 / 2, out, 0);
				p += dec2.decryptFinal(buf, c2 / 2, c2 - c2 / 2, out, p);
				assertArrayEquals(oid + " " + len, pt, Arrays.copyOf(out, p));
			}
		}
		// A null key for arc 5 and a 16-byte key for arc 42 must both give null.
		assertNull(caf.getEncryptionAlg("2.16.840.1.101.3.4.1.5", null, null));
		assertNull(caf.getEncryptionAlg("2.16.840.1.101.3.4.1.42", null, new byte[16]));
	}

	@Test
	public void rsaVerifiersAcceptGoodAndRejectChangedSignature() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		// tbsCertificate: serial, then empty algorithm, issuer, validity and subject, then the key
		DerEncoder de = new DerEncoder();
		de.SeqBegin();
		de.SeqBegin();
		de.addInteger(1);
		for (int i = 0; i < 4; i++) {
			de.SeqBegin();
			de.SeqEnd();
		}
		de.addObject(kp.getPublic().getEncoded());
		de.SeqEnd();
		de.SeqEnd();
		Certificate cert = new Certificate(de.getEncoded());

		byte[] data = "signed content of some length".getBytes();
		// One case names the full signature OID with no digest OID, the other gives SHA-1 plus
		// plain rsaEncryption; each must match the JCA algorithm in the third column.
		String[][] cases = { { null, "1.2.840.113549.1.1.11", "SHA256withRSA" },
				{ "1.3.14.3.2.26", "1.2.840.113549.1.1.1", "SHA1withRSA" } };
		for (String[] c : cases) {
			Signature s = Signature.getInstance(c[2]);
			s.initSign(kp.getPrivate());
			s.update(data);
			byte[] sig = s.sign();
			for (int bad = 0; bad < 2; bad++) {
				MessageVerifierAlg v = caf.getVerifierAlg(c[0], null, c[1], null, cert);
				v.update(data, 0, 10);
				v.update(Arrays.copyOfRange(data, 10, data.length));
				// With bad 0 the signature stays unchanged and must verify; with bad 1 one bit
				// flips and verification must fail.
				sig[7] ^= bad;
				assertEquals(c[2], bad == 0, v.verify(sig));
			}
		}
		// An unknown digest OID gives null instead of a verifier.
		assertNull(caf.getVerifierAlg("1.2.3.4", null, "1.2.840.113549.1.1.1", null, cert));
	}
}
