/*
 * Moves a 2D point toward a target at constant velocity over a fixed duration, timed by
 * TimeProcess. MoveTo derives the velocity and starts the timer, on_process adds velocity times
 * each tick's delta to the position, and on_stop_process snaps the position onto the target.
 */
package com.jalrorel.game.kingdom.games.mach3game.animations;

import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;
import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;

public class Mover2d extends TimeProcess {

	Vector2f 	m_Velocity = new Vector2f();
	Vector2f 	m_TargetPos = new Vector2f();
	Vector2f 	m_StartPos = new Vector2f();
	Vector2f	m_Position = new Vector2f();

	public Mover2d() {
		unset();
	}

	public void unset() {
		super.unset();
		if (m_Velocity == null)	m_Velocity = new Vector2f();
		m_Velocity.set(0,0);
		if (m_TargetPos == null) m_TargetPos = new Vector2f();
		m_TargetPos.set(0,0);
		if (m_Position == null)	m_Position = new Vector2f();
		m_Position.set(0,0);
	}

	public void on_process(float time_delta) {
		m_Position.x += (float)(m_Velocity.x * time_delta);
		m_Position.y += (float)(m_Velocity.y * time_delta);
		super.on_process(time_delta);
	}

	public void on_stop_process() {
		m_Position.setVector2F(m_TargetPos);
		super.on_stop_process();
	}

	public void SetPosition(float x, float y) {
		m_Position.x = x;
		m_Position.y = y;
	}

	public Vector2f GetPosition() { return m_Position;}

	/**
	 * Velocity is the displacement divided by the duration, e.g. (0,0) to (10,4) over 2 gives
	 * (5,2). m_StartPos is kept so that RapidMover2d can compute positions from it.
	 */
	public void MoveTo( float _x, float _y, float _time_length) {
		m_StartPos.setVector2F(m_Position);
		m_TargetPos.x = _x;
		m_TargetPos.y = _y;
		m_Velocity.x = m_TargetPos.x - m_Position.x;
		m_Velocity.y = m_TargetPos.y - m_Position.y;

		m_Velocity.x /= _time_length;
		m_Velocity.y /= _time_length;

		super.start(_time_length);
	}
}
