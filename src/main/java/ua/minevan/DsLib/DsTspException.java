package ua.minevan.DsLib;

/**
 * The error code is a fixed base plus origin, so origin 3 gives 1879050243.
 */
public class DsTspException
  extends DsException
{
  public DsTspException(int origin)
  {
    super(1879050240 + origin);
  }
  
  public DsTspException(int origin, String text)
  {
    super(1879050240 + origin, text);
  }
}
