/*
 * Holds one match-three level's settings and reads them from a binary resource under the levels
 * path. load reads the fields in a fixed order through DataInputStream, so each int and float is
 * big-endian, each char takes two bytes, and the read order is the file format.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.games.mach3game.utils.probabilities;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.HashMap;

public class Mach3Level {
	public final static int GAME_TYPE_MM		=0;
	public final static int GAME_TYPE_BJ		=1;
	
	public final static int CELL_TYPE_QUAD		=0;
	public final static int CELL_TYPE_RHOMB		=1;
	public final static int CELL_TYPE_HEX		=2;

	public int	mGameType = GAME_TYPE_MM;
	public int	mCellType = CELL_TYPE_QUAD;
	public int	mColorCount = 0;
	public int	mResourceId = 0;
	public int	mEmitterTimeInterval = 0;
	public int	mEmitterProbabilities= 0;
	public float	mActivityBarUpSpeed    = 0.0f;
	public float	mActivityBarDownSpeed  = 0.0f;

	public HashMap<Integer,Integer> mTask = new HashMap<Integer, Integer>();
	public probabilities    mActivityBarProbabilities = new probabilities();
	 
	public String mMapName;

	/**
	 * Returns false on any Throwable, such as a missing resource or a short file; fields read
	 * before the failure keep their new values and the rest keep their old ones.
	 */
	public boolean load( String filename ) {
		filename = GenaConstants.mach3game_levels_relative_path+filename;
		try{
			DataInputStream is = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(filename)));
			mGameType = is.readInt();
			mCellType = is.readInt();

			// The map name is stored as an int length followed by that many chars.
			int mMapNameLength = is.readInt();
			StringBuilder mN = new StringBuilder(mMapNameLength); 
			for( int i=0; i < mMapNameLength; i++)
				mN.append(is.readChar());
			mMapName = mN.toString();
		    
			mColorCount = is.readInt();
			mResourceId = is.readInt();
			// element image names are skipped
			int len = is.readInt();
			for( int i=0; i < len; ++i ){
				// Each skipped name is an int length followed by that many chars, read and
				// discarded.
				int ll = is.readInt();
				for ( int u=0; u < ll; ++u ){
					is.readChar();
				}
			}
			// Java evaluates arguments left to right, so the first int read is the task key and
			// the second its value; each load adds one entry.
			mTask.put( is.readInt(), is.readInt() );

			mEmitterTimeInterval = is.readInt();
			// The stored up speed is divided by 3; for example 0.3 in the file becomes 0.1, which
			// OnGroupFlared multiplies by the group size.
			mActivityBarUpSpeed = is.readFloat()/3.0f;
			mActivityBarDownSpeed = is.readFloat();
			
			// Followed by that many int pairs, each passed to add in file order.
			int probabilitiesLength = is.readInt();
			for ( int i = 0; i<probabilitiesLength; ++i )
				mActivityBarProbabilities.add(is.readInt(), is.readInt());
			
		} catch (Throwable t) { return false; }
		
		return true;
	}
}
