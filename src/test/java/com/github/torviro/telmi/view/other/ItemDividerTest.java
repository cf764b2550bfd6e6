/*
 * Checks the offsets that GridItemDivider and LinearItemDivider give to items by laying out a real
 * RecyclerView under Robolectric and reading each child's decoration sizes back from its layout
 * manager. The offsets helper builds the view, measures and lays it out, then returns {left, top,
 * right, bottom} for every position. Each test compares chosen positions against a spacing of 10.
 */
package com.github.torviro.telmi.view.other;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemDividerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lays out that many plain items with the decoration, and returns each item's offsets as
     * {left, top, right, bottom}.
     */
    private int[][] offsets(RecyclerView.LayoutManager manager, RecyclerView.ItemDecoration decoration, final int count) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        // Measuring and laying out with exact sizes makes RecyclerView create the children and
        // apply the decorations; without this pass there would be no children to read.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 2000);
        int[][] offsets = new int[count][];
        // getChildAt(i) matches position i only because every item fits in the 2000-pixel height
        // and nothing has scrolled. With 50-pixel items plus 10 of spacing, about 33 rows fit, so
        // a much larger count would leave later children null.
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            // The layout manager's decoration sizes hold the insets that the item decoration
            // reported for that child during layout.
            offsets[i] = new int[]{manager.getLeftDecorationWidth(child), manager.getTopDecorationHeight(child),
                    manager.getRightDecorationWidth(child), manager.getBottomDecorationHeight(child)};
        }
        return offsets;
    }

    @Test
    public void gridRowsAreSpacedBetweenButNotAtTheEdges() {
        // Three columns, seven items: rows 0-2 and 3-5, and a partial last row with item 6.
        int[][] offsets = offsets(new GridLayoutManager(context, 3), new GridItemDivider(context, GridItemDivider.VERTICAL, 10), 7);
        assertArrayEquals(new int[]{0, 0, 0, 10}, offsets[0]);
        // Item 5 lies in the middle row (3 to 5), so it gets space both above and below, while
        // item 0 in the first row gets space only below.
        assertArrayEquals(new int[]{0, 10, 0, 10}, offsets[5]);
        assertArrayEquals(new int[]{0, 10, 0, 0}, offsets[6]);
    }

    @Test
    public void gridColumnsAreSpacedBetweenButNotAtTheEdges() {
        int[][] offsets = offsets(new GridLayoutManager(context, 3), new GridItemDivider(context, GridItemDivider.HORIZONTAL, 10), 7);
        // Items 3, 4 and 5 fill one row, so column 0 gets only a right gap, column 1 gets both
        // gaps and column 2 gets only a left gap.
        assertArrayEquals(new int[]{0, 0, 10, 0}, offsets[3]);
        assertArrayEquals(new int[]{10, 0, 10, 0}, offsets[4]);
        assertArrayEquals(new int[]{10, 0, 0, 0}, offsets[5]);
        // Item 6 sits alone in a partial last row but still gets a right gap of 10. The gap
        // follows the item's column (6 % 3 = 0), not whether a neighbour follows it.
        assertArrayEquals(new int[]{0, 0, 10, 0}, offsets[6]);
    }

    @Test
    public void aListHasNoSpaceAfterItsLastItem() {
        int[][] offsets = offsets(new LinearLayoutManager(context), new LinearItemDivider(context, LinearItemDivider.VERTICAL, 10), 3);
        assertArrayEquals(new int[]{0, 0, 0, 10}, offsets[0]);
        assertArrayEquals(new int[]{0, 0, 0, 10}, offsets[1]);
        // Item 2 is the last of three, so it gets no bottom space, while items 0 and 1 each get 10
        // below.
        assertArrayEquals(new int[]{0, 0, 0, 0}, offsets[2]);
    }
}
