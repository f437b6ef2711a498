/*
 * Parses an OCSP response, given either as the full wrapper or as the basic response alone, and
 * answers questions about it by querying the stored basic response, pBor, with Ddec path strings.
 * Every accessor that reads pBor throws DsInvalidOperationException when pBor is null, which
 * happens for a full response whose non-zero status carries no body. Certificate status lookups
 * compare a serial and an issuer hash against the response through calcStatus. verifySignature
 * finds the responder certificate among the embedded certificates or through a CertificateFinder,
 * checks the signature, and records the outcome for getVerificationStatus.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

public class OcspResponse
{
  /**
   * OCS_ values are the first element of the triple that calcStatus returns; OCS_NOTINRESP means
   * the response describes a different certificate.
   */
  public static final int OCS_REVOKED = 1;
  public static final int OCS_UNKNOWN = 2;
  public static final int OCS_OK = 0;
  public static final int OCS_NOTINRESP = -1;
  /**
   * resp is the body that getEncoded wraps again; both constructors that accept a body make it the
   * same array as pBor.
   */
  protected byte[] resp;
  protected int verificationStatus;
  protected int responseStatus;
  byte[] pBor;
  /**
   * Filled on first use by getAdditionalCertificate and reused afterwards, so findLocalCertificate
   * parses the embedded certificates once, provided there is at least one.
   */
  ArrayList<Certificate> additionalCerts;
  
  public OcspResponse(byte[] encoded)
    throws DsDataCorruptedException
  {
    this.resp = null;
    this.pBor = null;
    
    this.additionalCerts = new ArrayList<Certificate>();
    // Rejects input of two bytes or fewer, and input whose outer DER length disagrees with the
    // array length, for example when bytes trail the structure.
    if ((encoded.length <= 2) || (Ddec.DerGetTotalSize(encoded) != encoded.length)) {
      throw new DsDataCorruptedException();
    }
    this.responseStatus = 0;
    this.verificationStatus = DsSystem.VFS_INPROGRESS;
    try
    {
      this.responseStatus = Ddec.DerGetElementInt(encoded, "SZ");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    try
    {
      this.pBor = Ddec.DerGetElementBuf(encoded, "SzE0SdQs");
    }
    catch (DdecException e)
    {
      this.pBor = null;
    }
    // Status 0 means success and must carry a body; any other status, for example 3, is accepted
    // without one and leaves pBor null.
    if ((this.pBor == null) && (this.responseStatus == 0)) {
      throw new DsDataCorruptedException();
    }
    if (this.pBor != null)
    {
      String oid;
      try
      {
        oid = Ddec.DerGetElementOid(encoded, "SzE0SD");
      }
      catch (DdecException e)
      {
        // An unreadable type OID becomes an empty string, so it fails the comparison below and
        // raises the same corruption error.
        oid = "";
      }
      if (!oid.equals("1.3.6.1.5.5.7.48.1.1")) {
        throw new DsDataCorruptedException();
      }
      this.resp = this.pBor;
    }
  }
  
  /**
   * Accepts a basic response directly, without the outer status wrapper. The flag must be true or
   * the call is refused, and the only validation is a Ddec lookup on the same path getResponseTime
   * reads.
   */
  public OcspResponse(byte[] oresp, boolean needHash)
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    this.resp = null;
    this.pBor = null;
    
    this.additionalCerts = new ArrayList<Certificate>();
    if (!needHash) {
      throw new DsInvalidOperationException();
    }
    this.responseStatus = 0;
    this.verificationStatus = DsSystem.VFS_INPROGRESS;
    this.resp = oresp;
    this.pBor = this.resp;
    try
    {
      Ddec.DerGetElementNull(this.pBor, "SSoe0xT");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
  }
  
  /**
   * The copy shares the resp and pBor arrays with this object. It starts with verificationStatus
   * back at VFS_INPROGRESS and an empty certificate cache, so the signature must be verified again
   * on the copy.
   */
  public OcspResponse clone()
  {
    OcspResponse ret = new OcspResponse();
    ret.resp = this.resp;
    ret.pBor = this.pBor;
    ret.responseStatus = this.responseStatus;
    return ret;
  }
  
  public final byte[] getEncoded()
  {
    DerEncoder eder = new DerEncoder();
    eder.SeqBegin();
    // The cast keeps only the low eight bits of the status, which is written as a one-byte element
    // with tag 10, the DER ENUMERATED tag.
    byte[] status = { (byte)this.responseStatus };
    eder.addSpecific((byte)10, status);
    
    // The body, when there is one, is written under the basic response type.
    if (this.resp != null)
    {
      // Tag 0xA0 is the explicit context tag [0], which encloses the response type OID and the
      // body wrapped in an octet string.
      eder.SpecificBegin((byte)0xA0);
      eder.SeqBegin();
      eder.addOid("1.3.6.1.5.5.7.48.1.1");
      eder.OctetBegin();
      eder.addObject(this.resp);
      eder.OctetEnd();
      eder.SeqEnd();
      eder.SpecificEnd();
    }
    eder.SeqEnd();
    return eder.getEncoded();
  }
  
  public final int getResponseStatus()
  {
    return this.responseStatus;
  }
  
  public final long getResponseTime()
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    try
    {
      return Ddec.DerGetElementTime(this.pBor, "SSoe0xT");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
  }
  
  public final byte[] getResponderId()
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    try
    {
      return Ddec.DerGetElementBuf(this.pBor, "SSoe0x");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
  }
  
  public final byte[] getOcspIdentifier()
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    // Builds a sequence from two elements copied out of the basic response: the one getResponderId
    // returns and the element at a second path.
    DerEncoder eder = new DerEncoder();
    eder.SeqBegin();
    try
    {
      eder.addObject(Ddec.DerGetElementBuf(this.pBor, "SSoe0x"));
      eder.addObject(Ddec.DerGetElementBuf(this.pBor, "SSoe0xt"));
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    eder.SeqEnd();
    return eder.getEncoded();
  }
  
  public final byte[] getBasicOCSPResponse()
    throws DsInvalidOperationException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    return this.pBor;
  }
  
  public final Three<Integer, Integer, Long> getCertificateStatus(Certificate cert, String hashAlgOid, CryptoAlgorithmFactory factory)
    throws DsInvalidOperationException, DsDataCorruptedException, DsAlgorithmException, CertificateException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    // When no digest OID is given, the one recorded in the response is used, so the issuer DN is
    // hashed with the algorithm the responder named.
    if ((hashAlgOid == null) || (hashAlgOid.equals(""))) {
      try
      {
        hashAlgOid = Ddec.DerGetElementOid(this.pBor, "SSoe0xtSSSSD");
      }
      catch (DdecException e)
      {
        throw new DsDataCorruptedException();
      }
    }
    MessageDigestAlg alg = factory.getDigestAlg(hashAlgOid, null, null);
    if (alg == null) {
      throw new DsAlgorithmException();
    }
    byte[] serNum = cert.getSerial();
    
    alg.update(cert.getIssuerDN());
    byte[] hash = alg.getDigest();
    // Passes the serial first and the issuer DN digest second, the order in which calcStatus
    // compares them.
    return calcStatus(serNum, hash);
  }
  
  public final Three<Integer, Integer, Long> getCerificateStatus(Certificate cert, String hashAlgOid, CryptoAlgorithmFactory factory)
    throws DsInvalidOperationException, DsDataCorruptedException, DsAlgorithmException, CertificateException
  {
    return getCertificateStatus(cert, hashAlgOid, factory);
  }
  
  public final Three<Integer, Integer, Long> getCertificateStatus(OcspRequest oreq)
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    byte[] req = oreq.getEncoded();
    byte[] name;
    try
    {
      // Both comparison values are read back from the request's own encoding, so they are exactly
      // the bytes the request was built with.
      name = Ddec.DerGetElementBuf(req, "SSoe0oe1SSSsqqi");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    byte[] key;
    try
    {
      key = Ddec.DerGetElementBuf(req, "SSoe0oe1SSSsQ");
    }
    catch (DdecException e)
    {
      key = null;
    }
    return calcStatus(name, key);
  }
  
  public final Three<Integer, Integer, Long> getCerificateStatus(OcspRequest req)
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    return getCertificateStatus(req);
  }
  
  public final long getCertificateStatusTime()
    throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    try
    {
      return Ddec.DerGetElementTime(this.pBor, "SSoe0xtSSsxT");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
  }
  
  public final Certificate getAdditionalCertificate(int idx)
    throws CertificateException
  {
    if (this.additionalCerts.isEmpty())
    {
      // Runs only while the cache is empty; when the response embeds no certificates, every call
      // scans again, and an idx beyond the end yields null.
      Ddec.DerSearchRec rec = Ddec.DerFindFirstElement(this.pBor, "SssgE0S");
      while (rec != null)
      {
        Certificate cert = new Certificate(rec.der.Copy(rec.size));
        this.additionalCerts.add(cert);
        
        rec = Ddec.DerFindNextElement(rec);
      }
    }
    if (idx < this.additionalCerts.size()) {
      return this.additionalCerts.get(idx);
    }
    return null;
  }
  
  public final Certificate verifySignature(CryptoAlgorithmFactory cryptoProvider, CertificateFinder certFinder, Certificate cert)
    throws DsInvalidOperationException, DsDataCorruptedException, CertificateException, DsAlgorithmException
  {
    if (this.pBor == null) {
      throw new DsInvalidOperationException();
    }
    String oid;
    try
    {
      // The algorithm OID and the signature are required and raise DsDataCorruptedException when
      // absent, while missing parameters or signed data are passed on as null.
      oid = Ddec.DerGetElementOid(this.pBor, "SsSD");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    byte[] algParams;
    try
    {
      algParams = Ddec.DerGetElementBuf(this.pBor, "SsSdx");
    }
    catch (DdecException e)
    {
      algParams = null;
    }
    byte[] unsig;
    try
    {
      unsig = Ddec.DerGetElementBuf(this.pBor, "Ss");
    }
    catch (DdecException e)
    {
      unsig = null;
    }
    byte[] sign;
    try
    {
      sign = Ddec.DerGetElementBuf(this.pBor, "SssG");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    if (cert == null)
    {
      byte[] ptr;
      int type;
      try
      {
        // The responder is identified either by name, recorded as type 2, or by key hash, recorded
        // as type 1. findLocalCertificate and the CertificateFinder both receive this type along
        // with the matching bytes.
        ptr = Ddec.DerGetElementBuf(this.pBor, "SSoe0E1s");
        type = 2;
      }
      catch (DdecException e)
      {
        try
        {
          ptr = Ddec.DerGetElementBuf(this.pBor, "SSoe0E2Q");
          type = 1;
        }
        catch (DdecException e1)
        {
          throw new DsDataCorruptedException();
        }
      }
      // Embedded certificates are searched before the external finder, which is consulted only
      // when it is non-null.
      cert = findLocalCertificate(type, ptr);
      if ((cert == null) && (certFinder != null))
      {
        byte[] encoded = certFinder.findCertificate(type, ptr);
        if (encoded != null) {
          cert = new Certificate(encoded);
        }
      }
      if (cert == null)
      {
        // Failing to find the signer is reported through the status and a null return, not an
        // exception.
        this.verificationStatus = DsSystem.VFS_CERT_NOT_FOUND;
        return null;
      }
    }
    MessageVerifierAlg verifier = cryptoProvider.getVerifierAlg(null, null, oid, algParams, cert);
    if (verifier == null) {
      // When no verifier exists for the OID, verificationStatus keeps its previous value and an
      // exception is thrown instead.
      throw new DsAlgorithmException();
    }
    verifier.update(unsig);
    // The verifier is fed the signed portion and then checks the signature; the signer certificate
    // is returned only when the check succeeds.
    if (verifier.verify(sign))
    {
      this.verificationStatus = DsSystem.VFS_OK;
      return cert;
    }
    this.verificationStatus = DsSystem.VFS_INVALID;
    return null;
  }
  
  public final int getVerificationStatus()
  {
    return this.verificationStatus;
  }
  
  protected OcspResponse()
  {
    this.resp = null;
    this.pBor = null;
    
    this.additionalCerts = new ArrayList<Certificate>();
    this.verificationStatus = DsSystem.VFS_INPROGRESS;
  }
  
  Certificate findLocalCertificate(int type, byte[] ptr)
    throws CertificateException
  {
    int idx = 0;
    Certificate cert = getAdditionalCertificate(idx);
    while (cert != null)
    {
      // Type 2 compares subject DNs; any other type compares subject key identifiers. An exception
      // while reading a key identifier skips that certificate.
      if (type != 2)
      {
        try
        {
          byte[] skid = cert.getSubjectKeyIdentifier();
          if ((ptr.length == skid.length) && (new Pointer(ptr).CompareTo(skid))) {
            return cert;
          }
        }
        catch (Exception e) {}
      }
      else
      {
        byte[] sdn = cert.getSubjectDN();
        if ((ptr.length == sdn.length) && (new Pointer(ptr).CompareTo(sdn))) {
          return cert;
        }
      }
      idx++;
      cert = getAdditionalCertificate(idx);
    }
    return null;
  }
  
  /**
   * Returns a triple of the OCS_ status, the revocation reason and the revocation time; reason and
   * time stay 0 unless the entry is revoked.
   */
  Three<Integer, Integer, Long> calcStatus(byte[] name, byte[] key)
    throws DsDataCorruptedException
  {
    int statusType = 0;
    
    long timestamp = 0L;
    
    Two<Pointer, Integer> ts;
    try
    {
      ts = Ddec.DerGetElementPtr(this.pBor, "SSoe0xtSSSsqqi");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    // A difference in length or content in either value ends the lookup with OCS_NOTINRESP. For
    // example, a serial of 0x01 0x02 checked against an entry holding 0x01 0x03 gives (-1, 0, 0).
    if ((ts.second != name.length) || (!ts.first.CompareTo(name))) {
      return new Three<Integer, Integer, Long>(OCS_NOTINRESP, statusType, timestamp);
    }
    Two<Pointer, Integer> os;
    try
    {
      os = Ddec.DerGetElementPtr(this.pBor, "SSoe0xtSSSsQ");
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    if ((os.second != key.length) || (!os.first.CompareTo(key))) {
      return new Three<Integer, Integer, Long>(OCS_NOTINRESP, statusType, timestamp);
    }
    Pointer sts;
    try
    {
      // Only the tag byte of the status element decides the outcome; a good entry yields (0, 0,
      // 0), and an unrecognised tag is treated as corruption.
      sts = Ddec.DerGetElementPtr(this.pBor, "SSoe0xtSSsx").first;
    }
    catch (DdecException e)
    {
      throw new DsDataCorruptedException();
    }
    // certStatus tag: [0] good, [2] unknown, [1] revoked
    if (sts.Get() == 0x80) {
      return new Three<Integer, Integer, Long>(OCS_OK, statusType, timestamp);
    }
    if (sts.Get() == 0x82) {
      return new Three<Integer, Integer, Long>(OCS_UNKNOWN, statusType, timestamp);
    }
    if (sts.Get() == 0xA1)
    {
      try
      {
        // A revoked entry must carry its revocation time. The reason is optional and stays 0 when
        // it cannot be read, so a revoked entry with reason 1 at time T yields (1, 1, T).
        timestamp = Ddec.DerGetElementTime(sts, "E1T");
      }
      catch (DdecException e)
      {
        throw new DsDataCorruptedException();
      }
      try
      {
        statusType = Ddec.DerGetElementInt(sts, "E1tE0Z");
      }
      catch (DdecException e) {}
      return new Three<Integer, Integer, Long>(OCS_REVOKED, statusType, timestamp);
    }
    throw new DsDataCorruptedException();
  }
}
