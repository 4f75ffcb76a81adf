/*
 * Binds the rows of the title bar's "more" popup, each inflated from one row layout with an icon
 * and a text. This class does only inflation and recycling: it caches the two child views in a
 * TitleViewHolder stored as the row's tag, then hands that holder to the subclass's
 * getView(position, holder) to fill. getItemCount(), also left to the subclass, decides how many
 * rows there are.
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

/**
 * Rows of the title bar's "more" list: an icon and a text each, filled by the subclass.
 */
public abstract class TitleMoreAdapter extends BaseAdapter implements TitleMoreAdapterInterfacer {
    protected Context mContext;

    public TitleMoreAdapter(Context context) {
        mContext = context;
    }

    public static class TitleViewHolder {
        public ImageView moreIconView;
        public TextView moreTextView;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        // There is no item object: the position itself is returned, boxed as an Integer, so
        // callers index their own data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.title_more_item_layout, parent, false);
            viewHolder = new TitleViewHolder();
            viewHolder.moreIconView = (ImageView) convertView.findViewById(R.id.more_icon_view);
            viewHolder.moreTextView = (TextView) convertView.findViewById(R.id.more_text_view);
            // The holder rides on the row as its tag; the else branch relies on every recycled row
            // having been made here.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TitleViewHolder) convertView.getTag();
        }
        // A recycled row still shows its last icon and text, so the subclass has to set both every
        // time.
        getView(position, viewHolder);
        return convertView;
    }
}
