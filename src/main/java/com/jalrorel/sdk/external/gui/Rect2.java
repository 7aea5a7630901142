/*
 * Mutable integer rectangle held as a position point plus a size, with edge setters, containment
 * and overlap tests, and a union operation. Right and bottom are computed as position plus size,
 * and the left and top setters keep the opposite edge fixed. A shared static pool hands out
 * temporary rectangles to layout and painting code. Release zeroes a rectangle before returning
 * it, so callers must copy out what they need first and must not touch it afterward.
 */
package com.jalrorel.sdk.external.gui;

class Rect2 {

    private static final RectPool pool = new RectPool();
	public final Point2 position;
	public final Size size;

    final static class RectPool extends ObjectPool {

        private RectPool() {
        }

        public final synchronized Rect2 obtain() {
            return (Rect2)super.obtain();
        }

        /**
         * The reset comes before add, so a rectangle back in the pool holds no stale bounds.
         */
        public final synchronized void release(Rect2 rect) {
            rect.setBounds(0, 0, 0, 0);
            add(rect);
        }

        @Override
        protected Object create() {
            return new Rect2();
        }
    }

	public Rect2() {
		position = new Point2();
		size = new Size();
	}

	public Rect2(int x, int y, int w, int h) {
		this();
		setBounds(x, y, w, h);
	}

	public Rect2(Point2 point2, Size size1) {
		this();
		setPositionAndSize(point2, size1);
	}

	public Rect2(Rect2 rect2) {
		this();
		copyFrom(rect2);
	}
    public static final RectPool getPool() {
        return pool;
    }
	/**
	 * Keeps the right edge fixed: x 10 and width 20 (right 30) with setLeft(5) give width 25 and x
	 * 5, so right stays 30.
	 */
	public void setLeft(int left) {
		size.width += position.x - left;
		position.x = left;
	}
	public void setBounds(int x, int y, int w, int h) {
		position.setPosition(x, y);
		size.set(w, h);
	}

	public void setPosition(Point2 position1) {
		position.copyFrom(position1);
	}

	public void setPositionAndSize(Point2 position1, Size size1) {
		position.copyFrom(position1);
		size.copyFrom(size1);
	}
	public void copyFrom(Rect2 rect2){
		setPositionAndSize(rect2.position, rect2.size);
	}

	public boolean isEmpty() {
		return size.isEmpty();
	}

	public int getLeft() {
		return position.x;
	}
	/**
	 * Keeps the bottom edge fixed, in the same way setLeft keeps the right edge.
	 */
	public void setTop(int top) {
		size.height += position.y - top;
		position.y = top;
	}

	public boolean matches(int x, int y, int w, int h) {
		return x == position.x && y == position.y && w == size.width
				&& h == size.height;
	}
	/**
	 * Edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
	 */
	public boolean containsPoint(Point2 p){
		return p.x >= position.x
				&& p.y >= position.y
				&& p.x <= getRight()
				&& p.y <= getBottom();
	}
	public boolean matchesRect(Rect2 r) {
		return matches(r.position.x, r.position.y, r.size.width, r.size.height);
	}
	public int getTop() {
		return position.y;
	}

	// Moves the right edge to the given x, keeping the left edge.
	public void setWidth(int width) {
		size.width = width - position.x;
	}

	public boolean containsRect(Rect2 other) {
		return other.position.x >= position.x
				&& other.position.y >= position.y
				&& other.getRight() <= getRight()
				&& other.getBottom() <= getBottom();
	}

	public int getRight() {
		return position.x + size.width;
	}

	// Moves the bottom edge to the given y, keeping the top edge.
	public void setHeight(int height) {
		size.height = height - position.y;
	}

	/**
	 * Every comparison is inclusive, so rectangles whose edges only touch count as intersecting.
	 */
	public boolean intersects(Rect2 other) {
		return getRight() >= other.position.x
				&& position.x <= other.getRight()
				&& getBottom() >= other.position.y
				&& position.y <= other.getBottom();
	}

	public int getBottom() {
		return position.y + size.height;
	}

	/**
	 * Grows this rectangle to its union with r and skips an empty r. The receiver's own position
	 * counts even when it is empty, so 0,0,0,0 expanded to include 10,10,5,5 becomes 0,0,15,15.
	 */
	public Rect2 expandToInclude(Rect2 r) {
		if (!r.size.isEmpty()){
			if (position.x > r.position.x)
				setLeft(r.position.x);
			if (getRight() < r.getRight())
				setWidth(r.getRight());
			if (position.y > r.position.y)
				setTop(r.position.y);
            if (getBottom() < r.getBottom()) {
                setHeight(r.getBottom());
            }
		}
		return this;
	}

	/**
	 * The shift halves the width rounding down, so a width of 7 puts the center 3 past the left
	 * edge.
	 */
	public int getCenterX() {
		return position.x + (size.width >> 1);
	}

	public int getCenterY() {
		return position.y + (size.height >> 1);
	}
	public String toString() {
		return "{RECT:(" + position.x + "," + position.y + ","
				+ size.width + "," + size.height + ")}";
	}

}
