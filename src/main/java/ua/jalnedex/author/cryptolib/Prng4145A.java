/*
 * Adapts SecureRandom to java.util.Random so that key generation in Ecc4145 draws its bits from
 * it.
 */
package ua.jalnedex.author.cryptolib;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The default generator for keys: every bit comes from SecureRandom, setSeed has no effect on it.
 */
public class Prng4145A extends Random {
	private static final long serialVersionUID = 1L;

	private final SecureRandom sr = new SecureRandom();

	@Override
	protected int next(int bits)
	{
		// Keeps the top bits of a fresh 32-bit value, because next must return the requested
		// number of random bits.
		return sr.nextInt() >>> (32-bits);
	}
}
