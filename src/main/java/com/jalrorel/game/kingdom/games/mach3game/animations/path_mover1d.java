/*
 * Walks a value through a list of 1D points by chaining legs of an inner mover1d, each taking an
 * equal share of the total duration. It registers as the mover's listener and forwards update,
 * stop and pause to it. When a leg ends it starts the next one, wrapping to the first point when
 * looping.
 */
package com.jalrorel.game.kingdom.games.mach3game.animations;

import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcessListener;

public class path_mover1d extends TimeProcess implements  TimeProcessListener {

	public float[] m_path_points;
	public int m_path_point_count;
	public int m_path_point_index;

	public mover1d m_mover;

	public TimeProcessListener m_listener;

	public path_mover1d() {unset();}

	public void unset() {
		super.unset();
		if (m_mover == null) m_mover = new mover1d();
		m_mover.unset();
		m_path_points = null;
		m_path_point_count = 0;
		m_path_point_index = 0;
		m_listener = null;
	}

	public void on_process_event( int _event_id, TimeProcess _process ) {
		if (_process == m_mover) {
			switch (_event_id) {
			case EVENT_STOP:
				if ( m_mover.is_end() ) {
					m_path_point_index++;
					float __delta = m_mover.get_time_delta();
					// Past the last point, a looping run wraps to index 0. Otherwise the break
					// means no further leg is started.
					if ( m_path_point_index >= m_path_point_count ) {
						if (is_loop()) {
							m_path_point_index = 0;
						} else {
							break;
						}
					}
					m_mover.move_to( m_path_points[m_path_point_index], m_mover.get_time_length());
					// The new leg is offset by the negated time delta of the finished leg.
					m_mover.offset_time_position(-__delta);
				}
				break;
			default:
				break;
			}
		}
	}

	public void update(float time_delta) {
		m_mover.update(time_delta);
		super.update(time_delta);
	}

	public void	on_start_process() {
		m_path_point_index = 0;
		m_mover.set_listener(this);
		// E.g. 3 points over 6 time units gives 2 per leg, and the first leg starts from the
		// current position.
		m_mover.move_to( m_path_points[m_path_point_index], m_time_length/m_path_point_count);
		super.on_start_process();
	}

	public void	on_stop_process() {
		super.on_stop_process();
		m_mover.stop();
	}

	public void on_pause_process() {
		super.on_pause_process();
		m_mover.pause();
	}

	public float get_position() { return m_mover.get_position(); }
	public void set_position(float _position) {m_mover.set_position(_position);}
 
	public void set_path(float[] _pPathPoints, int _uPathPointCount) {
		m_path_points = _pPathPoints;
		m_path_point_count = _uPathPointCount;
	}
 
	public boolean	move( float _time_length ) {
		if ( m_path_points == null || m_path_point_count == 0 ) return false;
		return super.start(_time_length);
	}
}
