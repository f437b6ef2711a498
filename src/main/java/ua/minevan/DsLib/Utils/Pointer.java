/*
 * Wraps a byte array with a mutable position, for reading DER in place. Next and Next(n) move this
 * same object, while Copy and CompareTo read from the current position without moving it.
 */
package ua.minevan.DsLib.Utils;

/**
 * A position inside a byte array. Next moves this same pointer.
 */
public class Pointer {
	/**
	 * Package-private, so Ddec reads array and pos directly and can build pointers at any offset.
	 */
	byte[] array;
	int pos;

	public Pointer(byte[] array) {
		this.array = array;
	}

	Pointer(byte[] array, int pos) {
		this.array = array;
		this.pos = pos;
	}

	/** The byte at the position, 0..255. */
	public int Get() {
		// Masked so that a byte such as 0xFF reads as 255 rather than -1.
		return array[pos] & 0xFF;
	}

	public Pointer Next() {
		pos++;
		return this;
	}

	public Pointer Next(int n) {
		pos += n;
		return this;
	}

	public byte[] Copy(int n) {
		byte[] r = new byte[n];
		System.arraycopy(array, pos, r, 0, n);
		return r;
	}

	/** Whether the b.length bytes at the position equal b. */
	public boolean CompareTo(byte[] b) {
		// A short tail returns false, never an out-of-range read.
		if (array == null || b == null || array.length - pos < b.length)
			return false;
		for (int i = 0; i < b.length; i++)
			if (array[pos + i] != b[i])
				return false;
		return true;
	}
}
