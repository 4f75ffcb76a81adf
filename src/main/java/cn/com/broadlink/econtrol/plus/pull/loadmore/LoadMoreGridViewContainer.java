/*
 * Fits the load-more base to a grid: the footer becomes the container's own second child, below
 * the grid and not inside its scrolling content.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * Load-more container for a LoadMoreGridViewWithHeaderAndFooter child; the footer goes below
 * the grid.
 */
public class LoadMoreGridViewContainer extends LoadMoreContainerBase {
    private LoadMoreGridViewWithHeaderAndFooter mGridView;

    public LoadMoreGridViewContainer(Context context) {
        super(context);
    }

    public LoadMoreGridViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addFooterView(View view) {
        // A footer that already has a parent is left alone, since a view can have only one parent.
        if (view.getParent() == null) {
            addView(view);
        }
    }

    @Override
    protected void removeFooterView(View view) {
        removeView(view);
    }

    @Override
    protected AbsListView retrieveAbsListView() {
        // The grid must be the first child in the layout; any other view there fails the cast.
        mGridView = (LoadMoreGridViewWithHeaderAndFooter) getChildAt(0);
        return mGridView;
    }
}
