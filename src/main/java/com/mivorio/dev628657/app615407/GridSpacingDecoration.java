/*
 * An item decoration that gives every cell the same inset on all four sides, so two neighbouring
 * cells together leave the full spacing while the grid's outer edge gets only half.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves an even gap between the cells of a grid: half the spacing on every side of each cell.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing; // in pixels

    /**
     * @param spacingDp the gap between two cells, in dp.
     */
    public GridSpacingDecoration(Context context, float spacingDp) {
        // Example: 8 dp at density 2.0 is 16 px, so 8 px per side; an odd pixel count loses its
        // remainder to the int cast.
        halfSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
