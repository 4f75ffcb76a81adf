/*
 * A text footer that starts hidden and turns each load-state callback into a message: loading,
 * error and click-to-load always show it, while a finished load hides it if more pages remain and
 * otherwise shows the empty or no-more text.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * The plain footer: a line of text telling the load state.
 */
public class LoadMoreDefaultFooterView extends TextView implements LoadMoreUIHandler {

    public LoadMoreDefaultFooterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Twelve density-independent pixels, so at density 2.0 the top and bottom padding is 24
        // px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        setVisibility(View.GONE);
    }

    @Override
    public void onLoading(LoadMoreContainer container) {
        setVisibility(VISIBLE);
        setText(R.string.load_more_loading);
    }

    @Override
    public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
        if (!hasMore) {
            setVisibility(VISIBLE);
            // Empty means the finished load found nothing, which picks the empty text over the
            // no-more text.
            setText(empty ? R.string.load_more_empty : R.string.load_more_no_more);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onWaitToLoadMore(LoadMoreContainer container) {
        setVisibility(VISIBLE);
        setText(R.string.load_more_click_to_load);
    }

    @Override
    public void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage) {
        setVisibility(VISIBLE);
        setText(R.string.load_more_error);
    }
}
