/*
 * Static 2D vector helpers that use only indices 0 and 1 of float arrays, plus a shared Random
 * seeded from the clock.
 */
package com.jalrorel.game.kingdom.util;

import java.util.Random;

public class OurMath {

    public static Random rnd = new Random(System.currentTimeMillis());

    public static void invert2D(float[] v) {
        v[0] = -v[0];
        v[1] = -v[1];
    }

    public static void normalize2D(float[] v) {
        normalize2D(v, length2D(v));
    }

    public static float length2D(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    /**
     * A zero length gives NaN components under float division, which is why LoraMover checks the
     * length first.
     */
    public static void normalize2D(float[] v, float length) {
        v[0] /= length;
        v[1] /= length;
    }

    private static float[] temp1F2 = new float[2];

    /**
     * The result is built in a static scratch array, so toFill may be v or u.
     */
    public static void findDirec2D(float[] v, float[] u, float[] toFill) {
        sub2D(v, u, temp1F2);
        normalize2D(temp1F2);
        System.arraycopy(temp1F2, 0, toFill, 0, 2);
    }

    public static void sub2D(float[] v, float[] u, float[] toFill) {
        toFill[0] = v[0] - u[0];
        toFill[1] = v[1] - u[1];
    }

    /**
     * Returns 0 to x-1; nextInt throws if x is not positive.
     */
    public static int random(int x) {
        return rnd.nextInt(x);
    }
    
    public static float random(float x) {
        return rnd.nextFloat() * x;
    }    
}
