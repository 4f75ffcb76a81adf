package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of titled groups: each group shows its title row, then its items. Clicks are told as
 * (group, child); a title row gives child -1.
 */
public class GroupListView extends ListView {
    private GroupAdapter mGroupAdapter;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(GroupListView parent, View view, int groupPosition, int childPosition);
    }

    public GroupListView(Context context) {
        this(context, null);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mGroupAdapter == null) {
                    return;
                }
                int[] groupChild = mGroupAdapter.getGroupChild(position);
                onGroupItemClick(view, groupChild[0], groupChild[1]);
            }
        });
    }

    /** Called for a click on the item (or title, child -1) of a group. */
    protected void onGroupItemClick(View view, int groupPosition, int childPosition) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, groupPosition, childPosition);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mGroupAdapter = adapter instanceof GroupAdapter ? (GroupAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    /** Scrolls so that the group's title is at the top. */
    public void setSelectionGroup(int groupPosition) {
        if (mGroupAdapter != null && groupPosition >= 0 && groupPosition < mGroupAdapter.getGroupCount()) {
            super.setSelection(mGroupAdapter.getTitlePosition(groupPosition));
        }
    }

    /**
     * Adapter of the groups. The list rows are the groups one after the other, each a title row
     * and then its item rows.
     */
    public abstract static class GroupAdapter extends BaseAdapter {
        private static final int TYPE_TITLE = 0;
        private static final int TYPE_ITEM = 1;

        protected GroupListView mListView;

        public GroupAdapter(GroupListView view) {
            mListView = view;
        }

        public abstract int getGroupCount();

        public abstract int getCount(int groupPosition);

        public abstract String getGroupTitle(int groupPosition);

        public abstract Object getItem(int groupPosition, int childPosition);

        public abstract View getTitleView(int groupPosition, View convertView, ViewGroup parent);

        public abstract View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

        /** Number of rows under the group's title. */
        protected int getRowCount(int groupPosition) {
            return getCount(groupPosition);
        }

        /** The row at childPosition under the group's title. */
        protected View getRowView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            return getView(groupPosition, childPosition, convertView, parent);
        }

        @Override
        public int getCount() {
            int count = 0;
            for (int i = 0; i < getGroupCount(); i++) {
                count += 1 + getRowCount(i);
            }
            return count;
        }

        /** {group, child} of a list row; child is -1 for the title row. */
        public int[] getGroupChild(int position) {
            for (int group = 0; group < getGroupCount(); group++) {
                int rows = 1 + getRowCount(group);
                if (position < rows) {
                    return new int[] {group, position - 1};
                }
                position -= rows;
            }
            return new int[] {-1, -1};
        }

        /** The list row of the group's title. */
        public int getTitlePosition(int groupPosition) {
            int position = 0;
            for (int i = 0; i < groupPosition; i++) {
                position += 1 + getRowCount(i);
            }
            return position;
        }

        @Override
        public Object getItem(int position) {
            int[] groupChild = getGroupChild(position);
            return groupChild[1] < 0 ? getGroupTitle(groupChild[0]) : getItem(groupChild[0], groupChild[1]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getGroupChild(position)[1] < 0 ? TYPE_TITLE : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] groupChild = getGroupChild(position);
            if (groupChild[1] < 0) {
                return getTitleView(groupChild[0], convertView, parent);
            }
            return getRowView(groupChild[0], groupChild[1], convertView, parent);
        }
    }
}
