/*
 * Shows the current family's rooms as swipeable tabs. When the view is built, the family's room
 * list is loaded from the database. A pager adapter then turns that list into pages: page 0 stands
 * for the whole family and each later page for one room. The tab strip follows the pager, and
 * switchHome lets the hosting activity jump back to the family page. The family is read from
 * HomePageActivity's static field, so it must be set before this view is created.
 */
package cn.com.broadlink.econtrol.plus.activity.landscape;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CtrlHomeFragment extends BaseFragment {
    private BLFamilyInfo              mBlFamilyInfo;
    private PagerSlidingTabStrip      mPagerSlidingTabStrip;
    private ViewPager                 mContentViewPager;
    /**
     * Rooms shown after the family page; the adapter indexes this list with the page position
     * minus one.
     */
    private List<BLRoomInfo>          mRoomList                = new ArrayList<BLRoomInfo>();
    private RoomFragmentAdapter       mRoomFragmentAdapter;

    @Override
    public View setContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ctrl_home_layout, container, false);
        findView(view);
        // The family must be read before init, which queries the rooms by its id.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        init();
        return view;
    }

    private void findView(View view) {
        mContentViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
    }

    private void init() {

        try {
            // On a database error the list stays empty, so only the family page appears.
            mRoomList.clear();
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            mRoomList.addAll(familyRoomRelationDao.queryShowRoomList(mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mPagerSlidingTabStrip.setTextSelectColor(getResources().getColor(R.color.bl_black_color));
        mPagerSlidingTabStrip.setTextColor(Color.GRAY);

        // The adapter uses the activity's fragment manager, not a child manager of this fragment.
        mRoomFragmentAdapter = new RoomFragmentAdapter(getActivity().getSupportFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        mPagerSlidingTabStrip.setCurrentItem(0);
    }

    /**
     * Jumps the pager to page 0, the whole-family page.
     */
    public void switchHome() {
        mContentViewPager.setCurrentItem(0);
    }

    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Number of upcoming getItemPosition calls that should still answer POSITION_NONE.
         */
        private int                                   mChildCount  = 0;
        /**
         * Fragments created so far, keyed by page position; an entry lives until the pager
         * destroys that page.
         */
        private HashMap<Integer, CtrlRoomItemFragment> mFragmentList = new HashMap<Integer, CtrlRoomItemFragment>();

        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        /**
         * The page count is recorded before notifying, so each existing page reports POSITION_NONE
         * once and the pager rebuilds every page; for example, 4 pages give 4 such answers.
         */
        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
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

        /**
         * Returns the cached fragment for a position or creates one. Page 0 gets no arguments, and
         * page n gets room n-1 under "INTENT_ROOM". For example, with 3 rooms there are 4 pages,
         * and page 2 shows mRoomList.get(1).
         */
        @Override
        public Fragment getItem(int position) {
            CtrlRoomItemFragment baseFragment;
            if (mFragmentList.get(position) != null) {
                baseFragment = mFragmentList.get(position);
            } else {
                baseFragment = new CtrlRoomItemFragment();
                if (position > 0) {
                    Bundle args = new Bundle();
                    args.putSerializable("INTENT_ROOM", mRoomList.get(position - 1));
                    baseFragment.setArguments(args);                  
                }
                
                mFragmentList.put(position, baseFragment);
            }

            return baseFragment;
        }

        /**
         * Null when the page at that position is not currently created.
         */
        public CtrlRoomItemFragment getFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // One extra page for the whole family in front of the rooms.
            return mRoomList.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The family name titles page 0; every other page takes its room's name.
            return position == 0 ? mBlFamilyInfo.getName() : mRoomList.get(position - 1).getName();
        }
    }

}
