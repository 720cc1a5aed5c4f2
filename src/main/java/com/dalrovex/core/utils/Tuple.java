package com.dalrovex.core.utils;

/**
 * A pair of values.
 */
public class Tuple<X, Y> {
	public X x;
	public Y y;

	public Tuple(X x, Y y) {
		this.x = x;
		this.y = y;
	}
}
