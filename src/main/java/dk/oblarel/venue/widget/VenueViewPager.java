/*
 * A ViewPager that stays a plain ViewPager until setPagingEnabled(false). From then on it neither
 * handles nor intercepts touches, so only code can change the page.
 */
package dk.oblarel.venue.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe paging can be turned off; pages then change only through code.
 */
public class VenueViewPager extends ViewPager {

    /**
     * Starts as true, so the pager swipes normally until it is turned off.
     */
    private boolean mPagingEnabled = true;

    public VenueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, && short-circuits: super never sees the event, and false reports it as
        // unhandled.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting while paging is off leaves the children's touches to the children.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
