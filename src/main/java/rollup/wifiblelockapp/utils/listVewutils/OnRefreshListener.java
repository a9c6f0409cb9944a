package rollup.wifiblelockapp.utils.listVewutils;

/**
 * 下拉刷新、上拉加载更多的回调
 */
public interface OnRefreshListener {

    /** 下拉超过阈值后松手：开始刷新，完成后调用 MyListView.hideHeaderView() */
    void onDownPullRefresh();

    /** 滑到底部：加载更多，完成后调用 MyListView.hideFooterView() */
    void onLoadingMore();
}
