/*
 * Robolectric tests of ReorderGridLayout. They lay out a grid at a fixed width with unbounded
 * height and check where children of given column and row spans land. They also check how moving a
 * child reorders the placement and how setSelection treats the children's selected flags.
 */
package com.draritia.bildwoerterbuch.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReorderGridLayoutTest {

    /**
     * An exact width and an UNSPECIFIED height let the grid choose its own height from the rows it
     * fills, which the tests read back.
     */
    private static void layout(ReorderGridLayout grid, int width) {
        grid.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
    }

    private static View child(Activity activity, int columnSpan, int rowSpan) {
        View view = new View(activity);
        ReorderGridLayout.LayoutParams params = new ReorderGridLayout.LayoutParams();
        params.columnSpan = columnSpan;
        params.rowSpan = rowSpan;
        view.setLayoutParams(params);
        return view;
    }

    @Test
    public void childrenFillSquareCellsFirstFitAndMoveWhenAChildIsMoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReorderGridLayout grid = new ReorderGridLayout(activity);
        View wide = child(activity, 2, 1);
        View tall = child(activity, 1, 2);
        View small = child(activity, 1, 1);
        grid.addView(wide);
        grid.addView(tall);
        grid.addView(small);
        grid.setColumnCount(3);

        // Traced: 300 px over 3 columns gives 100 px cells. wide takes columns 0 to 1 of row 0 and
        // tall takes the free column 2 in rows 0 and 1. small goes to the first free cell, row 1
        // column 0, so two rows give a height of 200.
        layout(grid, 300);
        assertEquals(200, grid.getMeasuredHeight());
        assertEquals(100, grid.getCellSize());
        assertEquals(0, wide.getLeft());
        assertEquals(200, wide.getWidth());
        assertEquals(200, tall.getLeft());
        assertEquals(200, tall.getHeight());
        assertEquals(0, small.getLeft());
        assertEquals(100, small.getTop());

        grid.removeView(small);
        grid.addView(small, 0);
        grid.setSizeChanged(true);
        // Traced: small now takes row 0 column 0, and wide takes columns 1 to 2 of row 0. tall no
        // longer fits in row 0, so it goes to column 0 of rows 1 and 2, making three rows and a
        // height of 300.
        layout(grid, 300);
        assertEquals(0, small.getLeft());
        assertEquals(0, small.getTop());
        assertEquals(100, wide.getLeft());
        assertEquals(0, tall.getLeft());
        assertEquals(100, tall.getTop());
        assertEquals(300, grid.getMeasuredHeight());
    }

    @Test
    public void aChildWiderThanTheGridIsLeftOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReorderGridLayout grid = new ReorderGridLayout(activity);
        View tooWide = child(activity, 5, 1);
        grid.addView(tooWide);
        grid.addView(child(activity, 1, 1));
        // The test expects the five-column child to get no width and the grid to hold only the
        // single-cell child's row, 100 high.
        layout(grid, 400);
        assertEquals(100, grid.getMeasuredHeight());
        assertEquals(0, tooWide.getWidth());
    }

    @Test
    public void selectionIsClearedAndShownOnlyWithoutTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReorderGridLayout grid = new ReorderGridLayout(activity);
        View first = child(activity, 1, 1);
        first.setSelected(true);
        grid.addView(first);
        grid.addView(child(activity, 1, 1));
        // The test expects setSelection to clear the flag set on the first child without setting
        // it on child 1 in this setup.
        grid.setSelection(1);
        assertFalse(first.isSelected());
        assertFalse(grid.getChildAt(1).isSelected());
    }
}
