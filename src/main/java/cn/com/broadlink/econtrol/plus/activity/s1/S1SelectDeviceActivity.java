/*
 * Edits the command list of an S1 IFTTT rule that arrives in the "INTENT_ACTION" extra, and shows
 * each device command and scene command as a row in a vertical layout. A list of the family's
 * linked modules lets the user pick a new device command. The module goes to the presenter, and
 * the chosen values come back as extras on an intent delivered to onNewIntent, which
 * getCommandData turns into a command appended to the rule. The scene row opens
 * S1SelectSceneActivity for a result, and the scene rows are rebuilt from the rule it returns.
 * Long-pressing a row deletes that command. Save checks the total command count and hands the rule
 * on to S1AddIFTTTActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandDevicelInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandSceneInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class S1SelectDeviceActivity extends TitleActivity {

    private ListView            mModuleListView;
    /**
     * Header above the command rows; addCommandView shows it only while the rule's device command
     * list is non-empty.
     */
    private View                mHeardView;

    /**
     * Backing list shared with mModuleAdapter; loadData replaces its contents in place, so the
     * adapter keeps seeing the same list object.
     */
    private List<BLModuleInfo>  mModuleList = new ArrayList<BLModuleInfo>();
    private ModuleAdapter       mModuleAdapter;
    /**
     * Holds a DevLinkPresenter assigned in onCreate after setListener; the item-click listener
     * reads it only when clicked, so that order is fine.
     */
    private DevLinkModel        mDevLinkPresenter;

    /**
     * Taken from HomePageActivity's static field; loadData needs its family id, so it must be set
     * when this activity starts.
     */
    private BLFamilyInfo        mFaamilyInfo;

    private BLModuleInfoDao     mModuleInfoDao;
    private BLDeviceInfoDao     mDeviceInfoDao;

    private LinearLayout        mSceneLayout;
    private LinearLayout        mSelectDeviceLayout;

    /**
     * Rule being edited, changed in place by adding and deleting rows and replaced as a whole when
     * the scene screen returns.
     */
    private S1CloudIftttInfo    mIftttInfo;

    /**
     * Scene rows currently in mSelectDeviceLayout, kept so they can be removed as a group when a
     * new scene selection arrives; device rows are never added here.
     */
    private List<View>          mSelectSceneViewList = new ArrayList<View>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_device_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_execute_order);
        findView();
        init();
        setListener();
        // The adapter must be attached before loadData, whose callback fills mModuleList and
        // notifies it; initView needs mIftttInfo and the DAOs set up in init.
        mDevLinkPresenter = new DevLinkPresenter();
        mModuleAdapter = new ModuleAdapter(S1SelectDeviceActivity.this, mModuleList);
        mModuleListView.setAdapter(mModuleAdapter);
        initView();
        loadData();
    }

    private void findView() {
        mHeardView = findViewById(R.id.head_line_view);
        mSceneLayout = (LinearLayout) findViewById(R.id.scene_layout);
        mSelectDeviceLayout = (LinearLayout) findViewById(R.id.device_layout);
        mModuleListView = (ListView) findViewById(R.id.module_listview);
    }

    private void init() {
        mFaamilyInfo = HomePageActivity.mBlFamilyInfo;
        // The starting intent must carry this extra, since initView reads the command info from it
        // straight away.
        mIftttInfo = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        // A SQLException is only logged, which leaves both DAOs null.
        try {
            mDeviceInfoDao = new BLDeviceInfoDao(getHelper());
            mModuleInfoDao = new BLModuleInfoDao(getHelper());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    private void setListener() {
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly into mModuleList, the adapter's own list.
                selectModuleState(mModuleList.get(position));
            }

        });

        mSceneLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIftttInfo);
                intent.setClass(S1SelectDeviceActivity.this, S1SelectSceneActivity.class);
                // Request code 2 is the one onActivityResult handles for returning scenes.
                startActivityForResult(intent, 2);
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Only when the total is within the limit is the rule passed on; finish() removes
                // this screen from the back stack.
                if (checkCommandLength()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ACTION", mIftttInfo);
                    intent.setClass(S1SelectDeviceActivity.this, S1AddIFTTTActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Sorts the rule's own device and scene lists in place, then adds device rows before scene
     * rows in ascending order.
     */
    private void initView() {
        // 添加设备列表以及其它命令
        List<S1CommandDevicelInfo> commandList = mIftttInfo.getCommandInfo().getDeviceCommandList();
        // Ascending by order; Collections.sort is stable, so equal orders keep their list
        // positions. For example, orders 2, 0, 1 give rows in the order 0, 1, 2.
        Collections.sort(commandList, new Comparator<S1CommandDevicelInfo>() {

            @Override
            public int compare(S1CommandDevicelInfo lhs, S1CommandDevicelInfo rhs) {
                if (lhs.getOrder() < rhs.getOrder()) {
                    return -1;
                } else if (lhs.getOrder() == rhs.getOrder()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        for (S1CommandDevicelInfo commandInfo : commandList) {
            try {
                View selectDeviceView = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
                ImageView deivceIconView = (ImageView) selectDeviceView.findViewById(R.id.device_icon_view);
                TextView deivceNameView = (TextView) selectDeviceView.findViewById(R.id.device_name_tv);
                // The stored MAC has no separators (getCommandData stores it through
                // getNoSplitMac), so it is formatted before the lookup.
                BLDeviceInfo deviceInfo = mDeviceInfoDao.queryDevInfoByMac(BLCommonUtils.formatMac(commandInfo.getMac()));
                if (deviceInfo != null) {
                    // A device with this fixed product id gets a row without a module. Any other
                    // device uses its first module for the icon and gets no row when it has no
                    // modules. A command whose device is not in the local database still gets a
                    // default-icon row.
                    if (deviceInfo.getPid().equals("0000000000000000000000001f270000")) {
                        addCommandView(null, deviceInfo, commandInfo, null);
                    } else {
                        List<BLModuleInfo> moduleInfoList = mModuleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
                        if (!moduleInfoList.isEmpty()) {
                            addCommandView(moduleInfoList.get(0), null, commandInfo, null);
                        }
                    }
                } else {
                    addCommandView(null, null, commandInfo, null);
                }

            } catch (Exception e) {
                // A failure on one command only skips that row, so the remaining commands still
                // render.
                e.printStackTrace();
            }
        }

        List<S1CommandSceneInfo> sceneCommandList = mIftttInfo.getCommandInfo().getSceneCommandList();
        Collections.sort(sceneCommandList, new Comparator<S1CommandSceneInfo>() {

            @Override
            public int compare(S1CommandSceneInfo lhs, S1CommandSceneInfo rhs) {
                if (lhs.getOrder() < rhs.getOrder()) {
                    return -1;
                } else if (lhs.getOrder() == rhs.getOrder()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // 添加场景列表以及其它命令
        for (S1CommandSceneInfo sceneInfo : sceneCommandList) {
            // Scene commands without a module id get no row.
            if (sceneInfo.getModuleId() != null) {
                try {
                    BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(sceneInfo.getModuleId());
                    addCommandView(moduleInfo, null, null, sceneInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Counts each device command once and each scene by the size of its content. For example, 3
     * device commands plus scenes of 2 and 4 entries make 9, which is over 8, so a toast is shown
     * and false returned; a total of exactly 8 passes.
     */
    private boolean checkCommandLength() {
        int commandSize = mIftttInfo.getCommandInfo().getDeviceCommandList().size();
        for (S1CommandSceneInfo sceneInfo : mIftttInfo.getCommandInfo().getSceneCommandList()) {
            commandSize = commandSize + sceneInfo.getContent().size();
        }
        if (commandSize > 8) {
            BLCommonUtils.toastShow(this, R.string.str_s1_max_command_list);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // The scene screen returns the whole rule; when it is missing, no rows are
                    // touched.
                    mIftttInfo = (S1CloudIftttInfo) data.getSerializableExtra("INTENT_ACTION");
                    if (mIftttInfo != null) {
                        // Old scene rows are removed before the tracking list is cleared, so none
                        // stay on screen when addCommandView re-adds rows for the returned scenes;
                        // device rows stay as they are.
                        for (View view : mSelectSceneViewList) {
                            mSelectDeviceLayout.removeView(view);
                        }
                        mSelectSceneViewList.clear();
                        for (S1CommandSceneInfo sceneInfo : mIftttInfo.getCommandInfo().getSceneCommandList()) {
                            try {
                                BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(sceneInfo.getModuleId());
                                addCommandView(moduleInfo, null, null, sceneInfo);

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    break;

                default:
                    break;
            }

        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Selected command values arrive on a new intent to this running activity rather than
        // through onActivityResult.
        getCommandData(intent);
    }

    private void getCommandData(Intent intent) {
        String commandName = intent.getStringExtra("INTENT_NAME");
        @SuppressWarnings("unchecked")
        ArrayList<BLStdData> dataList = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        BLModuleInfo mModel = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo device = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
        BLStdControlParam controlParams = new BLStdControlParam();
        // Only a single data item is accepted; more than one shows a hint and adds nothing. A
        // missing or empty list leaves controlParams empty.
        if (dataList != null && !dataList.isEmpty()) {

            if (dataList.size() > 1) {
                BLAlert.showDilog(S1SelectDeviceActivity.this, getString(R.string.str_common_hint), getString(R.string.str_main_no_group_button), getString(R.string.str_common_sure), null, null);
                return;
            } else {
                controlParams = BLDevCtrDataUtils.setDevStatus(dataList.get(0));
            }
        }

        if (device != null) {
            String subDeviceId = null;
            String did = null;
            // A sub-device is controlled through its parent. For example, a device with did A and
            // pdid P gives did P and subDeviceId A, while a device without a pdid gives did A and
            // no sub-device id.
            if (TextUtils.isEmpty(device.getPdid())) {
                did = device.getDid();
            } else {
                did = device.getPdid();
            }
            if (!TextUtils.isEmpty(device.getPdid())) {
                subDeviceId = device.getDid();
            }

            if (!TextUtils.isEmpty(subDeviceId)) {
                // For a sub-device the cached device with that id, the parent, replaces device
                // when found, so the type, MAC, terminal id and key come from it.
                BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
                if (deviceInfo != null) {
                    device = deviceInfo;
                }
            }

            byte[] data = BLLet.Controller.dnaControlData(did, subDeviceId, BLDevCtrDataUtils.setDevStatus(controlParams));
            S1CommandDevicelInfo s1CommandDevicelInfo = new S1CommandDevicelInfo();
            // The encoded bytes are stored as hex with the device type; when encoding returns null
            // the command is still added, without a payload.
            if (data != null) {
                s1CommandDevicelInfo.setCommand(device.getDeviceType(), BLCommonUtils.bytesToHexString(data));
            }
            s1CommandDevicelInfo.setCommandName(commandName);
            s1CommandDevicelInfo.setMac(BLCommonUtils.getNoSplitMac(device.getMac()));
            s1CommandDevicelInfo.setTerminalId(device.getTerminalId());
            s1CommandDevicelInfo.setPublicKey(device.getKey());
            // Order equals the current list size, so the new command sorts after the existing
            // ones; with 3 existing commands it gets order 3.
            s1CommandDevicelInfo.setOrder(mIftttInfo.getCommandInfo().getDeviceCommandList().size());
            addCommandView(mModel, device, s1CommandDevicelInfo, null);
            mIftttInfo.getCommandInfo().getDeviceCommandList().add(s1CommandDevicelInfo);

        }
    }

    /**
     * Builds and appends one row. Callers pass either a device command or a scene, and the module
     * icon wins, then the music icon for the fixed product id, then the default icon. Scene rows
     * are tagged with their scene and tracked in mSelectSceneViewList.
     */
    private void addCommandView(BLModuleInfo mModel, BLDeviceInfo deviceInfo, final S1CommandDevicelInfo s1CommandDevicelInfo, S1CommandSceneInfo sceneInfo) {
        mHeardView.setVisibility(mIftttInfo.getCommandInfo().getDeviceCommandList().isEmpty() ? View.GONE : View.VISIBLE);
        final View selectDeviceView = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
        ImageView deivceIconView = (ImageView) selectDeviceView.findViewById(R.id.device_icon_view);
        TextView deivceNameView = (TextView) selectDeviceView.findViewById(R.id.device_name_tv);
        if (mModel != null) {
            BLImageLoaderUtils.getInstence(S1SelectDeviceActivity.this).displayImage(mModel.getIconPath(), deivceIconView, null);
        } else {
            if (deviceInfo != null && deviceInfo.getPid().equals("0000000000000000000000001f270000")) {
                deivceIconView.setImageResource(R.drawable.icon_dev_music);
            } else {
                deivceIconView.setImageResource(R.drawable.default_module_icon);
            }
        }
        if (s1CommandDevicelInfo != null) {
            deivceNameView.setText(s1CommandDevicelInfo.getCommandName());
        }
        if (sceneInfo != null) {
            deivceNameView.setText(sceneInfo.getName());
            selectDeviceView.setTag(sceneInfo);
            mSelectSceneViewList.add(selectDeviceView);
        }
        // The shared item layout's compound drawables are cleared for command rows.
        deivceNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        selectDeviceView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                // After confirmation, a device row is removed through its captured command, and a
                // scene row through the scene stored in its tag.
                BLAlert.showDilog(S1SelectDeviceActivity.this, 0, R.string.delete_task_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        if (s1CommandDevicelInfo != null) {
                            mIftttInfo.getCommandInfo().getDeviceCommandList().remove(s1CommandDevicelInfo);
                            mSelectDeviceLayout.removeView(selectDeviceView);
                        }
                        S1CommandSceneInfo s1CommandSceneInfo = (S1CommandSceneInfo) v.getTag();
                        if (s1CommandSceneInfo != null) {
                            mIftttInfo.getCommandInfo().getSceneCommandList().remove(s1CommandSceneInfo);
                            mSelectDeviceLayout.removeView(selectDeviceView);
                            mSelectSceneViewList.remove(selectDeviceView);
                        }
                    }
                });
                return true;
            }
        });
        // Rows are appended in call order, so commands added later appear at the end.
        mSelectDeviceLayout.addView(selectDeviceView);
    }

    /**
     * 模块状态选择
     * 
     * @param moduleInfo
     */
    private void selectModuleState(final BLModuleInfo moduleInfo) {
        // The module goes to the presenter with this activity's class name; getCommandData reads
        // the resulting choice from the intent passed to onNewIntent.
        mDevLinkPresenter.toLinkDevParamSelectActivity(S1SelectDeviceActivity.this, moduleInfo, S1SelectDeviceActivity.class.getName());
    }

    private void loadData() {
        mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(List<BLModuleInfo> moduleList) {
                // Clears and refills in place rather than reassigning, because the adapter holds
                // this list.
                mModuleList.clear();
                mModuleList.addAll(moduleList);
                mModuleAdapter.notifyDataSetChanged();
            }
        }, getHelper(), mFaamilyInfo.getFamilyId(), -1);
    }

    /**
     * 设备扩展模块列表适配器
     * 
     */
    private class ModuleAdapter extends ArrayAdapter<BLModuleInfo> {

        /**
         * One image loader per adapter is fetched here and reused for every row.
         */
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public ModuleAdapter(Context context, List<BLModuleInfo> datas) {
            // Resource ids are 0 because getView inflates its own layout instead of relying on
            // ArrayAdapter's default view.
            super(context, 0, 0, datas);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row stores its views in a holder tag; a recycled row reuses the holder and
            // skips findViewById.
            if (convertView == null) {

                // inflate the layout
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
                holder.deivceIconView = (ImageView) view.findViewById(R.id.device_icon_view);
                holder.deivceNameView = (TextView) view.findViewById(R.id.device_name_tv);
                view.setTag(holder);

            } else {

                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            BLModuleInfo moduleInfo = getItem(position);

            // A null item leaves whatever text and image a recycled row already had.
            if (moduleInfo != null) {
                holder.deivceNameView.setText(moduleInfo.getName());
                mBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.deivceIconView, null);
            }
            return view;
        }

        private class ViewHolder {

            TextView  deivceNameView;

            ImageView deivceIconView;
        }

    }

}
