package ua.minevan.DsLib;

/**
 * Every constructor passes the same fixed error code to DsException.
 */
public class DsInvalidParamException
  extends DsException
{
  public DsInvalidParamException()
  {
    super(1879048195);
  }
  
  public DsInvalidParamException(String text)
  {
    super(1879048195, text);
  }
  
  public DsInvalidParamException(String text, Throwable throwable)
  {
    super(1879048195, text, throwable);
  }
}
