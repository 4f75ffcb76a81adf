/*
 * Shows a mixed list of SDK devices (BLDNADevice) and stored devices (BLDeviceInfo) in grouped
 * rows. BLDNADevice rows take their model name and icon from product info fetched in an AsyncTask.
 * BLDeviceInfo rows get a room header, module name and icon from DAO lookups cached in two maps,
 * plus a status line built from cached status info and the SDK device state. Product lookups tag
 * the target TextView with a holder, so a result reaches a row only if that view still waits for
 * the same request. Passing true to notifyDataSetChanged(boolean) drops the cached module and room
 * data.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDeviceBatterInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.EZCamStatusInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.bumptech.glide.Glide;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyDeviceAdpter extends ArrayAdapter<Object> {

    private BLImageLoaderUtils     mBLBlImageLoaderUtils;

    /**
     * Module cache keyed by did; queryDeviceModule fills it and notifyDataSetChanged(true) empties
     * it.
     */
    private Map<String, BLModuleInfo> mModuleMap   = new HashMap<String, BLModuleInfo>();

    /**
     * Room cache keyed by did; queryDeviceRoom fills it and notifyDataSetChanged(true) empties it.
     */
    private Map<String, BLRoomInfo>  mDevRoomMap  = new HashMap<String, BLRoomInfo>();

    private LayoutInflater         mInflater;

    private BLModuleInfoDao        mModuleInfoDao;

    private FamilyDeviceRelationDao mDao;

    private Context                mContext;

    /**
     * Keyed by did; showProducInfo checks it and each finished task removes its did.
     */
    private HashMap<String, QueryProduInfoTask> mTaskManger = new HashMap<String, FamilyDeviceAdpter.QueryProduInfoTask>();

    public FamilyDeviceAdpter(Context context, DatabaseHelper helper, List<Object> objects) {

        super(context, 0, 0, objects);

        mContext = context;

        mBLBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);

        mInflater = LayoutInflater.from(context);

        try {
            mModuleInfoDao = new BLModuleInfoDao(helper);

            mDao = new FamilyDeviceRelationDao(helper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * With false the rows redraw from the existing caches; with true the next getView reads module
     * and room data from the database again.
     */
    public void notifyDataSetChanged(boolean isRefreshData) {

        if (isRefreshData) {

            mDevRoomMap.clear();

            mModuleMap.clear();
        }

        super.notifyDataSetChanged();
    }

    public BLModuleInfo queryDeviceModule(String did) {

        // A stored null comes back from the map as null, so a device with no matching module is
        // queried again on each call.
        BLModuleInfo moduleInfo = mModuleMap.get(did);

        if (null == moduleInfo) {

            try {

                List<BLModuleInfo> moduleInfos = mModuleInfoDao.queryModuleInfoByDeviceId(did);

                // A single row is used whatever its type; with zero rows the loop below finds
                // nothing and the result stays null.
                if (moduleInfos.size() == 1) {
                    moduleInfo = moduleInfos.get(0);
                } else {

                    // take the last module of type 3 that has no sub device id
                    for (int i = 0; i < moduleInfos.size(); i++) {
                        if (moduleInfos.get(i).getType() == 3 && TextUtils.isEmpty(moduleInfos.get(i).getSubDevId())) {
                            moduleInfo = moduleInfos.get(i);
                        }
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Stored even when an SQLException left moduleInfo null.
            mModuleMap.put(did, moduleInfo);
        }

        return moduleInfo;
    }

    public BLRoomInfo queryDeviceRoom(String did) {

        BLRoomInfo roomInfo = mDevRoomMap.get(did);

        if (null == roomInfo) {

            try {
                // Only cached when the query returns without an exception; a null room is stored
                // but reads back as a miss next time.
                roomInfo = mDao.queryDeviceRoom(did);
                mDevRoomMap.put(did, roomInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        return roomInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (null == convertView) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.user_device_list_layout, null);

            holder.lineView = convertView.findViewById(R.id.line_view);

            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.deviceCategroy = (TextView) convertView.findViewById(R.id.device_room);
            holder.hintView = (TextView) convertView.findViewById(R.id.dissociate_hint_view);
            holder.groupName = (TextView) convertView.findViewById(R.id.device_group_name);
            holder.deivceName = (TextView) convertView.findViewById(R.id.device_name);
            
            holder.deviceState = (TextView) convertView.findViewById(R.id.device_state);
            // Not part of the layout: it only holds the battery drawable that
            // showDevNetStateAndRoom moves onto the status text.
            holder.imgIcon = new ImageView(convertView.getContext());
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset first because a recycled row may have shown the hint. The hint is visible only on
        // a BLDeviceInfo that follows a BLDNADevice, marking where the two kinds of items meet.
        holder.hintView.setVisibility(View.GONE);
        if (position > 0) {

            if (getItem(position - 1) instanceof BLDNADevice && getItem(position) instanceof BLDeviceInfo) {
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }
        }
        // The text, tags and icon are reset so a recycled row shows nothing from its previous item
        // until the new data is applied.
        holder.deviceState.setTextColor(getContext().getResources().getColor(R.color.gray));

        holder.deivceName.setText("");
        holder.deviceCategroy.setText("");
        holder.deivceName.setTag(null);
        holder.deviceCategroy.setTag(null);
        holder.deviceIcon.setImageResource(R.drawable.icon_noname);

        Object item = getItem(position);

        if (item instanceof BLDNADevice) {

            BLDNADevice bldnaDevice = (BLDNADevice) item;
            holder.deviceCategroy.setVisibility(View.GONE);
            holder.lineView.setVisibility(View.GONE);
            // The free-device header appears only when a BLDNADevice sits at position 0.
            if (position == 0) {
                holder.groupName.setVisibility(View.VISIBLE);
                holder.groupName.setText(R.string.str_main_free_device);
            } else {
                holder.groupName.setVisibility(View.GONE);
            }
            holder.deviceState.setText("");

            // The listener fills in the model name and icon later, when the product query
            // finishes.
            showProducInfo(bldnaDevice.getDid(), bldnaDevice.getPid(), holder.deivceName, holder.deviceIcon, new QueryProductListener() {

                @Override
                public void onQueryResult(TextView textView, ImageView iconView, ProductInfoResult productInfoResult) {

                    if (null != productInfoResult && productInfoResult.isSuccess()) {

                        textView.setText(productInfoResult.getProductinfo().getModel());
                        
                        Glide.with(mContext)
                        .load(BLCommonUtils.dnaKitIconUrl(productInfoResult.getProductinfo().getShortcuticon()))
                        .placeholder(R.drawable.icon_noname)
                        .dontTransform()
                        .into(iconView);

                    } else {
                        textView.setText("");
                        iconView.setImageResource(R.drawable.icon_noname);
                    }
                }
            });

        } else {
            holder.deviceCategroy.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.VISIBLE);
            // Covers every item that is not a BLDNADevice; showModleItemView casts it to
            // BLDeviceInfo.
            showModleItemView(holder, position);
        }

        return convertView;
    }

    @SuppressWarnings("deprecation")
    private void showModleItemView(ViewHolder holder, int position) {

        BLDeviceInfo deviceInfo = (BLDeviceInfo) getItem(position);

        // This profile is passed on to the helpers; showDevNetStateAndRoom stops early when it is
        // null.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());


        showGroupName(profileInfo, holder, deviceInfo);

        showDevMessage(position, profileInfo, holder, deviceInfo);

        showDevNetStateAndRoom(holder, deviceInfo, profileInfo);

    }

    private void showGroupName(BLDevProfileInfo profileInfo, ViewHolder holder, BLDeviceInfo deviceInfo) {

        holder.groupName.setText(getGroupRoomName(profileInfo, deviceInfo));
    }

    private String getGroupRoomName(BLDevProfileInfo profileInfo, BLDeviceInfo deviceInfo) {

        // The profile argument is not read. The name comes from the device's room, or the
        // other-room string when no room is found.
        BLRoomInfo roomInfo = queryDeviceRoom(deviceInfo.getDid());

        if (null != roomInfo) {
            return roomInfo.getName();
        }

        return mContext.getString(R.string.str_appliances_other_room);
    }

    private void showDevMessage(int position, BLDevProfileInfo profileInfo, ViewHolder holder, BLDeviceInfo deviceInfo) {

        // Header and divider show when the room name differs from the row above, or when that row
        // is not a BLDeviceInfo. Two neighbouring devices both in "Kitchen" show the header only
        // on the first.
        if (position == 0) {
            holder.lineView.setVisibility(View.GONE);
            holder.groupName.setVisibility(View.VISIBLE);
        } else {

            Object item = getItem(position - 1);

            if (item instanceof BLDeviceInfo) {

                BLDeviceInfo preBlDeviceInfo = (BLDeviceInfo) item;

                BLDevProfileInfo preProfileInfo = BLProfileTools.queryProfileInfoByPid(preBlDeviceInfo.getPid());

                String currGroupName = getGroupRoomName(profileInfo, deviceInfo);

                String preGroupName = getGroupRoomName(preProfileInfo, preBlDeviceInfo);

                if (currGroupName.equals(preGroupName)) {
                    holder.lineView.setVisibility(View.GONE);
                    holder.groupName.setVisibility(View.GONE);
                } else {
                    holder.lineView.setVisibility(View.VISIBLE);
                    holder.groupName.setVisibility(View.VISIBLE);
                }
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
                holder.groupName.setVisibility(View.VISIBLE);
            }
        }

        BLModuleInfo moduleInfo = queryDeviceModule(deviceInfo.getDid());
        
        if (null != moduleInfo) {
            
            // Module types that isRmModule accepts show the device's own name; other types show
            // the module name.
            if (BLModuleType.isRmModule(moduleInfo.getType())) {
                holder.deivceName.setText(deviceInfo.getName());
            } else {
                holder.deivceName.setText(moduleInfo.getName());
            }
            
            mBLBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.deviceIcon, null);
        }
    }

    private void showDevNetStateAndRoom(ViewHolder holder, BLDeviceInfo deviceInfo, BLDevProfileInfo profileInfo) {

        holder.deviceState.setText("");
        // Cleared first so a row without profile info, which returns just below, shows no stale
        // status or drawables.
        holder.deviceState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (null == profileInfo) {
            return;
        }

        // The row is drawn from whatever queryCachedInfo returns at this moment, which may be
        // null.
        BLDevStatusUtils.getInstance().queryAsync(deviceInfo);

        Object bindObj = BLDevStatusUtils.getInstance().queryCachedInfo(deviceInfo);
        
        // Rows holding EZCamStatusInfo, or with this one pid, take the camera branch. A null
        // status leaves the text blank from above; any state other than 1 shows the offline text.
        if (bindObj instanceof EZCamStatusInfo
                || deviceInfo.getPid().equals("0000000000000000000000008d270000")) {

            EZCamStatusInfo ezCamStatusInfo = ((EZCamStatusInfo) bindObj);

            if (null != ezCamStatusInfo) {

                if (ezCamStatusInfo.state != 1) {
                    holder.deviceState.setText(R.string.str_main_device_offline);
                } else {
                    holder.deviceState.setText("");
                }
            }
        } else {

            BLDeviceBatterInfo batterInfo = null;

            if (bindObj instanceof BLDeviceBatterInfo) {
                batterInfo = (BLDeviceBatterInfo) (bindObj);
            }

            // Cleared so a row with no battery data does not get a battery drawable left from a
            // previous item.
            holder.imgIcon.setImageDrawable(null);
            int devState = BLLet.Controller.queryDeviceState(deviceInfo.getDid());

            switch (devState) {
                case 1:
                case 2:

                    holder.deviceState.setText("");
                    // A negative gearVal shows no battery; otherwise gearVal sets the level of the
                    // charging or plain battery image.
                    if (batterInfo != null && batterInfo.gearVal >= 0) {
                        if (batterInfo.batteryState) {
                            holder.imgIcon.setImageResource(R.drawable.level_img_battery_charging);
                        } else {
                            holder.imgIcon.setImageResource(R.drawable.level_img_battery);
                        }
                        holder.imgIcon.setImageLevel(batterInfo.gearVal);
                    }
                    break;
                case 3:

                    // State 3 reads as sleeping when the battery info reports isWifiType, and as
                    // offline otherwise.
                    int sleepStr = batterInfo != null && batterInfo.isWifiType  ? R.string.str_main_device_sleep : R.string.str_main_device_offline;

                    holder.deviceState.setText(sleepStr);
                    break;

                default:
                    break;
            }
            // The battery image, when set, sits left of the status text with the gray arrow on the
            // right; the gap is 2.5 dip when a battery level shows and 5 dip otherwise.
            holder.deviceState.setCompoundDrawablesWithIntrinsicBounds(holder.imgIcon == null ? null : holder.imgIcon.getDrawable(), null,
                    mContext.getResources().getDrawable(R.drawable.arrow_gray_right), null);
            if (batterInfo != null && batterInfo.gearVal >= 0) {
                holder.deviceState.setCompoundDrawablePadding(BLCommonUtils.dip2px(getContext(), 2.5f));
            } else {
                holder.deviceState.setCompoundDrawablePadding(BLCommonUtils.dip2px(getContext(), 5f));
            }

        }
        holder.deviceCategroy.setVisibility(View.VISIBLE);

        // No icon view is passed, so only the category text is filled with brand and model once
        // the query finishes.
        showProducInfo(deviceInfo.getDid(), deviceInfo.getPid(), holder.deviceCategroy, null, new QueryProductListener() {
            @Override
            public void onQueryResult(TextView textView, ImageView iconView, ProductInfoResult productInfoResult) {

                if (null != productInfoResult && productInfoResult.isSuccess()) {

                    String brandName = productInfoResult.getProductinfo().getBrandname();

                    // An empty brand shows only the model; otherwise brand and model are joined by
                    // two spaces, so brand "A" with model "M1" gives "A  M1".
                    brandName = brandName.equals("") ? productInfoResult.getProductinfo().getModel() : brandName + "  " + productInfoResult.getProductinfo().getModel();

                    textView.setText(brandName);
                }
            }
        });
    }

    private static interface QueryProductListener {
        public void onQueryResult(TextView textView, ImageView iconView, ProductInfoResult productInfoResult);
    }

    private void showProducInfo(String did, String pid, TextView textView, ImageView iconView, QueryProductListener queryProductListener) {

        // Returns before tagging the text view, so a null listener leaves any earlier pending
        // request on that view able to deliver.
        if (null == queryProductListener) {
            return;
        }

        ProductDownLoadHolder downLoadHolder = new ProductDownLoadHolder();
        downLoadHolder.did = did;
        downLoadHolder.textView = textView;
        downLoadHolder.iconView = iconView;
        downLoadHolder.queryProductListener = queryProductListener;
        // The tag records which request this view now waits for; onPostExecute compares against
        // it.
        textView.setTag(downLoadHolder);
        
        // When mTaskManger already holds a task for this did, this holder goes to that task
        // instead of starting a new one.
        if (mTaskManger.containsKey(did)) {
            mTaskManger.get(did).addHolder(downLoadHolder);
        } else {

            QueryProduInfoTask task = new QueryProduInfoTask();
            task.addHolder(downLoadHolder);
            // The pid is the task's only parameter and arrives as params[0] in doInBackground.
            task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, pid);
        }

    }

    private class ProductDownLoadHolder {
        String                  did;
        TextView                textView;
        ImageView               iconView;
        QueryProductListener    queryProductListener;
    }

    private class QueryProduInfoTask extends AsyncTask<String, Void, ProductInfoResult> {


        private ProductDownLoadHolder       hoder;
        private BLProductManager            productManager  = BLProductManager.getInstance();


        void addHolder(ProductDownLoadHolder hoder) {
            // Overwrites any earlier holder, so only the last one added receives the result.
            this.hoder = hoder;
        }
        @Override
        protected ProductInfoResult doInBackground(String... params) {
            return productManager.queryProducInfo(mContext, params[0], false);
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            
            if (null != hoder) {
                // Delivered only if the view's tag is still this holder; a recycled view that was
                // retagged for another device ignores this older result.
                if (hoder.textView.getTag() == hoder) {
                    hoder.queryProductListener.onQueryResult(hoder.textView, hoder.iconView, result);
                }
                // The did entry is removed whether or not the result was delivered.
                mTaskManger.remove(hoder.did);
            }
                
        }
    }

    private class ViewHolder {
        View lineView;

        ImageView deviceIcon;
        TextView  deviceCategroy;
        TextView  hintView;
        TextView  groupName;
        TextView  deivceName;
        
        TextView  deviceState;
        ImageView imgIcon;
    }
    
}
