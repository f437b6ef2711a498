/*
 * Exception whose constructors both set ERR_DATA_NOT_FOUND, so callers can test getErrorCode().
 */
package ua.minevan.DsLib;

public class DsDataNotFoundException
extends DsException {
	public DsDataNotFoundException() {
        super(DsException.ERR_DATA_NOT_FOUND);
    }
	public DsDataNotFoundException(String msg) {
		super(DsException.ERR_DATA_NOT_FOUND, msg);
	}
}
