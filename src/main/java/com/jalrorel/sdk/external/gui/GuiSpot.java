/*
 * Describes a GUI event with a type, a value, an optional payload and an optional listener. Spots
 * can be linked into a singly linked chain through next. dispatch posts a copy of every spot in
 * the chain to ScreenManager, filling in a missing owner, data and listener. Later, fire runs the
 * copy's listener and returns what the listener reports.
 */
package com.jalrorel.sdk.external.gui;

class GuiSpot {
    private int spotType;
    private int spotValue;
    private Object payload;
    private SpotListener listener;
    private int flags;
    private Object data;
    private int soundId;
    private int soundPanning;
    private boolean soundLoop;
    private int vibrationDuration;
    private Widget owner;
    private GuiSpot next;

    interface SpotListener {
        /**
         * The returned value becomes the result of fire.
         */
        boolean onSpot(GuiSpot spot);
    }

    public GuiSpot(int spotType, int spotValue) {
        this.spotType = spotType;
        this.spotValue = spotValue;
        this.payload = null;
        this.listener = null;
        this.flags = 0;
        this.data = null;
        this.soundId = -1;
        this.soundPanning = 0;
        this.soundLoop = false;
        this.vibrationDuration = 0;
    }

    public GuiSpot(int spotType, int spotValue, Object payload, SpotListener listener) {
        this.spotType = spotType;
        this.spotValue = spotValue;
        this.payload = payload;
        this.listener = listener;
        this.flags = 0;
        this.data = null;
        this.soundId = -1;
        this.soundPanning = 0;
        this.soundLoop = false;
        this.vibrationDuration = 0;
    }

    /**
     * next is cleared so that a posted copy carries no chain and cannot dispatch the rest of the
     * chain again.
     */
    public GuiSpot(GuiSpot spot) {
        this.spotType = spot.spotType;
        this.spotValue = spot.spotValue;
        this.payload = spot.payload;
        this.listener = spot.listener;
        this.owner = spot.owner;
        this.flags = spot.flags;
        this.data = spot.data;
        this.soundId = spot.soundId;
        this.soundPanning = spot.soundPanning;
        this.soundLoop = spot.soundLoop;
        this.vibrationDuration = spot.vibrationDuration;
        this.next = null;
    }

    /**
     * Copies are posted so this template keeps its own fields. An owner or listener already set on
     * the template wins over the argument. data replaces the template's data only when it is
     * non-null, and flags are always replaced. The recursion walks one level deeper for each spot
     * in the chain.
     */
    void dispatch(Widget widget, int flags, Object data, SpotListener listener) {
        GuiSpot spot = new GuiSpot(this);
        if (spot.owner == null) {
            spot.owner = widget;
        }
        if (data != null) {
            spot.data = data;
        }
        spot.flags = flags;
        if (spot.listener == null) {
            spot.listener = listener;
        }
        ScreenManager.getInstance().postEvent(spot);
        if (this.next != null) {
            this.next.dispatch(widget, flags, data, listener);
        }
    }

    /**
     * Walks to the tail and links spot after it, so any chain already hanging off spot comes
     * along. The spot must not already be in this chain, or later walks loop forever.
     */
    void appendToChain(GuiSpot spot) {
        GuiSpot current = this;
        while (current.next != null) {
            current = current.next;
        }
        current.next = spot;
    }

    /**
     * Returns the listener's result, or false when the spot has no listener.
     */
    boolean fire() {
        PlaceholderStub theme = ScreenManager.getInstance().getTheme();
        if (this.soundId != -1 && theme != null) {
            System.out.println("soundManager.play(m_soundID, m_soundLoop, m_soundPanning); STUB");
        }
        if (this.vibrationDuration > 0 && ScreenManager.getInstance().isReady()) {
            System.out.println("soundManager.vibrate(m_vibrationDuration); STUB");
        }
        if (this.listener != null) {
            return this.listener.onSpot(this);
        }
        return false;
    }

    public final int getSpotType() {
        return this.spotType;
    }

    public final int getSpotValue() {
        return this.spotValue;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final Widget getOwner() {
        return this.owner;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final Object getData() {
        return this.data;
    }
}
