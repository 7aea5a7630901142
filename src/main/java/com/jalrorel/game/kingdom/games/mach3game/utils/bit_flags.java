/*
 * Stores up to 32 boolean flags in one int, addressed by bit index.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

public class bit_flags {
    public int m_data;

    public bit_flags() {
        this.clear();
    }

    public void clear() {
        m_data = 0;
    }

    public void set(int _bit, boolean _val) {
        if (_val) {
            // Java masks int shift counts to their low five bits, so bit 32 aliases bit 0. Setting
            // bit 2 on 0 gives 4, and unsetting it gives 0 again.
            m_data |= (1 << _bit);
        } else {
            m_data &= ~(1 << _bit);
        }
    }

    public void set(int _bit) {
        set(_bit, true);
    }

    public boolean get(int _bit) {
        return ((m_data & (1 << _bit)) != 0);
    }

    public void unset(int _bit) {
        set(_bit, false);
    }
}
