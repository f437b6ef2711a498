/*
 * Checked exception raised when a Ddec path cannot be resolved.
 */
package ua.minevan.DsLib.Utils;

/**
 * A DER path did not resolve: an element is missing, has another tag or is malformed.
 */
public class DdecException extends Exception {
	public DdecException() {
		super();
	}
}
