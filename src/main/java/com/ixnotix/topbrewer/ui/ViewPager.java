/*
 * Keeps the pager from taking a swipe that lands on one chosen descendant while that descendant
 * can still scroll sideways, either way; every other touch goes to the normal paging logic.
 */
package com.ixnotix.topbrewer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The tab pager. A swipe that starts on the child view set with setChildId is left to that child
 * when it can scroll sideways itself; every other swipe turns the page.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    private int _childId = View.NO_ID;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildId(int childId) {
        _childId = childId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Looked up on every touch, so a child added later is still found; NO_ID, or an id not
        // inside the pager, turns the rule off.
        View child = _childId != View.NO_ID ? findViewById(_childId) : null;

        if (child != null && (child.canScrollHorizontally(1) || child.canScrollHorizontally(-1))) {
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            float x = event.getRawX();
            float y = event.getRawY();
            // Raw screen coordinates are compared with the child's screen position, because the
            // event's own coordinates are relative to the pager.
            if (x >= location[0] && x < location[0] + child.getWidth()
                    && y >= location[1] && y < location[1] + child.getHeight()) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(event);
    }
}
