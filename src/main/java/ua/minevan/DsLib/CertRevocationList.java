/*
 * Wraps a DER-encoded certificate revocation list held as one byte array and answers questions
 * about it through path lookups in the Ddec helpers. Each constructor first checks that the outer
 * encoded length matches the buffer. refreshState then verifies that a required element exists and
 * caches the extensions block, which the delta and CRL number queries read. Revocation checks scan
 * the revoked-entry list for the certificate's serial and interpret the reason code extension.
 * Depending on the method, a lookup failure becomes CertificateException, DsDataCorruptedException
 * or a default value.
 */
package ua.minevan.DsLib;

import static ua.minevan.DsLib.Utils.Ddec.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ua.minevan.DsLib.Utils.Ddec.DerSearchRec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertRevocationList {
    /**
     * Reason returned when no revoked entry for the serial took effect by the given time; 0, 6 and
     * 8 follow the standard CRL reason codes unspecified, certificateHold and removeFromCRL.
     */
    static final int REASON_NOT_IN_CRL = -1;
    static final int REASON_UNSPECIFIED = 0;
    static final int REASON_HOLD = 6;
    static final int REASON_REMOVE = 8;
    static final int ERR_FILE_NOT_FOUND = -3;
    static final int ERR_CORRUPTED = -9;
    /**
     * An empty DER SEQUENCE, used when the CRL has no extensions, so lookups in pExtensions fail
     * as not found instead of hitting null.
     */
    final byte[] emptyExtensions = {0x30, 0x00};
    byte[] crl;
    byte[] pExtensions;

    /**
     * Leaves both arrays null; clone uses this and fills them in.
     */
    public CertRevocationList() {
    }

    public CertRevocationList(String path) throws CertificateException, IOException {
        File file;
        FileInputStream fis;

        file = new File(path);
        if (!file.exists())
            throw new CertificateException(ERR_FILE_NOT_FOUND);

        fis = new FileInputStream(file);
        crl = new byte[(int) file.length()];
        fis.read(crl);
        fis.close();
        // Rejects a file with trailing bytes or a truncated outer element, because the DER header
        // must account for the whole file.
        if (crl.length != DerGetTotalSize(crl))
            throw new CertificateException(ERR_CORRUPTED);
        refreshState();
    }

    public CertRevocationList(byte[] data) throws CertificateException {
        int dl;

        dl = data.length;
        // Inputs of eight bytes or fewer are rejected outright, as is any array whose outer DER
        // length differs from its size.
        if (dl <= 8 || DerGetTotalSize(data) != dl)
            throw new CertificateException(ERR_CORRUPTED);

        // Copied so that later changes to the caller's array do not alter this list.
        crl = data.clone();

        refreshState();
    }

    @Override
    public CertRevocationList clone() {
        CertRevocationList copy;

        copy = new CertRevocationList();

        // The copy shares the same byte arrays rather than duplicating them.
        copy.crl = this.crl;
        copy.pExtensions = this.pExtensions;

        return copy;
    }

    /**
     * Returns the internal array itself, so writing into it changes this object.
     */
    public final byte[] getEncoded() {
        return crl;
    }

    public final byte[] getIssuerDN() throws CertificateException {
        try {
            return DerGetElementBuf(crl, "SSoiss");
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final long thisUpdate() throws DsDataCorruptedException {
        try {
            return DerGetElementTime(crl, "SSoissT");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    /**
     * Returns 0 when the element is absent or unreadable, and isValidAtTime treats that as no
     * upper bound.
     */
    public final long nextUpdate() {
        try {
            return DerGetElementTime(crl, "SSoisstT");
        } catch (DdecException e) {
            return 0;
        }
    }

    public final boolean isValidAtTime(long time) throws DsDataCorruptedException {
        long next;

        next = nextUpdate();

        // A time of 0 means the current clock, and a missing nextUpdate leaves the window
        // open-ended; e.g. with thisUpdate 1000, time 5000 and no nextUpdate, the result is true.
        if (time == 0)
            time = System.currentTimeMillis();

        if (next == 0)
            next = time;

        return time >= thisUpdate() && time <= next;
    }

    /**
     * Compares only the selected issuer name with the certificate's subject DN bytes; no signature
     * is verified here.
     */
    public final boolean isSignedBy(Certificate cert) throws CertificateException {
        Two<Pointer, Integer> rdn;

        try {
            rdn = DerGetElementPtr(crl, "SSoiss");
            byte[] b = cert.getSubjectDN();
            return rdn.first.CompareTo(b);
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final boolean isDelta() {
        try {
            DerGetElementNull(pExtensions, "F2.5.29.27obQ");
        } catch (DdecException e) {
            return false;
        }
        return true;
    }

    public final long getCrlNumber() {
        long ret;

        ret = 0;
        try {
            ret = DerGetElementInt64(pExtensions, "F2.5.29.20obQI");
        } catch (DdecException e) {
        }
        return ret;
    }

    public final long getBaseCrlNumber() {
        long ret;

        // The base number comes from the delta CRL indicator, so a full CRL yields 0.
        ret = 0;
        try {
            ret = DerGetElementInt64(pExtensions, "F2.5.29.27obQI");
        } catch (DdecException e) {
        }
        return ret;
    }

    public final boolean isCertificateValid(Certificate cert) throws DsDataCorruptedException, CertificateException {
        return isCertificateValidAt(cert, System.currentTimeMillis()).first;
    }

    public final Two<Boolean, Integer> isCertificateValidAt(Certificate cert, long time) throws CertificateException, DsDataCorruptedException {
        int status, revReason, revSerialLength;
        byte[] revSerial;
        Two<Pointer, Integer> revElm;
        long revTime;

        revSerial = cert.getSerial();
        revSerialLength = revSerial.length;
        status = 0;
        revReason = REASON_NOT_IN_CRL;

        // Every entry whose serial matches is processed in list order, and the result reflects the
        // last one applied before the loop ends.
        for (DerSearchRec entry = DerFindFirstElement(crl, "SSoisstotS"); entry != null; entry = DerFindNextElement(entry)) {

            try {
                revElm = DerGetElementPtr(entry.der, "Si");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }

            // Both the length and the bytes must match the certificate serial.
            if (revSerialLength != revElm.second || !revElm.first.CompareTo(revSerial))
                continue;

            try {
                revTime = DerGetElementTime(entry.der, "SiT");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }

            // An entry dated after the query time ends the scan and keeps whatever status earlier
            // entries set.
            if (revTime > time)
                break;

            revReason = REASON_UNSPECIFIED;

            try {
                revReason = DerGetElementPtr(entry.der, "SitF2.5.29.21obQZ").first.Get();
            } catch (DdecException e) {
            }

            // bit 0 of the status marks the certificate as not valid
            if (revReason == REASON_HOLD)
                status = 0x11;
            else if (revReason == REASON_REMOVE)
                status = 0x10;
            else {
                // Any reason other than hold or removeFromCRL is final. For example, hold then
                // keyCompromise gives invalid with reason 1, while hold then removeFromCRL gives
                // valid with reason 8.
                status = 0x11 | 0x20;
                break;
            }
        }

        return new Two<Boolean, Integer>((status & 0x1) == 0, revReason);
    }

    public final byte[] getSignatureAlg() throws CertificateException {
        try {
            return DerGetElementBuf(crl, "Sss");
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final String getSignatureAlgOid() throws CertificateException {
        try {
            return DerGetElementOid(crl, "SsSD");
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final byte[] getSignatureAlgParams() {
        byte[] params;
        try {
            params = DerGetElementBuf(crl, "SsSdx");
        } catch (DdecException e) {
            return null;
        }
        // A two-byte element is a tag with zero length, such as a DER NULL, and is reported as no
        // parameters.
        if (params.length == 2)
            return null;
        return params;
    }

    public final Two<Pointer, Integer> getSignedDataPtr() throws CertificateException {
        try {
            return DerGetElementPtr(crl, "Ss");
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final Two<Pointer, Integer> getSignaturePtr() throws CertificateException {
        try {
            return DerGetElementPtr(crl, "SssG");
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    void refreshState() throws CertificateException {
        try {
            // Only checks that this element exists; its value is discarded.
            DerGetElementNull(crl, "SSoisst");
        } catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
        try {
            // If the extensions cannot be found, this falls back to the empty sequence rather than
            // marking the CRL corrupted.
            pExtensions = DerGetElementBuf(crl, "SSoisstotosE0s");
        } catch (DdecException e) {
            pExtensions = emptyExtensions;
        }
    }
}
