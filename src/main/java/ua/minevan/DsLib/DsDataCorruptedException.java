/*
 * Exception for malformed input, such as non-SignedData bytes; its code is always
 * ERR_DATA_CORRUPTED.
 */
package ua.minevan.DsLib;

public class DsDataCorruptedException
extends DsException {
	public DsDataCorruptedException() {
        super(DsException.ERR_DATA_CORRUPTED);
    }
	public DsDataCorruptedException(String msg) {
		super(DsException.ERR_DATA_CORRUPTED, msg);
	}
}
