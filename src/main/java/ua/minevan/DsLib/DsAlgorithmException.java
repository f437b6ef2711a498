/*
 * Exception for a missing algorithm, for example when no digest algorithm is found; every
 * constructor sets ERR_ALG_NOT_FOUND.
 */
package ua.minevan.DsLib;

public class DsAlgorithmException
extends DsException {
	public DsAlgorithmException() {
        super(DsException.ERR_ALG_NOT_FOUND);
    }
	public DsAlgorithmException(String msg) {
		super(DsException.ERR_ALG_NOT_FOUND, msg);
	}
	public DsAlgorithmException(String msg, Throwable cause) {
		super(DsException.ERR_ALG_NOT_FOUND, msg, cause);
	}
}
