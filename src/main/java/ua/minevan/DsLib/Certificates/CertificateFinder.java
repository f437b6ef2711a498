/*
 * The base lookup takes a search-mode code and key bytes and always returns null, so subclasses
 * supply the actual search.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertificateException;

public class CertificateFinder {

	public static final int FCM_ISSUERnSERIAL = 0;
	public static final int FCM_KEYID = 1;
	public static final int FCM_SUBJECT = 2;

	protected CertificateFinder() {
	}

	public byte[] findCertificate(int code, byte[] value) throws CertificateException {
		return null;
	}

}
