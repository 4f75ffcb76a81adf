/*
 * Turns reaching the end of a list into load-more requests. After inflation the subclass hands
 * over its list, the footer is added, and a scroll listener is installed that passes each event on
 * to any listener set through setOnScrollListener. A load starts when scrolling stops near the end
 * or when the footer is clicked, unless one is already running; the UI handler is told first, then
 * the load handler. Each load must be answered with loadMoreFinish or loadMoreError.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Holds a list and asks its LoadMoreHandler for the next page when the list is scrolled to
 * its last item (or when the footer is clicked, with auto loading off), while more pages
 * remain and no page is loading.
 */
public abstract class LoadMoreContainerBase extends LinearLayout implements LoadMoreContainer {
    /**
     * The caller's own scroll listener: this container takes the list's listener slot, so events
     * reach the caller only through this field.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    private LoadMoreUIHandler mLoadMoreUIHandler;
    private LoadMoreHandler mLoadMoreHandler;

    private boolean mIsLoading;
    /**
     * Stays true until a load reports results, which lets a first-page load run while mHasMore is
     * still false, provided mShowLoadingForFirstPage is set.
     */
    private boolean mListEmpty = true;
    private boolean mAutoLoadMore = true;
    /**
     * Set by loadMoreError and cleared only by loadMoreFinish; while it is set, scrolling to the
     * end starts nothing, but a footer click still retries.
     */
    private boolean mLoadError;
    /**
     * Starts false, so nothing loads until loadMoreFinish reports more pages or the first-page
     * rule applies.
     */
    private boolean mHasMore;
    private boolean mShowLoadingForFirstPage;
    private View mFooterView;

    private AbsListView mAbsListView;

    public LoadMoreContainerBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LoadMoreContainerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAbsListView = retrieveAbsListView();
        init();
    }

    /** Shows the plain text footer. */
    public void useDefaultFooter() {
        LoadMoreDefaultFooterView footerView = new LoadMoreDefaultFooterView(getContext());
        setLoadMoreView(footerView);
        setLoadMoreUIHandler(footerView);
    }

    private void init() {
        if (mAbsListView == null) {
            return;
        }
        if (mFooterView != null) {
            addFooterView(mFooterView);
        }
        mAbsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean mIsEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
                // Acts only when scrolling comes to rest, not on every scroll frame, and only if
                // the last onScroll found the end in view.
                if (scrollState == SCROLL_STATE_IDLE && mIsEnd) {
                    onReachBottom();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // True when the last or next-to-last item is visible: with 20 items, the first
                // visible at 15 and 4 visible, 15 + 4 = 19 reaches 20 - 1, so the end counts as
                // reached.
                mIsEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
            }
        });
    }

    private void tryToPerformLoadMore() {
        if (mIsLoading) {
            return;
        }
        // no more content and also not loading for the first page
        if (!mHasMore && !(mListEmpty && mShowLoadingForFirstPage)) {
            return;
        }
        // The flag is raised before the handlers run, so a second scroll or click during the load
        // returns at once.
        mIsLoading = true;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoading(this);
        }
        if (mLoadMoreHandler != null) {
            mLoadMoreHandler.onLoadMore(this);
        }
    }

    private void onReachBottom() {
        if (mLoadError) {
            return;
        }
        // With auto loading off, reaching the end only shows the click-to-load state; the load
        // itself then comes from a footer click.
        if (mAutoLoadMore) {
            tryToPerformLoadMore();
        } else if (mHasMore && mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onWaitToLoadMore(this);
        }
    }

    @Override
    public void setShowLoadingForFirstPage(boolean showLoading) {
        mShowLoadingForFirstPage = showLoading;
    }

    @Override
    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    public void setLoadMoreView(View view) {
        // Swapping footers first removes the old one from the list; before inflation there is no
        // list yet, and init adds whichever footer is set by then.
        if (mFooterView != null && mFooterView != view && mAbsListView != null) {
            removeFooterView(mFooterView);
        }
        mFooterView = view;
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToPerformLoadMore();
            }
        });
        if (mAbsListView != null) {
            addFooterView(view);
        }
    }

    @Override
    public void setLoadMoreUIHandler(LoadMoreUIHandler handler) {
        mLoadMoreUIHandler = handler;
    }

    @Override
    public void setLoadMoreHandler(LoadMoreHandler handler) {
        mLoadMoreHandler = handler;
    }

    @Override
    public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
        mLoadError = false;
        mListEmpty = emptyResult;
        mIsLoading = false;
        mHasMore = hasMore;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadFinish(this, emptyResult, hasMore);
        }
    }

    @Override
    public void loadMoreError(int errorCode, String errorMessage) {
        mIsLoading = false;
        mLoadError = true;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadError(this, errorCode, errorMessage);
        }
    }

    protected abstract void addFooterView(View view);

    protected abstract void removeFooterView(View view);

    protected abstract AbsListView retrieveAbsListView();
}
