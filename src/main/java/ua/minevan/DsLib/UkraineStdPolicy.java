/*
 * Certificate validation policy that accepts four policy OIDs, given as one comma-separated
 * string. For OCSP it picks a specific digest OID when the certificate's signature algorithm OID
 * starts with a set prefix, and otherwise defers to the base class.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Certificates.CertificateValidationPolicy;

public class UkraineStdPolicy extends CertificateValidationPolicy
{
  public String getAcceptablePolicy()
  {
    return "1.2.804.2.1.1.1.2.1, 1.2.804.2.1.1.1.2.2, 0.4.0.1862.1.2, 0.4.0.1862.1.4";
  }

  public String getOcspDigsetOid(Certificate cert) throws CertificateException
  {
    if (cert.getSignatureAlgOid().startsWith("1.2.804.2.1.1.1.1.3.1"))
      return "1.2.804.2.1.1.1.1.2.1";
    return super.getOcspDigsetOid(cert);
  }

}
