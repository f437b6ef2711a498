/*
 * A certificate finder that scans a directory on every lookup. It parses each non-hidden regular
 * file whose lowercase name contains ".c" and returns the encoding of the first one that matches
 * by issuer-and-serial, key identifier or subject DN.
 */
package ua.minevan.DsLib.Certificates;

import java.io.File;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertstoreDir extends CertificateFinder {

	String folder;

	public CertstoreDir(String f) {
		folder = f;
	}

	/**
	 * Returns null for a null folder, an unlistable directory or an unparsable issuer-and-serial
	 * reference.
	 */
	public byte[] findCertificate(int idx, byte[] ref) {
		Pointer rid = new Pointer(null);
		Pointer riss = new Pointer(null);
		Two<Pointer, Integer> tid = null;
		Two<Pointer, Integer> tis = null;
		if (folder == null)
			return null;
		if (idx == FCM_ISSUERnSERIAL) {
			try {
				tid = Ddec.DerGetElementPtr(ref, "Ssi");
				tis = Ddec.DerGetElementPtr(ref, "Ss");
			} catch (DdecException e) {
				return null;
			}
			rid = tid.first;
			riss = tis.first;
		}
		File f = new File(folder);
		File[] fs = f.listFiles();
		if (fs == null)
			return null;

		// found is set before each candidate and reset after it unless a match breaks out of the
		// loop. After the loop it is therefore true only when ct holds the match, and files that
		// fail to parse are skipped.
		boolean found = false;

		Certificate ct = null;

		for (File q : fs) {
			// For example, "a.cer" and "b.crt" are read, while "x.pem" is ignored.
			if (q.getName().toLowerCase().contains(".c"))
				if (!q.isDirectory())
					if (!q.isHidden()) {
						try {
							found = true;
							ct = new Certificate(q.getAbsolutePath());
							if (idx == FCM_ISSUERnSERIAL) {
								byte[] snum = ct.getSerial();
								if (rid.CompareTo(snum)) {
									byte[] iss = ct.getIssuerDN();
									// check Issuer by simple statement
									if (riss.CompareTo(iss))
										break;
								}
							}
							if (idx == FCM_KEYID) {
								byte[] kid = ct.getSubjectKeyIdentifier();
								if (new Pointer(ref).CompareTo(kid))
									break;
							}
							if (idx == FCM_SUBJECT) {
								byte[] snm = ct.getSubjectDN();
								if (new Pointer(ref).CompareTo(snm))
									break;
							}
						} catch (Exception any) {
						}
						found = false;
					}
		}

		if (found)
			return ct.getEncoded();
		return null;
	}
}
