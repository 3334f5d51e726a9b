/*
 * Spaces RecyclerView grid items after the first, which gets no offsets. Each grid cell gets half
 * the gap on both sides and a full gap below. Cells in the first and last column take leftSide and
 * rightSide on their outer edge instead of half the gap.
 */
package com.ixnotix.topbrewer.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int spans;
    private final int leftSide;
    private final int rightSide;

    public SpacesItemDecoration(int leftSide, int space, int spans) {
        this.leftSide = leftSide;
        this.rightSide = leftSide;
        this.space = space;
        this.spans = spans;
    }

    public SpacesItemDecoration(int sideSpace, int spans) {
        this.leftSide = sideSpace;
        this.rightSide = sideSpace;
        this.space = sideSpace;
        this.spans = spans;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        // The first item gets no offsets
        if (position == 0) {
            return;
        }

        outRect.left = space / 2;
        outRect.right = space / 2;
        outRect.bottom = space;

        // Grid positions start after the first item
        position = position - 1;

        if (position < spans) {
            outRect.top = 0;
        } else {
            outRect.top = 0;
        }

        // For example, with spans 3, space 20 and sides of 16, positions 1, 2 and 3 get left/right
        // offsets of 16/10, 10/10 and 10/16. With a single span, every cell counts as the first
        // column.
        if ( (position % spans) == 0 ) {
            outRect.left = leftSide;
        } else if ( (position % spans) == spans - 1) {
            outRect.right = rightSide;
        }
    }
}
