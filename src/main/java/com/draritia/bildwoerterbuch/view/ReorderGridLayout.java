/*
 * Lays out children on a grid of square cells with a set column count, packing each child's column
 * and row span into the first free spot found by scanning rows top to bottom and columns left to
 * right. Measure and layout both run the same placement pass through layoutChildren. Measure uses
 * it only to learn how many rows the packing needs. Layout repeats it to size and position each
 * child at its cell coordinates times the cell size. The sizeChanged flag decides whether a
 * measure pass recomputes the rows or reuses the last count.
 */
package com.draritia.bildwoerterbuch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torvibex.container.R;
import com.torvibex.container.util.DeviceHelper;

public class ReorderGridLayout extends ViewGroup {

    
    @SuppressWarnings("unused")
    private static final String TAG = ReorderGridLayout.class.getSimpleName();
    
    /**
     * Per-child span in cells; both spans default to 1, so a plain child fills one square cell.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int row = -1;
        public int column = -1;
        public int rowSpan = 1;
        public int columnSpan = 1;
        
        public LayoutParams() {
            super(FILL_PARENT, FILL_PARENT);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ICGridLayout_Layout);
            this.rowSpan = 1;
            this.columnSpan = 1;
            a.recycle();
        }

        /**
         * Children arriving with another parameter type keep the default spans of 1.
         */
        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }
    }
    
    /**
     * Divisor for the cell size: each cell is the view width divided by this, so it must be above
     * zero.
     */
    private int columnCount = 4;
    /**
     * When true, the next measure pass re-runs placement to update rowCount; layoutChildren clears
     * it on every call.
     */
    private boolean sizeChanged = true;
    /**
     * Rows used by the last placement pass; zero until one runs, which makes the measured height
     * zero.
     */
    private int rowCount;

    public ReorderGridLayout(Context context) {
        super(context);
    }

    public ReorderGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ReorderGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    // The grid is indexed [column][row]; free cells hold -1.
    private Point placeBlock(int[][] grid, int blockWidth, int blockHeight, int id) {
        // Precondition: the grid has at least one column. With zero rows the scan loops never run
        // and null is returned, so the caller adds a row.
        int gridWidth = grid.length;
        int gridHeight = grid[0].length;

        // Only origins where the whole block fits are tried, e.g. 4 columns and a 2-wide block
        // give x from 0 to 2; a block taller than the grid finds none and returns null.
        for (int y = 0; y < gridHeight - (blockHeight - 1); ++y) {
            int x = 0;
            while (x < gridWidth - (blockWidth - 1)) {

                boolean foundSpot = true;
                for (int xx = 0; xx < blockWidth; ++xx) {
                    for (int yy = 0; yy < blockHeight; ++yy) {

                        if (grid[x + xx][y + yy] >= 0) {
                            foundSpot = false;
                            break;
                        }
                    }
                    if (!foundSpot) {
                        break;
                    }
                }

                // Claims every covered cell with the child index and returns the top-left cell as
                // x column, y row.
                if (foundSpot) {
                    for (int xx = 0; xx < blockWidth; ++xx) {
                        for (int yy = 0; yy < blockHeight; ++yy) {
                            grid[x + xx][y + yy] = id;
                        }
                    }
                    return new Point(x, y);
                } else {
                    ++x;
                }
            }
        }
        return null;
    }
    
    
    /**
     * Width comes from the spec for AT_MOST or EXACTLY, otherwise 100; height follows from the
     * packed rows, e.g. width 1000 with 4 columns gives 250-pixel cells, and 3 rows give a height
     * of 750.
     */
    private void measureGrid(int widthMeasureSpec, int heightMeasureSpec) {
        
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int cellSize, width;
        if(widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = 100;
        }

        // Placement only, with doLayout false, so rowCount is refreshed without touching children;
        // when sizeChanged is false the previous rowCount is reused.
        layoutChildren(sizeChanged, 0, 0, 0, 0, false);
        cellSize = width / columnCount;
        int height = cellSize * rowCount;

        setMeasuredDimension(width, height);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ICGridLayout_Layout);
        columnCount = 4;
        a.recycle();
    }
    
    /**
     * Rebuilds the occupancy grid from scratch and places children in index order. After each
     * growth the scan restarts at row 0, so a later small child can fill a gap left above a wider
     * one. Example with 4 columns: a 2x1 child lands at (0,0), a 3x1 child cannot fit in row 0, a
     * row is added, and it lands at (0,1). Children wider than columnCount are neither measured
     * nor laid out.
     */
    private void layoutChildren(boolean sizeChanged, int l, int t, int r, int b,
            boolean doLayout) {
        if (sizeChanged || doLayout) {
            // Starts with no rows; expandGrid adds one for each failed placement.
            int[][] grid = new int[columnCount][0];
            
            int vWidth = r - l;
            int cellSize = vWidth / columnCount;

            final int numChildren = getChildCount();
            for (int i = 0; i < numChildren; i++) {
                final View child = getChildAt(i);
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (lp.columnSpan <= columnCount) {
                    Point cell = placeBlock(grid, lp.columnSpan, lp.rowSpan, i);

                    // Each retry adds one row, so a block spanning n rows needs at least n rows
                    // before it fits.
                    while (cell == null) {
                        grid = expandGrid(grid);
                        cell = placeBlock(grid, lp.columnSpan, lp.rowSpan, i);
                    }

                    if (doLayout) {
                        // Child positions are relative to this view, so the l and t arguments are
                        // overwritten with cell origins.
                        l = cell.x * cellSize;
                        t = cell.y * cellSize;
                        int childHeight = (lp.rowSpan) * cellSize;
                        int childWidth = (lp.columnSpan) * cellSize;

                        // Children get exact sizes from their spans, whatever their own layout
                        // width and height say.
                        child.measure(
                                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                        child.layout(l, t, l + childWidth, t + childHeight);
                    }
                }
            }
            
            rowCount = grid[0].length;
        }

        this.sizeChanged = false;
    }
    
    // Appends one free row to every column.
    private int[][] expandGrid(int[][] grid) {
        // Only the added last cell of each column needs the explicit -1; the rest comes from the
        // copy.
        int[][] newGrid = new int[grid.length][grid[0].length + 1];
        for (int column = 0; column < grid.length; ++column) {
            System.arraycopy(grid[column], 0, newGrid[column], 0, grid[column].length);
            newGrid[column][grid[column].length] = -1;
        }
        return newGrid;
    }

    /**
     * Returning false for other types makes the framework convert them through
     * generateLayoutParams, which keeps the cast in layoutChildren valid.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(
            android.view.ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Same division as layout uses, so it returns 0 before the view has a width.
     */
    public int getCellSize() {
        return getWidth() / columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(changed, l, t, r, b, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureGrid(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeChanged = true;
    }
    
    /**
     * Marks the grid for replanning and requests layout so the new column count takes effect on
     * the next pass.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        sizeChanged = true;
        requestLayout();
    }

    /**
     * Clears the selected state of all children, then selects the child at position when it exists
     * and DeviceHelper.shouldShowSelection() returns true; an out-of-range position only clears.
     */
    public void setSelection(int position) {
        dispatchSetSelected(false);
        View child = getChildAt(position);
        if(child != null && DeviceHelper.shouldShowSelection()) {
            child.setSelected(true);
        }
    }

    public void setSizeChanged(boolean sizeChanged) {
        this.sizeChanged = sizeChanged;
    }
    
}
