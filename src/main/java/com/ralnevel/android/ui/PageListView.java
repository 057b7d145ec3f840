package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

/**
 * ListView that asks for the next page when its loading footer scrolls into view, while the
 * caller says there are more items. One request is made at a time: the caller answers with
 * setHasMoreItems or showRetryView. The retry row calls the retry listener and re-arms paging.
 */
public class PageListView extends ListView {

    /**
     * Asked for the next page.
     */
    public interface Pagingable {
        void onLoadMoreItems();
    }

    private Pagingable pagingableListener;
    private View.OnClickListener retryListener;
    private boolean hasMoreItems = false;
    private boolean isLoading = false;
    private ProgressBar loadingView;
    private TextView retryView;

    public PageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        FrameLayout footer = new FrameLayout(context);
        loadingView = new ProgressBar(context);
        retryView = new TextView(context);
        retryView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        retryView.setPadding(padding, padding, padding, padding);
        footer.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        footer.addView(retryView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addFooterView(footer, null, false);

        retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onClick(v);
                }
                setHasMoreItems(true);
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer is the last item, so it is on screen when the last visible item is
                // the last one.
                if (pagingableListener != null && hasMoreItems && !isLoading && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
        updateFooter(false);
    }

    private void updateFooter(boolean showRetry) {
        loadingView.setVisibility(hasMoreItems ? View.VISIBLE : View.GONE);
        retryView.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    public void setRetryListener(View.OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Ends the current page request; with true the next page is asked for at the end of the list.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        isLoading = false;
        updateFooter(false);
    }

    /**
     * Ends the current page request with a retry row (app string 1082) in place of the loading
     * footer. Paging stays off until the row is tapped.
     */
    public void showRetryView() {
        hasMoreItems = false;
        isLoading = false;
        retryView.setText(AppStringsDAO.getAppString(getContext(), 1082));
        updateFooter(true);
    }
}
