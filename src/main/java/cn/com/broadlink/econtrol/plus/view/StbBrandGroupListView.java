package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.R;

/**
 * The grouped set-top box brand list: a GroupListView whose "popular" group shows as one hot view
 * (the adapter's getHotView) in place of its item rows. setSelection takes a group position.
 */
public class StbBrandGroupListView extends GroupListView {
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int groupPosition, int childPosition);
    }

    public StbBrandGroupListView(Context context) {
        super(context);
    }

    public StbBrandGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void onGroupItemClick(View view, int groupPosition, int childPosition) {
        super.onGroupItemClick(view, groupPosition, childPosition);
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view, groupPosition, childPosition);
        }
    }

    @Override
    public void setSelection(int groupPosition) {
        setSelectionGroup(groupPosition);
    }

    public abstract static class GroupAdapter extends GroupListView.GroupAdapter {

        public GroupAdapter(StbBrandGroupListView view) {
            super(view);
        }

        /** The view of the popular group, in place of its rows. */
        public abstract View getHotView(int groupPosition, View convertView, ViewGroup parent);

        /** Tells a title row that it now heads the group of this title. */
        public abstract void onGroupChange(View titleView, String title);

        private boolean isHotGroup(int groupPosition) {
            return mListView.getContext().getString(R.string.str_devices_popular).equals(getGroupTitle(groupPosition));
        }

        @Override
        protected int getRowCount(int groupPosition) {
            return isHotGroup(groupPosition) ? 1 : getCount(groupPosition);
        }

        @Override
        protected View getRowView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            if (isHotGroup(groupPosition)) {
                return getHotView(groupPosition, null, parent);
            }
            return getView(groupPosition, childPosition, null, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] groupChild = getGroupChild(position);
            if (groupChild[1] < 0 && convertView != null) {
                onGroupChange(convertView, getGroupTitle(groupChild[0]));
                return convertView;
            }
            return super.getView(position, convertView, parent);
        }
    }
}
