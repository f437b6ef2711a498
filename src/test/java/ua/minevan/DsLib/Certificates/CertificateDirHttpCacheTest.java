/*
 * Runs CertificateDirHttpCache against two temporary certificate folders and a local HTTP server
 * that serves both the CRL and the OCSP answers. setUp starts the server on a free loopback port
 * and builds the cache from a trusted folder holding ca.cer and noaki.cer and a general folder
 * holding ca2.cer; tearDown stops the server. The handler stores each POST body and Content-Type
 * in fields that the OCSP test reads after the cache call returns.
 */
package ua.minevan.DsLib.Certificates;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.OcspRequest;
import ua.minevan.DsLib.OcspResponse;
import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;
import ua.minevan.DsLib.Utils.Two;

public class CertificateDirHttpCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	String base;
	byte[] posted;
	String postedType;
	CertificateDirHttpCache cache;

	static byte[] res(String name) throws Exception {
		return Files.readAllBytes(Paths.get(CertificateDirHttpCacheTest.class.getResource("/store/" + name).toURI()));
	}

	static Certificate cert(String name) throws Exception {
		return new Certificate(res(name));
	}

	/**
	 * Creates a folder under tmp, copies the named resources into it and returns its path;
	 * CertstoreDirTest reuses this.
	 */
	static String store(TemporaryFolder tmp, String dir, String... names) throws Exception {
		File f = tmp.newFolder(dir);
		for (String n : names)
			Files.write(new File(f, n).toPath(), res(n));
		return f.getPath();
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange x) -> {
			byte[] body = null;
			String path = x.getRequestURI().getPath();
			try {
				if (x.getRequestMethod().equals("POST")) {
					postedType = x.getRequestHeaders().getFirst("Content-Type");
					// The body is read in full using Content-Length, and a POST to any path is
					// answered with ocsp.der.
					posted = new byte[Integer.parseInt(x.getRequestHeaders().getFirst("Content-Length"))];
					new DataInputStream(x.getRequestBody()).readFully(posted);
					body = res("ocsp.der");
				} else if (path.equals("/ca.crl"))
					body = res("ca.crl");
			} catch (Exception e) {
			}
			// No body gives 404 with no content; the path /none gives 202 with a body; everything
			// else gives 200.
			x.sendResponseHeaders(body == null ? 404 : path.equals("/none") ? 202 : 200, body == null ? -1 : body.length);
			if (body != null)
				x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The trusted folder and the general folder determine whether a found certificate is
		// reported as CCHS_TRUSTED or CCHS_UNKNOWN.
		cache = new CertificateDirHttpCache(store(tmp, "trusted", "ca.cer", "noaki.cer"), store(tmp, "general", "ca2.cer"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void certStatus() throws Exception {
		assertEquals(CertificateValidatorCache.CCHS_TRUSTED, cache.getCertStatus(cert("ca.cer")));
		// no subject key identifier: found by subject name
		assertEquals(CertificateValidatorCache.CCHS_TRUSTED, cache.getCertStatus(cert("noaki.cer")));
		// same key and name as the trusted CA, but another certificate
		assertEquals(CertificateValidatorCache.CCHS_UNKNOWN, cache.getCertStatus(cert("care.cer")));
		assertEquals(CertificateValidatorCache.CCHS_UNKNOWN, cache.getCertStatus(cert("leaf.cer")));
	}

	@Test
	public void signerOf() throws Exception {
		Two<Certificate, Integer> s = cache.getSignerOf(cert("leaf.cer"));
		assertTrue(s.first.isEqualTo(res("ca.cer")));
		assertEquals(CertificateValidatorCache.CCHS_TRUSTED, (int) s.second);
		// no authority key identifier: found by issuer name in the general folder
		s = cache.getSignerOf(cert("noaki.cer"));
		assertTrue(s.first.isEqualTo(res("ca2.cer")));
		assertEquals(CertificateValidatorCache.CCHS_UNKNOWN, (int) s.second);
	}

	@Test
	public void crl() throws Exception {
		// The first alternative is http, so the CRL is fetched and parsed, and the status stays
		// UNKNOWN.
		Two<CertRevocationList, Integer> r = cache.getCrl(base + "/ca.crl|ldap://127.0.0.1/cn=ca");
		assertArrayEquals(res("ca.crl"), r.first.getEncoded());
		assertArrayEquals(cert("ca.cer").getSubjectDN(), r.first.getIssuerDN());
		assertEquals(CertificateValidatorCache.CCHS_UNKNOWN, (int) r.second);

		// When ldap comes first, the result is null with CCHS_CRL_IGNORE even though an http URI
		// follows, so only the first alternative counts.
		r = cache.getCrl("ldap://127.0.0.1/cn=ca|" + base + "/ca.crl");
		assertNull(r.first);
		assertEquals(CertificateValidatorCache.CCHS_CRL_IGNORE, (int) r.second);

		// A 404 yields no CRL and UNKNOWN rather than an exception.
		r = cache.getCrl(base + "/none.crl");
		assertNull(r.first);
		assertEquals(CertificateValidatorCache.CCHS_UNKNOWN, (int) r.second);
	}

	@Test
	public void ocsp() throws Exception {
		// The request is for leaf with ca as its issuer; the cache must POST the encoded bytes
		// unchanged with the OCSP request content type.
		OcspRequest req = new OcspRequest("1.3.14.3.2.26", new CryptolibAlgFactory(), cert("leaf.cer"), cert("ca.cer"));
		byte[] ans = cache.getOcsp(base + "/ocsp", req.getEncoded());
		assertArrayEquals(req.getEncoded(), posted);
		assertEquals("application/ocsp-request", postedType);
		OcspResponse resp = new OcspResponse(ans);
		assertEquals(0, resp.getResponseStatus());
		assertEquals(OcspResponse.OCS_OK, (int) resp.getCertificateStatus(req).first);

		// an answer with a status other than 200 is no answer
		assertNull(cache.getOcsp(base + "/none", req.getEncoded()));
	}
}
