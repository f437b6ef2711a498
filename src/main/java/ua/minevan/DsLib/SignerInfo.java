/*
 * Keeps one signer's fields in decoded form. A parsed signer keeps its original bytes, and
 * getEncoded returns them unchanged. A new signer gains signed attributes through
 * addSignedAttribute, is signed by ensureSigned over those attributes in SET form, and is encoded
 * from its fields. All attributes must be added before signing, because the signature is made once
 * and never redone. The certificate is attached separately through setCertificateData.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * One signer of CMS SignedData (RFC 5652, 5.3). It is either parsed from an encoded SignerInfo
 * for verification, or built from a signer identifier and a private key for signing.
 */
public class SignerInfo {

    /**
     * Signing key; null for a parsed signer.
     */
    PrivateKey privateKey;

    /**
     * 0 verified, 1 pending, 2 no certificate, 4 no usable algorithm, 5 check failed.
     */
    int verificationStatus = DsSystem.VFS_INPROGRESS;

    int version;
    /**
     * The whole SignerIdentifier element, kept as encoded.
     */
    byte[] sid;
    String digestOid;
    byte[] digestParams;
    /**
     * The signedAttrs element as encoded, with its [0] tag; null when there are none.
     */
    byte[] signedAttrs;
    String signatureOid;
    byte[] signatureParams;
    byte[] signature;
    /**
     * The encoding a parsed signer came from; null for a new one.
     */
    byte[] encoded;
    /**
     * Set only by setCertificateData.
     */
    Certificate cert;

    /**
     * Parses an encoded SignerInfo.
     *
     * @param encoded encoded SignerInfo
     * @throws DsDataCorruptedException if a required field is missing
     */
    public SignerInfo(byte[] encoded) throws DsDataCorruptedException {
        // These fields are required; any failure becomes a DsDataCorruptedException with no
        // detail.
        try {
            version = Ddec.DerGetElementInt(encoded, "SI");
            sid = Ddec.DerGetElementBuf(encoded, "Six");
            digestOid = Ddec.DerGetElementOid(encoded, "SixSD");
            signatureOid = Ddec.DerGetElementOid(encoded, "Sixsoe0SD");
            signature = Ddec.DerGetElementBuf(encoded, "Sixsoe0sQ");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        // Optional parts are read outside the try, so their absence doesn't fail the parse.
        digestParams = Ddec.TryGetElementBuf(encoded, "SixSdx");
        signedAttrs = Ddec.TryGetElementBuf(encoded, "Sixse0");
        signatureParams = Ddec.TryGetElementBuf(encoded, "Sixsoe0Sdx");
        this.encoded = encoded;
    }

    /**
     * Creates a signer to be signed with the given key, which also gives the digest and
     * signature algorithms.
     *
     * @param signerIdentifier IssuerAndSerialNumber SEQUENCE or [0] subjectKeyIdentifier
     * @param privateKey       signing key
     */
    public SignerInfo(byte[] signerIdentifier, PrivateKey privateKey) {
        this.privateKey = privateKey;
        // Cloned so the caller can reuse its array. An empty identifier throws
        // ArrayIndexOutOfBoundsException at sid[0].
        sid = signerIdentifier.clone();
        // Version 1 goes with issuer and serial number, and version 3 with a key identifier.
        version = (sid[0] == 0x30) ? 1 : 3;
        // The algorithms come from the key, so the key must already know them when the signer is
        // built.
        digestOid = privateKey.getDigestOid();
        digestParams = privateKey.getDigestParams();
        signatureOid = privateKey.getHashWithSignOid();
        signatureParams = privateKey.getHashWithSignParams();
    }

    public final byte[] getSignerIdentifier() {
        // Returns the stored array itself, not a copy.
        return sid;
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Returns the signer certificate, or null until one is set.
     */
    public final Certificate getCertificate() {
        return cert;
    }

    public final void setCertificateData(byte[] certificateData) throws CertificateException {
        // A failed parse throws before the assignment, so any earlier certificate stays in place.
        cert = new Certificate(certificateData);
    }

    public final String getDigestOid() {
        return digestOid;
    }

    /**
     * Returns the digest algorithm parameters, or null when absent.
     */
    public final byte[] getDigestParams() {
        return digestParams;
    }

    public final String getSignatureOid() {
        return signatureOid;
    }

    /**
     * Returns the signature algorithm parameters, or null when absent.
     */
    public final byte[] getSignatureParams() {
        return signatureParams;
    }

    public final boolean hasSignedAttributes() {
        return signedAttrs != null;
    }

    public final boolean isSignedAttributePresent(String oid) {
        // Without signed attributes this returns false without parsing anything.
        return signedAttrs != null && Ddec.DerIsElementPresent(signedAttrs, "f" + oid);
    }

    /**
     * Returns the first value of a signed attribute, whole element.
     *
     * @param oid attribute type
     * @throws DsDataNotFoundException if the attribute is absent
     */
    public final byte[] getSignedAttribute(String oid) throws DsDataNotFoundException {
        // A parse error is treated like an absent attribute.
        if (signedAttrs != null) {
            try {
                return Ddec.DerGetElementBuf(signedAttrs, "f" + oid + " Ux");
            } catch (DdecException e) { }
        }
        throw new DsDataNotFoundException();
    }

    /**
     * Returns the signed attributes as a SET, the form the signature covers.
     */
    public final byte[] getSignedAttributes() {
        // The implicit [0] tag is replaced by the SET tag; the rest is kept as encoded.
        byte[] set = signedAttrs.clone();
        // Signed attributes must exist, as ensureSigned checks before calling this. Because the
        // array is cloned, the stored [0] form stays unchanged.
        set[0] = 0x31;
        return set;
    }

    /**
     * Adds a signed attribute with a single value.
     *
     * @param oid   attribute type
     * @param value encoded value
     * @param len   number of bytes of value to use
     * @throws DsDataCorruptedException if the attributes added before can't be read
     */
    public final void addSignedAttribute(String oid, byte[] value, int len)
    throws DsDataCorruptedException {
        DerEncoder der = new DerEncoder();
        // The whole [0] element is rebuilt. Earlier attributes are copied in first, then the new
        // Attribute SEQUENCE of type and single-value SET.
        der.SpecificBegin((byte) 0xA0);
        if (signedAttrs != null) {
            try {
                der.addObject(Ddec.DerGetElementBuf(signedAttrs, "E0"));
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
        }
        der.SeqBegin();
        der.addOid(oid);
        der.SetBegin();
        der.addObject(ArrayUtil.resizeOf(value, len));
        der.SetEnd();
        der.SeqEnd();
        der.SpecificEnd();
        // Only signedAttrs is replaced, not encoded or signature. A parsed signer therefore still
        // encodes as read, and a signature made earlier does not cover this attribute.
        signedAttrs = der.getEncoded();
    }

    public final boolean hasSignature() {
        return signature != null;
    }

    /**
     * Returns the signature value, the OCTET STRING content.
     */
    public final byte[] getSignature() {
        return signature;
    }

    /**
     * Signs the signed attributes with the private key, unless already signed.
     *
     * @throws DsInvalidOperationException if there are no signed attributes
     * @throws DsException                 on a key error
     */
    public final void ensureSigned() throws DsException {
        // Returning here makes the call idempotent. A parsed signer always has a signature, so its
        // null privateKey is never reached.
        if (signature != null)
            return;
        if (signedAttrs == null)
            throw new DsInvalidOperationException();
        // The signature covers the SET-tagged attributes rather than the stored [0] form, as CMS
        // requires.
        privateKey.signatureUpdate(getSignedAttributes());
        signature = privateKey.signatureGet();
    }

    /**
     * Returns the encoded SignerInfo: a parsed one as read, a new one signed first if needed.
     */
    public final byte[] getEncoded() throws DsException {
        if (encoded != null)
            return encoded;
        // Signing first ensures that signedAttrs and signature are present for the fields below.
        ensureSigned();
        DerEncoder der = new DerEncoder();
        // Field order follows RFC 5652: version, sid, digestAlgorithm, [0] signedAttrs,
        // signatureAlgorithm, signature. No unsigned attributes are written.
        der.SeqBegin();
        der.addInteger(version);
        der.addObject(sid);
        der.SeqBegin();
        der.addOid(digestOid);
        der.addDerParams(digestParams);
        der.SeqEnd();
        // Added with its [0] tag, as stored.
        der.addObject(signedAttrs);
        der.SeqBegin();
        der.addOid(signatureOid);
        der.addDerParams(signatureParams);
        der.SeqEnd();
        der.addOctets(signature);
        der.SeqEnd();
        return der.getEncoded();
    }
}
