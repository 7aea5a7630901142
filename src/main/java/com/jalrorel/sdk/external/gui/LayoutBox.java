package com.jalrorel.sdk.external.gui;

class LayoutBox {
    protected static final char[] emptyChars;
    protected int originX;
    protected int originY;
    protected Drawable2 anchor;

    public LayoutBox(int originX, int originY, Drawable2 anchor){
        setOriginX(originX);
        setOriginY(originY);
        setAnchor(anchor);
    }

    static {
        // number of set bits of each byte value
        emptyChars = new char[256];
        for (int i = 1; i < 256; i++) emptyChars[i] = (char) (emptyChars[i >> 1] + (i & 1));
    }

    public static int sumBytes(int value) {
        return emptyChars[(value & 0xFF)] + emptyChars[(value >> 8 & 0xFF)] + emptyChars[(value >> 16 & 0xFF)]
            + emptyChars[(value >> 24 & 0xFF)];
    }

    public final Drawable2 getAnchor() {
        return anchor;
    }

    public final void setAnchor(Drawable2 anchor) {
        this.anchor = anchor;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final void setOriginX(int originX) {
        this.originX = originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final void setOriginY(int originY) {
        this.originY = originY;
    }
}
