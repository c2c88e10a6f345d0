package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A list row whose content slides left to reveal a menu. The first child is the content and fills
 * the row; the second child, if any, is the menu, laid out just past the right edge at its own
 * width. Dragging the row sideways moves both; on release the row settles open or closed.
 */
public class QBU_SwipeView extends FrameLayout {

    /**
     * Side argument of smoothOpenSwipeView: the menu on the right, the only side this view has.
     */
    public static final int SWIPE_MENU_RIGHT = 2;

    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private int mAnimationTime;

    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging = false;

    public QBU_SwipeView(Context context) {
        this(context, null);
    }

    public QBU_SwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QBU_SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Duration in milliseconds of the open and close animations.
     */
    public void setSwipeAnimationTime(int animationTime) {
        mAnimationTime = Math.max(0, animationTime);
    }

    /**
     * True while any part of the menu shows, also during a drag or an animation.
     */
    public boolean isSwipeViewOpened() {
        return getScrollX() != 0 || (!mScroller.isFinished() && mScroller.getFinalX() != 0);
    }

    /**
     * Animates the menu of the given side open. Sides without a menu are ignored.
     */
    public void smoothOpenSwipeView(int side) {
        if (side != SWIPE_MENU_RIGHT) {
            return;
        }
        smoothScrollTo(getMenuWidth());
    }

    public void smoothCloseSwipeView() {
        smoothScrollTo(0);
    }

    /**
     * Closes at once, without animation.
     */
    public void closeSwipeView() {
        mScroller.forceFinished(true);
        scrollTo(0, 0);
    }

    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getMenuWidth() {
        View menu = getMenuView();
        return (menu == null || menu.getVisibility() == GONE) ? 0 : menu.getMeasuredWidth();
    }

    private void smoothScrollTo(int x) {
        mScroller.forceFinished(true);
        int startX = getScrollX();
        if (startX == x) {
            return;
        }
        mScroller.startScroll(startX, 0, x - startX, 0, mAnimationTime);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        View menu = getMenuView();
        if (menu != null) {
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
        }
        // A menu that became narrower (buttons hidden) must not leave the row scrolled past it.
        if (getScrollX() > getMenuWidth()) {
            closeSwipeView();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDragIfHorizontal(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mScroller.forceFinished(true);
                // The platform handling keeps taps and long presses on the row working.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDragIfHorizontal(ev)) {
                    // A drag is not a tap: cancel the pending press of the platform handling.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    int x = Math.round(getScrollX() + mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
                    mLastX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(mVelocityTracker.getXVelocity());
                    mDragging = false;
                    releaseVelocityTracker();
                    return true;
                }
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (getMenuWidth() > 0 && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mLastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps a scrolling list from taking over the sideways drag.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    /**
     * A fling decides the side; a slow release opens when more than half of the menu shows.
     */
    private void settle(float velocityX) {
        int menuWidth = getMenuWidth();
        boolean open;
        if (velocityX <= -mMinFlingVelocity) {
            open = true;
        } else if (velocityX >= mMinFlingVelocity) {
            open = false;
        } else {
            open = getScrollX() > menuWidth / 2;
        }
        smoothScrollTo(open ? menuWidth : 0);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
