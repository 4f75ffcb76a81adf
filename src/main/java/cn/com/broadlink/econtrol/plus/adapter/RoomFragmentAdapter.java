/*
 * Pages through rooms with one ModuleFragment each, passing the room under the argument key
 * INTENT_ROOM. Fragments made by getItem are tracked by position until destroyed, so callers such
 * as canScrollVertically can reach live pages. notifyDataSetChanged(familyInfo) forces the current
 * pages to be rebuilt.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.fragment.ModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomFragmentAdapter extends FragmentStatePagerAdapter {

    private List<BLRoomInfo>        roomlist            = new ArrayList<BLRoomInfo>();
    /**
     * Position to fragment, filled in getItem and cleared in both destroyItem overloads, so it
     * holds pages the pager has built and not yet destroyed.
     */
    private HashMap<Integer, BaseFragment> mFragmentList = new HashMap<Integer, BaseFragment>();
    private BLFamilyInfo            familyInfo;
    /**
     * Countdown of getItemPosition calls still to answer POSITION_NONE.
     */
    private int mChildCount = 0;

    
    public RoomFragmentAdapter(FragmentManager fm, Context context, List<BLRoomInfo> roomlist) {
        super(fm);
        this.roomlist = roomlist;
    }

    public void notifyDataSetChanged(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
        // This is set before super.notifyDataSetChanged(), so the next getCount() calls to
        // getItemPosition answer POSITION_NONE before the default answer resumes.
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    // 数据刷新后强制重建已有页面
    @Override
    public int getItemPosition(Object object) {
        // E.g. 3 rooms set the count to 3; the next three calls return POSITION_NONE, so the pager
        // destroys those pages and calls getItem again, after which the default answer returns.
        if (mChildCount > 0) {
            mChildCount--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }
    
    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Both overloads drop the entry, so the map stays in step whichever one the pager calls.
        mFragmentList.remove(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragmentList.remove(position);
    }
    
    @Override
    public BaseFragment getItem(int position) {
        BaseFragment fragment = new ModuleFragment();
        Bundle args = new Bundle();
        args.putSerializable("INTENT_ROOM", roomlist.get(position));
        fragment.setArguments(args);
        mFragmentList.put(position, fragment);
        return fragment;
    }

    public BaseFragment getFragment(int key){
        return mFragmentList.get(key);
    }
    @Override
    public int getCount() {
        return roomlist.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return roomlist.get(position).getName();
    }


    public boolean canScrollVertically(int position,int direction){

        // Reports false for a position with no live fragment.
        if (getFragment(position)!=null) {
           return getFragment(position).canScrollVertically(direction);
        }else{
            return false;
        }
    }



}
