/*
 * Mutable holder of two public values; Ddec uses it to return a pointer together with a length.
 */
package ua.minevan.DsLib.Utils;

public class Two<A, B> {
	public A first;
	public B second;

	public Two(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
