package com.ralnevel.android.ui.parallax;

import android.widget.AbsListView;

/**
 * Implemented by activities with a parallax header, told when a tab fragment scrolls.
 */
public interface FragmentScrollListner {
    /**
     * ScrollView tabs pass (null, scrollY, tabPosition, 0); list tabs pass
     * (listView, 0, tabPosition, firstVisibleItem). See ParallaxUtil.getScrollY.
     */
    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
