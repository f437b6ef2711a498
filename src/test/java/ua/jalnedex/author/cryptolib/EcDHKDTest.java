/*
 * Tests EcDHKD key agreement on curve 6 and the standard curves. Two parties with their own
 * private keys must derive identical keys, both through the send and receive pair and through
 * DeriveKey in each mode, with and without a 64-byte border. Bad inputs must give null. Other
 * tests check the compatible KDF against the standard one, the curve parameters, and point
 * compression round trips.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class EcDHKDTest {

	@Test
	public void partiesOnCurve6DeriveTheSameKeys()
	{
		EcDHKD alice = new EcDHKD(6,false,null);
		EcDHKD bob = new EcDHKD(6,false,null);
		Ecc4145 ecc = alice.GetInternalEcc();
		BigInteger da = ecc.GeneratePrivateKey();
		BigInteger db = ecc.GeneratePrivateKey();
		EcPoint qa = ecc.ScalarMul(da,ecc.basePoint);
		EcPoint qb = ecc.ScalarMul(db,ecc.basePoint);

		// sent[2] is an EcPoint handed to the receiver; sent[0] and sent[1] are the two byte
		// arrays that each side must produce.
		Object[] sent = alice.DeriveKeySend(qb);
		Object[] received = bob.DeriveKeyReceive((EcPoint)sent[2],db);
		assertArrayEquals((byte[])sent[0],(byte[])received[0]);
		assertArrayEquals((byte[])sent[1],(byte[])received[1]);
		assertFalse(java.util.Arrays.equals((byte[])sent[0],(byte[])sent[1]));

		// A 64-byte border with one nonzero byte must change the derived key but still agree
		// between both parties.
		byte[] border = new byte[64];
		border[0] = 1;
		for (boolean isEvgen : new boolean[]{false,true})
		{
			byte[] plain = alice.DeriveKey(qb,da,isEvgen,null);
			assertEquals(32,plain.length);
			assertArrayEquals(plain,bob.DeriveKey(qa,db,isEvgen,null));
			byte[] bordered = alice.DeriveKey(qb,da,isEvgen,border);
			assertArrayEquals(bordered,bob.DeriveKey(qa,db,isEvgen,border));
			assertFalse(java.util.Arrays.equals(plain,bordered));
		}

		// a short border is refused and leaves nothing behind in the hash
		assertNull(alice.DeriveKey(qb,da,false,new byte[63]));
		assertArrayEquals(bob.DeriveKey(qa,db,false,null),alice.DeriveKey(qb,da,false,null));

		// Flipping the low bit of the first y byte gives a point that both DeriveKey and
		// DeriveKeyReceive must refuse.
		EcPoint off = qb.newCopy();
		off.y[0] ^= 1;
		assertNull(alice.DeriveKey(off,da,false,null));
		assertNull(alice.DeriveKeyReceive(off,da));
	}

	@Test
	public void compatibleKdfRefusesLeadingZero()
	{
		EcDHKD dh = new EcDHKD(6,false,null);
		Ecc4145 ecc = dh.GetInternalEcc();
		EcPoint q = ecc.ScalarMul(ecc.GeneratePrivateKey(),ecc.basePoint);
		// m = 257: the first of the 33 bytes of x is 0 or 1, so both cases come soon
		boolean seenZero = false, seenOne = false;
		// Random keys are tried until both a zero and a nonzero leading x byte have been seen, so
		// both branches are exercised.
		while (!seenZero || !seenOne)
		{
			BigInteger d = ecc.GeneratePrivateKey();
			boolean zero = ecc.toByteArray(ecc.ScalarMul(d,q).x)[0] == 0;
			// The compatible KDF returns null exactly when x has a leading zero byte; otherwise it
			// must equal the UA standard KDF.
			byte[] k = dh.DeriveKeyEx(q,d,EcDHKD.KDF_N739_FCOMPATIBLE_STD,null);
			if (zero)
				assertNull(k);
			else
				assertArrayEquals(dh.DeriveKeyEx(q,d,EcDHKD.KDF_N739_UA_STD,null),k);
			seenZero |= zero;
			seenOne |= !zero;
		}
	}

	@Test
	public void standardCurvesHoldAndPointsCompress()
	{
		// Curve ids 0 to 9 must each pass VerifyParams(3), and a random point must come back
		// unchanged after ShrinkPoint then ExpandPoint.
		for (int id=0; id<10; id++)
		{
			EcDHKD dh = new EcDHKD(id,false,null);
			assertTrue("curve "+id,dh.VerifyParams(3));
			Ecc4145 ecc = dh.GetInternalEcc();
			EcPoint p = ecc.ScalarMul(ecc.GeneratePrivateKey(),ecc.basePoint);
			EcPoint back = dh.ExpandPoint(dh.ShrinkPoint(p));
			assertArrayEquals("curve "+id,p.x,back.x);
			assertArrayEquals("curve "+id,p.y,back.y);
		}
	}
}
