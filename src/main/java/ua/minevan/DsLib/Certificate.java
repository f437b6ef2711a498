/*
 * Wraps one DER-encoded X.509 certificate and answers questions about it by running Ddec path
 * expressions over the stored bytes. Loading from a file or an array first checks that the outer
 * DER length covers the whole buffer. refreshState then copies out the public key info and the
 * extensions block, and every extension getter reads that copied block. Required fields throw
 * CertificateException with ERR_CORRUPTED when they cannot be parsed, while optional fields come
 * back as a sentinel such as null, 0, -1, false or an empty string. The X500KeysOids table lets
 * callers name DN attributes by short name instead of dotted OID.
 */
package ua.minevan.DsLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

public class Certificate {

    /**
     * Error codes passed to CertificateException: -3 when the file does not exist, -9 for DER that
     * cannot be parsed where a field is required.
     */
    final int ERR_FILE_NOT_FOUND = -3;
    final int ERR_CORRUPTED = -9;

    /**
     * Full certificate DER, set by loadFromFile or loadFromMemory and read by the getters that
     * work on the whole certificate.
     */
    private byte[] cer;
    /**
     * Extensions block copied out by refreshState; it falls back to emptyExtensions when the
     * certificate has none, so it is not null after a load.
     */
    private byte[] pExtensions;
    /**
     * Public key info element copied by refreshState, which rejects the certificate if the
     * algorithm element inside it cannot be found.
     */
    private byte[] pPublicKey;

    /**
     * Encoded empty DER SEQUENCE, used as the extensions block of a certificate without extensions
     * so that searches run over an empty sequence instead of null.
     */
    final byte[] emptyExtensions = new byte[] { 0x30, 0x00 };

    /**
     * Leaves every buffer null; toString is the only method here that checks for that.
     */
    public Certificate() { }

    /**
     * Reads the whole file as the certificate; see loadFromFile for the errors it throws.
     */
    public Certificate(String path) throws IOException, CertificateException {
        loadFromFile(path);
    }

    /**
     * The array is cloned, so later changes by the caller do not affect this object.
     */
    public Certificate(byte[] der) throws CertificateException {
        loadFromMemory(der);
    }

    public Certificate clone() {
        return this;
    }

    public final byte[] getEncoded() {
        return cer;
    }

    /**
     * A missing serial element is reported as ERR_CORRUPTED because every certificate must carry
     * one.
     */
    public final byte[] getSerial() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(cer, "SSoe0i"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    /**
     * Raw encoded issuer name, read with the same path that isSignerOf uses on the other
     * certificate; isMyIdentifier compares against these bytes.
     */
    public final byte[] getIssuerDN() {
        return Ddec.TryGetElementBuf(cer, "SSoe0iss");
    }

    public final byte[] getSubjectDN() {
        return Ddec.TryGetElementBuf(cer, "SSoe0issss");
    }

    /**
     * attribute may be a dotted OID or a short name from X500KeysOids such as CN; the result is
     * null when the name is unknown or the attribute is absent.
     */
    public final String getIssuerName(String attribute) throws CertificateException
    {
        return getRdnAttributeStr(getIssuerDN(), attribute);
    }

    public final String getSubjectName(String attribute) throws CertificateException
    {
        return getRdnAttributeStr(getSubjectDN(), attribute);
    }

    /**
     * Reads the value as a string from the set returned by getDirectoryAttributeSet and gives null
     * when either step fails.
     */
    public final String getDirectoryAttribute(String oid)
    {
        byte[] asRdnSet = getDirectoryAttributeSet(oid);
        if (asRdnSet == null) return null;
        try { return Ddec.DerGetElementStr(asRdnSet, "UC"); }
        catch (DdecException e) { return null; }
    }

    public final byte[] getDirectoryAttributeSet(String oid)
    {
        try {
            Three<Pointer, Integer, Boolean> three = getExtensionPtr("2.5.29.9");
            String path = "f" + oid + "u";
            return Ddec.DerGetElementBuf(three.first, path);
        }
        catch (DdecException e) {
            return null;
        }
    }


    /**
     * Both validity bounds come back as long values, which isValidAtTime compares with millisecond
     * timestamps.
     */
    public final long getNotBefore() throws CertificateException
    {
        try { return Ddec.DerGetElementTime(cer, "SSoe0issST"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final long getNotAfter() throws CertificateException
    {
        try { return Ddec.DerGetElementTime(cer, "SSoe0issStT"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final boolean isCA()
    {
        try { return Ddec.DerGetElementBool(pExtensions, "f2.5.29.19 obQ=SB"); }
        catch (DdecException e) { return false; }
    }

    /**
     * Returns -1 when the basic constraints element cannot be read, and Integer.MAX_VALUE when it
     * is present without a path length integer.
     */
    public final int getMaxPathLength()
    {
        byte[] bcExt;
        try { bcExt = Ddec.DerGetElementBuf(pExtensions, "f2.5.29.19 obQ=s"); }
        catch (DdecException  e) { return -1; }
        try { return Ddec.DerGetElementInt(bcExt, "SbI"); }
        catch (DdecException  e) { return Integer.MAX_VALUE; }
    }

    /**
     * True when the other certificate's issuer name bytes equal this certificate's subject name
     * bytes; the names are compared byte for byte, not attribute by attribute.
     */
    public final boolean isSignerOf(Certificate anotherCert)
    {
        return Arrays.equals(Ddec.TryGetElementBuf(anotherCert.cer, "SSoe0iss"),
                             Ddec.TryGetElementBuf(cer, "SSoe0issss"));
    }

    /**
     * Compares this certificate's own issuer and subject, so it checks names only and does not
     * verify the signature.
     */
    public final  boolean isSelfSigned()
    {
        return isSignerOf(this);
    }

    public final byte getKu()
    {
        try { return Ddec.DerGetElementForward(pExtensions, "f2.5.29.15 obQ=G")[0]; }
        catch (DdecException e) { return 0; }
    }

    public final boolean isEkuPresent(String oid)
    {
        byte[] encodedOid = Ddec.DerEncodeOid(oid);
        for (Ddec.DerSearchRec r = Ddec.DerFindFirstElement(pExtensions, "f2.5.29.37 obQ=S");
             r != null; r = Ddec.DerFindNextElement(r)) {
            if (r.size != encodedOid.length)
                continue;
            if (r.der.CompareTo(encodedOid))
                return true;
        }
        return false;
    }

    /**
     * When the extended key usage extension is absent or not marked critical, any usage is
     * allowed; otherwise eku must be non-empty and listed. Example: a critical extension listing a
     * single OID rejects every other OID and the empty string.
     */
    public final boolean isEkuAllowed(String eku)
    {
        boolean critical = false;
        try { critical = Ddec.DerGetElementBool(pExtensions, "f2.5.29.37 B"); }
        catch (DdecException e) { }
        if (!critical) return true;
        return (eku != null && !eku.equals("") && isEkuPresent(eku));
    }

    /**
     * oid is a list checked with DerIsOidInCsvList; the result is true only when extended key
     * usage is critical and lists some OID outside that list.
     */
    public final boolean hasCriticalEkuExcept(String oid)
    {
        boolean critical = false;
        try { critical = Ddec.DerGetElementBool(pExtensions, "f2.5.29.37 B"); }
        catch (DdecException e) { }
        if (!critical) return false;

        for (Ddec.DerSearchRec r = Ddec.DerFindFirstElement(pExtensions, "f2.5.29.37 obQ=S");
             r != null; r = Ddec.DerFindNextElement(r)) {
            if (!Ddec.DerIsOidInCsvList(r.der, oid))
                return true;
        }
        return false;
    }

    /**
     * Skips extensions that are not flagged critical or whose flag cannot be read, and returns
     * true at the first critical one whose OID is not in the oid list; an unreadable OID is passed
     * on as null.
     */
    public final boolean hasCriticalExtensionExcept(String oid)
    {
        for (Ddec.DerSearchRec rec = Ddec.DerFindFirstElement(pExtensions, "S");
             rec != null; rec = Ddec.DerFindNextElement(rec)) {
            try {
                if (!Ddec.DerGetElementBool(rec.der, "SdB"))
                    continue;
            }
            catch (DdecException e) { continue; }

            byte[] extOid;
            try { extOid = Ddec.DerGetElementBuf(rec.der, "Sd"); }
            catch (DdecException e) { extOid = null; }

            if (!Ddec.DerIsOidInCsvList(extOid, oid))
                return true;
        }
        return false;
    }

    /**
     * Relies on getExtensionPtr throwing DdecException when the extension is absent.
     */
    public final boolean isExtensionPresent(String oid)
    {
        try { getExtensionPtr(oid); return true; }
        catch (DdecException e) { return false; }
    }

    /**
     * Copies the extension value out of pExtensions; an absent extension gives a null value with
     * critical set to false.
     */
    public final Two<byte[], Boolean> getExtension(String oid)
    {
        Three<Pointer, Integer, Boolean> three;
        try { three = getExtensionPtr(oid); }
        catch (DdecException e) { return new Two<byte[], Boolean>(null, false); }
        byte[] extValue = three.first.Copy(three.second);
        return new Two<>(extValue, three.third);
    }

    public final byte[] getSubjectKeyIdentifier()
    {
        try { return Ddec.DerGetElementBuf(pExtensions, "f2.5.29.14 obQ=Q"); }
        catch (DdecException e) { return null; }
    }

    public final byte[] getAuthorityKeyIdentifier()
    {
        try { return Ddec.DerGetElementBuf(pExtensions, "f2.5.29.35 obQ=SY0"); }
        catch (DdecException e) { return null; }
    }


    public final String getEMail() throws CertificateDataNotFoundException
    {
        try { return Ddec.DerGetElementStr(pExtensions, "F2.5.29.17obQ=SY1"); }
        catch (DdecException e) { }
        try { return Ddec.DerGetElementStr(cer, "SSoe0isssF1.2.840.113549.1.9.1C"); }
        catch (DdecException e) { }
        throw new CertificateDataNotFoundException();
    }

    /**
     * Tag 6 selects URI names; i counts distribution points from zero, and an index past the end
     * gives an empty string.
     */
    public final String getCRLDistributionPointUri(int i)
    {
        return getCRLDistributionPoint(i, (byte)6, false);
    }

    public final String getFreshestCRLDistributionPointUri(int i)
    {
        return getCRLDistributionPoint(i, (byte)6, true);
    }

    /**
     * i counts among OCSP entries only, starting from zero; the result is null when there is no
     * such entry.
     */
    public final String getOCSPResponder(int i)
    {
        return getAuthorityInfo(1 /*id-ad-ocsp*/, i);
    }

    public final String getCAIssuers(int i)
    {
        return getAuthorityInfo(2 /*id-ad-caIssuers*/, i);
    }

    /**
     * Scales the amount by ten to the power of the exponent, so amount 5 with exponent 3 gives
     * 5000. An exponent above 20 or any parse failure gives 0, and a negative exponent leaves the
     * amount unscaled.
     */
    public final long getQcLimitValueAmount()
    {
        try {
            byte qcLimitValue[] = Ddec.DerGetElementBuf(pExtensions,
                                "F1.3.6.1.5.5.7.1.3obQ=F0.4.0.1862.1.2s");
            int ex = Ddec.DerGetElementInt(qcLimitValue, "SxiI");
            long amount = Ddec.DerGetElementInt64(qcLimitValue, "SxI");
            if (ex > 20) return 0;  // invalid value
            for (int i = 0; i < ex; i++)
                amount *= 10;
            return amount;
        }
        catch (DdecException e) { return 0; }
    }

    /**
     * The currency may be a string or a DER INTEGER, told apart by the 0x02 tag in its first byte;
     * numeric codes outside 0 to 999 give null.
     */
    public final String getQcLimitValueCurrency()
    {
        try {
            byte qcLimitValue[] = Ddec.DerGetElementBuf(pExtensions,
                                "F1.3.6.1.5.5.7.1.3obQ=F0.4.0.1862.1.2Sx");
            if (qcLimitValue[0] != 0x02) {
                return Ddec.DerGetElementStr(qcLimitValue, "C");
            } else { // numeric currency code
                int i = Ddec.DerGetElementInt(qcLimitValue, "I");
                if (i > 999 || i < 0) return null;
                return Integer.toString(i);
            }
        }
        catch (DdecException e) { return null; }
    }

    /**
     * A timeMs of 0 means the current time; both bounds are inclusive, and an unreadable date
     * throws instead of returning false.
     */
    public final boolean isValidAtTime(long timeMs) throws CertificateException
    {
        if (timeMs == 0)
            timeMs = System.currentTimeMillis();
        return (timeMs >= getNotBefore() && timeMs <= getNotAfter());
    }

    public final boolean isEqualTo(Certificate anotherCert)
    {
        return Arrays.equals(anotherCert.cer, cer);
    }

    public final boolean isEqualTo(byte[] anotherDer)
    {
        return Arrays.equals(anotherDer, cer);
    }

    /**
     * Accepts two identifier forms: a SEQUENCE, tag 0x30, holding issuer and serial, or a
     * short-length OCTET STRING, tag 0x04, holding a key identifier. Input shorter than three
     * bytes, or with any other tag, is rejected.
     */
    public final boolean isMyIdentifier(byte[] der)
    {
        if (der.length < 3)
            return false;

        if (der[0] == 0x30){
            // serial/issuer check
            try {
                // Any failure, including getSerial throwing, counts as no match.
                byte[] serial   = Ddec.DerGetElementBuf(der, "Ssi");
                if (!Arrays.equals(serial, getSerial()))
                    return false;
                byte[] issuerDN = Ddec.DerGetElementBuf(der, "Ss");
                if (!Arrays.equals(issuerDN, getIssuerDN()))
                    return false;
            }
            catch (Exception e) { return false; }
            return true;
        }
        if (der[0] == 0x04 && der[1] != 0 && der[1] <= 127 /*short size*/) {
            // The bytes after the two-byte header must equal the subject key identifier; for 04 14
            // followed by 20 bytes, the identifier must be exactly those 20 bytes.
            byte[] subjectKeyId = getSubjectKeyIdentifier();
            if (subjectKeyId == null || subjectKeyId.length != der.length - 2)
                return false;
            for (int i = 0; i < subjectKeyId.length; i++)
                if (subjectKeyId[i] != der[i + 2])
                    return false;
            return true;

        }
        return false;
    }

    /**
     * Returns the copy held by this object, not a new array.
     */
    public final byte[] getPublicKeyInfo()
    {
        return pPublicKey;
    }

    public final byte[] getPublicKeyAlg()
    {
        return Ddec.TryGetElementBuf(pPublicKey, "Ss");
    }

    public final String getPublicKeyAlgOid()
    {
        return Ddec.TryGetElementOid(pPublicKey, "SSD");
    }

    public final byte[] getPublicKeyAlgParams()
    {
        try { return Ddec.DerGetElementBuf(pPublicKey, "SSdx"); }
        catch (DdecException e) { return null; }
    }

    /**
     * A public key element that cannot be read is reported as ERR_CORRUPTED.
     */
    public final byte[] getPublicKey() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(pPublicKey, "SsG"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final byte[] getSignatureAlg() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(cer, "Sss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final String getSignatureAlgOid() throws CertificateException
    {
        try { return Ddec.DerGetElementOid(cer, "SsSD"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    /**
     * A two-byte parameters element, such as an encoded NULL, is reported as null, the same as
     * absent parameters.
     */
    public final byte[] getSignatureAlgParams()
    {
        try {
            byte[] algParams = Ddec.DerGetElementBuf(cer, "SsSdx");
            return (algParams.length != 2) ? algParams : null;
        }
        catch (DdecException e) { return null; }
    }

    /**
     * The pointer refers into cer, and the Integer is the element length, as refreshState uses it
     * with Copy.
     */
    public final Two<Pointer, Integer> getSignedDataPtr() throws CertificateException
    {
        try { return Ddec.DerGetElementPtr(cer, "Ss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final Two<Pointer/* BIT STRING */, Integer> getSignaturePtr() throws CertificateException
    {
        try { return Ddec.DerGetElementPtr(cer, "SssG"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }


    /**
     * A missing file gives ERR_FILE_NOT_FOUND; the outer DER length must equal the file size, so
     * trailing bytes or a short file give ERR_CORRUPTED.
     */
    private void loadFromFile(String path) throws CertificateException, IOException
    {
        File file = new File(path);
        if (!file.exists())
            throw new CertificateException(ERR_FILE_NOT_FOUND);

        FileInputStream fis = new FileInputStream(file);
        cer = new byte[(int) file.length()];
        fis.read(cer);

        fis.close();

        if (cer.length != Ddec.DerGetTotalSize(cer))
            throw new CertificateException(ERR_CORRUPTED);

        refreshState();
    }

    /**
     * Rejects arrays of eight bytes or fewer, and any array whose outer DER length differs from
     * its length, before cloning.
     */
    private void loadFromMemory(byte[] der) throws CertificateException
    {
        int certLen = der.length;
        if (certLen <= 8 || Ddec.DerGetTotalSize(der) != certLen)
            throw new CertificateException(ERR_CORRUPTED);
        cer = der.clone();
        // Must run after cer is set, since the key and extension getters read only the copies it
        // makes.
        refreshState();
    }

    /**
     * Fails the load when the public key info or its algorithm is missing, but tolerates a missing
     * extensions block.
     */
    private void refreshState() throws CertificateException
    {
        try {
            Two<Pointer, Integer> pubKey = Ddec.DerGetElementPtr(cer, "SSoe0isssss");
            pPublicKey = pubKey.first.Copy(pubKey.second);
            // Only checks that the algorithm element exists; the returned pointer is discarded.
            Ddec.DerGetElementPtr(pPublicKey, "SSD");       // check if alg present
        }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }

        try {
            // A certificate without an extensions block gets emptyExtensions instead of failing.
            Two<Pointer, Integer> extensions = Ddec.DerGetElementPtr(cer, "SSoe0isssssoy1oy2E3s");
            pExtensions = extensions.first.Copy(extensions.second);
        } catch (DdecException e) { pExtensions = emptyExtensions; }
    }

    /**
     * Criticality defaults to false when the flag is absent or unreadable, while a missing
     * extension value throws DdecException to the caller.
     */
    private Three<Pointer, Integer, Boolean> getExtensionPtr(String oid) throws DdecException
    {
        String path = "f" + oid;
        boolean critical = false;
        try {
            if (Ddec.DerGetElementBool(pExtensions, path + "B"))
                critical = true;
        }
        catch (DdecException e) { }
        Two<Pointer, Integer> x
                = Ddec.DerGetElementPtr(pExtensions, path + "obQ");
        return new Three<>(x.first, x.second, critical);
    }

    private String getCRLDistributionPoint(int index, byte nameTag, boolean freshest)
    {
        // nameTag 6 gives the character '6', so the path becomes Y6.
        String searchName = "Y" + (char)(nameTag + 0x30);
        String searchPath = "f2.5.29.31 obQ=S";
        if  (freshest)
            searchPath = "f2.5.29.46 obQ=S";
        for (Ddec.DerSearchRec r = Ddec.DerFindFirstElement(pExtensions, searchPath);
             r != null; r = Ddec.DerFindNextElement(r)) {
            // index is decremented once per distribution point, so only the chosen point is read.
            if (index-- == 0) {
                // Several names in one point are joined with |, and names that fail to read or
                // decode are skipped.
                String accum = "";
                for (Ddec.DerSearchRec n = Ddec.DerFindFirstElement(r.der, "SE0E0");
                     n != null; n = Ddec.DerFindNextElement(n)) {
                    try {
                        byte[] value = Ddec.DerGetElementBuf(n.der, searchName);
                        if (accum.equals(""))
                            accum = new String(value, "UTF8");
                        else
                            accum += "|" + new String(value, "UTF8");
                    }
                    catch (DdecException e) { }
                    catch (UnsupportedEncodingException e) { }
                }
                return accum;
            }
        }
        // An index past the last point gives an empty string, not null.
        return "";
    }

    private String getRdnAttributeStr(byte[] certDN, String oid)
    {
        String attrOid = oid;
        if (oid.charAt(0) >= 'A') { // is short attribute name
            attrOid = "";
            for (ST_X509KeyOidts o : X500KeysOids)
                if (oid.equals(o.key)) {
                    attrOid = o.oid;
                    break;
                }
            if (attrOid.equals(""))
                return null;
        }
        String attr = "F" + attrOid + "C";
        try { return Ddec.DerGetElementStr(certDN, attr); }
        catch (DdecException e) { return null; }
    }

    /**
     * index counts, from zero, only the entries whose access method matches and whose location
     * reads as a URI.
     */
    private String getAuthorityInfo(int desiredInfoType, int index)
    {
        // The last byte of this encoded OID is desiredInfoType, so one table serves both access
        // methods.
        byte oidAccessMethod[] = new byte[] {
                0x06, 0x08, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x07,
                0x30, (byte)desiredInfoType
        };
        for (Ddec.DerSearchRec r = Ddec.DerFindFirstElement(pExtensions, "f1.3.6.1.5.5.7.1.1 obQ=S");
             r != null; r = Ddec.DerFindNextElement(r)) {
            try {
                // Entries with another access method are skipped before their location is read.
                if (!Ddec.DerGetElementPtr(r.der, "Sd").first.CompareTo(oidAccessMethod))
                    continue;
                try {
                    byte accessLocationUri[] = Ddec.DerGetElementBuf(r.der, "SdY6");
                    if (index-- == 0)
                        return new String(accessLocationUri, "UTF8");
                }
                catch (DdecException e) { }
                catch (UnsupportedEncodingException e) { return null; }
            }
            catch (DdecException e) { }
        }
        return null;
    }

    public String toString()
    {
        // Shows the common name when a certificate is loaded, otherwise the default Object text.
        if (cer != null) {
            try { return getSubjectName("2.5.4.3"); }
            catch (CertificateException e) { }
        }
        return super.toString();
    }

    /**
     * One short-name-to-OID pair for the X500KeysOids table.
     */
    static class ST_X509KeyOidts {
        public ST_X509KeyOidts(String k, String o) {
            key = k;
            oid = o;
        }
        public String key;
        public String oid;
    }

    /**
     * Short attribute names accepted by getIssuerName and getSubjectName, searched in order by
     * getRdnAttributeStr.
     */
    static final ST_X509KeyOidts X500KeysOids[] = new ST_X509KeyOidts[] {
        new ST_X509KeyOidts("CN", "2.5.4.3"),
        new ST_X509KeyOidts("SN", "2.5.4.4"),
        new ST_X509KeyOidts("C", "2.5.4.6"),
        new ST_X509KeyOidts("L", "2.5.4.7"),
        new ST_X509KeyOidts("ST", "2.5.4.8"),
        new ST_X509KeyOidts("O", "2.5.4.10"),
        new ST_X509KeyOidts("OU", "2.5.4.11"),
        new ST_X509KeyOidts("T", "2.5.4.12"),
        new ST_X509KeyOidts("G", "2.5.4.42"),
        new ST_X509KeyOidts("I", "2.5.4.43"),
        new ST_X509KeyOidts("DC", "0.9.2342.19200300.100.1.25"),
        new ST_X509KeyOidts("E", "1.2.840.113549.1.9.1"),
        new ST_X509KeyOidts("STREET", "2.5.4.9")
    };
}
