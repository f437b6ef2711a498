/*
 * Narrows UkraineStdPolicy to one obligatory policy OID and never allows CRL checks to be
 * bypassed.
 */
package ua.minevan.DsLib;

public class UkraineQcPolicy extends UkraineStdPolicy
{
  public String getObligePolicy()
  {
    return "1.2.804.2.1.1.1.2.2";
  }

  public boolean allowBypassCrl(Certificate cert, int lev)
  {
    return false;
  }

}
