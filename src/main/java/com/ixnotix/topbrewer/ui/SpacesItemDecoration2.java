/*
 * Grid spacing for a RecyclerView whose first item gets no offsets. Each cell gets a full gap
 * below and nothing on the grid's outer edges. Inner edges are split so that neighbouring offsets
 * add up to space when space is even.
 */
package com.ixnotix.topbrewer.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration2 extends RecyclerView.ItemDecoration {
    private final int space;
    private final int spans;
    private final int side;

    public SpacesItemDecoration2(int space, int spans) {
        this.space = space;
        this.spans = spans;
        // Two thirds of space, for example 30 gives 20; with two columns, whose inner edges meet,
        // half of it.
        this.side = spans == 2 ? space / 2 : (int)(space * 0.6666666666666666);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        // The first item gets no offsets
        if (position == 0) {
            return;
        }

        outRect.bottom = space;

        // Grid positions start after the first item
        position = position - 1;

        if (position < spans) {
            outRect.top = 0;
        } else {
            outRect.top = 0;
        }

        // For example, with spans 3 and space 30 (side 20), left/right offsets are 0/20, 10/10 and
        // 20/0, so both gaps are 30 and every cell gives up 20 in total.
        if ( (position % spans) == 0 ) {
            outRect.left = 0;
            outRect.right = side;
        } else if ( (position % spans) == spans - 1) {
            outRect.left = side;
            outRect.right = 0;
        } else {
            // The second column's left offset pairs with the first column's side to complete one
            // gap; likewise, the second-to-last column's right offset pairs with the last column's
            // side.
            if ( (position % spans) == 1) {
                outRect.left = space - side;
            } else {
                outRect.left = space / 2;
            }

            if ( (position % spans) == spans - 2) {
                outRect.right = space - side;
            } else {
                outRect.right = space / 2;
            }
        }
    }
}
