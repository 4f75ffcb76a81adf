/*
 * Configures a list's load-more behaviour: automatic loading, first-page loading display, footer
 * view, UI handler, load handler and scroll listener, plus the calls a loader makes to report a
 * finished or failed page.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import android.view.View;
import android.widget.AbsListView;

public interface LoadMoreContainer {

    public void setAutoLoadMore(boolean autoLoad);

    public void setShowLoadingForFirstPage(boolean showLoading);

    public void setLoadMoreView(View loadMoreView);

    public void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler);

    public void setLoadMoreHandler(LoadMoreHandler loadMoreHandler);

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener);

    public void loadMoreFinish(boolean emptyResult, boolean hasMore);

    public void loadMoreError(int errorCode, String errorMessage);
}
