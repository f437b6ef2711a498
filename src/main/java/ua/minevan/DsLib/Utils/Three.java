/*
 * Mutable holder of three public values of independent types, set together by the constructor.
 */
package ua.minevan.DsLib.Utils;

public class Three<A, B, C> {
	public A first;
	public B second;
	public C third;

	public Three(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
