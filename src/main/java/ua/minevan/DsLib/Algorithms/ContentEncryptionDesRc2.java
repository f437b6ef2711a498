/*
 * Wraps a JCE RC2, DES or triple DES cipher, always in CBC with PKCS5 padding, behind
 * ContentEncryptionAlg. The constructor copies the key, reads an 8-byte IV from an OCTET STRING
 * parameter and picks the transformation. initKey runs on the first crypto call and must build a
 * key spec for the same algorithm name; on Dalvik it expands an 8-byte DES key to 24 bytes. getOid
 * and getParams describe the chosen algorithm and IV.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptionDesRc2 extends ContentEncryptionAlg
{
  /**
   * 8 selects single DES, more than 8 selects triple DES; RC2 ignores this for algorithm choice.
   */
  private int keySize;      /** key size in bytes */
  private int rcX; /** 2 - RC2, otherwise DES */
  private int mode; /** 1 - ECB, 2 - CBC */
  private int direction; // 0 - none, 1 - encrypt, 2 - decrypt
  /**
   * 8 bytes, the 64-bit block size shared by DES and RC2.
   */
  private byte[] sync=new byte[8];
  private byte[] key;
  private Cipher cipher; // the cipher itself

  private static boolean vmandroid=System.getProperty("java.vm.name").equalsIgnoreCase("dalvik");


  ContentEncryptionDesRc2(int rcX, int keySize, int mode, byte[] param, byte[] key) throws NoSuchAlgorithmException
  {
    this.keySize=keySize;
    this.mode=mode;
    this.rcX=rcX;
    direction=0;
    if (param!=null)
    {
      if (param[0]==0x04)
      {
        // The IV starts after the tag and length bytes; any other parameter form leaves the IV all
        // zero.
        System.arraycopy(param,2,sync,0,8);
      }
    }
    // Only the first keySize bytes are copied, so the caller's array must be at least that long or
    // arraycopy throws.
    this.key=new byte[keySize];
    System.arraycopy(key,0,this.key,0,keySize);
    // Every constructed object therefore has mode 2, and no other transformations are offered.
    if (mode!=2) // CBC
      throw new IllegalArgumentException();
    try
    {
      if (rcX==2)
      {
        cipher=Cipher.getInstance("RC2/CBC/PKCS5PADDING");
      }
      else if ((keySize>8)||vmandroid)
      {
        cipher=Cipher.getInstance("DESede/CBC/PKCS5PADDING");
      }
      else
      {
        cipher=Cipher.getInstance("DES/CBC/PKCS5PADDING");
      }
    }
    catch (NoSuchPaddingException t)
    {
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
   * RC2 takes its OID whatever the key size; among DES keys 8 bytes maps to DES, larger to triple
   * DES, and smaller sizes give null.
   */
  public String getOid()
  {
    if (mode!=2)
      return null;
    if (rcX==2)
    {
      return "1.2.840.113549.3.2";
    }
    else if (keySize==8)
    {
      return "1.3.14.3.2.7";
    }
    else if (keySize>8)
    {
      return "1.2.840.113549.3.7";
    }
    return null;
  }

  public byte[] getParams()
  {
    // Always a 10-byte OCTET STRING of the IV, whatever the cipher.
    byte[] params=new byte[2+8];
    params[0]=0x04;
    params[1]=8;
    System.arraycopy(sync,0,params,2,8);
    return params;
  }

  public byte[] getKeyOctets()
  {
    return key;
  }

  public int getKeySize()
  {
    return keySize;
  }


  private void initKey(int dir)
  {
    direction=dir;
    try
    {
      String algorithm="DES";
      byte[] cipherKey=key;
      byte[] tripleKey=null;
      if (rcX==2)
      {
        algorithm="RC2";
      }
      else
      {
        // The algorithm name here must agree with the transformation picked in the constructor, or
        // init fails.
        if ((keySize>8)) algorithm="DESede";
        if ((keySize==8)&&vmandroid)
        {
          // single DES key expanded to a triple DES key
          algorithm="DESede";
          // K1=K2=K3 triple DES reduces to single DES, so the output equals that of DES with the
          // original key.
          tripleKey=new byte[24];
          System.arraycopy(key,0,tripleKey,0,8);
          System.arraycopy(key,0,tripleKey,8,8);
          System.arraycopy(key,0,tripleKey,16,8);
          cipherKey=tripleKey;
        }
      }
      if (direction==1)
      {
        cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(cipherKey,algorithm),new IvParameterSpec(sync));
      }
      else
      {
        cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(cipherKey,algorithm),new IvParameterSpec(sync));
      }
      // Wipes the temporary expanded key once init has used it.
      if (tripleKey!=null) Arrays.fill(tripleKey,(byte)0);
    }
    catch (Exception t)
     {
       throw new IllegalArgumentException(t);
     }
  }

  public int encrypt(byte[] data, int offset, int len)
  {
    if (direction==0) initKey(1);
    try
    {
      return cipher.update(data,offset,len,data,offset);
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
      return cipher.doFinal(data,offset,len,data,offset);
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
      int i,done,res=0;
      // 128-byte chunks plus room for one 8-byte buffered block.
      byte[] newblk=new byte[136];
      for (done=offset; len>0; len-=i)
      {
        i=128; if (i>len) i=len;
        // decrypt in chunks of at most 128 bytes through a separate buffer
        int j=cipher.update(data,offset,i,newblk,0);
        System.arraycopy(newblk,0,data,done,j);
        done+=j;
        res+=j;
        offset+=i;
      }
      Arrays.fill(newblk,(byte)0);
      return res;
    }
    catch (ShortBufferException t)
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
        // data.length+8 leaves room at the same offset for a final 8-byte block before the copy
        // back.
        byte[] newblk=new byte[data.length+8];
        int res=cipher.doFinal(data,offset,len,newblk,offset);
        System.arraycopy(newblk,offset,data,offset,res);
        Arrays.fill(newblk,(byte)0);
        return res;
      }
      return cipher.doFinal(data,offset,len,data,offset);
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
      return cipher.update(data,offset,len,out,outoffset);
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
      return cipher.doFinal(data,offset,len,out,outoffset);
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
      return cipher.update(data,offset,len,out,outoffset);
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
      return cipher.doFinal(data,offset,len,out,outoffset);
    }
    catch (Exception t)
    {
      throw new IllegalArgumentException(t);
    }
  }

}
