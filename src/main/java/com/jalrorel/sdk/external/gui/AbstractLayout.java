/*
 * Lays out a container's child widgets. Each added widget is wrapped in a LayoutItem, which can
 * add margins and can stretch its content to fill the item. Three subclasses place those items:
 * LinearLayout2 puts them in a single line of equal cells, UniformGridLayout puts them in a grid
 * of equal cells, and GridLayout sizes each column and row to its largest item. Changes travel
 * upward through markDirty and markNeedsLayout, and events with id 19 also feed into them. A later
 * refreshLayout on a dirty layout runs layoutChildren and then the private alignChild, which gives
 * the layout's size to its parent.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class AbstractLayout extends Widget {
    /**
     * Copied into each LayoutItem when it is added. A value of 1 makes that item draw outlines
     * when painted.
     */
    protected int outlineMode = 0;
    /**
     * Set by markDirty and by a forced refresh. Cleared only by refreshLayout, which then runs
     * layoutChildren.
     */
    protected boolean dirty = false;
    /**
     * The constructor sets this to 3. With 3, the private alignChild matches no case and keeps the
     * layout's own size, and GridLayout.computePreferredSize sums both columns and rows.
     */
    protected int alignment = 0;
    /**
     * One shared listener instance. It is registered on this layout and, through initChild, on
     * other widgets, and it sends their events back into onEvent.
     */
    final GuiSpot.SpotListener listener2 = new LayoutEventListener(this);

    /**
     * Clicks and drags pass through to the children. The layout starts dirty so that the first
     * refreshLayout lays it out.
     */
    public AbstractLayout(int id) {
        super(id);
        setTransparentForClicks(true);
        setTransparentForDrag(true);
        outlineMode = 0;
        alignment = 3;
        dirty = true;
        addHandler(19, 0, 0, null, listener2);
    }

    /**
     * Reads one index across all three child lists in order 0, 1, 2. For example, with list sizes
     * 2, 1 and 3, index 4 becomes 2 after list 0 and 1 after list 1, so it returns element 1 of
     * list 2. An index outside the combined count throws IllegalArgumentException.
     */
    private static Widget childAt(Widget widget, int index) {
        if (index < 0 || index >= childCount(widget)) {
            throw new IllegalArgumentException();
        }
        Vector c = widget.getChildren(0);
        if (index < c.size()) {
            return (Widget)c.elementAt(index);
        }
        index -= c.size();
        if (index < (c = widget.getChildren(1)).size()) {
            return (Widget)c.elementAt(index);
        }
        index -= c.size();
        c = widget.getChildren(2);
        return (Widget)c.elementAt(index);
    }

    /**
     * Counts children across all three lists. childAt uses this count as its bound.
     */
    private static int childCount(Widget widget) {
        int n = 0;
        n += widget.getChildren(0).size();
        n += widget.getChildren(1).size();
        n += widget.getChildren(2).size();
        return n;
    }

    /**
     * Places every item in child list 0 and sets this layout's own size. refreshLayout calls it
     * only when the layout is dirty and has at least one item.
     */
    public abstract void layoutChildren();
    public abstract Size computePreferredSize();

    /**
     * Private, so the call in refreshLayout always binds here, not to the alignChild methods the
     * subclasses declare. It starts from the current size, applies the alignment, and raises the
     * result to at least getMinSize. The pooled Size is released at the end of the method.
     */
    private void alignChild() {
        Widget pa = this.parent;
        if(pa != null) {
            Size size = Size.getPool().obtain();
            this.getSizeInto(size);
            Size minSize = this.getMinSize();
            Size availableSize = this.getAvailableSize();
            // 0 fills the available size, 1 only its width, 2 only its height
            switch(this.alignment) {
                case 0:
                    size.copyFrom(availableSize);
                    break;
                case 1:
                    size.width = availableSize.width;
                    break;
                case 2:
                    size.height = availableSize.height;
            }
            if(size.width < minSize.width) {
                size.width = minSize.width;
            }
            if(size.height < minSize.height) {
                size.height = minSize.height;
            }

            // A LayoutItem parent takes the size only when flag 4096 is set, and addPadding grows
            // it by the active margins first. Any other parent is deselected and then resized
            // directly.
            if(pa instanceof LayoutItem) {
                LayoutItem pparent = (LayoutItem)pa;
                if((pparent.getFlags() & 4096) != 0) {
                    pparent.addPadding(size);
                }
            } else {
                if(pa.isSelected()) {
                    pa.setSelected(false);
                }
                pa.setSize(size);
            }
            Size.getPool().release(size);
        }
    }

    /**
     * Returns the content widget of the i-th item rather than the item itself. i must be below
     * getChildCount.
     */
    Widget getChild(int i) {
        return ((LayoutItem)getChildren(0).elementAt(i)).getContentComponent();
    }

    /**
     * A zero-by-zero size adds an empty item that contributes only margins. Any other size is held
     * by a blank widget of that size.
     */
    public void addSized(Size size, int flags, int margin) {
        LayoutItem item = new LayoutItem();
        if(size.width != 0 || size.height != 0) {
            Widget w = new Widget();
            w.setSize(size);
            item.addChild(w);
        }
        item.setFlags(flags);
        item.setMargin(margin);
        addItem(item);
    }

    public void addComponent(Widget w, int flags, int margin) {
        this.addComponent(w, flags, margin, true);
    }
    /**
     * append false puts the new item first in the layout order instead of last.
     */
    public void addComponent(Widget w, int flags, int margin, boolean append) {
        Size size = Size.getPool().obtain();
        // If either dimension of the widget's minimum size is zero, its current size becomes its
        // minimum. This must happen before wrapping, because LayoutItem.addChild reads getMinSize
        // into contentSize. A selected widget is refreshed first.
        if(w.getMinSize().width == 0 || w.getMinSize().height == 0) {
            if(w.isSelected()) {
                w.refresh();
            }
            w.getSizeInto(size);
            w.setMinSize(size);
        }
        LayoutItem it = new LayoutItem();
        it.addChild(w);
        it.setFlags(flags);
        it.setMargin(margin);
        this.addItem(it, append);
        Size.getPool().release(size);
    }

    void addItem(LayoutItem item) {
        this.addItem(item, true);
    }

    /**
     * The outline mode is copied when the item is added, so a later setShowBorder call does
     * not change items that were added earlier.
     */
    void addItem(LayoutItem it, boolean append) {
        it.setOutlineMode(outlineMode);
        addChild(it);
        // addChild appends to child list 0. Prepending is done by removing the item and
        // reinserting it at index 0.
        if(!append) {
            Vector free = getChildren(0);
            free.removeElement(it);
            free.insertElementAt(it, 0);
        }
        // The new item changes the layout, so the next refreshLayout lays everything out again.
        markDirty();
    }

    void setShowBorder(boolean on) {
        outlineMode = on ? 1 : 0;
    }

    /**
     * Only a forced refresh marks the layout dirty, and it does so before the superclass refresh
     * runs.
     */
    @Override
    public void refresh(boolean forced, boolean freed) {
        if(forced) {
            dirty = true;
        }
        super.refresh(forced, freed);
    }

    /**
     * Runs only while alive. The layout to mark is the event owner itself, or else the owner's
     * first child across its three lists. An owner with no children makes childAt throw. The
     * method always returns true.
     */
    boolean onEvent(GuiSpot event) {
        if(alive) {
            AbstractLayout layout;
            if(event.getOwner() instanceof AbstractLayout) {
                layout = (AbstractLayout)event.getOwner();
            } else {
                layout = (AbstractLayout)childAt(event.getOwner(), 0);
            }
            if(layout != null) {
                layout.markDirty();
            }
        }
        return true;
    }

    /**
     * Gives another widget the same shared listener, so its events with id 19 also mark a layout
     * dirty.
     */
    void initChild(Widget widget) {
        widget.putHandler(19, 0, 0, null, listener2);
    }

    /**
     * Counts only the items in child list 0, not children in lists 1 or 2.
     */
    public int getChildCount() {
        return getChildren(0).size();
    }

    /**
     * The value is read by the private alignChild as 0 for both dimensions, 1 for width and 2 for
     * height, and by GridLayout as bit flags.
     */
    void setLayoutMode(int align) {
        alignment = align;
    }

    /**
     * A content widget is mapped to the LayoutItem that wraps it, so the superclass removes the
     * whole item. A widget that matches no item is passed through unchanged.
     */
    @Override
    void removeChild(Widget widget) {
        Widget target = widget;
        if(!(target instanceof LayoutItem)) {
            int n = getChildCount();
            for(int i = 0; i < n; ++i) {
                if(target == this.getChild(i)) {
                    target = (Widget)this.getChildren(0).elementAt(i);
                }
            }
        }
        super.removeChild(target);
        this.markDirty();
    }

    /**
     * With no parent the result is zero by zero. If the parent, or the grandparent, is a
     * LayoutItem with flag 4096, the minimum is that item's size less its margins. Otherwise it is
     * the parent's minimum size.
     */
    @Override
    public Size getMinSize() {
        Size min = new Size();
        Widget pa = this.parent;
        if(pa != null) {
            min = pa.getMinSize();
            if(pa instanceof LayoutItem) {
                LayoutItem it = (LayoutItem)pa;
                min = (it.getFlags() & 4096) != 0 ? it.getPaddedSize() : min;
            } else if(pa.parent != null && (pa.parent instanceof LayoutItem)) {
                LayoutItem it = (LayoutItem)pa.parent;
                if((it.getFlags() & 4096) != 0) {
                    min = it.getPaddedSize();
                }
            }
        }
        return min;
    }

    /**
     * Takes the largest width and the largest height separately, so the two may come from
     * different items. With no items the result is 0 by 0.
     */
    Size computeMaxChildSize() {
        Vector it = getChildren(0);
        int n = it.size();
        Size in;
        Size maxSize = new Size(0, 0);
        for(int i = 0; i < n; ++i) {
	            in = ((LayoutItem)it.elementAt(i)).computeRequestedSize();
	            if(in.width > maxSize.width) {
	                maxSize.width = in.width;
            }
	            if(in.height > maxSize.height) {
	                maxSize.height = in.height;
            }
        }
        return maxSize;
    }

    @Override
    public void refreshLayout() {
        if(dirty) {
            // The flag is cleared before layout runs, so a markDirty made during layoutChildren
            // stays set for the next pass. A layout with no items is left untouched.
            dirty = false;
            if(this.getChildCount() != 0) {
                layoutChildren();
                alignChild();
            }
        }
    }

    /**
     * By default this is the parent's size. Under a LayoutItem without flag 4096 it is this
     * layout's own current size, so the layout gets no room to grow beyond that. Under a
     * LayoutItem with flag 4096, at either one or two levels up, it is that item's padded size.
     */
    Size getAvailableSize() {
        Size avSize = new Size();
        Widget pa = parent;
        if(pa != null) {
            pa.getSizeInto(avSize);
            if((pa instanceof LayoutItem)) {
                LayoutItem pp = (LayoutItem)pa;
                if((pp.getFlags() & 4096) != 0) {
                    avSize = pp.getPaddedSize();
                } else {
                    this.getSizeInto(avSize);
                }
            } else if(pa.parent != null && (pa.parent instanceof LayoutItem)) {
                LayoutItem pp = (LayoutItem)pa.parent;
                if((pp.getFlags() & 4096) != 0) {
                    avSize = pp.getPaddedSize();
                }
            }
        }
        return avSize;
    }

    /**
     * Looks up to two levels for an enclosing LayoutItem. That item's markNeedsLayout marks its
     * own parent layout dirty in turn, so the change travels up through nested layouts.
     */
    void markDirty() {
        dirty = true;
        if(parent != null && (parent instanceof LayoutItem)) {
            ((LayoutItem)parent).markNeedsLayout();
        } else if(parent != null && parent.parent != null && (parent.parent instanceof LayoutItem)) {
            ((LayoutItem)parent.parent).markNeedsLayout();
        }
    }

    /**
     * Places the items in a single line of equal cells, each cell the size of the largest item.
     */
    static class LinearLayout2 extends AbstractLayout {
        /**
         * A value of 0 runs layoutColumn. Any other value runs layoutRow.
         */
        protected int orientation = 0;

        public LinearLayout2(int x) {
            super(x);
        }

        void setOrientation(int value) {
            orientation = value;
        }

        @Override
        public void layoutChildren() {
            if(orientation == 0) {
                layoutColumn();
            } else {
                layoutRow();
            }
        }

        /**
         * One cell is as large as the largest item, multiplied by the item count along the line
         * and raised to the parent's minimum. This needs a non-null parent.
         */
        @Override
        public Size computePreferredSize() {
            Size maxSize = computeMaxChildSize();
            int n = getChildren(0).size();
            if(orientation == 0) {
                maxSize.width *= n;
            } else {
                maxSize.height *= n;
            }
            Size parentMinSize = parent.getMinSize();
            if(maxSize.width < parentMinSize.width) {
                maxSize.width = parentMinSize.width;
            }
            if(maxSize.height < parentMinSize.height) {
                maxSize.height = parentMinSize.height;
            }
            return maxSize;
        }

        /**
         * Finds the cell size for the line. If the cells together fall short of the minimum along
         * the line, that minimum is split evenly. For example, 4 items of largest width 10 under a
         * minimum width of 60 give cells 15 wide. With no items the division would be by zero,
         * which refreshLayout avoids by skipping empty layouts.
         */
        Size alignChild() {
            Size maxSize = computeMaxChildSize();
            Size minSize = getMinSize();
            int n = getChildren(0).size();
            if(orientation == 0) {
                if(maxSize.width * n < minSize.width) {
                    maxSize.width = minSize.width / n;
                }
                if(maxSize.height < minSize.height) {
                    maxSize.height = minSize.height;
                }
            } else {
                if(maxSize.width < minSize.width) {
                    maxSize.width = minSize.width;
                }
                if(maxSize.height * n < minSize.height) {
                    maxSize.height = minSize.height / n;
                }
            }
            return maxSize;
        }

        void layoutColumn() {
            Vector c = this.getChildren(0);
            int n = c.size();
            Size cellSize = this.alignChild();
            int y = 0;
            int i = 0;
            while(i < n) {
                LayoutItem item = (LayoutItem)c.elementAt(i);
                // Hidden content is skipped and takes no space. An item with no content is still
                // placed.
                if(item.getContentComponent() == null || item.getContentComponent().isVisible()) {
                    item.setPosition(new Point2(y, 0));
                    item.setSize(cellSize);
                    // Steps along the first coordinate by the cell width, so with orientation 0
                    // the items end up side by side.
                    y = cellSize.width + y;
                }
                ++i;
            }
            Size minSize = getMinSize();
            int cellHeight = cellSize.height;
            // The layout's size is the summed cell widths by one cell height, each raised to the
            // minimum size.
            int maxwidth = y < minSize.width ? (y = minSize.width) : y;
            int maxheight = cellHeight < minSize.height ? (cellHeight = minSize.height) : cellHeight;
            setSize(new Size(maxwidth, maxheight));
        }

        /**
         * The mirror of layoutColumn: items step along the second coordinate by the cell height,
         * and the total height is the sum of those steps.
         */
        void layoutRow() {
            Vector c = this.getChildren(0);
            int n = c.size();
            Size cellSize = this.alignChild();
            int x = 0;
            int i = 0;
            while(i < n) {
                LayoutItem item = (LayoutItem)c.elementAt(i);
                if(item.getContentComponent() == null || item.getContentComponent().isVisible()) {
                    item.setPosition(new Point2(0, x));
                    item.setSize(cellSize);
                    x = cellSize.height + x;
                }
                ++i;
            }
            Size minSize = getMinSize();
            int cellWidth = cellSize.width;
            int maxwidth = cellWidth < minSize.width ? (cellWidth = minSize.width) : cellWidth;
            int maxheight = x < minSize.height ? (x = minSize.height) : x;
            setSize(new Size(maxwidth, maxheight));
        }
    }

    /**
     * Places items in a grid of equal cells separated by columnGap and rowGap. The shape comes
     * from columnLimit, or from rowLimit when columnLimit is not positive.
     */
    static class UniformGridLayout extends AbstractLayout {
        protected int columnLimit;
        protected int rowLimit;
        protected int columnGap;
        protected int rowGap;

        UniformGridLayout(int id) {
            super(id);
            columnLimit = 0;
            rowLimit = 0;
            columnGap = 0;
            rowGap = 0;
        }

        // out: column count, row count, index step per column, index step per row
        void computeGridSize(int[] out) {
            // With columnLimit positive, items fill rows. For example, limit 3 with 7 items gives
            // 3 columns and 3 rows, and column 0 holds items 0, 3 and 6. Otherwise rowLimit fills
            // columns: limit 2 with 5 items gives 3 columns holding items 0 and 1, 2 and 3, and 4.
            // Once there are items, a positive rowLimit is needed when columnLimit is not
            // positive.
            int n = getChildren(0).size();
            if(columnLimit > 0) {
                if(n <= columnLimit) {
                    out[3] = n;
                    out[0] = n;
                    out[2] = 1;
                    out[1] = 1;
                } else {
                    out[0] = columnLimit;
                    out[3] = out[0];
                    out[2] = 1;
                    out[1] = n/out[0];
                    if(out[1] * out[0] < n) {
                        ++out[1];
                    }
                }
            } else if(n <= rowLimit) {
                out[2] = n;
                out[1] = n;
                out[3] = 1;
                out[0] = 1;
            } else {
                out[1] = rowLimit;
                out[2] = out[1];
                out[3] = 1;
                out[0] = n/out[1];
                if(out[1] * out[0] < n) {
                    ++out[0];
                }
            }
        }

        void setColumnLimit(int limit) {
            columnLimit = limit;
        }

        void setRowLimit(int limit) {
            rowLimit = limit;
        }

        void setColumnGap(int gap) {
            columnGap = gap;
        }

        void setRowGap(int gap) {
            rowGap = gap;
        }

        /**
         * Walks the grid column by column. px and py advance by one cell plus the gap, and the
         * loop stops early at the last item in a partly filled column.
         */
        @Override
        public void layoutChildren() {
            Size cellSize = alignChild();
            int[] sizes = new int[4];
            computeGridSize(sizes);
            int N = getChildren(0).size();
            int px = 0;
            int x = 0;
            while(x < sizes[0]) {
                // The first item of column x is at index x times the column step. Each step down
                // the column adds the row step.
                int n = x * sizes[2];
                int py = 0;
                int y = 0;
                while(y < sizes[1] && n < N) {
                    LayoutItem item = (LayoutItem)getChildren(0).elementAt(n);
                    item.setPosition(new Point2(px, py));
                    item.setSize(cellSize);
                    n += sizes[3];
                    py += cellSize.height + rowGap;
                    ++y;
                }
                px += cellSize.width + columnGap;
                ++x;
            }
            Size minSize = getMinSize();
            // The span counts one gap fewer than the cells. For example, 3 columns of width 30
            // with a gap of 5 give 100.
            int totalWidth = sizes[0]*cellSize.width + (sizes[0]-1)*columnGap;
            int totalHeight = sizes[1]*cellSize.height + (sizes[1]-1)*rowGap;
            int maxwidth = totalWidth < minSize.width ? minSize.width : totalWidth;
            int maxheight = totalHeight < minSize.height ? minSize.height : totalHeight;

            setSize(new Size(maxwidth, maxheight));
        }

        /**
         * The largest item size multiplied across the grid, plus the gaps, raised to the parent's
         * minimum size. This needs a non-null parent.
         */
        @Override
        public Size computePreferredSize() {
            int[] grid = new int[4];
            computeGridSize(grid);
            Size maxSize = computeMaxChildSize();
            maxSize.width = maxSize.width*grid[0] + columnGap*(grid[0] - 1);
            maxSize.height = maxSize.height*grid[1] + rowGap*(grid[1] - 1);
            Size minSize = parent.getMinSize();
            if(maxSize.width < minSize.width) {
                maxSize.width = minSize.width;
            }
            if(maxSize.height < minSize.height) {
                maxSize.height = minSize.height;
            }
            return maxSize;
        }

        Size alignChild() {
            Size maxSize = computeMaxChildSize();
            Size minSize = getMinSize();
            int[] grid = new int[4];
            this.computeGridSize(grid);
            if(grid[0] > 0 && grid[1] > 0) {
                // Cells are widened so the row exactly fills the minimum. For example, 3 columns
                // of largest width 20 with a gap of 5 need 70, and a minimum of 100 gives (100 -
                // 10) / 3 = 30.
                if(maxSize.width*grid[0] + (grid[0] - 1)*columnGap < minSize.width) {
                    maxSize.width = (minSize.width - (grid[0] - 1)*columnGap)/grid[0];
                }
                if(maxSize.height*grid[1] + (grid[1] - 1)*rowGap < minSize.height) {
                    maxSize.height = (minSize.height - (grid[1] - 1)*rowGap)/grid[1];
                }
            }
            // Gaps larger than the minimum could make the division negative, so cell sizes are
            // clamped at zero.
            if(maxSize.width < 0) {
                maxSize.width = 0;
            }
            if(maxSize.height < 0) {
                maxSize.height = 0;
            }
            return maxSize;
        }
    }

    /**
     * Places items in a grid where each column is as wide as its widest item and each row as tall
     * as its tallest item. Columns and rows listed in growColumns and growRows share any space
     * left over.
     */
    static class GridLayout extends AbstractLayout {
        protected int columnLimit;
        protected int rowLimit;
        protected int columnGap;
        protected int rowGap;
        /**
         * Indexes of the columns that share leftover width. null means none grow.
         */
        protected int[] growColumns;
        protected int[] growRows;
        /**
         * Cached arrays. alignChild and computeRowHeights refill them on every call, so the space
         * added by computeColumnSizes and computeRowSizes does not build up across passes.
         */
        protected int[] columnWidths;
        protected int[] rowHeights;

        GridLayout(int id) {
            super(id);
            columnLimit = 0;
            rowLimit = 0;
            columnGap = 0;
            rowGap = 0;
        }

        void setGrowColumns(int[] indexes) {
            growColumns = indexes;
        }

        public void setGrowRows(int[] indexes) {
            growRows = indexes;
        }

        void setColumnLimit(int limit) {
            columnLimit = limit;
        }

        // out: column count, row count, index step per column, index step per row
        void computeGridSize(int[] out) {
            // Uses the same shape rules and index steps as UniformGridLayout.computeGridSize.
            int n = getChildren(0).size();
            if(columnLimit > 0) {
                if(n <= columnLimit) {
                    out[3] = n;
                    out[0] = n;
                    out[2] = 1;
                    out[1] = 1;
                } else {
                    out[0] = columnLimit;
                    out[3] = out[0];
                    out[2] = 1;
                    out[1] = n/out[0];
                    if(out[1] * out[0] < n) {
                        ++out[1];
                    }
                }
            } else if(n <= rowLimit) {
                out[2] = n;
                out[1] = n;
                out[3] = 1;
                out[0] = 1;
            } else {
                out[1] = rowLimit;
                out[2] = out[1];
                out[3] = 1;
                out[0] = n/out[1];
                if(out[1] * out[0] < n) {
                    ++out[0];
                }
            }
        }

        void setRowLimit(int limit) {
            rowLimit = limit;
        }

        void setColumnGap(int gap) {
            columnGap = gap;
        }

        void setRowGap(int gap) {
            rowGap = gap;
        }

        @Override
        public void layoutChildren() {
            int[] def;
            int n;
            int y;
            int vlat;
            int[] cellWidth = this.computeColumnSizes();
            int[] cellHeight = this.computeRowSizes();
            def = new int[4];
            this.computeGridSize(def);
            n = this.getChildren(0).size();
            int x = 0;
            int y2 = 0;
            while(y2 < def[0]) {
                vlat = cellWidth[y2];
                y = 0;
                // Items are visited in the same column and row order that computeGridSize gives.
                // Each one gets the width of its column and the height of its row.
                int it = y2 * def[2];
                int x2 = 0;
                while(x2 < def[1] && it < n) {
                    LayoutItem item = (LayoutItem)this.getChildren(0).elementAt(it);
                    // Rect2 takes x, y, width and height, so each item is both moved and resized
                    // here.
                    item.setBounds(new Rect2(x, y, vlat, cellHeight[x2]));
                    it += def[3];
                    y += cellHeight[x2] + this.rowGap;
                    ++x2;
                }
                x += vlat + this.columnGap;
                ++y2;
            }
            int p1 = 0;
            int p2 = 0;
            n = 0;
            while(n < cellWidth.length) {
                p1 += cellWidth[n] + this.columnGap;
                ++n;
            }
            // Removes the trailing gap so n columns add only n - 1 gaps.
            if(cellWidth.length > 0) {
                p1 -= this.columnGap;
            }
            n = 0;
            while(n < cellHeight.length) {
                p2 += cellHeight[n] + this.rowGap;
                ++n;
            }
            if(cellHeight.length > 0) {
                p2 -= this.rowGap;
            }
            Size minSize = getMinSize();
            int maxwidth = p1 < minSize.width ? minSize.width : p1;
            int maxheight = p2 < minSize.height ? minSize.height : p2;

            setSize(new Size(maxwidth, maxheight));
        }

        /**
         * Sums the natural column widths and row heights with no grow space added. Bit 2 of
         * alignment enables the width sum and bit 1 the height sum. A disabled dimension starts at
         * zero and takes only the parent's minimum.
         */
        @Override
        public Size computePreferredSize() {
            int ii = 0;
            int[] cellSize = this.alignChild();
            int[] rowSize = this.computeRowHeights();
            Size maxSize = new Size();
            if((alignment & 2) != 0) {
                while(ii < cellSize.length) {
                    maxSize.width += cellSize[ii] + this.columnGap;
                    ++ii;
                }
                if(cellSize.length != 0) {
                    maxSize.width -= this.columnGap;
                }
            }
            if((alignment & 1) != 0) {
                ii = 0;
                while(ii < rowSize.length) {
                    maxSize.height += rowSize[ii] + this.rowGap;
                    ++ii;
                }
                if(rowSize.length != 0) {
                    maxSize.height -= this.rowGap;
                }
            }
            Size minSize = parent.getMinSize();
            if(maxSize.width < minSize.width) {
                maxSize.width = minSize.width;
            }
            if(maxSize.height < minSize.height) {
                maxSize.height = minSize.height;
            }

            return maxSize;
        }

        /**
         * Fills columnWidths with each column's widest requested item width. The array is
         * reallocated only when the column count changes.
         */
        int[] alignChild() {
            int[] grid = new int[4];
            this.computeGridSize(grid);
            int n = getChildren(0).size();
            if(columnWidths == null || columnWidths.length != grid[0]) {
                columnWidths = new int[grid[0]];
            }
            int x = 0;
            while(x < grid[0]) {
                int nextColumn = grid[2] * x;
                int y = 0;
                int columnWidth = 0;
                while(y < grid[1] && nextColumn < n) {
                    Size requestedSize = ((LayoutItem)getChildren(0).elementAt(nextColumn)).computeRequestedSize();
                    if(columnWidth < requestedSize.width) {
                        columnWidth = requestedSize.width;
                    }
                    nextColumn += grid[3];
                    ++y;
                }
                columnWidths[x] = columnWidth;
                ++x;
            }
            return columnWidths;
        }

        /**
         * Adds leftover available width to the grow columns. For example, available width 200 with
         * columns summing to 140, and growColumns {0, 2, 9} over 3 columns, counts 2 valid entries
         * and adds 30 to each of columns 0 and 2. Integer division drops any remainder. A
         * duplicate index is counted and widened twice.
         */
        int[] computeColumnSizes() {
            int extraSpace;
            int px = 0;
            int[] columns = this.alignChild();
            int ii = 0;
            while(ii < columns.length) {
                px += columns[ii] + this.columnGap;
                ++ii;
            }
            if(columns.length > 0) {
                px -= this.columnGap;
            }
            Size minSize = getAvailableSize();
            if(px < minSize.width) {
                extraSpace = minSize.width - px;
                if(this.growColumns != null) {
                    int growCount = 0;
                    int ne = this.growColumns.length;
                    int counter = 0;
                    while(counter < ne) {
                        // Indexes at or beyond the column count are ignored and do not share in
                        // the space.
                        if(columns.length > this.growColumns[counter]) {
                            ++growCount;
                        }
                        ++counter;
                    }
                    counter = 0;
                    while(counter < ne) {
                        if(growCount <= 0) break;
                        if(columns.length > this.growColumns[counter]) {
                            int n = this.growColumns[counter];
                            columns[n] = columns[n] + extraSpace / growCount;
                        }
                        ++counter;
                    }
                }
            }
            return columns;
        }

        /**
         * Mirrors alignChild for rows. Row y starts at index y times the row step and steps by the
         * column step across the columns.
         */
        int[] computeRowHeights() {
            int x = 0;
            int[] grid = new int[4];
            this.computeGridSize(grid);
            int size = getChildren(0).size();
            int y = 0;
            if(rowHeights == null || rowHeights.length != grid[1]) {
                rowHeights = new int[grid[1]];
            }
            while(y < grid[1]) {
                int nextRow = grid[3] * y;
                x = 0;
                int rowHeight = 0;
                while(x < grid[0] && nextRow < size) {
                    Size requestedSize = ((LayoutItem)getChildren(0).elementAt(nextRow)).computeRequestedSize();
                    if(rowHeight < requestedSize.height) {
                        rowHeight = requestedSize.height;
                    }
                    nextRow += grid[2];
                    ++x;
                }
                rowHeights[y] = rowHeight;
                ++y;
            }
            return rowHeights;
        }

        /**
         * Adds leftover available height to the grow rows, using the same rules as
         * computeColumnSizes.
         */
        int[] computeRowSizes() {
            int extraSpace;
            int py = 0;
            int[] rows = this.computeRowHeights();
            int ii = 0;
            while(ii < rows.length) {
                py += rows[ii] + this.rowGap;
                ++ii;
            }
            if(rows.length > 0) {
                py -= this.rowGap;
            }
            Size minSize = getAvailableSize();
            if(py < minSize.height) {
                extraSpace = minSize.height - py;
                if(this.growRows != null) {
                    int growCount = 0;
                    int ne = this.growRows.length;
                    int counter = 0;
                    while(counter < ne) {
                        if(rows.length > this.growRows[counter]) {
                            ++growCount;
                        }
                        ++counter;
                    }
                    counter = 0;
                    while(counter < ne) {
                        if(growCount <= 0) break;
                        if(rows.length > this.growRows[counter]) {
                            int n = this.growRows[counter];
                            rows[n] = rows[n] + extraSpace / growCount;
                        }
                        ++counter;
                    }
                }
            }
            return rows;
        }
    }


    /**
     * Wraps at most one content widget, held in child list 1. It adds margins on the sides
     * selected by flags and can stretch the content to fill the item.
     */
    static class LayoutItem extends Widget {
        /**
         * One margin value, added on each side whose flag bit is set.
         */
        protected int margin;
        // 0x100/0x200: horizontal margins, 0x400/0x800: vertical margins, 0x1000: content fills the item
        protected int flags;
        protected int outlineMode;
        /**
         * The content's minimum size, read when the content is added and read again in
         * refreshLayout when it fills the item.
         */
        protected Size contentSize;
        /**
         * Set by markNeedsLayout and by a forced refresh. Cleared by refreshLayout when it
         * repositions the content.
         */
        protected boolean needsLayout;

        public LayoutItem() {
            this(-1);
        }

        public LayoutItem(int x) {
            super(x);
            setTransparentForClicks(true);
            setTransparentForDrag(true);
            outlineMode = 0;
            margin = 0;
            flags = 0;
            contentSize = null;
            needsLayout = true;
            // Events with id 19 on the item itself go to a filter built around this item.
            addHandler(19, 0, 0, null, new DelegatingFilterOne(this));
        }

        @Override
        public Widget addChild(Widget w) {
            w.setAnchor(10);
            w.setLayer(1);
            // Records the content's minimum before adding it, so that updateSize can include it in
            // the item's own minimum.
            contentSize = w.getMinSize();
            super.addChild(w);
            updateSize();
            w.putHandler(19, 0, 0, null, new DelegatingFilterTwo(this));
            w.addHandler(20, 0, 0, null, new DelegatingFilterThree(this));
            w.addHandler(52, 0, 0, null, new DelegatingFilterFour(this));
            // Returns null rather than the added widget.
            return null;
        }

        public void setOutlineMode(int o) {
            outlineMode = o;
        }

        /**
         * Grows s in place by each active margin and then makes it the item's size. For example,
         * margin 4 with flags 256 and 512 adds 8 to the width.
         */
        public void addPadding(Size s) {
            if((flags & 256) != 0) {
                s.width += margin;
            }
            if((flags & 512) != 0) {
                s.width += margin;
            }
            if((flags & 1024) != 0) {
                s.height += margin;
            }
            if((flags & 2048) != 0) {
                s.height += margin;
            }
            setSize(s);
        }

        @Override
        public void paint(RenderContext rc, Rect2 unused) {
            Graphics g = rc.graphics;
            super.paint(rc, unused);
            if(outlineMode == 1) {
                Point2 p = Point2.getPool().obtain();
                Point2 q = Point2.getPool().obtain();
                g.setColor(65280);
                toScreen(q, p);
                Size size = new Size();
                getSizeInto(size);
                // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 keeps the
                // outline inside the item.
                g.drawRect(p.x, p.y, size.width - 1, size.height - 1);
                if(getContentComponent() != null) {
                    if((flags & 4096) != 0) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(255);
                    }
                    getContentComponent().toScreen(new Point2(0, 0), p);
                    getContentComponent().getSizeInto(size);
                    g.drawRect(p.x, p.y, size.width - 1, size.height - 1);
                }
                Point2.getPool().release(q);
                Point2.getPool().release(p);
            }
        }

        @Override
        public void refresh(boolean forced, boolean freed) {
            if (forced) {
                needsLayout = true;
            }
            super.refresh(forced, freed);
        }

        /**
         * Marks either the owning item or, for a content widget, its parent cast to LayoutItem.
         * The method always returns true.
         */
        public boolean onEvent(GuiSpot event) {
            LayoutItem pp;
            if(event.getOwner() instanceof LayoutItem) {
                pp = (LayoutItem)event.getOwner();
            } else {
                pp = (LayoutItem)event.getOwner().parent;
            }
            if(null != pp) {
                pp.markNeedsLayout();
            }
            return true;
        }

        /**
         * Invisible content counts as zero by zero. An empty item reports 20 by 20, and more than
         * one content child throws IllegalStateException.
         */
        public Size getChildSize() {
            int n = getChildren(1).size();
            if(n > 1) {
                throw new IllegalStateException();
            }
            if(n == 1) {
                Size size = new Size();
                Widget w = getContentComponent();
                if(w.isVisible()) {
                    size = w.getMinSize();
                }
                return size;
            }
            return new Size(20, 20);
        }

        public void setMargin(int value) {
            margin = value;
            updateSize();
        }

        public void setFlags(int f) {
            flags = f;
            updateSize();
        }

        /**
         * The item's size less each active margin, clamped at zero. For example, 50 by 30 with
         * margin 10 and all four flags gives 30 by 10.
         */
        public Size getPaddedSize() {
            Size size = new Size();
            getSizeInto(size);

            if((flags & 256) != 0) {
                size.width -= margin;
            }
            if((flags & 512) != 0) {
                size.width -= margin;
            }
            if((flags & 1024) != 0) {
                size.height -= margin;
            }
            if((flags & 2048) != 0) {
                size.height -= margin;
            }
            if(size.width < 0) {
                size.width = 0;
            }
            if(size.height < 0) {
                size.height = 0;
            }
            return size;
        }

        /**
         * Offsets the content by the margins that match its anchor bits and then sets its bounds.
         * Content that is not a layout and has flag 4096 is stretched to the padded size.
         */
        @Override
        public void refreshLayout() {
            if(needsLayout) {
                needsLayout = false;
                Widget w = getContentComponent();
                if(w != null) {
                    Point2 p = Point2.getPool().obtain();
                    // Equal to flags & 0xF. The low two bits select horizontal placement and bits
                    // 2 and 3 select vertical placement.
                    int anchor = flags & 0x3 | flags & 0xC;
                    // A leading margin shifts the content for a value of 0, and half a margin
                    // shifts it for a value of 2. With both margins and a value of 2, the two
                    // halves cancel out.
                    if((flags & 256) != 0) {
                        if((flags & 0x3) == 0) {
                            p.x += margin;
                        } else if((flags & 0x3) == 2) {
                            p.x += margin / 2;
                        }
                    }
                    if((flags & 512) != 0) {
                        if((flags & 0x3) == 1) {
                            p.x -= margin;
                        } else if((flags & 0x3) == 2) {
                            p.x -= margin / 2;
                        }
                    }
                    if((flags & 1024) != 0) {
                        if((flags & 0xC) == 0) {
                            p.y += margin;
                        } else if((flags & 0xC) == 8) {
                            p.y += margin / 2;
                        }
                    }
                    if((flags & 2048) != 0) {
                        if((flags & 0xC) == 4) {
                            p.y -= margin;
                        } else if((flags & 0xC) == 8) {
                            p.y -= margin / 2;
                        }
                    }
                    w.setAnchor(anchor);
                    Size size = new Size();
                    w.getSizeInto(size);
                    // A layout as content is skipped here, because it sizes its parent itself
                    // through the private alignChild. Other content grows to the padded size but
                    // never below its own minimum.
                    if(!(w instanceof AbstractLayout) && ((flags & 4096) != 0)) {
                    	size.copyFrom(getPaddedSize());
                        contentSize = getChildSize();
                        if(size.width < contentSize.width) {
                            size.width = contentSize.width;
                        }
                        if(size.height < contentSize.height) {
                            size.height = contentSize.height;
                        }

    	                if(w.isSelected()) {
    	                    w.setSelected(false);
    	                }
                    }
                    w.setBounds(new Rect2(p, size));
                    Point2.getPool().release(p);
                }
            }
        }

        public int getFlags() {
            return flags;
        }

        /**
         * null when the item has no content.
         */
        public Widget getContentComponent() {
            return this.getChildren(1).size() > 0 ? (Widget)this.getChildren(1).elementAt(0) : null;
        }

        /**
         * The item's minimum is the content's minimum plus the active margins. For example,
         * content of 10 by 10 with margin 3 on the left and top gives 13 by 13. An empty item gets
         * only the margins.
         */
        public void updateSize() {
            int n = getChildren(1).size();
            Size size = new Size();

            if(n == 1) {
                size = getChildSize();
            }
            if((flags & 256) != 0) {
                size.width += margin;
            }
            if((flags & 512) != 0) {
                size.width += margin;
            }
            if((flags & 1024) != 0) {
                size.height += margin;
            }
            if((flags & 2048) != 0) {
                size.height += margin;
            }
            setMinSize(size);
        }

        /**
         * Content without style 1 requests nothing, giving zero by zero. A layout, or a widget
         * whose only child is a layout, asks that layout for its preferred size. Anything else
         * uses its minimum size, and in every case except zero the margins are added.
         */
        public Size computeRequestedSize() {
            int n = getChildren(1).size();
            Size size = new Size();

            if(n == 1) {
                Widget w = getContentComponent();
                if(w.hasStyle(1)) {
                	if((w instanceof AbstractLayout)) {
	                    size = ((AbstractLayout)w).computePreferredSize();
                	} else if(AbstractLayout.childCount(w) == 1 && (AbstractLayout.childAt(w, 0) instanceof AbstractLayout)) {
                		size = ((AbstractLayout)AbstractLayout.childAt(w, 0)).computePreferredSize();
                	} else {
                    	size = w.getMinSize();
                	}
                	if((flags & 256) != 0) {
                		size.width += margin;
                	}
                	if((flags & 512) != 0) {
                		size.width += margin;
                	}
                	if((flags & 1024) != 0) {
                		size.height += margin;
                	}
                	if((flags & 2048) != 0) {
                		size.height += margin;
                	}
                }
            }
            return size;
        }

        public void markNeedsLayout() {
            needsLayout = true;
            // The parent must be an AbstractLayout or null, otherwise the cast throws. Marking it
            // dirty continues the upward chain that markDirty began.
            AbstractLayout prlayout = (AbstractLayout)parent;
            if(prlayout != null) {
                prlayout.markDirty();
            }
        }
    }
}
