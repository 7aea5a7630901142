/*
 * Integer range control whose value stays within min and max and can snap to a step. init
 * registers four spot handlers: the decrement and increment handlers step the value, while press
 * and drag both reach handlePointer. handlePointer maps a pointer x inside the track to a value,
 * or steps when the press lands beside the track. Every change passes through setValue, which
 * snaps, clamps and dispatches a change event carrying a ValueHolder. Painting takes the track
 * rectangle from computeLayout and places the fill, handle and marker sprites proportionally along
 * it.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import javax.microedition.lcdui.Graphics;

class Slider extends Widget {
	/**
	 * min and max bound value, step is both the increment amount and the snapping grid, and
	 * layoutId picks the layout requested from the track sprite.
	 */
	protected int min;
	protected int max;
	protected int value;
	protected int step;
	protected boolean autoScroll;
	protected boolean alwaysShow;
	protected boolean snapToStep;
	protected int layoutId;
	public Slider(){
		init(-1);
	}
	public Slider(int id) {
		init(id);
	}
	// Copies area into r and, if a track sprite is set, narrows r to the track layout.
	private void computeLayout(Rect2 area, boolean worldCoords, Rect2 r)
    {
		Drawable2 drawable = getSprite(8);
		
		// Starting from a copy of area means r keeps the full area when there is no sprite or its
		// layout is empty.
		r.copyFrom(area);		
		
        if(drawable != null)
        {
            Rect2 tmp = Rect2.getPool().obtain();
            
            drawable.layoutIn(layoutId, tmp);
            
            if(!tmp.isEmpty())
            {
            	// Maps the sprite layout into r, then converts it to parent coordinates in place
            	// if asked; the paint methods pass true, while handlePointer passes false.
            	toScreenBounds(tmp, r);
            	if(worldCoords){
            		toParentBounds(r, r);
            	}
            }
            
            Rect2.getPool().release(tmp);
        }

    }

	void init(int id) {
		setId(id);
		min = 0;
		max = 100;
		value = min;
		step = 1;
		autoScroll = false;
		alwaysShow = true;
		snapToStep = true;
		layoutId = 0;
		setTouchWhenDrag(true);
		addHandler(10, 0, 0, this, new DecrementListener(this));
		addHandler(11, 0, 0, this, new IncrementListener(this));
		
		addHandler(4, 0, 0, this, new PressListener(this));
		addHandler(5, 0, 0, this, new DragListener(this));
	}

	/**
	 * Only takes effect while isEnabled() is true; otherwise the call is ignored. With snapping,
	 * a value off the step rounds up, so 7 with step 5 becomes 10, then clamps to [min, max].
	 */
	void setValue(int value, boolean fireEvent) {
		if (isEnabled()) {
			int oldValue = this.value;
			if (snapToStep) {
				// Java's remainder keeps the sign, so -7 with step 5 gives an offset of -2 and
				// snaps to 0; a zero step makes this modulo throw.
				int offset = value % step;
				if (offset != 0)
					value = value - offset + step;
			}
			if (value < min) {
				value = min;
			} else if (value > max) {
				value = max;
			}
			this.value = value;
			// The event fires only when the stored value actually changed, so a request that
			// clamps back to the current value stays silent.
			if (oldValue != this.value && fireEvent) {
				dispatchEvent(256, false, new ValueHolder(this.value));
			}
		}
	}

	boolean onDecrement(GuiSpot e) {
		// Acts on the spot's owner rather than on this, and always returns false.
		Slider w = (Slider)e.getOwner();
		if (w != null) {
			w.decrement();
		}
		return false;
	}

	public int getValue() {
		return value;
	}

	void setMinimum(int minimum) {
		// A minimum above max is ignored; pulling value up to the new minimum goes through
		// scrollTo, so it can fire a change event.
		if (minimum <= max) {
			min = minimum;
			if (value < min) {
				scrollTo(min);
			}
            
		}
	}

	boolean onIncrement(GuiSpot e) {
		Slider w = (Slider) e.getOwner();
		if (w != null) {
			w.increment();
		}
		return false;
	}

	/**
	 * The fill width is value minus min times track width divided by the range: value 50, range 100 and
	 * width 200 give 100 pixels. Divides by max minus min, so equal bounds would throw.
	 */
	protected void paintBackground(RenderContext rc, Rect2 clientBounds) {
		Graphics g = rc.graphics;
		super.paintBackground(rc, clientBounds);
		
		if (!autoScroll || isFocused())
        {
            Rect2 old = Rect2.getPool().obtain();
            Rect2 area = Rect2.getPool().obtain();
            
            computeLayout(clientBounds, true, area);
            int trackWidth = area.size.width;
            
            Drawable2 selection = getSprite(256);
            
            if(selection != null)
            {
                // Saves the current clip so it can be restored after the selection sprite is
                // clipped to the filled part of the track.
                ScreenManager.captureClip(g, old);
                
                int w = (value - min) * trackWidth / (max - min);
                area.size.width = w;
                
                ScreenManager.intersectClip(g, area);
                selection.paint(rc, area);
                ScreenManager.applyClip(g, old);        
            }
            
            Drawable2 handle = getSprite(258);
            if (handle != null) {
				Size handleSize = Size.getPool().obtain();
				handle.measure(handleSize);
				handle.drawAt(rc, area.position.x
						+ (value - min) * trackWidth / (max - min)
						- (handleSize.width >> 1), area.position.y
						+ ((area.size.height - handleSize.height) >> 1));
				Size.getPool().release(handleSize);
            }
            
            Rect2.getPool().release(area);
            Rect2.getPool().release(old);
        }
	}

	boolean onPointer(GuiSpot e) {
		Slider s = (Slider) e.getOwner();
		// Flags 4 and 5 are the codes the press and drag handlers were registered under in init.
		if (s != null && (e.getFlags() == 4 || e.getFlags() == 5)) {
			s.handlePointer(e);
		}
		return false;
	}

	public void increment() {
		scrollTo(getValue() + step);
	}

	public void scrollTo(int index) {
		setValue(index, true);
	}

	protected void handlePointer(GuiSpot e) {
		if (e.getFlags() == 4 || e.getFlags() == 5) {
			Rect2 track = Rect2.getPool().obtain();
			Offset o = (Offset) e.getData();
            Point2 point = o.origin;
            computeLayout(this.frame, false, track);
			if (e.getFlags() == 5 && track.containsPoint(point)) {
                // Spreads the track over max - min + 1 slots: with range 0 to 100 and width 200, a
                // point 100 pixels in gives 10100 / 200 = 50, and the inclusive right edge gives
                // 101, which setValue clamps to 100.
                scrollTo(min + (point.x - track.position.x) * (max - min + 1) / track.size.width);
			} else {
				if (e.getFlags() == 4) {
                    // A press acts only on a focused slider, stepping down left of the track and
                    // up right of it; a press inside the track changes nothing.
                    if (!isFocused())
                        return;
                    else
                    if (point.x < track.position.x)
                        decrement();
                    else
                    if (point.x > track.getRight())
                        increment();
				}
			}
			Rect2.getPool().release(track);
		}
	}

	protected void paintDecorations(RenderContext rc, Rect2 bounds) {
		super.paintDecorations(rc, bounds);
		if (!autoScroll || isFocused()) {
			Drawable2 marker = getSprite(257);
			if (marker != null) {
				Rect2 track = Rect2.getPool().obtain();
				computeLayout(bounds, true, track);
				// Same proportional position as the handle, but centered using the marker's
				// preferred size instead of measure.
				int x = (value - min) * track.size.width / (max - min);
				Size s = marker.getPreferredSize();
				x += track.position.x;
				x -= s.width >> 1;
				marker.drawAt(rc, x,
						track.position.y
								+ ((track.size.height - s.height) >> 1));
				Rect2.getPool().release(track);
			}			
		}
	}

	public void decrement() {
		scrollTo(getValue() - step);
	}

	/**
	 * The label is drawn when alwaysShow is set, or when autoScroll is on and the slider is not
	 * focused.
	 */
	protected void paintLabel(RenderContext rc, Rect2 bounds) {
		if (alwaysShow || autoScroll && !isFocused()) {
			super.paintLabel(rc, bounds);
		}
	}

	/**
	 * Applies to the next increment, decrement or setValue; the current value is not re-snapped.
	 */
	public void setStep(int step) {
		this.step = step;
	}

	void setMaximum(int maximum) {
		if (maximum >= min) {
			max = maximum;
            if(value > max)
            {
                scrollTo(max);
            }
		}
	}

	/**
	 * Payload of the change event dispatched by setValue, holding the new value.
	 */
	class ValueHolder {
		public int value;

		public ValueHolder(int value) {
			this.value = value;
		}
	}
}
