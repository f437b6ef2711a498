/*
 * Derives key material from a password with genPbKdf1 and builds either an HMAC digester or a
 * content encryptor. If the OID equals the digest's OID, ID 3 output keys an HMAC. Otherwise ID 1
 * gives the key and ID 2 the IV, which is packed as an 8-byte OCTET STRING parameter for the
 * cipher. getParams encodes salt and iterations; both PBES2 OID getters return null.
 */
package ua.minevan.DsLib.Algorithms;

import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PasswordBasedPBES1 extends PasswordBasedAlg {
	private String oid;
	private byte[] salt;
	private int iterations;
	private ContentEncryptionAlg encryptor;
	private MessageDigestAlg digester;

	byte[] genPbKdf1(String password, MessageDigestAlg gd, int id,
			byte[] salt, int iterations, CryptoAlgorithmFactory caf) {
		int blockLen = gd.getBlockSize();
		// D is one block filled with the id byte, which tags the purpose: 1 key, 2 IV, 3 MAC key.
		byte[] D = new byte[blockLen];
		byte[] pwd = ArrayUtil.AsBigEndianUnicode(password);
		for (int i = 0; i < D.length; i++) {
			D[i] = (byte) id;
		}
		byte[] IjXkBuffer = new byte[2 * blockLen];
		// The first half repeats the salt to fill a block, for example an 8-byte salt four times
		// in 32 bytes. An empty salt throws ArithmeticException from % 0.
		for (int i = 0; i < IjXkBuffer.length / 2; i++) {
			IjXkBuffer[i] = salt[i % salt.length];
		}
		for (int i = 0; i < IjXkBuffer.length / 2; i++) {
			// The second half repeats the password bytes followed by two zero bytes. With 4
			// password bytes the pattern is p0 p1 p2 p3 0 0. An empty password leaves the half all
			// zero.
			int k = i % (pwd.length + 2);
			if (k < pwd.length)
				IjXkBuffer[i + IjXkBuffer.length / 2] = pwd[k];
		}
		byte[] output = null;
		do {
			gd.update(D);
			gd.update(IjXkBuffer);
			// A is the hash of D and the buffer, rehashed until iterations hashes have run in
			// total. An iteration count of 1 or less gives a single hash.
			byte[] A = gd.getDigest();
			for (int i = 1; i < iterations; i++) {
				gd.update(A);
				A = gd.getDigest();
			}
			if (output == null) {
				output = A;
			} else {
				output = ArrayUtil.resizeOf(output, output.length + A.length);
				System.arraycopy(A, 0, output, output.length - A.length, A.length);
			}

			int B;
			int tmp;
			// Each half of the buffer, read as a big-endian number, gets A (repeated to fill it)
			// plus 1 added. Carry out of the top byte is dropped.
			for (B = 1, tmp = IjXkBuffer.length / 2 - 1; tmp >= 0; tmp--) {
				B = B + (IjXkBuffer[tmp] & 0xFF) + (A[tmp % A.length] & 0xFF);
				IjXkBuffer[tmp] = (byte) B;
				B >>>= 8;
			}
			for (B = 1, tmp = IjXkBuffer.length / 2 + IjXkBuffer.length / 2 - 1; tmp >= IjXkBuffer.length / 2; tmp--) {
				B = B + (IjXkBuffer[tmp] & 0xFF) + (A[(tmp - IjXkBuffer.length / 2) % A.length] & 0xFF);
				IjXkBuffer[tmp] = (byte) B;
				B >>>= 8;
			}
		} while (id == 1 && output.length < 256 / 8);
		// Clears the encoded password copy before returning.
		ArrayUtil.clear(pwd);
		return output;
	}

	public PasswordBasedPBES1(String password, String oid, MessageDigestAlg gd,
			byte[] salt, int iterations, CryptoAlgorithmFactory caf) {
		this.oid = oid;
		this.salt = salt;
		this.iterations = iterations;

		if (oid.equals(gd.getOid())) {
			digester = caf.getHmacAlg(oid, null,
					genPbKdf1(password, gd, 3, salt, iterations, caf));
			encryptor = null;
		} else {
			byte[] key = genPbKdf1(password, gd, 1, salt, iterations, caf);
			byte[] iv = genPbKdf1(password, gd, 2, salt, iterations, caf);
			byte[] params = new byte[1 + 1 + 8];
			// The IV is the first 8 bytes of the ID 2 output, so the digest must be at least 8
			// bytes long.
			System.arraycopy(iv, 0, params, 2, 8);
			params[0] = 4;			// octetstring
			params[1] = 8;
			encryptor = caf.getEncryptionAlg(oid, params, key);
			digester = null;
		}
	}

	@Override
	public String getOid() {
		return oid;
	}

	@Override
	public byte[] getParams() {
		// Encodes SEQUENCE { OCTET STRING salt, INTEGER iterations } anew on each call.
		DerEncoder derEncoder = new DerEncoder();
		derEncoder.SeqBegin();
		derEncoder.addOctets(salt);
		derEncoder.addInteger(iterations);
		derEncoder.SeqEnd();
		return derEncoder.getEncoded();
	}

	@Override
	public byte[] getSalt() {
		return salt;
	}

	@Override
	public int getIterations() {
		return iterations;
	}

	@Override
	public String getKdf2PrfOid() {
		return null;
	}

	@Override
	public String getPbe2EncOid() {
		return null;
	}

	@Override
	public ContentEncryptionAlg getEncryptor() {
		return encryptor;
	}

	@Override
	public MessageDigestAlg getDigester() {
		return digester;
	}

}
