package ua.minevan.DsLib;

/**
 * Fixes the error code to ERR_INVALID_PARAM for every constructor.
 */
public class DsInvalidParamException
  extends DsException
{
  public DsInvalidParamException()
  {
    super(DsException.ERR_INVALID_PARAM);
  }
  
  public DsInvalidParamException(String text)
  {
    super(DsException.ERR_INVALID_PARAM, text);
  }
  
  public DsInvalidParamException(String text, Throwable throwable)
  {
    super(DsException.ERR_INVALID_PARAM, text, throwable);
  }
}
