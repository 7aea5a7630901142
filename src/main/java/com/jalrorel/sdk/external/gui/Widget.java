package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The nested static classes Payload, Span and Offset are the data objects handed to handlers with
 * events 18, 17, and 4 or 5.
 */
class Widget {
   /**
    * Defaults to -1 through the no-argument constructor; findChild(int) compares against it, while
    * name searches pass -1 but match by name only.
    */
   private int id;
   private String name;
   public String tag;
   protected Widget parent;
   protected boolean alive;
   /**
    * Maps an IntKey event number to the GuiSpot run for it; created on the first setHandler,
    * dropped by dispose, and getHandler treats null as having no handlers.
    */
   private Hashtable handlers;
   /**
    * Child vectors by layer index. Layer-0 children are aligned against the parent's frame and
    * shifted by its inset and scroll in toScreen; layers 1 and 2 are aligned against the parent's
    * whole bounds. paint draws layers 0 and 1, paintContent draws layer 2, and update,
    * dispatchEvent and findWidgetAt visit all three.
    */
   protected final Vector[] layers;
   /**
    * Child this widget treats as focused; set through setFocus, cleared by removeChild and by
    * applyState when that child loses focus.
    */
   private Widget focused;
   /**
    * Current scroll offset of the content under the frame; animateScroll moves it toward
    * scrollTarget, and toContentPoint/fromContentPoint add or subtract it.
    */
   private final Point2 scrollPos;
   /**
    * Requested scroll offset; most setters store it unclamped and clampX/clampY are applied later,
    * in animateScroll or the scroll helpers.
    */
   private final Point2 scrollTarget;
   /**
    * Union of the visible layer-0 children plus label size and padding, in content coordinates. An
    * empty rect counts as not computed, so getContentBounds, clampX and clampY recompute it on
    * demand.
    */
   private final Rect2 contentBounds;
   /**
    * Per-axis scroll switches written only by updateScrollFlag; animateScroll and layoutAndFocus
    * leave an axis untouched until its flag has been set.
    */
   private boolean needsScrollX;
   private boolean needsScrollY;
   private final Size minSize;
   /**
    * Outer rectangle in the parent's coordinate space; frame lies inside it, and setBounds keeps
    * the gap between the two when either one is resized.
    */
   private final Rect2 bounds;
   private final Rect2 layoutRect;
   /**
    * Inner rectangle whose position is an inset within bounds. It is the scroll viewport:
    * clampX/clampY subtract its size, layer-0 children are offset by its position, and paint clips
    * layer 0 to it.
    */
   protected final Rect2 frame;
   /**
    * Anchor bits for toScreen, low pair 1 = full and 2 = half width, next pair 4 = full and 8 =
    * half height. anchorX shifts the position by the parent's size through alignRect; anchorY
    * shifts it back by this widget's own size through unalignRect.
    */
   private int anchorX;
   private int anchorY;
   /**
    * Index of the parent's vector holding this widget; setLayer moves it there, and only layer 0
    * can take focus (setFocused).
    */
   private int layer;
   /**
    * Layout-mode bits read by updateLayout: 1 fits the frame to sprite 8, 2 and 4 size it from the
    * label, 8 and 16 fit it to the layer-0 children horizontally and vertically. setSelected
    * overwrites the whole value with 1 or 0.
    */
   private int mode;
   /**
    * When set, paintWindowBackground fills its whole rect instead of insetting it by the edge
    * sprites.
    */
   private boolean hidden;
   /**
    * Value style had before the last applyState; isChanged compares the two to tell which bits
    * that call flipped.
    */
   private int initStyle;
   /**
    * Applied state bits: 1 visible, 2 enabled, 4 focused, 16 set on a drag target, 32 set while
    * pressed, 64 set when setBounds moves the widget and cleared at the end of update, 8 cleared
    * again as soon as applyState sets it. The default 3 is visible and enabled.
    */
   private int style;
   /**
    * Requested state bits; setFlag edits only this. While it differs from style a transition is in
    * progress, getSprite returns transition sprites, and paint and updateLayer still run for a
    * widget that is only becoming visible.
    */
   private int pendingStyle;
   /**
    * Position in keyboard focus order; -1 keeps the child out of focusFirst/Last/Next/Previous and
    * the directional searches.
    */
   private int focusOrder;
   /**
    * Slot number (IntKey) to a Vector of LayoutBox entries, each a sprite with the state and mask
    * it applies to; countDirtySprites picks one entry per slot.
    */
   private final Hashtable spriteMap;
   /**
    * Per-slot sprites picked for the change in progress (entries whose mask has the top bit set);
    * read by getSprite and commitPending while style differs from pendingStyle.
    */
   private Hashtable spritesMain;
   /**
    * Per-slot sprites picked for the applied style (entries without the top mask bit); read by
    * getSprite when no change is pending.
    */
   private Hashtable spritesAlt;
   /**
    * 0 paints the label inside the frame clip before layer 0; any other value paints it after the
    * border, outside that clip.
    */
   private int spacing;
   private RichText label;
   /**
    * Set whenever bounds or label text change; layoutLabel only measures while it is set and
    * always clears it.
    */
   private boolean boundsDirty;
   /**
    * Passed to the background sprite's layoutIn when paintLabel asks it for a text area; nothing
    * in this class changes it.
    */
   private int animFrame;
   /**
    * Milliseconds this widget waits after lastTime before dispatching its own key events in
    * needsUpdate.
    */
   private long animDelay;
   /**
    * Time of the last key dispatch from dispatchPending; starts at construction.
    */
   private long lastTime;
   /**
    * When set, needsUpdate runs this widget's own delay check and dispatch before polling the
    * children instead of after.
    */
   private boolean animating;
   private boolean initialized;
   /**
    * Left/top padding, set through setPadding; extends contentBounds toward negative coordinates
    * and trims the view in placeChild.
    */
   private final Size padStart;
   /**
    * Right/bottom padding, set through setMargin; extends contentBounds and trims the view in
    * placeChild.
    */
   private final Size padEnd;
   /**
    * When set, containsPoint never hits, so findWidgetAt can still return a child but never this
    * widget.
    */
   private boolean transparentForClicks;
   /**
    * When set, updateScrollFlag reports no scrolling, so findFocusTarget passes a drag on to an
    * ancestor.
    */
   private boolean transparentForDrag;
   /**
    * Must be set for updateScrollFlag to report any axis as scrollable.
    */
   private boolean dragAllowed;
   /**
    * When set and this widget becomes a drag target, it also gets the pressed bit 32 and event 5
    * offsets during the drag.
    */
   private boolean touchWhenDrag;
   /**
    * Set on the parent by setFlag while focus moves between siblings and cleared by setFocus;
    * every focus-navigation method does nothing while it is set.
    */
   private boolean pendingLayout;
   /**
    * Passed as the fallback listener to each GuiSpot dispatch in dispatchEvent.
    */
   private GuiSpot.SpotListener fallbackListener;
   /**
    * Listener returned by getListener; when null the lookup continues with the parent.
    */
   private GuiSpot.SpotListener listener;
   /**
    * Explicit label area relative to the label rect; resetClip gives it size -1, and paintLabel
    * only uses it when it is not empty.
    */
   private final Rect2 clipRect;
   /**
    * Label size from the last layoutLabel pass; a new measurement equal to it skips resizing.
    */
   private final Size clipSize;
   /**
    * Returning true from it skips painting this widget, its children and its pending-state commit
    * for that frame.
    */
   private Widget.PrePaintFilter paintFilter;
   /**
    * Called after a widget that painted has committed its pending state; its return value is
    * ignored.
    */
   private Widget.PostPaintHook postPaintHook;
   private Widget.PrePaintFilter touchFilter;
   private Widget.PostPaintHook touchHook;
   /**
    * Returning true from it replaces the content-bounds and updater step of refreshLayout.
    */
   private Widget.LayoutInterceptor layoutInterceptor;
   /**
    * Called at the end of refreshLayout on each update; its return value is ignored.
    */
   private Widget.Updater updater;
   /**
    * Set when a move finds a drag target; only a press clears it, so after a drag the release
    * never reaches the click branch.
    */
   private boolean dragging;
   /**
    * True only while a press event is handled; reset at the top of every pointer event.
    */
   private boolean pressed;
   /**
    * Set after a press on this widget and kept until the release or a drag, so moves keep bit 32
    * in step with whether the touch is inside.
    */
   private boolean wasPressed;
   /**
    * True only while a release event is handled; it triggers the click event 4 when the touch ends
    * inside.
    */
   private boolean wasDragged;
   /**
    * Point of the last press; a move farther than the text size from it starts looking for a drag
    * target.
    */
   private final Point2 touchOrigin;
   private final Point2 touchPrev;
   /**
    * Point of the event being handled.
    */
   private final Point2 touchCurrent;
   /**
    * Point of the previous event, used for drag spans and velocity.
    */
   private final Point2 touchLast;
   /**
    * Time of the previous pointer event of any type; written at the end of each event and compared
    * with the next one's time for velocity.
    */
   private long lastPressTime;
   /**
    * Drag speed accumulated on the drag target; copied into flingX/Y on release when large enough.
    */
   private int velocityX;
   private int velocityY;
   /**
    * Step added to scrollTarget by animateScroll on each update, shrinking to 7/8 each time.
    */
   private int flingX;
   private int flingY;
   /**
    * Whether an axis has already been tested for a drag start since the last press; both become
    * true once a drag target is found.
    */
   private boolean swipedX;
   private boolean swipedY;
   /**
    * This widget or an ancestor chosen by findFocusTarget to receive the drag; null before a drag
    * starts and after the release.
    */
   private Widget dragTarget;
   private final Rect2 targetBounds;
   /**
    * The final Rect2, Size, Point2 and IntKey fields from here on are scratch objects reused by
    * single methods to avoid allocation; scratchSize, scratchBounds, viewBounds, scrollLock and
    * paintRect are locked while in use.
    */
   private final Rect2 tempBounds;
   private final Rect2 scratchBounds;
   private final Size scratchSize;
   private final Rect2 parentBounds;
   private final IntKey keyA;
   /**
    * Reused lookup key for getSprite.
    */
   private final IntKey lookupKey;
   /**
    * Reused lookup key for getHandler.
    */
   private final IntKey handlerKey;
   private final Rect2 windowBackgroundBounds;
   private final Size topLeftSize;
   private final Size topRightSize;
   private final Size bottomLeftSize;
   private final Size bottomRightSize;
   private final Rect2 contentRect;
   private final Size tmpSize;
   private final Rect2 viewBounds;
   private final Point2 scrollLock;
   private final Rect2 scratchRectA;
   private final Rect2 scratchRectB;
   private final Rect2 scratchRectC;
   /**
    * Screen clip in effect while this widget's frame was painted last; reset to empty at the start
    * of each paint and read by containsPoint for hit tests.
    */
   private final Rect2 clipCurrent;
   /**
    * This widget's bounds on screen for the current paint, also the offset handed to children, so
    * positions add up level by level.
    */
   final Rect2 paintRect;
   /**
    * Full screen rect, used to skip painting widgets outside it.
    */
   final Rect2 clipNow;
   /**
    * Clip in effect when paint started, restored before the border and layer 1.
    */
   final Rect2 clipSaved;
   /**
    * Frame rectangle on screen for the current paint; the label and background are drawn in it.
    */
   final Rect2 layoutRect2;
   /**
    * Loop index of paintLayer, kept in a field.
    */
   private int paintIndex;

   /**
    * Uses id -1, which findChild(int) would match for -1.
    */
   public Widget() {
      this(-1);
   }

   /**
    * Starts alive, visible and enabled (style 3) with three empty layers; resetClip marks the
    * label clip unset.
    */
   public Widget(int id) {
      this.name = null;
      this.tag = null;
      this.parent = null;
      this.alive = true;
      this.handlers = null;
      this.layers = new Vector[3];
      this.focused = null;
      this.scrollPos = new Point2();
      this.scrollTarget = new Point2();
      this.contentBounds = new Rect2();
      this.needsScrollX = false;
      this.needsScrollY = false;
      this.minSize = new Size();
      this.bounds = new Rect2();
      this.layoutRect = new Rect2();
      this.frame = new Rect2();
      this.anchorX = 0;
      this.anchorY = 0;
      this.layer = 0;
      this.mode = 0;
      this.hidden = false;
      this.initStyle = 3;
      this.style = 3;
      this.pendingStyle = 3;
      this.focusOrder = -1;
      this.spriteMap = new Hashtable();
      this.spritesMain = null;
      this.spritesAlt = null;
      this.spacing = 0;
      this.label = null;
      this.boundsDirty = true;
      this.animFrame = 0;
      // With 350 ms and lastTime set below, a new widget does not dispatch its own keys during its
      // first 350 ms.
      this.animDelay = 350L;
      this.lastTime = System.currentTimeMillis();
      this.animating = false;
      this.initialized = false;
      this.padStart = new Size();
      this.padEnd = new Size();
      this.transparentForClicks = false;
      this.transparentForDrag = false;
      this.dragAllowed = false;
      this.touchWhenDrag = false;
      this.pendingLayout = false;
      this.fallbackListener = null;
      this.listener = null;
      this.clipRect = new Rect2();
      this.clipSize = new Size();
      this.paintFilter = null;
      this.postPaintHook = null;
      this.touchFilter = null;
      this.touchHook = null;
      this.layoutInterceptor = null;
      this.updater = null;
      this.dragging = false;
      this.pressed = false;
      this.wasPressed = false;
      this.wasDragged = false;
      this.touchOrigin = new Point2();
      this.touchPrev = new Point2();
      this.touchCurrent = new Point2();
      this.touchLast = new Point2();
      this.lastPressTime = 0L;
      this.velocityX = 0;
      this.velocityY = 0;
      this.flingX = 0;
      this.flingY = 0;
      this.swipedX = false;
      this.swipedY = false;
      this.dragTarget = null;
      this.targetBounds = new Rect2();
      this.tempBounds = new Rect2();
      this.scratchBounds = new Rect2();
      this.scratchSize = new Size();
      this.parentBounds = new Rect2();
      this.keyA = new IntKey();
      this.lookupKey = new IntKey();
      this.handlerKey = new IntKey();
      this.windowBackgroundBounds = new Rect2();
      this.topLeftSize = new Size();
      this.topRightSize = new Size();
      this.bottomLeftSize = new Size();
      this.bottomRightSize = new Size();
      this.contentRect = new Rect2();
      this.tmpSize = new Size();
      this.viewBounds = new Rect2();
      this.scrollLock = new Point2();
      this.scratchRectA = new Rect2();
      this.scratchRectB = new Rect2();
      this.scratchRectC = new Rect2();
      this.clipCurrent = new Rect2();
      this.paintRect = new Rect2();
      this.clipNow = new Rect2();
      this.clipSaved = new Rect2();
      this.layoutRect2 = new Rect2();
      this.id = id;

      for (int i = 0; i < 3; ++i) {
         this.layers[i] = new Vector();
      }

      this.resetClip();
   }

   // For every sprite slot, picks the entry that best matches the current (or pending) state.
   private int countDirtySprites(boolean pending) {
      // Returns how many slots got a sprite; setFlag reads 0 from the pending pass as no
      // transition and applies at once. The target table is cleared first, so slots with no match
      // drop out.
      int count = 0;
      if (this.spriteMap != null) {
         Hashtable target;
         // The pending pass fills spritesMain, the steady pass spritesAlt.
         if (pending) {
            target = this.spritesMain;
         } else {
            target = this.spritesAlt;
         }

         if (target != null) {
            target.clear();
         }

         int stateMask = pending ? this.pendingStyle : this.style;
         Enumeration keys = this.spriteMap.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector boxes = (Vector)this.spriteMap.get(key);
            if (boxes != null) {
               int bestScore = -1;
               LayoutBox best = null;
               Enumeration entries = boxes.elements();

               while(entries.hasMoreElements()) {
                  LayoutBox box = (LayoutBox)entries.nextElement();
                  int flags = box.getMask();
                  // Entries with the top mask bit set are transition sprites: only the pending
                  // pass considers them, and only the steady pass considers the others.
                  if ((!pending || (flags & Integer.MIN_VALUE) != 0) && (pending || (flags & Integer.MIN_VALUE) == 0)) {
                     int mask = flags & Integer.MAX_VALUE;
                     int state = box.getState();
                     int matched;
                     if (!pending) {
                        // Counts the masked bits where the entry's state equals the style.
                        // Example: style 3 with an entry of state 1 and mask 3 gives 3 & ~2 = 1,
                        // one bit; state 3 mask 3 gives two bits.
                        matched = mask & ~(state ^ stateMask);
                     } else {
                        // The pending pass counts only bits that are changing. Example: style 3 to
                        // pending 7 changes bit 4; an entry with state 4 and mask 4 (plus the top
                        // bit) scores 1, one with state 0 scores 0.
                        matched = mask & ~(state ^ stateMask) & (this.style ^ this.pendingStyle);
                     }

                     int score;
                     // The first eligible entry is always taken, even with score 0, so in the
                     // steady pass any slot that has a plain entry gets a sprite.
                     if (best == null) {
                        score = LayoutBox.bitCount(matched);
                     } else {
                        score = LayoutBox.bitCount(matched);
                        // A strictly higher bit count is needed to replace the current best, so on
                        // a tie the earlier box in the vector is kept.
                        if (score <= bestScore) {
                           score = bestScore;
                           box = best;
                        }
                     }

                     bestScore = score;
                     best = box;
                  }
               }

               // A transition entry matching none of the changing bits is not used, so that slot
               // keeps no transition sprite.
               if (pending && bestScore == 0) {
                  best = null;
               }

               if (best != null) {
                  Hashtable result;
                  if (pending) {
                     if (this.spritesMain == null) {
                        this.spritesMain = new Hashtable();
                     }

                     result = this.spritesMain;
                  } else {
                     if (this.spritesAlt == null) {
                        this.spritesAlt = new Hashtable();
                     }

                     result = this.spritesAlt;
                  }

                  result.put(key, best.getSprite());
                  ++count;
               }
            }
         }
      }

      return count;
   }

   /**
    * Searches layers 0 to 2 in order and checks each child before descending into it, so a direct
    * child in layer 0 is found before deeper ones; a null name means match by id.
    */
   private Widget findChildRecursive(int childId, String childName, boolean recursive) {
      boolean byId = childName == null;

      for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
         for (int index = 0; index < this.layers[layerIndex].size(); ++index) {
            Widget child = (Widget) this.layers[layerIndex].elementAt(index);
            if (byId && child.getId() == childId
                    || !byId && childName.equals(child.getName())) {
               return child;
            }

            if (recursive) {
               child = child.findChildRecursive(childId, childName, recursive);
               if (child != null) {
                  return child;
               }
            }
         }
      }

      return null;
   }

   /**
    * Shifts a point by the size according to anchor; a pair value of 0 or 3 leaves that axis.
    * Example: anchor 10 (2 | 8) with size 100x40 moves (5,5) to (55,25).
    */
   private void alignRect(Point2 point, Size size, int anchor, Point2 out) {
      out.copyFrom(point);
      switch(anchor & 3) {
      case 1:
         out.x += size.width;
         break;
      case 2:
         out.x += size.width >> 1;
         break;
      default:
         break;
      }

      switch(anchor & 12) {
      case 4:
         out.y += size.height;
         break;
      case 8:
         out.y += size.height >> 1;
         break;
      default:
         break;
      }

   }

   /**
    * Acts only when mode is exactly 1. Resizes the frame to sprite 8's measured size through
    * setBounds(rect, true), which keeps its position and margins, and makes that size the minimum.
    */
   private void fitToBackground() {
      if (this.mode == 1) {
         // The pooled Size is released on every path below.
         Size size = Size.getPool().obtain();
         Drawable2 background = this.getSprite(8);
         if (background != null) {
            background.measure(size);
            if (!this.frame.size.equalsSize(size)) {
               this.setBounds(new Rect2(this.frame.position.x, this.frame.position.y, size.width, size.height), true);
               this.setMinSize(size);
            }
         }

         Size.getPool().release(size);
      }

   }

   private void toContentPoint(Point2 point, Point2 out) {
      this.toContentPoint(point, true, out);
   }

   /**
    * Reverse of alignRect: subtracts the full or half size picked by the same anchor bits.
    */
   private void unalignRect(Point2 point, Size size, int anchor, Point2 out) {
      out.copyFrom(point);
      switch(anchor & 3) {
      case 1:
         out.x -= size.width;
         break;
      case 2:
         out.x -= size.width >> 1;
         break;
      default:
         break;
      }

      switch(anchor & 12) {
      case 4:
         out.y -= size.height;
         break;
      case 8:
         out.y -= size.height >> 1;
         break;
      default:
         break;
      }

   }

   /**
    * Takes a point in this widget's space into content coordinates: subtract the frame inset, then
    * add the scroll. Example: frame at (4,4), scroll (0,30) and point (14,24) give (10,50).
    */
   void toContentPoint(Point2 point, boolean scrolled, Point2 out) {
      if (!scrolled) {
         out.setPosition(point.x - this.frame.position.x, point.y - this.frame.position.y);
      } else {
         out.setPosition(point.x - this.frame.position.x + this.scrollPos.x, point.y - this.frame.position.y + this.scrollPos.y);
      }

   }

   /**
    * Copies rect and maps only its position with fromContentPoint, from content coordinates back
    * into this widget's space.
    */
   private void toContentBounds(Rect2 rect, boolean scrolled, Rect2 out) {
      out.copyFrom(rect);
      this.fromContentPoint(rect.position, scrolled, out.position);
   }

   /**
    * Inverse of the scrolled toContentPoint: add the frame inset, subtract the scroll. Without
    * scrolling the point is copied unchanged, frame inset included.
    */
   private void fromContentPoint(Point2 point, boolean scrolled, Point2 out) {
      if (!scrolled) {
         out.setPosition(point.x, point.y);
      } else {
         out.setPosition(point.x + this.frame.position.x - this.scrollPos.x, point.y + this.frame.position.y - this.scrollPos.y);
      }

   }

   /**
    * Scrolls so a child is visible: if the child's rect, mapped into this widget's space, is not
    * inside the padded frame, the target becomes a view-sized window centered on the child.
    * Example: view 100x80 at the origin, scroll 0, child centered at (150,40) give target (100,0),
    * clamped later by animateScroll.
    */
   private void placeChild(Widget child) {
      // A null child, or one attached elsewhere, is ignored.
      if (child != null && child.parent == this) {
         Rect2 childRect = Rect2.getPool().obtain();
         child.mapSize(child.bounds.size, childRect);
         Rect2 view = Rect2.getPool().obtain();
         view.copyFrom(this.frame);
         // This trims a copy of this.frame by the padding, so the frame itself keeps its size.
         if (!this.padStart.isZero()) {
            view.setLeft(view.position.x + this.padStart.width);
            view.setTop(view.position.y + this.padStart.height);
         }

         if (!this.padEnd.isZero()) {
            view.setWidth(view.getRight() - this.padEnd.width);
            view.setHeight(view.getBottom() - this.padEnd.height);
         }

         if (!view.containsRect(childRect)) {
            Point2 target = new Point2(childRect.getCenterX() - (view.size.width >> 1), childRect.getCenterY() - (view.size.height >> 1));
            this.toContentPoint(target, target);
            this.setScrollTarget(target);
         }

         Rect2.getPool().release(view);
         Rect2.getPool().release(childRect);
      }

   }

   /**
    * Fits the frame on the axes picked by mode bits 8 (x) and 16 (y) to the union of the layer-0
    * children's raw bounds; other axes keep the frame's values. Example in x: children at x=10
    * w=20 and x=-5 w=10 give left -5, width 35.
    */
   private void fitToChildren() {
      Rect2 fitted = Rect2.getPool().obtain();
      int left = this.frame.position.x;
      int top = this.frame.position.y;
      int width = this.frame.size.width;
      int height = this.frame.size.height;
      int count = this.getChildren(0).size();

      for (int index = 0; index < count; ++index) {
         Rect2 childBounds = ((Widget) this.getChildren(0).elementAt(index)).bounds;
         if ((this.mode & 8) != 0) {
            if (index == 0) {
               left = childBounds.position.x;
               width = childBounds.size.width;
            } else {
               if (childBounds.position.x < left) {
                  width = left - childBounds.position.x + width;
                  left = childBounds.position.x;
               }

               if (childBounds.getRight() > left + width) {
                  width = childBounds.getRight() - left;
               }
            }
         }

         if ((this.mode & 16) != 0) {
            if (index == 0) {
               top = childBounds.position.y;
               height = childBounds.size.height;
            } else {
               if (childBounds.position.y < top) {
                  height = top - childBounds.position.y + height;
                  top = childBounds.position.y;
               }

               if (childBounds.getBottom() > top + height) {
                  height = childBounds.getBottom() - top;
               }
            }
         }
      }

      fitted.setBounds(left, top, width, height);
      // With no children the fitted rect equals the frame and nothing happens; after a real change
      // the fitted axes become the minimum directly, without the event setMinSize would fire.
      if (!this.frame.matchesRect(fitted)) {
         this.setBounds(fitted, true);
         if ((this.mode & 8) != 0) {
            this.minSize.width = this.bounds.size.width;
         }

         if ((this.mode & 16) != 0) {
            this.minSize.height = this.bounds.size.height;
         }
      }

      Rect2.getPool().release(fitted);
   }

   private final void onBoundsChanged() {
   }

   /**
    * Size -1 marks the label clip as unset.
    */
   void resetClip() {
      this.clipRect.position.x = 0;
      this.clipRect.position.y = 0;
      this.clipRect.size.width = -1;
      this.clipRect.size.height = -1;
   }

   public final void setAnchorX(int anchorX) {
      this.anchorX = anchorX;
   }

   /**
    * Returns the nearest ancestor that is not an AbstractLayout.LayoutItem, skipping any chain of
    * them, or null at the top; addChild detaches a child from this widget.
    */
   public Widget getRoot() {
      return this.parent != null && this.parent instanceof AbstractLayout.LayoutItem ? this.parent.getRoot() : this.parent;
   }

   public final void setAnchorY(int anchorY) {
      this.anchorY = anchorY;
   }

   /**
    * Called from paint. When transition sprites are selected, the pending style is applied only
    * once each one reports finished; when spritesMain is null or empty, it is applied at once.
    */
   void commitPending() {
      if (this.style != this.pendingStyle) {
         if (this.spritesMain != null) {
            boolean allFinished = true;
            Enumeration sprites = this.spritesMain.elements();

            while (sprites.hasMoreElements()) {
               if (!((Drawable2) sprites.nextElement()).isFinished()) {
                  allFinished = false;
                  break;
               }
            }

            if (allFinished) {
               this.applyState();
            }
         } else {
            this.applyState();
         }
      }

   }

   /**
    * Makes pendingStyle current. Transition sprites are reset first so they play again on the next
    * change; initStyle keeps the old style so isChanged and hasPendingFlag can see what flipped.
    */
   void applyState() {
      if (this.spritesMain != null) {
         for (Enumeration sprites = this.spritesMain.elements(); sprites.hasMoreElements(); ) {
            Drawable2 sprite = (Drawable2)sprites.nextElement();
            sprite.setLastResult(0);
            sprite.setFinished(false);
         }
      }

      this.initStyle = this.style;
      this.style = this.pendingStyle;
      // Re-selects the steady sprites for the new style.
      this.countDirtySprites(false);
      int changed = this.initStyle ^ this.style;

      // Fires one event per flipped bit: 20 + bit when it turned on, 52 + bit when it turned off.
      // Example: gaining focus (bit 2, value 4) fires 22, losing it fires 54.
      for (int bit = 0; bit < 32; ++bit) {
         int flag = 1 << bit;
         if ((changed & flag) != 0) {
            if ((flag & this.style) != 0) {
               this.fireEvent(20 + bit);
            } else {
               this.fireEvent(52 + bit);
            }
         }
      }

      // On gaining focus: unfocus the sibling the parent had, have the parent request focus (which
      // repeats this one level up once applied), and record this as the parent's focused child,
      // which also scrolls it into view.
      if (this.hasPendingFlag(4, true) && this.parent != null) {
         Widget previous = this.parent.getFocusedChild();
         if (previous != null && previous != this) {
            previous.setFocused(false);
         }

         if (!this.parent.isFocused()) {
            this.parent.requestFocus();
         }

         this.parent.setFocus(this);
      }

      // On losing focus the parent's record is cleared only if it still points here.
      if (this.hasPendingFlag(4, false) && this.parent != null) {
         Widget current = this.parent.getFocusedChild();
         if (current != null && current == this) {
            this.parent.setFocus(null);
         }
      }

      // Bit 8 is one-shot: once applied on, it is requested off again, which fires 23 and then 55.
      if (this.hasPendingFlag(8, true)) {
         this.setFlag(8, false);
      }

   }

   /**
    * Relays out the whole subtree, then refreshes each level.
    */
   public void layoutAll() {
      this.refresh(true, true);
   }

   /**
    * Sets bounds to ScreenManager's full-screen rect.
    */
   public void updateBounds() {
      Rect2 screen = Rect2.getPool().obtain();
      ScreenManager.getInstance().fillBounds(screen);
      this.setBounds(screen);
      Rect2.getPool().release(screen);
   }

   /**
    * Re-selects steady sprites and reruns this widget's own layout mode, without the children.
    */
   public void refresh() {
      this.countDirtySprites(false);
      this.refreshState();
   }

   void clearCaches() {
      if (this.spritesAlt != null) {
         this.spritesAlt.clear();
      }

      if (this.spritesMain != null) {
         this.spritesMain.clear();
      }

      if (this.spriteMap != null) {
         this.spriteMap.clear();
      }

   }

   /**
    * Returns the live field, not a copy.
    */
   public Rect2 getContentBounds() {
      if (this.contentBounds.isEmpty()) {
         this.recomputeContentBounds();
      }

      return this.contentBounds;
   }

   /**
    * The union goes through mapSize with scrolling off, so each child's rect includes its anchor
    * shift but not the frame inset or scroll; the label size is a floor and padding widens the
    * result. Example: children covering (0,0,200,300) with padStart and padEnd 10x5 give
    * (-10,-5,220,310).
    */
   public void recomputeContentBounds() {
      this.contentBounds.setBounds(0, 0, 0, 0);
      Vector children = this.layers[0];

      for (int index = children.size() - 1; index >= 0; --index) {
         Widget child = (Widget)children.elementAt(index);
         if (child.isVisible()) {
            // viewBounds is shared scratch, so it is locked for the mapping and the union.
            synchronized(this.viewBounds) {
               child.mapSize(child.bounds.size, false, this.viewBounds);
               this.contentBounds.expandToInclude(this.viewBounds);
            }
         }
      }

      // The label only raises width and height, never moves the position.
      if (this.label != null) {
         int labelHeight = this.label.getLayoutHeight();
         int labelWidth = this.label.getLayoutWidth();
         if (this.contentBounds.size.height < labelHeight) {
            this.contentBounds.size.height = labelHeight;
         }

         if (this.contentBounds.size.width < labelWidth) {
            this.contentBounds.size.width = labelWidth;
         }
      }

      this.contentBounds.position.x -= this.padStart.width;
      this.contentBounds.size.width += this.padStart.width;
      this.contentBounds.position.y -= this.padStart.height;
      this.contentBounds.size.height += this.padStart.height;
      this.contentBounds.size.width += this.padEnd.width;
      this.contentBounds.size.height += this.padEnd.height;
   }

   /**
    * Each axis whose needsScroll flag is set is stepped once per call. Bit 16 (set on a drag
    * target) makes the position jump to the target; a fling moves the target and jumps; otherwise
    * the position eases toward the clamped target.
    */
   void animateScroll() {
      synchronized(this.scrollLock) {
         // Snapshot taken to tell afterwards whether anything moved.
         this.scrollLock.copyFrom(this.scrollPos);
         if (this.needsScrollX && (this.scrollPos.x != this.scrollTarget.x || this.flingX != 0)) {
            synchronized(this.scrollPos) {
               if (this.hasStyle(16)) {
                  this.scrollPos.x = this.scrollTarget.x;
               } else if (this.flingX != 0) {
                  // The fling moves the target itself, clamped, so a fling stops at the content
                  // edge.
                  this.scrollTarget.x = this.clampX(this.flingX + this.scrollTarget.x);
                  this.scrollPos.x = this.scrollTarget.x;
               } else if (this.scrollPos.x != this.scrollTarget.x) {
                  int target = this.clampX(this.scrollTarget.x);
                  int distance = target - this.scrollPos.x;
                  if (distance < 0) {
                     distance = -distance;
                  }

                  int viewWidth = this.frame.size.width;
                  // Snaps when within one pixel or when the gap is at least 3/4 of the view;
                  // otherwise moves an eighth of the gap, at least 1. Example: width 200 gives a
                  // 150 limit; a gap of 80 moves 10, a gap of 160 snaps.
                  if (distance < 2 || distance >= (viewWidth >> 2) + (viewWidth >> 1)) {
                     this.scrollTarget.x = this.clampX(this.scrollTarget.x);
                     this.scrollPos.x = this.scrollTarget.x;
                  } else {
                     int step = distance >> 3;
                     if (step <= 0) {
                        step = 1;
                     }

                     if (this.scrollPos.x > target) {
                        this.scrollPos.x -= step;
                     } else {
                        this.scrollPos.x += step;
                     }
                  }
               }
            }
         }

         if (this.needsScrollY && (this.scrollPos.y != this.scrollTarget.y || this.flingY != 0)) {
            synchronized(this.scrollPos) {
               if (this.hasStyle(16)) {
                  this.scrollPos.y = this.scrollTarget.y;
               } else if (this.flingY != 0) {
                  this.scrollTarget.y = this.clampY(this.flingY + this.scrollTarget.y);
                  this.scrollPos.y = this.scrollTarget.y;
               } else if (this.scrollPos.y != this.scrollTarget.y) {
                  int target = this.clampY(this.scrollTarget.y);
                  int distance = target - this.scrollPos.y;
                  if (distance < 0) {
                     distance = -distance;
                  }

                  int viewHeight = this.frame.size.height;
                  // Same rule as the x axis, with the branches in the other order.
                  if (distance >= 2 && distance < (viewHeight >> 2) + (viewHeight >> 1)) {
                     int step = distance >> 3;
                     if (step <= 0) {
                        step = 1;
                     }

                     if (this.scrollPos.y > target) {
                        this.scrollPos.y -= step;
                     } else {
                        this.scrollPos.y += step;
                     }
                  } else {
                     this.scrollTarget.y = this.clampY(this.scrollTarget.y);
                     this.scrollPos.y = this.scrollTarget.y;
                  }
               }
            }
         }

         // When something moved, event 12 and a redraw follow; at rest, the stored targets are
         // clamped so later steps start inside the range.
         if (!this.scrollLock.sameAs(this.scrollPos)) {
            this.fireEvent(12);
            ScreenManager.getInstance().requestRedraw();
         } else {
            this.scrollTarget.y = this.clampY(this.scrollTarget.y);
            this.scrollTarget.x = this.clampX(this.scrollTarget.x);
         }

         // fling speed decays each frame
         if (this.flingX != 0) {
            // With integer division 40 becomes 35, 30, 26 and so on down to 0, after which the
            // fling branch is no longer taken.
            this.flingX = this.flingX * 7 / 8;
         }

         if (this.flingY != 0) {
            this.flingY = this.flingY * 7 / 8;
         }

      }
   }

   /**
    * Turns KeyState flags into events: fire 8, left 9, up 10, down 11, soft-left 1, soft-right 3,
    * right 2, and any key into 18 with the key code as a Payload. Each one restarts the animDelay
    * wait. Key events reach handlers only while this widget is focused; event 18 reaches them
    * regardless.
    */
   boolean dispatchPending() {
      boolean handled;
      if (KeyState.keyFire) {
         handled = this.fireEvent(8);
         this.lastTime = System.currentTimeMillis();
      } else {
         handled = false;
      }

      if (KeyState.keyLeft) {
         handled |= this.fireEvent(9);
         this.lastTime = System.currentTimeMillis();
      }

      if (KeyState.keyUp) {
         handled |= this.fireEvent(10);
         this.lastTime = System.currentTimeMillis();
      }

      if (KeyState.keyDown) {
         handled |= this.fireEvent(11);
         this.lastTime = System.currentTimeMillis();
      }

      if (KeyState.keySoftLeft) {
         handled |= this.fireEvent(1);
         this.lastTime = System.currentTimeMillis();
      }

      if (KeyState.keySoftRight) {
         handled |= this.fireEvent(3);
         this.lastTime = System.currentTimeMillis();
      }

      if (KeyState.keyRight) {
         handled |= this.fireEvent(2);
         this.lastTime = System.currentTimeMillis();
      }

      if (KeyState.anyKeyPressed) {
         handled |= this.dispatchEvent(18, false, new Widget.Payload(KeyState.lastKeyCode));
         this.lastTime = System.currentTimeMillis();
      }

      return handled;
   }

   // Children get the keys first; this widget repeats its key events only after animDelay.
   boolean needsUpdate() {
      // Not animating: children are polled first and any true ends it with true; otherwise it is
      // false within animDelay of the last dispatch, and after that dispatchPending's result.
      // Animating: the delay check and dispatch come first, then the children. Polling stops at
      // the first child answering true, so later siblings dispatch nothing on that pass.
      if ((this.animating || !this.anyChildNeedsUpdate())
              && (Math.abs(System.currentTimeMillis() - this.lastTime) <= this.animDelay || !this.dispatchPending())) {
         return this.animating ? this.anyChildNeedsUpdate() : false;
      } else {
         return true;
      }
   }

   boolean anyChildNeedsUpdate() {
      for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
         for (int index = 0; index < this.layers[layerIndex].size(); ++index) {
            Widget child = (Widget) this.layers[layerIndex].elementAt(index);
            if (child.needsUpdate()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Layout and content bounds run first so animateScroll clamps against fresh extents; children
    * follow, and bit 64 is cleared last so a move stays visible for the rest of this update.
    */
   public void update() {
      if (this.alive) {
         this.refreshState();
         this.refreshLayout();
         this.animateScroll();
         this.updateLayer(0);
         this.updateLayer(1);
         this.updateLayer(2);
         this.setFlag(64, false);
      }

   }

   /**
    * Detaches from the parent, drops handlers, sprites and label, then disposes the children.
    */
   public void dispose() {
      this.alive = false;
      if (this.parent != null) {
         this.parent.removeChild(this);
      }

      this.handlers = null;
      this.focused = null;
      this.clearCaches();
      this.spriteMap.clear();
      this.spritesMain = null;
      this.spritesAlt = null;
      this.label = null;

      for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
         int count = this.layers[layerIndex].size();

         for (int index = 0; index < count; ++index) {
            Widget child = (Widget) this.layers[layerIndex].elementAt(index);
            if (child != null) {
               // Cleared first so the child's own dispose does not call removeChild on this widget
               // while this loop walks the vector.
               child.parent = null;
               child.dispose();
            }
         }

         this.layers[layerIndex].removeAllElements();
      }

      this.parent = null;
   }

   /**
    * Rebuilds a container: content extents, sprites and layout are refreshed, the last focused
    * layer-0 child becomes the recorded focus (this widget takes focus too), the scroll jumps to
    * its clamped target on enabled axes, and event 12 reports it.
    */
   void layoutAndFocus() {
      this.recomputeContentBounds();
      this.countDirtySprites(false);
      this.refreshState();
      Vector children = this.layers[0];

      for (int index = children.size() - 1; index >= 0; --index) {
         Widget child = (Widget)children.elementAt(index);
         if (child.isFocused()) {
            this.requestFocus();
            this.setFocus(child);
            break;
         }
      }

      if (this.needsScrollX) {
         this.scrollPos.x = this.scrollTarget.x;
         this.scrollPos.x = this.clampX(this.scrollPos.x);
      }

      if (this.needsScrollY) {
         this.scrollPos.y = this.scrollTarget.y;
         this.scrollPos.y = this.clampY(this.scrollPos.y);
      }

      this.animateScroll();
      this.fireEvent(12);
   }

   public void snapScrollToTarget() {
      this.scrollPos.copyFrom(this.scrollTarget);
   }

   /**
    * These set targets only; animateScroll moves toward them and clamps.
    */
   public void scrollToStart() {
      this.scrollTarget.setPosition(this.contentBounds.position.x, this.scrollTarget.y);
   }

   /**
    * The largest x that clampX allows: content right edge minus frame width.
    */
   public void scrollToEnd() {
      this.scrollTarget.setPosition(this.contentBounds.position.x + this.contentBounds.size.width - this.frame.size.width, this.scrollTarget.y);
   }

   public void scrollToTop() {
      this.scrollTarget.setPosition(this.scrollTarget.x, this.contentBounds.position.y);
   }

   public void scrollToBottom() {
      this.scrollTarget.setPosition(this.scrollTarget.x, this.contentBounds.position.y + this.contentBounds.size.height - this.frame.size.height);
   }

   Rect2 getFrame() {
      return this.frame;
   }

   /**
    * Reads mode, not style: true only when mode is exactly 1.
    */
   boolean isSelected() {
      return this.mode == 1;
   }

   int getMode() {
      return this.mode;
   }

   int getLayer() {
      return this.layer;
   }

   /**
    * A null argument creates, adds and returns a plain Widget. The child is detached from the
    * widget getRoot names, then appended to the layer its own layer field gives.
    */
   public Widget addChild(Widget child) {
      if (child == null) {
         child = new Widget();
      }

      Widget oldParent = child.getRoot();
      if (oldParent != null) {
         oldParent.removeChild(child);
      }

      child.parent = this;
      this.layers[child.getLayer()].addElement(child);
      return child;
   }

   /**
    * A null name finds nothing rather than falling back to an id search.
    */
   public Widget findChild(String childName, boolean recursive) {
      if (childName == null) {
         return null;
      } else {
         return this.findChildRecursive(-1, childName, recursive);
      }
   }

   /**
    * The two- and four-argument forms chain onto an existing handler for the event through
    * putHandler; the five-argument form replaces it through setHandler.
    */
   GuiSpot addHandler(int event, int action) {
      return this.putHandler(event, action, 0, null, null);
   }

   GuiSpot addHandler(int event, int action, int param, Object data) {
      return this.putHandler(event, action, param, data, null);
   }

   GuiSpot addHandler(int event, int action, int param, Object data, GuiSpot.SpotListener spotListener) {
      GuiSpot handler = new GuiSpot(action, param, data, spotListener);
      this.setHandler(event, handler);
      return handler;
   }

   Drawable2 addSprite(int slot, int first, int second) {
      return this.addSprite(slot, first, second, 0, 0);
   }

   /**
    * state and mask decide when the sprite is used (see countDirtySprites); 0 and 0 make a steady
    * entry that matches any style with score 0.
    */
   Drawable2 addSprite(int slot, int first, int second, int state, int mask) {
      Drawable2 sprite = new Drawable2(first, second);
      this.putSprite(slot, sprite, state, mask);
      return sprite;
   }

   public Drawable2 addSprite(int slot, SpriteSheet sheet, int frameIndex) {
      return this.addSprite(slot, sheet, frameIndex, true, 0, 0);
   }

   public Drawable2 addSprite(int slot, SpriteSheet sheet, int frameIndex, boolean flag) {
      return this.addSprite(slot, sheet, frameIndex, flag, 0, 0);
   }

   public Drawable2 addSprite(int slot, SpriteSheet sheet, int frameIndex, boolean flag, int state, int mask) {
      Drawable2 sprite = new Drawable2(sheet, frameIndex, flag);
      this.putSprite(slot, sprite, state, mask);
      return sprite;
   }

   public Drawable2 addSprite(int slot, Image image) {
      return this.addSprite(slot, image, 0, 0);
   }

   public Drawable2 addSprite(int slot, Image image, int state, int mask) {
      Drawable2 sprite = new Drawable2(image);
      this.putSprite(slot, sprite, state, mask);
      return sprite;
   }

   /**
    * A null handler removes the binding.
    */
   void setHandler(int event, GuiSpot handler) {
      if (this.handlers == null) {
         this.handlers = new Hashtable();
      }

      IntKey key = new IntKey(event);
      if (handler == null) {
         this.handlers.remove(key);
      } else {
         this.handlers.put(key, handler);
      }

   }

   /**
    * Adds an entry for the slot after removing the first existing one with the same state and
    * mask; a null sprite only removes. The selected tables are not refreshed here, so the change
    * shows after the next countDirtySprites (refresh, applyState).
    */
   void putSprite(int slot, Drawable2 sprite, int state, int mask) {
      IntKey key = new IntKey(slot);
      if (this.spriteMap.get(key) == null) {
         this.spriteMap.put(key, new Vector());
      }

      Enumeration entries = ((Vector)this.spriteMap.get(key)).elements();

      while(entries.hasMoreElements()) {
         LayoutBox existing = (LayoutBox)entries.nextElement();
         if (existing.getState() == state && existing.getMask() == mask) {
            ((Vector)this.spriteMap.get(key)).removeElement(existing);
            break;
         }
      }

      if (sprite != null) {
         LayoutBox box = new LayoutBox(state, mask, sprite);
         ((Vector)this.spriteMap.get(key)).addElement(box);
      }

   }

   /**
    * Maps through every ancestor, one level at a time with scrolling, into top-level coordinates.
    */
   public void toScreen(Point2 point, Point2 out) {
      out.copyFrom(point);
      for (Widget widget = this; widget != null; widget = widget.parent) {
         widget.toScreen(out, true, out);
      }

   }

   /**
    * One level: add the position, shift by anchorX against the parent's size (parent frame for
    * layer 0, parent bounds otherwise, screen for a root), shift back by anchorY against own size,
    * and for layer 0 apply the parent's inset and scroll. Example: anchors 0, bounds at (10,50),
    * parent frame at (4,4) scrolled (0,30): (0,0) maps to (14,24).
    */
   public void toScreen(Point2 point, boolean scrolled, Point2 out) {
      synchronized(this.scratchSize) {
         this.scratchSize.set(0, 0);
         if (this.parent == null) {
            ScreenManager.getInstance().fillBounds(this.parentBounds);
            this.scratchSize.copyFrom(this.parentBounds.size);
         } else if (this.layer == 0) {
            this.scratchSize.copyFrom(this.parent.getFrame().size);
         } else {
            this.scratchSize.copyFrom(this.parent.bounds.size);
         }

         out.setPosition(point.x + this.bounds.position.x, point.y + this.bounds.position.y);
         this.alignRect(out, this.scratchSize, this.anchorX, out);
         this.unalignRect(out, this.bounds.size, this.anchorY, out);
         if (this.layer == 0 && this.parent != null) {
            this.parent.fromContentPoint(out, scrolled, out);
         }

      }
   }

   /**
    * Moves or resizes the outer rect while keeping the frame's inset and its right/bottom gap.
    * Example: bounds 100x80 with frame (5,5,90,70) has gap (5,5); new bounds 200x80 give a 190x70
    * frame. Event 19 then recomputes the content bounds in dispatchEvent.
    */
   public synchronized void setBounds(Rect2 rect) {
      if (!this.bounds.matchesRect(rect)) {
         // A position change raises bit 64 until update clears it.
         if (!this.bounds.position.sameAs(rect.position)) {
            this.setFlag(64, true);
         }

         Point2 margin = new Point2(this.bounds.size.width - this.frame.position.x - this.frame.size.width, this.bounds.size.height - this.frame.position.y - this.frame.size.height);
         this.bounds.copyFrom(rect);
         Size frameSize = new Size(this.bounds.size.width - this.frame.position.x - margin.x, this.bounds.size.height - this.frame.position.y - margin.y);
         this.setBoundsRaw(new Rect2(this.frame.position, frameSize));
         this.fireEvent(19);
         this.onBoundsChanged();
         this.boundsDirty = true;
      }

   }

   public void mapBounds(Rect2 rect, Rect2 out) {
      this.mapBounds(rect, true, out);
   }

   /**
    * With resizeOuter false only the frame changes, cut so it ends within bounds' size; with true
    * the frame takes rect and bounds follow, keeping the previous right/bottom gap, and 19 fires
    * only when bounds really changed.
    */
   public synchronized void setBounds(Rect2 rect, boolean resizeOuter) {
      if (!resizeOuter) {
         this.frame.copyFrom(rect);
         if (this.frame.position.x + this.frame.size.width >= this.bounds.size.width) {
            this.frame.size.width = this.bounds.size.width - this.frame.position.x;
         }

         if (this.frame.position.y + this.frame.size.height >= this.bounds.size.height) {
            this.frame.size.height = this.bounds.size.height - this.frame.position.y;
         }
      } else {
         Point2 margin = new Point2(this.bounds.getRight() - this.frame.getRight(), this.bounds.getBottom() - this.frame.getBottom());
         this.frame.copyFrom(rect);
         Rect2 previous = new Rect2(this.bounds);
         this.bounds.setWidth(this.frame.getRight() + margin.x);
         this.bounds.setHeight(margin.y + this.frame.getBottom());
         if (!previous.matchesRect(this.bounds)) {
            this.fireEvent(19);
            this.onBoundsChanged();
         }
      }

      this.boundsDirty = true;
   }

   /**
    * Maps only one level up, into the parent's space; rect keeps its size.
    */
   public void mapBounds(Rect2 rect, boolean scrolled, Rect2 out) {
      out.copyFrom(rect);
      this.toScreen(rect.position, scrolled, out.position);
   }

   /**
    * Maps a rect at this widget's origin with the given size into the parent's space;
    * scratchBounds is shared, so it is locked.
    */
   public void mapSize(Size size, Rect2 out) {
      synchronized(this.scratchBounds) {
         this.scratchBounds.setBounds(0, 0, size.width, size.height);
         this.mapBounds(this.scratchBounds, out);
      }
   }

   public void mapSize(Size size, boolean scrolled, Rect2 out) {
      synchronized(this.scratchBounds) {
         this.scratchBounds.setBounds(0, 0, size.width, size.height);
         this.mapBounds(this.scratchBounds, scrolled, out);
      }
   }

   public synchronized void onPointerEvent(EventQueue2.QueuedEvent event) {
      this.processPointerEvent(event);
   }

   public void setListener(GuiSpot.SpotListener listener) {
      this.listener = listener;
   }

   /**
    * Every child paints with the same offset, this widget's screen rect.
    */
   void paintLayer(RenderContext context, int layerIndex, Rect2 rect) {
      Vector children = this.layers[layerIndex];

      for (this.paintIndex = 0; this.paintIndex < children.size(); ++this.paintIndex) {
         Widget child = (Widget) children.elementAt(this.paintIndex);
         child.paint(context, rect);
      }

   }

   /**
    * Paint order runs from the window background fill, clipped to the frame, to the background sprite, the label
    * (when spacing is 0), and the layer-0 children. The saved clip is then restored before the
    * border, the label (when spacing is not 0), and layer 1. A widget with a transition in
    * progress paints even when off-screen, so that the transition can finish and commit.
    */
   public void paint(RenderContext context, Rect2 offset) {
      synchronized(this.paintRect) {
         Graphics graphics = context.graphics;
         // Stays empty unless the frame clip is captured below, so a widget not drawn this frame
         // cannot be hit.
         this.clipCurrent.setBounds(0, 0, 0, 0);
         // Paints while visible now or becoming visible, so show and hide transitions can play
         // out.
         if ((this.hasStyle(1) || this.hasCurrentStyle(1))
                 && (this.paintFilter == null || !this.paintFilter.skipPaint(this, graphics))) {
            ScreenManager.getInstance().fillBounds(this.clipNow);
            ScreenManager.captureClip(graphics, this.clipSaved);
            this.fitToBackground();
            // Bounds mapped into the parent's space plus the parent's screen offset give this
            // widget's screen rect.
            this.mapSize(this.bounds.size, this.paintRect);
            this.paintRect.position.x += offset.position.x;
            this.paintRect.position.y += offset.position.y;
            this.layoutRect2.setBounds(this.paintRect.position.x + this.frame.position.x, this.paintRect.position.y + this.frame.position.y, this.frame.size.width, this.frame.size.height);
            if (this.clipNow.intersects(this.paintRect) || this.style != this.pendingStyle) {
               this.paintWindowBackground(context, this.paintRect);
               // Clips to the frame on screen and records that clip for hit tests.
               ScreenManager.intersectClip(graphics, this.layoutRect2);
               ScreenManager.captureClip(graphics, this.clipCurrent);
               if (!this.clipCurrent.isEmpty() || this.style != this.pendingStyle) {
                  this.paintBackground(context, this.layoutRect2);
                  if (this.spacing == 0) {
                     this.paintLabel(context, this.layoutRect2);
                  }

                  this.paintLayer(context, 0, this.paintRect);
               }

               // Restores the earlier clip so the border and layer 1 can draw outside the frame.
               ScreenManager.applyClip(graphics, this.clipSaved);
               this.paintDecorations(context, this.paintRect);
               if (this.spacing != 0) {
                  this.paintLabel(context, this.layoutRect2);
               }

               this.paintLayer(context, 1, this.paintRect);
            }

            // Runs after every paint of a visible or appearing widget, whether or not it was on
            // screen.
            this.commitPending();
            if (this.postPaintHook != null) {
               this.postPaintHook.afterPaint(this, graphics);
            }
         }

      }
   }

   /**
    * null drops the label; otherwise the existing RichText is reused with a new property key.
    */
   public synchronized void setLabel(String key) {
      if (key == null) {
         this.label = null;
      } else {
         if (this.label == null) {
            this.label = new RichText();
         }

         this.label.setPropertyKey(key);
         this.boundsDirty = true;
      }
   }

   /**
    * With recompute, lays out the subtree and grows layoutRect from bounds to include each visible
    * descendant's rect, mapped one level up; the result is kept, so recompute false returns the
    * last value. Visits layer indices below GuiConstants.orientations.length.
    */
   public void layoutChildren(boolean recompute, Rect2 out) {
      if (recompute) {
         Rect2 childRect = Rect2.getPool().obtain();
         Rect2 mapped = Rect2.getPool().obtain();
         this.updateLayout(true);
         this.layoutRect.copyFrom(this.bounds);

         for (int layerIndex = 0; layerIndex < GuiConstants.orientations.length; ++layerIndex) {
            Vector children = this.layers[layerIndex];

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.isVisible()) {
                  child.layoutChildren(recompute, childRect);
                  this.mapBounds(childRect, mapped);
                  this.layoutRect.expandToInclude(mapped);
               }
            }
         }

         Rect2.getPool().release(mapped);
         Rect2.getPool().release(childRect);
      }

      if (out != null) {
         out.copyFrom(this.layoutRect);
      }

   }

   /**
    * relayout runs the recursive updateLayout once at this level; children are refreshed with
    * relayout off so it is not repeated at each level.
    */
   public void refresh(boolean deep, boolean relayout) {
      if (relayout) {
         this.updateLayout(true);
      }

      this.refreshLayout();

      for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
         Vector children = this.getChildren(layerIndex);

         for (int index = 0; index < children.size(); ++index) {
            ((Widget) children.elementAt(index)).refresh(deep, false);
         }
      }

   }

   /**
    * True when bounds reach all four screen edges, otherwise when any child in the layers listed
    * by GuiConstants.orientations does.
    */
   public synchronized boolean coversScreen() {
      if (this.bounds.getLeft() > 0
              || this.bounds.getTop() > 0
              || this.bounds.getRight() < ScreenManager.getInstance().getWidth()
              || this.bounds.getBottom() < ScreenManager.getInstance().getHeight()) {
         for (int orientation = 0; orientation < GuiConstants.orientations.length; ++orientation) {
            Vector children = this.layers[GuiConstants.orientations[orientation]];

            for (int index = 0; index < children.size(); ++index) {
               if (((Widget) children.elementAt(index)).coversScreen()) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public final boolean dispatchEvent(int event, boolean recursive, Object data) {
      boolean handled = false;
      // Event 7 first runs a built-in GuiSpot with action 5 for this widget, before any bound
      // handler; it does not count as handled.
      if (event == 7) {
         (new GuiSpot(5, 0, this, null)).dispatch(this, event, data, this.fallbackListener);
      }

      // Event 19 refreshes the content extents before handlers run.
      if (event == 19) {
         this.recomputeContentBounds();
      }

      switch(event) {
      case 1:
      case 2:
      case 3:
      case 8:
      case 9:
      case 10:
      case 11:
         // key events only reach focused widgets
         if (!this.isFocused()) {
            // The break also skips the recursive pass, so children of an unfocused widget never
            // see the key event.
            break;
         }
      // Falls through from the key cases when the widget is focused.
      default: {
         GuiSpot handler = this.getHandler(event);
         if (handler != null) {
            handler.dispatch(this, event, data, this.fallbackListener);
            handled = true;
         } else {
            handled = false;
         }

         // Every child in every layer gets the event, and a handler anywhere makes the result
         // true.
         if (recursive) {
            for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
               for (int index = 0; index < this.layers[layerIndex].size(); ++index) {
                  handled |= ((Widget) this.layers[layerIndex].elementAt(index)).dispatchEvent(event, true, data);
               }
            }
         }
         break;
      }
      }

      return handled;
   }

   protected boolean containsPoint(Point2 point) {
      // A click-transparent widget never hits. Hit testing uses the clip captured in the last paint, so a
      // widget never painted is never hit.
      return !this.transparentForClicks && this.clipCurrent.containsPoint(point);
   }

   /**
    * Type 0 presses and type 1 releases a key in KeyState, then the subtree is polled; other types
    * return false.
    */
   public boolean handleKey(EventQueue.PendingEvent event) {
      boolean handled = false;
      if (event.type == 0 || event.type == 1) {
         KeyState.setKeyState(event.keyCode, event.type == 0);
         handled = this.needsUpdate();
      }

      return handled;
   }

   /**
    * These read the applied style, not the pending one.
    */
   boolean isEnabled() {
      return this.hasStyle(2);
   }

   public boolean isVisible() {
      return this.hasStyle(1);
   }

   void requestFocus() {
      this.setFocused(true);
   }

   boolean isFocused() {
      return this.hasStyle(4);
   }

   boolean isInitialized() {
      return this.initialized;
   }

   int getFocusOrder() {
      return this.focusOrder;
   }

   public synchronized RichText getLabel() {
      return this.label;
   }

   public final boolean isTouchWhenDrag() {
      return this.touchWhenDrag;
   }

   public final Point2 getScrollPos() {
      return this.scrollPos;
   }

   public final int getId() {
      return this.id;
   }

   public final String getName() {
      return this.name;
   }

   public final Size getPadStart() {
      return this.padStart;
   }

   public final Size getPadEnd() {
      return this.padEnd;
   }

   public final Widget getFocusedChild() {
      return this.focused;
   }

   /**
    * Walks up from here to the first widget visible in both style and pendingStyle that can scroll
    * on the axis; updateScrollFlag also stores that axis flag. Null when none qualifies.
    */
   public synchronized Widget findFocusTarget(boolean horizontal) {
      if (this.hasStyle(1) && this.hasCurrentStyle(1) && this.updateScrollFlag(horizontal)) {
         return this;
      } else {
         return this.parent != null ? this.parent.findFocusTarget(horizontal) : null;
      }
   }

   /**
    * Chains onto an existing handler for the event instead of replacing it.
    */
   GuiSpot putHandler(int event, int action, int param, Object data, GuiSpot.SpotListener spotListener) {
      GuiSpot handler = new GuiSpot(action, param, data, spotListener);
      this.bindHandler(event, handler);
      return handler;
   }

   /**
    * Moves the target with each axis clamped; animateScroll does the motion.
    */
   void scrollBy(int deltaX, int deltaY) {
      this.scrollTarget.x += deltaX;
      this.scrollTarget.x = this.clampX(this.scrollTarget.x);
      this.scrollTarget.y += deltaY;
      this.scrollTarget.y = this.clampY(this.scrollTarget.y);
   }

   void bindHandler(int event, GuiSpot handler) {
      GuiSpot existing = this.getHandler(event);
      if (existing != null) {
         existing.appendToChain(handler);
      } else {
         this.setHandler(event, handler);
      }

   }

   /**
    * Edits pendingStyle only when the bit really changes. Example: setVisible(false) with no
    * matching transition sprite picks none, so applyState runs at once and fires 52; with one, the
    * change waits for commitPending after paint.
    */
   public void setFlag(int flag, boolean on) {
      if ((this.pendingStyle & flag) != (on ? flag : 0)) {
         // Gaining focus needs canInteract. If a sibling held focus, it is unfocused now, the
         // parent forgets it, and the parent's navigation is blocked (pendingLayout) until
         // applyState calls setFocus.
         if ((flag & 4) != 0 && on) {
            if (!this.canInteract()) {
               return;
            }

            if (this.parent != null) {
               Widget previous = this.parent.getFocusedChild();
               if (previous != null && previous != this) {
                  previous.setFocused(false);
                  this.parent.setFocus(null);
                  this.parent.setPendingLayout(true);
               }
            }
         }

         if (on) {
            this.pendingStyle |= flag;
         } else {
            this.pendingStyle &= ~flag;
         }

         // No transition sprite for this change means nothing to play, so it applies immediately.
         if (this.countDirtySprites(true) == 0) {
            this.applyState();
         }

      }
   }

   public void copyBoundsTo(Rect2 out) {
      out.copyFrom(this.bounds);
   }

   public void toParentBounds(Rect2 rect, Rect2 out) {
      out.copyFrom(rect);
      this.toScreen(rect.position, out.position);
   }

   /**
    * If the new minimum fits, only event 19 fires; otherwise the widget is resized to exactly the
    * minimum on both axes. Example: bounds 100x50 and minimum 120x40 give 120x40, shrinking the
    * height.
    */
   public void setMinSize(Size size) {
      if (this.minSize.width != size.width || this.minSize.height != size.height) {
         this.minSize.copyFrom(size);
         if (this.minSize.width <= this.bounds.size.width && this.minSize.height <= this.bounds.size.height) {
            this.fireEvent(19);
         } else {
            this.setSize(this.minSize);
         }

      }
   }

   /**
    * Removes from the first layer holding the child; if it was focused, focus moves on through
    * focusNext, which then starts from focusFirst since focused is null.
    */
   void removeChild(Widget child) {
      boolean removed = false;

      for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
         if (this.layers[layerIndex].removeElement(child)) {
            removed = true;
            break;
         }
      }

      if (removed) {
         child.parent = null;
         if (this.focused == child) {
            this.focused = null;
            this.focusNext();
         }
      }

   }

   /**
    * Appends to the end of the new layer, so the child paints after its new siblings.
    */
   void moveChild(Widget child, int layerIndex) {
      for (int index = 0; index < 3; ++index) {
         this.layers[index].removeElement(child);
      }

      this.layers[layerIndex].addElement(child);
   }

   /**
    * Sprite 8 is painted into the rect when its isVisible is true; otherwise only drawSimple at
    * the rect's top-left.
    */
   void paintBackground(RenderContext context, Rect2 rect) {
      Drawable2 background = this.getSprite(8);
      if (background != null) {
         if (background.isVisible()) {
            background.paint(context, rect);
         } else {
            background.drawSimple(context, rect.position.x, rect.position.y);
         }
      }

   }

   /**
    * Unlike setLabel, a null source is ignored rather than clearing the label.
    */
   public synchronized void addLabel(String source) {
      if (source != null) {
         if (this.label == null) {
            this.label = new RichText();
         }

         this.label.setSource(source);
         this.boundsDirty = true;
      }
   }

   /**
    * True when the point is inside this widget's screen bounds or any descendant's; the pooled
    * rect is released in finally on every return.
    */
   public boolean hitTest(Point2 point) {
      Rect2 screenRect = Rect2.getPool().obtain();

      try {
         this.getScreenBounds(screenRect);
         if (screenRect.containsPoint(point)) {
            return true;
         }

         for (int orientation = 0; orientation < GuiConstants.orientations.length; ++orientation) {
            Vector children = this.layers[GuiConstants.orientations[orientation]];

            for (int index = 0; index < children.size(); ++index) {
               if (((Widget) children.elementAt(index)).hitTest(point)) {
                  return true;
               }
            }
         }

         return false;
      } finally {
         Rect2.getPool().release(screenRect);
      }
   }

   /**
    * Returning true makes processPointerEvent ignore the event entirely.
    */
   protected boolean consumesInput(EventQueue2.QueuedEvent event) {
      return false;
   }

   /**
    * Returns a copy.
    */
   public Size getMinSize() {
      return new Size(this.minSize);
   }

   /**
    * Returns the topmost hit: layer 2 before 1 before 0, later children before earlier ones,
    * descendants before the widget itself. A widget invisible in both style and pendingStyle hides
    * its whole subtree.
    */
   public synchronized Widget findWidgetAt(Point2 point) {
      if (this.hasStyle(1) || this.hasCurrentStyle(1)) {
         for (int layerIndex = 2; layerIndex >= 0; --layerIndex) {
            Vector children = this.layers[layerIndex];

            for (int index = children.size() - 1; index >= 0; --index) {
               Widget hit = ((Widget)children.elementAt(index)).findWidgetAt(point);
               if (hit != null) {
                  return hit;
               }
            }
         }

         if (this.containsPoint(point)) {
            return this;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Maps bounds one level, then adds the parent's screen position, recursing upward.
    */
   public void getScreenBounds(Rect2 out) {
      this.mapSize(this.bounds.size, out);
      if (this.parent != null) {
         Rect2 parentRect = Rect2.getPool().obtain();
         this.parent.getScreenBounds(parentRect);
         out.position.x += parentRect.position.x;
         out.position.y += parentRect.position.y;
         Rect2.getPool().release(parentRect);
      }

   }

   /**
    * Maps content coordinates back into this widget's space with scrolling, through
    * fromContentPoint.
    */
   public void toScreenBounds(Rect2 rect, Rect2 out) {
      this.toContentBounds(rect, true, out);
   }

   /**
    * Keeps the position.
    */
   public void setSize(Size size) {
      this.setBounds(new Rect2(this.bounds.position, size));
   }

   // Touch input: type 0 = press, 1 = release, 2 = move.
   protected synchronized void processPointerEvent(EventQueue2.QueuedEvent event) {
      if (!this.consumesInput(event)) {
         // touchLast keeps the previous point for spans and deltas.
         this.touchLast.copyFrom(this.touchCurrent);
         this.touchCurrent.setPosition(event.x, event.y);
         // pressed and wasDragged describe only the current event; the press and release cases set
         // them again.
         this.pressed = false;
         this.wasDragged = false;
         switch(event.type) {
         case 0:
            // A press restarts the origin, drag state, velocities and fling.
            this.touchOrigin.copyFrom(this.touchCurrent);
            this.touchLast.copyFrom(this.touchCurrent);
            this.dragTarget = null;
            this.pressed = true;
            this.wasDragged = false;
            this.swipedX = false;
            this.swipedY = false;
            this.dragging = false;
            this.velocityY = 0;
            this.velocityX = 0;
            this.flingY = 0;
            this.flingX = 0;
            this.lastPressTime = 0L;
            break;
         case 1:
            if (this.dragTarget != null) {
               // A fling starts only above half the text size. Example: text size 20 gives 10; a
               // velocity of 14 becomes flingX 14, one of 8 is dropped.
               int flingThreshold = ScreenManager.getInstance().getTextSize() >> 1;
               if (Math.abs(this.dragTarget.velocityX) > flingThreshold) {
                  this.dragTarget.flingX = this.dragTarget.velocityX;
               }

               if (Math.abs(this.dragTarget.velocityY) > flingThreshold) {
                  this.dragTarget.flingY = this.dragTarget.velocityY;
               }

               this.dragTarget.velocityX = 0;
               this.dragTarget.velocityY = 0;
               // Clears the bits set at drag start: 32 on a touch-when-drag target, and 16, which
               // lets animateScroll ease again.
               if (this.dragTarget.isTouchWhenDrag()) {
                  this.dragTarget.setFlag(32, false);
               }

               this.dragTarget.setFlag(16, false);
            }

            this.touchPrev.copyFrom(this.touchCurrent);
            this.dragTarget = null;
            this.swipedX = false;
            this.swipedY = false;
            // Marks the release for the click branch below.
            this.wasDragged = true;
            break;
         case 2: {
            // Once a drag target is found both flags are set, so later moves skip detection.
            if (this.swipedX && this.swipedY) {
               break;
            }

            // Horizontal is tested first; vertical only when no horizontal target was found. The
            // target may be this widget or an ancestor able to scroll on that axis.
            int dragThreshold = ScreenManager.getInstance().getTextSize();
            if (!this.swipedX && Math.abs(this.touchOrigin.x - this.touchCurrent.x) > dragThreshold) {
               this.swipedX = true;
               this.dragTarget = this.findFocusTarget(true);
            }

            if (this.dragTarget == null && !this.swipedY && Math.abs(this.touchOrigin.y - this.touchCurrent.y) > dragThreshold) {
               this.swipedY = true;
               this.dragTarget = this.findFocusTarget(false);
            }

            if (this.dragTarget != null) {
               this.dragging = true;
               this.swipedX = true;
               this.swipedY = true;
               // The target gets bit 16 for the drag (animateScroll then jumps instead of easing)
               // and bit 32 only when it is a touch-when-drag ancestor; the pressed bit leaves
               // this widget.
               if (this != this.dragTarget && this.dragTarget.isTouchWhenDrag()) {
                  this.dragTarget.setFlag(32, true);
               }

               this.dragTarget.setFlag(16, true);
               if (this != this.dragTarget) {
                  this.setFlag(32, false);
               }

               this.wasPressed = false;
               this.dragTarget.velocityX = 0;
               this.dragTarget.velocityY = 0;
               this.dragTarget.flingX = 0;
               this.dragTarget.flingY = 0;
            }
            break;
         }
         default:
            break;
         }

         // During a drag the target gets event 17 with the previous-to-current span in its own
         // coordinates, and event 5 as well when touchWhenDrag is set.
         if (this.dragging) {
            if (this.dragTarget != null) {
               this.tempBounds.setBounds(0, 0, 0, 0);
               this.dragTarget.getSizeInto(this.tempBounds.size);
               this.dragTarget.toParentBounds(this.tempBounds, this.targetBounds);
               Widget.Span span = new Widget.Span();
               span.from.x = this.touchLast.x - this.targetBounds.position.x;
               span.from.y = this.touchLast.y - this.targetBounds.position.y;
               span.to.x = this.touchCurrent.x - this.targetBounds.position.x;
               span.to.y = this.touchCurrent.y - this.targetBounds.position.y;
               if (this.dragTarget.isTouchWhenDrag()) {
                  Widget.Offset offset = new Widget.Offset(this.touchCurrent.x - this.targetBounds.position.x, this.touchCurrent.y - this.targetBounds.position.y);
                  this.dragTarget.dispatchEvent(5, false, offset);
               }

               this.dragTarget.dispatchEvent(17, false, span);
               // Previous minus current, so moving the finger left or up gives a positive delta.
               int deltaX = this.touchLast.x - this.touchCurrent.x;
               int deltaY = this.touchLast.y - this.touchCurrent.y;
               // Events under 33 ms apart add the delta and drop a third; slower ones reset
               // velocity. Example: deltas 9 then 9 give 9 - 3 = 6, then 15 - 5 = 10.
               if (Math.abs(event.time - this.lastPressTime) < 33L) {
                  this.dragTarget.velocityX = deltaX + this.dragTarget.velocityX;
                  this.dragTarget.velocityY = deltaY + this.dragTarget.velocityY;
                  this.dragTarget.velocityX -= this.dragTarget.velocityX / 3;
                  this.dragTarget.velocityY -= this.dragTarget.velocityY / 3;
               } else {
                  this.dragTarget.velocityX = 0;
                  this.dragTarget.velocityY = 0;
               }
            }
         } else if (this.pressed || this.wasPressed || this.wasDragged) {
            // Without a drag, press, move and release form a click: bit 32 follows whether the
            // touch is inside, event 5 reports its position while pressed, and a release inside
            // fires event 4.
            this.tempBounds.setBounds(0, 0, 0, 0);
            this.getSizeInto(this.tempBounds.size);
            this.toParentBounds(this.tempBounds, this.targetBounds);
            Widget.Offset offset = new Widget.Offset();
            offset.origin.x = this.touchCurrent.x - this.targetBounds.position.x;
            offset.origin.y = this.touchCurrent.y - this.targetBounds.position.y;
            // Tested against this widget's bounds in top-level coordinates.
            boolean inside = this.targetBounds.containsPoint(this.touchCurrent);
            if (this.pressed) {
               this.setFlag(32, true);
               this.wasPressed = true;
               this.pressed = false;
            }

            if (this.wasPressed) {
               if (inside && !this.hasStyle(32)) {
                  this.setFlag(32, true);
               } else if (!inside && this.hasStyle(32)) {
                  this.setFlag(32, false);
               }

               if (this.hasStyle(32)) {
                  this.dispatchEvent(5, false, offset);
               }
            }

            if (this.wasDragged) {
               if (inside) {
                  this.dispatchEvent(4, false, offset);
               }

               this.setFlag(32, false);
               this.wasPressed = false;
               this.wasDragged = false;
            }
         }

         // Kept for the next event's velocity check.
         this.lastPressTime = event.time;
      }
   }

   // Draws the border: edges (sprites 4-7) between the corners (sprites 0-3), then the corners.
   protected void paintDecorations(RenderContext context, Rect2 rect) {
      // Corner sizes reset to 0 so a missing corner does not shorten the edges.
      this.topLeftSize.set(0, 0);
      this.topRightSize.set(0, 0);
      this.bottomLeftSize.set(0, 0);
      this.bottomRightSize.set(0, 0);
      Drawable2 leftEdge = this.getSprite(6);
      Drawable2 rightEdge = this.getSprite(7);
      Drawable2 topEdge = this.getSprite(4);
      Drawable2 bottomEdge = this.getSprite(5);
      Drawable2 topLeft = this.getSprite(0);
      Drawable2 topRight = this.getSprite(1);
      Drawable2 bottomLeft = this.getSprite(2);
      Drawable2 bottomRight = this.getSprite(3);
      if (topLeft != null) {
         topLeft.measure(this.topLeftSize);
      }

      if (topRight != null) {
         topRight.measure(this.topRightSize);
      }

      if (bottomLeft != null) {
         bottomLeft.measure(this.bottomLeftSize);
      }

      if (bottomRight != null) {
         bottomRight.measure(this.bottomRightSize);
      }

      // Each edge is as thick as its measured size and is shortened at both ends by the adjoining
      // corners.
      if (leftEdge != null) {
         leftEdge.measure(this.tmpSize);
         this.contentRect.setBounds(rect.position.x, rect.position.y, this.tmpSize.width, rect.size.height);
         this.contentRect.setTop(this.contentRect.position.y + this.topLeftSize.height);
         this.contentRect.setHeight(this.contentRect.getBottom() - this.bottomLeftSize.height);
         leftEdge.paintInRect(context, this.contentRect, false);
      }

      if (rightEdge != null) {
         rightEdge.measure(this.tmpSize);
         this.contentRect.setBounds(rect.getRight() - this.tmpSize.width, rect.position.y, this.tmpSize.width, rect.size.height);
         this.contentRect.setTop(this.contentRect.position.y + this.topRightSize.height);
         this.contentRect.setHeight(this.contentRect.getBottom() - this.bottomRightSize.height);
         rightEdge.paintInRect(context, this.contentRect, false);
      }

      if (topEdge != null) {
         topEdge.measure(this.tmpSize);
         this.contentRect.setBounds(rect.position.x, rect.position.y, rect.size.width, this.tmpSize.height);
         this.contentRect.setLeft(this.contentRect.position.x + this.topLeftSize.width);
         this.contentRect.setWidth(this.contentRect.getRight() - this.topRightSize.width);
         topEdge.paintInRect(context, this.contentRect, false);
      }

      if (bottomEdge != null) {
         bottomEdge.measure(this.tmpSize);
         this.contentRect.setBounds(rect.position.x, rect.getBottom() - this.tmpSize.height, rect.size.width, this.tmpSize.height);
         this.contentRect.setLeft(this.contentRect.position.x + this.bottomLeftSize.width);
         this.contentRect.setWidth(this.contentRect.getRight() - this.bottomRightSize.width);
         bottomEdge.paintInRect(context, this.contentRect, false);
      }

      // Corners are drawn last, over the ends of the edges.
      if (topLeft != null) {
         topLeft.drawAnimated(context, rect.position.x, rect.position.y, false);
      }

      if (topRight != null) {
         topRight.drawAnimated(context, rect.getRight() - this.topRightSize.width, rect.position.y, false);
      }

      if (bottomLeft != null) {
         bottomLeft.drawAnimated(context, rect.position.x, rect.getBottom() - this.bottomLeftSize.height, false);
      }

      if (bottomRight != null) {
         bottomRight.drawAnimated(context, rect.getRight() - this.bottomRightSize.width, rect.getBottom() - this.bottomRightSize.height, false);
      }

   }

   public final void setName(String name) {
      this.name = name;
   }

   /**
    * True when the last applyState flipped the bit and it is now on (on true) or off (on false).
    */
   boolean hasPendingFlag(int flag, boolean on) {
      return this.isChanged(flag) && this.hasStyle(flag) == on;
   }

   /**
    * Scrolling counts as needed on an axis when moving one pixel either way changes the clamped
    * position. That holds only with dragAllowed on and transparentForDrag off.
    */
   protected boolean updateScrollFlag(boolean horizontal) {
      // Example: content exactly as wide as the frame makes clampX return the content's x for both
      // neighbours, so no horizontal scroll.
      if (!this.transparentForDrag && this.dragAllowed) {
         if (horizontal) {
            this.needsScrollX = this.clampX(this.scrollPos.x + 1) != this.scrollPos.x
                    || this.clampX(this.scrollPos.x - 1) != this.scrollPos.x;
            if (this.needsScrollX) {
               return true;
            }
         } else if (!horizontal) {
            this.needsScrollY = this.clampY(this.scrollPos.y + 1) != this.scrollPos.y
                    || this.clampY(this.scrollPos.y - 1) != this.scrollPos.y;
            if (this.needsScrollY) {
               return true;
            }
         }
      }

      return false;
   }

   public Widget findChild(int childId, boolean recursive) {
      return this.findChildRecursive(childId, null, recursive);
   }

   /**
    * Keeps the size.
    */
   public void setPosition(Point2 position) {
      this.setBounds(new Rect2(position, this.bounds.size));
   }

   /**
    * Sets only the frame, trimmed to bounds.
    */
   void setBoundsRaw(Rect2 rect) {
      this.setBounds(rect, false);
   }

   public void getSizeInto(Size out) {
      out.copyFrom(this.bounds.size);
   }

   /**
    * Clearing pendingLayout ends the block setFlag put on focus navigation; a non-null child is
    * then scrolled into view.
    */
   void setFocus(Widget child) {
      this.focused = child;
      this.pendingLayout = false;
      this.placeChild(this.focused);
   }

   /**
    * rect is changed in place, so the caller's rectangle holds the label area afterward.
    */
   protected void paintLabel(RenderContext context, Rect2 rect) {
      if (this.label != null) {
         Graphics graphics = context.graphics;
         Rect2 savedClip = Rect2.getPool().obtain();
         Rect2 textRect = Rect2.getPool().obtain();
         Drawable2 background = this.getSprite(8);
         // An explicit clip rect, or the background's text area, replaces the label area. Its
         // coordinates are then offset by the label area's position.
         if (!this.clipRect.isEmpty()) {
            rect.setBounds(rect.position.x + this.clipRect.position.x, rect.position.y + this.clipRect.position.y, this.clipRect.size.width, this.clipRect.size.height);
         } else if (background != null) {
            background.layoutIn(this.animFrame, textRect);
            if (!textRect.isEmpty()) {
               rect.setBounds(rect.position.x + textRect.position.x, rect.position.y + textRect.position.y, textRect.size.width, textRect.size.height);
            }
         }

         ScreenManager.captureClip(graphics, savedClip);
         ScreenManager.intersectClip(graphics, rect);
         // The text is shifted by the scroll after the clip is set, so the clip stays put while
         // the label scrolls.
         rect.position.x -= this.scrollPos.x;
         rect.position.y -= this.scrollPos.y;
         this.label.draw(context, rect);
         ScreenManager.applyClip(graphics, savedClip);
         Rect2.getPool().release(textRect);
         Rect2.getPool().release(savedClip);
      }

   }

   /**
    * Children are laid out first so fitToChildren reads their updated bounds. The branches exclude
    * each other: bit 1 first, then 2/4, then 8/16; fitToBackground acts only for mode exactly 1,
    * so bit 1 combined with others fits nothing.
    */
   public void updateLayout(boolean recursive) {
      if (recursive) {
         for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
            Vector children = this.getChildren(layerIndex);

            for (int index = 0; index < children.size(); ++index) {
               ((Widget) children.elementAt(index)).updateLayout(recursive);
            }
         }
      }

      if ((this.mode & 1) != 0) {
         this.fitToBackground();
      } else if ((this.mode & 6) != 0) {
         this.layoutLabel();
      } else if ((this.mode & 24) != 0) {
         this.fitToChildren();
      }

   }

   /**
    * An interceptor returning true takes over this whole step.
    */
   public void refreshLayout() {
      if (this.layoutInterceptor == null || !this.layoutInterceptor.intercept(this)) {
         this.recomputeContentBounds();
         if (this.updater != null) {
            this.updater.accept(this);
         }

      }
   }

   /**
    * Stored unclamped.
    */
   void setScrollTarget(Point2 target) {
      this.scrollTarget.copyFrom(target);
   }

   /**
    * Sets padStart, the left/top padding.
    */
   public final void setPadding(Size padding) {
      this.padStart.copyFrom(padding);
   }

   /**
    * Sprite 9 fills rect, inset by the thickness of each edge sprite present unless hidden is set.
    * Example: a 4-pixel-wide left edge moves the fill's left side in by 4.
    */
   protected void paintWindowBackground(RenderContext context, Rect2 rect) {
      this.windowBackgroundBounds.copyFrom(rect);
      if (!this.hidden) {
         Size edgeSize = Size.getPool().obtain();
         Drawable2 leftEdge = this.getSprite(6);
         Drawable2 rightEdge = this.getSprite(7);
         Drawable2 topEdge = this.getSprite(4);
         Drawable2 bottomEdge = this.getSprite(5);
         if (leftEdge != null) {
            leftEdge.measure(edgeSize);
            this.windowBackgroundBounds.setLeft(this.windowBackgroundBounds.position.x + edgeSize.width);
         }

         if (rightEdge != null) {
            rightEdge.measure(edgeSize);
            this.windowBackgroundBounds.setWidth(this.windowBackgroundBounds.getRight() - edgeSize.width);
         }

         if (topEdge != null) {
            topEdge.measure(edgeSize);
            this.windowBackgroundBounds.setTop(this.windowBackgroundBounds.position.y + edgeSize.height);
         }

         if (bottomEdge != null) {
            bottomEdge.measure(edgeSize);
            this.windowBackgroundBounds.setHeight(this.windowBackgroundBounds.getBottom() - edgeSize.height);
         }

         Size.getPool().release(edgeSize);
      }

      Drawable2 fill = this.getSprite(9);
      if (fill != null) {
         fill.paint(context, this.windowBackgroundBounds);
      }

   }

   /**
    * Only layer-0 widgets take focus; elsewhere this does nothing.
    */
   void setFocused(boolean focused) {
      if (this.layer == 0) {
         this.setFlag(4, focused);
      }

   }

   public final boolean dispatchSimple(int event, boolean recursive) {
      return this.dispatchEvent(event, recursive, null);
   }

   /**
    * Layer 2 is painted only here, with the same offset scheme as paint, and only while visible in
    * the applied style.
    */
   void paintContent(RenderContext context, Rect2 offset) {
      if (this.isVisible()) {
         Rect2 rect = Rect2.getPool().obtain();
         this.mapSize(this.bounds.size, rect);
         rect.position.x += offset.position.x;
         rect.position.y += offset.position.y;
         this.paintLayer(context, 2, rect);
         Rect2.getPool().release(rect);
      }

   }

   public void getPosition(Point2 out) {
      out.copyFrom(this.bounds.position);
   }

   /**
    * Sets padEnd, the right/bottom padding.
    */
   public final void setMargin(Size margin) {
      this.padEnd.copyFrom(margin);
   }

   /**
    * Replaces the whole mode, dropping bits 2 to 16 set by setMode.
    */
   public void setSelected(boolean selected) {
      if (selected) {
         this.mode = 1;
      } else {
         this.mode = 0;
      }

   }

   /**
    * Children are updated while this widget is visible now or becoming visible.
    */
   void updateLayer(int layerIndex) {
      if (this.hasStyle(1) || this.hasCurrentStyle(1)) {
         Vector children = this.layers[layerIndex];

         for (int index = 0; index < children.size(); ++index) {
            ((Widget) children.elementAt(index)).update();
         }
      }

   }

   /**
    * Neither clamped nor copied to scrollTarget, so animateScroll may move it back.
    */
   public final void setScrollPos(Point2 position) {
      this.scrollPos.copyFrom(position);
   }

   public void setVisible(boolean visible) {
      this.setFlag(1, visible);
   }

   /**
    * Returns the live vector.
    */
   public Vector getChildren(int layerIndex) {
      return this.layers[layerIndex];
   }

   public final void setTransparentForClicks(boolean transparentForClicks) {
      this.transparentForClicks = transparentForClicks;
   }

   public final void setTransparentForDrag(boolean transparentForDrag) {
      this.transparentForDrag = transparentForDrag;
   }

   /**
    * Every bit of flag must be set.
    */
   boolean hasStyle(int flag) {
      return (this.style & flag) == flag;
   }

   public final void setTouchWhenDrag(boolean touchWhenDrag) {
      this.touchWhenDrag = touchWhenDrag;
   }

   boolean hasInitialStyle(int flag) {
      return (this.initStyle & flag) == flag;
   }

   public final void setDragAllowed(boolean dragAllowed) {
      this.dragAllowed = dragAllowed;
   }

   /**
    * Reads pendingStyle.
    */
   boolean hasCurrentStyle(int flag) {
      return (this.pendingStyle & flag) == flag;
   }

   public final void setPendingLayout(boolean pendingLayout) {
      this.pendingLayout = pendingLayout;
   }

   /**
    * True when the last applyState flipped this bit.
    */
   boolean isChanged(int flag) {
      return this.hasStyle(flag) != this.hasInitialStyle(flag);
   }

   /**
    * Moves the widget between the parent's vectors before recording the new index.
    */
   void setLayer(int layer) {
      if (this.parent != null) {
         this.parent.moveChild(this, layer);
      }

      this.layer = layer;
   }

   /**
    * While a change is pending only transition sprites are returned, so a slot without one draws
    * nothing until the change applies.
    */
   protected Drawable2 getSprite(int slot) {
      this.lookupKey.value = slot;
      if (this.style != this.pendingStyle) {
         return this.spritesMain != null ? (Drawable2)this.spritesMain.get(this.lookupKey) : null;
      } else {
         return this.spritesAlt != null ? (Drawable2)this.spritesAlt.get(this.lookupKey) : null;
      }
   }

   /**
    * Makes sure the label text is laid out before the subtree layout runs.
    */
   public synchronized void reset() {
      if (this.label != null) {
         this.label.ensureLayout();
      }

      this.updateLayout(true);
   }

   /**
    * First listener found from here upward.
    */
   public GuiSpot.SpotListener getListener() {
      return this.listener != null ? this.listener : (this.parent != null ? this.parent.getListener() : null);
   }

   /**
    * Reuses handlerKey instead of allocating a key per lookup.
    */
   GuiSpot getHandler(int event) {
      if (this.handlers == null) {
         return null;
      } else {
         this.handlerKey.value = event;
         return (GuiSpot)this.handlers.get(this.handlerKey);
      }
   }

   /**
    * Keeps x between content x and content right minus frame width; the lower bound is applied
    * last, so content narrower than the frame pins x to content x. Example: content x -10, width
    * 220, frame 200: range -10 to 10, 50 becomes 10; with width 150 every x becomes -10.
    */
   int clampX(int x) {
      if (this.contentBounds.isEmpty()) {
         this.recomputeContentBounds();
      }

      if (x > this.contentBounds.position.x + this.contentBounds.size.width - this.frame.size.width) {
         x = this.contentBounds.position.x + this.contentBounds.size.width - this.frame.size.width;
      }

      if (x < this.contentBounds.position.x) {
         x = this.contentBounds.position.x;
      }

      return x;
   }

   /**
    * Visible, and either initialized or enabled.
    */
   boolean canInteract() {
      return this.isInitialized() || this.isEnabled() ? this.isVisible() : false;
   }

   /**
    * Same rule as clampX on the vertical axis.
    */
   int clampY(int y) {
      if (this.contentBounds.isEmpty()) {
         this.recomputeContentBounds();
      }

      if (y > this.contentBounds.position.y + this.contentBounds.size.height - this.frame.size.height) {
         y = this.contentBounds.position.y + this.contentBounds.size.height - this.frame.size.height;
      }

      if (y < this.contentBounds.position.y) {
         y = this.contentBounds.position.y;
      }

      return y;
   }

   /**
    * Focuses the interactable layer-0 child with the lowest focus order other than -1, stopping
    * early at order 0; ties go to the earlier child.
    */
   void focusFirst() {
      if (!this.pendingLayout) {
         Vector children = this.layers[0];
         Widget best = null;
         int bestOrder = -1;

         for (int index = 0; index < children.size(); ++index) {
            Widget child = (Widget) children.elementAt(index);
            if (child.canInteract()) {
               int order = child.getFocusOrder();
               if (order != -1 && (order < bestOrder || bestOrder == -1)) {
                  best = child;
                  bestOrder = order;
                  if (order == 0) {
                     break;
                  }
               }
            }
         }

         if (best != null) {
            best.requestFocus();
         }

      }
   }

   /**
    * Highest focus order wins; ties go to the earlier child.
    */
   void focusLast() {
      if (!this.pendingLayout) {
         Vector children = this.layers[0];
         Widget best = null;
         int bestOrder = -1;

         for (int index = 0; index < children.size(); ++index) {
            Widget child = (Widget) children.elementAt(index);
            if (child.canInteract()) {
               int order = child.getFocusOrder();
               if (order != -1 && (order > bestOrder || bestOrder == -1)) {
                  best = child;
                  bestOrder = order;
               }
            }
         }

         if (best != null) {
            best.requestFocus();
         }

      }
   }

   public final boolean fireEvent(int event) {
      return this.dispatchEvent(event, false, null);
   }

   /**
    * Picks the smallest order above the current one, stopping early at current + 1, and wraps to
    * focusFirst. Example: orders 0, 2, 5 with 2 focused go to 5; with 5 focused, back to 0.
    */
   void focusNext() {
      if (!this.pendingLayout) {
         if (this.focused != null) {
            int currentOrder = this.focused.getFocusOrder();
            Vector children = this.layers[0];
            Widget best = null;
            int bestOrder = -1;

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.canInteract()) {
                  int order = child.getFocusOrder();
                  if (order != -1 && order > currentOrder && (order < bestOrder || bestOrder == -1)) {
                     best = child;
                     bestOrder = order;
                     if (order == currentOrder + 1) {
                        break;
                     }
                  }
               }
            }

            if (best != null) {
               best.requestFocus();
            } else {
               this.focusFirst();
            }
         } else {
            this.focusFirst();
         }

      }
   }

   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   /**
    * step 0 means an eighth of the screen height. A target below the position is stepped back
    * until at or above it; otherwise it is set one step above the position. Example: position 100,
    * target 130, step 40 give 90.
    */
   void scrollUp(int step) {
      if (step == 0) {
         step = ScreenManager.getInstance().getHeight() >> 3;
      }

      if (this.scrollPos.y < this.scrollTarget.y) {
         while (this.scrollPos.y < this.scrollTarget.y) {
            this.scrollTarget.y -= step;
         }
      } else {
         this.scrollTarget.y = this.scrollPos.y - step;
      }

      this.scrollTarget.y = this.clampY(this.scrollTarget.y);
   }

   /**
    * Mirror of focusNext: largest order below the current one, stopping early at current - 1,
    * wrapping to focusLast.
    */
   void focusPrevious() {
      if (!this.pendingLayout) {
         if (this.focused != null) {
            int currentOrder = this.focused.getFocusOrder();
            Vector children = this.layers[0];
            Widget best = null;
            int bestOrder = -1;

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.canInteract()) {
                  int order = child.getFocusOrder();
                  if (order != -1 && order < currentOrder && (order > bestOrder || bestOrder == -1)) {
                     best = child;
                     bestOrder = order;
                     if (order == currentOrder - 1) {
                        break;
                     }
                  }
               }
            }

            if (best != null) {
               best.requestFocus();
            } else {
               this.focusLast();
            }
         } else {
            this.focusLast();
         }

      }
   }

   @Override
   public String toString() {
      return "{WIDGET: " + this.getName() + " / " + this.tag + " / " + super.toString() + "}";
   }

   /**
    * Prefers the child above that overlaps horizontally, then the closest in x among later
    * candidates. It falls back to one below, then to the first in focus order. abovePos keeps a
    * copy of the chosen candidate's position.
    */
   public void focusUp() {
      if (!this.pendingLayout) {
         if (this.focused == null) {
            this.focusFirst();
         } else {
            Point2 currentPos = Point2.getPool().obtain();
            Size currentSize = Size.getPool().obtain();
            Point2 candidatePos = Point2.getPool().obtain();
            Size candidateSize = Size.getPool().obtain();
            this.focused.getPosition(currentPos);
            this.focused.getSizeInto(currentSize);
            Widget above = null;
            Point2 abovePos = new Point2();
            Widget below = null;
            Point2 belowPos = new Point2();
            int aboveDistance = -1;
            int belowDistance = -1;
            Vector children = this.layers[0];

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.canInteract() && child.getFocusOrder() != -1) {
                  child.getPosition(candidatePos);
                  child.getSizeInto(candidateSize);
                  // Only top-left corners are compared; a candidate on the same row (equal y)
                  // counts as neither above nor below.
                  int distance = Math.abs(currentPos.x - candidatePos.x);
                  boolean better;
                  if (candidatePos.y < currentPos.y) {
                     better = false;
                     if (above == null) {
                        better = ScreenManager.overlapsX(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (abovePos.y <= candidatePos.y && distance <= aboveDistance) {
                        // A later candidate need not overlap: one at or below the stored y and no
                        // farther in x replaces it. Example: focused at (50,100), A at (40,20)
                        // overlapping, then B at (45,60): B is lower and 5 away against 10, so B
                        // wins.
                        better = true;
                     }

                     if (better) {
                        aboveDistance = Math.abs(currentPos.x - candidatePos.x);
                        abovePos.copyFrom(candidatePos);
                        above = child;
                     }
                  } else if (candidatePos.y > currentPos.y) {
                     better = false;
                     if (below == null) {
                        better = ScreenManager.overlapsX(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (belowPos.y <= candidatePos.y && distance <= belowDistance) {
                        // The fallback below keeps candidates at or below the stored one, so it
                        // favours rows farther down.
                        better = true;
                     }

                     if (better) {
                        belowDistance = Math.abs(currentPos.x - candidatePos.x);
                        belowPos.copyFrom(candidatePos);
                        below = child;
                     }
                  }
               }
            }

            if (above != null) {
               above.requestFocus();
            } else if (below != null) {
               below.requestFocus();
            } else {
               this.focusFirst();
            }

            Point2.getPool().release(currentPos);
            Size.getPool().release(currentSize);
            Point2.getPool().release(candidatePos);
            Size.getPool().release(candidateSize);
         }

      }
   }

   /**
    * Mirror of scrollUp: a target above the position is stepped forward until at or below it,
    * otherwise set one step below; step 0 means an eighth of the screen height.
    */
   public void scrollDown(int step) {
      if (step == 0) {
         step = ScreenManager.getInstance().getHeight() >> 3;
      }

      if (this.scrollPos.y > this.scrollTarget.y) {
         while (this.scrollPos.y > this.scrollTarget.y) {
            this.scrollTarget.y += step;
         }
      } else {
         this.scrollTarget.y = this.scrollPos.y + step;
      }

      this.scrollTarget.y = this.clampY(this.scrollTarget.y);
   }

   /**
    * Mirror of focusUp downward: the first overlapping candidate below, then later ones at or
    * above it with no larger x gap; the fallback above favours higher rows, and with nothing found
    * focus goes to focusLast.
    */
   void focusDown() {
      if (!this.pendingLayout) {
         if (this.focused == null) {
            this.focusLast();
         } else {
            Point2 currentPos = Point2.getPool().obtain();
            Size currentSize = Size.getPool().obtain();
            Point2 candidatePos = Point2.getPool().obtain();
            Size candidateSize = Size.getPool().obtain();
            this.focused.getPosition(currentPos);
            this.focused.getSizeInto(currentSize);
            Widget above = null;
            Point2 abovePos = new Point2();
            Widget below = null;
            Point2 belowPos = new Point2();
            int aboveDistance = -1;
            int belowDistance = -1;
            Vector children = this.layers[0];

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.canInteract() && child.getFocusOrder() != -1) {
                  child.getPosition(candidatePos);
                  child.getSizeInto(candidateSize);
                  int distance = Math.abs(currentPos.x - candidatePos.x);
                  boolean better;
                  if (candidatePos.y > currentPos.y) {
                     better = false;
                     if (below == null) {
                        better = ScreenManager.overlapsX(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (belowPos.y >= candidatePos.y && distance <= belowDistance) {
                        better = true;
                     }

                     if (better) {
                        belowDistance = Math.abs(currentPos.x - candidatePos.x);
                        belowPos.copyFrom(candidatePos);
                        below = child;
                     }
                  } else if (candidatePos.y < currentPos.y) {
                     better = false;
                     if (above == null) {
                        better = ScreenManager.overlapsX(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (abovePos.y >= candidatePos.y && distance <= aboveDistance) {
                        better = true;
                     }

                     if (better) {
                        aboveDistance = Math.abs(currentPos.x - candidatePos.x);
                        abovePos.copyFrom(candidatePos);
                        above = child;
                     }
                  }
               }
            }

            if (below != null) {
               below.requestFocus();
            } else if (above != null) {
               above.requestFocus();
            } else {
               this.focusLast();
            }

            Point2.getPool().release(currentPos);
            Size.getPool().release(currentSize);
            Point2.getPool().release(candidatePos);
            Size.getPool().release(candidateSize);
         }

      }
   }

   /**
    * Unlike scrollUp, a target ahead of the position moves back by a single step, not until it
    * passes the position.
    */
   void scrollLeft(int step) {
      if (step == 0) {
         step = ScreenManager.getInstance().getWidth() >> 3;
      }

      if (this.scrollPos.x < this.scrollTarget.x) {
         this.scrollTarget.x -= step;
      } else {
         this.scrollTarget.x = this.scrollPos.x - step;
      }

      this.scrollTarget.x = this.clampX(this.scrollTarget.x);
   }

   /**
    * Same search as focusUp on the other axis: a left candidate overlapping vertically, then later
    * ones at or right of it with no larger y gap; falls back to the right side, favouring farther
    * right, then focusFirst.
    */
   void focusLeft() {
      if (!this.pendingLayout) {
         if (this.focused == null) {
            this.focusFirst();
         } else {
            Point2 currentPos = Point2.getPool().obtain();
            Size currentSize = Size.getPool().obtain();
            Point2 candidatePos = Point2.getPool().obtain();
            Size candidateSize = Size.getPool().obtain();
            this.focused.getPosition(currentPos);
            this.focused.getSizeInto(currentSize);
            Widget leftOf = null;
            Point2 leftPos = new Point2();
            Widget rightOf = null;
            Point2 rightPos = new Point2();
            int leftDistance = -1;
            int rightDistance = -1;
            Vector children = this.layers[0];

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.canInteract() && child.getFocusOrder() != -1) {
                  child.getPosition(candidatePos);
                  child.getSizeInto(candidateSize);
                  int distance = Math.abs(currentPos.y - candidatePos.y);
                  boolean better;
                  if (candidatePos.x < currentPos.x) {
                     better = false;
                     if (leftOf == null) {
                        better = ScreenManager.overlapsY(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (leftPos.x <= candidatePos.x && distance <= leftDistance) {
                        better = true;
                     }

                     if (better) {
                        leftDistance = Math.abs(currentPos.y - candidatePos.y);
                        leftPos.copyFrom(candidatePos);
                        leftOf = child;
                     }
                  } else if (candidatePos.x > currentPos.x) {
                     better = false;
                     if (rightOf == null) {
                        better = ScreenManager.overlapsY(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (rightPos.x <= candidatePos.x && distance <= rightDistance) {
                        better = true;
                     }

                     if (better) {
                        rightDistance = Math.abs(currentPos.y - candidatePos.y);
                        rightPos.copyFrom(candidatePos);
                        rightOf = child;
                     }
                  }
               }
            }

            if (leftOf != null) {
               leftOf.requestFocus();
            } else if (rightOf != null) {
               rightOf.requestFocus();
            } else {
               this.focusFirst();
            }

            Point2.getPool().release(currentPos);
            Size.getPool().release(currentSize);
            Point2.getPool().release(candidatePos);
            Size.getPool().release(candidateSize);
         }

      }
   }

   /**
    * Mirror of scrollLeft; step 0 means an eighth of the screen width.
    */
   void scrollRight(int step) {
      if (step == 0) {
         step = ScreenManager.getInstance().getWidth() >> 3;
      }

      if (this.scrollPos.x > this.scrollTarget.x) {
         this.scrollTarget.x += step;
      } else {
         this.scrollTarget.x = this.scrollPos.x + step;
      }

      this.scrollTarget.x = this.clampX(this.scrollTarget.x);
   }

   /**
    * Mirror of focusLeft; falls back to the left side and then focusLast.
    */
   void focusRight() {
      if (!this.pendingLayout) {
         if (this.focused == null) {
            this.focusLast();
         } else {
            Point2 currentPos = Point2.getPool().obtain();
            Size currentSize = Size.getPool().obtain();
            Point2 candidatePos = Point2.getPool().obtain();
            Size candidateSize = Size.getPool().obtain();
            this.focused.getPosition(currentPos);
            this.focused.getSizeInto(currentSize);
            Widget leftOf = null;
            Point2 leftPos = new Point2();
            Widget rightOf = null;
            Point2 rightPos = new Point2();
            int leftDistance = -1;
            int rightDistance = -1;
            Vector children = this.layers[0];

            for (int index = 0; index < children.size(); ++index) {
               Widget child = (Widget) children.elementAt(index);
               if (child.canInteract() && child.getFocusOrder() != -1) {
                  child.getPosition(candidatePos);
                  child.getSizeInto(candidateSize);
                  int distance = Math.abs(currentPos.y - candidatePos.y);
                  boolean better;
                  if (candidatePos.x > currentPos.x) {
                     better = false;
                     if (rightOf == null) {
                        better = ScreenManager.overlapsY(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (rightPos.x >= candidatePos.x && distance <= rightDistance) {
                        better = true;
                     }

                     if (better) {
                        rightDistance = Math.abs(currentPos.y - candidatePos.y);
                        rightPos.copyFrom(candidatePos);
                        rightOf = child;
                     }
                  } else if (candidatePos.x < currentPos.x) {
                     better = false;
                     if (leftOf == null) {
                        better = ScreenManager.overlapsY(currentPos, currentSize, candidatePos, candidateSize);
                     } else if (leftPos.x >= candidatePos.x && distance <= leftDistance) {
                        better = true;
                     }

                     if (better) {
                        leftDistance = Math.abs(currentPos.y - candidatePos.y);
                        leftPos.copyFrom(candidatePos);
                        leftOf = child;
                     }
                  }
               }
            }

            if (rightOf != null) {
               rightOf.requestFocus();
            } else if (leftOf != null) {
               leftOf.requestFocus();
            } else {
               this.focusLast();
            }

            Point2.getPool().release(currentPos);
            Size.getPool().release(currentSize);
            Point2.getPool().release(candidatePos);
            Size.getPool().release(candidateSize);
         }

      }
   }

   void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Runs only this widget's own layout mode, not the children's.
    */
   public void refreshState() {
      this.updateLayout(false);
   }

   public final void setId(int id) {
      this.id = id;
   }

   /**
    * Sizes the frame from the label when bounds or text changed. Mode 2: width is the screen
    * width, height comes from the text when 4 is also set, else stays the frame height; mode 4
    * alone: height from the text at the frame width.
    */
   void layoutLabel() {
      RichText text = this.getLabel();
      if (text != null && this.boundsDirty) {
         Size wanted = Size.getPool().obtain();
         Size measured = Size.getPool().obtain();

         try {
            wanted.set((this.mode & 2) != 0 ? ScreenManager.getInstance().getWidth() : this.frame.size.width, this.frame.size.height);
            if ((this.mode & 2) != 0) {
               text.fillSize(wanted.width, wanted);
               if ((this.mode & 4) == 0) {
                  wanted.height = this.frame.size.height;
               }
            } else if ((this.mode & 4) != 0) {
               wanted.height = text.getHeight(wanted.width);
            }

            // A measurement equal to the stored one ends the pass without resizing.
            text.fillSize(wanted.width, measured);
            if (!this.clipSize.equalsSize(measured)) {
               if (!this.frame.size.equalsSize(wanted)) {
                  // Resizes the frame with margins kept and fixes the sized axes as the minimum.
                  this.setBounds(new Rect2(this.frame.position.x, this.frame.position.y, wanted.width, wanted.height), true);
                  if ((this.mode & 2) != 0) {
                     this.minSize.width = this.bounds.size.width;
                  }

                  if ((this.mode & 4) != 0) {
                     this.minSize.height = this.bounds.size.height;
                  }
               }

               text.fillSize(wanted.width, this.clipSize);
            }
         } finally {
            // Cleared even if measuring throws, so the label is not measured again on every
            // update.
            this.boundsDirty = false;
            Size.getPool().release(measured);
            Size.getPool().release(wanted);
         }

      }
   }

   public final void setAnchor(int anchor) {
      this.setAnchorX(anchor);
      this.setAnchorY(anchor);
   }

    /**
     * Its result is ignored by refreshLayout.
     */
    private interface Updater {
       boolean accept(Widget widget);
    }

    /**
     * Returning true skips the default refreshLayout work.
     */
    private interface LayoutInterceptor {
       boolean intercept(Widget widget);
    }

    private interface PostPaintHook {
       boolean afterPaint(Widget widget, Graphics graphics);
    }

    private interface PrePaintFilter {
       boolean skipPaint(Widget widget, Graphics graphics);
    }

    /**
     * Data for event 18: the key code.
     */
    static class Payload {
       public int value = 0;

       public Payload() {
       }

       public Payload(int value) {
          this.value = value;
       }
    }

    /**
     * Data for event 17: previous and current touch points relative to the drag target's top-left.
     */
    static class Span {
       public final Point2 from = new Point2();
       public final Point2 to = new Point2();

       public Span() {
       }
    }

    /**
     * Data for events 4 and 5: the touch point relative to the widget's top-left.
     */
    static class Offset {
       public final Point2 origin = new Point2();

       public Offset() {
       }

       public Offset(int x, int y) {
          this.origin.x = x;
          this.origin.y = y;
       }
   }
}
