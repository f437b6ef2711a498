package ua.minevan.DsLib;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/**
 * An RSA key with SHA-256 over java.security, as a caller of the library would hand one in.
 */
class RsaTestKey extends PrivateKey {

    private final MessageDigest md;
    private final Signature sig;
    private final byte[] publicKeyInfo;

    RsaTestKey(byte[] pkcs8, byte[] publicKeyInfo) throws GeneralSecurityException {
        md = MessageDigest.getInstance("SHA-256");
        sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
        this.publicKeyInfo = publicKeyInfo;
    }

    public byte[] getPublicKeyInfo() { return publicKeyInfo; }

    public String getDigestOid() { return "2.16.840.1.101.3.4.2.1"; }

    public byte[] getDigestParams() { return null; }

    public String getHashWithSignOid() { return "1.2.840.113549.1.1.11"; }

    public byte[] getHashWithSignParams() { return new byte[] {5, 0}; }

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

    public byte[] signatureGetAsRequest() throws DsException { return signatureGet(); }

    public byte[] decryptSessionKey(String wrapOid, byte[] wrapParams, byte[] wrappedKey,
            String originatorKeyAlgOid, byte[] originatorKey, byte[] ukm) throws DsException {
        throw new DsInvalidOperationException();
    }
}
