/*
 * Lets a footer view reflect each load-more state: loading, finished with empty and hasMore flags,
 * waiting, or failed with a code and message.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

public interface LoadMoreUIHandler {

    public void onLoading(LoadMoreContainer container);

    public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore);

    public void onWaitToLoadMore(LoadMoreContainer container);

    public void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage);
}
