/*
 * The base cache used in chain validation, holding the status codes shared by all caches. Every
 * method is a default that reports UNKNOWN, null or nothing, so a plain instance knows no
 * certificates, CRLs or OCSP responses and reports no OCSP support.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.OcspResponse;
import ua.minevan.DsLib.Utils.Two;

public class CertificateValidatorCache {

	/**
	 * These status codes are returned as the Integer half of Two results and are passed to the
	 * status setters.
	 */
	public static final int CCHS_UNKNOWN = 0;
	public static final int CCHS_TMPVALID = 1;

	public static final int CCHS_TRUSTED = 2;
	public static final int CCHS_UNTRUSTED = 3;

	public static final int CCHS_CRL_IGNORE = 7;
	public static final int CCHS_INVALIDATE = 8;

	public int getCertStatus(Certificate c) throws CertificateException {
		// reaction on exception can be resolved only by final application
		return CCHS_UNKNOWN;
	}

	/**
	 * Returns a pair made of the issuer, null when not found, and its status code.
	 */
	public Two<Certificate, Integer> getSignerOf(Certificate c) throws CertificateException {
		return new Two<Certificate, Integer>(null, CCHS_UNKNOWN);
	}

	public void setCertStatus(Certificate c, int status, long notOn) {
	}

	public Two<CertRevocationList, Integer> getCrl(String nm) {
		return new Two<CertRevocationList, Integer>(null, CCHS_UNKNOWN);
	}

	// / добавление CRL в кэш с принудительным указанием статуса
	// / \param nm - имя файла с CRL
	// / \param status - статус кэша по этому CRL
	// / \param notOn - время до которого действительны кэш
	public void setCrlStatus(String nm, int status, long notOn) {
	}

	public CertRevocationList getCrlByRef(byte[] ref, byte[] thumb) {
		return null;
	}

	public OcspResponse getOcspByRef(byte[] ref) {

		return null;
	}

	public CertificateFinder getCertificateFinder() {
		return null;
	}

	public boolean isOcspSupport() {
		return false;
	}

	public byte[] getOcsp(String url, byte[] request) {
		return null;
	}
}
