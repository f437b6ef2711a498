/*
 * Runs the library end to end with a software RSA key. It generates the key and turns a PKCS#10
 * request for it into a self-signed certificate. It then signs a UTF-8 text into CMS SignedData
 * with that certificate embedded, parses the result back and verifies it, and prints the signer's
 * CN and the content. Finally it hashes the same text with the library's GOST digest and prints it
 * in hex.
 */
package example;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.Pkcs10Request;
import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * The README example: a self-signed certificate, an attached CMS signature made and verified with
 * it, and a GOST 34.311 digest.
 */
public class SignExample {

	/** The caller's key: RSA with SHA-256 over java.security. */
	public static class RsaKey extends PrivateKey {
		/**
		 * Adapts a JCA key pair to the library's PrivateKey by using the JCA digest and signature
		 * engines directly.
		 */
		private final KeyPair pair;
		private final MessageDigest md;
		private final Signature sig;

		public RsaKey(KeyPair pair) throws GeneralSecurityException {
			this.pair = pair;
			md = MessageDigest.getInstance("SHA-256");
			sig = Signature.getInstance("SHA256withRSA");
			// Initialised once, so every signatureGet finishes one signature and resets the engine
			// for the next.
			sig.initSign(pair.getPrivate());
		}

		/**
		 * The public key's X.509 encoding is a SubjectPublicKeyInfo element.
		 */
		public byte[] getPublicKeyInfo() { return pair.getPublic().getEncoded(); }
		/**
		 * The digest and signature OIDs are those of SHA-256 and sha256WithRSAEncryption, matching
		 * the engines created in the constructor.
		 */
		public String getDigestOid() { return "2.16.840.1.101.3.4.2.1"; }
		public byte[] getDigestParams() { return null; }
		public String getHashWithSignOid() { return "1.2.840.113549.1.1.11"; }
		/**
		 * Encoded DER NULL (tag 05, length 00), used as the signature algorithm parameters.
		 */
		public byte[] getHashWithSignParams() { return new byte[] { 5, 0 }; }
		public void digestUpdate(byte[] data) { md.update(data); }
		public byte[] digestGet() { return md.digest(); }

		public void signatureUpdate(byte[] data) throws DsException {
			try { sig.update(data); }
			catch (GeneralSecurityException e) { throw new DsException(DsException.ERR_INVALID_FUNCTION, e); }
		}

		public byte[] signatureGet() throws DsException {
			try { return sig.sign(); }
			catch (GeneralSecurityException e) { throw new DsException(DsException.ERR_INVALID_FUNCTION, e); }
		}

		/**
		 * The request is signed the same way as any other data.
		 */
		public byte[] signatureGetAsRequest() throws DsException { return signatureGet(); }

		public byte[] decryptSessionKey(String wrapOid, byte[] wrapParams, byte[] wrappedKey,
				String originatorKeyAlgOid, byte[] originatorKey, byte[] ukm) throws DsException {
			throw new DsInvalidOperationException();
		}
	}

	public static void main(String[] args) throws Exception {
		byte[] text = "Привіт, світе!".getBytes(Charset.forName("UTF-8"));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		RsaKey key = new RsaKey(kpg.generateKeyPair());

		// The request collects the key and a subject of CN and C; getEncodedAsCert(30) then turns
		// it into certificate bytes.
		Pkcs10Request req = new Pkcs10Request(key);
		req.addSubjectName("CN", "Example Signer");
		req.addSubjectName("C", "UA");
		Certificate cert = new Certificate(req.getEncodedAsCert(30));

		// Builds SEQUENCE { issuer, serial } to identify the signer; addObject copies both values
		// as they are, so each must already be a complete DER element.
		DerEncoder id = new DerEncoder();
		id.SeqBegin();
		id.addObject(cert.getIssuerDN());
		id.addObject(cert.getSerial());
		id.SeqEnd();
		// The signer is added first, then the content is fed through update, and the certificate
		// is embedded before getEncoded.
		CmsSigned cms = new CmsSigned(true);
		cms.addSigner(id.getEncoded(), key);
		cms.update(text);
		cms.addCertificate(cert.getEncoded());
		byte[] signed = cms.getEncoded();
		System.out.println("SignedData: " + signed.length + " bytes");

		CmsSigned parsed = new CmsSigned(signed);
		// Verification uses this library's own algorithm factory; the second argument is passed as
		// null.
		parsed.verifyBegin(new CryptolibAlgFactory(), null);
		System.out.println("verified:   " + parsed.verifyAll());
		System.out.println("signer CN:  " + parsed.getSigner(0).getCertificate().getSubjectName("CN"));
		System.out.println("content:    " + new String(parsed.getContent(), Charset.forName("UTF-8")));

		// The GOST digest OID with null parameters selects the default S-box table.
		MessageDigestAlg gost = new CryptolibAlgFactory().getDigestAlg("1.2.804.2.1.1.1.1.2.1", null, null);
		gost.update(text);
		StringBuilder hex = new StringBuilder();
		// %02x gives two lower-case hex digits per byte, with a leading zero when needed.
		for (byte b : gost.getDigest())
			hex.append(String.format("%02x", b));
		System.out.println("GOST 34.311: " + hex);
	}
}
