package ua.minevan.DsLib;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import example.SignExample;

/**
 * The README example's RSA key with SHA-256, made from stored key files.
 */
class RsaTestKey extends SignExample.RsaKey {

    RsaTestKey(byte[] pkcs8, byte[] publicKeyInfo) throws GeneralSecurityException {
        super(new KeyPair(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyInfo)),
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8))));
    }
}
