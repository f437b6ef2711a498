/*
 * Exception for calls made out of order, such as verifyUpdate() before verifyBegin(); the code is
 * always ERR_INVALID_OPERATION.
 */
package ua.minevan.DsLib;

public class DsInvalidOperationException
extends DsException {
	public DsInvalidOperationException() {
        super(DsException.ERR_INVALID_OPERATION);
    }
	public DsInvalidOperationException(String msg) {
		super(DsException.ERR_INVALID_OPERATION, msg);
	}
	public DsInvalidOperationException(String msg, Throwable cause) {
		super(DsException.ERR_INVALID_OPERATION, msg, cause);
	}
}
