/*
 * Mutable width and height pair with a static pool that zeroes sizes on release, plus emptiness
 * and equality tests used by layout and painting.
 */
package com.jalrorel.sdk.external.gui;

class Size {
	
    final static class SizePool extends ObjectPool {

        private SizePool() {
        }

        public final synchronized Size obtain() {
            return (Size)super.obtain();
        }

        public final synchronized void release(Size size) {
            size.set(0, 0);
            add(size);
        }

        @Override
        protected Object create() {
            return new Size();
        }
    }
	
	public int width;
	public int height;
	
	public Size() {
        width = 0;
        height = 0;
	}
    private static final SizePool pool = new SizePool();
	public Size(int w, int h) {
		this();
		set(w, h);
	}
	public Size(Size s) {
		this();
		copyFrom(s);
	}
    public static final SizePool getPool() {
        return pool;
    }
	public void set(int w, int h) {
		width = w;
		height = h;
	}
	
	public void copyFrom(Size s) {
		width = s.width;
		height = s.height;
	}

	/**
	 * Empty when either side is zero or negative, so 0 by 5 is empty.
	 */
	boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/**
	 * Stricter than isEmpty: both sides must be exactly zero, so -1 by -1 is empty but not zero.
	 */
	boolean isZero() {
		return width == 0 && height == 0;
	}

	boolean equalsSize(Size s) {
		return width == s.width && height == s.height;
	}

	public String toString() {
		return "{GUISize (" + width + ", " + height + ')' + '}';
	}
}
