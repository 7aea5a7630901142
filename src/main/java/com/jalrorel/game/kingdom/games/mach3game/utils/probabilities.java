/*
 * Picks ids at random by weight. add appends a span of width _range right after the previous one.
 * generate draws OurMath.random over the running total and returns the id of the span holding the
 * draw, or 0 when no span holds it.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.util.OurMath;

import java.util.ArrayList;

public class probabilities
{
	private ArrayList<segment> m_segments = new ArrayList<com.jalrorel.game.kingdom.games.mach3game.utils.segment>();
	
	private int m_last_index = 0;
	public boolean add( int _id, int _range )
	{
		// Example: add(7,3) then add(9,1) gives [0,3) for id 7 and [3,4) for id 9, with a total of
		// 4.
		int _begin = m_last_index;
		int _end = _begin + _range;
		segment _segment = new segment( _begin, _end, _id );

		m_segments.add( _segment );
		m_last_index = _end;
		
		return true;
	}
	void clear()
	{
		m_last_index = 0;
		m_segments.clear();
	}
	int count()
	{
		return m_segments.size();
	}
	public boolean is_empty()
	{
		return m_segments.isEmpty();
	}
	public int generate()
	{
		int _val = OurMath.random( m_last_index );

		for( segment seg : m_segments )
		{
			// Spans include their begin and exclude their end, so each value falls in exactly one span.
			if( seg.is_include( _val ) )
			{
				return seg.getId();
			}
		}
		
		return 0;
	}
};
