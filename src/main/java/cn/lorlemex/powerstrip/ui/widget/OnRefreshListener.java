/*
 * A callback contract for a list that requests a pull-down refresh or loading more items.
 */
package cn.lorlemex.powerstrip.ui.widget;

public interface OnRefreshListener {
    /**
     * 下拉刷新
     */
    void onDownPullRefresh();

    /**
     * 加载更多
     */
    void onLoadingMore();
}
