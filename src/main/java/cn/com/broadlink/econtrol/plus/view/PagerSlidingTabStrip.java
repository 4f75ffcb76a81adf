/*
 * Builds one TextView tab in mTabsContainer for each page of the pager's adapter and keeps the tab
 * of the current page styled as selected. A tap on a tab calls setCurrentItem on the pager. The
 * pager's onPageSelected then calls selectTab, which restyles the tabs and scrolls the strip to
 * centre that tab. The strip registers its own page listener on the pager and passes every
 * callback on to mDelegatePageListener, so callers use setOnPageChangeListener here.
 * notifyDataSetChanged must be called again after the adapter or its titles change, because the
 * tabs are built only then.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one for each page of a ViewPager, titled by the adapter's page titles.
 * Tapping a tab shows its page; the tab of the page shown takes the selected colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private LinearLayout mTabsContainer;
    private ViewPager mPager;
    /**
     * This listener receives every pager callback after the strip's own handling, which updates
     * the tab first.
     */
    private ViewPager.OnPageChangeListener mDelegatePageListener;

    /**
     * This is read by updateTabStyles; it is -1 or out of range when no tab should be selected.
     */
    private int mCurrentPosition;
    private int mTextColor = Color.GRAY;
    private int mTextSelectColor = Color.BLACK;
    /**
     * The text size is in sp.
     */
    private int mTextSize = 14;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to the strip's width when the tabs fit, so their
        // weight of 1 shares out the extra space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The listener is added rather than set, so other listeners already on the pager keep
        // working.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        // The adapter must already be on the pager; if it is not, no tabs are built until
        // notifyDataSetChanged is called again.
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        // A missing pager or adapter leaves the strip empty after the tabs are removed.
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // This is a final copy of the index for the click listener to use.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Wrap-content width with weight 1 gives each tab its text width plus an equal share
            // of any space left over.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // This styles the new tabs and marks the pager's current page.
        selectTab(mPager.getCurrentItem());
    }

    public void setCurrentItem(int position) {
        if (mPager != null) {
            mPager.setCurrentItem(position);
        }
        // The tab is selected even if no pager has been set yet.
        selectTab(position);
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setTextSelectColor(int color) {
        mTextSelectColor = color;
        updateTabStyles();
    }

    /** Tab text size in sp. */
    public void setTextSize(int size) {
        mTextSize = size;
        updateTabStyles();
    }

    private void selectTab(int position) {
        mCurrentPosition = position;
        updateTabStyles();
        // The position can be outside the tabs, for example before they are built, so only the
        // scroll is skipped.
        if (position >= 0 && position < mTabsContainer.getChildCount()) {
            View tab = mTabsContainer.getChildAt(position);
            // This moves the strip so the tab's centre lines up with the strip's centre. With a
            // strip 400 px wide and a tab at left 500 that is 100 px wide, it scrolls to 500 - 150
            // = 350.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            // The cast holds because notifyDataSetChanged adds only TextViews to the container.
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            // Every tab gets the current size and colours on each update, so a change made before
            // or after the tabs are built takes effect on all of them.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tab.setTextColor(i == mCurrentPosition ? mTextSelectColor : mTextColor);
            // The selected state also lets drawables with state lists set on a tab show which tab
            // is selected.
            tab.setSelected(i == mCurrentPosition);
        }
    }
}
