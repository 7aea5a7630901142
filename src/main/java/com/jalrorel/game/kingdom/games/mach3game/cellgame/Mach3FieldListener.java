/*
 * Callback contract through which the field reports events to its owner: a generic event with an
 * int parameter, element events, plate events on a cell, and spell events. Constants form separate
 * numbered groups whose values repeat across groups (EVENT_PLATE_FLARED, EVENT_STABLE,
 * EVENT_ELEMENT_APPEAR and EVENT_SPELL are all 0), so a code only has meaning together with its
 * group.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

public interface Mach3FieldListener {
	
	public static final int EVENT_PLATE_FLARED = 0;
	public static final int EVENT_GROUP_FLARED = 1;
	
	public static final int EVENT_STABLE = 0;
	public static final int EVENT_ELEMENT_APPEAR = 0;
	public static final int EVENT_ELEMENT_THAW = 1;
	public static final int EVENT_ELEMENT_UNBLOCK = 2;
	public static final int EVENT_ELEMENT_FLARE = 3;
	public static final int EVENT_ELEMENT_FALL = 4;
	public static final int EVENT_ELEMENT_FALL_OUT = 5;
	public static final int EVENT_ELEMENT_SELECTED = 6;
	public static final int EVENT_ELEMENT_DESELECTED = 7;
	
	public static final int EVENT_SPELL = 0;
	public static final int EVENT_SPELL_ITEM = 1;
	
	/**
	 * Spell ids run from 0 to 6 and overlap the event codes above.
	 */
	public static final int SPELL_HIT = 0;
	public static final int SPELL_PICK = 1;
	public static final int SPELL_BOMB = 2;
	public static final int SPELL_LIGHTNING = 3;
	public static final int SPELL_NAPALM = 4;
	public static final int SPELL_COLOR_BOMB = 5;
	public static final int SPELL_CHAIN_LIGHTNING = 6;
	
    public void Mach3Event(int eventType, int param);
    public void Mach3ElementEvent(int eventType, FieldElement target);
    public void Mach3PlateEvent(int eventType, FieldCell target);
    public void Mach3SpellEvent(int event, int spellId, FieldElement target);
}
