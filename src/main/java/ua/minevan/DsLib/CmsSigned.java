package ua.minevan.DsLib;

import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

/**
 * CMS SignedData structure.
 */
public class CmsSigned {

    /* Internal stage IDs. */
    final byte stgUPDATE = 0x01;
    final byte stgDATAFIXED = 0x02;
    final byte stgVFBEGIN = 0x04;
    final byte stgVFFIXED = 0x08;
    final byte stgVFUPDATE = 0x10;

    /* Some OIDs. */
    final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
    final String OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    /**
     * Stage ID. The object can be either in signing stage or verifying stage.
     */
    protected int stage;

    /**
     * Flag which indicates whether signature has attached data or not.
     */
    protected boolean attachedData;

    /**
     * Content type.
     */
    protected String contentTypeOid;

    /**
     * CMS encapsulated data.
     */
    protected byte[] content;

    /**
     * Additional certificates.
     */
    protected ArrayList<Certificate> certificates =
            new ArrayList<Certificate>();

    /**
     * Signers.
     */
    protected ArrayList<CmsSignerInfo> signers =
            new ArrayList<CmsSignerInfo>();

    /**
     * CRLs.
     */
    protected ArrayList<CertRevocationList> crls =
            new ArrayList<CertRevocationList>();

    /**
     * OCSP responses.
     */
    protected ArrayList<OcspResponse> ocsps =
            new ArrayList<OcspResponse>();

    /**
     * Creates an empty CMS SignedData object.
     *
     * The purpose of the object may be either signing or adding an embedded
     * signature(s). It is required to invoke addSigner() before calls to
     * ensureSigned() or getEncoded().
     *
     * @param isContentAttached
     *
     * Flag which indicates whether encapsulated content must be attached or
     * not. If content is attached, then CMS signature - while storing - will
     * contain content itself (OCTET STRING), collected from the update()
     * calls.
     */
    public CmsSigned(boolean isContentAttached) {
        // Defaults to the plain data content type; setContentType() can replace it before
        // encoding.
        contentTypeOid = "1.2.840.113549.1.7.1"; /* OID_PKCS7_DATA */
        attachedData = isContentAttached;
        // Stage 0 means no update() yet and data not fixed, so update() will keep appending to
        // attached content.
        stage = 0;
    }

    /**
     * Constructs CMS SignedData from the binary representation.
     *
     * The purpose of this object is signature verification. It is not allowed
     * to add signer or update digest after object have been created. Content
     * type and content may be retrieved using getContentType() and getContent().
     *
     * @param data
     *
     * Binary BER or DER - encoded representation of CMS SignedData. The buffer
     * is not used after completion of the constructor. The object will not be
     * modified inside the constructor.
     *
     * @throws DsDataCorruptedException
     *
     * Input data is not a CMS SignedData. Content type is missing or invalid.
     *
     * @throws CertificateException
     *
     * Certificate are corrupted and cannot be decoded.
     */
    public CmsSigned(byte[] data) throws DsDataCorruptedException,
            CertificateException {

        // Marking data as fixed means update() and calcContentDigests() never append to or
        // re-collect the parsed content.
        stage = stgDATAFIXED;
        // Becomes true only if an encapsulated content element is found below.
        attachedData = false; /* not known yet */

        /* Test signed data OID */
        try {
            String oid = Ddec.DerGetElementOid(data, "SD");
            if (!oid.equals(OID_SIGNED_DATA)) {
                throw new DsDataCorruptedException();
            }
        } catch (DdecException ex) {
            throw new DsDataCorruptedException();
        }

        /* Get content type OID */
        try {
            contentTypeOid = Ddec.DerGetElementOid(data, "SdE0SiuSD");
        } catch (DdecException ex) {
            throw new DsDataCorruptedException();
        }

        /* Get encapsulated data or equivalent thereof */
        try {
            content = Ddec.DerGetElementBuf(data, "SdE0SiuSdE0Q");
            // A missing content element is not an error: the signature is then treated as detached
            // and attachedData stays false.
            attachedData = true;
        } catch (DdecException ex) {
            /* Just ignore and keep on processing */
        }

        Ddec.DerSearchRec rec;

        /* Get certificates */
        for (rec = Ddec.DerFindFirstElement(data, "SdE0SiusE0");
                rec != null;
                rec = Ddec.DerFindNextElement(rec)) {
            this.addCertificate(
                rec.der.Copy(rec.size)
            );
        }

        /* Get CRLs */
        for (rec = Ddec.DerFindFirstElement(data, "SdE0Siusoe0E1");
                rec != null;
                rec = Ddec.DerFindNextElement(rec)) {

            Pointer p;
            // Tag 0x30 (SEQUENCE) is stored as a CRL; tag 0xA1 (context [1]) is checked for an
            // OCSP response. Any other tag is skipped.
            if (rec.der.Get()==0x30) {
                this.addCRL(
                    rec.der.Copy(rec.size)
                );
            }
            if (rec.der.Get()==0xA1) {
                byte[] oid_id_ri_ocsp_response = {
                    6, 8, 43, 6, 1, 5, 5, 7, 16, 2
                };
                // Entries of this kind whose structure does not parse are dropped without error.
                try {
                p = new Pointer(Ddec.DerGetElementBuf(rec.der, "E1d"));
                if (p.CompareTo(oid_id_ri_ocsp_response)) {
                    this.addOCSPResponse(
                        Ddec.DerGetElementBuf(rec.der, "E1ds")
                    );
                }
                } catch (DdecException ex) {}
            }
        }

        /* Get signers */
        for (rec = Ddec.DerFindFirstElement(data, "SdE0Siusoe0oe1U");
                rec != null;
                rec = Ddec.DerFindNextElement(rec)) {

            CmsSignerInfo csi = this.new CmsSignerInfo();
            csi.info = new SignerInfo(
                rec.der.Copy(rec.size)
            );
            // Parsed signers never own a signing digest, so addSigner() never picks them to share
            // with.
            csi.sgDigestIndex = -1;
            signers.add(csi);
        }
    }

    /**
     * Adds an additional certificate to certificate pool.
     *
     * CMS, by default, contains pool of certificates, which could be used for
     * verification of signature. Signature, itself, contains unique ID of
     * signer. By the means of this ID it is possible to retrieve last signer's
     * certificate from certificate pool and also build a full trust chain to
     * CA. If certificate pool does not contain any missing elements (leaf
     * certificate(s), issuer certificates), then those certificate(s) should
     * be a part of the DS context. Supply missing certificate if it is not
     * available in DS context.
     *
     * @param certificateData
     *
     * Encoded X509 certificate. Note: the byte array is not used after
     * completion of the call and should be destroyed BY THE USER as soon as
     * possible. After call to addCertificate() the certificate will be a part
     * of this object.
     *
     * @throws CertificateException
     *
     * Invalid certificate data (see exception description).
     */
    public final void
    addCertificate(byte[] certificateData)
    throws CertificateException {
        certificates.add(
            new Certificate(certificateData)
        );
    }

    /**
     * Adds an additional CRL.
     *
     * The functionality of this method is the same as addCertificate's one. The
     * CRLs are to be used by signature verification routines.
     *
     * @param crlData
     *
     * Encoded CRL. Note: the byte array is not used after completion of the
     * call and should be destroyed BY THE USER as soon as possible. After call
     * to addCRL() the CRL will be a part of this object.
     *
     * @throws CertificateException
     *
     * Invalid CRL data (see exception description).
     */
    public final void
    addCRL(byte[] crlData)
    throws CertificateException {
        crls.add(
            new CertRevocationList(crlData)
        );
    }

    /**
     * Adds an additional OCSP response.
     *
     * The functionality of this method is the same as addCertificate's one. The
     * OSCP responses are to be used by signature verification routines.
     *
     * @param ocspResponseData
     *
     * Encoded OCSP response. Note: the byte array is not used after completion
     * of the call and should be destroyed BY THE USER as soon as possible.
     * After call to addOCSPResponse() the OCSP response will be a part of this
     * object.
     *
     * @throws DsDataCorruptedException
     *
     * Invalid OCSP response data.
     */
    public final void
    addOCSPResponse(byte[] ocspResponseData)
    throws DsDataCorruptedException {
        ocsps.add(
            new OcspResponse(ocspResponseData)
        );
    }

    /**
     * Removes certificate, CRL and OCSP response collections.
     *
     * If purpose of the object is signing and user has reason to believe that
     * some of the certificates are corrupted or certificate collections have
     * grown too big, it is possible to remove them all. To add them back, call
     * addCertificate(), addCRL() or addOCSPResponse().
     */
    public final void removeCertificates() {
        certificates.clear();
        crls.clear();
        ocsps.clear();
    }

    /**
     * Adds a signer to a digital signature.
     *
     * It is very important to add signer before update(). Signers with equal
     * digest algorithms share one digest calculation.
     *
     * @param signerIdentifier
     *
     * Identificator of signer. This identificator may be obtained from X.509
     * digital certificate. It could be either IssuerAndSerialNumber (see
     * SignerInfo.getSignerIdentifier()) or [0]subjectKeyIdentifier. User
     * should structure this identifier in appropriate manner. The buffer is
     * not used after completion of the addSigner() method.
     *
     * @param privateKey
     *
     * User private key object. The key is kept by the signer and used for
     * digest calculation and signing.
     *
     * @return
     *
     * A SignerInfo object. It represents an abstract reference to user signer
     * information.
     *
     * @see SignerInfo
     *
     * @throws CertificateException
     *
     * Signer information cannot be created.
     */
    public SignerInfo addSigner(byte[] signerIdentifier,
                                PrivateKey privateKey)
    throws CertificateException {
        // A new signer shares the first earlier signer that owns its digest (sgDigestIndex equal
        // to its own index) with an equal digest algorithm. Otherwise it becomes an owner itself.
        // Example: A(alg X) at 0 owns, B(alg Y) at 1 owns, and C(alg X) gets sgDigestIndex 0.
        SignerInfo si = new SignerInfo(signerIdentifier, privateKey);
        int sgDigestIndex = signers.size();
        for (int i = 0; i < signers.size(); i++) {
            if (signers.get(i).sgDigestIndex != i) {
                continue;
            }
            if (!digestAlgIsEqual(si, signers.get(i).info)) {
                continue;
            }
            sgDigestIndex = i;
            break;
        }
        CmsSignerInfo csi = this.new CmsSignerInfo();
        csi.info = si;
        csi.sgDigestIndex = sgDigestIndex;
        signers.add(csi);
        return si;
    }

    /**
     * Update message digest.
     *
     * @param chunk
     *
     * Chunk of data to be put to digest - calculating engine. If content is
     * attached, the chunk is also appended to the stored content.
     *
     * @throws DsException
     *
     * User private key error.
     */
    public final void
    update(byte[] chunk)
    throws DsException {

        // Tells calcContentDigests() that digests were fed by the caller, so stored content must
        // not be fed again.
        stage |= stgUPDATE;

        for (int i = 0; i < signers.size(); i++) {
            SignerInfo si = signers.get(i).info;
            if (si.hasSignature()) {
                continue;
            }
            // Only digest owners are updated; signers sharing a digest get its result in
            // calcContentDigests().
            if (signers.get(i).sgDigestIndex != i) {
                continue;
            }
            /* Put chunk into digest */
            si.privateKey.digestUpdate(chunk);
        }
        // Content is collected only for attached signatures and only until the data is fixed.
        // Digests keep being updated either way.
        if (attachedData) {
            if ((stage & stgDATAFIXED) == 0) {
                if (content == null) {
                    // On the first chunk the buffer is exactly chunk-sized, so the copy below
                    // lands at offset 0.
                    content = new byte[chunk.length];
                } else {
                    /* Expand encapsulated data buffer */
                    byte[] content_ex = new byte[content.length + chunk.length];
                    // Each call reallocates and copies everything stored so far. Example: 10
                    // stored bytes plus a 4-byte chunk gives a 14-byte buffer with the chunk at
                    // offset 10.
                    System.arraycopy(content, 0,
                                     content_ex, 0, content.length);
                    content = content_ex;
                }
                /* Store chunk of data until it's too late */
                System.arraycopy(chunk, 0,
                                 content, content.length - chunk.length,
                                 chunk.length);
            }
        }
    }

    /**
     * Sets content type.
     *
     * @param contentType
     *
     * Content type OID, for example, "1.2.840.113549.1.7.1" DER representation
     * of "1.2.840.113549.1.7.1" is 06 09 2A 86 48 86 F7 0D 01 07 01.
     */
    public final void
    setContentType(String contentType) {
        contentTypeOid = contentType;
    }

    /**
     * Is content attached.
     */
    public final boolean
    isContentAttached() {
        return attachedData;
    }

    /**
     * Gets content type.
     *
     * @return
     *
     * Content type OID in dotted form. See setContentType description.
     */
    public final String
    getContentType() {
        return contentTypeOid;
    }

    /**
     * Gets attached content.
     *
     * @return
     *
     * Attached content. If content is not attached, then returns null. The
     * call does not return a clone of content.
     */
    public final byte[]
    getContent() {
        return content;
    }

    /**
     * Gets additional certificate.
     *
     * @param index
     *
     * Zero-based index of additional certificate.
     *
     * @return
     *
     * The certificate object stored in this object, or null if index is out
     * of range.
     */
    public final Certificate
    getAdditionalCertificate(int index) {
        // Any failed lookup, including a negative index, yields null instead of an exception.
        try {
            return certificates.get(index);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gets CRL.
     *
     * @param index
     *
     * Zero-based index of CRL.
     *
     * @return
     *
     * The CRL object stored in this object, or null if index is out of range.
     */
    public final CertRevocationList
    getCRL(int index) {
        try {
            return crls.get(index);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gets OCSP response.
     *
     * @param index
     *
     * Zero-based index of OCSP response.
     *
     * @return
     *
     * The OCSP response object stored in this object, or null if index is out
     * of range.
     */
    public final OcspResponse
    getOCSPResponse(int index) {
        try {
            return ocsps.get(index);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gets number of signers.
     *
     * @return
     *
     * Number of signers.
     *
     * @see SignerInfo
     */
    public final int
    getSignerCount() {
        return signers.size();
    }

    /**
     * Gets a signer object.
     *
     * @param index
     *
     * Zero-based index of signer.
     *
     * @return
     *
     * A reference to signer object, or null if index is out of range.
     *
     * @see SignerInfo
     */
    public final SignerInfo
    getSigner(int index) {
        try {
            return signers.get(index).info;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Begins signature verification.
     *
     * @param factory
     *
     * Algorithm factory object.
     *
     * @param unknownCertFinder
     *
     * Unknown certificates finder.
     *
     * @throws DsInvalidOperationException
     *
     * Signer already has a signature or signer's public key has been already
     * added.
     *
     * @throws CertificateException
     *
     * Certificate is corrupted.
     *
     * @throws DsDataCorruptedException
     *
     * Signer certificate identifier attribute is corrupted.
     */
    public final void
    verifyBegin(CryptoAlgorithmFactory factory,
                CertificateFinder unknownCertFinder)
    throws DsInvalidOperationException, CertificateException,
           DsDataCorruptedException, DsDataNotFoundException,
           DsInvalidParamException, DsAlgorithmException {

        // Resets the verification state so that a repeated verifyBegin() starts from scratch.
        stage &= ~(stgVFFIXED | stgVFUPDATE);
        for (CmsSignerInfo csi : signers) {
            csi.verifierAlg = null;
            csi.digestAlg = null;
            csi.vfDigestIndex = -1;
            csi.digestSize = 0;
        }

        byte[] identifier;

        for (CmsSignerInfo csi : signers) {
            SignerInfo si = csi.info;
            if (si.getCertificate() != null) {
                continue;
            }
            /* Try to certify unknown signer certificate */

            identifier = si.getSignerIdentifier();

            byte[] unknownCert = null;

            // A leading 0x30 (SEQUENCE) means IssuerAndSerialNumber. Otherwise the identifier is
            // treated as the [0] subjectKeyIdentifier form.
            if (identifier[0]==0x30) {
                /* IssuerAndSerialNumber */
                unknownCert = this.findLocalCertificate(0, identifier);
                // Certificates stored in this object are searched before the external finder,
                // which is consulted only if the local search fails.
                if (unknownCert==null && unknownCertFinder!=null) {
                    unknownCert =
                        unknownCertFinder.findCertificate(0, identifier);
                }
            }
            else {
                /* subjectKeyIdentifier */
                unknownCert =
                    this.findLocalCertificate(1,
                        new Pointer(identifier).Next(2).Copy(
                            identifier.length - 2));

                if (unknownCert==null && unknownCertFinder!=null) {
                    unknownCert =
                        unknownCertFinder.findCertificate(1,
                            new Pointer(identifier).Next(2).Copy(
                                identifier.length - 2));
                }
            }
            if (unknownCert != null) {
                // A found certificate is attached only if it also matches the signing-certificate
                // attribute, when one is present.
                if (this.isCertIdMatch(factory, si, unknownCert)) {
                    si.setCertificateData(unknownCert);
                }
            }
        }

        /* Create verifier algorithm objects */
        for (int i = 0; i < signers.size(); i++) {
            CmsSignerInfo csi = null;
            SignerInfo si = signers.get(i).info;

            // Status codes used here: 0 verified, 1 pending, 2 no certificate, 4 no usable
            // algorithm, 5 check failed.
            if (si.getCertificate() == null) {
                /* Can not verify: no certificate */
                si.verificationStatus = DsSystem.VFS_CERT_NOT_FOUND;
                continue;
            }

            /* Create verifier (may be DH pseudo-verifier) */
            csi = signers.get(i);
                csi.verifierAlg = factory.getVerifierAlg(
                    si.getDigestOid(),
                    si.getDigestParams(),
                    si.getSignatureOid(),
                    si.getSignatureParams(),
                    si.getCertificate()
                );
            if (csi.verifierAlg == null) {
                /* Maybe wrong certificate or algorithm parameters */
                si.verificationStatus = DsSystem.VFS_ALG_NOT_FOUND;
                continue;
            }

            // vfDigestIndex -1 means the verifier consumes the content itself. Otherwise it names
            // the signer whose digest object computes the content digest.
            if (si.hasSignedAttributes()==false) {
                /* In case of no signed attributes, verify CMS digest */
                csi.vfDigestIndex = -1;
            } else {
                /* Create digest algorithm to calculate CMS content digest */
                    MessageDigestAlg dga = factory.getDigestAlg(
                        si.getDigestOid(),
                        si.getDigestParams(),
                        si.getCertificate()
                    );
                if (dga == null) {
                    /* Maybe algorithm parameters are wrong */
                    si.verificationStatus = DsSystem.VFS_ALG_NOT_FOUND;
                    continue;
                }
                csi.digestAlg = dga;
                // By default a signer owns its digest object. It becomes a sharer below if an
                // earlier owner uses an equal algorithm.
                csi.vfDigestIndex = i;
                /* Use existing digest object, if possible */
                for (int d = 0; d < i; d++) {
                    // Only owners have vfDigestIndex equal to their own index. Failed signers and
                    // signers without attributes keep -1 and are never shared.
                    if (signers.get(d).vfDigestIndex != d) {
                        continue;
                    }
                    MessageDigestAlg dga_d = signers.get(d).digestAlg;
                    if (this.digestAlgIsEqual(
                        dga.getOid(), dga.getParams(),
                        dga_d.getOid(), dga_d.getParams())) {
                        // A sharer drops its own digest object; verifySigner() reads the owner's
                        // cached digest.
                        csi.digestAlg = null;
                        csi.vfDigestIndex = d;
                        break;
                    }
                }
            }
                /* Not checked yet */
                si.verificationStatus = DsSystem.VFS_INPROGRESS;
        } /* for (int i = 0; i < signers.count; i++) */

        stage |= stgVFBEGIN;

        // Attached content is fed exactly once and then fixed, so a later verifyUpdate() call
        // throws.
        if (this.attachedData==true) {
            this.verifyUpdate(this.content);
            stage |= stgVFFIXED;
        }
    }

    /**
     * Updates signature verification. To be used for signatures without
     * attached data.
     *
     * @param data
     *
     * Chunk of CMS encapsulated data.
     *
     * @throws DsInvalidOperationException
     *
     * Verification has not been begun or is already fixed.
     */
    public final void
    verifyUpdate(byte[] data)
    throws DsInvalidOperationException {
        if ((stage & stgVFBEGIN) == 0) {
            throw new DsInvalidOperationException();
        }
        // Content cannot be fed after verifySigner() has started or after attached content has
        // been consumed.
        if ((stage & stgVFFIXED) != 0) {
            throw new DsInvalidOperationException();
        }
        // verifySigner() refuses to run until at least one verifyUpdate() has happened.
        stage |= stgVFUPDATE;
        for (int i = 0; i < signers.size(); i++) {
            CmsSignerInfo csi = signers.get(i);
            /* Skip verification for the signer if it is corrupted */
            if (csi.info.verificationStatus != DsSystem.VFS_INPROGRESS) {
                continue;
            }
            if (csi.vfDigestIndex == -1) {
                csi.verifierAlg.update(data);
            } else {
                // Sharers skip this step so that the shared digest sees each chunk only once.
                if (csi.vfDigestIndex != i) {
                    continue;
                }
                csi.digestAlg.update(data);
            }
        }
    }

    /**
     * Verify signer.
     *
     * @param index
     *
     * Zero-based index of signer.
     *
     * @return
     *
     * SignerInfo object or null if TBS Signed Attributes, or CMS content
     * digest invalid of could not verify the signature.
     *
     * @throws DsInvalidOperationException
     *
     * Verify operation has not been initialized.
     *
     * @throws DsException
     *
     * Signature verification error.
     */
    public final SignerInfo
    verifySigner(int index)
    throws DsException {

        if ((stage & stgVFUPDATE) == 0) {
            throw new DsInvalidOperationException();
        }

        // Fixed before the index check, so even an out-of-range call ends the update phase.
        stage |= stgVFFIXED;

        if (index>=signers.size()) {
            return null;
        }

        CmsSignerInfo csi = signers.get(index);

        /* 1 - not checked yet, 0 - success */
        if (csi.info.verificationStatus != DsSystem.VFS_INPROGRESS) {
            if (csi.info.verificationStatus == DsSystem.VFS_OK) {
                return csi.info;
            } else {
                return null;
            }
        }

        byte[] sgv = csi.info.getSignature();

        if (csi.vfDigestIndex != -1) { /* CMS MD attribute presence */
            CmsSignerInfo csd = signers.get(csi.vfDigestIndex);
            /* Obtain CMS digest */
            if (csd.digestSize == 0) {
                /* Calculate CMS digest */
                byte[] digest = csd.digestAlg.getDigest();
                // Rejects a digest longer than 64 bytes, or longer than a digest buffer that
                // already exists.
                if (digest.length > (csd.digest==null?64:csd.digest.length)) {
                    throw new DsException(DsException.ERR_INVALID_FUNCTION);
                }
                csd.digestSize = digest.length;
                csd.digest = digest.clone();
            }
            /* Verify CMS digest, content type, TBS attributes and signature */
            csi.info.verificationStatus = DsSystem.VFS_INVALID;
            try {
                byte[] msgDgstAttr = csi.info.getSignedAttribute(
                                        OID_MESSAGE_DIGEST);
                // The attribute is expected as a two-byte OCTET STRING header plus the digest.
                // Example: a 32-byte digest gives a 34-byte attribute starting 04 20.
                if (msgDgstAttr.length != 2 + csd.digestSize) {
                    return null;
                }
                if (!(new Pointer(msgDgstAttr)).Next(2).CompareTo(csd.digest)) {
                    return null;
                }
                byte[] contentTypeAttr = csi.info.getSignedAttribute(
                                            OID_CONTENT_TYPE);
                byte[] encodedOid =
                    Ddec.DerEncodeOid(contentTypeOid);
               // The content-type attribute must equal the full DER encoding of this object's
               // content type OID.
               if (!new Pointer(contentTypeAttr).CompareTo(encodedOid)) {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
            /* Calculate signed attributes and verify signature */
            byte[] signedAttrs = csi.info.getSignedAttributes();
            // When signed attributes are present, the verifier sees only their encoding. The
            // content reached it indirectly through the message-digest check.
            csi.verifierAlg.update(signedAttrs);
            if (csi.verifierAlg.verify(sgv)) {
                csi.info.verificationStatus = DsSystem.VFS_OK;
            } else {
                csi.info.verificationStatus = DsSystem.VFS_INVALID;
            }
        } else { /* Only TBS signature */
            // Without signed attributes, the verifier was fed the content directly in
            // verifyUpdate().
            if (csi.verifierAlg.verify(sgv)) {
                csi.info.verificationStatus = DsSystem.VFS_OK;
            } else {
                csi.info.verificationStatus = DsSystem.VFS_INVALID;
            }
        }
        if (csi.info.verificationStatus == DsSystem.VFS_OK) {
            // The hook may replace a success with any other status, for example after path or
            // timestamp checks.
            csi.info.verificationStatus = afterVerificationSuccess(csi);
        }
        if (csi.info.verificationStatus != DsSystem.VFS_OK) {
            return null;
        }
        return csi.info;
    }

    /**
     * Verify signature.
     *
     * The method is the same as call to verifySigner() for all the signers.
     * Function returns true only if all the signers are valid.
     *
     * @return
     *
     * Boolean value. True if signature is valid, false otherwise.
     *
     * @throws DsInvalidOperationException
     *
     * Verify operation has not been initialized.
     *
     * @throws DsException
     *
     * Signature verification error.
     */
    public final boolean
    verifyAll()
    throws DsException {
        // An object with no signers never counts as valid.
        if (signers.isEmpty()) {
            return false;
        }

        for (int i = 0; i < signers.size(); i++) {
            // Stops at the first rejected signer, so later signers may stay pending.
            if (verifySigner(i) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sign CMS if not signed yet.
     *
     * Call to ensureSigned() is optional. If signed, then no-op.
     *
     * @throws DsException
     *
     * Signature generation error.
     */
    public final void
    ensureSigned()
    throws DsException, IOException {

        boolean signRequired = false;

        // Signing runs only if at least one signer lacks a signature. Otherwise this method is a
        // no-op.
        for (CmsSignerInfo csi : signers) {
            if (!csi.info.hasSignature()) {
                signRequired = true;
            }
        }

        if (signRequired) {
            // Message-digest and content-type attributes must be in place before any signature
            // value is computed.
            calcContentDigests();
            for (CmsSignerInfo csi : signers) {
                SignerInfo si = csi.info;
                if (si.hasSignature()) {
                    continue;
                }
                /* Call some user routine */
                beforeSigning(csi);
                si.ensureSigned();
                /* Call some user routine */
                afterSigning(csi);
            }
        }
    }

    /**
     * Gets signature encoded in binary BER or DER - representation.
     *
     * @return
     *
     * Encoded signature.
     *
     * @throws DsException
     *
     * Signature generation error.
     */
    public final byte[]
    getEncoded()
    throws DsException, IOException {

        // The version depends only on the content type and the signer versions at this point.
        int cmsVersion = calcCmsVersion();

        ensureSigned(); /* for sure... */

        beforeEncoding();

    DerEncoder der = new DerEncoder();

        der.SeqBegin(); /* ContentInfo */
        der.addOid(OID_SIGNED_DATA);
        der.SpecificBegin((byte)0xA0);

        der.SeqBegin(); /* SignedData */
        der.addInteger(cmsVersion);


        encodeDigestList(der);

        der.SeqBegin(); /* EncapsulatedContentInfo */
        der.addOid(contentTypeOid);
        // Attached content goes into explicit [0] as an OCTET STRING. A detached signature carries
        // only the content type.
        if (attachedData == true) {
            der.SpecificBegin((byte)0xA0);
            der.addOctets(content);
            der.SpecificEnd();
        }
        der.SeqEnd(); /* EncapsulatedContentInfo */

        // The [0] certificates field is omitted entirely when the pool is empty.
        if (!certificates.isEmpty()) {
            der.SpecificBegin((byte)0xA0);
            for (Certificate cert : certificates) {
                der.addObject(cert.getEncoded());
            }
            der.SpecificEnd();
        }

        // CRLs are written before OCSP entries, whatever order they were added in. Each OCSP
        // response is wrapped in its own [1] with the OID.
        if ( !(crls.isEmpty() && ocsps.isEmpty()) ) {
            der.SpecificBegin((byte)0xA1);
            for(CertRevocationList crl : crls) {
                der.addObject(crl.getEncoded());
            }
            for(OcspResponse ocsp : ocsps) {
                der.SpecificBegin((byte)0xA1);
                /* id-ri-ocsp-response */
                der.addOid("1.3.6.1.5.5.7.16.2");
                der.addObject(ocsp.getEncoded());
                der.SpecificEnd();
            }
            der.SpecificEnd();
        }

        // Signers are encoded in list order; the order is not sorted for DER SET.
        der.SetBegin(); /* signerInfos */
        for (CmsSignerInfo csi : signers) {
            der.addObject(csi.info.getEncoded());
        }
        der.SetEnd(); /* signerInfos */

        der.SeqEnd(); /* SignedData */

        der.SpecificEnd();
        der.SeqEnd(); /* ContentInfo */

        return der.getEncoded();
    }

    protected class CmsSignerInfo {
        public SignerInfo info;
        public MessageDigestAlg digestAlg; /* NULL if not required */
        public MessageVerifierAlg verifierAlg;  /* NULL if not needed */
        /**
         * Signing-time digest owner: equals the signer's own index for an owner, another index for
         * a sharer, and -1 once attributes are added or for parsed signers.
         */
        public int sgDigestIndex;
        /**
         * Verification-time digest owner: -1 when there is no shared digest object.
         */
        public int vfDigestIndex;
        public byte[] digest;
        /**
         * 0 until the digest in the field above has been computed during verification.
         */
        public int digestSize;
        public long timestampTm;
        public int anyflags;
        public Object anyptr;
    }

    /**
     * This method is called just before CMS signing signature value calculation.
     *
     * Purpose of the method is user-defined. This is a good place to check
     * whether if intended signing certificate has not been revoked already.
     * Please note: the method is always called in context of ensureSigned().
     *
     * @param ci
     * Context of signer.
     *
     * @throws DsInvalidParamException
     * Bad settings (wrong algorithm etc.).
     */
    protected void
    beforeSigning(CmsSignerInfo ci)
    throws DsInvalidParamException, DsInvalidOperationException,
           DsAlgorithmException, CertificateException {}

    /**
     * This method is called after successful CMS signing.
     *
     * Purpose of the modifier is user-defined, for example adding a
     * timestamp.
     *
     * @param msi
     * Context of signer.
     *
     * @throws DsTspException
     * TSP error.
     *
     * @throws DsDataCorruptedException
     * Timestamp data corrupted.
     *
     * @throws DsAlgorithmException
     * Timestamp error.
     *
     * @throws IOException
     * Timestamp error.
     */
    protected void
    afterSigning(CmsSignerInfo msi)
    throws DsInvalidOperationException, DsTspException,
           DsDataCorruptedException, DsAlgorithmException, IOException {}

    /**
     * This method is called after successful CMS signature verification. Default
     * implementation of the method works like a <i>no-op</i>.
     *
     * Purpose of the method is to check paths and for how long time user is
     * ready to trust the signer, to validate timestamp etc.
     *
     * @param ci
     * Context of signer.
     *
     * @return
     * New verification status of the signer; 0 indicates that signature
     * component is trusted.
     *
     * @throws DsInvalidParamException
     * Bad settings (wrong algorithm etc.).
     */
    protected int
    afterVerificationSuccess(CmsSignerInfo ci)
    throws DsInvalidParamException {
        // Keeps the success status unchanged.
        return 0;
    }

    /**
     * This method is called before encoding an ASN.1 data structure in the
     * getEncoded() call.
     */
    protected void
    beforeEncoding() {}

    /**
     * Calculates the value of TBS SignedData.version field.
     *
     * @return
     *
     * 3 If cmsContentType != "1.2.840.113549.1.7.1" or any signer has
     * SignerInfo.version equal to 3
     *
     * 1 In any other case.
     */
    int
    calcCmsVersion() {
        // Any content type other than plain data forces version 3.
        if (contentTypeOid.equals("1.2.840.113549.1.7.1") == false) {
            return 3;
        }
        for (CmsSignerInfo csi : signers) {
            if (csi.info.getVersion() == 3) {
                return 3;
            }
        }
        return 1;
    }

    /**
     * Calculates digests for signers who does not have signature yet.
     * Function loops the signers look for the signers who does not have
     * signature. Then, for every signer without signature function obtains
     * message digest from user DS and updates SignerInfo's attributes. If
     * digest calculation is not required for the signer, then skip it.
     *
     * @see SignerInfo#addSignedAttribute
     */
    void
    calcContentDigests()
    throws DsException {

        byte[] octetString; /* In case of DER representation
                                        of message digest */
        if ((stage & stgUPDATE) == 0) {
            if (this.attachedData == false) {
                throw new DsInvalidOperationException();
            }
            if ((stage & stgDATAFIXED) == 0) {
                throw new DsInvalidOperationException();
            }
            /* Calculate digests if data is fixed (not being updated) */
            update(this.content);
        }

        byte[] encOid = Ddec.DerEncodeOid(contentTypeOid);
        // An OID that encodes to nothing cannot form the content-type attribute.
        if (encOid == null || encOid.length == 0) {
            throw new DsInvalidParamException();
        }

        for (int i = 0; i < signers.size(); i++) {

            SignerInfo si = signers.get(i).info;
            if (si.hasSignature()) {
                continue;
            }
            if (signers.get(i).sgDigestIndex != i) {
                continue;
            }

            byte[] lastDigest = si.privateKey.digestGet();
            // Capping the digest at 64 bytes keeps its length in one byte below 128, so the
            // two-byte header below is valid DER.
            if (lastDigest.length > 64) {
                throw new DsInvalidParamException();
            }
            /* Create DER representation of message digest */
            octetString = new byte[lastDigest.length + 2];
            // Tag 4 is OCTET STRING. Example: a 32-byte digest becomes 04 20 followed by the 32
            // bytes.
            octetString[0] = 4;
            octetString[1] = (byte) (lastDigest.length);
            System.arraycopy(lastDigest, 0, octetString, 2, lastDigest.length);

            /* Add message digest into copies of signer (if any) */
            for (CmsSignerInfo csi : signers) {
                if (csi.sgDigestIndex != i) {
                    continue;
                }
                csi.info.addSignedAttribute(OID_CONTENT_TYPE,
                                            encOid, encOid.length);
                csi.info.addSignedAttribute(OID_MESSAGE_DIGEST,
                                            octetString, 2+lastDigest.length);
                csi.sgDigestIndex = -1;
            }
        }
        stage |= stgDATAFIXED;
        // Clearing the update bit means a later call re-feeds attached content rather than relying
        // on earlier update() calls.
        stage &= ~stgUPDATE;

        return;
    }

    /**
     * Checks whether two digest algorithms are equal.
     *
     * @param oid1
     * First algorithm OID.
     * @param p1
     * First algorithm parameters, null meaning NULL parameters.
     * @param oid2
     * Second algorithm OID.
     * @param p2
     * Second algorithm parameters, null meaning NULL parameters.
     * @return
     * Boolean. True if equal, false otherwise.
     */
    boolean
    digestAlgIsEqual(String oid1, byte[] p1, String oid2, byte[] p2) {

        byte[] neq = {(byte)0x05, (byte)0x00};

        if (oid1.equals(oid2)) {
            // Absent parameters compare as DER NULL (05 00), so null and explicit NULL parameters
            // count as equal.
            if (p1==null)p1=neq;
            if (p2==null)p2=neq;
            if (p1==p2)return true;
            /* Compare encoded algorithm parameters */
            long p1TotalSize = Ddec.DerGetTotalSize(p1);
            long p2TotalSize = Ddec.DerGetTotalSize(p2);
            // Encodings of different total size are unequal before any byte comparison.
            if (p1TotalSize != p2TotalSize) {
                return false;
            }
            if ((new Pointer(p1)).CompareTo(p2)) return true;
        }
        return false;
    }

    boolean
    digestAlgIsEqual(SignerInfo si1, SignerInfo si2) {
        return digestAlgIsEqual(
                    si1.getDigestOid(), si1.getDigestParams(),
                    si2.getDigestOid(), si2.getDigestParams()
        );
    }

    /**
     * Encodes digestAlgorithms TBS field of SignedData.
     *
     * @param der
     * DerEncoder object.
     */
    void
    encodeDigestList(DerEncoder der) {

        der.SetBegin();
        // Each distinct digest algorithm is listed once, in order of its first signer. Sharing
        // here does not depend on sgDigestIndex.
        for (int i = 0; i < signers.size(); i++) {

            boolean enc = true;

            /* Skip signer if another equal signer exists. */
            for (int k = 0; k < i; k++) {
                if (digestAlgIsEqual(signers.get(i).info, signers.get(k).info)) {
                    enc = false;
                    break;
                }
            }

            if (enc == true) {

                CmsSignerInfo csi = signers.get(i);

                der.SeqBegin(); /* digestAlgorithm */
                der.addOid(csi.info.getDigestOid());
                der.addDerParams(csi.info.getDigestParams());
                der.SeqEnd(); /* digestAlgorithm */
            }
        }
        der.SetEnd();
    }

    /**
     * Searches additional certificates of this object for certificate.
     *
     * @param certificateIdFamily
     * Family of the certificateId buffer. Certificate can be searched by 0 -
     * issuer and serialNumber, or by 1 - subjectKeyIdentifier.
     *
     * @param certificateId
     * Certificate identifier. In case of X.509 certificate, identifier is
     * DER representation of SignerInfo's SignerIdentifier.
     *
     * @return
     * Certificate data in binary BER or DER - representation, or null if not
     * found.
     *
     * @throws CertificateException
     * Corrupted certificate.
     */
    byte[]
    findLocalCertificate(int certificateIdFamily, byte[] certificateId)
    throws CertificateException {

        for (Certificate cert : certificates) {

            Two<Pointer, Integer> t = null;

            // Family 0 matches serial number first and then issuer. Family 1 matches the
            // subjectKeyIdentifier.
            if (certificateIdFamily == 0) {
                /* Get IssuerAndSerialNumber from DER representation */
                try {
                    t = Ddec.DerGetElementPtr(certificateId, "Ssi");
                } catch (DdecException ex) {
                    continue;
                }
                byte[] certSerial = cert.getSerial();

                if (!t.first.CompareTo(certSerial)) {
                    continue;
                }

                /* Compare seq's issuer field to cert's issuer field */
                try {
                    t =
                        Ddec.DerGetElementPtr(certificateId, "Ss");
                } catch (DdecException ex) {
                    ex.printStackTrace();
                }
                byte[] certIS = cert.getIssuerDN();
                if (!t.first.CompareTo(certIS)) {
                    continue;
                }

            } else { /* certificateIdFamily == 1 */
                /* Try to match subjectKeyIdentifier extension if any */
                byte[] skid;
                try {
                    skid = cert.getSubjectKeyIdentifier();
                    if (!(new Pointer(certificateId)).CompareTo(skid)) {
                        continue;
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
            // The first matching certificate wins.
            return cert.getEncoded();
        }
        return null;
    }

    boolean
    isCertIdMatch(CryptoAlgorithmFactory factory,
                  SignerInfo si,
                  byte[] cert_der)
    throws DsInvalidParamException, DsDataNotFoundException,
           DsDataCorruptedException, DsAlgorithmException, CertificateException {

        boolean r = true;

        byte[] attributeDER;
        String hashOid;

        // The attribute with OID ending .47 is checked before the one ending .12. The hash
        // algorithm comes from the attribute or from this default.
        if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.47")) {

            attributeDER = si.getSignedAttribute("1.2.840.113549.1.9.16.2.47");

            try {
                hashOid = Ddec.DerGetElementOid(attributeDER, "SSSSD");
            } catch (DdecException ex) {
                /* Be defaulted to SHA-256 */
                hashOid = "2.16.840.1.101.3.4.2.1";
            }

        } else if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.12")) {

            attributeDER = si.getSignedAttribute("1.2.840.113549.1.9.16.2.12");
            hashOid = "1.3.14.3.2.26";

        } else {
            // Without either signing-certificate attribute, any found certificate is accepted.
            return true;
        }

        Two<Pointer, Integer> t1;


        /* Try ESSCertID */
        try {
            t1 = Ddec.DerGetElementPtr(attributeDER, "SSSosQ");
        } catch (DdecException ex) {
            /* Error: data corrupted or wrong format. */
            throw new DsDataCorruptedException();
        }

        // When t1.second is non-zero, the certificate is matched by hash; otherwise it is matched
        // by issuer and serial.
        if (t1.second != 0) {

            /* Try to match ESSCertID.certHash */
            MessageDigestAlg hashAlg = factory.getDigestAlg(hashOid, null, null);
            if (hashAlg == null) {
                // An unavailable hash algorithm throws rather than returning a mismatch.
                throw new DsAlgorithmException();
            }
            hashAlg.update(cert_der);
            byte[] hash = hashAlg.getDigest();
            return t1.first.CompareTo(hash);

        } else {

            /* Try to match ESSCertID.IssuerSerialNumber */

            try {
                t1 =
                    Ddec.DerGetElementPtr(attributeDER, "SSSosqSSE4s");
            } catch (DdecException ex) {
                // A missing issuer or serial element counts as a mismatch.
                return false;
            }
            Certificate certx = new Certificate(cert_der);
            byte[] certIS = certx.getIssuerDN();
            if (!t1.first.CompareTo(certIS)) {
                return false;
            }

            try {
                t1 =
                    Ddec.DerGetElementPtr(attributeDER, "SSSosqSsi");
            } catch (DdecException ex) {
                return false;
            }

            byte[] certSerial = certx.getSerial();
            if (!t1.first.CompareTo(certSerial)) {
                return false;
            }
        }

        return r;
    }
}
