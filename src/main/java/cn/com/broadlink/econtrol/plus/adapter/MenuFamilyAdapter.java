/*
 * Shows a list of families, one name per row. The family whose id equals the one set by
 * setSelection also gets a check image, and setSelection redraws the list.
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
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

import java.util.List;

/**
 * The families in the left menu's drop-down: each row its family's name, the selected family
 * (matched by id) marked with the check image.
 */
public class MenuFamilyAdapter extends BaseAdapter {

    private Context            mContext;

    private List<BLFamilyInfo> mFamilyList;

    /**
     * Only the id is kept, so a different object with the same family id still counts as selected.
     */
    private String             mSelectFamilyId;

    public MenuFamilyAdapter(Context context, List<BLFamilyInfo> familyList) {
        mContext = context;
        mFamilyList = familyList;
    }

    public void setSelection(BLFamilyInfo familyInfo) {
        // Null clears the selection, so no row is marked.
        mSelectFamilyId = familyInfo != null ? familyInfo.getFamilyId() : null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return mFamilyList == null ? 0 : mFamilyList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFamilyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_list_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text);
            viewHolder.selectView = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BLFamilyInfo familyInfo = mFamilyList.get(position);
        viewHolder.nameView.setText(familyInfo.getName());
        // A family without an id is never marked, even when no selection is set.
        viewHolder.selectView.setVisibility(familyInfo.getFamilyId() != null
                && familyInfo.getFamilyId().equals(mSelectFamilyId) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private class ViewHolder {
        TextView  nameView;
        ImageView selectView;
    }
}
