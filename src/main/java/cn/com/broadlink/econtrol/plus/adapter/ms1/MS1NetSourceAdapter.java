/*
 * Binds a list of network radio channels to list rows, one row per channel that shows only its
 * name. The adapter keeps the caller's list itself, not a copy, so each getCount and getView call
 * reads its current contents. The locale flag is read once in the constructor. getView reuses each
 * row through a ViewHolder stored in the row's tag, so inflation and view lookups happen only for
 * new rows.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;

import java.util.List;

public class MS1NetSourceAdapter extends BaseAdapter {
    private List<MS1NetRadioInfo> mNetSourceList;
    private Context               mContext;
    private LayoutInflater        mInflater;
    /**
     * Set once at construction, so a later locale change is seen only by a newly built adapter.
     */
    private boolean               isZH;

    public MS1NetSourceAdapter(Context mContext, List<MS1NetRadioInfo> list) {
        super();
        this.mContext = mContext;
        mInflater = LayoutInflater.from(this.mContext);
        this.mNetSourceList = list;
        this.isZH = BLCommonUtils.isZh(this.mContext);
    }

    @Override
    public int getCount() {
        return mNetSourceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNetSourceList.get(position);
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
        // A Chinese locale always shows the Chinese name. Any other locale uses the English name
        // when it is neither null nor empty, and otherwise falls back to the Chinese name.
        // Example: an English name of "" with a Chinese name set shows the Chinese name.
        if (isZH) {
            holder.name.setText(mNetSourceList.get(position).getChannelName());
        } else {
            if (!TextUtils.isEmpty(mNetSourceList.get(position).getChannelEnName())) {
                holder.name.setText(mNetSourceList.get(position).getChannelEnName());
            } else {
                holder.name.setText(mNetSourceList.get(position).getChannelName());
            }
        }
        // Every bind strips the drawables from the bind-value text and hides the icon, so no row
        // shows a binding mark.
        holder.bindName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.bindIcon.setVisibility(View.INVISIBLE);
        // Only the last row drops its divider. With 3 items, position 2 is GONE and positions 0
        // and 1 are VISIBLE. Both branches must set the visibility because a recycled view may
        // have been the last row before.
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
