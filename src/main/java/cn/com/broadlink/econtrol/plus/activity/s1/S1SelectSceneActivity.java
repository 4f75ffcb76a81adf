/*
 * Lets the user attach family scenes to an S1 cloud linkage rule received through the intent, and
 * hands the edited rule back when saved. On create, it loads the current family's modules from the
 * local database, leaves out those the rule already references, and shows them in one list. A
 * second list shows the rule's current scene commands. Tapping an available scene turns its stored
 * device entries into device commands, then appends a scene command with the next free order
 * number. That scene moves from the first list to the second, and the order list is rebuilt. Save
 * puts the same rule object into the result intent.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandDevicelInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandSceneInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class S1SelectSceneActivity extends TitleActivity {

    private ListView mSceneListView;
    private ListView mSelectSceneListView;
    /**
     * Rule being edited. The select-list adapter wraps its scene command list and Save returns
     * this same object, so additions made here are what the caller receives.
     */
    private S1CloudIftttInfo mCloudIftttInfo;
    private BLModuleInfoDao mBLModuleInfoDao;
    /**
     * Scenes still available to add. It backs mSceneAdapter directly, so click positions index it
     * and removals show after notifyDataSetChanged.
     */
    private List<BLModuleInfo> mSceneDataList = new ArrayList<BLModuleInfo>();
    private BLDeviceInfoDao mBLDeviceInfoDao;
    private BLModuleDevTableDao mBLModuleDevTableDao;
    /**
     * Ascending order values of every device and scene command in the rule, duplicates kept. Only
     * the last element is read, to number the next scene.
     */
    private List<Integer> mOrderList = new ArrayList<Integer>();
    private SelectSceneAdapter mSelectSceneAdapter;
    private SceneAdapter mSceneAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_scene_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_add_scene);
        // The rule must be present under this key with a command info and both lists, because
        // queryScene, initOrderList and the adapter construction all dereference it.
        mCloudIftttInfo = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        // Must run before anything that touches the DAOs: it creates all three, which
        // addSceneToIfttt, checkOutCommand and SelectSceneAdapter rely on.
        queryScene();
        initOrderList();
        findView();
        setListener();
        // The adapter holds the rule's own scene command list rather than a copy. Appending to
        // that list in addSceneToIfttt is therefore enough for the row to appear.
        mSelectSceneAdapter = new SelectSceneAdapter(this, mCloudIftttInfo.getCommandInfo().getSceneCommandList());
        mSceneAdapter = new SceneAdapter(this, mSceneDataList);
        mSceneListView.setAdapter(mSceneAdapter);
        mSelectSceneListView.setAdapter(mSelectSceneAdapter);
    }

    private void findView() {
        mSceneListView = (ListView) findViewById(R.id.scene_lsit);
        mSelectSceneListView = (ListView) findViewById(R.id.select_scene_lsit);
    }

    private void setListener() {
        mSceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mSceneDataList because SceneAdapter is backed by
                // that same list.
                addSceneToIfttt(mSceneDataList.get(position));
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // Returns the mutated rule whether or not any scene was added.
                        Intent mIntent = new Intent();
                        mIntent.putExtra("INTENT_ACTION", mCloudIftttInfo);
                        setResult(RESULT_OK, mIntent);
                        back();
                    }
                });
    }

    /**
     * Rebuilt from scratch on each call so the list reflects all current device and scene
     * commands. For example, device orders 2 and 0 with a scene order of 1 give [0, 1, 2].
     */
    private void initOrderList() {
        mOrderList.clear();
        for (S1CommandDevicelInfo item : mCloudIftttInfo.getCommandInfo().getDeviceCommandList()) {
            mOrderList.add(item.getOrder());
        }

        for (S1CommandSceneInfo item : mCloudIftttInfo.getCommandInfo().getSceneCommandList()) {
            mOrderList.add(item.getOrder());
        }

        Collections.sort(mOrderList);
    }

    private void addSceneToIfttt(BLModuleInfo item) {
        try {
            List<BLModuleDevInfo> mModuleDevInfoList = mBLModuleDevTableDao.queryModuleDevList(item.getModuleId());
            // A scene with no device entries is rejected, as is one with more than 8. A scene with
            // exactly 8 entries is accepted.
            if (mModuleDevInfoList.isEmpty()) {
                BLCommonUtils.toastShow(this, R.string.scene_null_content);
            } else if (mModuleDevInfoList.size() > 8) {
                BLCommonUtils.toastShow(this, R.string.scene_content_too_much);
            } else {
                S1CommandSceneInfo mCommandSceneInfo = new S1CommandSceneInfo();
                mCommandSceneInfo.setName(item.getName());
                mCommandSceneInfo.setModuleId(item.getModuleId());
                // Next order is the largest existing order plus one, or 0 for an empty rule. With
                // orders [0, 1, 2] the new scene gets 3.
                mCommandSceneInfo.setOrder(mOrderList.isEmpty() ? 0 : (mOrderList.get(mOrderList.size() - 1) + 1));

                List<S1CommandDevicelInfo> mCommandDeviceList = new ArrayList<S1CommandDevicelInfo>();
                for (BLModuleDevInfo child : mModuleDevInfoList) {
                    // Entries for which no command can be built are skipped, so the content list
                    // may be shorter than the scene's entries, or even empty.
                    S1CommandDevicelInfo mCommandDevice = checkOutCommand(child);
                    if (mCommandDevice != null) {
                        mCommandDeviceList.add(mCommandDevice);
                    }
                }
                mCommandSceneInfo.setContent(mCommandDeviceList);

                mCloudIftttInfo.getCommandInfo().getSceneCommandList().add(mCommandSceneInfo);
                // The item came from this list, so the same object is removed and it can't be
                // picked twice.
                mSceneDataList.remove(item);
                mSceneAdapter.notifyDataSetChanged();
                mSelectSceneAdapter.notifyDataSetChanged();
                // Must follow the add so the next selected scene is numbered after this one.
                initOrderList();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void queryScene() {
        try {
            mBLModuleInfoDao = new BLModuleInfoDao(getHelper());
            mBLDeviceInfoDao = new BLDeviceInfoDao(getHelper());
            mBLModuleDevTableDao = new BLModuleDevTableDao(getHelper());
            // Relies on the static family info in HomePageActivity already being set; the fixed
            // second argument is passed as is.
            List<BLModuleInfo> mSceneList = mBLModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(),
                    5);

            // Keeps only modules that no scene command in the rule already points to, so nothing
            // appears in both lists at once.
            for (int i = 0; i < mSceneList.size(); i++) {
                BLModuleInfo item = mSceneList.get(i);
                if (!isSelectScene(item)) {
                    mSceneDataList.add(item);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by module id only. Scene commands with a null id never match, so they never hide a
     * module.
     */
    private boolean isSelectScene(BLModuleInfo moduleInfo) {
        for (S1CommandSceneInfo item : mCloudIftttInfo.getCommandInfo().getSceneCommandList()) {
            if (item.getModuleId() != null && item.getModuleId().equals(moduleInfo.getModuleId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows for the scenes that can still be added, showing each module's name and its icon from
     * the module's icon path.
     */
    class SceneAdapter extends ArrayAdapter<BLModuleInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;
        private LayoutInflater mInflater;

        public SceneAdapter(Context context, List<BLModuleInfo> objects) {
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        class ViewHolder {

            ImageView sceneIcon;
            TextView sceneName;
            ImageView selectIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            // Standard view-holder reuse: child views are looked up once per inflated row and
            // cached in the tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.s1_cloud_scene_list_item_layout, null);
                mHolder.sceneIcon = (ImageView) convertView.findViewById(R.id.scene_icon);
                mHolder.sceneName = (TextView) convertView.findViewById(R.id.scene_name);
                mHolder.selectIcon = (ImageView) convertView.findViewById(R.id.icon_select);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.sceneName.setText(getItem(position).getName());
            mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), mHolder.sceneIcon, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // When loading finishes without a bitmap, the stock scene icon is shown
                    // instead.
                    if (loadedImage == null) {
                        ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                    } 
                }
            });

            return convertView;
        }
    }

    /**
     * Rows for scene commands already in the rule. A command stores only a name and module id, so
     * the icon path is fetched from the module table each time a row is bound.
     */
    class SelectSceneAdapter extends ArrayAdapter<S1CommandSceneInfo> {

        private LayoutInflater mInflater;
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public SelectSceneAdapter(Context context, List<S1CommandSceneInfo> objects) {
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        class ViewHolder {

            ImageView sceneIcon;
            TextView sceneName;
            ImageView selectIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.s1_cloud_scene_list_item_layout, null);
                mHolder.sceneIcon = (ImageView) convertView.findViewById(R.id.scene_icon);
                mHolder.sceneName = (TextView) convertView.findViewById(R.id.scene_name);
                mHolder.selectIcon = (ImageView) convertView.findViewById(R.id.icon_select);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.sceneName.setText(getItem(position).getName());

            try {
                // If the command has no module id, or its module no longer exists locally, no
                // image request is made for the row.
                if (getItem(position).getModuleId() != null) {
                    BLModuleInfo moduleInfo = mBLModuleInfoDao.queryForId(getItem(position).getModuleId());
                    if (moduleInfo != null) {
                        mBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), mHolder.sceneIcon,
                                new SimpleImageLoadingListener() {

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        if (loadedImage == null) {
                                            ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                                        }
                                    }
                                });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Builds one device command from a scene's device entry. It parses the entry's extend JSON
     * into a command item. For each command parameter it builds a standard control param, asks the
     * SDK for the raw control bytes for the entry's did/sdid, and looks the device up by did. It
     * returns null when the JSON yields nothing or no device is found for any parameter.
     */
    public S1CommandDevicelInfo checkOutCommand(BLModuleDevInfo moduleDev) throws SQLException {

        S1CommandDevicelInfo mCommandDevice = null;
        BLCutomSceneCmdItemInfo mCutomSceneCmdItemInfo = JSON.parseObject(moduleDev.getExtend(), BLCutomSceneCmdItemInfo.class);
        if (mCutomSceneCmdItemInfo != null) {
            for (BLCustomSceneCmdParam cmdParam : mCutomSceneCmdItemInfo.getCmdParamList()) {
                BLStdControlParam mControlParam = BLDevCtrDataUtils.setDevStatus(cmdParam);
                // Raw bytes are computed before the device lookup, so they exist for every
                // parameter tried, even those later discarded.
                byte[] cmd = BLLet.Controller.dnaControlData(moduleDev.getDid(), moduleDev.getSdid(), mControlParam);
                BLDeviceInfo mDeviceInfo = null;
                try {
                    // A lookup failure is treated like an unknown device: the trace is printed and
                    // the loop moves on to the next parameter.
                    mDeviceInfo = mBLDeviceInfoDao.queryForId(moduleDev.getDid());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Uses the first command whose device is known locally
                if (mDeviceInfo != null) {
                    mCommandDevice = new S1CommandDevicelInfo();
                    // When the SDK returns no bytes, the command is still returned with delay,
                    // order, MAC and keys but no command string.
                    if (cmd != null) {
                        mCommandDevice.setCommand(mDeviceInfo.getDeviceType(), BLCommonUtils.bytesToHexString(cmd));
                    }
                    // The stored delay is doubled and divided by 1000; for example, a stored 1500
                    // gives 3.
                    mCommandDevice.setDelay(mCutomSceneCmdItemInfo.getDelay() * 2 / 1000);
                    // Uses the entry's order index within the scene, which is independent of the
                    // rule-level order given to the scene command.
                    mCommandDevice.setOrder(moduleDev.getOrderIndex());
                    // The device MAC is stored with its separators stripped.
                    mCommandDevice.setMac(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));
                    mCommandDevice.setTerminalId(mDeviceInfo.getTerminalId());
                    mCommandDevice.setPublicKey(mDeviceInfo.getKey());
                    break;
                }
            }
        }
        return mCommandDevice;
    }
}
