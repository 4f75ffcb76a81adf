/*
 * Binds each alarm to a recycled row and forwards clicks on the row, the picture, the play button
 * and the video button to one OnClickListener. Each call passes the adapter, the clicked view and
 * the row's position; with no listener set, clicks do nothing.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;

import com.videogo.openapi.bean.EZAlarmInfo;

import java.util.List;

/**
 * The alarm messages of one camera: each row shows the alarm's picture, name and time, with a
 * button to the live picture and one to the recording at the alarm's time.
 */
public class MessageListAdapter extends BaseAdapter {

    /**
     * Callbacks for the four click targets of a row. The row callback gets the row view itself;
     * the others get the child that was clicked.
     */
    public interface OnClickListener {
        void onItemClick(BaseAdapter adapter, View v, int position);

        void onImageClick(BaseAdapter adapter, View v, int position);

        void onPlayButtonClick(BaseAdapter adapter, View v, int position);

        void onVideoButtonClick(BaseAdapter adapter, View v, int position);
    }

    private Context mContext;
    private List<EZAlarmInfo> mAlarmList;
    private String mDeviceSerial;
    private OnClickListener mOnClickListener;
    private BLImageLoaderUtils mImageLoader;

    public MessageListAdapter(Context context, List<EZAlarmInfo> alarmList, String deviceSerial) {
        mContext = context;
        mAlarmList = alarmList;
        mDeviceSerial = deviceSerial;
        mImageLoader = BLImageLoaderUtils.getInstence(context);
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getCount() {
        // The list must not be null. It is read live, so changes show after notifyDataSetChanged.
        return mAlarmList.size();
    }

    @Override
    public EZAlarmInfo getItem(int position) {
        return mAlarmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row looks up its five views once and keeps them in its tag; a reused row takes
        // them from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ipc_message_list_item, parent, false);
            holder = new ViewHolder();
            holder.picView = (ImageView) convertView.findViewById(R.id.message_pic);
            holder.nameView = (TextView) convertView.findViewById(R.id.message_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.message_time);
            holder.playButton = convertView.findViewById(R.id.message_play_btn);
            holder.videoButton = convertView.findViewById(R.id.message_video_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EZAlarmInfo alarm = getItem(position);
        holder.nameView.setText(alarm.getAlarmName());
        holder.timeView.setText(alarm.getAlarmStartTime());
        // An empty picture URL clears the image, so a reused row does not keep the previous
        // alarm's picture.
        if (!TextUtils.isEmpty(alarm.getAlarmPicUrl())) {
            mImageLoader.displayImage(alarm.getAlarmPicUrl(), holder.picView, null);
        } else {
            holder.picView.setImageDrawable(null);
        }

        // The row view is captured in a final local so the row callback can pass it, because
        // convertView itself is not final.
        final View row = convertView;
        // Listeners are set again on every bind, so a reused row reports its current position
        // rather than the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(MessageListAdapter.this, row, position);
                }
            }
        });
        holder.picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onImageClick(MessageListAdapter.this, v, position);
                }
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onPlayButtonClick(MessageListAdapter.this, v, position);
                }
            }
        });
        holder.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onVideoButtonClick(MessageListAdapter.this, v, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; there is one per row view.
     */
    private static class ViewHolder {
        ImageView picView;
        TextView nameView;
        TextView timeView;
        View playButton;
        View videoButton;
    }
}
