/*
 * Maps elapsed time onto a frame index, with a fixed number of frames spread evenly across the
 * duration.
 */
package com.jalrorel.game.kingdom.games.mach3game.animations;

import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;

public class frame_animation extends TimeProcess {
	int m_frame;
	int m_frame_count;
	float m_frame_speed;

	public void on_process(float time_delta) {
		m_frame = (int)(m_frame_speed * m_time);
	}

	public void on_start_process() {
		// E.g. 10 frames over 2 time units gives a speed of 5, so m_time 1.3 yields frame 6.
		m_frame_speed = m_frame_count / m_time_length;
		m_frame = 0;
		super.on_start_process();
	}

	public void on_end_process() {
		// Pins the last frame, because speed times the full duration equals m_frame_count, one
		// past the final index.
		m_frame = m_frame_count-1;
		super.on_end_process();
	}

	public boolean start( int _frame_count, float _time_length, boolean is_loop) {
		if ( _frame_count > 0 ){
			m_frame_count = _frame_count;
		}
		if (m_frame_count <= 0) return false;
		// state bit 2: loop
		m_states.set(2, is_loop);
		return super.start(_time_length);
	}

	public int get_frame() { return m_frame; }
	public void set_frame(int _frame) {m_frame = _frame;}

	public int get_frame_count() {return m_frame_count;}
	public void set_frame_count( int _frame_count) {	m_frame_count = _frame_count;}
}
