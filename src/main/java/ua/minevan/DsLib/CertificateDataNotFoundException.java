package ua.minevan.DsLib;

public class CertificateDataNotFoundException extends CertificateException
{
    public CertificateDataNotFoundException()
    {
        // Every instance carries this same fixed error code.
        super(1879048196);
    }

    public CertificateDataNotFoundException(String message)
    {
        super(1879048196, message);
    }
}
