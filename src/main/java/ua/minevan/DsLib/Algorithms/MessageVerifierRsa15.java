/*
 * Verifies RSA signatures with a JCA Signature named by algName, keyed from the certificate's
 * SubjectPublicKeyInfo. An unusable key leaves initialized false, and an update error also clears
 * it. In either case verify returns false instead of throwing. Otherwise verify returns
 * Signature.verify's result, or false on SignatureException.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import ua.minevan.DsLib.Certificate;

public class MessageVerifierRsa15 extends MessageVerifierAlg {
	private Signature sign;
	private boolean initialized;

	MessageVerifierRsa15(String oid, byte[] params, Certificate cert,
			String algName) throws NoSuchAlgorithmException {
		initialized = false;

		byte[] pki = cert.getPublicKeyInfo();
		X509EncodedKeySpec pkeySpec = new X509EncodedKeySpec(pki);
		// Unknown algorithm names throw NoSuchAlgorithmException to the caller, unlike key errors,
		// which only leave the object uninitialized.
		sign = Signature.getInstance(algName);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		try {
			PublicKey pk = kf.generatePublic(pkeySpec);
			sign.initVerify(pk);
		} catch (InvalidKeySpecException e) {
			return;
		} catch (InvalidKeyException e) {
			return;
		}
		initialized = true;
	}

	@Override
	public void update(byte[] data) {
		try {
			sign.update(data);
		} catch (SignatureException e) {
			// After an update failure every later verify returns false.
			initialized = false;
		}
	}

	@Override
	public void update(byte[] data, int off, int len) {
		try {
			sign.update(data, off, len);
		} catch (SignatureException e) {
			initialized = false;
		}
	}

	@Override
	public boolean verify(byte[] signature) {
		if (!initialized)
			return false;
		try {
			return sign.verify(signature);
		} catch (SignatureException e) {
			return false;
		}
	}
}
