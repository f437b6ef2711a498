package ua.minevan.DsLib;

/**
 * The error code is ERR_TRANSPORT_STATUS plus origin.
 */
public class DsTransportException
  extends DsException
{
  public DsTransportException(int origin)
  {
    super(DsException.ERR_TRANSPORT_STATUS + origin);
  }
  
  public DsTransportException(int origin, String text)
  {
    super(DsException.ERR_TRANSPORT_STATUS + origin, text);
  }
}
