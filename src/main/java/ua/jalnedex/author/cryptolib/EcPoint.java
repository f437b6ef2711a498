/*
 * Holds a curve point as two fixed 16-word coordinate arrays that Ecc4145 reads and overwrites.
 * update and newCopy copy values, so no array ends up shared between points.
 */
package ua.jalnedex.author.cryptolib;

/**
 * An affine point; x and y are field elements, 16 little-endian 32-bit words each. (0, 0) is the
 * point at infinity.
 */
public class EcPoint {
	public int[] x;
	public int[] y;

	public EcPoint()
	{
		x = new int[16];
		y = new int[16];
	}

	public void update(int[] x, int[] y)
	{
		System.arraycopy(x,0,this.x,0,16);
		System.arraycopy(y,0,this.y,0,16);
	}

	public EcPoint newCopy()
	{
		EcPoint p = new EcPoint();
		p.update(x,y);
		return p;
	}

	public void Cleanup()
	{
		for (int i=0; i<16; i++)
		{
			x[i]=0;
			y[i]=0;
		}
	}
}
