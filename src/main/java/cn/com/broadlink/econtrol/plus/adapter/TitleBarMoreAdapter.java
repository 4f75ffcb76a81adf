/*
 * Adapts a list of any item type to single-line text rows that share one row layout with its icon
 * hidden. A subclass supplies only text(position). The row count and the items come straight from
 * the list given to the constructor, which the adapter holds by reference, so later changes to
 * that list show after notifyDataSetChanged.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.com.broadlink.econtrol.plus.R;

/**
 * Text rows of a title bar popup list, one for each item; text(position) gives a row's text.
 */
public abstract class TitleBarMoreAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mData;

    public TitleBarMoreAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
    }

    protected abstract String text(int position);

    @Override
    public int getCount() {
        // A null list counts as zero rows, so no row asks getItem for it.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.title_more_item_layout, parent, false);
            // The icon is hidden once, when the row is inflated; a recycled row comes back already
            // hidden, so only its text is set below.
            convertView.findViewById(R.id.more_icon_view).setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.more_text_view)).setText(text(position));
        return convertView;
    }
}
