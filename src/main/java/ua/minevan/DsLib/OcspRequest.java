/*
 * Builds the DER encoding of an OCSP request for one certificate and keeps it in req, which
 * getEncoded returns. Both constructors look up the digest by OID in the factory and throw
 * DsAlgorithmException when none is found. They then obtain the issuer key hash and hand it to
 * encode, which digests the certificate's issuer DN and writes the nested request.
 */
package ua.minevan.DsLib;

import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.DerEncoder;

public class OcspRequest
{
  byte[] req;
  
  public OcspRequest(String hashAlgOid, CryptoAlgorithmFactory factory, Certificate certificate, Certificate issuerCertificate)
    throws DsAlgorithmException, CertificateException
  {
    MessageDigestAlg alg = factory.getDigestAlg(hashAlgOid, null, null);
    if (alg == null) {
      throw new DsAlgorithmException();
    }
    byte[] issuerKeyHash;
    if (issuerCertificate == null)
    {
      // Without an issuer certificate, the certificate's own authority key identifier is used as
      // the issuer key hash.
      issuerKeyHash = certificate.getAuthorityKeyIdentifier();
    }
    else
    {
      alg.update(issuerCertificate.getPublicKey());
      issuerKeyHash = alg.getDigest();
    }
    encode(alg, certificate, issuerKeyHash);
  }
  
  public OcspRequest(String hashAlgOid, CryptoAlgorithmFactory factory, Certificate certificate, byte[] issuerKeyHash)
    throws DsAlgorithmException, CertificateException
  {
    MessageDigestAlg alg = factory.getDigestAlg(hashAlgOid, null, null);
    if (alg == null) {
      throw new DsAlgorithmException();
    }
    encode(alg, certificate, issuerKeyHash);
  }
  
  public byte[] getEncoded()
  {
    return this.req;
  }
  
  void encode(MessageDigestAlg alg, Certificate certificate, byte[] issuerKeyHash)
    throws CertificateException
  {
    DerEncoder eder = new DerEncoder();
    
    // Six nested sequences open here. The first close ends the algorithm identifier, the second
    // ends the block holding the two hashes and the serial, and the remaining four close the outer
    // levels in reverse order.
    eder.SeqBegin();
    eder.SeqBegin();
    eder.SeqBegin();
    eder.SeqBegin();
    eder.SeqBegin();
    eder.SeqBegin();
    
    eder.addOid(alg.getOid());
    eder.addDerParams(alg.getParams());
    
    eder.SeqEnd();
    
    alg.update(certificate.getIssuerDN());
    byte[] hash = alg.getDigest();
    
    eder.addOctets(hash);
    if (issuerKeyHash != null) {
      hash = issuerKeyHash;
    } else {
      Arrays.fill(hash, (byte)0);
    }
    eder.addOctets(hash);
    
    eder.addObject(certificate.getSerial());
    
    eder.SeqEnd();
    
    eder.SeqEnd();
    eder.SeqEnd();
    
    eder.SeqEnd();
    eder.SeqEnd();
    
    this.req = eder.getEncoded();
  }
}
