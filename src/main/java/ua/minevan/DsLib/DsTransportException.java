package ua.minevan.DsLib;

/**
 * The error code is a fixed base plus origin, so origin 5 gives 1879048453.
 */
public class DsTransportException
  extends DsException
{
  public DsTransportException(int origin)
  {
    super(1879048448 + origin);
  }
  
  public DsTransportException(int origin, String text)
  {
    super(1879048448 + origin, text);
  }
}
