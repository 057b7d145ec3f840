/* Stand-in for SwipyRefreshLayout: the edge a refresh was pulled from. */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM
}
