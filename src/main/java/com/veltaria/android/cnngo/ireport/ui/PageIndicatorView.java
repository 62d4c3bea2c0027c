/*
 * Draws a row of page markers, one per page, with a separate drawable for the selected page. The
 * constructor reads the two drawables, the padding and the gravity from styled XML attributes.
 * onMeasure sizes the view from the page count and the intrinsic size of the unselected drawable.
 * onDraw centres the row horizontally on the canvas and places it vertically by gravity. Callers
 * set the page count first, because setSelectedPage clamps against the current count and then
 * invalidates.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.veltaria.android.cnngo.R;

/**
 * A View that can be used to display a horizontal page marker.
 */
public class PageIndicatorView extends View {

    /**
     * Upper limit applied by setNumPages.
     */
    private static final int MAX_NUM_PAGES = 40;

    private Drawable mIndicatorDrawable;

    private Drawable mSelectedIndicatorDrawable;

    private int mNumPages = 0;

    private int mSelectedPage = 0;

    private int mGravity = (Gravity.LEFT | Gravity.TOP);

    private int mIndicatorPadding = 0;

    private String TAG = "PageIndicatorView";

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView,
                defStyle, 0);
        // Replaces the LEFT and TOP default with the attribute value, or -1 if the attribute is
        // absent.
        mGravity = arr.getInteger(R.styleable.PageIndicatorView_gravity, -1);
        mIndicatorPadding = arr.getDimensionPixelSize(
                R.styleable.PageIndicatorView_indicatorPadding, mIndicatorPadding);
        mIndicatorDrawable = arr.getDrawable(R.styleable.PageIndicatorView_indicator);
        // Both indicator drawables must be supplied in XML. setCallback lets them ask this view to
        // redraw.
        mIndicatorDrawable.setCallback(this);
        mSelectedIndicatorDrawable = arr
                .getDrawable(R.styleable.PageIndicatorView_selectedIndicator);
        mSelectedIndicatorDrawable.setCallback(this);
        arr.recycle();
    }

    /**
     * Page widths plus the gaps between them: 5 pages 10 px wide with 4 px padding give 50 + 16 =
     * 66.
     */
    private int getContentWidth() {
        return mNumPages * mIndicatorDrawable.getIntrinsicWidth() + ((mNumPages - 1))
                * mIndicatorPadding;
    }

    private int getContentHeight() {
        return mIndicatorDrawable.getIntrinsicHeight();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getContentWidth()
                + (getPaddingLeft() + getPaddingRight());
        int h = getContentHeight() + getPaddingTop() + getPaddingBottom();

        // resolveSize keeps the wanted size unless the measure spec limits or fixes it.
        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);

        setMeasuredDimension(w, h);
    }

    /**
     * With BOTTOM gravity, a 30 px inner height and 10 px content, the offset is 20;
     * CENTER_VERTICAL gives 10; TOP, or content that does not fit, gives 0.
     */
    private int getVerticalOffset() {
        int verticalGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int verticalOffset = 0;

        if (verticalGravity != Gravity.TOP) {
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int contentHeight = getContentHeight();
            if (contentHeight < height) {
                if (verticalGravity == Gravity.BOTTOM) {
                    verticalOffset = height - contentHeight;
                } else if (verticalGravity == Gravity.CENTER_VERTICAL) {
                    verticalOffset = (height - contentHeight) >> 1;
                }
            }
        }
        return verticalOffset;
    }

    /**
     * Same rule as the vertical offset, applied to widths; onDraw only logs this value.
     */
    private int getHorizontalOffset() {
        int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int horizontalOffset = 0;

        if (horizontalGravity != Gravity.LEFT) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int contentWidth = getContentWidth();
            if (contentWidth < width) {
                if (horizontalGravity == Gravity.RIGHT) {
                    horizontalOffset = width - contentWidth;
                } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    horizontalOffset = (width - contentWidth) >> 1;
                }
            }
        }
        return horizontalOffset;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int indicatorDrawableWidth = mIndicatorDrawable.getIntrinsicWidth();
        int indicatorDrawableHeigh = mIndicatorDrawable.getIntrinsicHeight();
        int paddingLeft = getPaddingLeft();
        Log.d(TAG, "Horizontal Offest Is " + getHorizontalOffset());
        Log.d(TAG, "getPaddingLeft() Is " + getPaddingLeft());
        Log.d(TAG, "mNumPages at end of method Is " + mNumPages);

        Log.d(TAG, "Horizontal Width is " + canvas.getWidth());
        Log.d(TAG, "HorizontalOffset x mNumPages is " + getHorizontalOffset() * mNumPages);

        // The translation below centres the row on the canvas: with a 200 px canvas, 4 px padding,
        // 10 px markers and 5 pages it gives 100 - 70 / 2 + 2 = 67.
        canvas.save();
        // center the row of indicators horizontally on the canvas
        canvas
                .translate(
                        canvas.getWidth() / 2
                                - (mIndicatorPadding + indicatorDrawableWidth)
                                * mNumPages / 2 + mIndicatorPadding / 2,
                        getPaddingTop() + getVerticalOffset());

        // Each step advances by the unselected drawable's width plus padding, so a wider selected
        // drawable does not change the spacing.
        for (int i = 0; i < mNumPages; ++i) {
            Drawable d = mSelectedPage == i ? mSelectedIndicatorDrawable : mIndicatorDrawable;
            d
                    .setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
            canvas.translate(mIndicatorPadding + indicatorDrawableWidth, 0);
        }
        // Undoes both translations so later drawing is not shifted.
        canvas.restore();
    }

    public int getSelectedPage() {
        return mSelectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        // Clamps to the range 0 to mNumPages: with 5 pages, -2 becomes 0 and 9 becomes 5.
        mSelectedPage = Math.max(0, Math.min(mNumPages, selectedPage));
        invalidate();
    }

    public int getNumPages() {
        return mNumPages;
    }

    public void setNumPages(int numPages) {
        // Clamps to the range 0 to 40, so 55 becomes 40 and -3 becomes 0; unlike setSelectedPage,
        // it does not invalidate.
        this.mNumPages = Math.max(0, Math.min(MAX_NUM_PAGES, numPages));
    }
}
