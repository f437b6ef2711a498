/*
 * A certificate finder over an in-memory list of DER encodings. It is seeded with the additional
 * certificates of a signed CMS message and can be extended with addCertificate. Each lookup parses
 * every stored certificate again and returns the first encoding that matches the requested mode.
 */
package ua.minevan.DsLib.Certificates;

import java.util.ArrayList;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertstoreCms extends CertificateFinder {

	protected ArrayList<byte[]> certs = new ArrayList<byte[]>();

	/**
	 * Indexes are read from 0 until getAdditionalCertificate returns null; a null message gives an
	 * empty store.
	 */
	public CertstoreCms(CmsSigned pkcs7) {
		if (pkcs7 != null) {
			int i = 0;
			Certificate c = pkcs7.getAdditionalCertificate(i++);
			while (c != null) {
				certs.add(c.getEncoded());
				c = pkcs7.getAdditionalCertificate(i++);
			}
		}
	}

	public byte[] findCertificate(int type, byte[] value) throws CertificateException {

		for( byte[] certEncoded : certs) {
			Certificate c = new Certificate(certEncoded);
			if (type == FCM_KEYID) {
				byte[] kid = c.getSubjectKeyIdentifier();
				if (new Pointer(kid).CompareTo(value))
					return certEncoded;
			}
			if (type == FCM_SUBJECT) {
				byte[] snm = c.getSubjectDN();
				if (new Pointer(snm).CompareTo(value))
					return certEncoded;
			}
			// For issuer-and-serial, the serial and the issuer are parsed out of the value, and a
			// parse failure ends the whole search with null. Both the serial and the issuer DN
			// must compare equal.
			if (type == FCM_ISSUERnSERIAL) {
				Two<Pointer, Integer> rid = null;
				Two<Pointer, Integer> riss = null;
				try {
					rid = Ddec.DerGetElementPtr(value, "Ssi");
					riss = Ddec.DerGetElementPtr(value, "Ss");
				} catch (DdecException dex) {
					return null;
				}
				byte[] snum = c.getSerial();
				if (rid.first.CompareTo(snum)) {
					byte[] iss = c.getIssuerDN();
					// check Issuer by simple statement
					if (riss.first.CompareTo(iss))
						return certEncoded;
				}
			}
		}
		
		return null;
	}
	
	public void addCertificate( byte[] cert) {
		// Stores a clone, so later changes to the caller's array do not reach the store.
		certs.add( cert.clone());
	}
}
