/*
 * Adds constant acceleration along the direction of travel while still arriving at the target at
 * the chosen time. Each tick computes the position in closed form from the start point and the
 * elapsed time. MoveTo2 turns a start speed and an acceleration into the duration that MoveTo
 * needs.
 */
package com.jalrorel.game.kingdom.games.mach3game.animations;

import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;

public class RapidMover2d extends Mover2d {

	static float[] temp1 = new float[2];

	Vector2f 	m_Acceleration = new Vector2f();

	public RapidMover2d() {
		unset();
	}

	public void unset() {
		super.unset();
		if (m_Acceleration == null) m_Acceleration = new Vector2f();
		m_Acceleration.set(0,0);
	}

	public void on_process(float time_delta) {
		// Uses X0 + V*t + A*t^2/2 with m_time instead of adding up deltas, then notifies the
		// listener with EVENT_UPDATE.
		m_Position.x = (float)(m_StartPos.x + m_Velocity.x * m_time + m_Acceleration.x * m_time * m_time * 0.5F);
		m_Position.y = (float)(m_StartPos.y + m_Velocity.y * m_time + m_Acceleration.y * m_time * m_time * 0.5F);
		if ( null != m_listener )
			m_listener.on_process_event(EVENT_UPDATE, this);
	}

	public void on_stop_process() {
		m_Position.x = m_TargetPos.x;
		m_Position.y = m_TargetPos.y;
		super.on_stop_process();
	}

	public void MoveTo( float _x, float _y, float _time_length, float _acceleration) {
		m_StartPos.x = m_Position.x;
		m_StartPos.y = m_Position.y;
		m_TargetPos.x = _x;
		m_TargetPos.y = _y;
		float __vecx = m_TargetPos.x - m_Position.x;
		float __vecy = m_TargetPos.y - m_Position.y;

		m_Velocity.x = (float)(__vecx/_time_length);
		m_Velocity.y = (float)(__vecy/_time_length);

		if ( _acceleration != 0 ) {
			temp1[0] = __vecx;
			temp1[1] = __vecy; 
			Vector2f.normalize(temp1);
			__vecx = temp1[0];
			__vecy = temp1[1]; 

			m_Acceleration.x = __vecx * _acceleration;
			m_Acceleration.y = __vecy * _acceleration;
			// Lowering the start velocity by A*T/2 keeps the endpoint exact: 10 units over T=2
			// with a=2 gives V=5-2=3, and 3*2+2*4/2=10.
			m_Velocity.x -= m_Acceleration.x * _time_length * 0.5F;
			m_Velocity.y -= m_Acceleration.y * _time_length * 0.5F;
		} else {
			m_Acceleration.set(0,0);
		}

		super.start(_time_length);
	}

	public void MoveTo2( float _x, float _y, float _velocity, float _acceleration) {
		float __time_length = 0;
		float __vecx = _x;
		float __vecy = _y;
		__vecx -= m_Position.x;
		__vecy -= m_Position.y;
		float __distance = Vector2f.length(__vecx,__vecy);
		//используем ф-му X(t) = X0 + V(t)*t + A(t^2)/2
		if ( _acceleration == 0 ) {
			__time_length = __distance / java.lang.Math.abs(_velocity);
		} else {
			// это и только это решение нужно для X(t)
			// 0 = A(t^2)/2 + V*t + X0 - X(t)
			float __1a = 1/_acceleration;
			float __d = _velocity*_velocity + 2*_acceleration*__distance;
			// A negative discriminant means the deceleration halts the point before it covers the
			// distance, so no move is started.
			if ( __d < 0 ) {
				return;
			}
			if ( __d == 0 ) {
				__time_length = -_velocity * __1a;
			} else
			if ( __d > 0) {
				__d = (float)java.lang.Math.sqrt(__d);
				// Takes (-V+sqrt(D))/A and uses the other root if that is negative. V=1, A=2 and
				// distance 6 give D=25 and t=2, and MoveTo then rederives V=6/2-2=1.
				__time_length = (-_velocity + __d) * __1a;
				if ( __time_length < 0 ) {
					__time_length = (-_velocity - __d) * __1a;
				}
			}
		}
		MoveTo(_x, _y, __time_length, _acceleration);
	}
}
