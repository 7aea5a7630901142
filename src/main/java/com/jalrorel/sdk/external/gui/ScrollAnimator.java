package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;

import java.util.Vector;

/**
 * Scrolling sequencer.<br>
 * Works within {@link ArticleListPanel}: expands or collapses the full text panel of an article over time
 * and scrolls the list so that the expanded article stays visible.<br>
 * {@link #scrollTo(int, OnResultListener)} starts expanding (STATE_FOCUS_ACTIVE), which ends in STATE_FOCUS_DONE;
 * {@link #scrollBack(int, OnResultListener)} starts collapsing (STATE_BLUR_ACTIVE), which ends in STATE_BLUR_DONE.
 */
class ScrollAnimator {

    /** References parent layout object.<br> */
    private ArticleListPanel owner = null;
    /** The scroller panel this animator bound to. */
    private AbstractLayout container = null;
    /** The article expanded content panel (if any) this animator active for. */
    private Widget fullTextPanel = null;
    /** Handler for focusing to detail of article. */
    private OnResultListener finishedListener = null;
    /** Handler for returning from article detail of article. */
    private OnResultListener returnListener = null;
    /** Utility var. */
    private final Point2 viewport = new Point2();
    /** Utility var. */
    private final Size contentSize = new Size();
    /** Utility var. */
    private final Point2 visibleRect = new Point2();
    /** Utility var. */
    private final Point2 textBounds = new Point2();
    /** Index of the page this controller is associated with.<br> */
    private int pageIndex;
    /** Index of the animator that was started last; shared by all animators. */
    private static int activePage;
    /** Current animation state. */
    private int state;
    /** Scrolling duration. */
    private long duration;
    /** Animation elapsed time. */
    private long elapsed;
    /** Interpolation bound. */
    private int fromOffset;
    /** Current scrolled. */
    private int currentOffset;
    /** Collapsed offset. */
    private int toOffset;
    /** Interpolation bound, expanded panel size and screen bounds of the scroller pane. */
    private int startOffset, totalSize, maxScroll, minScroll;
    /** Initialization flag. */
    private boolean initialized, dirty;

    /**
     * Create new animator.
     *
     * @param owner The parent menu associated with.
     */
    public ScrollAnimator(ArticleListPanel owner, int pageIndex) {

        this.pageIndex = pageIndex;
        this.owner = owner;
        this.container = owner.scroller;
        // clear initial state(s)
        state = STATE_IDLE;
        duration = elapsed = 0;
        // setup coordinate prerequisites
        fromOffset = currentOffset = toOffset = totalSize =
            maxScroll = minScroll = 0;
        // finish initialization
        initialized = dirty = false;
    }

    private void setScrollOffset(int offset) {

        // The Size is borrowed from a pool and must be returned when done. Only the height
        // changes, since that drives the expand and collapse.
        final Size outSize = Size.getPool().obtain();
        final Widget panel = fullTextPanel;
        panel.getSizeInto(outSize);
        outSize.height = offset;
        panel.setMinSize(outSize);
        currentOffset = offset;
        dirty = true;
        Size.getPool().add(outSize);
    }

    private final void adjustToFocus() {

        if (state == STATE_FOCUS_ACTIVE || state == STATE_FOCUS_DONE) {
            final ArticleListPanel owner = this.owner;
            final int index = owner.elementControllers.indexOf(this);
            // Only the animator started last adjusts scrolling, so earlier animators do not fight
            // over it.
            if (activePage == index) {
                // continue transition
                final Widget artice = fullTextPanel;
                textBounds.setPosition(0, 0);
                artice.toScreen(textBounds, viewport);
                artice.getSizeInto(contentSize);
                final Widget root = container.getRoot();
                final Size scrollEnd = root.getPadEnd();
                final int viewportLimit = maxScroll - scrollEnd.height;
                // Scrolls only when the bottom of the expanded text would pass below the visible
                // end of the scroller, padding excluded.
                if (viewport.y + contentSize.height > viewportLimit) {
                    // compensate the offset to reach focus
                    final int d = viewport.y + contentSize.height - viewportLimit;
                    final int currentIndex = getPageIndex();
                    final Vector panels = owner.elementPanels;
                    final Widget ctrl = (Widget) panels.elementAt(currentIndex);
                    textBounds.setPosition(0, 0);
                    ctrl.toScreen(textBounds, visibleRect);
                    final int ctrlOffset = visibleRect.y - d;
                    // The scroll is capped so that the article header is not pushed above the top
                    // of the pane. For example, with d=40, header y=10 and minScroll=20, it
                    // scrolls 30.
                    final int adjust = (ctrlOffset < minScroll) ? d - (minScroll - ctrlOffset) : d;
                    // The first and last articles snap to the end of the list instead of scrolling
                    // by a delta.
                    if (currentIndex == 0)
                        root.scrollToTop();
                    else if (currentIndex == panels.size() - 1)
                        root.scrollToBottom();
                    else
                        root.scrollDown(adjust);
                }
            }
        }
    }

    //------------------------------ [EVENT DISPATCHING SESSION] ---------------------------------//

    /** Initializes animation. */
    void initialize() {

        if (!initialized) {
            final ArticleListPanel owner = this.owner;
            final Widget article = (Widget) owner.elementPanels.elementAt(pageIndex);
            fullTextPanel = owner.lookupNode(article, owner.elementTemplates, "fullTextContainer");
            final Widget textPanel = owner.lookupNode(article, owner.elementTemplates, "textPanel");
            final Widget gotoBtn = owner.lookupNode(article, owner.elementTemplates, "gotoBtn");
            final Size textSize = new Size();
            textPanel.getSizeInto(textSize);
            final Size gotoSize = new Size();
            gotoBtn.getSizeInto(gotoSize);
            // The expanded height is the text height, plus the goto button when it is visible,
            // plus a quarter of the button height as a margin.
            totalSize = textSize.height + (gotoBtn.isVisible() ? gotoSize.height : 0) + (gotoSize.height >> 2);
            setScrollOffset(0);
            // cache scroll prequisites
            final Widget pane = owner.lookupNode(owner.getRootNode(), owner.panelTemplates, "scrollerPane");
            final Point2 outCoord = new Point2();
            pane.toScreen(new Point2(0, 0), outCoord);
            minScroll = outCoord.y; // get screen top coord
            final Point2 outEnd = new Point2();
            final Size panelSize = new Size();
            pane.getSizeInto(panelSize);
            pane.toScreen(new Point2(0, panelSize.height), outEnd);
            maxScroll = outEnd.y; // get screen bottom coord
            initialized = true;
        }
    }

    /** Setup animator for focus state transition. */
    void scrollTo(int timeSlot, OnResultListener listener) {

        if (state != STATE_FOCUS_ACTIVE && state != STATE_FOCUS_DONE) {
            finishedListener = listener;
            state = STATE_FOCUS_ACTIVE;
            duration = timeSlot;
            fromOffset = toOffset;
            startOffset = totalSize;
            // Elapsed time is started in proportion to the current height, so reversing partway
            // through resumes smoothly. This divides by totalSize, which must not be 0.
            elapsed = (int) ((float) duration * currentOffset / totalSize);
            setScrollOffset(currentOffset);
            updateActivePage();
        }
    }

    /** Advances the running transition by the given time. */
    void update(long elapsed) {

        if (dirty) {
            adjustToFocus();
            dirty = false;
        }
        if (state != STATE_IDLE && state != STATE_FOCUS_DONE && state != STATE_BLUR_DONE) {
            if (this.elapsed < duration) {
                int offset;
                switch (state) {
                    case STATE_FOCUS_ACTIVE: {
                        // Height grows linearly from 0 toward totalSize (toOffset stays 0).
                        offset = (int) (this.elapsed / (double) duration * (startOffset - fromOffset));
                        break;
                    }
                    case STATE_BLUR_ACTIVE: {
                        offset = (int) ((1.0 - this.elapsed / (double) duration) * (fromOffset - startOffset));
                        break;
                    }
                    default:
                        throw new IllegalStateException();
                }
                setScrollOffset(offset);
                // A frame is drawn before elapsed advances, so finish() runs on the first update
                // after the time is used up.
                this.elapsed += elapsed;
            } else
                finish();
        }
    }

    /** Completes focus/blur transition. */
    void finish() {

        switch (state) {
            case STATE_FOCUS_ACTIVE:
                state = STATE_FOCUS_DONE;
                setScrollOffset(totalSize);
                // The listener is called on every finish, so it must not be null.
                finishedListener.onResult(new Integer(getPageIndex()));
                break;
            case STATE_BLUR_ACTIVE:
                state = STATE_BLUR_DONE;
                setScrollOffset(toOffset);
                returnListener.onResult(new Integer(getPageIndex()));
                break;
            default:
                throw new IllegalStateException();
        }
        elapsed = 0;
    }

    /** Setup animator for blur state transition. */
    void scrollBack(int timeSlot, OnResultListener listener) {

        if (state != STATE_BLUR_ACTIVE && state != STATE_BLUR_DONE) {
            returnListener = listener;
            state = STATE_BLUR_ACTIVE;
            duration = timeSlot;
            // For example, with a duration of 400, a height of 30 and a totalSize of 120, elapsed
            // becomes 300, and the collapse continues from 30 down to 0.
            elapsed = (int) (duration * (1 - (float) currentOffset / totalSize));
            fromOffset = totalSize;
            startOffset = toOffset;
            updateActivePage();
        }
    }

    void updateActivePage() {

        activePage = owner.elementControllers.indexOf(this);
    }

    //------------------------------------------------------------------------------------------//

    /** Indicates whether animator was initialized. */
    public boolean isInitialized() {

        return initialized;
    }

    /** Indicates the page associated. Can be used as identifier. */
    public int getPageIndex() {

        return pageIndex;
    }

    /**
     * Returns current transition state.
     */
    public int getState() {

        return this.state;
    }
    // animation constants
    /**
     * Default state.
     */
    static final int STATE_IDLE = 0;
    /**
     * Process focus transition state.
     */
    static final int STATE_FOCUS_ACTIVE = 1;
    /**
     * Finished focus transition state.
     */
    static final int STATE_FOCUS_DONE = 2;
    /**
     * Processing blur (lose focus) transition state.
     */
    static final int STATE_BLUR_ACTIVE = 3;
    /**
     * Finished blur (lose focus) transition state.
     */
    static final int STATE_BLUR_DONE = 4;
}
