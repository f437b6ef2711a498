/*
 * Abstract password-based scheme: exposes the OID, encoded parameters, salt, iterations, PBES2
 * OIDs, and the encryptor or digester built from the password.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class PasswordBasedAlg {
	public abstract String getOid();

	public abstract byte[] getParams();

	public abstract byte[] getSalt();

	public abstract int getIterations();

	public abstract String getKdf2PrfOid();

	public abstract String getPbe2EncOid();

	public abstract ContentEncryptionAlg getEncryptor();

	public abstract MessageDigestAlg getDigester();

}
