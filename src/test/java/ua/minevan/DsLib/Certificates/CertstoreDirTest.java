/*
 * Checks CertstoreDir lookups by issuer and serial, by key identifier and by subject name over a
 * folder filled by CertificateDirHttpCacheTest.store, including misses and a folder that does not
 * exist.
 */
package ua.minevan.DsLib.Certificates;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.Certificates.CertificateDirHttpCacheTest.cert;
import static ua.minevan.DsLib.Certificates.CertificateFinder.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.DerEncoder;

public class CertstoreDirTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an issuer-and-serial SEQUENCE from the encoded INTEGER that getSerial returns, so a
	 * serial from another certificate can be paired with this issuer.
	 */
	static byte[] issuerAndSerial(Certificate c, byte[] serial) throws Exception {
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addObject(c.getIssuerDN());
		e.addObject(serial);
		e.SeqEnd();
		return e.getEncoded();
	}

	@Test
	public void findCertificate() throws Exception {
		// the CRL is skipped as unreadable; leaf and leaf2 share a serial under two issuers
		String dir = CertificateDirHttpCacheTest.store(tmp, "s", "ca.crl", "leaf.cer", "leaf2.cer", "noaki.cer");
		CertstoreDir st = new CertstoreDir(dir);
		Certificate leaf = cert("leaf.cer");
		Certificate leaf2 = cert("leaf2.cer");
		Certificate noaki = cert("noaki.cer");
		Certificate ca = cert("ca.cer");

		assertArrayEquals(leaf.getEncoded(), st.findCertificate(FCM_ISSUERnSERIAL, issuerAndSerial(leaf, leaf.getSerial())));
		assertArrayEquals(leaf2.getEncoded(), st.findCertificate(FCM_ISSUERnSERIAL, issuerAndSerial(leaf2, leaf2.getSerial())));
		assertArrayEquals(leaf2.getEncoded(), st.findCertificate(FCM_KEYID, leaf2.getSubjectKeyIdentifier()));
		assertArrayEquals(noaki.getEncoded(), st.findCertificate(FCM_SUBJECT, noaki.getSubjectDN()));

		// ca.cer is not in the folder, so leaf2's issuer with ca's serial, ca's key id and ca's
		// subject all give null.
		assertNull(st.findCertificate(FCM_ISSUERnSERIAL, issuerAndSerial(leaf2, ca.getSerial())));
		assertNull(st.findCertificate(FCM_KEYID, ca.getSubjectKeyIdentifier()));
		assertNull(st.findCertificate(FCM_SUBJECT, ca.getSubjectDN()));
		// A missing folder also gives null rather than an exception.
		assertNull(new CertstoreDir(new File(dir, "absent").getPath()).findCertificate(FCM_SUBJECT, noaki.getSubjectDN()));
	}
}
