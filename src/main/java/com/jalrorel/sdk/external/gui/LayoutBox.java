/*
 * Holder that pairs a state and a mask with a Drawable2 sprite, plus a table-driven count of set
 * bits.
 */
package com.jalrorel.sdk.external.gui;

class LayoutBox {
    protected static final char[] BIT_COUNTS;
    protected int state;
    protected int mask;
    protected Drawable2 sprite;

    public LayoutBox(int state, int mask, Drawable2 sprite){
        setState(state);
        setMask(mask);
        setSprite(sprite);
    }

    static {
        // number of set bits of each byte value
        BIT_COUNTS = new char[256];
        // Each byte's count is the count of the byte shifted right once plus its low bit: 6 gives
        // count(3)+0 = 2.
        for (int i = 1; i < 256; i++) BIT_COUNTS[i] = (char) (BIT_COUNTS[i >> 1] + (i & 1));
    }

    public static int bitCount(int value) {
        // Adds the counts of all four bytes. Masking after each shift keeps negative values
        // correct, so 0x0103 gives 2+1 = 3.
        return BIT_COUNTS[(value & 0xFF)] + BIT_COUNTS[(value >> 8 & 0xFF)] + BIT_COUNTS[(value >> 16 & 0xFF)]
            + BIT_COUNTS[(value >> 24 & 0xFF)];
    }

    public final Drawable2 getSprite() {
        return sprite;
    }

    public final void setSprite(Drawable2 sprite) {
        this.sprite = sprite;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getMask() {
        return this.mask;
    }

    public final void setMask(int mask) {
        this.mask = mask;
    }
}
