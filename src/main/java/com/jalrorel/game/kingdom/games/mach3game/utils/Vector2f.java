package com.jalrorel.game.kingdom.games.mach3game.utils;

/**
 * A 2D vector or point.
 */
public class Vector2f {
	public float x;
	public float y;

	public Vector2f() {
	}

	public Vector2f(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setVector2F(Vector2f v) {
		x = v.x;
		y = v.y;
	}

	public static float length(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Scales the first two elements of vec to length 1; a zero vector stays zero. */
	public static void normalize(float[] vec) {
		// Only elements 0 and 1 are read or changed. (3, 4) has length 5 and becomes (0.6, 0.8).
		float len = length(vec[0], vec[1]);
		if (len != 0) {
			vec[0] /= len;
			vec[1] /= len;
		}
	}
}
