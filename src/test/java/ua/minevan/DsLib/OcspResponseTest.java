package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.Three;

/**
 * Responses made by "openssl ocsp -index" from one CA: revoked.resp (cert 1002, revoked
 * 2024-01-02 03:04:05 keyCompromise, responder by name, responder cert inside), good.resp (1001,
 * responder by key hash, no certs), other.resp (1003, unknown, no certs).
 */
public class OcspResponseTest {

    static final String SHA1 = "1.3.14.3.2.26";
    static final long PRODUCED = 1797352466000L;
    final CryptolibAlgFactory f = new CryptolibAlgFactory();

    static byte[] res(String name) throws Exception {
        return Files.readAllBytes(Paths.get(OcspResponseTest.class.getResource("/ocsp/" + name).toURI()));
    }

    static Certificate cert(String name) throws Exception {
        return new Certificate(res(name + ".der"));
    }

    static void assertStatus(int status, int reason, long time, Three<Integer, Integer, Long> s) {
        assertEquals(status, s.first.intValue());
        assertEquals(reason, s.second.intValue());
        assertEquals(time, s.third.longValue());
    }

    @Test
    public void opensslResponses() throws Exception {
        Certificate revoked = cert("revoked"), good = cert("good"), responder = cert("responder");
        OcspResponse r = new OcspResponse(res("revoked.resp"));
        assertEquals(0, r.getResponseStatus());
        assertEquals(PRODUCED, r.getResponseTime());
        assertArrayEquals(responder.getSubjectDN(), Ddec.DerGetElementBuf(r.getResponderId(), "E1s"));
        long revokedAt = 1704164645000L;
        assertStatus(OcspResponse.OCS_REVOKED, 1, revokedAt, r.getCertificateStatus(revoked, null, f));
        assertStatus(OcspResponse.OCS_REVOKED, 1, revokedAt,
                r.getCertificateStatus(new OcspRequest(SHA1, f, revoked, (Certificate) null)));
        assertStatus(OcspResponse.OCS_NOTINRESP, 0, 0, r.getCertificateStatus(good, SHA1, f));
        assertTrue(r.getAdditionalCertificate(0).isEqualTo(responder));
        assertNull(r.getAdditionalCertificate(1));
        assertTrue(r.verifySignature(f, null, null).isEqualTo(responder));
        assertEquals(0, r.getVerificationStatus());

        byte[] enc = res("good.resp");
        final int[] asked = new int[1];
        CertificateFinder finder = new CertificateFinder() {
            public byte[] findCertificate(int code, byte[] value) {
                asked[0] = code;
                return Arrays.equals(value, responder.getSubjectKeyIdentifier()) ? responder.getEncoded() : null;
            }
        };
        OcspResponse g = new OcspResponse(enc);
        assertArrayEquals(enc, g.getEncoded());
        OcspRequest req = new OcspRequest(SHA1, f, good, (Certificate) null);
        assertArrayEquals(res("good.req"), req.getEncoded());
        assertStatus(OcspResponse.OCS_OK, 0, 0, g.getCertificateStatus(req));
        assertStatus(OcspResponse.OCS_OK, 0, 0, g.getCertificateStatus(good, SHA1, f));
        assertNull(g.getAdditionalCertificate(0));
        assertTrue(g.verifySignature(f, finder, null).isEqualTo(responder));
        assertEquals(CertificateFinder.FCM_KEYID, asked[0]);

        enc[enc.length - 1] ^= 1; // last byte of the signature
        g = new OcspResponse(enc);
        assertNull(g.verifySignature(f, finder, null));
        assertEquals(5, g.getVerificationStatus());

        OcspResponse n = new OcspResponse(new byte[] { 0x30, 3, 0x0A, 1, 1 });
        assertEquals(1, n.getResponseStatus());
        assertArrayEquals(new byte[] { 0x30, 3, 0x0A, 1, 1 }, n.getEncoded());
        try {
            n.getResponseTime();
            fail();
        } catch (DsInvalidOperationException e) { }
        try {
            n.getCertificateStatus(good, SHA1, f);
            fail();
        } catch (DsInvalidOperationException e) { }
        try {
            n.verifySignature(f, finder, null);
            fail();
        } catch (DsInvalidOperationException e) { }
    }

    @Test
    public void unknownStatusAndMissingSigner() throws Exception {
        OcspResponse r = new OcspResponse(res("other.resp"));
        assertStatus(OcspResponse.OCS_UNKNOWN, 0, 0, r.getCertificateStatus(cert("other"), null, f));
        // the responder is named but neither inside nor found
        assertNull(r.verifySignature(f, null, null));
        assertEquals(2, r.getVerificationStatus());
        // a given certificate is used as it is
        assertNull(r.verifySignature(f, null, cert("good")));
        assertEquals(5, r.getVerificationStatus());
        assertNotNull(r.verifySignature(f, null, cert("responder")));
    }

    @Test
    public void malformedResponsesAreRejected() throws Exception {
        byte[] good = res("good.resp");
        byte[][] bad = {
                Arrays.copyOf(good, good.length + 1),   // a trailing byte
                { 0x30, 3, 0x0A, 1, 0 },                // success without a body
                { 0x30, 0x0E, 0x0A, 1, 0, (byte) 0xA0, 9, 0x30, 7, 6, 1, 0x2A, 4, 2, 0x30, 0 }, // not a basic response
        };
        for (byte[] b : bad) {
            try {
                new OcspResponse(b);
                fail();
            } catch (DsDataCorruptedException e) { }
        }
    }
}
