/*
 * Abstract signature check: data is fed through update, then verify tests a signature against it.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class MessageVerifierAlg {
	public abstract void update(byte[] data);

	public abstract void update(byte[] data, int offset, int len);

	public abstract boolean verify(byte[] signature);
}
