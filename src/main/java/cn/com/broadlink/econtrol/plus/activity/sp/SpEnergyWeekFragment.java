/*
 * Shows one pager tab per week, from week 1 up to the week number BLDateUtils gives for today, and
 * asks the visible week page to load its energy data. setContentView fills mWeekList, builds the
 * adapter, opens the last week and schedules mTimeRunnerTask. Every page selection schedules the
 * same task again. The task looks up the page fragment the adapter has cached and calls its
 * onSelectedListener. mWeekList and the adapter's cache are shared by the pager callbacks and that
 * delayed task.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpEnergyWeekFragment extends BaseFragment {

    private ViewPager mContentViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    /**
     * Week numbers in pager order: position p holds week p+1, and that value is handed to the page
     * fragment as its argument.
     */
    private List<Integer> mWeekList = new ArrayList<>();

    private RoomFragmentAdapter mRoomFragmentAdapter;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sp_energy_weeks_layout, container, false);

        findView(view);

        setListener();

        // If getWeek returns 3, the loop builds [1, 2, 3] and the pager opens on position 2.
        int week = BLDateUtils.getWeek(new Date());

        mWeekList.clear();
        for (int i = 1; i <= week; i++) {
            mWeekList.add(i);
        }

        mRoomFragmentAdapter = new RoomFragmentAdapter(getActivity().getSupportFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        mContentViewPager.setCurrentItem(week - 1);
        mPagerSlidingTabStrip.setCurrentItem(week - 1);
        // Clears any pending post first, so the opening page is loaded once, 700 ms later, after
        // the pager has had time to create its fragment; if the fragment is still absent then, the
        // task does nothing.
        mTimeHandler.removeCallbacks(mTimeRunnerTask);
        mTimeHandler.postDelayed(mTimeRunnerTask, 700);

        return view;
    }

    private void findView(View view) {
        mContentViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
    }

    private void setListener() {
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Load the selected page only after paging has settled for a moment
                mTimeHandler.removeCallbacks(mTimeRunnerTask);
                mTimeHandler.postDelayed(mTimeRunnerTask, 700);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Page fragments by position; getItem fills it and destroyItem clears it, so it holds only
         * the pages the pager currently keeps, and getFragment returns null for any other
         * position.
         */
        private HashMap<Integer, SpEnergyWeekItemFragment> mFragmentList = new HashMap<>();

        /**
         * Number of upcoming getItemPosition calls that should still answer POSITION_NONE; each
         * notifyDataSetChanged resets it to the page count.
         */
        private int mChildCount;

        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mChildCount = getCount();
        }

        // Forces the pager to recreate the pages after a data change
        public int getItemPosition(Object object) {
            // With 3 pages after a refresh, the next 3 calls return POSITION_NONE and later calls
            // fall back to the default answer.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Drops the cached fragment, so a later getItem for this position builds a new one
            // with fresh arguments.
            mFragmentList.remove(position);
        }

        @Override
        public Fragment getItem(int position) {
            SpEnergyWeekItemFragment itemFragment = null;
            // Returns the cached instance when one exists, so getFragment and the pager see the
            // same object.
            if (mFragmentList.get(position) != null) {
                itemFragment = mFragmentList.get(position);
            } else {
                itemFragment = new SpEnergyWeekItemFragment();
                Bundle bundle = new Bundle();
                // The week goes in as a boxed Integer, and the item fragment reads it back with
                // getInt.
                bundle.putSerializable("INTENT_ACTION", mWeekList.get(position));
                itemFragment.setArguments(bundle);
                mFragmentList.put(position, itemFragment);
            }
            return itemFragment;
        }

        public SpEnergyWeekItemFragment getFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mWeekList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from 1, which matches mWeekList because it holds 1..N in order.
            return getString(R.string.str_common_week, position + 1);
        }

    }

    /**
     * Created on the thread that constructs the fragment, so the task runs on that thread's
     * looper.
     */
    Handler mTimeHandler = new Handler();
    Runnable mTimeRunnerTask = new Runnable() {
        public void run() {
            // Null when the current page's fragment has not been created yet or has been
            // destroyed; the load is then skipped.
            SpEnergyWeekItemFragment fragment = mRoomFragmentAdapter.getFragment(mContentViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onSelectedListener();
            }
        }
    };

}
