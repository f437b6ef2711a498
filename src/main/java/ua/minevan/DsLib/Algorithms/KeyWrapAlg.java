/*
 * Abstract contract for key wrapping: OID and parameters describe the algorithm, wrap runs first,
 * and the two getters then return its results.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class KeyWrapAlg
{
  /** It obtains the algorithm OID.*/
  public abstract String getOid();
  /** It obtains the algorithm parameters.*/
  public abstract byte[] getParams();
  /** It performs key wrapping. It returns true or false. If it returns true WrappedKey and EphemeralKey properties will contain key data. */
  public abstract boolean wrap(byte key[]);
  public abstract byte[] getWrappedKey();
  public abstract byte[] getEphemeralKey();
}
