// Stands in for com.lcodecore.tkrefreshlayout (not served): small working replacement, the listener that
// TwinklingRefreshLayout calls on a pull down (onRefresh) and a pull up (onLoadMore). Java, so the screens
// may override with a nullable or a non-null parameter.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
