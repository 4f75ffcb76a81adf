/*
 * Lists devices in rows that show each one's module name, icon and connection state. Module info
 * is looked up once per item through BLModuleInfoDao and cached in a map keyed by did plus pdid.
 * The constructor and every notifyDataSetChanged call refill that map before getView reads it.
 * getView reuses rows through a ViewHolder and asks the SDK for the device state on each draw.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class DevModuleAdapter extends ArrayAdapter<BLDeviceInfo> {

    private LayoutInflater         mInflater;
    private BLImageLoaderUtils     mImageLoaderUtils;

    private BLModuleInfoDao        mDao;

    /**
     * Keyed by getDid() concatenated with getPdid(), so a sub device and a device with the same
     * did get separate entries; getView builds the same key.
     */
    private HashMap<String, BLModuleInfo> mModuleInfoMap = new HashMap<>();

    public DevModuleAdapter(Context context, DatabaseHelper helper, List<BLDeviceInfo> list) {

        super(context, 0, list);

        mInflater = LayoutInflater.from(context);

        mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);

        try {
            mDao = new BLModuleInfoDao(helper);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Filling the map here means the first getView already finds module info for every item in
        // the initial list.
        queryDevModuleInfo();
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshed before the parent notifies observers, so redrawn rows read module info that
        // matches the current list.
        queryDevModuleInfo();
        super.notifyDataSetChanged();
    }

    private void queryDevModuleInfo() {

        try {

            for (int i = 0; i < getCount(); i++) {

                BLDeviceInfo devInfo = getItem(i);
                // A non-empty pdid marks a sub device: pdid becomes the device key and did the sub
                // device key. For did "s1" and pdid "p1" the query is ("p1", "s1"); with an empty
                // pdid it is ("s1", null).
                String devId = TextUtils.isEmpty(devInfo.getPdid()) ? devInfo.getDid() : devInfo.getPdid();
                String subDevId = TextUtils.isEmpty(devInfo.getPdid()) ? null : devInfo.getDid();

                BLModuleInfo moduleInfo = mDao.queryModuleInfoByDeviceId(devId, subDevId);
                // Java concatenation turns a null pdid into the text "null", and getView builds
                // its key the same way, so lookups still match.
                String k = devInfo.getDid() + devInfo.getPdid();

                mModuleInfoMap.put(k, moduleInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (null == convertView) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.dev_module_layout, null);

            holder.devIconView = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.devNameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.devStateView = (TextView) convertView.findViewById(R.id.dev_status_view);
            // The layout's own text colors are kept so each redraw can restore them after an
            // offline row turned the text red.
            holder.devStateColors = holder.devStateView.getTextColors();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String k = getItem(position).getDid() + getItem(position).getPdid();

        BLModuleInfo moduleInfo = mModuleInfoMap.get(k);

        if (moduleInfo != null) {
            holder.devNameView.setText(moduleInfo.getName());

            mImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.devIconView, null);
        } else {
            // Cleared so a recycled row does not keep the name and icon of the device it showed
            // before.
            holder.devNameView.setText(null);
            holder.devIconView.setImageDrawable(null);
        }

        int devState = BLLet.Controller.queryDeviceState(getItem(position).getDid());

        // Reset before the switch because only state 3 sets a color; 1 and 2 show the local and
        // remote online text, and any other value shows the initial status text.
        holder.devStateView.setTextColor(holder.devStateColors);
        switch (devState) {
            case 1:
                holder.devStateView.setText(R.string.str_main_device_online_local);
                break;
            case 2:
                holder.devStateView.setText(R.string.str_main_device_online_remote);
                break;
            case 3:
                holder.devStateView.setTextColor(getContext().getResources().getColor(R.color.red));
                holder.devStateView.setText(R.string.str_main_device_offline);
                break;
            default:
                holder.devStateView.setText(R.string.str_device_status_init);
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView devIconView;
        TextView  devNameView;
        TextView  devStateView;
        ColorStateList devStateColors;
    }
}
