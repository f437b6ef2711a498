/*
 * Represents one recipient of a CMS enveloped message. It is either built from a recipient
 * certificate for encoding or parsed from an encoded recipient info for decrypting. With the first
 * constructor, encoded stays empty, so getEncoded builds a KeyTransRecipientInfo or
 * KeyAgreeRecipientInfo from the certificate and a KeyWrapAlg. The second constructor keeps the
 * bytes and a recipient identifier, and decryptSessionKey reads the wrapped key and algorithm from
 * them and hands them to the PrivateKey. A leading 0x30 byte selects the key-transport form
 * throughout, and any other first byte is treated as key agreement.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.KeyWrapAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

public class RecipientInfo {

    Certificate cert;
    /**
     * Recipient identifier, either a DER SEQUENCE of issuer and serial or an OCTET STRING subject
     * key identifier. Other methods tell them apart by the first byte, 0x30 versus 0x04.
     */
    byte[] rid;
    /**
     * Encoded recipient info given to the parsing constructor. When it is null or empty,
     * getEncoded builds the encoding anew on each call.
     */
    byte[] encoded;
    boolean preferIssuerSN = false;
    /**
     * Set only by decryptSessionKey when the originator is given by identifier, and null until
     * then.
     */
    Certificate originatorCert;
    CertificateFinder originatorCertFinder;
    ArrayList<Certificate> attachedCerts = new ArrayList<Certificate>();

    /**
     * Builder form: only the certificate is set, and rid is derived from it on first use.
     */
    public RecipientInfo(byte[] RecipCert, int dummy) throws CertificateException {
        cert = new Certificate(RecipCert);
        originatorCertFinder = null;
        attachedCerts = null;
        originatorCert = null;
    }

    public RecipientInfo(byte[] encoded, CertificateFinder originatorCertFinder, ArrayList<Certificate> attachedCerts) throws DsDataCorruptedException {
        cert = null;
        this.originatorCertFinder = originatorCertFinder;
        this.attachedCerts = attachedCerts;
        originatorCert = null;

        // 0x30 is the SEQUENCE tag of a KeyTransRecipientInfo, while key agreement arrives under a
        // context tag.
        if (encoded[0] == 0x30) {
            try {
                rid = Ddec.DerGetElementBuf(encoded, "Six");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
            // An implicit [0] subject key identifier is re-tagged as OCTET STRING so it has the
            // same form as one built by getRecipientIdentifier. This writes into the array that
            // Ddec returned.
            if (rid[0] == (byte) 0x80)
                rid[0] = 0x04;
        } else {
            try {
                rid = Ddec.DerGetElementBuf(encoded, "E1ie0oe1sSSx");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }

            // An issuer-and-serial identifier is kept as the SEQUENCE; any other form goes through
            // a further extraction step.
            if (rid[0] != 0x30) {
                try {
                    rid = Ddec.DerGetElementBuf(rid, "E0q");
                } catch (DdecException e) {
                    throw new DsDataCorruptedException();
                }
            }
        }
        this.encoded = encoded;
    }

    /**
     * Returns the recipient identifier; if not set, it is built from the certificate's
     * subject key identifier or its issuer and serial number.
     * @return recipient identifier
     * @throws DsInvalidOperationException     if there is neither an identifier nor a certificate
     * @throws CertificateException if the certificate can't be parsed
     */
    public final byte[] getRecipientIdentifier() throws DsInvalidOperationException, CertificateException {
        // Built lazily and cached in rid, so setPreferIdIssuerSN only has effect before the first
        // call. An identifier parsed by the constructor is returned unchanged.
        if (rid == null || rid.length == 0) {
            if (cert == null)
                throw new DsInvalidOperationException();
            DerEncoder enc = new DerEncoder();
            byte[] id = null;

            if (!preferIssuerSN)
                id = cert.getSubjectKeyIdentifier();
            // When issuer-serial is preferred or the certificate has no subject key identifier,
            // the identifier falls back to a SEQUENCE of issuer DN and serial number.
            if (id != null)
                enc.addOctets(id);
            else {
                enc.SeqBegin();
                enc.addObject(cert.getIssuerDN());
                enc.addObject(cert.getSerial());
                enc.SeqEnd();
            }

            rid = enc.getEncoded();
        }
        return rid;
    }

    /**
     * Returns the encoded recipient info, as KeyTransRecipientInfo or KeyAgreeRecipientInfo.
     * @param keyWrapAlg key wrap algorithm holding the wrapped key
     * @return encoded recipient info
     * @throws DsInvalidOperationException     if there is no recipient identifier
     * @throws CertificateException if the certificate can't be parsed
     */
    public final byte[] getEncoded(KeyWrapAlg keyWrapAlg) throws DsInvalidOperationException, CertificateException {
        // Parsed bytes are returned unchanged and keyWrapAlg is not consulted. Only the
        // certificate-built form reaches encodeKeyTrans or encodeKeyAgree, and both of these need
        // cert to be set.
        if (encoded == null || encoded.length == 0) {  
            DerEncoder enc = new DerEncoder();

            // An ephemeral key means key agreement; without one, the wrapped key is treated as key
            // transport.
            if (keyWrapAlg.getEphemeralKey() == null)
                encodeKeyTrans(enc, keyWrapAlg);
            else
                encodeKeyAgree(enc, keyWrapAlg);
            return enc.getEncoded();
        }

        return encoded;
    }

    /**
     * Returns the recipient certificate.
     * @return Certificate
     * @throws DsInvalidOperationException if there is no certificate
     */
    public final Certificate getCertificate() throws DsInvalidOperationException {
        if (cert == null)
            throw new DsInvalidOperationException();
        return cert;
    }

    /**
     * Returns the originator certificate found while decrypting the session key.
     * @return Certificate
     */
    public final Certificate getOriginatorCertificate() {
        return originatorCert;
    }

    /**
     * Decrypts the content encryption key with the given private key.
     * @param priv private key
     * @return session key
     * @throws DsInvalidOperationException if there is no encoded recipient info
     * @throws DsDataCorruptedException if the recipient info can't be parsed
     * @throws DsDataNotFoundException if the originator certificate isn't found
     * @throws DsException on a key error
     */

    public final byte[] decryptSessionKey(PrivateKey priv) throws DsException {
        if (encoded == null || encoded.length == 0)
            throw new DsInvalidOperationException();

        // Key-transport form: only the wrapped key is required. The algorithm OID and parameters
        // stay null when they cannot be read, and no originator data is passed to the key.
        if (encoded[0] == 0x30) { 
            byte[] wrappedKey = null;
            String wrapKeyOid = null;
            byte[] wrapKeyParams = null;

            try {
                wrappedKey = Ddec.DerGetElementBuf(encoded, "SixsQ");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
            try {
                wrapKeyOid = Ddec.DerGetElementOid(encoded, "SixSD");
                } catch (DdecException e) {
                    }
            try {
                wrapKeyParams = Ddec.DerGetElementBuf(encoded, "SixSdx");
            } catch (DdecException e) {
            }

            return priv.decryptSessionKey(wrapKeyOid, wrapKeyParams, wrappedKey, null, null, null);
        } else { 
            byte[] wrappedKey = null;
            String wrapKeyOid = null;
            byte[] wrapKeyParams = null;
            String originatorKeyAlgOid = null;
            byte[] originatorKey = null;
            byte[] userKeyingMaterial = null;

            try {
                wrappedKey = Ddec.DerGetElementBuf(encoded, "E1ie0oe1sSSxQ");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
            try {
                wrapKeyOid = Ddec.DerGetElementOid(encoded, "E1ie0oe1SD");
                } catch (DdecException e) {
                    }
            try {
                wrapKeyParams = Ddec.DerGetElementBuf(encoded, "E1ie0oe1Sdx");
            } catch (DdecException e) {
            }
            try {
                // User keying material is optional and stays null when absent.
                userKeyingMaterial = Ddec.DerGetElementBuf(encoded, "E1ie0E1Q");
            } catch (DdecException e) {
            }

            // The originator is given either inline, as an algorithm and public key, or by an
            // identifier that must be resolved to a certificate.
            if (Ddec.DerIsElementPresent(encoded, "E1iE0E1SD")) {  
                try {
                    originatorKeyAlgOid = Ddec.DerGetElementOid(encoded, "E1iE0E1SD");
                    originatorKey = Ddec.DerGetElementBuf(encoded, "E1iE0E1sG");
                } catch (DdecException e) {
                    throw new DsDataCorruptedException();
                }
            } else { 
                byte[] identifier = Ddec.TryGetElementBuf(encoded, "E1iE0x");
                if (identifier == null)
                    throw new DsDataCorruptedException();
                // Same re-tagging as in the constructor, so the identifier matches the OCTET
                // STRING form.
                if (identifier[0] == (byte) 0x80)
                    identifier[0] = 0x04;

                // The certificate found here is kept in originatorCert, where
                // getOriginatorCertificate returns it.
                byte[] origCert = findOriginatorCert(identifier);
                if (origCert == null)
                    throw new DsDataNotFoundException("Originator certificate");

                originatorCert = new Certificate(origCert);
                originatorKeyAlgOid = originatorCert.getPublicKeyAlgOid();
                originatorKey = originatorCert.getPublicKey();
            }

            return priv.decryptSessionKey(wrapKeyOid, wrapKeyParams, wrappedKey, originatorKeyAlgOid, originatorKey, userKeyingMaterial);
        }
    }

    /**
     * Sets whether a recipient identifier built from the certificate uses issuer and serial number
     * rather than the subject key identifier.
     * @param prefer true for issuer and serial number, false for subject key identifier
     */

    public void setPreferIdIssuerSN(boolean prefer) {
        preferIssuerSN = prefer;
    }

    /**
     * Searches attachedCerts first and returns the encoding of the first certificate that matches
     * the identifier, and only then asks the finder. Returns null when neither source has it.
     */
    byte[] findOriginatorCert(byte[] identifier) throws DsException {
        byte[] origCert = null;

        if (attachedCerts != null)
            for (Certificate c : attachedCerts)
                if (c.isMyIdentifier(identifier)) {
                    return c.getEncoded();
                }
        if (origCert == null && originatorCertFinder != null) {

            // A SEQUENCE identifier is passed whole with type 0. Otherwise type 1 gets the bytes
            // after a two-byte tag and length, so a 22-byte OCTET STRING 04 14 yields its 20
            // content bytes. The two-byte skip matches lengths of up to 127 bytes.
            if (identifier[0] == 0x30)
                origCert = originatorCertFinder.findCertificate(0, identifier);
            else {
                Pointer p = new Pointer(identifier);
                origCert = originatorCertFinder.findCertificate(1,
                        p.Next(2).Copy(identifier.length - 2));
            }
        }

        return origCert;
    }

    void encodeKeyTrans(DerEncoder enc, KeyWrapAlg wrapAlg) throws DsInvalidOperationException, CertificateException {
        enc.SeqBegin();
        {
            byte[] RID = getRecipientIdentifier();
            // CMS version 0 goes with issuer and serial, and version 2 with a subject key
            // identifier. The identifier is written as implicit [0] by stripping the OCTET
            // STRING's two header bytes and re-tagging the content with 0x80.
            if (RID[0] == 0x30) {
                enc.addInteger(0);
                enc.addObject(RID);
            } else {
                enc.addInteger(2);
                byte[] b = new byte[RID.length - 2];
                System.arraycopy(RID, 2, b, 0, b.length);
                enc.addSpecific((byte) 0x80, b);
            }
            enc.SeqBegin();
            {
                enc.addOid(wrapAlg.getOid());
                enc.addDerParams(wrapAlg.getParams());
                }
            enc.SeqEnd();
            enc.addOctets(wrapAlg.getWrappedKey());
        }
        enc.SeqEnd();
    }

    void encodeKeyAgree(DerEncoder enc, KeyWrapAlg wrapAlg) throws CertificateException, DsInvalidOperationException {
        enc.SpecificBegin((byte) 0xa1);
        {
            // Version 3, then an originator [0] holding originatorKey [1]. That key is the
            // recipient certificate's public key algorithm with NULL parameters, followed by the
            // ephemeral public key as a BIT STRING.
            enc.addInteger(3);
            enc.SpecificBegin((byte) 0xa0);
            {
                enc.SpecificBegin((byte) 0xa1);
                {
                    enc.SeqBegin();
                    {
                        enc.addOid(cert.getPublicKeyAlgOid());
                        enc.addNull();
                }
                    enc.SeqEnd();   
                    enc.addBitstring(wrapAlg.getEphemeralKey(), wrapAlg.getEphemeralKey().length, 0);
                }
                enc.SpecificEnd();
            }
            enc.SpecificEnd();
            // Key encryption algorithm taken from the wrap algorithm, with its DER parameters.
            enc.SeqBegin();
            {
                enc.addOid(wrapAlg.getOid());
                enc.addDerParams(wrapAlg.getParams());
                }
            enc.SeqEnd();
            // recipientEncryptedKeys holds a single entry made of the recipient identifier and the
            // wrapped key.
            enc.SeqBegin();
            {
                enc.SeqBegin();
                {
                    byte[] RID = getRecipientIdentifier();
                    if (RID[0] == 0x30)
                        enc.addObject(RID);
                    else {
                        // A subject key identifier is wrapped whole inside [0], OCTET STRING
                        // header included, unlike key transport, which strips the header and
                        // re-tags it.
                        enc.SpecificBegin((byte) 0xa0);
                        enc.addObject(RID);
                        enc.SpecificEnd();
                        }
                    }
                enc.addOctets(wrapAlg.getWrappedKey());
                enc.SeqEnd();
            }
            enc.SeqEnd();
        }
        enc.SpecificEnd();
    }
}
