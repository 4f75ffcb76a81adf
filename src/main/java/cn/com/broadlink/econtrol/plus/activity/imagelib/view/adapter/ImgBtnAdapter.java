/*
 * Turns a list of tab labels into list rows and highlights one selected row. The constructor
 * replaces a null list with an empty one, so getCount returns 0 instead of failing.
 * setSelectPosition stores the index that getView paints with the highlight colors. It returns the
 * adapter so calls can be chained, but the rows change only when the host list asks for views
 * again.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

import java.util.ArrayList;
import java.util.List;

public class ImgBtnAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mListSubTabs;
    private LayoutInflater mLayoutInflater;
    /**
     * Index of the highlighted row; the constructor sets it to -1, which matches no row, so
     * nothing is highlighted at first.
     */
    private int mSelectPosition;

    public ImgBtnAdapter(Context context, List<String> mListSubTabs) {
        this.mContext = context;
        this.mListSubTabs = mListSubTabs == null ? new ArrayList<String>() : mListSubTabs;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        mSelectPosition = -1;
    }

    @Override
    public int getCount() {
        return mListSubTabs.size();
    }

    @Override
    public Object getItem(int position) {
        // Wraps the index by the list size, so with three tabs position 5 returns the item at
        // index 2.
        return mListSubTabs.get(position % mListSubTabs.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row keeps its holder in its tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.imagelib_item_tabs_device, parent, false);
            holder = new ViewHolder();
            holder.setmContent((LinearLayout) convertView.findViewById(R.id.imagelib_tabs));
            holder.setmTextView((TextView) convertView.findViewById(R.id.imagelib_tabs_str));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.getmTextView().setText(mListSubTabs.get(position));

        // Both branches set the background and text color, because a recycled row may still carry
        // the highlight from an earlier position.
        if (mSelectPosition == position) {
            holder.getmContent().setBackgroundColor(mContext.getResources().getColor(R.color.imagelib_content));
            holder.getmTextView().setTextColor(mContext.getResources().getColor(R.color.rmac_notify));
        } else {
            holder.getmContent().setBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.getmTextView().setTextColor(mContext.getResources().getColor(R.color.black));
        }

        return convertView;
    }

    public ImgBtnAdapter setSelectPosition(int position) {
        this.mSelectPosition = position;
        return this;
    }

    public int getmSelectPosition() {
        return mSelectPosition;
    }

    public class ViewHolder {
        private LinearLayout mContent;
        private TextView mTextView;

        public LinearLayout getmContent() {
            return mContent;
        }

        public void setmContent(LinearLayout content) {
            this.mContent = content;
        }

        public TextView getmTextView() {
            return mTextView;
        }

        public void setmTextView(TextView textView) {
            this.mTextView = textView;
        }
    }
}
