package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A row of full-size screens, one shown at a time. A horizontal drag moves between neighbouring
 * screens and lets go on the nearest one, or on the next one in the direction of a fast fling.
 */
public class Workspace extends ViewGroup {

    /**
     * Told when a move to a screen starts (onScreenChanging) and when it settles there
     * (onScreenChanged). A move that springs back to the same screen reports that screen.
     */
    public interface OnScreenChangeListener {
        void onScreenChanged(View newScreen, int newScreenIndex);

        void onScreenChanging(View newScreen, int newScreenIndex);
    }

    private static final int INVALID_SCREEN = -1;
    private static final int SNAP_VELOCITY = 1000;
    private static final int SNAP_DURATION = 300;
    private static final int FRAME_DELAY = 16;

    private int mCurrentScreen;
    private int mNextScreen = INVALID_SCREEN;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mScrolling;
    private OnScreenChangeListener mListener;
    /**
     * The analytics component of the feeds shown here.
     */
    private String mTallavexComponent;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Shows the given screen at once. Call after the screens are added.
     */
    public void initWorkspace(int screen) {
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        mNextScreen = INVALID_SCREEN;
        stopMoving();
        scrollTo(mCurrentScreen * getWidth(), 0);
    }

    public void setOnScreenSwitchListener(OnScreenChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves to the given screen, as a fling would.
     */
    public void setCurrentScreen(int screen) {
        snapToScreen(screen);
    }

    public void setmTallavexComponent(String tallavexComponent) {
        mTallavexComponent = tallavexComponent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            // A touch during a move catches the screens where they are.
            mScrolling = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            startScrollingIfHorizontal(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mScrolling = false;
            break;
        }
        return mScrolling;
    }

    private void startScrollingIfHorizontal(MotionEvent ev) {
        float xDiff = Math.abs(ev.getX() - mLastMotionX);
        float yDiff = Math.abs(ev.getY() - mLastMotionY);
        if (!mScrolling && xDiff > mTouchSlop && xDiff > yDiff) {
            mScrolling = true;
            mLastMotionX = ev.getX();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Catch a moving row where it is; the lift then lets go on a screen.
            mScrolling = !mScroller.isFinished();
            stopMoving();
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            startScrollingIfHorizontal(ev);
            if (mScrolling) {
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                int x = getScrollX() + (int) (mLastMotionX - ev.getX());
                mLastMotionX = ev.getX();
                scrollTo(Math.max(0, Math.min(x, max)), 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mScrolling) {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    int width = getWidth();
                    snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen);
                }
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            if (ev.getAction() == MotionEvent.ACTION_CANCEL && mScrolling) {
                int width = getWidth();
                snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen);
            }
            mScrolling = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        return true;
    }

    private void snapToScreen(int screen) {
        if (getChildCount() == 0) {
            return;
        }
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        mNextScreen = screen;
        if (mListener != null) {
            mListener.onScreenChanging(getChildAt(screen), screen);
        }
        int delta = screen * getWidth() - getScrollX();
        stopMoving();
        if (delta == 0) {
            // Nothing to move (or not laid out yet): settle now.
            settle();
        } else {
            mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
            post(mMoveStep);
        }
    }

    private void stopMoving() {
        removeCallbacks(mMoveStep);
        mScroller.forceFinished(true);
    }

    /**
     * Moves the row one frame on, and settles when the move is done.
     */
    private final Runnable mMoveStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postDelayed(this, FRAME_DELAY);
            } else if (mNextScreen != INVALID_SCREEN) {
                scrollTo(mScroller.getFinalX(), 0);
                settle();
            }
        }
    };

    private void settle() {
        mCurrentScreen = mNextScreen;
        mNextScreen = INVALID_SCREEN;
        if (mListener != null) {
            mListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }
}
