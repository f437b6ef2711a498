/*
 * Carries a numeric error code, and optionally a message, for certificate failures through
 * DsException.
 */
package ua.minevan.DsLib;

public class CertificateException extends DsException
{
    public CertificateException(int error) {
        super(error);
    }

    public CertificateException(int error, String message) {
        super(error, message);
    }
}
