package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * CMS SignedData signing and verification with an RSA key. The signer certificate, its key and
 * the openssl-made signatures of CONTENT are in resources/cms.
 */
public class CmsSignedTest {

    static final byte[] CONTENT = "Hello, CMS!\n".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    byte[] certDer;
    Certificate cert;

    static byte[] res(String name) throws Exception {
        return Files.readAllBytes(Paths.get(CmsSignedTest.class.getResource("/cms/" + name).toURI()));
    }

    @Before
    public void load() throws Exception {
        certDer = res("signer.der");
        cert = new Certificate(certDer);
    }

    RsaTestKey key() throws Exception {
        return new RsaTestKey(res("signer.key.der"), cert.getPublicKeyInfo());
    }

    byte[] issuerSerial() throws Exception {
        DerEncoder der = new DerEncoder();
        der.SeqBegin();
        der.addObject(cert.getIssuerDN());
        der.addObject(cert.getSerial());
        der.SeqEnd();
        return der.getEncoded();
    }

    byte[] keyId() {
        DerEncoder der = new DerEncoder();
        der.addSpecific((byte) 0x80, cert.getSubjectKeyIdentifier());
        return der.getEncoded();
    }

    /** Feeds CONTENT in two chunks and encodes, with the signer certificate inside or not. */
    byte[] sign(CmsSigned cms, boolean withCert) throws Exception {
        cms.update(Arrays.copyOf(CONTENT, 5));
        cms.update(Arrays.copyOfRange(CONTENT, 5, CONTENT.length));
        if (withCert)
            cms.addCertificate(certDer);
        return cms.getEncoded();
    }

    static CmsSigned verify(byte[] der, byte[] content, CertificateFinder finder, boolean valid)
    throws Exception {
        CmsSigned cms = new CmsSigned(der);
        cms.verifyBegin(new CryptolibAlgFactory(), finder);
        if (!cms.isContentAttached())
            cms.verifyUpdate(content);
        assertEquals(valid, cms.verifyAll());
        return cms;
    }

    /** Checks with openssl cms -verify, when openssl is on the path, that it prints CONTENT. */
    void opensslVerify(byte[] der, boolean detached) throws Exception {
        File in = tmp.newFile(), ca = tmp.newFile(), data = tmp.newFile(), out = tmp.newFile(),
             log = tmp.newFile();
        Files.write(in.toPath(), der);
        Files.write(data.toPath(), CONTENT);
        Files.write(ca.toPath(), ("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certDer)
                + "\n-----END CERTIFICATE-----\n").getBytes());
        List<String> cmd = new ArrayList<String>(Arrays.asList("openssl", "cms", "-verify",
                "-binary", "-inform", "DER", "-in", in.getPath(), "-CAfile", ca.getPath(),
                "-out", out.getPath()));
        if (detached)
            cmd.addAll(Arrays.asList("-content", data.getPath()));
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        } catch (IOException e) {
            return; /* no openssl */
        }
        assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.waitFor());
        assertArrayEquals(CONTENT, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void signAttachedAndDetached() throws Exception {
        for (boolean attached : new boolean[] {true, false}) {
            CmsSigned cms = new CmsSigned(attached);
            cms.addSigner(issuerSerial(), key());
            byte[] der = sign(cms, true);

            CmsSigned parsed = verify(der, CONTENT, null, true);
            assertEquals(attached, parsed.isContentAttached());
            assertArrayEquals(attached ? CONTENT : null, parsed.getContent());
            assertTrue(parsed.getSigner(0).getCertificate().isEqualTo(certDer));
            assertEquals(1, Ddec.DerGetElementInt(der, "SdE0SI"));
            opensslVerify(der, !attached);
        }
    }

    @Test
    public void signersShareDigestAndKeyIdGivesVersion3() throws Exception {
        CmsSigned cms = new CmsSigned(true);
        cms.addSigner(issuerSerial(), key());
        cms.addSigner(keyId(), key());
        byte[] der = sign(cms, true);

        CmsSigned parsed = verify(der, null, null, true);
        assertEquals(1, parsed.getSigner(0).getVersion());
        assertEquals(3, parsed.getSigner(1).getVersion());
        assertEquals(3, Ddec.DerGetElementInt(der, "SdE0SI"));
        Ddec.DerSearchRec digestAlgs = Ddec.DerFindFirstElement(der, "SdE0SiU");
        assertNotNull(digestAlgs);
        assertNull(Ddec.DerFindNextElement(digestAlgs));
        opensslVerify(der, false);
    }

    @Test
    public void verifyOpensslMade() throws Exception {
        // attached.p7s (-cades) names its signer in a signing-certificate-v2 attribute.
        CmsSigned cms = verify(res("attached.p7s"), null, null, true);
        assertArrayEquals(CONTENT, cms.getContent());
        assertTrue(cms.getSigner(0).getCertificate().isEqualTo(certDer));
        verify(res("detached.p7s"), CONTENT, null, true);

        byte[] changed = CONTENT.clone();
        changed[3] ^= 1;
        cms = verify(res("detached.p7s"), changed, null, false);
        assertEquals(5, cms.getSigner(0).verificationStatus);
        // verifyBegin again on the same object, now with the right content, starts afresh
        cms.verifyBegin(new CryptolibAlgFactory(), null);
        cms.verifyUpdate(CONTENT);
        assertTrue(cms.verifyAll());
    }

    @Test
    public void failedSignerStatus() throws Exception {
        CmsSigned cms = new CmsSigned(true);
        cms.addSigner(keyId(), key());
        byte[] der = sign(cms, false);

        // 2: the certificate is neither inside nor found by the finder, until the finder has it.
        CertstoreCms finder = new CertstoreCms(null);
        assertEquals(2, verify(der, null, finder, false).getSigner(0).verificationStatus);
        finder.addCertificate(certDer);
        verify(der, null, finder, true);

        // 5: the signature value, last in the encoding, changed.
        der[der.length - 1] ^= 1;
        assertEquals(5, verify(der, null, finder, false).getSigner(0).verificationStatus);

        // 4: a signature algorithm the factory does not know.
        cms = new CmsSigned(true);
        cms.addSigner(issuerSerial(), new RsaTestKey(res("signer.key.der"), cert.getPublicKeyInfo()) {
            public String getHashWithSignOid() { return "1.2.3.4"; }
        });
        assertEquals(4, verify(sign(cms, true), null, null, false).getSigner(0).verificationStatus);
    }

    @Test
    public void signingCertificateV2NamingAnotherCertificate() throws Exception {
        byte[] other = certDer.clone();
        other[other.length - 1] ^= 1;
        DerEncoder der = new DerEncoder();
        der.SeqBegin(); /* SigningCertificateV2 */
        der.SeqBegin();
        der.SeqBegin(); /* ESSCertIDv2, SHA-256 by default */
        der.addOctets(MessageDigest.getInstance("SHA-256").digest(other));
        der.SeqEnd();
        der.SeqEnd();
        der.SeqEnd();
        byte[] attr = der.getEncoded();

        CmsSigned cms = new CmsSigned(true);
        cms.addSigner(issuerSerial(), key())
           .addSignedAttribute("1.2.840.113549.1.9.16.2.47", attr, attr.length);
        CmsSigned parsed = verify(sign(cms, true), null, null, false);
        assertNull(parsed.getSigner(0).getCertificate());
        assertEquals(2, parsed.getSigner(0).verificationStatus);
    }

    @Test
    public void crlOcspAndCertstoreFromParsed() throws Exception {
        CmsSigned cms = new CmsSigned(true);
        cms.addSigner(issuerSerial(), key());
        cms.addCRL(res("crl.der"));
        cms.addOCSPResponse(res("ocsp.der"));
        CmsSigned parsed = verify(sign(cms, true), null, null, true);

        assertArrayEquals(res("crl.der"), parsed.getCRL(0).getEncoded());
        assertArrayEquals(res("ocsp.der"), parsed.getOCSPResponse(0).getEncoded());
        assertNull(parsed.getCRL(1));
        assertNull(parsed.getOCSPResponse(1));

        CertstoreCms store = new CertstoreCms(parsed);
        assertArrayEquals(certDer, store.findCertificate(CertificateFinder.FCM_ISSUERnSERIAL,
                                                         issuerSerial()));
        byte[] kid = cert.getSubjectKeyIdentifier();
        assertArrayEquals(certDer, store.findCertificate(CertificateFinder.FCM_KEYID, kid));
        assertArrayEquals(certDer, store.findCertificate(CertificateFinder.FCM_SUBJECT,
                                                         cert.getSubjectDN()));
        kid[0] ^= 1;
        assertNull(store.findCertificate(CertificateFinder.FCM_KEYID, kid));
    }
}
