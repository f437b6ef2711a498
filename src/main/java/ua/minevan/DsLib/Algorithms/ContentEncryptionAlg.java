/*
 * Abstract contract for symmetric content ciphers. Implementations describe themselves by OID,
 * encoded parameters and raw key, and they stream data. Callers make any number of encrypt or
 * decrypt calls, then one matching final call, either in place or into a separate output array;
 * each call returns the count of octets produced.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class ContentEncryptionAlg
{
  /** It obtains the algorithm OID.*/
  public abstract String getOid();
  /** It obtains the algorithm parameters.*/
  public abstract byte[] getParams();
  /** It obtains key of symmetric cipher.*/
  public abstract byte[] getKeyOctets();
  /** It obtains key size in bytes of symmetric cipher.*/
  public abstract int getKeySize();
  /** It starts or continues encryption in place. It returns number of octets encrypted in data array.*/
  public abstract int encrypt(byte[] data, int offset, int len);
  /** It terminates encryption in place. It returns number of octets encrypted in data array.*/
  public abstract int encryptFinal(byte[] data, int offset, int len);
  /** It starts or continues decryption in place. It returns number of octets decrypted in data array.*/
  public abstract int decrypt(byte[] data, int offset, int len);
  /** It terminates decryption in place. It returns number of octets decrypted in data array.*/
  public abstract int decryptFinal(byte[] data, int offset, int len);

  /**
   * These overloads write results into out from outoffset instead of over the input, and return
   * the count written.
   */
  public abstract int encrypt(byte[] data, int offset, int len, byte[] out, int outoffset);
  public abstract int encryptFinal(byte[] data, int offset, int len, byte[] out, int outoffset);
  public abstract int decrypt(byte[] data, int offset, int len, byte[] out, int outoffset);
  public abstract int decryptFinal(byte[] data, int offset, int len, byte[] out, int outoffset);

}
