/*
 * Random helpers over one shared, time-seeded Random.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import java.util.Random;

public class GameMath {
	
	public static Random rnd = new Random( System.currentTimeMillis()  );
	
	/**
	 * Returns 0 to x-1; Random.nextInt throws IllegalArgumentException when x is not positive.
	 */
	public static int random( int x  ) {
		return rnd.nextInt( x );
	}

	public static float random( float x  ) {
		return rnd.nextFloat() * x;	
	}
}
