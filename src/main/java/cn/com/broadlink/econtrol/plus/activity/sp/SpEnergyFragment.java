/*
 * Hosts the energy section of the smart plug screen: a row of five tab buttons (on/off history,
 * day, week, month, year), each of which swaps a matching child fragment into the statistics body.
 * Which tabs are visible is decided once, when the view is built, from the parent SpMainActivity's
 * service ids, the locale and its interface list. switchFragment is the single path for changing
 * tabs: it builds a new child fragment, commits it, recolours the buttons through switchDateBg and
 * records the index. onResume forwards to the child that was recorded.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevInterfacer;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;

public class SpEnergyFragment extends BaseFragment {

    private Button             mOnOffButton;
    private Button             mDayButton;
    private Button             mWeekButton;
    private Button             mMonthButton;
    private Button             mYearButton;

    private FrameLayout        mOnOffLayout;
    private FrameLayout        mDayLayout;
    private FrameLayout        mWeekLyaout;
    private FrameLayout        mMonLayout;
    private FrameLayout        mYearLayout;
    private LinearLayout       mEnergyLayout;

    /**
     * Child fragments keyed by tab index; each switch overwrites the entry for its index with a
     * new instance.
     */
    private HashMap<Integer, BaseFragment> mFragmentMap  = new HashMap<Integer, BaseFragment>();
    /**
     * Index of the tab on show. The value 0 matches no tab, so the first switchFragment call
     * always proceeds.
     */
    private int                mCurrentIndex = 0;

    private SpMainActivity     mActivity;

    /**
     * Tab indexes start at 1, so none of them equals the initial mCurrentIndex of 0.
     */
    private final int INDEX_ONOFF = 1;
    private final int INDEX_DAY   = 2;
    private final int INDEX_WEEK  = 3;
    private final int INDEX_MONTH = 4;
    private final int INDEX_YEAR  = 5;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.sp_energy_layout, container, false);
        // The host must be a SpMainActivity, because its service ids and mGuidList drive the tab
        // visibility below.
        mActivity = (SpMainActivity) getActivity();
        findView(mView);
        setListener();
        initView();
        return mView;
    }

    private void findView(View mView) {
        mOnOffButton = (Button) mView.findViewById(R.id.btn_on_off);
        mDayButton = (Button) mView.findViewById(R.id.btn_day);
        mWeekButton = (Button) mView.findViewById(R.id.btn_week);
        mMonthButton = (Button) mView.findViewById(R.id.btn_month);
        mYearButton = (Button) mView.findViewById(R.id.btn_year);

        mEnergyLayout = (LinearLayout) mView.findViewById(R.id.enery_layout);

        mOnOffLayout = (FrameLayout) mView.findViewById(R.id.on_off_layout);
        mWeekLyaout = (FrameLayout) mView.findViewById(R.id.week_layout);
        mMonLayout = (FrameLayout) mView.findViewById(R.id.month_layout);
        mYearLayout = (FrameLayout) mView.findViewById(R.id.year_layout);
        mDayLayout = (FrameLayout) mView.findViewById(R.id.day_layout);
    }

    private void setListener() {
        mOnOffButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_ONOFF);
            }
        });
        mDayButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_DAY);
            }
        });
        mWeekButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_WEEK);
            }
        });
        mMonthButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_MONTH);
            }
        });
        mYearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_YEAR);
            }
        });
    }

    private void initView() {
        // The whole energy section is shown only when the on/off tab or the statistics tabs are
        // offered.
        if ((mActivity.hasSeviceId("pwrhistory") && BLCommonUtils.isZh(getActivity()))
                || BLDevInterfacer.supportStatistics(mActivity.mGuidList)) {
            mEnergyLayout.setVisibility(View.VISIBLE);
        } else {
            mEnergyLayout.setVisibility(View.GONE);
        }

        // The on/off tab needs the pwrhistory service and a Chinese locale, and when it is shown
        // it is also selected.
        if (mActivity.hasSeviceId("pwrhistory") && BLCommonUtils.isZh(getActivity())) {
            mOnOffLayout.setVisibility(View.VISIBLE);
            switchFragment(INDEX_ONOFF);
        } else {
            mOnOffLayout.setVisibility(View.GONE);
        }

        // When statistics are supported, the day tab is selected. This runs after the on/off
        // branch, so a device with both ends on the day tab, with the on/off child already
        // replaced.
        if (BLDevInterfacer.supportStatistics(mActivity.mGuidList)) {
            // 今天
            switchFragment(INDEX_DAY);
            mWeekLyaout.setVisibility(View.VISIBLE);
            mMonLayout.setVisibility(View.VISIBLE);
            mYearLayout.setVisibility(View.VISIBLE);
            mDayLayout.setVisibility(View.VISIBLE);
        } else {
            mWeekLyaout.setVisibility(View.GONE);
            mMonLayout.setVisibility(View.GONE);
            mYearLayout.setVisibility(View.GONE);
            mDayLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Passes the resume on to the child on show; nothing happens when no tab was ever
        // selected.
        BaseFragment fragment = mFragmentMap.get(mCurrentIndex);
        if (null != fragment) {
            fragment.onResume();
        }
    }

    private void switchFragment(int index) {
        // Tapping the tab that is already on show does not reload it.
        if (mCurrentIndex == index) {
            return;
        }

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        BaseFragment fragment;
        if (index == INDEX_ONOFF) {
            fragment = new SpEnergySwitchStatusFragment();
        } else if (index == INDEX_DAY) {
            fragment = new SpEnergyTodayFragment();
        } else if (index == INDEX_WEEK) {
            fragment = new SpEnergyWeekFragment();
        } else if (index == INDEX_MONTH) {
            fragment = new SpEnergyMonthFragment();
        } else if (index == INDEX_YEAR) {
            fragment = new SpEnergyYearFragment();
        } else {
            // An unknown index returns before any state changes, and the transaction begun above
            // is not committed.
            return;
        }
        // Every switch creates a new child, so returning to a tab reloads it instead of reusing
        // the earlier instance.
        mFragmentMap.put(index, fragment);

        // replace removes whatever child the body holds, so only one tab's content exists at a
        // time.
        transaction.replace(R.id.statistics_body_layout, fragment);
        transaction.show(fragment);
        transaction.commit();

        switchDateBg(index);
        mCurrentIndex = index;
    }

    /**
     * Gives the selected tab's button the selected drawable with white text, and gives every other
     * button the unselected drawable with green text.
     */
    private void switchDateBg(int index) {
        if (index == INDEX_ONOFF) {
            mOnOffButton.setBackgroundResource(R.drawable.icon_date_select);
            mOnOffButton.setTextColor(Color.WHITE);
        } else {
            mOnOffButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mOnOffButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_DAY) {
            mDayButton.setBackgroundResource(R.drawable.icon_date_select);
            mDayButton.setTextColor(Color.WHITE);
        } else {
            mDayButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mDayButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_WEEK) {
            mWeekButton.setBackgroundResource(R.drawable.icon_date_select);
            mWeekButton.setTextColor(Color.WHITE);
        } else {
            mWeekButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mWeekButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_MONTH) {
            mMonthButton.setBackgroundResource(R.drawable.icon_date_select);
            mMonthButton.setTextColor(Color.WHITE);
        } else {
            mMonthButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mMonthButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_YEAR) {
            mYearButton.setBackgroundResource(R.drawable.icon_date_select);
            mYearButton.setTextColor(Color.WHITE);
        } else {
            mYearButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mYearButton.setTextColor(getResources().getColor(R.color.green));
        }
    }
    
}
