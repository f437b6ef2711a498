/*
 * Adapts a JCA MessageDigest, found by algorithm name, to MessageDigestAlg. The caller supplies
 * the OID and the block size, because MessageDigest does not report a block size. getDigest uses
 * digest(), which also resets the JCA object for the next message.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestJCA extends MessageDigestAlg {
	private String oid;
	private MessageDigest h;
	private int blockSize;

	MessageDigestJCA(String oid, String algName, int blockSize)
			throws NoSuchAlgorithmException {
		this.oid = oid;
		h = MessageDigest.getInstance(algName);
		this.blockSize = blockSize;
	}

	@Override
	public String getOid() {
		return oid;
	}

	@Override
	public byte[] getParams() {
		// DER NULL parameters: tag 5, length 0.
		return new byte[] { 5, 0 };
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public void update(byte[] data) {
		h.update(data);
	}

	@Override
	public void update(byte[] data, int off, int len) {
		h.update(data, off, len);
	}

	@Override
	public byte[] getDigest() {
		return h.digest();
	}
}
