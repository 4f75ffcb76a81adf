package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The grouped set-top box brand list: the grouped list of AcBrandGroupListView (its OnItemClickListener
 * serves here too), whose adapter is also told when a reused title row heads another group.
 */
public class StbBrandGroupListView extends AcBrandGroupListView {

    public StbBrandGroupListView(Context context) {
        super(context);
    }

    public StbBrandGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class GroupAdapter extends AcBrandGroupListView.GroupAdapter {

        public GroupAdapter(StbBrandGroupListView view) {
            super(view);
        }

        /** Tells a title row that it now heads the group of this title. */
        public abstract void onGroupChange(View titleView, String title);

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
