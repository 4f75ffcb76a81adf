/*
 * Lists modules as device rows showing name, icon, room name and connection state. Room names come
 * from the room DAO and are cached in mRoomMap by room id, so a found room is read from the
 * database once per adapter. The state text comes from the SDK's state code for the module's
 * device id.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ModuleRoomAdapter extends ArrayAdapter<BLModuleInfo> {

    private LayoutInflater                      mInflater;
    private BLImageLoaderUtils                  mBlImageLoaderUtils;
    private BLRoomInfoDao                       mDao;
    /**
     * Room cache by room id; a lookup that finds no room stores null, which get reads as a miss,
     * so that id is queried again on each bind.
     */
    private HashMap<String, BLRoomInfo>         mRoomMap    = new HashMap<String, BLRoomInfo>();

    public ModuleRoomAdapter(Context context, List<BLModuleInfo> objects, DatabaseHelper helper) {
        super(context, 0, 0, objects);
        mInflater = LayoutInflater.from(context);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        // A failed DAO setup is only printed, and mDao then stays null.
        try {
            mDao = new BLRoomInfoDao(helper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private class ViewHolder {
        ImageView deviceIcon;
        TextView  deviceState;
        TextView  roomName;
        TextView  groupName;
        TextView  deivceName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // Inflates only when no recycled view is given; otherwise the ViewHolder in the tag
        // supplies the child views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.user_device_list_layout, null);
            viewHolder.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
            viewHolder.roomName= (TextView) view.findViewById(R.id.device_room);
            viewHolder.groupName= (TextView) view.findViewById(R.id.device_group_name);
            viewHolder.deivceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.deviceState = (TextView) view.findViewById(R.id.device_state);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // The group label is hidden on every row of this list.
        viewHolder.groupName.setVisibility(View.GONE);
        viewHolder.deivceName.setText(getItem(position).getName());

        mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.deviceIcon, null); 
        
        try {
            // Checks the cache first and reaches the database only on a miss; a database error
            // skips the block, leaving the room label as the recycled view had it.
            BLRoomInfo roomInfo = mRoomMap.get(getItem(position).getRoomId());
            if (roomInfo==null) {
                roomInfo = mDao.queryForId(getItem(position).getRoomId());
                mRoomMap.put(getItem(position).getRoomId(), roomInfo);
            }
            if (roomInfo != null) {
                viewHolder.roomName.setVisibility(View.VISIBLE);
                viewHolder.roomName.setText(roomInfo.getName());
            } else {
                viewHolder.roomName.setVisibility(View.GONE);
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        //device state
        switch (BLLet.Controller.queryDeviceState(getItem(position).getDid())) {
        case 1:
            viewHolder.deviceState.setText(R.string.str_main_device_online_local);
            break;
            
        case 2:
            viewHolder.deviceState.setText(R.string.str_main_device_online_remote);
            break;
            
        case 3:
            viewHolder.deviceState.setText(R.string.str_main_device_offline);
            break;
        default:
            viewHolder.deviceState.setText(R.string.str_device_status_init);
            break;
        }
        return view;
    }

}
