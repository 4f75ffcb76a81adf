/*
 * Binds SD card entries to the same row layout as the channel list, showing only the last segment
 * of each entry's path. Rows are reused through a ViewHolder kept in the view tag. The adapter
 * reads the caller's list directly on each call.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.MS1SDInfo;

import java.util.List;

public class MS1SDCardSourceAdapter extends BaseAdapter {
    private List<MS1SDInfo> mSDCardPathList;
    private Context               mContext;
    private LayoutInflater        mInflater;

    public MS1SDCardSourceAdapter(Context mContext, List<MS1SDInfo> list) {
        super();
        this.mContext = mContext;
        mInflater = LayoutInflater.from(this.mContext);
        this.mSDCardPathList = list;
    }

    @Override
    public int getCount() {
        return mSDCardPathList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSDCardPathList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_bind_soure_item_layout, null);
            holder.name = (TextView) convertView.findViewById(R.id.source_name);
            holder.bindName = (TextView) convertView.findViewById(R.id.bind_value);
            holder.bindIcon = (TextView) convertView.findViewById(R.id.source_icon);
            holder.lineView = convertView.findViewById(R.id.line_view);
            convertView.setTag(holder);
            // Cache the children
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Shows the text after the last slash. For "/mnt/sd/Music", lastIndexOf gives 7 and
        // substring(8) gives "Music". A path with no slash gives -1 + 1 = 0, so the whole path is
        // shown, and a path ending in a slash gives an empty name.
        holder.name.setText(mSDCardPathList.get(position).getPath().substring(mSDCardPathList.get(position).getPath().lastIndexOf("/") + 1));
        // The bind-value drawables are cleared and the icon is hidden on every bind, so rows carry
        // only the folder name.
        holder.bindName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.bindIcon.setVisibility(View.INVISIBLE);
        // Only the row under the last entry loses its divider. The visibility is set in both
        // branches because a recycled view keeps whatever the row it last showed had.
        if (position == getCount() - 1) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView bindName;
        TextView name;
        TextView bindIcon;
        View lineView;
    }
}
