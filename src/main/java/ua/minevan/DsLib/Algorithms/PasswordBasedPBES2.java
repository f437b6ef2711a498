/*
 * Implements PBES2 password-based encryption or MAC. genPbKdf2 derives a key from the password,
 * and the factory uses it to build either a ContentEncryptionAlg or a MessageDigestAlg. One
 * constructor parses DER parameters taken from existing data; the other takes explicit settings
 * for producing new data. Both fill the salt, iteration count and OIDs that getParams encodes
 * again. The trailing digits of the scheme OID decide which primitive is built, and the derived
 * key is cleared once the primitive holds it.
 */
package ua.minevan.DsLib.Algorithms;

import java.io.UnsupportedEncodingException;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PasswordBasedPBES2 extends PasswordBasedAlg {

	private String oid;
	private String prfOid;
	private String encOid;
	private byte[] encParam;
	private byte[] salt;
	private int iterations;
	private ContentEncryptionAlg encryptor;
	private MessageDigestAlg digester;

	/**
	 * Derives key material block by block, keyed by the UTF-8 password bytes. Each block starts as
	 * HMAC(salt || 4-byte big-endian counter), is chained iterations times, and XORs all outputs
	 * together. Whole blocks are appended until there are at least dklen bytes. For example, a
	 * 32-byte HMAC with dklen 32 gives one block, while a 20-byte HMAC gives two blocks and 40
	 * bytes.
	 */
	protected byte[] genPbKdf2(String passwd, CryptoAlgorithmFactory caf, int dklen) {

		byte[] pB = new byte[0];
		try {
			pB = passwd.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		}

		MessageDigestAlg mda = caf.getHmacAlg(prfOid, null, pB);

		byte[] DK = null;
		byte[] S = new byte[4];
		do {
			S[3]++;
			mda.update(salt);
			mda.update(S);
			byte[] T = mda.getDigest();
			byte[] U = T;
			// With iterations of 1 or less this loop is skipped, and the block is the first HMAC
			// alone.
			for (int i = 1; i < iterations; i++) {
				mda.update(U);
				U = mda.getDigest();
				for (int j = 0; j < U.length; j++)
					T[j] ^= U[j];
			}
			if (DK == null) {
				DK = T;
			} else {
				DK = ArrayUtil.resizeOf(DK, DK.length + T.length);
				System.arraycopy(T, 0, DK, DK.length - T.length, T.length);
			}
		} while (DK.length < dklen);
		// The password bytes are wiped once the key material exists.
		ArrayUtil.clear(pB);
		return DK;
	}

	// конструктор выполнения операий
	public PasswordBasedPBES2(String p, String oid, byte[] pars, CryptoAlgorithmFactory caf) throws DsException {
		super();
		this.oid = oid;
		// The Ddec path strings locate elements inside the DER parameters; a key-derivation OID
		// other than pbkdf2 makes construction fail.
		final String pbkdf2Oid = Ddec.TryGetElementOid(pars, "SSD");
		if ((pbkdf2Oid == null) || !pbkdf2Oid.equals("1.2.840.113549.1.5.12")) {
			throw new DsAlgorithmException("unknown PbeKdf");
		}

		// A missing PRF OID falls back to a fixed default, but a missing iteration count is
		// reported as corrupted data.
		prfOid = Ddec.TryGetElementOid(pars, "SSd SqioiSD");
		if (prfOid == null)
			prfOid = "1.3.6.1.5.5.8.1.2";
		salt = Ddec.TryGetElementBuf(pars, "SSd SQ");
		try {
			iterations = Ddec.DerGetElementInt(pars, "SSd SqI");
		} catch (DdecException dex) {
			throw new DsDataCorruptedException("kdf2");
		}

		encOid = Ddec.TryGetElementOid(pars, "SsSD");
		encParam = Ddec.TryGetElementBuf(pars, "SsSdx");

		// This path always derives a 32-byte key.
		final byte[] encKey = genPbKdf2(p, caf, 32);

		// Scheme OIDs ending in 14 yield a MAC; any other OID yields an encryptor.
		if (oid.endsWith("14")) {
			digester = caf.getMacingAlg(encOid, encParam, encKey);
		} else {
			encryptor = caf.getEncryptionAlg(encOid, encParam, encKey);
		}
		ArrayUtil.clear(encKey);
	}

	// конструктор создания операий
	public PasswordBasedPBES2(String passwd, String oid, byte[] salt, int iterations, String prfOid, String encOid, CryptolibAlgFactory caf) {
		super();
		this.oid = oid;
		this.salt = salt;
		this.iterations = iterations;
		this.prfOid = prfOid;
		this.encOid = encOid;

		// The factory is called first without parameters or key to get default parameters, then
		// again with those parameters and the derived key. If the first call returns null, or the
		// OID ends in neither 13 nor 14, both primitives stay null.
		if (oid.endsWith("13")) {
			encryptor = caf.getEncryptionAlg(this.encOid, null, null);
			if (encryptor != null) {
				encParam = encryptor.getParams();
				byte[] encKey = genPbKdf2(passwd, caf, encryptor.getKeySize());
				encryptor = caf.getEncryptionAlg(this.encOid, encParam, encKey);
				ArrayUtil.clear(encKey);
			}
		}
		if (oid.endsWith("14")) {
			digester = caf.getMacingAlg(this.encOid, null, null);
			if (digester != null) {
				encParam = digester.getParams();
				byte[] ek = genPbKdf2(passwd, caf, 32);
				digester = caf.getMacingAlg(this.encOid, encParam, ek);
				ArrayUtil.clear(ek);
			}
		}
	}

	@Override
	public String getOid() {
		return oid;
	}

	@Override
	public byte[] getParams() {
		// Encodes SEQUENCE { SEQUENCE { pbkdf2 OID, SEQUENCE { salt, iterations, SEQUENCE { PRF
		// OID, NULL } } }, SEQUENCE { enc OID, enc params } }, the same layout the parsing
		// constructor reads.
		DerEncoder de = new DerEncoder();
		de.SeqBegin();
		de.SeqBegin();
		de.addOid("1.2.840.113549.1.5.12"); // pbkdf2
		de.SeqBegin();
		de.addOctets(salt);
		de.addInteger(iterations);
		de.SeqBegin();
		de.addOid(prfOid);
		de.addNull();
		de.SeqEnd();
		de.SeqEnd();
		de.SeqEnd();
		de.SeqBegin();
		de.addOid(encOid);
		de.addDerParams(encParam);
		de.SeqEnd();
		de.SeqEnd();
		return de.getEncoded();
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
		return prfOid;
	}

	@Override
	public String getPbe2EncOid() {
		return encOid;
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
