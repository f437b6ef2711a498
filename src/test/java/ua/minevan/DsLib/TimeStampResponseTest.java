package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;

import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;

/**
 * "openssl ts -reply" answers: reply.tsr to query.tsq (SHA-256 of DOC, nonce, policy 1.2.3.4.1,
 * serial 0x0A02), rej.tsr to a SHA-1 query (badAlg), rej2.tsr to a query for policy 1.2.3.9
 * (unacceptedPolicy).
 */
public class TimeStampResponseTest {

    static final byte[] DOC = "A document to be time-stamped.\n".getBytes();
    static final String SHA256 = "2.16.840.1.101.3.4.2.1";

    static byte[] res(String name) throws Exception {
        return Files.readAllBytes(Paths.get(TimeStampResponseTest.class.getResource("/tsp/" + name).toURI()));
    }

    @Test
    public void opensslReplies() throws Exception {
        TimeStampResponse t = new TimeStampResponse(res("reply.tsr"));
        assertEquals(0, t.getStatus());
        assertEquals("1.2.3.4.1", t.getPolicy());
        assertArrayEquals(new byte[] { 0x0A, 0x02 }, t.getSerial());
        assertEquals(1797352472000L, t.getGenerationTime());
        byte[] query = res("query.tsq");
        assertTrue(t.compareWithRequest(query));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DOC);
        assertTrue(t.compareWithDigest(SHA256, digest));
        t.compareWithDocBegin(null, new CryptolibAlgFactory());
        t.compareWithDocUpdate(new String(DOC).substring(0, 5).getBytes());
        t.compareWithDocUpdate(new String(DOC).substring(5).getBytes());
        assertTrue(t.compareWithDocFinal());

        TimeStampResponse r = new TimeStampResponse(res("rej.tsr"));
        assertEquals(2, r.getStatus());
        assertEquals("Message digest algorithm is not supported.", r.getStatusString());
        assertEquals(1, r.getFailureInfo()); // badAlg
        try {
            r.getPolicy();
            fail();
        } catch (DsInvalidOperationException e) { }
    }

    @Test
    public void mismatchesAreFound() throws Exception {
        TimeStampResponse t = new TimeStampResponse(res("reply.tsr"));
        byte[] query = res("query.tsq");
        query[query.length - 4] ^= 1; // the nonce's last byte, before certReq TRUE
        assertFalse(t.compareWithRequest(query));
        query = res("query.tsq");
        query[query.length - 17] ^= 1; // a byte of the digest
        assertFalse(t.compareWithRequest(query));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DOC);
        assertFalse(t.compareWithDigest("2.16.840.1.101.3.4.2.2", digest));
        digest[0] ^= 1;
        assertFalse(t.compareWithDigest(SHA256, digest));
        t.compareWithDocBegin(SHA256, new CryptolibAlgFactory());
        t.compareWithDocUpdate(DOC);
        t.compareWithDocUpdate(DOC);
        assertFalse(t.compareWithDocFinal());
    }

    @Test
    public void failureInfoBitBeyondTheFirstByte() throws Exception {
        TimeStampResponse r = new TimeStampResponse(res("rej2.tsr"));
        assertEquals(2, r.getStatus());
        assertEquals(1 << 15, r.getFailureInfo()); // unacceptedPolicy
    }
}
