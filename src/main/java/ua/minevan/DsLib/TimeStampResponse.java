/*
 * Parses a DER time-stamp response, or a bare token, through Ddec path strings. It keeps the
 * status, failure bits and status text, the token CMS, and the embedded TSTInfo buffer. Token
 * accessors and comparisons need pTstInfo, which stays null when the response carries no token.
 * Comparisons check the stored digest against a request, a given digest, or data hashed through
 * compareWithDocBegin, compareWithDocUpdate and compareWithDocFinal in that order, which share
 * digestAlg.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class TimeStampResponse
{
  int status;
  int failureInfo;
  String statusString;
  byte[] cms;
  byte[] pTstInfo;
  MessageDigestAlg digestAlg;

  /**
   * Reverses bit order within a byte by swapping adjacent bits, then pairs, then nibbles; the
   * masks also drop sign extension. Example: 0xC0 becomes 0x03.
   */
  static int bitrevers(byte a)
  {
    a=(byte)(((a&0x55)<<1)|((a>>1)&0x55));
    a=(byte)(((a&0x33)<<2)|((a>>2)&0x33));
    a=(byte)(((a&0x0F)<<4)|((a>>4)&0x0F));
    return a&0xFF;
  }

  public TimeStampResponse(byte[] tst) throws DsDataCorruptedException
  {
    status=0;
    failureInfo=0;
    pTstInfo=null;
    cms=null;
    digestAlg=null;
    // Rejects input too short to be an element, or whose encoded total size differs from the array
    // length.
    if (tst.length<3) throw new DsDataCorruptedException();
    if (Ddec.DerGetTotalSize(tst)!=tst.length) throw new DsDataCorruptedException();
    boolean extractHalf=false;
    try
    {
      // If no status is found, the input is read as a bare token; extractHalf then skips the
      // status-only fields.
      status=Ddec.DerGetElementInt(tst,"SSI");
    }
    catch (DdecException t1)
    {
      try
      {
        cms=Ddec.DerGetElementBuf(tst,"s");
        extractHalf=true;
      }
      catch (DdecException t2)
      {
        throw new DsDataCorruptedException();
      }
    }
    if (!extractHalf)
    {
      try
      {
        statusString=Ddec.DerGetElementStr(tst,"SSiSC");
      }
      catch (DdecException t3)
      {
        statusString=null;
      }
      try
      {
        int i;
        int j;
        Two<Pointer, Integer> failureBits=Ddec.DerGetElementPtr(tst,"SSiosG");
        // failureBits.second is the byte count; each reversed byte is shifted 8 bits further. BIT
        // STRING bit n thus becomes bit n of failureInfo: a first byte of 0x80 sets bit 0. A
        // missing element leaves 0.
        for (j=0,i=failureBits.second; i>0; j+=8, i--)
        {
          failureInfo|=bitrevers((byte)failureBits.first.Get())<<j;
          failureBits.first.Next();
        }
      }
      catch (DdecException t4)
      {
      }
      try
      {
        cms=Ddec.DerGetElementBuf(tst,"Sss");
      }
      catch (DdecException t5)
      {
        // No token: the object still exists with pTstInfo null, so token getters throw
        // DsInvalidOperationException and comparisons return false.
        return;
      }
    }
    try
    {
      // The encapsulated content type must match this OID. Its content then becomes pTstInfo,
      // which must be exactly one complete element.
      if (!Ddec.DerGetElementOid(cms,"SdE0SiuSD").equals("1.2.840.113549.1.9.16.1.4")) throw new DsDataCorruptedException();
      pTstInfo=Ddec.DerGetElementBuf(cms,"SdE0SiuSdE0Q");
      if (pTstInfo.length!=Ddec.DerGetTotalSize(pTstInfo)) throw new DsDataCorruptedException();
    }
    catch (DdecException t)
    {
      throw new DsDataCorruptedException();
    }
  }

  /** It returns the status reported by the server in the response.*/
  public int getStatus()
  {
    return status;
  }

  public int getFailureInfo()
  {
    return failureInfo;
  }

  public String getStatusString()
  {
    return statusString;
  }

  /** It obtains timestamp data.*/
  public byte[] getCms() throws DsInvalidOperationException
  {
    if (pTstInfo==null) throw new DsInvalidOperationException();
    return cms;
  }

  /** It obtains policy. */
  public String getPolicy() throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (pTstInfo==null) throw new DsInvalidOperationException();
    try
    {
      return Ddec.DerGetElementOid(pTstInfo,"SiD");
    }
    catch (DdecException t)
    {
      throw new DsDataCorruptedException();
    }
  }

  /** It obtains serial. */
  public byte[] getSerial() throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (pTstInfo==null) throw new DsInvalidOperationException();
    try
    {
      return Ddec.DerGetElementBuf(pTstInfo,"SidsI");
    }
    catch (DdecException t)
    {
      throw new DsDataCorruptedException();
    }
  }

  /** It obtains generation time*/
  public long getGenerationTime() throws DsInvalidOperationException, DsDataCorruptedException
  {
    if (pTstInfo==null) throw new DsInvalidOperationException();
    try
    {
      return Ddec.DerGetElementTime(pTstInfo,"SidsiT");
    }
    catch (DdecException t)
    {
      throw new DsDataCorruptedException();
    }
  }

  /** It checks the timestamp against the request it was issued for.*/
  public boolean compareWithRequest(byte[] request)
  {
    // The first two checks compare the digest algorithm element and the digest itself, length
    // first and then bytes. A third element absent from the request counts as a match, but present
    // in the request and missing from the token counts as a mismatch.
    if (pTstInfo==null) return false;
    try
    {
      Two<Pointer, Integer> requestElement=Ddec.DerGetElementPtr(request,"SiSSD");
      Two<Pointer, Integer> tokenElement=Ddec.DerGetElementPtr(pTstInfo,"SidSSD");
      if (!requestElement.second.equals(tokenElement.second)) return false;
      if (!requestElement.first.CompareTo(tokenElement.first.Copy(requestElement.second)))
        return false;
      requestElement=Ddec.DerGetElementPtr(request,"SiSsQ");
      tokenElement=Ddec.DerGetElementPtr(pTstInfo,"SidSsQ");
      if (!requestElement.second.equals(tokenElement.second)) return false;
      if (!requestElement.first.CompareTo(tokenElement.first.Copy(requestElement.second)))
        return false;
      try
      {
        requestElement=Ddec.DerGetElementPtr(request,"SisodI");
      }
      catch (DdecException t)
      {
        return true;
      }
      try
      {
        tokenElement=Ddec.DerGetElementPtr(pTstInfo,"SidsitosobI");
      }
      catch (DdecException t)
      {
        return false;
      }
      if (!requestElement.second.equals(tokenElement.second)) return false;
      if (!requestElement.first.CompareTo(tokenElement.first.Copy(requestElement.second)))
        return false;
    }
    catch (DdecException t)
    {
      return false;
    }
    return true;
  }

  /** It checks a digest in a timestamp, given algorithm and digest value.*/
  public boolean compareWithDigest(String algOid, byte[] digest)
  {
    if (pTstInfo==null) return false;
    try
    {
      // A null or empty OID skips the algorithm check and compares digest bytes only.
      if ((algOid!=null)&&(!algOid.equals("")))
      {
        if (!algOid.equals(Ddec.DerGetElementOid(pTstInfo,"SidSSD")))
          return false;
      }
    }
    catch (DdecException t)
    {
      return false;
    }
    Two<Pointer, Integer> digestElement;
    try
    {
      digestElement=Ddec.DerGetElementPtr(pTstInfo,"SidSsQ");
      // Lengths are compared first so CompareTo only ever sees equal sizes.
      if (digest.length!=digestElement.second) return false;
      if (!digestElement.first.CompareTo(digest)) return false;
    }
    catch (DdecException t)
    {
      return false;
    }
    return true;
  }

  /** It checks a digest in a timestamp, given algorithm and digested data.*/
  public void compareWithDocBegin(String hAlgOid, CryptoAlgorithmFactory algFac) throws DsInvalidOperationException, DsDataCorruptedException, DsAlgorithmException
  {
    // Without an explicit OID, the token's own digest algorithm is used, which needs a token. With
    // one given, this succeeds even without a token, but compareWithDocFinal will then return
    // false.
    if ((hAlgOid==null)||(hAlgOid.equals("")))
    {
      if (pTstInfo==null) throw new DsInvalidOperationException();
      try
      {
        hAlgOid=Ddec.DerGetElementOid(pTstInfo,"SidSSD");
      }
      catch (DdecException t)
      {
        throw new DsDataCorruptedException();
      }
    }
    digestAlg=algFac.getDigestAlg(hAlgOid,null,null);
    if (digestAlg==null) throw new DsAlgorithmException();
  }

  public void compareWithDocUpdate(byte[] str) throws DsInvalidOperationException
  {
    if (digestAlg==null) throw new DsInvalidOperationException();
    digestAlg.update(str);
  }

  public boolean compareWithDocFinal() throws DsInvalidOperationException
  {
    if (digestAlg==null) throw new DsInvalidOperationException();
    // The algorithm was already fixed in compareWithDocBegin, so only the digest bytes are
    // compared.
    return compareWithDigest(null,digestAlg.getDigest());
  }

}
