/*
 * Hashes with cryptolib's Gost34311, configured by an S-box taken from DER parameters or a
 * built-in default. The constructor decodes the S-box and keeps encoded parameters only when it
 * differs from the default, so getParams returns null for the default. It then reshapes the S-box
 * with convertSBoxToU2L and hands the table to Gost34311. update calls stream data into Hash, and
 * getDigest returns HashEnd's result.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * Non-thread-safe! (by cryptolib)
 */

public class MessageDigestGost34311 extends MessageDigestAlg {
	private byte[] pParams;
	private Gost34311 gost;

	// Rearranges the packed 64-byte S-box into the table layout used by Gost34311
	static byte[] convertSBoxToU2L(byte[] sbox) {
		byte[] buf = new byte[32 * 2];
		for (int i = 0; i < 32 * 2; i++) {
			// The loop also advances i at the end of its body, so each pass fills two output
			// bytes. Traced: i=0 gives idx 0, i=14 gives idx 7, i=16 gives idx 16, so each 32-byte
			// group reads sbox[idx] with its partner eight bytes later.
			int idx = ((i >> 1) & 0x07) + (i & 0xF0);

			// The first byte joins the high nibbles of the partner and the base byte. The second
			// byte joins their low nibbles in the same order.
			buf[i] = (byte) ((sbox[idx + 8] & 0xF0) | ((sbox[idx] >> 4) & 0x0F));
			i++;
			buf[i] = (byte) ((sbox[idx + 8] << 4) | (sbox[idx] & 0x0F));
		}
		return buf;
	}
	
	static final byte[] gostDefaultSBox = {
		(byte)0xA9, (byte)0xD6, (byte)0xEB, (byte)0x45, (byte)0xF1, (byte)0x3C, 0x70, (byte)0x82,
		(byte)0x80, (byte)0xC4, (byte)0x96, (byte)0x7B, 0x23, 0x1F, 0x5E, (byte)0xAD,

		(byte)0xF6, 0x58, (byte)0xEB, (byte)0xA4, (byte)0xC0, 0x37, 0x29, 0x1D,
		0x38, (byte)0xD9, 0x6B, (byte)0xF0, 0x25, (byte)0xCA, 0x4E, 0x17,

		(byte)0xF8, (byte)0xE9, 0x72, 0x0D, (byte)0xC6, 0x15, (byte)0xB4, 0x3A,
		0x28, (byte)0x97, 0x5F, 0x0B, (byte)0xC1, (byte)0xDE, (byte)0xA3, 0x64,

		0x38, (byte)0xB5, 0x64, (byte)0xEA, 0x2C, 0x17, (byte)0x9F, (byte)0xD0,
		0x12, 0x3E, 0x6D, (byte)0xB8, (byte)0xFA, (byte)0xC5, 0x79, 0x04    
	};
	
	MessageDigestGost34311(byte[] params) {
		byte[] sb = new byte[64];

		// Null params, or params starting with DER NULL (tag 5), select the default S-box.
		// Otherwise the params must be an OCTET STRING (tag 4).
		if ((params != null) && (params[0] != 5)) {	// ASN.1!
			if (params[0] != 4)
				throw new IllegalArgumentException();
			switch(params[1] & 0xFF) {
			// Short-form length 64: the 64 S-box bytes are copied as they stand.
			case 0x40:
				System.arraycopy(params, 2, sb, 0, 64);
				break;
			// Long form with one length byte: 128 bytes follow, each holding one nibble. Each pair
			// packs into one S-box byte, for example 0x0A and 0x09 give 0xA9.
			case 0x81:
				for(int i = 0; i < 64; i++) {
					sb[i] = (byte) ((params[3 + i * 2]) * 16 + params[3 + i * 2 + 1]);
				}
				break;
			default:
				throw new IllegalArgumentException();
			}
			// Whichever input form was used, a non-default S-box is re-encoded as a 64-byte
			// short-form OCTET STRING.
			if (Arrays.equals(sb, gostDefaultSBox))
				pParams = null;
			else {
				pParams = new byte[1 + 1 + sb.length];
				pParams[0] = 4;
				pParams[1] = (byte) (sb.length & 0xFF);
				System.arraycopy(sb, 0, pParams, 2, sb.length);
			}
		} else {
			System.arraycopy(gostDefaultSBox, 0, sb, 0, 64);
			pParams = null;
		}
		byte[] gostTable16x16_U2L = convertSBoxToU2L(sb);
		gost = new Gost34311(gostTable16x16_U2L, null);
	}

	@Override
	public String getOid() {
		return "1.2.804.2.1.1.1.1.2.1";
	}

	@Override
	public byte[] getParams() {
		return pParams;
	}

	public int getBlockSize() { return 32; }

	public void update(byte[] data, int off, int len) {
		gost.Hash(data, off, len);
	}

	@Override
	public void update(byte[] data) {
		gost.Hash(data, 0, data.length);
	}

	@Override
	public byte[] getDigest() {
		return gost.HashEnd();
	}

}
