/*
 * A validator cache backed by two certificate finders and a URI transport. Matches in the trusted
 * store count as trusted, while matches in the general store only supply issuers. CRLs and OCSP
 * responses are fetched over the transport. The status setters do nothing, so nothing fetched is
 * remembered between calls.
 */
package ua.minevan.DsLib.Certificates;

import java.io.IOException;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Two;

public class CertificateConstructedCache extends CertificateValidatorCache {

	protected CertificateFinder trustedStore;
	protected CertificateFinder generalStore;
	protected UriTransport transport;

	public CertificateConstructedCache(CertificateFinder trustedStorage, CertificateFinder generalStorage, UriTransport uriTransport) {
		trustedStore = trustedStorage;
		generalStore = generalStorage;
		transport = uriTransport;
	}

	/**
	 * Looks the certificate up in the trusted store by subject key identifier, or by subject DN
	 * when it has none. The result is TRUSTED only if the stored encoding equals this certificate;
	 * every other outcome is UNKNOWN.
	 */
	public int getCertStatus(Certificate c) throws CertificateException {
		int res = CCHS_UNKNOWN;
		byte[] subjKID = c.getSubjectKeyIdentifier();
		byte[] subjDn = c.getSubjectDN();
		byte[] certEnc;
		if (subjKID != null)
			certEnc = trustedStore.findCertificate(CertificateFinder.FCM_KEYID, subjKID);
		else
			certEnc = trustedStore.findCertificate(CertificateFinder.FCM_SUBJECT, subjDn);
		if (certEnc != null) {
			if (c.isEqualTo(certEnc))
				res = CCHS_TRUSTED;
		}
		return res;
	}

	public void setCertStatus(Certificate c, int status, long notOn) {
	}

	public Two<CertRevocationList, Integer> getCrl(String nm) {
		int res = CCHS_UNKNOWN;
		CertRevocationList rlt = null;

		// Only the text before the first '|' is used as the URL, and a URL not starting with http:
		// is marked CRL_IGNORE without any download.
		String url = nm.split("[|]")[0];
		if (url.indexOf("http:") != 0)
			return new Two<CertRevocationList, Integer>(rlt, CCHS_CRL_IGNORE);

		// Download or parse failures are swallowed, which returns a null list with UNKNOWN status.
		try {
			byte[] crl = transport.get(url, null, null);
			rlt = new CertRevocationList(crl);
		} catch (Exception ex) {
		}
		return new Two<CertRevocationList, Integer>(rlt, res);
	}

	public void setCrlStatus(String nm, int status, long notOn) {
	}

	public CertificateFinder getCertificateFinder() {
		return generalStore;
	}

	/**
	 * Searches for the issuer by authority key identifier, or by issuer DN when that is absent.
	 * The trusted store is tried first and gives TRUSTED; the general store comes next and gives
	 * UNKNOWN. If neither finds it, the certificate is null.
	 */
	public Two<Certificate, Integer> getSignerOf(Certificate c) throws CertificateException {
		int res = CCHS_UNKNOWN;
		Certificate issuer = null;
		byte[] akid = c.getAuthorityKeyIdentifier();
		byte[] issDn = c.getIssuerDN();
		byte[] certEnc;
		if (akid != null)
			certEnc = trustedStore.findCertificate(CertificateFinder.FCM_KEYID, akid);
		else
			certEnc = trustedStore.findCertificate(CertificateFinder.FCM_SUBJECT, issDn);
		if (certEnc != null) {
			issuer = new Certificate(certEnc);
			res = CCHS_TRUSTED;
		} else if (generalStore != null) {
			if (akid != null)
				certEnc = generalStore.findCertificate(CertificateFinder.FCM_KEYID, akid);
			else
				certEnc = generalStore.findCertificate(CertificateFinder.FCM_SUBJECT, issDn);
			if (certEnc != null) {
				issuer = new Certificate(certEnc);
				res = CCHS_UNKNOWN;
			}
		}
		return new Two<Certificate, Integer>(issuer, res);
	}

	public boolean isOcspSupport() {
		return true;
	}

	/**
	 * Posts the DER request as application/ocsp-request; an I/O failure yields null.
	 */
	public byte[] getOcsp(String url, byte[] request) {
		try {
			return transport.post(url, request, "application/ocsp-request", null);
		} catch (IOException e) {
		}
		return null;
	}
}
