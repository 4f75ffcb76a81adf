/*
 * Shows the camera's linkage tasks in a pull-to-refresh list and lets the user open, add or delete
 * them. Loading runs in GetIFTTTListAsycTask: it sends a count request through
 * BLLet.Controller.dnaPassthrough, reads the slot indexes from the returned count record, then
 * requests and parses one item per index. On success the fetched items replace the contents of
 * mIftttList, which CameraIFTTTAdapter renders. DelectIfffTask sends a delete command and then
 * repeats the same count-then-items reload. Both tasks address the device through the static
 * BLCameraInfo.deviceInfo and write the shared mIftttCount, which the click handlers pass on to
 * IPCSetIFTTTActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.camera.CameraIFTTTDataTranser;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT;
import cn.com.broadlink.econtrol.plus.http.data.IFTTTCount;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A refresh starts in onCreate and again in each onResume, so coming back from the editor reloads
 * the list from the device.
 */
public class IPCLinkageActivity extends TitleActivity {

    /**
     * The adapter holds this same list object, so the tasks change its contents with clear and
     * addAll and never assign a new list.
     */
    private List<CameraIFTTT>         mIftttList = new ArrayList<CameraIFTTT>();
    private ListView                  mIfttListView;
    private PtrClassicFrameLayout     mPullToRefreshScrollView;
    /**
     * Last count record read from the device, null until a count request succeeds; addTask()
     * compares it with the loaded list to tell whether the list is current.
     */
    private IFTTTCount      mIftttCount;
    private BLNetWorkDataParser       mNetWorkDataParser    = BLNetWorkDataParser.getInstace();
    private CameraIFTTTAdapter        mAdapter;

    /**
     * Upper bound on linkage tasks; addTask() refuses to open the editor once the list holds this
     * many.
     */
    public static final int           MAX_IFFF_COUNT        = 15;
    /**
     * Device passed in by the caller under the INTENT_DEVICE extra.
     */
    private BLDeviceInfo   mDeviceInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipc_linkage_layout);
        setTitle(R.string.linkage);
        setBackWhiteVisible();
        setSwipeBackEnable(false);
        findView();
        setListener();
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // The adapter gets mIftttList itself, not a copy, so later edits to the list show after
        // notifyDataSetChanged.
        mAdapter = new CameraIFTTTAdapter(mIftttList);
        mIfttListView.setAdapter(mAdapter);
        // Starting the refresh calls onRefreshBegin on the handler set in setListener(), and that
        // is what runs the first load, so setListener() has to come before this line.
        mPullToRefreshScrollView.setRefreshing();

    }

    private void findView() {
        mIfttListView = (ListView) findViewById(R.id.ifttt_list);
        mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_scrollview);
    }

    private void setListener() {

        mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull, and each programmatic setRefreshing, starts a new load task.
                new GetIFTTTListAsycTask().execute();

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is only accepted when the list is scrolled to its top, so dragging down
                // mid-list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mIfttListView, header);
            }
        });
        mIfttListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final CameraIFTTT item = mIftttList.get(position);
                BLAlert.showDilog(IPCLinkageActivity.this, R.string.str_common_hint, R.string.delete_task_hint, R.string.str_common_sure,
                        R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // The task is captured at long-press time, so a reload before the
                                // user confirms does not change which task is deleted.
                                new DelectIfffTask().execute(item);
                            }
                        });
                // Returning true consumes the long press, so the item click listener does not also
                // open the editor.
                return true;
            }
        });
        
        
        mIfttListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent();
	            intent.setClass(IPCLinkageActivity.this, IPCSetIFTTTActivity.class);
	            // The tapped task goes to the editor under "IFTTT" together with the count record,
	            // which separates editing an existing task from addTask(), where this extra is
	            // left out.
	            intent.putExtra("IFTTT", mIftttList.get(position));
	            intent.putExtra("INTENT_IFTTT_COUNT", mIftttCount);
	            startActivity(intent);
	            overridePendingTransition(R.anim.roll_up, R.anim.roll);
			}
		});
        
        setRightButtonOnClickListener(R.drawable.add_btn, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                addTask();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mPullToRefreshScrollView.setRefreshing();
    }

    /**
     * Before opening the editor for a new task, the list must match the device. If the count is
     * unknown, or the device reported a different number of tasks than were loaded, a reload
     * starts and the user has to tap again. For example, a count of 3 with only 2 items fetched
     * gives 3 != 2, so the method refreshes and returns.
     */
    public void addTask() {
        if (mIftttCount == null || mIftttCount.getCount() != mIftttList.size()) {
            mPullToRefreshScrollView.setRefreshing();
            return;
        }

        // With 14 tasks the editor opens; with 15 the limit toast is shown.
        if (mIftttList.size() < MAX_IFFF_COUNT) {
            Intent intent = new Intent();
            intent.setClass(this, IPCSetIFTTTActivity.class);
            // No "IFTTT" extra is put here, so the editor starts without an existing task.
            intent.putExtra("INTENT_IFTTT_COUNT", mIftttCount);
            startActivity(intent);
            overridePendingTransition(R.anim.roll_up, R.anim.roll);

        } else {
            BLCommonUtils.toastShow(this, R.string.error_camera_max_time_list);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static BLCameraInfo.toType when the screen is destroyed, so the value
        // does not carry over to the next use.
        BLCameraInfo.toType = null;
    }

    /**
     * Builds each row from a CameraIFTTT. The left icon and label come from the condition, the
     * time line comes from the start and end fields, and the right icon is the target device's
     * module icon looked up in the local database.
     */
    class CameraIFTTTAdapter extends BaseAdapter {

        private List<CameraIFTTT> mListIFTTT;
        private BLImageLoaderUtils mImageLoaderUtils;
        private BLModuleInfoDao moduleInfoDao;
        private BLDeviceInfoDao deviceInfoDao;
        /**
         * Label arrays for the three condition kinds, indexed by the task's value as mapped in
         * getView.
         */
        private String[]          lights;
        private String[]          moves;
        private String[]          pirs;

        public CameraIFTTTAdapter(List<CameraIFTTT> datas) {
            mListIFTTT = datas;
            lights = getResources().getStringArray(R.array.camera_light_array);
            moves = getResources().getStringArray(R.array.camera_move_array);
            pirs = getResources().getStringArray(R.array.camera_pir_array);
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(IPCLinkageActivity.this);
            // If creating a DAO throws, that DAO stays null. The lookup in getView then throws
            // inside its try block and is caught, and the device icon is left as it was.
            try {
                moduleInfoDao = new BLModuleInfoDao(getHelper());
                deviceInfoDao = new BLDeviceInfoDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount() {
            return mListIFTTT.size();
        }

        @Override
        public CameraIFTTT getItem(int position) {
            return mListIFTTT.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent, so the row layout's root layout parameters come
                // from the ListView, not from the XML.
                convertView = getLayoutInflater().inflate(R.layout.ifttt_list_item_layout, null);
                viewHolder.ivIf = (ImageView) convertView.findViewById(R.id.eair_sensor);
                viewHolder.ivThen = (ImageView) convertView.findViewById(R.id.device_icon);
                viewHolder.tvTag = (TextView) convertView.findViewById(R.id.iftt_all);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.exectue_time);
                viewHolder.weeksView= (TextView) convertView.findViewById(R.id.exectue_week);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // The week line is hidden on every row, including recycled ones.
            viewHolder.weeksView.setVisibility(View.GONE);
            // Stays null when the value is neither 0 nor 1, and is then passed as null into the
            // tag format.
            String eAir = null;
            CameraIFTTT cameraIFTTT = mListIFTTT.get(position);
            // main class 10003: PIR condition, 10002: motion condition, otherwise brightness condition
            if (cameraIFTTT.getMainClass() == 10003) {
                viewHolder.ivIf.setImageResource(R.drawable.move);
                
                eAir = getString(R.string.pir);
                // For PIR, value 0 picks the second entry and value 1 the first, and the entry is
                // appended to the PIR label. The motion branch uses the same crossed mapping,
                // while the brightness branch maps 0 to lights[0] and 1 to lights[1].
                switch (cameraIFTTT.getValue()) {
                    case 0:
                        eAir += pirs[1];
                        break;
                    case 1:
                        eAir += pirs[0];
                        break;
                }
                
            } else if (cameraIFTTT.getMainClass() == 10002) {
                viewHolder.ivIf.setImageResource(R.drawable.move);
                switch (cameraIFTTT.getValue()) {
                    case 0:
                        eAir = moves[1];
                        break;
                    case 1:
                        eAir = moves[0];
                        break;
                }
            } else {
                viewHolder.ivIf.setImageResource(R.drawable.light);
                switch (cameraIFTTT.getValue()) {
                    case 1:
                        eAir = lights[1];
                        break;
                    case 0:
                        eAir = lights[0];
                        break;
                }
            }

            // Zero-padded window; for example start 8:05 and end 17:30 give "08:05-17:30".
            viewHolder.tvTime.setText(String.format("%02d:%02d-%02d:%02d", cameraIFTTT.getStartHour(), cameraIFTTT.getStartMin(),
                    cameraIFTTT.getEndHour(), cameraIFTTT.getEndMin()));
            viewHolder.tvTag.setText(getString(R.string.format_tag, eAir, cameraIFTTT.getCmd()));

            try {
                // The task's MAC is normalised with formatMac before the lookup, so it matches the
                // way MACs are stored in the local device table.
                String mac = BLCommonUtils.formatMac(getItem(position).getMac());
                final BLDeviceInfo devinfo = deviceInfoDao.queryDevInfoByMac(mac);
                if (devinfo != null) {
                    final List<BLModuleInfo> moduleInfoList = moduleInfoDao.queryModuleInfoByDeviceId(devinfo.getDid());
                    if (!moduleInfoList.isEmpty()) {
                        // Only the first module of the device supplies the icon.
                        final BLModuleInfo moduleInfo = moduleInfoList.get(0);
                        mImageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.ivThen, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // For RM module types, the fixed remote icon replaces the
                                // downloaded icon once loading finishes.
                                if (BLModuleType.isRmModule(moduleInfo.getType())) {
                                    ((ImageView)view).setImageResource(R.drawable.icon_dev_remote);
                                }
                            }
                        });
                        // Made visible at once, while the image loads asynchronously.
                        viewHolder.ivThen.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.ivThen.setVisibility(View.GONE);
					}
                } else {
                    viewHolder.ivThen.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Child views cached in the row's tag so that recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView ivIf;
            ImageView ivThen;
            TextView  tvTag;
            TextView  tvTime;
            TextView  weeksView;
        }
    }

    public class GetIFTTTListAsycTask extends AsyncTask<Void, Void, BLPassthroughResult> {

        /**
         * Collected on the background thread and only copied into mIftttList in onPostExecute, so
         * the visible list never shows a partial load.
         */
        private List<CameraIFTTT> iftttList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run, created on the UI thread before doInBackground starts.
            iftttList = new ArrayList<CameraIFTTT>();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {

            byte[] command = CameraIFTTTDataTranser.getIftttCount();
            // The count request goes to the camera's did with a null sub-device.
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, command);
            if (result != null && result.succeed()) {
                // Written from the background thread; addTask() and the click handlers read it on
                // the UI thread.
                mIftttCount = CameraIFTTTDataTranser.getIftttCountObj(result.getData());
                // One request per slot index. An item whose request fails is skipped, so the list
                // can end up shorter than the count, which is the mismatch addTask() checks for.
                for (int i = 0; i < mIftttCount.getIndex().length; i++) {
                    command = CameraIFTTTDataTranser.getIftttItem(mIftttCount.getIndex()[i]);

                    BLPassthroughResult result2 = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, command);
                    if (result2 != null && result2.succeed()) {
                        // 分析命令数据
                        CameraIFTTT ifttt = CameraIFTTTDataTranser.getIftttItem(result2.getData());
                        iftttList.add(ifttt);
                    }

                }
            }
            // Only the count request's result reaches onPostExecute. Failed item requests do not
            // make the load fail.
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            try {
                // The refresh indicator is stopped before the outcome is checked, so it stops on
                // error as well as on success.
                mPullToRefreshScrollView.refreshComplete();
                if (result == null) {
                    BLCommonUtils.toastShow(IPCLinkageActivity.this, R.string.err_network);
                } else if (!result.succeed()) {
                    BLCommonUtils.toastShow(IPCLinkageActivity.this, BLNetworkErrorMsgUtils.codeMessage(IPCLinkageActivity.this, result.getStatus()));
                } else {
                    // On failure the previous list stays on screen, because it is replaced only in
                    // this branch.
                    mIftttList.clear();
                    mIftttList.addAll(iftttList);
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        
        }
    }

    /**
     * Deletes one task on the device, then reloads the count and items so that the list and
     * mIftttCount match the device's state after the delete.
     */
    public class DelectIfffTask extends AsyncTask<CameraIFTTT, Void, BLPassthroughResult> {

        CameraIFTTT        mIFTTT;
        BLProgressDialog myProgressDialog;
        private List<CameraIFTTT> iftttList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the background work starts, and
            // it blocks further input while the delete runs.
            myProgressDialog = BLProgressDialog.createDialog(IPCLinkageActivity.this, R.string.deleting);
            myProgressDialog.show();
            iftttList = new ArrayList<CameraIFTTT>();
        }

        protected BLPassthroughResult doInBackground(CameraIFTTT... ifftt) {

            mIFTTT = ifftt[0];

            // The delete is addressed by the task's slot index, not by its position in the list.
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null,
                    CameraIFTTTDataTranser.deleteIftttItem(ifftt[0].getIndex()));
            if (result != null && result.succeed()) {
                byte[] command = CameraIFTTTDataTranser.getIftttCount();
                BLPassthroughResult result2 = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, command);

                if (result2 != null && result2.succeed()) {
                    // The count is refreshed here too, so that addTask() compares against the
                    // device's state after the delete.
                    mIftttCount = CameraIFTTTDataTranser.getIftttCountObj(result2.getData());
                } else {
                    // If the delete succeeded but the count read failed, the count result is
                    // returned, so the user gets an error toast and the list keeps showing the
                    // deleted task until the next refresh.
                    return result2;
                }

                // The reload uses the same per-index fetch as the load task, and failed items are
                // skipped here too.
                for (int i = 0; i < mIftttCount.getIndex().length; i++) {
                    command = CameraIFTTTDataTranser.getIftttItem(mIftttCount.getIndex()[i]);

                    BLPassthroughResult result3 = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, command);
                    if (result3 != null && result3.succeed()) {
                        // 分析命令数据
                        CameraIFTTT ifttt = CameraIFTTTDataTranser.getIftttItem(result3.getData());
                        iftttList.add(ifttt);
                    }
                }
            }

            // A success here means both the delete request and the count request succeeded.
            return result;
        }

        protected void onPostExecute(BLPassthroughResult result) {

            super.onPostExecute(result);
            myProgressDialog.dismiss();
            myProgressDialog.dismiss();

            // A null result means no response came back at all, while a failed result carries a
            // status that codeMessage turns into a message.
            if (result == null) {
                BLCommonUtils.toastShow(IPCLinkageActivity.this, R.string.err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(IPCLinkageActivity.this, BLNetworkErrorMsgUtils.codeMessage(IPCLinkageActivity.this, result.getStatus()));
            } else {
                // The list is replaced in place only on success, so the adapter keeps its
                // reference.
                mIftttList.clear();
                mIftttList.addAll(iftttList);
                mAdapter.notifyDataSetChanged();
            }
        
        }
    }
}
