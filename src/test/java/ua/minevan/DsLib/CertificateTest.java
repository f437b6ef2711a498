/*
 * Parses the openssl-made certificates under x509/ with Certificate and checks names, times, key
 * usage, extended key usage, extension lookup, URIs and identifiers against openssl's output. It
 * also checks that inputs with wrong lengths are rejected and that DerEncoder rebuilds a
 * certificate byte for byte. The static helpers path, bytes and at are shared with
 * CertRevocationListTest.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

/**
 * x509/: made with openssl ca (ca.cer, leaf1.cer, leaf2.cer; v1.cer has no extensions); the
 * expected values are those of openssl x509 -text and asn1parse.
 */
public class CertificateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Turns a classpath resource under /x509/ into a file path for the constructors that take a
	 * path.
	 */
	static String path(String name) throws Exception {
		return new File(CertificateTest.class.getResource("/x509/" + name).toURI()).getPath();
	}

	static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(new File(path(name)).toPath());
	}

	/**
	 * Parses yyyyMMddHHmmss as UTC into epoch milliseconds, the unit the time methods compare
	 * against.
	 */
	static long at(String utc) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(utc).getTime();
	}

	/**
	 * Two hex digits per byte; a lone final digit is ignored.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void readsLeafAsOpensslShowsIt() throws Exception {
		Certificate c = new Certificate(path("leaf1.cer"));
		Certificate ca = new Certificate(bytes("ca.cer"));
		// getSerial returns the whole DER INTEGER, including tag 02 and length 02.
		assertArrayEquals(hex("02021001"), c.getSerial());
		assertArrayEquals(ca.getSubjectDN(), c.getIssuerDN());
		assertEquals("Leaf One", c.getSubjectName("CN"));
		assertEquals("Example Org", c.getSubjectName("O"));
		assertEquals("1234567890", c.getSubjectName("2.5.4.5"));
		assertEquals("Example Test CA", c.getIssuerName("CN"));
		assertEquals(at("20240115000000"), c.getNotBefore());
		// Valid at the notAfter second and not one second later, so the end is inclusive.
		assertTrue(c.isValidAtTime(at("20340115000000")));
		assertFalse(c.isValidAtTime(at("20340115000001")));
		assertFalse(c.isCA());
		assertEquals((byte) 0xC0, c.getKu()); // digitalSignature, nonRepudiation
		assertTrue(c.isEkuPresent("1.3.6.1.5.5.7.3.4"));
		assertTrue(c.isEkuAllowed("1.3.6.1.5.5.7.3.2"));
		assertFalse(c.isEkuAllowed("1.3.6.1.5.5.7.3.1"));
		// hasCriticalEkuExcept is true while the critical EKU lists an OID outside the given list;
		// naming both of leaf1's OIDs, separated by a comma and a space, makes it false.
		assertTrue(c.hasCriticalEkuExcept("1.3.6.1.5.5.7.3.2"));
		assertFalse(c.hasCriticalEkuExcept("1.3.6.1.5.5.7.3.2, 1.3.6.1.5.5.7.3.4"));
		// The same check for critical extensions: keyUsage alone leaves extendedKeyUsage
		// uncovered, and a space-separated list of both covers all of them.
		assertTrue(c.hasCriticalExtensionExcept("2.5.29.15"));
		assertFalse(c.hasCriticalExtensionExcept("2.5.29.15 2.5.29.37"));
		assertArrayEquals(hex("b895c8cacff41661b4a1d903b0f597ee85448c04"), c.getSubjectKeyIdentifier());
		assertArrayEquals(ca.getSubjectKeyIdentifier(), c.getAuthorityKeyIdentifier());
		// The index selects a distribution point and the URIs within one point are joined by |;
		// past the last point the result is an empty string, whereas getCAIssuers past the end
		// gives null.
		assertEquals("http://127.0.0.1/ca.crl|http://localhost/ca.crl", c.getCRLDistributionPointUri(0));
		assertEquals("http://example.com/ca.crl", c.getCRLDistributionPointUri(1));
		assertEquals("", c.getCRLDistributionPointUri(2));
		assertEquals("http://127.0.0.1:8080/ocsp", c.getOCSPResponder(0));
		assertEquals("http://example.com/ocsp", c.getOCSPResponder(1));
		assertEquals("http://localhost/ca.cer", c.getCAIssuers(0));
		assertNull(c.getCAIssuers(1));
		assertEquals(1000000, c.getQcLimitValueAmount()); // 1000 * 10^3
		assertEquals("UAH", c.getQcLimitValueCurrency());
		assertEquals("1234567890", c.getDirectoryAttribute("1.2.804.2.1.1.1.11.1.4.1.1"));
		assertTrue(ca.isSignerOf(c));
		assertFalse(c.isSignerOf(c));
		// isMyIdentifier accepts both signer identifier forms: an issuer-and-serial SEQUENCE and
		// an OCTET STRING holding the subject key identifier.
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addObject(c.getIssuerDN());
		e.addObject(c.getSerial());
		e.SeqEnd();
		assertTrue(c.isMyIdentifier(e.getEncoded()));
		assertFalse(ca.isMyIdentifier(e.getEncoded()));
		e = new DerEncoder();
		e.addOctets(c.getSubjectKeyIdentifier());
		assertTrue(c.isMyIdentifier(e.getEncoded()));
	}

	@Test
	public void rejectsTruncatedOrTrailingData() throws Exception {
		byte[] der = bytes("leaf1.cer");
		File f = tmp.newFile();
		// Three inputs must all throw: a file holding the first 300 bytes, the DER without its
		// last byte, and the DER with one trailing zero byte, so the outer length has to match the
		// input exactly.
		Files.write(f.toPath(), Arrays.copyOf(der, 300));
		byte[][] bad = { Arrays.copyOf(der, der.length - 1), Arrays.copyOf(der, der.length + 1) };
		try {
			new Certificate(f.getPath());
			fail();
		} catch (CertificateException expected) { }
		for (byte[] b : bad)
			try {
				new Certificate(b);
				fail();
			} catch (CertificateException expected) { }
	}

	/** Optional elements: v1.cer has neither version [0] nor extensions. */
	@Test
	public void absentVersionAndExtensions() throws Exception {
		Certificate c = new Certificate(path("v1.cer"));
		assertArrayEquals(hex("02021003"), c.getSerial());
		assertEquals("Leaf Three", c.getSubjectName("CN"));
		assertNull(c.getSubjectName("O"));
		assertEquals("v1@example.com", c.getEMail()); // emailAddress of the DN
		assertFalse(c.isCA());
		// With no extensions, no basicConstraints gives -1, no keyUsage gives 0, no EKU allows
		// every purpose, and no extension is critical.
		assertEquals(-1, c.getMaxPathLength());
		assertEquals(0, c.getKu());
		assertTrue(c.isEkuAllowed("1.3.6.1.5.5.7.3.1"));
		assertFalse(c.hasCriticalExtensionExcept(""));
		assertNull(c.getSubjectKeyIdentifier());
	}

	/** Which extension is found, whether critical, and which branch reads its value. */
	@Test
	public void extensionBranches() throws Exception {
		Certificate ca = new Certificate(path("ca.cer"));
		Certificate leaf1 = new Certificate(path("leaf1.cer"));
		Certificate leaf2 = new Certificate(path("leaf2.cer"));
		assertTrue(ca.isCA());
		assertEquals(1, ca.getMaxPathLength());
		assertEquals(Integer.MAX_VALUE, leaf1.getMaxPathLength()); // CA:FALSE, no pathlen
		assertEquals(-1, leaf2.getMaxPathLength());
		assertEquals(0x06, ca.getKu()); // keyCertSign, cRLSign: BIT STRING 03 02 01 06
		assertTrue(ca.hasCriticalExtensionExcept("2.5.29.15"));
		assertFalse(ca.hasCriticalExtensionExcept("2.5.29.15,2.5.29.19"));
		// extendedKeyUsage clientAuth, not critical
		assertTrue(leaf2.isEkuAllowed("1.3.6.1.5.5.7.3.1"));
		assertFalse(leaf2.hasCriticalEkuExcept("1.3.6.1.5.5.7.3.1"));
		// leaf2's EKU is not critical: isEkuPresent reports false even though it lists clientAuth,
		// while isEkuAllowed accepts it.
		assertFalse(leaf2.isEkuPresent("1.3.6.1.5.5.7.3.1"));
		// MonetaryValue with the numeric currency 980, amount 5, exponent 0
		assertEquals("980", leaf2.getQcLimitValueCurrency());
		assertEquals(5, leaf2.getQcLimitValueAmount());
		// dateOfBirth holds a GeneralizedTime, not a string
		assertNull(leaf1.getDirectoryAttribute("1.3.6.1.5.5.7.9.1"));
		assertArrayEquals(hex("3111180f31393830303130313030303030305a"),
				leaf1.getDirectoryAttributeSet("1.3.6.1.5.5.7.9.1"));
		// getExtension returns the extension value and its critical flag; on leaf1, keyUsage is
		// critical and basicConstraints is not.
		Two<byte[], Boolean> ku = leaf1.getExtension("2.5.29.15");
		assertArrayEquals(hex("030206c0"), ku.first);
		assertTrue(ku.second);
		assertFalse(leaf1.getExtension("2.5.29.19").second);
	}

	/** UTCTime (YY 99 and 24) and GeneralizedTime (2051, 2055). */
	@Test
	public void bothTimeTypes() throws Exception {
		Certificate v1 = new Certificate(path("v1.cer"));
		assertEquals(at("19991231235959"), v1.getNotBefore());
		assertEquals(at("20510101000000"), v1.getNotAfter());
		assertEquals(at("20550101000000"), new Certificate(path("ca.cer")).getNotAfter());
		assertFalse(v1.isValidAtTime(at("19991231235958")));
		// Time 0 lies before notBefore yet gives true, so zero is not checked as an instant.
		assertTrue(v1.isValidAtTime(0));
	}

	/** The whole certificate (932 bytes of content) rebuilt from its parts: 82 03 a4 length. */
	@Test
	public void derEncoderLongLength() throws Exception {
		Certificate c = new Certificate(path("leaf1.cer"));
		Two<Pointer, Integer> tbs = c.getSignedDataPtr();
		Two<Pointer, Integer> sig = c.getSignaturePtr();
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		// The TBS copied through its pointer, then the signature algorithm, then the signature as
		// a BIT STRING with zero unused bits; the result must equal the file and parse back equal
		// to c.
		e.addObject(tbs.first.Copy(tbs.second));
		e.addObject(c.getSignatureAlg());
		e.addBitstring(sig.first.Copy(sig.second), sig.second, 0);
		e.SeqEnd();
		assertArrayEquals(bytes("leaf1.cer"), e.getEncoded());
		assertTrue(new Certificate(e.getEncoded()).isEqualTo(c));
	}
}
