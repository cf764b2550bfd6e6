/*
 * Puts a fixed gap after each item of a linear RecyclerView list, below it when vertical and to
 * its right when horizontal. The last item gets no gap, so no space trails the list. No line is
 * drawn, since the constructor sets an empty drawable in place of the base class divider.
 */
package com.github.torviro.telmi.view.other;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearItemDivider extends DividerItemDecoration {

    public static final int VERTICAL = DividerItemDecoration.VERTICAL;
    public static final int HORIZONTAL = DividerItemDecoration.HORIZONTAL;

    private int orientation;
    private int dividerSize;

    public LinearItemDivider(Context context, int orientation, int dividerSize) {
        super(context, orientation);
        this.orientation = orientation;
        this.dividerSize = dividerSize;
        // The zero-bounds ColorDrawable replaces the default divider image, leaving spacing to
        // getItemOffsets alone.
        removeDrawableAsDivider();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();

        // Only the last adapter position, itemCount - 1, gets no offset. For example, with 5 items
        // position 4 has none, while positions 0 to 3 get dividerSize below.
        if (orientation == VERTICAL)
            if (itemPosition == itemCount - 1) {
                outRect.top = 0;
                outRect.bottom = 0;
            } else {
                outRect.top = 0;
                outRect.bottom = dividerSize;
            }

        if (orientation == HORIZONTAL)
            if (itemPosition == itemCount - 1) {
                outRect.left = 0;
                outRect.right = 0;
            } else {
                outRect.left = 0;
                outRect.right = dividerSize;
            }
    }

    private void removeDrawableAsDivider() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setBounds(0, 0, 0, 0);
        setDrawable(colorDrawable);
    }
}
