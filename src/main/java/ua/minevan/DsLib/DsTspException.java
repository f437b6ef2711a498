package ua.minevan.DsLib;

/**
 * The error code is ERR_TSP_STATUS plus origin.
 */
public class DsTspException
  extends DsException
{
  public DsTspException(int origin)
  {
    super(DsException.ERR_TSP_STATUS + origin);
  }
  
  public DsTspException(int origin, String text)
  {
    super(DsException.ERR_TSP_STATUS + origin, text);
  }
}
