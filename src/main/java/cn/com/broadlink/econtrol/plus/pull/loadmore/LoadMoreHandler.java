/*
 * Callback that receives the container when more items should be loaded.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

public interface LoadMoreHandler {
    public void onLoadMore(LoadMoreContainer loadMoreContainer);
}
