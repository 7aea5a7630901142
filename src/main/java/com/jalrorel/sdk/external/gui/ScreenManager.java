/*
 * Singleton that owns the widget layers, routes key and pointer input, runs posted GuiSpot events
 * and draws the screen. Widgets live in a back list and a front stack. Any change to them sets
 * layoutDirty, and the visible list, with the idle pattern background layered in, is rebuilt
 * lazily before hit tests, drawing and ticks. update drains posted events, rebuilds the list,
 * replays one KeyState event and ticks the visible widgets. render draws the list from bottom to
 * top. Key and pointer input follow a capture model: a type 0 event picks a target, which keeps
 * every later event until a type 1 event releases it.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.gui.RenderContext;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class ScreenManager {
    private int width;
    private int height;
    /**
     * Set by requestRedraw and cleared after each render.
     */
    private boolean needsRedraw;
    private boolean ready;
    /**
     * When true, the idle background is layered into the visible list and serves as the fallback
     * target for keys and pointer hits. handleKey and handlePointerEvent then report every event
     * as handled.
     */
    private boolean defaultScreenEnabled;
    /**
     * True when the last rebuild stopped at a widget that covers the screen.
     */
    private boolean topIsModal;
    /**
     * Derived from the screen size in setSize.
     */
    private int textSize;
    private int localeIndex;
    private PlaceholderStub theme;
    private final Point2 clipOrigin;
    /**
     * Looked up by getNamed with lowercased keys.
     */
    private Hashtable namedObjects;
    /**
     * Bottom layer, drawn beneath the idle background and the front stack.
     */
    private final Vector backWidgets;
    /**
     * Top layer. Its last element is the top widget, used for key targeting and by several spot
     * types.
     */
    private final Vector frontWidgets;
    private final Point2 pointerPosition;
    /**
     * Captures key events from a type 0 event until a type 1 event has been delivered.
     */
    private Widget keyTarget;
    /**
     * Captures pointer events in the same way that keyTarget captures keys.
     */
    private Widget pointerTarget;
    /**
     * The top widget that findKeyTarget chose last.
     */
    private Widget focusWidget;
    /**
     * Scratch reference used while the visible list is rebuilt.
     */
    private Widget currentWidget;
    private final PatternBackground idleWidget;
    /**
     * Draw order, bottom first: index 0 is painted first and the last entry is hit-tested first.
     */
    private final Vector visibleWidgets;
    /**
     * Set by any change to the layers or to the default screen; refreshIfDirty rebuilds the
     * visible list lazily.
     */
    private boolean layoutDirty;
    private Widget drawingWidget;
    /**
     * Owner listener consulted by the most recent dispatchEvent call.
     */
    private GuiSpot.SpotListener lastEventHandler;
    /**
     * First-in, first-out queue of posted GuiSpot events, consumed by drainEvents.
     */
    private final Vector pendingEvents;
    private RichText statusText;
    private boolean debugEnabled;
    private TextRenderer textRenderer;
    private int unusedCounter;
    private static ScreenManager instance;
    private int defaultDepth;

    /**
     * Hit-tests the visible list from the topmost entry down and returns the first widget whose
     * own findWidgetAt reports a hit. With no hit it falls back to the idle background when the
     * default screen is enabled, otherwise null. The list is refreshed first, so a widget added
     * since the last frame can already be hit.
     */
    private Widget findWidgetAt(final Point2 point2) {
        this.refreshIfDirty();
        if (this.visibleWidgets.size() > 0) {
            synchronized (this.visibleWidgets) {
                for (int i = this.visibleWidgets.size() - 1; i >= 0; --i) {
                    final Widget widget = (Widget) this.visibleWidgets.elementAt(i);
                    final Widget found = widget.findWidgetAt(point2);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        Widget m = null;
        if (this.isDefaultScreenEnabled()) {
            m = this.idleWidget;
        }
        return m;
    }

    /**
     * Created lazily on the first call; every caller then shares this one instance.
     */
    public static final ScreenManager getInstance() {
        if (ScreenManager.instance == null) {
            ScreenManager.instance = new ScreenManager();
        }
        return ScreenManager.instance;
    }

    /**
     * The flag is cleared before each rebuild, so a change that sets layoutDirty again during the
     * rebuild triggers another pass instead of being lost.
     */
    private final void refreshIfDirty() {
        while (this.layoutDirty) {
            this.layoutDirty = false;
            this.rebuildVisibleList();
        }
    }

    /**
     * Builds visibleWidgets from bottom to top by inserting at index 0 while scanning each stack
     * from the top down. A widget whose coversScreen returns true is treated as modal, and scanning
     * stops there, so nothing beneath it is drawn or hit-tested.
     */
    private final void rebuildVisibleList() {
        boolean b = false;
        synchronized (this.visibleWidgets) {
            this.visibleWidgets.removeAllElements();
            this.topIsModal = false;
            // With no widgets at all and the default screen off, the list stays empty and the
            // shared Rect2, Point2 and Size pools are cleared.
            if (this.backWidgets.size() == 0 && this.frontWidgets.size() == 0 && !this.isDefaultScreenEnabled()) {
                this.resetSubsystems();
            } else {
                // a modal front widget hides everything beneath it
                buildList: {
                    synchronized (this.frontWidgets) {
                        int i = this.frontWidgets.size() - 1;
                        while (i >= 0) {
                            this.currentWidget = (Widget) this.frontWidgets.elementAt(i);
                            this.visibleWidgets.insertElementAt(this.currentWidget, 0);
                            if (this.currentWidget.coversScreen()) {
                                this.topIsModal = true;
                                break buildList;
                            }
                            // The idle background goes in once, directly beneath the topmost
                            // non-covering front widget. Example: front [A, B, C] with none
                            // covering builds [A, B, idle, C].
                            if (!b) {
                                this.visibleWidgets.insertElementAt(this.idleWidget, 0);
                                b = true;
                            }
                            --i;
                        }
                    }
                    // With no front widgets, the idle background is added only when the default
                    // screen is enabled.
                    if (!b && this.isDefaultScreenEnabled()) {
                        this.visibleWidgets.insertElementAt(this.idleWidget, 0);
                    }
                    // Back widgets go beneath the front layer and the idle background.
                    synchronized (this.backWidgets) {
                        int j = this.backWidgets.size() - 1;
                        while (j >= 0) {
                            this.currentWidget = (Widget) this.backWidgets.elementAt(j);
                            this.visibleWidgets.insertElementAt(this.currentWidget, 0);
                            if (this.currentWidget.coversScreen()) {
                                this.topIsModal = true;
                                break;
                            }
                            --j;
                        }
                    }
                }
            }
        }
    }

    private final void resetSubsystems() {
        Rect2.getPool().clear();
        Point2.getPool().clear();
        Size.getPool().clear();
    }

    /**
     * Processes posted events oldest first until the queue is empty, including events posted while
     * draining. An event whose fire returns false is handled by dispatchEvent.
     */
    private final void drainEvents() {
        if (this.pendingEvents.size() > 0) {
            synchronized (this.pendingEvents) {
                while (this.pendingEvents.size() > 0) {
                    final GuiSpot spot = (GuiSpot) this.pendingEvents.elementAt(0);
                    this.pendingEvents.removeElementAt(0);
                    if (!spot.fire()) {
                        this.dispatchEvent(spot);
                    }
                }
            }
        }
    }

    /**
     * Paints in list order, index 0 first, so later entries appear on top. Every widget gets the
     * same pooled full-screen rectangle, which is returned to the pool after the loop.
     */
    private final void renderWidgets(final RenderContext renderContext, final Vector vector) {
        if (vector.size() != 0) {
            synchronized (vector) {
                final Rect2 bounds = Rect2.getPool().obtain();
                this.fillBounds(bounds);
                for (int i = 0; i < vector.size(); ++i) {
                    (this.drawingWidget = (Widget) vector.elementAt(i)).paint(renderContext, bounds);
                    this.drawingWidget.paintContent(renderContext, bounds);
                }
                Rect2.getPool().release(bounds);
            }
        }
    }

    /**
     * Updates widgets from the topmost down, the reverse of drawing order.
     */
    private final void tickWidgets(final Vector vector) {
        if (vector.size() != 0) {
            synchronized (vector) {
                for (int i = vector.size() - 1; i >= 0; --i) {
                    ((Widget) vector.elementAt(i)).update();
                }
            }
        }
    }

    /**
     * Keys are lowercased before lookup; with no table, every name yields null.
     */
    Object getNamed(final String key) {
        return (this.namedObjects == null) ? null : this.namedObjects.get(key.toLowerCase());
    }

    /**
     * Copies the current clip of graphics into rect2.
     */
    public static void captureClip(final Graphics graphics, final Rect2 rect2) {
        rect2.setBounds(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * True when the horizontal span of the second box, starting at secondPos with secondSize's width,
     * overlaps the span of the first. Example: first [10,20), second x=5 width 8 covers [5,13) and
     * overlaps.
     */
    public static boolean overlapsX(final Point2 firstPos, final Size firstSize, final Point2 secondPos, final Size secondSize) {
        // In the third branch the second box starts left of the first and ends past its right
        // edge, so it spans the first. Example: first [10,20), second x=5 width 20 covers [5,25)
        // and overlaps.
        return (secondPos.x >= firstPos.x) ? (secondPos.x < firstPos.x + firstSize.width) : ((secondPos.x + secondSize.width <= firstPos.x + firstSize.width) ? (secondPos.x + secondSize.width > firstPos.x) : (secondPos.x <= firstPos.x && secondPos.x + secondSize.width >= firstPos.x + firstSize.width));
    }

    /**
     * The event itself is not used. The target is the top front widget, otherwise the idle
     * background if the default screen is enabled, otherwise null. The chosen top widget is also
     * stored in focusWidget.
     */
    private Widget findKeyTarget(final EventQueue.PendingEvent pendingEvent) {
        this.focusWidget = this.getTopWidget();
        return (this.focusWidget != null) ? this.focusWidget : (this.isDefaultScreenEnabled() ? this.idleWidget : null);
    }

    /**
     * Replaces the clip with rect2, whereas intersectClip narrows the existing clip to rect2.
     */
    public static void applyClip(final Graphics graphics, final Rect2 rect2) {
        graphics.setClip(rect2.position.x, rect2.position.y, rect2.size.width, rect2.size.height);
    }

    /**
     * Vertical counterpart of overlapsX, with the same case split on whether secondPos lies above the
     * first box.
     */
    public static boolean overlapsY(final Point2 firstPos, final Size firstSize, final Point2 secondPos, final Size secondSize) {
        return (secondPos.y >= firstPos.y) ? (secondPos.y < firstPos.y + firstSize.height) : ((secondPos.y + secondSize.height <= firstPos.y + firstSize.height) ? (secondPos.y + secondSize.height > firstPos.y) : (secondPos.y <= firstPos.y && secondPos.y + secondSize.height >= firstPos.y + firstSize.height));
    }

    public static void intersectClip(final Graphics graphics, final Rect2 rect2) {
        graphics.clipRect(rect2.position.x, rect2.position.y, rect2.size.width, rect2.size.height);
    }

    /**
     * Text size is the larger screen side divided by 40, never below 18. Example: 480x640 gives
     * 16, which is raised to 18; 800x1280 gives 32. Also refreshes the locale index, clears
     * KeyState's canvas and drops all key flags.
     */
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.textSize = Math.max(this.width, this.height) / 40;
        if (this.textSize < 18) {
            this.textSize = 18;
        }
        this.localeIndex = Strings.getActiveLocalizationIndex();
        KeyState.setCanvas(null);
        this.resetKeyFlags();
    }

    /**
     * Sets rect2 to the whole screen at the origin, using the size from setSize.
     */
    public void fillBounds(final Rect2 rect2) {
        rect2.setBounds(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Adds a non-null widget either to the front stack, where it becomes the top and takes focus,
     * or to the back layer; null is ignored. The widget receives dispatchSimple(7, true), key
     * flags are cleared, and the visible list is rebuilt on the next refresh. Here, in
     * removeWidget and in removeAllWidgets, backWidgets is locked before frontWidgets.
     */
    public void addWidget(final Widget widget, final boolean b) {
        synchronized (this.backWidgets) {
            synchronized (this.frontWidgets) {
                if (widget != null) {
                    if (b) {
                        this.frontWidgets.addElement(widget);
                    } else {
                        this.backWidgets.addElement(widget);
                    }
                    widget.dispatchSimple(7, true);
                    if (b) {
                        widget.requestFocus();
                    }
                    this.resetKeyFlags();
                    this.layoutDirty = true;
                }
            }
        }
    }

    /**
     * Wraps the bitmap font in a type-1 TextRenderer.
     */
    public void setFontSource(final BitmapFont fontSource) {
        this.setTextRenderer(new TextRenderer(fontSource));
    }

    /**
     * Only queues the event; it runs on the next update through drainEvents.
     */
    void postEvent(final GuiSpot guiSpot) {
        this.pendingEvents.addElement(guiSpot);
    }

    public void setTextRenderer(final TextRenderer textRenderer) {
        this.textRenderer = textRenderer;
    }

    /**
     * Rebuilds the visible list if needed, draws it bottom to top and clears any redraw request.
     */
    public void render(final RenderContext renderContext) {
        this.refreshIfDirty();
        this.renderWidgets(renderContext, this.visibleWidgets);
        if (this.needsRedraw) {
            this.needsRedraw = false;
        }
    }

    /**
     * The default screen controls whether the idle background is layered in, so the visible list
     * is marked for rebuild.
     */
    public void setDefaultScreenEnabled(final boolean defaultScreenEnabled) {
        this.defaultScreenEnabled = defaultScreenEnabled;
        this.layoutDirty = true;
    }

    /**
     * True for front-stack widgets and for the idle background; back-layer widgets count as not
     * stacked.
     */
    public boolean isStacked(final Widget o) {
        return this.frontWidgets.contains(o) || o == this.idleWidget;
    }

    /**
     * A type 0 event picks a new target through findKeyTarget, replacing any captured one. Every
     * event goes to the current target, and a type 1 event releases the target after delivery.
     * Returns true if a target was held or found, or if the default screen is enabled. Example: a
     * type 0 event with no front widget and the default screen off leaves no target and returns
     * false.
     */
    public synchronized boolean handleKey(final EventQueue.PendingEvent pendingEvent) {
        boolean handled = false;
        boolean captured;
        if (this.keyTarget != null) {
            captured = true;
        } else {
            captured = false;
        }
        if (pendingEvent.type == 0) {
            final Widget keyTarget = this.findKeyTarget(pendingEvent);
            if (keyTarget != null) {
                this.keyTarget = keyTarget;
                captured = true;
            } else {
                this.keyTarget = null;
                captured = false;
            }
        }
        if (this.keyTarget != null) {
            this.keyTarget.handleKey(pendingEvent);
            if (pendingEvent.type == 1) {
                this.keyTarget = null;
            }
        }
        if (captured || this.isDefaultScreenEnabled()) {
            handled = true;
        }
        return handled;
    }

    /**
     * Same capture model as handleKey, except that a type 0 event stores its coordinates and picks
     * the widget under them with findWidgetAt.
     */
    public synchronized boolean handlePointerEvent(final EventQueue2.QueuedEvent queuedEvent) {
        boolean handled = false;
        boolean captured;
        if (this.pointerTarget != null) {
            captured = true;
        } else {
            captured = false;
        }
        if (queuedEvent.type == 0) {
            this.pointerPosition.setPosition(queuedEvent.x, queuedEvent.y);
            final Widget widgetAt = this.findWidgetAt(this.pointerPosition);
            if (widgetAt != null) {
                this.pointerTarget = widgetAt;
                captured = true;
            } else {
                this.pointerTarget = null;
                captured = false;
            }
        }
        if (this.pointerTarget != null) {
            this.pointerTarget.onPointerEvent(queuedEvent);
            if (queuedEvent.type == 1) {
                this.pointerTarget = null;
            }
        }
        if (captured || this.isDefaultScreenEnabled()) {
            handled = true;
        }
        return handled;
    }

    public int getTextSize() {
        return this.textSize;
    }

    /**
     * Sends dispatchSimple(6, true) first, so the widget is notified while still attached. It is
     * then removed from its root and from both layers. A widget in neither layer is still notified
     * and detached; null is ignored.
     */
    public void removeWidget(final Widget o) {
        synchronized (this.backWidgets) {
            synchronized (this.frontWidgets) {
                if (o != null) {
                    o.dispatchSimple(6, true);
                    final Widget root = o.getRoot();
                    if (root != null) {
                        root.removeChild(o);
                    }
                    this.backWidgets.removeElement(o);
                    this.frontWidgets.removeElement(o);
                    this.resetKeyFlags();
                    this.layoutDirty = true;
                }
            }
        }
    }

    public void dispatchEvent(final GuiSpot guiSpot) {
        if (guiSpot != null) {
            final Widget owner = guiSpot.getOwner();
            // When the type is above 65536 and the owner has a listener, that listener is tried
            // first, and a true result ends handling. Types up to 65536 always take the built-in
            // path. A type above 65536 that reaches the switch matches no case, since the cases
            // run from 1 to 37.
            if (owner == null || guiSpot.getSpotType() <= 65536 || (this.lastEventHandler = owner.getListener()) == null || !this.lastEventHandler.onSpot(guiSpot)) {
                final Rect2 bounds = Rect2.getPool().obtain();
                final Point2 position = Point2.getPool().obtain();
                final Size size = Size.getPool().obtain();
                // Every case ends in break rather than return, so the pooled bounds, position and
                // size are released after the switch. A return inside the switch would keep them
                // out of their pools.
                switch (guiSpot.getSpotType()) {
                    case 1:
                    case 2: {
                        final Widget widget;
                        final boolean recursive;
                        // Type 1 sends to the owner non-recursively; type 2 sends to the top front
                        // widget with recursive set to true.
                        if (guiSpot.getSpotType() == 1) {
                            widget = guiSpot.getOwner();
                            recursive = false;
                        } else {
                            widget = this.getTopWidget();
                            recursive = true;
                        }
                        if (widget != null) {
                            // A spot value of 0 falls back to the flags, and the data is passed
                            // only when the code sent equals the flags. Example: value 0 with
                            // flags 9 sends 9 with data; value 5 with flags 9 sends 5 with null.
                            int spotValue = guiSpot.getSpotValue();
                            if (spotValue == 0) {
                                spotValue = guiSpot.getFlags();
                            }
                            final Object data = guiSpot.getData();
                            widget.dispatchEvent(spotValue, recursive, (spotValue != guiSpot.getFlags()) ? null : data);
                            break;
                        }
                        break;
                    }
                    // Pushes the payload onto the front stack, making it the focused top widget.
                    case 3: {
                        this.addWidget((Widget) guiSpot.getPayload(), true);
                        break;
                    }
                    // Removes the top of the front stack; with an empty stack, removeWidget
                    // receives null and does nothing.
                    case 4: {
                        this.removeWidget(this.getTopWidget());
                        break;
                    }
                    case 5: {
                        ((Widget) guiSpot.getPayload()).layoutAndFocus();
                        break;
                    }
                    case 6: {
                        final Widget topWidget = this.getTopWidget();
                        final Widget widget2 = (Widget) guiSpot.getPayload();
                        if (topWidget != null && widget2 != null) {
                            // The payload is attached as a child of the top front widget and sent
                            // the same dispatchSimple(7, true) that addWidget sends.
                            topWidget.addChild(widget2);
                            widget2.dispatchSimple(7, true);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        this.removeWidget((Widget) guiSpot.getPayload());
                        break;
                    }
                    case 8: {
                        final Widget top = this.getTopWidget();
                        // Searches the top front widget for the child matching the spot value,
                        // passing true, and focuses that child if found.
                        final Widget child = top != null ? top.findChild(guiSpot.getSpotValue(), true) : null;
                        if (top != null && child != null) {
                            child.requestFocus();
                            break;
                        }
                        break;
                    }
                    case 9: {
                        // Types 9 to 24 act on the owner only and are skipped when it is null.
                        // Types 15 and 16 set or clear the flag named by the spot value, and 17 to
                        // 20 scroll by that value.
                        if (owner != null) {
                            owner.focusNext();
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (owner != null) {
                            owner.focusPrevious();
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (owner != null) {
                            owner.focusUp();
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (owner != null) {
                            owner.focusDown();
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (owner != null) {
                            owner.focusLeft();
                            break;
                        }
                        break;
                    }
                    case 14: {
                        if (owner != null) {
                            owner.focusRight();
                            break;
                        }
                        break;
                    }
                    case 15: {
                        if (owner != null) {
                            owner.setFlag(guiSpot.getSpotValue(), true);
                            break;
                        }
                        break;
                    }
                    case 16: {
                        if (owner != null) {
                            owner.setFlag(guiSpot.getSpotValue(), false);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (owner != null) {
                            owner.scrollUp(guiSpot.getSpotValue());
                            break;
                        }
                        break;
                    }
                    case 18: {
                        if (owner != null) {
                            owner.scrollDown(guiSpot.getSpotValue());
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (owner != null) {
                            owner.scrollLeft(guiSpot.getSpotValue());
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (owner != null) {
                            owner.scrollRight(guiSpot.getSpotValue());
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (owner != null) {
                            owner.scrollToTop();
                            break;
                        }
                        break;
                    }
                    case 22: {
                        if (owner != null) {
                            owner.scrollToBottom();
                            break;
                        }
                        break;
                    }
                    case 23: {
                        if (owner != null) {
                            owner.scrollToStart();
                            break;
                        }
                        break;
                    }
                    case 24: {
                        if (owner != null) {
                            owner.scrollToEnd();
                            break;
                        }
                        break;
                    }
                    case 25: {
                        final Widget scrolled = guiSpot.getOwner();
                        final Widget thumb = (Widget) guiSpot.getPayload();
                        if (scrolled != null && thumb != null) {
                            final Widget root = thumb.getRoot();
                            if (root != null) {
                                // The scroll offset is the vertical scroll position plus the
                                // height of the start padding.
                                final int scrollOffset = scrolled.getScrollPos().y + scrolled.getPadStart().height;
                                final int contentHeight = scrolled.getContentBounds().size.height;
                                final int frameHeight = scrolled.getFrame().size.height;
                                thumb.getSizeInto(size);
                                // Moves the thumb in proportion to the owner's scroll. The offset
                                // divided by (content height minus frame height) is applied to
                                // (root height minus thumb height). Content that fits keeps the thumb at the top.
                                final int thumbY = contentHeight == frameHeight ? 0 : (root.getFrame().size.height - size.height) * scrollOffset / (contentHeight - frameHeight);
                                thumb.getPosition(position);
                                thumb.setPosition(new Point2(position.x, thumbY));
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 27: {
                        final Widget widget2 = (Widget) guiSpot.getPayload();
                        final Widget widget;
                        // Only flags 4 and 5 are handled, and the data then has to be the Offset
                        // whose origin is tested.
                        if ((widget = guiSpot.getOwner()) != null && (guiSpot.getFlags() == 4 || guiSpot.getFlags() == 5)) {
                            final Widget.Offset offset = (Widget.Offset) guiSpot.getData();
                            if (widget2 != null) {
                                if (widget2.getRoot() != null) {
                                    widget2.copyBoundsTo(bounds);
                                    // With a payload attached to a root, a point at or above the
                                    // payload's top fires 13 on the owner, and a point at or past
                                    // getBottom() fires 14. A point inside fires nothing, and a
                                    // payload without a root does nothing.
                                    if (offset.origin.y <= bounds.position.y) {
                                        widget.fireEvent(13);
                                        break;
                                    }
                                    if (offset.origin.y >= bounds.getBottom()) {
                                        widget.fireEvent(14);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            else {
                                // Without a payload, the owner's height is split in half. Example:
                                // for height 100, y 30 fires 13, while y 50 and y 70 fire 14.
                                widget.copyBoundsTo(bounds);
                                if (offset.origin.y < bounds.size.height >> 1) {
                                    widget.fireEvent(13);
                                    break;
                                }
                                widget.fireEvent(14);
                            }
                        }
                        break;
                    }
                    case 29: {
                        final Widget thumb = (Widget) guiSpot.getPayload();
                        final Widget scrolled;
                        // Only flags 17 is handled, with the data carrying the drag Span whose end
                        // point places the thumb.
                        if ((scrolled = guiSpot.getOwner()) != null && thumb != null && guiSpot.getFlags() == 17) {
                            final Widget root = thumb.getRoot();
                            if (root != null) {
                                final Widget.Span span = (Widget.Span) guiSpot.getData();
                                thumb.getSizeInto(size);
                                final int thumbRange = root.getFrame().size.height - size.height;
                                thumb.getPosition(position);
                                final Point2 dest = new Point2();
                                thumb.toContentPoint(span.to, false, dest);
                                thumb.getSizeInto(size);
                                // Centres the thumb on the drag point, clamps it to [0, root
                                // height minus thumb height], then maps it back to a scroll
                                // offset. A thumb as tall as its root has no range and leaves the scroll at
                                // the top.
                                int thumbY = dest.y - (size.height >> 1);
                                if (thumbY < 0) {
                                    thumbY = 0;
                                }
                                else if (thumbY > thumbRange) {
                                    thumbY = thumbRange;
                                }
                                // Example: root 200 and thumb 40 give a range of 160. A drag to y
                                // 100 centres the thumb at 80, and content 300 over frame 100
                                // yields scroll 200*80/160 = 100. Content shorter than its frame
                                // gives a negative result, and nothing moves.
                                final int scrollY = thumbRange == 0 ? 0 : (scrolled.getContentBounds().size.height - scrolled.getFrame().size.height) * thumbY / thumbRange;
                                if (scrollY >= 0) {
                                    scrolled.setScrollPos(new Point2(scrolled.getScrollPos().x, scrollY));
                                    // The scroll target is set to the new position as well as the
                                    // position itself.
                                    scrolled.setScrollTarget(scrolled.getScrollPos());
                                    thumb.getPosition(position);
                                    thumb.setPosition(new Point2(position.x, thumbY));
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 31: {
                        if (guiSpot.getFlags() == 256) {
                            final Slider.ValueHolder valueHolder = (Slider.ValueHolder) guiSpot.getData();
                            System.out.println("m_soundManager.setSoundLevel(sliderData.value); STUB");
                            break;
                        }
                        break;
                    }
                    case 32: {
                        if (guiSpot.getFlags() == 256) {
                            final Slider.ValueHolder valueHolder2 = (Slider.ValueHolder) guiSpot.getData();
                            System.out.println("m_soundManager.setSoundLevel(sliderData.value); STUB");
                            break;
                        }
                        break;
                    }
                    case 33: {
                        if (guiSpot.getFlags() == 256) {
                            final Slider.ValueHolder valueHolder3 = (Slider.ValueHolder) guiSpot.getData();
                            System.out.println("m_soundManager.setMusicLevel(sliderData.value); STUB");
                            break;
                        }
                        break;
                    }
                    case 34: {
                        final Widget widget;
                        if ((widget = guiSpot.getOwner()) != null) {
                            final Widget.Payload payload = new Widget.Payload(guiSpot.getSpotValue());
                            // Spot value 11 is sent as 513 and 12 as 514, and every other value as
                            // 18. Each is sent non-recursively with the payload.
                            if (payload.value == 11) {
                                widget.dispatchEvent(513, false, payload);
                            }
                            else if (payload.value == 12) {
                                widget.dispatchEvent(514, false, payload);
                            }
                            else {
                                widget.dispatchEvent(18, false, payload);
                            }
                            break;
                        }
                        break;
                    }
                    case 35: {
                        String s = (String) guiSpot.getPayload();
                        if (s != null) {
                            // A string without "://" gets an http scheme before the browser is
                            // opened; a null payload is ignored.
                            if (s.indexOf("://") < 0) {
                                s = "http://" + s;
                            }
                            Utils.openBrowser(s);
                            break;
                        }
                        break;
                    }
                    case 36: {
                        // Every widget is removed, each receiving its removal notification, before
                        // HCLib.destroy runs.
                        this.removeAllWidgets();
                        HCLib.destroy();
                        break;
                    }
                    case 37: {
                        final Widget widget;
                        if ((widget = guiSpot.getOwner()) != null && guiSpot.getFlags() == 17) {
                            final Widget.Span span2 = (Widget.Span) guiSpot.getData();
                            // The owner scrolls by the drag start minus the drag end. Example: a
                            // drag from (50, 80) to (60, 70) calls scrollBy(-10, 10).
                            widget.scrollBy(span2.from.x - span2.to.x, span2.from.y - span2.to.y);
                            break;
                        }
                        break;
                    }
                }
                Rect2.getPool().release(bounds);
                Point2.getPool().release(position);
                Size.getPool().release(size);
            }
        }
    }

    public boolean isDefaultScreenEnabled() {
        return this.defaultScreenEnabled;
    }

    /**
     * KeyState is static, so this clears the flags for every user of that class.
     */
    public void resetKeyFlags() {
        KeyState.clearKeyFlags();
    }

    /**
     * Counts the front stack only; back-layer widgets are excluded.
     */
    public int getWidgetCount() {
        return this.frontWidgets.size();
    }

    /**
     * The last element of the stack is the top. If the stack empties between the size check and
     * lastElement, the NoSuchElementException is caught and null is returned.
     */
    public Widget getTopWidget() {
        if (this.frontWidgets.size() > 0) {
            synchronized (this.frontWidgets) {
                try {
                    return (Widget) this.frontWidgets.lastElement();
                }
                catch (Exception ex) {}
            }
        }
        return null;
    }

    /**
     * Removes back widgets first, then front widgets, each layer from its last element down. Each
     * removeWidget call takes the element out of its vector, which ends the inner loop.
     */
    void removeAllWidgets() {
        synchronized (this.backWidgets) {
            synchronized (this.frontWidgets) {
                final Vector[] array = { this.backWidgets, this.frontWidgets };
                for (int i = 0; i < array.length; ++i) {
                    while (array[i].size() > 0) {
                        try {
                            this.removeWidget((Widget) array[i].lastElement());
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
    }

    /**
     * Per-frame step. Events drain first because they may add or remove widgets. The rebuild then
     * reflects those changes before one queued key event is replayed and the visible widgets are
     * ticked.
     */
    public void update() {
        this.drainEvents();
        this.refreshIfDirty();
        KeyState.playNextKeyEvent();
        if (this.visibleWidgets.size() != 0) {
            this.tickWidgets(this.visibleWidgets);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getLocaleIndex() {
        return this.localeIndex;
    }

    public PlaceholderStub getTheme() {
        return this.theme;
    }

    public TextRenderer getTextRenderer() {
        return this.textRenderer;
    }

    RichText getStatusText() {
        return this.statusText;
    }

    /**
     * Sets the flag that the next render clears.
     */
    void requestRedraw() {
        this.needsRedraw = true;
    }

    /**
     * Sizes stay 0 until setSize runs, and layoutDirty starts true so the first refresh builds the
     * visible list. frontWidgets is a Stack, whose last element is the top. debugEnabled copies
     * keyFlagV as it stands at construction.
     */
    private ScreenManager() {
        this.width = 0;
        this.height = 0;
        this.needsRedraw = false;
        this.ready = false;
        this.defaultScreenEnabled = false;
        this.topIsModal = false;
        this.textSize = 0;
        this.theme = null;
        this.clipOrigin = new Point2();
        this.namedObjects = null;
        this.backWidgets = new Vector();
        this.frontWidgets = new Stack();
        this.pendingEvents = new Vector();
        this.pointerPosition = new Point2();
        this.keyTarget = null;
        this.pointerTarget = null;
        this.focusWidget = null;
        this.currentWidget = null;
        this.idleWidget = new PatternBackground();
        this.visibleWidgets = new Vector(5);
        this.layoutDirty = true;
        this.drawingWidget = null;
        this.lastEventHandler = null;
        this.statusText = null;
        this.debugEnabled = KeyState.keyFlagV;
        this.textRenderer = null;
        this.unusedCounter = 0;
        this.defaultDepth = 5;
        (this.statusText = new RichText()).setSource("...");
        this.ready = true;
        this.height = 0;
        this.width = 0;
    }

    static {
        ScreenManager.instance = null;
    }
}
