/*
 * Adds spacing between the cells of a RecyclerView laid out by a GridLayoutManager, without
 * drawing any line. When vertical it pads each cell's top and bottom by its row; when horizontal
 * it pads left and right by its column. Adjacent cells both pad, so inner gaps are twice
 * dividerSize and outer edges get none.
 */
package com.github.torviro.telmi.view.other;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemDivider extends DividerItemDecoration {

    public static final int VERTICAL = DividerItemDecoration.VERTICAL;
    public static final int HORIZONTAL = DividerItemDecoration.HORIZONTAL;

    private int orientation;
    private int dividerSize;

    public GridItemDivider(Context context, int orientation, int dividerSize) {
        super(context, orientation);
        this.orientation = orientation;
        this.dividerSize = dividerSize;
        // Replaces the inherited divider image with a zero-bounds ColorDrawable, so only the
        // offsets set in getItemOffsets separate the cells.
        removeDrawableAsDivider();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int itemPosition = parent.getChildAdapterPosition(view);
        // Requires the RecyclerView's layout manager to be a GridLayoutManager; any other kind
        // makes this cast throw.
        int numberOfColumns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();

        int itemCount = state.getItemCount();
        int lastRowItemsCount = (itemCount % numberOfColumns);
        // With 3 columns and 7 items the remainder 1 puts the last row's first item at 6; with 6
        // items the remainder 0 means a full last row, starting at 6 - 3 = 3.
        int lastRowFirstItemIndex = itemCount - ((lastRowItemsCount == 0) ? numberOfColumns : lastRowItemsCount);

        if (orientation == VERTICAL)
            if (itemPosition < numberOfColumns) {
                outRect.bottom = dividerSize;
                outRect.top = 0;
            } else if (itemPosition >= lastRowFirstItemIndex) {
                outRect.bottom = 0;
                outRect.top = dividerSize;
            } else {
                outRect.bottom = dividerSize;
                outRect.top = dividerSize;
            }

        if (orientation == HORIZONTAL) {
            if (numberOfColumns == 1) {
                outRect.left = 0;
                outRect.right = 0;
            } else {
                int oneIndexedPosition = itemPosition + 1;
                // The 1-based position modulo the span gives the column. With 3 columns, position
                // 2 gives 0, the last column, which gets only a left gap. Position 0 gives 1, the
                // first column, which gets only a right gap.
                int columnPosition = (oneIndexedPosition) % numberOfColumns;

                if (columnPosition == 0) {
                    outRect.left = dividerSize;
                    outRect.right = 0;
                } else if (columnPosition == 1) {
                    outRect.left = 0;
                    outRect.right = dividerSize;
                } else {
                    outRect.left = dividerSize;
                    outRect.right = dividerSize;
                }
            }
        }
    }

    private void removeDrawableAsDivider() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setBounds(0, 0, 0, 0);
        setDrawable(colorDrawable);
    }
}
