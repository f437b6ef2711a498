/*
 * Declares what signing and decryption code asks of a key holder: its public key, its digest and
 * signature algorithms, streaming digest and signature computation, and session-key unwrapping.
 * Update and get methods work in pairs; SignerInfo, for example, calls signatureUpdate and then
 * signatureGet.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsException;

/**
 * A signer's or recipient's private key, handed in by the library's caller. The library holds
 * no implementation.
 */
public abstract class PrivateKey {
	/** SubjectPublicKeyInfo of the matching public key, DER. */
	public abstract byte[] getPublicKeyInfo() throws DsException;

	/**
	 * Digest algorithm OID, which SignerInfo copies into a new signer.
	 */
	public abstract String getDigestOid();

	/** Digest algorithm parameters, DER, or null when absent. */
	public abstract byte[] getDigestParams();

	/** Signature algorithm OID of a request or certificate ("1.2.840.113549.1.1.11"). */
	public abstract String getHashWithSignOid();

	public abstract byte[] getHashWithSignParams();

	public abstract void digestUpdate(byte[] data) throws DsException;

	/** The digest of what was fed, then ready for a new message. */
	public abstract byte[] digestGet() throws DsException;

	public abstract void signatureUpdate(byte[] data) throws DsException;

	/** The signature of what was fed, as a CMS signature value. */
	public abstract byte[] signatureGet() throws DsException;

	/** The signature of what was fed, as the BIT STRING content of a request or certificate. */
	public abstract byte[] signatureGetAsRequest() throws DsException;

	/**
	 * Returns the session key unwrapped from wrappedKey, using the wrap algorithm, the originator
	 * key and ukm as given.
	 */
	public abstract byte[] decryptSessionKey(String wrapOid, byte[] wrapParams, byte[] wrappedKey,
			String originatorKeyAlgOid, byte[] originatorKey, byte[] ukm) throws DsException;
}
