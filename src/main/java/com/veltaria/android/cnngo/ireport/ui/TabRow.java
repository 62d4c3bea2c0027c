/*
 * A horizontally scrolling row of text tabs, built on a TabWidget that the constructor creates and
 * adds. addTab inflates a tab into that widget and sends its click and focus events here, where
 * they are reported to an OnTabClickListener as child indexes; a tab gaining focus counts as a
 * click. Selection waits on layout: while mNeedsLayout is set, setCurrentTab only stores the index
 * in mRequestedTab, and onLayout applies it once the children have positions, then scrolls the tab
 * toward the center. The selected index is saved and restored through SavedState.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.veltaria.android.cnngo.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A horizontal row of selectable text tabs. The tabs may be scrolled 
 * horizontally if they do not all fit on one screen. Starting a scroll
 * can be done by taking keyboard focus and using the directional keys,
 * or by taking a touch/drag interaction.
 */
public class TabRow extends HorizontalScrollView implements View.OnClickListener,
        View.OnFocusChangeListener
    {
    /**
     * Holds every tab view; a child's index in this widget is the tab index reported to the
     * listener.
     */
    private TabWidget mTabWidget;
    private OnTabClickListener mListener;
    /**
     * -1 means no selection is pending.
     */
    private int mRequestedTab = -1;
    /**
     * Set whenever tabs change and cleared by onLayout. While it is true, child positions are
     * stale, so the scroll target cannot be computed yet.
     */
    private boolean mNeedsLayout = true;
    
    public interface OnTabClickListener 
        {
        void onTabClicked(int index);
        }

    public TabRow(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        mTabWidget = new TabWidget(context);
        setupTabs(mTabWidget);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mTabWidget, params);
        
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(30);
        // Runs before the first layout, so this only records tab 0 as pending.
        setCurrentTab(0);
        }
    
    /** 
     * Configure the tab widget for our use.
     * Remove the shadow under the selected tab.
     * @param tabWidget The widget to be configured.
     */
    private void setupTabs(TabWidget tabWidget) {
        // Uses reflection to replace the private strip drawables with a blank one. If those fields
        // are absent, it calls setStripEnabled(false) instead. Any other exception from the first
        // attempt is ignored, and the default strip stays.
        try {
            Field bottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
            Field bottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
            // The fields are private, so they must be made accessible before set() can write them.
            if (!bottomLeftStrip.isAccessible()) {
                bottomLeftStrip.setAccessible(true);
            }
            if (!bottomRightStrip.isAccessible()) {
                bottomRightStrip.setAccessible(true);
            }
            bottomLeftStrip.set(tabWidget, getResources().getDrawable(R.drawable.blank_strip));
            bottomRightStrip.set(tabWidget, getResources().getDrawable(R.drawable.blank_strip));
        } catch (NoSuchFieldException e) {
            try {
                // getDeclaredMethod searches only the exact runtime class, which here is TabWidget
                // itself because the constructor creates it directly.
                Method setStripEnabled = tabWidget.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
                setStripEnabled.invoke(tabWidget, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
        }
    }
     
    public void addTab(int resid)
        {
        String s = getContext().getString(resid);
        addTab(s);
        }
    
    public void addTab(String label)
        {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns the parent and not the new view, so the new tab
        // is taken as the last child. The layout's root must be a StatefulShadowTextView for the
        // cast.
        inflater.inflate(R.layout.ext_tabrow_tab_layout, mTabWidget, true);
        
        StatefulShadowTextView tv = (StatefulShadowTextView)mTabWidget.getChildAt(mTabWidget.getChildCount() - 1);
        tv.setText(label);
        tv.setOnClickListener(this);
        tv.setOnFocusChangeListener(this);
        // The shadow shows only on tabs that are not selected.
        tv.setShowShadowWhenSelected(false);
        tv.setShowShadowWhenDeselected(true);
        
        // A new tab changes the widths, so selection waits for the next layout.
        mNeedsLayout = true;
        }
    
    public void removeAllTabs()
        {
        // mRequestedTab is left as it is, so an index that is already pending is still applied at
        // the next layout.
        mTabWidget.removeAllViews();
        mNeedsLayout = true;
        }
    
    public void onClick(View v)
        {
        if (mListener != null)
            {
            // indexOfChild returns -1 for a view that is not a direct child; such clicks are
            // ignored.
            int index = mTabWidget.indexOfChild(v);
            if (index >= 0)
                {
                mListener.onTabClicked(index);
                }
            }
        }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
        int bottom)
        {
        super.onLayout(changed, left, top, right, bottom);
        // Cleared before the pending request is applied, so the setCurrentTab call below takes the
        // immediate path instead of deferring again.
        mNeedsLayout = false;
        int tab = mRequestedTab;
        if (tab >= 0)
            {
            // Reset before the call, so a request is applied only once.
            mRequestedTab  = -1;
            setCurrentTab(tab);
            }
        }

    public void setCurrentTab(int index)
        {
        if (mNeedsLayout)
            {
            mRequestedTab = index;
            }
        else
            {
            mTabWidget.setCurrentTab(index);
            
            // ensure the selected tab is in a good place for scrolling
            TextView v = (TextView)mTabWidget.getChildAt(index);
            if (v != null)
                {
                // Centers the tab in the viewport. Example: left 300, right 400, width 200 gives
                // (700 - 200) / 2 = 250. The tab's center, 350, minus half the width, 100, is 250.
                int pos = (v.getRight()+v.getLeft() - getWidth()) / 2;
                smoothScrollTo(pos, 0);
                
                // our color selector
                ColorStateList colors = new ColorStateList(
                    new int[][]
                    {
                        new int[] {android.R.attr.state_selected },
                        new int[0],
                    },
                    new int[]
                    {
                        Color.rgb(0xef, 0x3b, 0x3b),
                        Color.WHITE,
                    });
                // The color list is built again on every selection and set only on the tab being
                // selected.
                v.setTextColor(colors);
                }
            }
        }

    public int getCurrentTabIndex()
        {
        // Returns -1 when no child is selected, for example when there are no tabs.
        int rc = -1;
        int len = mTabWidget.getChildCount();
        for (int i=0; i<len; i++)
            {
            View v = mTabWidget.getChildAt(i);
            if (v.isSelected())
                {
                rc = i;
                break;
                }
            }
        return rc;
        }
    
    /**
     * Package-private twin of getCurrentTabIndex that returns the view, or null.
     */
    View getCurrentTabIndicator()
        {
        View rc = null;
        int len = mTabWidget.getChildCount();
        for (int i=0; i<len; i++)
            {
            View v = mTabWidget.getChildAt(i);
            if (v.isSelected())
                {
                rc = v;
                break;
                }
            }
        return rc;
        }
    
    public void focusCurrentTab()
        {
        View v = getCurrentTabIndicator();
        if (v != null)
            {
            v.requestFocus();
            }
        }

    public void setOnTabClickListener(OnTabClickListener listener)
        {
        mListener = listener;
        }

    /**
     * Because focus counts as a click, moving through tabs with the direction keys reports each
     * tab to the listener as it is reached.
     */
    public void onFocusChange(View v, boolean hasFocus)
        {
        if (hasFocus)
            {
            onClick(v);
            }
        }

    @Override
    protected Parcelable onSaveInstanceState()
        {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        
        // Stores -1 when no tab is selected; restore skips that value.
        ss.currentTab = getCurrentTabIndex();// which is currently selected
        
        return ss;
        }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
        {
        // The cast requires that the state came from this class's onSaveInstanceState.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());
        
        if (ss.currentTab != -1)
            {
            // Goes through setCurrentTab, so it is deferred if a layout is still pending.
            setCurrentTab(ss.currentTab);
            }
        }

    private static class SavedState extends BaseSavedState
        {
        int currentTab = -1;
        
        SavedState(Parcelable superState)
            {
            super(superState);
            }
        
        private SavedState(Parcel in)
            {
            super(in);
            // The read order must match writeToParcel: the superclass data first, then the tab
            // int.
            currentTab = in.readInt();
            }

        @Override
        public void writeToParcel(Parcel out, int flags)
            {
            super.writeToParcel(out, flags);
            out.writeInt(currentTab);
            }

        /**
         * Parcelable classes need this static CREATOR so the system can rebuild SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() 
            {
            public SavedState createFromParcel(Parcel in) 
                {
                return new SavedState(in);
                }

            public SavedState[] newArray(int size) 
                {
                return new SavedState[size];
                }
            };
        }

    }
