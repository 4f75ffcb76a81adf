/*
 * Fits the load-more base to a ListView, where the footer scrolls with the items at the end of the
 * list.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Load-more container for a ListView child; the footer goes at the end of the list.
 */
public class LoadMoreListViewContainer extends LoadMoreContainerBase {
    private ListView mListView;

    public LoadMoreListViewContainer(Context context) {
        super(context);
    }

    public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addFooterView(View view) {
        // The footer is added with null data and as selectable; mListView is set by
        // retrieveAbsListView, which the base runs before it adds any footer.
        mListView.addFooterView(view, null, true);
    }

    @Override
    protected void removeFooterView(View view) {
        mListView.removeFooterView(view);
    }

    @Override
    protected AbsListView retrieveAbsListView() {
        mListView = (ListView) getChildAt(0);
        return mListView;
    }
}
