package ua.minevan.DsLib;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.CertificateTest.bytes;
import static ua.minevan.DsLib.CertificateTest.path;

import org.junit.Test;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;

/**
 * x509/ocsp-sha1.der, ocsp-sha512.der: openssl ocsp -issuer ca.pem -cert leaf1.pem -no_nonce
 * [-sha512] -reqout.
 */
public class OcspRequestTest {

	final CryptoAlgorithmFactory factory = new CryptolibAlgFactory();

	@Test
	public void matchesOpensslRequest() throws Exception {
		Certificate leaf = new Certificate(path("leaf1.cer"));
		Certificate ca = new Certificate(path("ca.cer"));
		assertArrayEquals(bytes("ocsp-sha1.der"), new OcspRequest("1.3.14.3.2.26", factory, leaf, ca).getEncoded());
		// without the issuer the authority key identifier (here the SHA-1 of the key) is sent
		assertArrayEquals(bytes("ocsp-sha1.der"),
				new OcspRequest("1.3.14.3.2.26", factory, leaf, (Certificate) null).getEncoded());
	}

	/** 64-byte hashes make each SEQUENCE 151 to 163 bytes long: 81 xx lengths. */
	@Test
	public void lengthsPast127() throws Exception {
		Certificate leaf = new Certificate(path("leaf1.cer"));
		Certificate ca = new Certificate(path("ca.cer"));
		assertArrayEquals(bytes("ocsp-sha512.der"),
				new OcspRequest("2.16.840.1.101.3.4.2.3", factory, leaf, ca).getEncoded());
	}

	@Test(expected = DsAlgorithmException.class)
	public void unknownDigestIsRefused() throws Exception {
		new OcspRequest("1.2.3.4", factory, new Certificate(path("leaf1.cer")), (byte[]) null);
	}
}
