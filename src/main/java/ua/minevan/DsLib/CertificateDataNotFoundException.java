/*
 * Signals that a requested certificate field is absent, always with code ERR_DATA_NOT_FOUND and an
 * optional message.
 */
package ua.minevan.DsLib;

public class CertificateDataNotFoundException extends CertificateException
{
    public CertificateDataNotFoundException()
    {
        super(DsException.ERR_DATA_NOT_FOUND);
    }

    public CertificateDataNotFoundException(String message)
    {
        super(DsException.ERR_DATA_NOT_FOUND, message);
    }
}
