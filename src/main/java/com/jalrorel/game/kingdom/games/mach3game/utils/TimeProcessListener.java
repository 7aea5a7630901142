/*
 * Receives each EVENT_ code a TimeProcess fires, together with that process.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

public interface TimeProcessListener {
    public void on_process_event(int event, TimeProcess process);
}
