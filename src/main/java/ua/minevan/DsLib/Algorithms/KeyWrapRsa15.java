/*
 * Wraps a key by encrypting it with the RSA public key from a certificate, using PKCS#1 v1.5
 * padding. The constructor builds the cipher in encrypt mode and sets initialized only when the
 * key info parses and is accepted. wrap refuses with false until then, and a successful wrap
 * stores the ciphertext that getWrappedKey returns.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import ua.minevan.DsLib.Certificate;

public class KeyWrapRsa15 extends KeyWrapAlg {

	private int mode;
	private Cipher cipher;
	private byte[] wrappedKey;
	private boolean initialized;

	public KeyWrapRsa15(int mode, Certificate cert, CryptolibAlgFactory caf)
			throws NoSuchAlgorithmException {
		this.mode = mode;
		initialized = false;

		byte[] pki = cert.getPublicKeyInfo();
		X509EncodedKeySpec pkeySpec = new X509EncodedKeySpec(pki);
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pk = kf.generatePublic(pkeySpec);

			cipher.init(Cipher.ENCRYPT_MODE, pk);
		} catch (NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException();
		} catch (InvalidKeySpecException e) {
			// A key that cannot be parsed or accepted does not throw here: the object is still
			// built but stays uninitialized, so every later wrap returns false.
			return;
		} catch (InvalidKeyException e) {
			return;
		}
		initialized = true;
	}

	@Override
	public String getOid() {
		return "1.2.840.113549.1.1.1";
	}

	@Override
	public byte[] getParams() {
		// DER encoding of ASN.1 NULL (tag 5, length 0), the usual parameter for the rsaEncryption
		// identifier returned by getOid.
		return new byte[] { 5, 0 };
	}

	@Override
	public boolean wrap(byte[] key) {
		if (!initialized)
			return false;
		byte[] rv;
		try {
			// On a cipher error wrappedKey keeps its earlier value, which is null before any
			// successful wrap.
			rv = cipher.doFinal(key);
		} catch (GeneralSecurityException e) {
			return false;
		}
		wrappedKey = rv;
		return true;
	}

	@Override
	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	@Override
	public byte[] getEphemeralKey() {
		// RSA transport involves no ephemeral key, so callers always get null.
		return null;
	}
}
