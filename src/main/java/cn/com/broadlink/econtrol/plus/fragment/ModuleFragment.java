/*
 * Shows the current family's modules in a grid, optionally limited to one room passed in the
 * arguments; modules can be reordered by long-press dragging or deleted one at a time. mModuleList
 * is the list that the adapter, click handler, reorder task and delete flow all read by position.
 * loadModuleData refills it from the database on resume, after a deletion and after a save.
 * Leaving drag mode through the back key or existDrag sends the new order through
 * BLModulePresenter in a background task, then stores the returned family version and the modules
 * locally. Delete requests arrive from the adapter through OnDeleteListener and are confirmed in a
 * dialog first.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.adapter.ModuleAdapter;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.DragGridView;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ModuleFragment extends BaseFragment implements ModuleAdapter.OnDeleteListener {

    private ModuleAdapter        mModuleAdapter;

    private DragGridView         mModuleGridView;

    private HomePageActivity     mHomePageActivity;

    private BLModulePresenter    mModulePresenter;

    private BLModuleDevPresenter mBLModuleDevPresenter;

    private BLFamilyInfo         mFamilyInfo;

    private BLRoomInfo           mRoomInfo;

    /**
     * loadModuleData refills this list in place. Positions reported by the grid and the adapter
     * index into it.
     */
    private List<BLModuleInfo>   mModuleList = new ArrayList<BLModuleInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, or without INTENT_ROOM, the room stays null and modules load for
            // the whole family.
            mRoomInfo = (BLRoomInfo) bundle.getSerializable("INTENT_ROOM");
        }

    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.room_module_list_layout, container, false);
        mHomePageActivity = (HomePageActivity) getActivity();
        // The family is read once from the host's static field when the view is built. Later
        // changes to that field are not seen by this fragment instance.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModuleDevPresenter = new BLModuleDevPresenter(getActivity(), getHelper());
        mModulePresenter = new BLModulePresenter(getActivity(), mFamilyInfo, getHelper());

        findView(view);
        setListener();
        mModuleAdapter = new ModuleAdapter(mHomePageActivity, getHelper(), this, mModuleList);
        mModuleGridView.setAdapter(mModuleAdapter);

        mModuleGridView.setLongDragEnable(true);
        int width = (int) getResources().getDimension(R.dimen.home_module_width_size);
        // The column count is the screen width divided by the module width, rounded down by
        // integer division. For example, 1080 / 350 gives 3 columns.
        int colum = BLSettings.P_WIDTH / width;
        mModuleGridView.setNumColumns(colum);
        return view;
    }

    private void findView(View view) {

        mModuleGridView = (DragGridView) view.findViewById(R.id.module_gridview);
    }

    private void setListener() {

        mModuleGridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first pre-draw, so the grid's
                // notifyDataSetChanged runs only once, after the initial layout.
                mModuleGridView.getViewTreeObserver().removeOnPreDrawListener(this);
                mModuleGridView.notifyDataSetChanged();
                return true;
            }
        });

        mModuleGridView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View itemView, int postion, long id) {
                // The clicked position is looked up in mModuleList and the module's current status
                // is taken from the adapter. Both go to the presenter together with the room,
                // which may be null.
                BLModuleInfo info = mModuleList.get(postion);
                BLModuleStatusInfo value = mModuleAdapter.queryModuleState(info.getModuleId());
                mBLModuleDevPresenter.clickModule(itemView, info, mRoomInfo, value);
            }
        });

        mModuleGridView.setOnDragListener(new DragGridView.OnDragListener() {

            @Override
            public void onDrage(boolean isDrag) {
                mModuleAdapter.setDrag(isDrag);
            }
        });

    }

    private void loadModuleData() {

        // Without a family nothing is loaded and the list keeps its previous contents.
        if (mFamilyInfo == null) {
            return;
        }

        try {

            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            mModuleList.clear();
            // The query runs after clear, so a SQLException leaves the list empty and the adapter
            // is not notified.
            mModuleList.addAll(dao.queryHomeShowModuleList(mFamilyInfo.getFamilyId(),
                mRoomInfo != null ? mRoomInfo.getRoomId() : null));
            mModuleGridView.invalidate();
            mModuleAdapter.notifyDataSetChanged();

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // Hiding and showing this fragment pause and resume the adapter in the same way onPause
        // and onResume do.
        if (hidden) {
            mModuleAdapter.onPause();
        } else {
            mModuleAdapter.onResume();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Data are reloaded on every resume, before the adapter resumes.
        loadModuleData();
        mModuleAdapter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mModuleAdapter.onPause();
    }

    public void intoDrag() {
        mModuleGridView.inToDrag(8);
        mModuleAdapter.setDrag(true);
    }

    /**
     * With no modules there is no order to save, so drag mode ends at once without starting the
     * save task.
     */
    private void existDrag() {

        if (!mModuleList.isEmpty()) {
            new EditModuleOderTask().execute();
        } else {// 无数据时直接退出拖动
            mModuleGridView.existDrag(0);
        }
    }

    public int getModuleSize() {

        return mModuleList.size();
    }

    /**
     * Leaves drag mode and reloads from the database, discarding the on-screen order. With an
     * empty list it does nothing and drag mode is not left.
     */
    public void existDragWithOutSave() {

        if (!mModuleList.isEmpty()) {
            mModuleGridView.existDrag(0);
            loadModuleData();
        }

    }

    private class EditModuleOderTask extends AsyncTask<Void, Void, FamilyEditResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {

            // Each module's orderIndex is set to its current position before the whole list is
            // sent. For example, the module dragged to the third cell gets 2.
            for (int i = 0; i < mModuleList.size(); i++) {
                BLModuleInfo moduleInfo = mModuleList.get(i);
                moduleInfo.setOrderIndex(i);
            }
            BLModulePresenter modulePresenter = new BLModulePresenter(getActivity(), mFamilyInfo, getHelper());
            // The success listener reloads the grid and asks the home page fragment to reset its
            // edit button. The presenter decides when this callback runs.
            return modulePresenter.updateModuleList(mModuleList, new FamilyDataUpdateSingleTask.OnLoadListener() {
                
                @Override
                public void success() {
                    loadModuleData();
                    HomePageActivity activity = (HomePageActivity) getActivity();
                    activity.getHomePageFragment().setEditButtonIntoDrag();
                }
            });
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog is closed in every case. A non-null but unsuccessful result leaves drag
            // mode active and shows no message.
            progressDialog.dismiss();
            if (result != null) {

                if (result.isSuccess()) {
                    // The server's new family version is stored on the family and saved through
                    // the family manager before the module rows are written locally.
                    mFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                    try {
                        BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
                        dao.createOrUpdate(mModuleList);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Drag mode ends only after a successful save.
                    mModuleGridView.existDrag(0);

                }
            } else {
                // A null result offers a choice. Retry runs existDrag and so repeats the whole
                // save. Cancel leaves drag mode and reloads the saved order.
                BLAlert.showDilog(getActivity(), R.string.str_common_hint, R.string.str_resave_content,
                    R.string.str_resave, R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            existDrag();
                        }

                        @Override
                        public void onNegativeClick() {
                            existDragWithOutSave();
                        }
                    });
            }
        }
    }

    public boolean isDrag() {
        return mModuleGridView.isDrag();
    }

    @Override
    public boolean onBackPressed() {

        // While dragging, the back key is consumed and starts the save. Otherwise false lets the
        // host handle it.
        boolean isHandled = mModuleGridView.isDrag();
        if (isHandled) {
            existDrag();
        }
        return isHandled;
    }

    @Override
    public void delete(final int position) {
        deleteModuHint(position);
    }

    private void deleteModuHint(final int position) {
        String content = getString(R.string.str_appliances_device_delete);
        BLModuleInfo moduleInfo = mModuleList.get(position);
        // The gateway warning replaces the default text only when the module has a device id, no
        // sub-device id and type 3, and its profile is one BLDevSrvConstans reports as a gateway.
        if (!TextUtils.isEmpty(moduleInfo.getDid()) && TextUtils.isEmpty(moduleInfo.getSubDevId())
                && moduleInfo.getType() == 3) {
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid(moduleInfo.getDid());
            if (profileInfo != null && BLDevSrvConstans.isGetway(profileInfo)) {
                content = getString(R.string.str_delete_device_hint);
            }
        }

        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint), content,
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
                new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // The module is read from mModuleList again at confirm time, using the
                        // position captured when the dialog opened.
                        deleteModule(mModuleList.get(position));
                    }
                });
    }

    private void deleteModule(final BLModuleInfo moduleInfo) {
        // Both outcomes reload the grid and tell a HomePageFragment parent to refresh its room
        // data.
        mModulePresenter.deleteModule(moduleInfo, new BLModuleModel.DeleteInterfacer() {

            @Override
            public void onFamilyDataUpdate() {
                loadModuleData();
                refreshParentList();
            }

            @Override
            public void onDeleteSuccess(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo) {
                loadModuleData();
                refreshParentList();
            }
        });
    }

    /**
     * Does nothing when this fragment is not nested in a HomePageFragment.
     */
    private void refreshParentList() {
        if (getParentFragment() instanceof HomePageFragment) {
            ((HomePageFragment) getParentFragment()).notifyRoomDataSetChanged();
        }
    }
    
    @Override
    public boolean canScrollVertically(int direction) {
        // Returns false before the grid exists, so callers can ask about scrolling before the view
        // is created.
        return mModuleGridView != null && mModuleGridView.canScrollVertically(direction);
    }

}
