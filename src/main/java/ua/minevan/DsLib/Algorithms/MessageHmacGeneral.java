/*
 * Data sent through update lazily starts the inner pass, which hashes the key XORed with 0x36.
 * getDigest closes the inner hash and then hashes the key XORed with 0x5C followed by the inner
 * digest. It relies on the wrapped digest starting afresh after each getDigest, and clears
 * initialized so the next update begins a new message.
 */
package ua.minevan.DsLib.Algorithms;

/**
 * HMAC built on top of an arbitrary MessageDigestAlg.
 */
public class MessageHmacGeneral extends MessageDigestAlg {
	private MessageDigestAlg digestAlg;
	private byte[] key;
	private boolean initialized;

	public MessageHmacGeneral(MessageDigestAlg digestAlg, byte[] key) {
		this.digestAlg = digestAlg;
		initialized = false;

		// Keys longer than the block size are replaced by their digest. This runs on the wrapped
		// digest, so it must happen before any message data reaches it.
		if (key.length > digestAlg.getBlockSize()) {
			digestAlg.update(key);
			this.key = digestAlg.getDigest();
		} else {
			this.key = key.clone();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (key != null) {
			for (int i = 0; i < key.length; i++)
				key[i] = 0;
		}
		super.finalize();
	}

	private void startHmac(int mask) {
		int bs = digestAlg.getBlockSize();
		byte[] kk = new byte[bs];
		// Shorter keys are zero-padded to the block size. key.length must not exceed bs, or
		// arraycopy throws.
		System.arraycopy(key, 0, kk, 0, key.length);
		for (int i = 0; i < bs; i++)
			kk[i] ^= mask;
		digestAlg.update(kk);
	}

	@Override
	public String getOid() {
		return digestAlg.getOid();
	}

	@Override
	public byte[] getParams() {
		return digestAlg.getParams();
	}

	@Override
	public int getBlockSize() {
		return digestAlg.getBlockSize();
	}

	@Override
	public void update(byte[] data) {
		if (!initialized) {
			startHmac(0x36);
			initialized = true;
		}
		digestAlg.update(data);
		
	}

	@Override
	public void update(byte[] data, int off, int len) {
		if (!initialized) {
			startHmac(0x36);
			initialized = true;
		}
		digestAlg.update(data, off, len);
	}

	@Override
	public byte[] getDigest() {
		// An empty message had no update to start the inner pass.
		if (!initialized)
			startHmac(0x36);
		// Cleared before finishing, so the next update starts a new inner pass.
		initialized = false;
		byte[] dg = digestAlg.getDigest();

		startHmac(0x5C);

		digestAlg.update(dg);
		return digestAlg.getDigest();
	}

}
