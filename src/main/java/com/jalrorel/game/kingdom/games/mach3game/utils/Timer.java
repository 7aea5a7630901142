/*
 * Measures elapsed milliseconds with static state. start sets the reference time. getGameTime
 * returns the time since the last call or start, then moves the reference forward, so it yields a
 * per-call delta rather than a running total.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

public class Timer {

    public static long startTime;

    public static void start() {
        startTime = System.currentTimeMillis();
    }

    public static int getGameTime() {
        final long time = System.currentTimeMillis();
        final long res = (time - startTime);
        startTime = time;
        return (int) res;
    }
}
