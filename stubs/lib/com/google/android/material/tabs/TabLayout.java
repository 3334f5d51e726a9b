// Stand-in for com.google.android.material.tabs.TabLayout (Material components, not served by any
// registry): a row of equal-width tabs, each with a custom view, text and icon; tapping a tab or
// select() selects it and tells the listeners; the first tab added is selected. A bar under the
// selected tab marks it.
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout here that never scrolls, while Material's TabLayout is a HorizontalScrollView
 * with a scrollable mode.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {

        private final TabLayout parent;
        private final FrameLayout view;
        private View customView;
        private CharSequence text;
        private int iconResId;
        private int position = -1;

        Tab(TabLayout parent) {
            this.parent = parent;
            view = new FrameLayout(parent.getContext());
            view.setMinimumHeight((int) (48 * parent.getResources().getDisplayMetrics().density));
            view.setOnClickListener(v -> select());
            update();
        }

        /**
         * The layout's views with ids android.R.id.text1 and android.R.id.icon get the tab's text
         * and icon.
         */
        public Tab setCustomView(int layoutResId) {
            customView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, view, false);
            update();
            return this;
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            update();
            return this;
        }

        public Tab setIcon(int resId) {
            iconResId = resId;
            update();
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }

        /**
         * Without a custom view the tab shows its icon above its text.
         */
        private void update() {
            view.removeAllViews();
            TextView textView;
            ImageView iconView;
            if (customView != null) {
                view.addView(customView);
                textView = customView.findViewById(android.R.id.text1);
                iconView = customView.findViewById(android.R.id.icon);
            } else {
                LinearLayout column = new LinearLayout(parent.getContext());
                column.setOrientation(VERTICAL);
                column.setGravity(Gravity.CENTER);
                iconView = new ImageView(parent.getContext());
                textView = new TextView(parent.getContext());
                column.addView(iconView);
                column.addView(textView);
                view.addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            if (textView != null) {
                textView.setText(text);
            }
            if (iconView != null) {
                iconView.setImageResource(iconResId);
            }
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private Tab selectedTab;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        indicatorPaint.setColor(a.getColor(0, 0xFF000000));
        a.recycle();
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (selectedTab == null) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        // Duplicates are kept here, so a listener added twice hears each change twice, while
        // Material ignores a listener already added.
        listeners.add(listener);
    }

    /**
     * The tab's views take the selected state, so state-list drawables and colours follow.
     */
    private void selectTab(Tab tab) {
        Tab previous = selectedTab;
        if (previous == tab) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabReselected(tab);
            }
            return;
        }
        selectedTab = tab;
        if (previous != null) {
            previous.view.setSelected(false);
        }
        tab.view.setSelected(true);
        invalidate();
        // Each listener hears the unselect and then the select in turn here, while Material tells
        // every listener of the unselect before any of the select.
        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            if (previous != null) {
                listener.onTabUnselected(previous);
            }
            listener.onTabSelected(tab);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectedTab != null) {
            View view = selectedTab.view;
            canvas.drawRect(view.getLeft(), getHeight() - indicatorHeight, view.getRight(), getHeight(), indicatorPaint);
        }
    }
}
