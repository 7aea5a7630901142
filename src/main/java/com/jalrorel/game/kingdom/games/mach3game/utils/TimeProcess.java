/*
 * Runs a timed process driven by update calls. Run, pause, loop and end are tracked as bits in
 * bit_flags, and each transition is reported to an optional TimeProcessListener. start sets the
 * length and fires START then BEGIN. Each update while running and not paused adds the step and
 * fires UPDATE. On reaching the length it fires END, then either wraps and fires BEGIN when
 * looping, or stops and fires STOP. pause, continuee and stop fire PAUSE, CONTINUE and STOP only
 * from the states where they apply.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

public class TimeProcess {

    public static final int ST_RUN = 0;
    public static final int ST_PAUSE = 1;
    public static final int ST_LOOP = 2;
    public static final int ST_END = 3;
    public static final int ST_PROCESS_LAST = 4;

    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;
    public static final int EVENT_BEGIN = 2;
    public static final int EVENT_END = 3;
    public static final int EVENT_UPDATE = 4;
    public static final int EVENT_PAUSE = 5;
    public static final int EVENT_CONTINUE = 6;
    public static final int EVENT_LAST = 7;

    /**
     * Bit indices are the ST_ constants. ST_END stays set after a non-looping finish until the
     * next begin.
     */
    public bit_flags m_states;
    public float m_time_length;
    public float m_time;
    public TimeProcessListener m_listener;

    public TimeProcess() {
        m_states = new bit_flags();
        unset();
    }

    public void update(float _time) {
        // Steps are ignored unless the process is running and not paused, so time spent paused is
        // never added.
        if (m_states.get(ST_RUN) && !m_states.get(ST_PAUSE)) {
            m_time += _time;
            on_process(_time);

            if (m_time >= m_time_length) {
                on_end_process();

                if (m_states.get(ST_LOOP)) {
                    // Subtracting the length keeps the overshoot: with length 1.0, time 0.9 and
                    // step 0.3, time becomes 1.2, then 0.2 after the wrap. A step longer than two
                    // lengths wraps only once, leaving time still at or past the length, so the
                    // next update ends the cycle again.
                    m_time -= m_time_length;
                    on_begin_process();
                } else {
                    stop();
                }
            }
        }
    }

    /**
     * The step argument is not passed on; a listener reads get_time or get_time_ratio from the
     * process instead.
     */
    public void on_process(float _time) {
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_UPDATE, this);
        }
    }

    /**
     * Also drops the listener, so a reused process reports nothing until set_listener is called
     * again.
     */
    public void unset() {
        m_states.clear();
        m_time_length = 0;
        m_time = 0;
        m_listener = null;
    }

    public void on_start_process() {
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_START, this);
        }
    }

    public void on_stop_process() {
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_STOP, this);
        }
    }

    public void on_begin_process() {
        m_states.unset(ST_END);
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_BEGIN, this);
        }
    }

    public void on_end_process() {
        m_states.set(ST_END);
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_END, this);
        }
    }

    public void on_pause_process() {
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_PAUSE, this);
        }
    }

    public void on_continue_prcess() {
        if (m_listener != null) {
            m_listener.on_process_event(EVENT_CONTINUE, this);
        }
    }

    /**
     * A positive length replaces the stored one, while zero or less reuses the previous length. If
     * no positive length is stored, it returns false and changes no state. Restarting a running
     * process resets time to 0 and fires START and BEGIN again.
     */
    public boolean start(float _time_length) {
        boolean res = false;
        if (_time_length > 0) {
            m_time_length = _time_length;
        }

        if (m_time_length <= 0) {
            res = false;
        } else {
            m_states.set(ST_RUN);
            m_states.unset(ST_PAUSE);
            m_time = 0;
            on_start_process();
            on_begin_process();
            res = true;
        }

        return res;
    }

    public boolean start() {
        return start(0);
    }

    /**
     * Starting past 0 skips the BEGIN event, so the listener sees only START.
     */
    public boolean start(float _time_length, float _start_time) {
        boolean res = false;

        if (_time_length > 0) {
            m_time_length = _time_length;
        }

        if (m_time_length <= 0) {
            res = false;
        } else {
            m_states.set(ST_RUN);
            m_states.unset(ST_PAUSE);
            m_time = _start_time;
            on_start_process();
            if (_start_time <= 0) {
                on_begin_process();
            }
            res = true;
        }

        return res;
    }

    /**
     * A second pause while already paused fires PAUSE again, since only ST_RUN is checked.
     */
    public void pause() {
        if (m_states.get(ST_RUN)) {
            m_states.set(ST_PAUSE);
            on_pause_process();
        }
    }

    public void continuee() {
        if (m_states.get(ST_RUN) && m_states.get(ST_PAUSE)) {
            m_states.unset(ST_PAUSE);
            on_continue_prcess();
        }
    }

    /**
     * Stopping while paused first resumes, so the listener sees CONTINUE before STOP.
     */
    public void stop() {
        if (m_states.get(ST_RUN)) {
            if (m_states.get(ST_PAUSE)) {
                continuee();
            }
            m_states.unset(ST_RUN);
            on_stop_process();
        }
    }

    public void set_loop(boolean _val) {
        m_states.set(ST_LOOP, _val);
    }

    public boolean is_loop() {
        return (m_states.get(ST_LOOP));
    }

    public boolean is_run() {
        return (m_states.get(ST_RUN));
    }

    public boolean is_pause() {
        return (m_states.get(ST_PAUSE));
    }

    public boolean is_end() {
        return (m_states.get(ST_END));
    }

    /**
     * Neither this nor offset_time_position fires events; a newly reached end is detected on the
     * next update.
     */
    public void add_time_length(float _time_length) {
        m_time_length += _time_length;
    }

    public void offset_time_position(float _dt) {
        m_time += _dt;
    }

    public void set_listener(TimeProcessListener _listener) {
        m_listener = _listener;
    }

    public float get_time() {
        return m_time;
    }

    public float get_time_length() {
        return m_time_length;
    }

    /**
     * With a length of 0, the float division yields NaN or infinity instead of throwing.
     */
    public float get_time_ratio() {
        return m_time / m_time_length;
    }


    public float get_time_delta() {
        return m_time_length - m_time;
    }

    public void set_time_length(float _val) {
        m_time_length = _val;
    }

}
