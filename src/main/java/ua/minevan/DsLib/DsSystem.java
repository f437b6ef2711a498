/*
 * Holds integer status codes shared across the library: VFS_ values record the outcome of a
 * signature check, and CVS_ values report certificate validation results.
 */
package ua.minevan.DsLib;

public class DsSystem {
    /**
     * VFS_ values are the verification states that OcspResponse and SignerInfo store: 1 before the
     * check runs, 2 when no signer certificate is found, 4 when no algorithm fits (SignerInfo), 5
     * on a bad signature, 0 on success.
     */
    public static final int VFS_OK              = 0;

    /**
     * OcspResponse sets verificationStatus to 1 when constructed and changes it only to 0, 2 or 5
     * in verifySignature; it never sets 3, 4 or 6.
     */
    public static final int VFS_INPROGRESS      = 1;
    public static final int VFS_CERT_NOT_FOUND  = 2;
    public static final int VFS_CERT_USAGE      = 3;
    public static final int VFS_ALG_NOT_FOUND   = 4;
    public static final int VFS_INVALID         = 5;
    public static final int VFS_BAD_FORMAT      = 6;

    /**
     * CVS_VALID is zero and every other CVS_ code is negative, so a caller can tell any failure
     * from success with a single comparison against zero.
     */
    public static final int CVS_VALID                   = 0;
    public static final int CVS_REVOKED                 = -1;
    public static final int CVS_NOT_EFFECTIVE           = -2;
    public static final int CVS_CRL_NOT_EFFECTIVE       = -3;
    public static final int CVS_BROKEN                  = -4;
    public static final int CVS_CRL_BROKEN              = -5;
    public static final int CVS_VIOLATE_POLICY          = -6;
    public static final int CVS_CRL_VIOLATE_POLICY      = -7;
    public static final int CVS_UNKNOWN_CA              = -8;
    public static final int CVS_UNKNOWN_CRL             = -9;
    public static final int CVS_UNREFERENCED_CA         = -10;
    public static final int CVS_VIOLATE_USAGE           = -12;
    public static final int CVS_STORAGE_ERROR           = -13;
    public static final int CVS_OCSP_TRANSPORT_ERROR    = -14;
    public static final int CVS_OCSP_CERT_ERROR         = -15;
    public static final int CVS_OCSP_BROKEN             = -16;
    public static final int CVS_OCSP_DIFFERENT_TIME     = -17;
    public static final int CVS_ALG_NOT_SUPPORTED       = -18;
}
