/*
 * Reads the test CRL and an empty CRL with CertRevocationList, and checks the header fields, the
 * signature check and each certificate's status at chosen times. status() wraps
 * isCertificateValidAt, which returns validity at a time together with a reason code: a revocation
 * reason, REASON_HOLD, REASON_REMOVE or REASON_NOT_IN_CRL.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.CertRevocationList.*;
import static ua.minevan.DsLib.CertificateTest.at;
import static ua.minevan.DsLib.CertificateTest.bytes;
import static ua.minevan.DsLib.CertificateTest.path;

import org.junit.Test;

import ua.minevan.DsLib.Utils.Two;

/**
 * x509/ca.crl (checked with openssl crl -CAfile): 1002 on hold 2024-02-01, 1001 keyCompromise
 * 2024-03-01, 1002 removeFromCRL 2024-04-01; CRL number 300. empty.crl: openssl ca -gencrl.
 */
public class CertRevocationListTest {

	/**
	 * Loads the certificate from the x509 resources and asserts both parts of the pair; the
	 * failure message names the certificate and the time.
	 */
	static void status(CertRevocationList crl, String cert, String time, boolean valid, int reason)
			throws Exception {
		Two<Boolean, Integer> r = crl.isCertificateValidAt(new Certificate(path(cert)), at(time));
		assertEquals(cert + " at " + time, valid, r.first);
		assertEquals(cert + " at " + time, reason, (int) r.second);
	}

	@Test
	public void readsListAsOpensslShowsIt() throws Exception {
		CertRevocationList crl = new CertRevocationList(path("ca.crl"));
		Certificate ca = new Certificate(path("ca.cer"));
		assertArrayEquals(ca.getSubjectDN(), crl.getIssuerDN());
		assertEquals(at("20240601000000"), crl.thisUpdate());
		assertEquals(at("20500101000000"), crl.nextUpdate()); // GeneralizedTime
		// nextUpdate itself still counts as valid, while one second before thisUpdate does not, so
		// both ends are inclusive.
		assertTrue(crl.isValidAtTime(at("20500101000000")));
		assertFalse(crl.isValidAtTime(at("20240531235959")));
		assertEquals(300, crl.getCrlNumber());
		assertTrue(crl.isSignedBy(ca));
		assertFalse(crl.isSignedBy(new Certificate(path("leaf1.cer"))));
		status(crl, "leaf1.cer", "20250101000000", false, 1); // keyCompromise
		// leaf2 is listed, but its latest entry is a removal, so it reads as valid with
		// REASON_REMOVE.
		status(crl, "leaf2.cer", "20250101000000", true, REASON_REMOVE);
		status(crl, "v1.cer", "20250101000000", true, REASON_NOT_IN_CRL);
		// One second before leaf1's compromise date the entry does not apply yet, so leaf1 counts
		// as not in the list.
		status(crl, "leaf1.cer", "20240229235959", true, REASON_NOT_IN_CRL);
	}

	@Test
	public void holdCountsFromItsDateUntilItsRemoval() throws Exception {
		CertRevocationList crl = new CertRevocationList(bytes("ca.crl"));
		// Times one second before and exactly at each boundary: the hold applies from its own date
		// to the last second before removal, and the removal date itself reads as valid.
		status(crl, "leaf2.cer", "20240131235959", true, REASON_NOT_IN_CRL);
		status(crl, "leaf2.cer", "20240201000000", false, REASON_HOLD);
		status(crl, "leaf2.cer", "20240331235959", false, REASON_HOLD);
		status(crl, "leaf2.cer", "20240401000000", true, REASON_REMOVE);
	}

	/** No revoked certificates: the optional revokedCertificates is absent before [0] extensions. */
	@Test
	public void emptyListKeepsItsExtensions() throws Exception {
		CertRevocationList crl = new CertRevocationList(bytes("empty.crl"));
		assertEquals(7, crl.getCrlNumber());
		assertFalse(crl.isValidAtTime(at("20240701000001")));
		status(crl, "leaf1.cer", "20240615000000", true, REASON_NOT_IN_CRL);
	}
}
