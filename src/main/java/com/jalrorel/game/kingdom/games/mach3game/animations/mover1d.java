/*
 * Moves one float value in a straight line from its current value to a target over a duration.
 */
package com.jalrorel.game.kingdom.games.mach3game.animations;

import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;

public class mover1d extends TimeProcess {

	float m_position;
	float m_begin_pos;
	float m_end_pos;
	float m_velocity;

	mover1d() { unset(); }

	public void unset() {
		m_position = 0; m_begin_pos = 0; m_end_pos = 0; m_velocity = 0;
	}

	public void on_process(float time_delta) {

		super.on_process(time_delta);
		// Computed from the start value rather than added up per tick: 3 to 9 over 2 gives
		// velocity 3 and position 6 at time 1. on_end_process sets the exact end value.
		m_position = m_begin_pos + (float)(m_velocity * get_time());
	}

	public void on_end_process() {
		m_position = m_end_pos;
		super.on_end_process();
	}

	void set_position( float _position ) { m_position = _position; }
	float get_position() { return m_position; }
	float get_velocity() { return m_velocity; }

	float get_begin_position() {return m_begin_pos;}
	float get_end_position() {return m_end_pos;}

	void	move_to( float _position, float _time_length ) {
		m_begin_pos = m_position;
		m_end_pos = _position;

		m_velocity = m_end_pos - m_begin_pos;
		m_velocity /= _time_length;

		super.start(_time_length);
	}
}
