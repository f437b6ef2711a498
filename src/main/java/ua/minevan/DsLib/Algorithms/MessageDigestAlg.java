/*
 * Abstract hash: data goes in through update and the result comes out of getDigest; getBlockSize
 * sizes HMAC and KDF buffers.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class MessageDigestAlg {
	public abstract String getOid();

	public abstract byte[] getParams();

	public abstract int getBlockSize();

	public abstract void update(byte[] data);

	public abstract void update(byte[] data, int offset, int size);

	public abstract byte[] getDigest();
}
