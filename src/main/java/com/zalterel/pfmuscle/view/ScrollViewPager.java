/*
 * A ViewPager whose swiping is disabled until setScrollable(true). While disabled, it neither
 * steals touches from its pages nor turns pages on its own touches. Programmatic page changes are
 * unaffected.
 */
package com.zalterel.pfmuscle.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollViewPager extends ViewPager {

    /**
     * Starts false, so a new pager cannot be swiped.
     */
    private boolean scrollable = false;

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event without paging, so it does not pass up to parent
        // views.
        if (!scrollable)
            return true;
        else
            return super.onTouchEvent(event);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves touches with the child views, so buttons and lists inside pages
        // keep working.
        if (!scrollable)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

}
