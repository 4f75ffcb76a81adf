/*
 * Shows energy pages month by month, one pager page for each month from 1 up to the count
 * BLDateUtils.getMonthByDate returns, with a tab strip on top. Each page is a
 * SpEnergyMonthItemFragment that receives its month number as an argument, and the pager opens on
 * the last page. A delayed runnable, re-armed on every page change, tells the page in view that it
 * was selected, so it fires once the user stops on a page.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpEnergyMonthFragment extends BaseFragment {

    private ViewPager                mContentViewPager;
    private PagerSlidingTabStrip     mPagerSlidingTabStrip;
    private List<Integer>            mMonthList    = new ArrayList<Integer>();
    private RoomFragmentAdapter      mRoomFragmentAdapter;
    /**
     * Debounce for page selection: every change cancels the pending call and schedules a new one
     * 700 ms later.
     */
    Handler mTimeHandler = new Handler();
    Runnable mTimeRunnerTask = new Runnable() {
        @Override
        public void run() { 
            // The page may have been destroyed and dropped from the adapter's cache, so a null
            // fragment is skipped.
            SpEnergyMonthItemFragment fragment = mRoomFragmentAdapter.getFragment(mContentViewPager.getCurrentItem());
            if (null != fragment) {
                fragment.onSelectedListener();
            }
        }
    };
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.sp_energy_weeks_layout, container, false);
        
        findView(mView);
        setListener();
        
        // If this returns 3, the list holds 1, 2 and 3, and the pager opens on item 2, which is
        // month 3.
        int mCurrentCount = BLDateUtils.getMonthByDate();
        mMonthList.clear();
        for (int i = 1; i <= mCurrentCount; i++) {
            mMonthList.add(i);
        }
        mRoomFragmentAdapter = new RoomFragmentAdapter(getActivity().getSupportFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        mContentViewPager.setCurrentItem(mCurrentCount - 1);
        mPagerSlidingTabStrip.setCurrentItem(mCurrentCount - 1);
        // The opening page gets the same delayed selection call as later swipes.
        mTimeHandler.removeCallbacks(mTimeRunnerTask);
        mTimeHandler.postDelayed(mTimeRunnerTask, 700);
        
        return mView;
    }

    private void findView(View mView) {
        mContentViewPager = (ViewPager) mView.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) mView.findViewById(R.id.tabs);
    }
    
    private void setListener(){
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mTimeHandler.removeCallbacks(mTimeRunnerTask);
                mTimeHandler.postDelayed(mTimeRunnerTask, 700);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {

        private int      mChildCount;
        /**
         * Live pages keyed by position. Entries are added in getItem and removed in destroyItem,
         * so getFragment returns null for pages that are no longer held.
         */
        private HashMap<Integer, SpEnergyMonthItemFragment> mFragmentList = new HashMap<Integer, SpEnergyMonthItemFragment>();

        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Arms the countdown in getItemPosition with the current page count.
            mChildCount = getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // While the countdown is positive, each call uses one step and reports POSITION_NONE,
            // so the pager rebuilds that page; after that, the default answer applies.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragmentList.remove(position);
        }

        @Override
        public Fragment getItem(int position) {
            SpEnergyMonthItemFragment fragment = null;
            if (null != mFragmentList.get(position)) {
                fragment = mFragmentList.get(position);
            } else {
                fragment = new SpEnergyMonthItemFragment();
                Bundle mBundle = new Bundle();
                // The month number is passed under INTENT_ACTION; position p holds month p+1.
                mBundle.putSerializable("INTENT_ACTION", mMonthList.get(position));
                fragment.setArguments(mBundle);
                mFragmentList.put(position, fragment);
            }
            return fragment;
        }
        
        public SpEnergyMonthItemFragment getFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mMonthList.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use position+1 so that they match the month passed to each page.
            return getString(R.string.str_common_month, ( position + 1 ));
        }
    }
    
}
