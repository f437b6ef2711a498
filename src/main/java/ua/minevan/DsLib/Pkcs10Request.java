package ua.minevan.DsLib;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * Builds a PKCS#10 request, or a self-signed certificate, from subject components, extensions and
 * directory attributes, each kept as its own DER element. The private key supplies the public key
 * info, the digest and the signature.
 */
public class Pkcs10Request {

    ArrayList<byte[]> subject = new ArrayList<byte[]>();
    ArrayList<byte[]> extensions = new ArrayList<byte[]>();
    ArrayList<byte[]> dirattribs = new ArrayList<byte[]>();
    PrivateKey privateKey;

    /**
     * Maps short keys to attribute OIDs and string tags. A tag of 0 means UTF8String, 19
     * PrintableString, 22 IA5String and 18 NumericString. The "?" entries are reachable only by
     * OID, because "?" sorts below 'A' and so is never looked up as a key.
     */
    static final ST_X500KeysOidsTp[] X500KeysOidsTp = {
            new ST_X500KeysOidsTp("CN", "2.5.4.3", (byte) 0),
            new ST_X500KeysOidsTp("SN", "2.5.4.4", (byte) 0),
            new ST_X500KeysOidsTp("?", "2.5.4.5", (byte) 19),
            new ST_X500KeysOidsTp("C", "2.5.4.6", (byte) 19),
            new ST_X500KeysOidsTp("L", "2.5.4.7", (byte) 0),
            new ST_X500KeysOidsTp("ST", "2.5.4.8", (byte) 0),
            new ST_X500KeysOidsTp("O", "2.5.4.10", (byte) 0),
            new ST_X500KeysOidsTp("OU", "2.5.4.11", (byte) 0),
            new ST_X500KeysOidsTp("T", "2.5.4.12", (byte) 0),
            new ST_X500KeysOidsTp("?", "2.5.4.20", (byte) 19),
            new ST_X500KeysOidsTp("?", "2.5.4.24", (byte) 18),
            new ST_X500KeysOidsTp("?", "2.5.4.25", (byte) 18),
            new ST_X500KeysOidsTp("?", "2.5.4.27", (byte) 19),
            new ST_X500KeysOidsTp("G", "2.5.4.42", (byte) 0),
            new ST_X500KeysOidsTp("I", "2.5.4.43", (byte) 0),
            new ST_X500KeysOidsTp("?", "2.5.4.46", (byte) 19),
            new ST_X500KeysOidsTp("DC", "0.9.2342.19200300.100.1.25", (byte) 22),
            new ST_X500KeysOidsTp("E", "1.2.840.113549.1.9.1", (byte) 22),
            new ST_X500KeysOidsTp("STREET", "2.5.4.9", (byte) 0),
    };

    public Pkcs10Request(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Adds a subject name component.
     *
     * @param nameOid short key of the component (CN, C, SN, ...) or its OID
     * @param value   component value
     * @throws DsInvalidParamException if the short key is unknown
     */

    public final void addSubjectName(String nameOid, String value) throws DsInvalidParamException {
        String oid = nameOid;
        // A leading character at or above 'A' marks a short key; digits fall below it, so a dotted
        // OID passes through unchanged. An empty name throws StringIndexOutOfBoundsException here.
        if (nameOid.charAt(0) >= 'A') {
            oid = null;
            for (ST_X500KeysOidsTp entry : X500KeysOidsTp) {
                if (nameOid.equals(entry.key)) {
                    oid = entry.oid;
                    break;
                }
            }
            if (oid == null)
                throw new DsInvalidParamException();
        }

        // An OID missing from the table keeps tag 0 and is written as UTF8String.
        byte tag = 0;
        for (ST_X500KeysOidsTp entry : X500KeysOidsTp) {
            if (oid.equals(entry.oid)) {
                tag = entry.tag;
                break;
            }
        }
        // UTF8String when the table gives no string type
        if (tag == 0)
            tag = (byte) 12;

        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.addOid(oid);
        enc.addSpecific(tag, value);
        enc.SeqEnd();

        // Components keep insertion order; getSubjectDN writes them in the same order.
        subject.add(enc.getEncoded());
    }

    /**
     * Adds an already encoded subject component.
     *
     * @param oid  component OID
     * @param data encoded component value
     */
    public final void addSubjectComponent(String oid, byte[] data) {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.addOid(oid);
        enc.addObject(data);
        enc.SeqEnd();
        subject.add(enc.getEncoded());
    }

    /**
     * Replaces the subject with the components of an encoded DN.
     *
     * @param subjectDN encoded DN
     */
    public final void setSubjectDN(byte[] subjectDN) {
        // Earlier components are dropped first. Elements that fail to decode are skipped without
        // error, so a damaged DN can yield a shorter subject.
        subject.clear();
        Ddec.DerSearchRec r = Ddec.DerFindFirstElement(subjectDN, "S");
        while (r != null) {
            try {
                byte[] se = Ddec.DerGetElementBuf(r.der, "U");
                subject.add(se);
            } catch (DdecException e) {
            }
            r = Ddec.DerFindNextElement(r);
        }
    }

    /**
     * Adds an extension to the request.
     *
     * @param oid      extension OID
     * @param critical whether the extension is critical
     * @param data     encoded extension value
     */
    public final void addExtension(String oid, boolean critical, byte[] data) {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.addOid(oid);
        // The BOOLEAN is written only when true, because DER omits a field that equals its FALSE
        // default.
        if (critical)
            enc.addBool(true);
        enc.OctetBegin();
        enc.addObject(data);
        enc.OctetEnd();
        enc.SeqEnd();
        extensions.add(enc.getEncoded());
    }

    /**
     * Adds a critical KeyUsage extension; the unused bits count follows the lowest set bit.
     *
     * @param usage KeyUsage bits
     */
    public final void addExtensionKu(byte usage) {
        // BIT STRING holding one content byte. The third byte is the unused-bit count, and it
        // starts at 0. Each wider mask that finds no set bits raises it, and later checks override
        // earlier ones. For 0xC0 it ends at 6, for 0x08 at 3, and for 0 at 7.
        byte[] data = {0x03, 0x02, 0x00, usage};
        if ((usage & 1) == 0)
            data[2] = 1;
        if ((usage & 3) == 0)
            data[2] = 2;
        if ((usage & 7) == 0)
            data[2] = 3;
        if ((usage & 15) == 0)
            data[2] = 4;
        if ((usage & 31) == 0)
            data[2] = 5;
        if ((usage & 63) == 0)
            data[2] = 6;
        if ((usage & 127) == 0)
            data[2] = 7;

        // keyUsage, always marked critical.
        addExtension("2.5.29.15", true, data);
    }

    /**
     * Adds a critical KeyUsage extension.
     *
     * @param usage KeyUsage bits
     */
    public final void addExtensionKu(int usage) {
        // Only the low 8 bits of usage are kept.
        addExtensionKu((byte) usage);
    }

    /**
     * Adds an ExtKeyUsage extension.
     *
     * @param critical whether the extension is critical
     * @param usage    OIDs separated by commas or spaces
     */
    public final void addExtensionEku(boolean critical, String usage) {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        // Consecutive separators produce empty strings, which are skipped. For example, "a, b"
        // yields two OIDs. An empty usage yields an empty SEQUENCE.
        String[] eku = usage.split("[, ]");
        for (String ss : eku)
            if (!ss.equals(""))
                enc.addOid(ss);
        enc.SeqEnd();
        addExtension("2.5.29.37", critical, enc.getEncoded());
    }

    /**
     * Adds a SubjectAltName extension holding an e-mail address.
     *
     * @param EMail e-mail address
     */
    public final void addExtensionRfc822Name(String EMail) {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        // Context tag [1] primitive is the rfc822Name choice of GeneralName.
        enc.addSpecific((byte) 0x81, EMail);
        enc.SeqEnd();
        addExtension("2.5.29.17", false, enc.getEncoded());
    }

    /**
     * Adds a subject directory attribute; the value is a UTF8String if it has non-ASCII characters,
     * otherwise a PrintableString.
     *
     * @param oid   attribute OID
     * @param value attribute value
     */
    public void addDirectoryAttribute(String oid, String value) {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.addOid(oid);
        enc.SetBegin();
        try {
            byte[] data = value.getBytes("UTF8");
            // More UTF-8 bytes than chars means some char needed several bytes. For example, a
            // 4-letter Cyrillic word gives 8 bytes and is written as UTF8String.
            byte tag = (byte) ((data.length > value.length()) ? 12 : 19);
            enc.addSpecific(tag, data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        enc.SetEnd();
        enc.SeqEnd();
        dirattribs.add(enc.getEncoded());
    }

    /**
     * Adds a SubjectKeyIdentifier extension holding the digest of the public key.
     *
     * @throws DsInvalidOperationException if there is no private key
     * @throws DsDataCorruptedException if the public key info can't be parsed
     * @throws DsException           on a key error
     */
    public final void addExtensionSubjectKeyId() throws DsException {
        if (privateKey == null)
            throw new DsInvalidOperationException();
        byte[] pubkey = getPublicKeyInfo();
        byte[] pubkeyVal;
        try {
            // Only the value extracted here is hashed, not the whole public key info.
            pubkeyVal = Ddec.DerGetElementBuf(pubkey, "SsG");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        // Update must come before digestGet. The digest algorithm is whichever one the private key
        // uses.
        privateKey.digestUpdate(pubkeyVal);
        byte[] digest = privateKey.digestGet();
        DerEncoder enc = new DerEncoder();
        enc.addOctets(digest);
        addExtension("2.5.29.14", false, enc.getEncoded());  //id-ce-subjectKeyIdentifier
    }


    /**
     * Returns the subject DN built from the added components.
     *
     * @return DN
     */
    public byte[] getSubjectDN() {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        // Each component gets its own SET, so every RDN holds exactly one attribute. An empty
        // subject gives an empty SEQUENCE.
        for (byte[] aSubject : subject) {
            enc.SetBegin();
            enc.addObject(aSubject);
            enc.SetEnd();
        }
        enc.SeqEnd();
        return enc.getEncoded();
    }

    /**
     * Returns the extensions, including the directory attributes.
     *
     * @return Extensions
     */
    public byte[] getExtensions() {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        for (byte[] aExtensions : extensions) enc.addObject(aExtensions);
        // All directory attributes go into a single non-critical subjectDirectoryAttributes
        // extension, placed after the other extensions.
        if (!dirattribs.isEmpty()) {
            enc.SeqBegin();
            {
                enc.addOid("2.5.29.9");
                enc.OctetBegin();
                {
                    enc.SeqBegin();
                    for (byte[] aDirattribs : dirattribs) enc.addObject(aDirattribs);
                    enc.SeqEnd();
                }
                enc.OctetEnd();
            }
            enc.SeqEnd();
        }
        enc.SeqEnd();
        return enc.getEncoded();
    }

    /**
     * Returns the public key info of the private key.
     *
     * @return public key info
     * @throws DsInvalidOperationException if there is no private key
     */
    public byte[] getPublicKeyInfo() throws DsException {
        if (privateKey == null)
            throw new DsInvalidOperationException();
        return privateKey.getPublicKeyInfo();
    }

    /**
     * Returns the OID of the public key algorithm.
     *
     * @return public key algorithm OID
     */
    public String getPublicKeyAlgOid() throws DsException {
        byte[] pkeyinfo = getPublicKeyInfo();
        try {
            return Ddec.DerGetElementOid(pkeyinfo, "SSD");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }


    /**
     * Returns the signed PKCS#10 request.
     *
     * @return PKCS#10 request
     * @throws DsInvalidOperationException if there is no private key
     */
    public byte[] getEncoded() throws DsException {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        {
            // Request version 0.
            enc.addInteger(0);
            enc.addObject(getSubjectDN());
            enc.addObject(getPublicKeyInfo());
            // The attributes block is written when there are extensions or directory attributes.
            // Directory attributes appear only inside it, through getExtensions.
            if (!extensions.isEmpty() || !dirattribs.isEmpty()) {
                enc.SpecificBegin((byte) 0xa0);
                {
                    enc.SeqBegin();
                    {
                        // The extensionRequest attribute, with the whole Extensions SEQUENCE as
                        // its single value.
                        enc.addOid("1.2.840.113549.1.9.14");
                        enc.SetBegin();
                        {
                            enc.addObject(getExtensions());
                        }
                        enc.SetEnd();
                    }
                    enc.SeqEnd();
                }
                enc.SpecificEnd();
            }
        }
        enc.SeqEnd();
        return signAndEncode(enc.getEncoded());
    }

    /**
     * Returns a self-signed v3 certificate whose issuer is the subject DN.
     *
     * @param daysOfValidity validity period in days
     * @return X.509 certificate
     * @throws DsInvalidOperationException if there is no private key
     */
    public byte[] getEncodedAsCert(int daysOfValidity) throws DsException {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        {
            enc.SpecificBegin((byte) 0xa0);
            {
                // Explicit [0] version 2 marks a v3 certificate.
                enc.addInteger(2);
            }
            enc.SpecificEnd();
            enc.addInteger(System.currentTimeMillis());
            enc.SeqBegin();
            {
                // The algorithm written here must match the one signAndEncode writes outside, and
                // both come from the same private key.
                enc.addOid(privateKey.getHashWithSignOid());
                enc.addDerParams(privateKey.getHashWithSignParams());
            }
            enc.SeqEnd();
            enc.addObject(getSubjectDN());
            enc.SeqBegin();
            {
                Calendar dtfrom = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Seconds and milliseconds are cleared, so 10:15:42.500 becomes 10:15:00.
                dtfrom.set(Calendar.MILLISECOND, 0);
                dtfrom.set(Calendar.SECOND, 0);
                enc.addTime(dtfrom.getTimeInMillis());
                // The end time is the start plus that many calendar days, computed in GMT.
                dtfrom.add(Calendar.DATE, daysOfValidity);
                enc.addTime(dtfrom.getTimeInMillis());
            }
            enc.SeqEnd();
            // Issuer and subject are the same DN, which makes the certificate self-signed.
            enc.addObject(getSubjectDN());
            enc.addObject(getPublicKeyInfo());
            if (!extensions.isEmpty() || !dirattribs.isEmpty()) {
                // Explicit [3] holds the Extensions.
                enc.SpecificBegin((byte) 0xa3);
                {
                    enc.addObject(getExtensions());
                }
                enc.SpecificEnd();
            }
        }
        enc.SeqEnd();
        return signAndEncode(enc.getEncoded());
    }

    /**
     * Returns a self-signed v3 certificate whose issuer is the subject DN, valid for 365 days.
     *
     * @return X.509 certificate
     * @throws DsInvalidOperationException if there is no private key
     */
    public byte[] getEncodedAsCert() throws DsException {
        return getEncodedAsCert(365);
    }

    byte[] signAndEncode(byte[] data) throws DsException {
        // The signature covers exactly the bytes embedded below, so data must not be re-encoded
        // between signing and writing.
        privateKey.signatureUpdate(data);
        byte[] sign = privateKey.signatureGetAsRequest();

        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        {
            enc.addObject(data);
            enc.SeqBegin();
            {
                enc.addOid(privateKey.getHashWithSignOid());
                enc.addDerParams(privateKey.getHashWithSignParams());
            }
            enc.SeqEnd();
            enc.BitstringBegin();
            {
                enc.addObject(sign);
            }
            enc.BitstringEnd();
        }
        enc.SeqEnd();
        return enc.getEncoded();
    }

    static class ST_X500KeysOidsTp {
        public String key;
        public String oid;
        public byte   tag;

        public ST_X500KeysOidsTp (String key, String oid, byte tag) {
            this.key = key;
            this.oid = oid;
            this.tag = tag;
        }
    }
}
