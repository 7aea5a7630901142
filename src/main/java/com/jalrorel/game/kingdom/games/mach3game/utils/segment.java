package com.jalrorel.game.kingdom.games.mach3game.utils;

/**
 * A span from begin (included) to end (excluded), tagged with an id, held in one array indexed by
 * the constants below.
 */
public class segment
{
	private static final int begin = 0;
	private static final int end = 1;
	private static final int id = 2;
	private static final int count = 3;
	int segmentArray[] = new int[count];

	public segment()
	{
	}

	public int getId()
	{
		return segmentArray[id];
	}

	public segment( int _begin, int _end, int _id )
	{
		set( _begin, _end, _id );
	}

	private void set( int _begin, int _end, int _id )
	{
		segmentArray[begin] = _begin;
		segmentArray[end] = _end;
		segmentArray[id] = _id;
	}

	private int length()
	{
		return segmentArray[end] - segmentArray[begin];
	}

	private boolean is_point()
	{
		return length() == 0;
	}

	/**
	 * A span of zero length matches nothing, so a zero weight is never drawn.
	 */
	public boolean is_include( int _pt )
	{
		if( !is_point() )
		{
			return segmentArray[begin] <= _pt && _pt < segmentArray[end];
		}
		else
		{
			return false;
		}
	}
};
