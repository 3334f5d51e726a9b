// Stand-in for androidx.recyclerview.widget.GridLayoutManager (AndroidX recyclerview, not served by
// any registry): lays a RecyclerView's items out in rows of spanCount equal spans, each item taking
// as many spans as the SpanSizeLookup says; an item that does not fit in a row starts the next.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }

    private final int spanCount;
    private SpanSizeLookup spanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * Not kept: every item's view is made up front, so there is nothing to prefetch.
     */
    public void setInitialPrefetchItemCount(int itemCount) {
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    /**
     * Each item is measured to the width of its spans less its decoration offsets and margins.
     * A row is as tall as its tallest item with offsets and margins.
     */
    @Override
    int measure(RecyclerView parent, int width) {
        Rect insets = new Rect();
        int rowTop = 0;
        int rowHeight = 0;
        int span = 0;
        int rowStart = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int size = Math.min(spanCount, spanSizeLookup == null ? 1 : spanSizeLookup.getSpanSize(lp.holder.position));
            if (span + size > spanCount) {
                placeRow(parent, rowStart, i, rowTop);
                rowTop += rowHeight;
                rowHeight = 0;
                span = 0;
                rowStart = i;
            }
            parent.getItemDecorInsets(child, insets);
            int left = width * span / spanCount;
            int right = width * (span + size) / spanCount;
            int horizontal = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            int vertical = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            child.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left - horizontal), View.MeasureSpec.EXACTLY),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), vertical, lp.height));
            lp.frame.set(left + insets.left + lp.leftMargin, insets.top + lp.topMargin, 0, 0);
            lp.frame.right = lp.frame.left + child.getMeasuredWidth();
            lp.frame.bottom = lp.frame.top + child.getMeasuredHeight();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + vertical);
            span += size;
        }
        placeRow(parent, rowStart, parent.getChildCount(), rowTop);
        return rowTop + rowHeight;
    }

    /**
     * Moves the row's items, placed as if at the top, down to the row's place.
     */
    private void placeRow(RecyclerView parent, int from, int to, int rowTop) {
        for (int i = from; i < to; i++) {
            ((RecyclerView.LayoutParams) parent.getChildAt(i).getLayoutParams()).frame.offset(0, rowTop);
        }
    }

    @Override
    void layout(RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Rect frame = ((RecyclerView.LayoutParams) child.getLayoutParams()).frame;
            child.layout(parent.getPaddingLeft() + frame.left, parent.getPaddingTop() + frame.top,
                    parent.getPaddingLeft() + frame.right, parent.getPaddingTop() + frame.bottom);
        }
    }
}
