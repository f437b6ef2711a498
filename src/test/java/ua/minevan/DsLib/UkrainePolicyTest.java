/*
 * Unit tests for the Ukrainian policies: one re-wraps a loaded RSA-signed certificate's body under
 * a different signature algorithm to show that the OCSP digest OID follows the algorithm, and the
 * other checks that the QC policy refuses CRL bypass.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import ua.minevan.DsLib.Certificates.CertificateValidatorCache;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class UkrainePolicyTest {

	static Certificate rsaSigned() throws Exception {
		return new Certificate(Files.readAllBytes(Paths.get(UkrainePolicyTest.class.getResource("/store/leaf.cer").toURI())));
	}

	@Test
	public void ocspDigestFollowsSignatureAlgorithm() throws Exception {
		Certificate rsa = rsaSigned();
		// the same body under a DSTU 4145 signature algorithm
		Two<Pointer, Integer> tbs = rsa.getSignedDataPtr();
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		// Copies the original body (tbs.second bytes), so the two certificates differ only in
		// their algorithm identifier.
		e.addObject(tbs.first.Copy(tbs.second));
		e.SeqBegin();
		e.addOid("1.2.804.2.1.1.1.1.3.1.1");
		e.SeqEnd();
		e.addBitstring(new byte[64], 64, 0);
		e.SeqEnd();
		Certificate dstu = new Certificate(e.getEncoded());

		assertEquals("1.2.804.2.1.1.1.1.2.1", new UkraineStdPolicy().getOcspDigsetOid(dstu));
		assertEquals("1.3.14.3.2.26", new UkraineStdPolicy().getOcspDigsetOid(rsa));
	}

	@Test
	public void qcPolicyNeverBypassesCrl() throws Exception {
		Certificate c = rsaSigned();
		// Checking both cache states shows that the refusal does not depend on trust status.
		assertFalse(new UkraineQcPolicy().allowBypassCrl(c, CertificateValidatorCache.CCHS_TRUSTED));
		assertFalse(new UkraineQcPolicy().allowBypassCrl(c, CertificateValidatorCache.CCHS_UNKNOWN));
	}
}
