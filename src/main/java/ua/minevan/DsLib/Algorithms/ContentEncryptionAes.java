/*
 * Wraps a JCE AES cipher behind ContentEncryptionAlg. It picks ECB, CBC, OFB or CFB from a numeric
 * mode, and reads the 16-byte IV (and, for CFB, the feedback length) from DER-encoded parameters.
 * The constructor creates the Cipher, but it is initialized only on the first encrypt or decrypt
 * call, and that call fixes the direction. The direction field is never reset, so every later call
 * on the object reuses the first direction. Update-style calls precede one final call, and getOid
 * and getParams encode the key length, mode and IV back out.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptionAes extends ContentEncryptionAlg
{
  private int keyLength;      /** 128 192 256 */
  private int mode; /** 1 - ECB, 2 - CBC, 3 - OFB, 4 - CFB */
  private int direction; // 0 - none, 1 - encrypt, 2 - decrypt
  /**
   * IV for every mode but ECB; stays all zero when param is null or starts with neither recognized
   * tag.
   */
  private byte[] sync=new byte[16];
  private byte[] key;
  /**
   * Feedback size in bits, 128 unless CFB parameters carry one; it goes into the CFB
   * transformation name and back out through getParams.
   */
  private int feedBackLen; // feedback len in CFB mode
  private Cipher aes; // the cipher itself

  /**
   * Evaluated once per class load; it only selects the separate-buffer path in decryptFinal.
   */
  private static boolean vmandroid=System.getProperty("java.vm.name").equalsIgnoreCase("dalvik");


  ContentEncryptionAes(int keyLength, int mode, byte[] param, byte[] key) throws NoSuchAlgorithmException
  {
    this.keyLength=keyLength;
    this.mode=mode;
    feedBackLen=128;
    direction=0;
    if (param!=null)
    {
      // Bare OCTET STRING: tag, length byte, then the IV bytes from index 2.
      if (param[0]==0x04)
      {
        System.arraycopy(param,2,sync,0,16);
      }
      // SEQUENCE holding the OCTET STRING IV (IV from index 4) and possibly an INTEGER. A length
      // byte above 18 means more follows the 2+16 IV element, so the last byte of the sequence
      // (index param[1]+1) is the feedback length. Example: the 24-byte getParams output for 128
      // has length byte 22, so byte 23 gives 0x80, read unsigned as 128.
      if (param[0]==0x30)
      {
        System.arraycopy(param,4,sync,0,16);
        if (param[1]>18)
          feedBackLen=(param[param[1]+1])&0xFF;
      }
    }
    // Private copy, so the caller's array can change without affecting this object; finalize
    // zeroes this copy.
    this.key=key.clone();
    // create AES cipher itself
    try
    {
      // A mode outside 1..4 matches no case and leaves aes null.
      switch (mode)
      {
        case 2: // CBC
          aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
          break;
        case 1: // ECB
          aes = Cipher.getInstance("AES/ECB/PKCS5PADDING");
          break;
        case 3: // OFB
          aes = Cipher.getInstance("AES/OFB128/NOPADDING");
          break;
        case 4: // CFB
          // The feedback size is part of the name, for example AES/CFB8/NOPADDING when feedBackLen
          // is 8.
          aes = Cipher.getInstance("AES/CFB"+Integer.toString(feedBackLen)+"/NOPADDING");
          break;
      }
    }
    catch (NoSuchPaddingException t)
    {
      // Callers see one checked exception type; the original exception is not attached.
      throw new NoSuchAlgorithmException();
    }
  }

  public void finalize()
  {
    int i;
    for (i=0; i<key.length; i++)
      key[i]=(byte)0;
  }


  /**
   * The switch key is the key length in bits plus the mode number. Lengths differ by 64 and modes
   * are 1..4, so each sum is unique; for example 192 bits in CBC gives 194. Any other combination
   * returns null.
   */
  public String getOid()
  {
    // key length in bits plus mode number
    switch (keyLength+mode)
    {
      case 130:
        return "2.16.840.1.101.3.4.1.2";
      case 129:
        return "2.16.840.1.101.3.4.1.1";
      case 131:
        return "2.16.840.1.101.3.4.1.3";
      case 132:
        return "2.16.840.1.101.3.4.1.4";
      case 194:
        return "2.16.840.1.101.3.4.1.22";
      case 193:
        return "2.16.840.1.101.3.4.1.21";
      case 195:
        return "2.16.840.1.101.3.4.1.23";
      case 196:
        return "2.16.840.1.101.3.4.1.24";
      case 258:
        return "2.16.840.1.101.3.4.1.42";
      case 257:
        return "2.16.840.1.101.3.4.1.41";
      case 259:
        return "2.16.840.1.101.3.4.1.43";
      case 260:
        return "2.16.840.1.101.3.4.1.44";
    }
    return null;
  }

  public byte[] getParams()
  {
    byte[] retval;
    if (mode==4)
    {
      int lenlen=1;
      if (feedBackLen>=128) lenlen=2;
      retval=new byte[16+4+2+lenlen];
      retval[0]=(byte)0x30;
      retval[1]=(byte)(16+4+lenlen);
      retval[2]=(byte)0x04;
      retval[3]=(byte)16;
      System.arraycopy(sync,0,retval,4,16);
      retval[4+16]=(byte)0x02;
      retval[4+16+1]=(byte)lenlen;
      retval[4+16+1+lenlen]=(byte)feedBackLen;
      return retval;
    }
    // Every other mode: an 18-byte OCTET STRING holding the IV.
    retval=new byte[16+2];
    retval[0]=(byte)0x04;
    retval[1]=(byte)16;
    System.arraycopy(sync,0,retval,2,16);
    return retval;
  }

  public byte[] getKeyOctets()
  {
    // Returns the internal array itself, which finalize later zeroes.
    return key;
  }

  public int getKeySize()
  {
    // Bits to bytes, for example 256 gives 32.
    return keyLength/8;
  }


  private void initKey(int dir)
  {
    direction=dir;
    try
    {
      if (direction==1)
      {
        // ECB passes a null parameter spec because it takes no IV.
        aes.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),mode==1?null:new IvParameterSpec(sync));
      }
      else
      {
        aes.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),mode==1?null:new IvParameterSpec(sync));
      }
    }
    catch (Exception t)
     {
       // Wrong key length or parameters surface as an unchecked exception with the cause kept.
       throw new IllegalArgumentException(t);
     }
  }

  public int encrypt(byte[] data, int offset, int len)
  {
    if (direction==0) initKey(1);
    try
    {
      // Output overwrites the input from the same offset.
      return aes.update(data,offset,len,data,offset);
    }
    catch (ShortBufferException t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  public int encryptFinal(byte[] data, int offset, int len)
  {
    if (direction==0) initKey(1);
    try
    {
      return aes.doFinal(data,offset,len,data,offset);
    }
    catch (Exception t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  public int decrypt(byte[] data, int offset, int len)
  {
    if (direction==0) initKey(2);
    try
    {
      // Output may lag input while the cipher holds back bytes, and may exceed a 128-byte chunk by
      // one 16-byte block of buffered data, hence 144. The write position done trails offset, so
      // plaintext is packed from the original offset with no gaps.
      byte[] newblk=new byte[144];
      int i,done,res=0;
      for (done=offset; len>0; len-=i)
      {
        i=128; if (i>len) i=len;
        // decrypt in chunks of at most 128 bytes through a separate buffer
        int j=aes.update(data,offset,i,newblk,0);
        System.arraycopy(newblk,0,data,done,j);
        done+=j;
        res+=j;
        offset+=i;
      }
      // Wipes the plaintext copy before returning.
      Arrays.fill(newblk,(byte)0);
      return res;
    }
    catch (Exception t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  public int decryptFinal(byte[] data, int offset, int len)
  {
    if (direction==0) initKey(2);
    try
    {
      if (vmandroid) // on Dalvik decrypt into a separate buffer first
      {
        // Buffer sized data.length+16 so doFinal at the same offset has room for a last block; the
        // result is then copied back over the input range.
        byte[] newblk=new byte[data.length+16];
        int res=aes.doFinal(data,offset,len,newblk,offset);
        System.arraycopy(newblk,offset,data,offset,res);
        Arrays.fill(newblk,(byte)0);
        return res;
      }
      return aes.doFinal(data,offset,len,data,offset);
    }
    catch (Exception t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  /**
   * Same as the in-place calls, but results go to out from outoffset.
   */
  public int encrypt(byte[] data, int offset, int len, byte[] out, int outoffset)
  {
    if (direction==0) initKey(1);
    try
    {
      return aes.update(data,offset,len,out,outoffset);
    }
    catch (ShortBufferException t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  public int encryptFinal(byte[] data, int offset, int len, byte[] out, int outoffset)
  {
    if (direction==0) initKey(1);
    try
    {
      return aes.doFinal(data,offset,len,out,outoffset);
    }
    catch (Exception t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  public int decrypt(byte[] data, int offset, int len, byte[] out, int outoffset)
  {
    if (direction==0) initKey(2);
    try
    {
      return aes.update(data,offset,len,out,outoffset);
    }
    catch (ShortBufferException t)
    {
      throw new IllegalArgumentException(t);
    }
  }

  public int decryptFinal(byte[] data, int offset, int len, byte[] out, int outoffset)
  {
    if (direction==0) initKey(2);
    try
    {
      return aes.doFinal(data,offset,len,out,outoffset);
    }
    catch (Exception t)
    {
      throw new IllegalArgumentException(t);
    }
  }

}
