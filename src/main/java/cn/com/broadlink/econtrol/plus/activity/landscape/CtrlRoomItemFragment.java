/*
 * Builds a grid of module cards backed by one list that the fragment owns and the adapter reads.
 * onCreate takes the room from the arguments. setContentView builds the grid and the presenter and
 * reads the family from HomePageActivity. Each onResume refills the list from the database before
 * resuming the adapter, and onPause pauses the adapter. A tap hands the tapped module, the room
 * and the adapter's state for that module to the presenter.
 */
package cn.com.broadlink.econtrol.plus.activity.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.adapter.ModuleAdapter;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.view.DragGridView;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the control centre: the module cards of the room in "INTENT_ROOM", or of the whole
 * family when there is none. Tapping a card controls or opens its module as on the home page.
 */
public class CtrlRoomItemFragment extends BaseFragment {

    private DragGridView         mModuleGridView;

    private ModuleAdapter        mModuleAdapter;

    private BLModuleDevPresenter mBLModuleDevPresenter;

    private BLFamilyInfo         mFamilyInfo;

    private BLRoomInfo           mRoomInfo;

    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private List<BLModuleInfo>   mModuleList = new ArrayList<BLModuleInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when there are no arguments or no room in them, and the page then shows
            // the whole family.
            mRoomInfo = (BLRoomInfo) getArguments().getSerializable("INTENT_ROOM");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.room_module_list_layout, container, false);
        // Read once, when the view is built; if it is null at that moment, loadModuleData returns
        // at once on every resume and the grid stays empty.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModuleDevPresenter = new BLModuleDevPresenter(getActivity(), getHelper());
        mModuleGridView = (DragGridView) view.findViewById(R.id.module_gridview);
        mModuleAdapter = new ModuleAdapter(getActivity(), getHelper(), null, mModuleList);
        mModuleGridView.setAdapter(mModuleAdapter);
        // Columns are the screen width divided by the card width, at least one. For example, a
        // width of 1080 and a card of 300 give 3 columns, and a screen narrower than one card
        // still gives 1.
        mModuleGridView.setNumColumns(Math.max(1, BLSettings.P_WIDTH
                / (int) getResources().getDimension(R.dimen.home_module_width_size)));
        mModuleGridView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes mModuleList directly, which holds because the adapter was
                // built on this same list.
                BLModuleInfo info = mModuleList.get(position);
                mBLModuleDevPresenter.clickModule(itemView, info, mRoomInfo,
                        mModuleAdapter.queryModuleState(info.getModuleId()));
            }
        });
        return view;
    }

    private void loadModuleData() {
        if (mFamilyInfo == null) {
            return;
        }
        try {
            // Cleared first so that repeated resumes do not pile up duplicate cards.
            mModuleList.clear();
            // A null room id asks the query for the family-wide list.
            mModuleList.addAll(new BLModuleInfoDao(getHelper()).queryHomeShowModuleList(mFamilyInfo.getFamilyId(),
                    mRoomInfo != null ? mRoomInfo.getRoomId() : null));
            mModuleAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded before the adapter resumes, so the adapter starts from the fresh list.
        loadModuleData();
        mModuleAdapter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mModuleAdapter.onPause();
    }
}
