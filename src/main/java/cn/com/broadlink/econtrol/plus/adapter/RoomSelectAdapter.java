/*
 * Backs a room-picker list for one family: one row per room from the supplied list, plus a
 * trailing "add new room" row that exists only when the current user is an admin of that family.
 * Callers pass the selected room id, and optionally a module type and show-all flag, through the
 * notifyDataSetChanged overloads. These store the values before redrawing, and getView reads the
 * stored id to place the checkmark. Clicks on a room's info icon go to the registered
 * OnItemMoreClickListener with that row's room.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomSelectAdapter extends BaseAdapter {
    
    private Context          mContext;
    private LayoutInflater   mInflater;
    private OnItemMoreClickListener mOnItemMoreClickListener;
    private BLFamilyInfo    mFamilyInfo;
    
    /**
     * Both constructors replace this empty list with the caller's own list reference, so changes
     * the caller makes to that list appear after a notify call.
     */
    private List<BLRoomInfo> mMyRoomList        = new ArrayList<BLRoomInfo>();
    private HashMap<String, ArrayList<BLDeviceInfo>> mDevRoomMap = new HashMap<String, ArrayList<BLDeviceInfo>>();
    
    /**
     * Room id that gets the checkmark; null means no row is checked.
     */
    private String           mSelectRoomId;
    private int              moduleType;
    private boolean isShowAll=true;//是否显示全部房间
    
    public RoomSelectAdapter(Context context, BLFamilyInfo mFamilyInfo, List<BLRoomInfo> myRoomList) {
        this.mFamilyInfo = mFamilyInfo;
        mMyRoomList = myRoomList;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }
    
    public RoomSelectAdapter(Context context, BLFamilyInfo mFamilyInfo, List<BLRoomInfo> myRoomList,HashMap<String, ArrayList<BLDeviceInfo>> mDevRoomMap) {
        this.mFamilyInfo = mFamilyInfo;
        mMyRoomList = myRoomList;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mDevRoomMap=mDevRoomMap;
    }
    /**
     * The fields are stored before the base refresh because getView reads them while the list
     * redraws.
     */
    public void notifyDataSetChanged(String selectRoomId, int moduleType) {
        mSelectRoomId = selectRoomId;
        this.moduleType = moduleType;
        super.notifyDataSetChanged();
    }
    
    /**
     * Behaves like the two-argument form and also replaces the show-all flag.
     */
    public void notifyDataSetChanged(String selectRoomId, int moduleType,boolean isShowAll) {
        mSelectRoomId = selectRoomId;
        this.moduleType = moduleType;
        this.isShowAll=isShowAll;
        super.notifyDataSetChanged();
    }
    
    /**
     * Changes only the selection; module type and show-all flag keep their last values.
     */
    public void notifyDataSetChanged(String selectRoomId) {
        mSelectRoomId = selectRoomId;
        super.notifyDataSetChanged();
    }
    
    public void setOnItemMoreClickListener(OnItemMoreClickListener listener){
        mOnItemMoreClickListener = listener;
    }
    
    @Override
    public BLRoomInfo getItem(int position) {
        // A position equal to the room count is the admin-only add-room row, which has no room, so
        // null comes back; with 3 rooms, position 3 yields null.
        if (position == mMyRoomList.size()) {
            return null;
        } else {
            return mMyRoomList.get(position);
        }
    }
    
    @Override
    public int getCount() {
        // Admins get one extra row for adding a room: 3 rooms give 3 rows for a non-admin and 4
        // for an admin. The role is checked on every call, so the count follows the current user.
        return mMyRoomList.size()
                + (AppContents.getUserInfo().isFamilyAdmin(mFamilyInfo) ? 1 : 0);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a fresh row is inflated and has its three child views cached in a holder; a
        // recycled row brings its holder back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.my_room_choose_item_layout, null);
            holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
            holder.chooseView = (ImageView) convertView.findViewById(R.id.choose_view);
            holder.infoView = (ImageView) convertView.findViewById(R.id.info_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row can carry any earlier state, so the text colour and each icon's
        // visibility are set on every bind.
        holder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.black));
        // The add-room row hides both icons, so it never shows a checkmark or an info button.
        if (position == mMyRoomList.size()) {
            holder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.roomNameView.setText(R.string.str_settings_place_add_new_room);
            holder.infoView.setVisibility(View.INVISIBLE);
            holder.chooseView.setVisibility(View.INVISIBLE);
        } else {
            // Non-admins get GONE rather than INVISIBLE, so the icon takes no space in the row.
            holder.infoView.setVisibility( AppContents.getUserInfo().isFamilyAdmin(mFamilyInfo)	
            		   ? View.VISIBLE : View.GONE);
            holder.roomNameView.setText(getItem(position).getName());
            // A null selection skips the comparison and leaves every row unchecked.
            if (mSelectRoomId != null && mSelectRoomId.equals(getItem(position).getRoomId())) {
                holder.chooseView.setVisibility(View.VISIBLE);
                holder.chooseView.setImageResource(R.drawable.icon_list_checkmark);
            } else {
                holder.chooseView.setVisibility(View.INVISIBLE);
            }
            if(mOnItemMoreClickListener != null){
                // The click handler calls getItem(position) when tapped, not when bound, so it
                // passes whatever room sits at that position at that moment.
                holder.infoView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        mOnItemMoreClickListener.click(getItem(position));
                    }
                });
            }
        }
        return convertView;
    }
    
    public interface OnItemMoreClickListener{
        public void click(BLRoomInfo roomInfo);
    }
    
    class ViewHolder {
        TextView  roomNameView;
        ImageView chooseView;
        ImageView infoView;
    }
}
