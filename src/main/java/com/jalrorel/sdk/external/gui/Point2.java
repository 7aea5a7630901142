/*
 * Mutable integer point with a shared pool. release zeroes a point before adding it back, and
 * create supplies new points at the origin. obtain and release are both synchronized on the pool.
 */
package com.jalrorel.sdk.external.gui;

class Point2 {
    private static final PointPool pool = new PointPool();

    public int x;
    public int y;

    public Point2() {
	x = 0;
	y = 0;
    }

    public Point2(int x_, int y_) {
	setPosition(x_, y_);
    }

    public static final PointPool getPool() {
	return pool;
    }
    
    public void setPosition(int x_, int y_) {
	x = x_;
	y = y_;
    }

    public void copyFrom(final Point2 other) {
	x = other.x;
	y = other.y;
    }

    public void offset(final int dx, final int dy) {
	x += dx;
	y += dy;
    }

    public boolean sameAs(final Point2 other) {
	return (x == other.x) && (y == other.y);
    }

    @Override
    public String toString() {
	return "{POINT(" + x + ", " + y + ")}";
    }

    static final class PointPool extends ObjectPool {
	private PointPool() {}

	public final synchronized void release(Point2 pt) {
	    pt.setPosition(0, 0);
	    add(pt);
	}

	@Override
	protected Object create() {
	    return new Point2();
	}

	public final synchronized Point2 obtain() {
	    return (Point2)super.obtain();
	}

    }
}
