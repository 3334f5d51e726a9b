// Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX recyclerview, not served by any
// registry): makes a view holder for each of the adapter's items, binds it, and lets its layout
// manager measure and place the item views with the item decorations' offsets. Adapter changes
// rebind all items, reusing holders of the same view type. Drags up and down scroll the list.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    public abstract static class Adapter<VH extends ViewHolder> {

        private final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView observer : new ArrayList<>(observers)) {
                observer.rebuild();
            }
        }

        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        long itemId = NO_ID;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final long getItemId() {
            return itemId;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }

    /**
     * Measures the item views for the given width and places them; the height they need is
     * returned by measure.
     */
    public abstract static class LayoutManager {
        abstract int measure(RecyclerView parent, int width);

        abstract void layout(RecyclerView parent);
    }

    public abstract static class ItemAnimator {
    }

    public static class LayoutParams extends MarginLayoutParams {

        ViewHolder holder;
        /** Where the view goes, set by the layout manager when measuring. */
        final Rect frame = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private final List<ItemDecoration> itemDecorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int contentHeight;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    /**
     * Changes show at once, without animation, so the animator is not kept.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decor) {
        itemDecorations.add(decor);
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        rebuild();
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = ((LayoutParams) child.getLayoutParams()).holder;
        return holder == null ? NO_POSITION : holder.position;
    }

    /**
     * One view per adapter item, in adapter order. A holder of the same view type is reused when
     * there is one, else the adapter makes a new one; both are bound to their new position.
     */
    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<ViewHolder> unused = new ArrayList<>(holders);
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            for (int position = 0; position < adapter.getItemCount(); position++) {
                int viewType = adapter.getItemViewType(position);
                ViewHolder holder = null;
                for (ViewHolder candidate : unused) {
                    if (candidate.itemViewType == viewType) {
                        holder = candidate;
                        break;
                    }
                }
                if (holder != null) {
                    unused.remove(holder);
                } else {
                    holder = adapter.onCreateViewHolder(this, viewType);
                    holder.itemViewType = viewType;
                }
                holder.position = position;
                holder.itemId = adapter.getItemId(position);
                adapter.onBindViewHolder(holder, position);
                addView(holder.itemView);
                ((LayoutParams) holder.itemView.getLayoutParams()).holder = holder;
                holders.add(holder);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * The sum of the offsets every item decoration asks for around the view.
     */
    void getItemDecorInsets(View child, Rect insets) {
        insets.set(0, 0, 0, 0);
        Rect offsets = new Rect();
        State state = new State();
        for (ItemDecoration decoration : itemDecorations) {
            offsets.set(0, 0, 0, 0);
            decoration.getItemOffsets(offsets, child, this, state);
            insets.left += offsets.left;
            insets.top += offsets.top;
            insets.right += offsets.right;
            insets.bottom += offsets.bottom;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthSpec);
        contentHeight = getPaddingTop() + getPaddingBottom();
        if (layoutManager != null) {
            contentHeight += layoutManager.measure(this, width - getPaddingLeft() - getPaddingRight());
        }
        setMeasuredDimension(width, resolveSize(contentHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager != null) {
            layoutManager.layout(this);
        }
        scrollTo(0, Math.max(0, Math.min(getScrollY(), contentHeight - (b - t))));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    /**
     * A move up or down longer than the touch slop starts a drag, taken from the item views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - lastY) > touchSlop) {
            dragging = true;
            lastY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    /**
     * The list follows the finger, within the ends of its content.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int maxScroll = Math.max(0, contentHeight - getHeight());
                    scrollTo(0, Math.max(0, Math.min(maxScroll, getScrollY() + (int) (lastY - ev.getY()))));
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
