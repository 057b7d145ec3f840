package com.ralnevel.android.ui.parallax;

/**
 * Implemented by tab fragments under a parallax header, so a newly selected tab can scroll to
 * match the header's current position.
 */
public interface ScrollableHeaderFragment {
    /**
     * @param headerHeight       height of the header
     * @param headerTranslationY current translation of the header (0 or negative)
     */
    void adjustScroll(int headerHeight, int headerTranslationY);
}
