/*
 * Defines the lookup that turns algorithm OIDs and DER parameters into digest, verifier, HMAC and
 * cipher objects. CryptolibAlgFactory is the implementation in this document.
 */
package ua.minevan.DsLib.Algorithms;

import ua.minevan.DsLib.Certificate;

/**
 * Makes algorithm objects by OID. Each member returns null for an algorithm it does not know or
 * cannot use with the given parameters, key or certificate.
 */
public abstract class CryptoAlgorithmFactory {
	public abstract MessageDigestAlg getDigestAlg(String oid, byte[] params, Certificate cert);

	/** digestOid may be null where the signature algorithm implies the digest. */
	public abstract MessageVerifierAlg getVerifierAlg(String digestOid, byte[] digestParams,
			String signOid, byte[] signParams, Certificate cert);

	/** oid is an HMAC or a digest OID; a null key means an empty key. */
	public abstract MessageDigestAlg getHmacAlg(String oid, byte[] params, byte[] key);

	/** A null key gives a random key and null params a random IV. */
	public abstract ContentEncryptionAlg getEncryptionAlg(String oid, byte[] params, byte[] key);

	/**
	 * CryptolibAlgFactory answers this with the same lookup as getHmacAlg.
	 */
	public abstract MessageDigestAlg getMacingAlg(String oid, byte[] params, byte[] key);
}
