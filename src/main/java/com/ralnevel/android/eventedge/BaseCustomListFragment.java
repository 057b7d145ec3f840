/*
 * Gives list screens a shared empty view with a message and an image. onCreateView builds the
 * stock ListFragment view and adds the inflated blank_view to the list's own parent. It then
 * registers that view with the ListView, which shows it whenever the adapter is empty. Subclasses
 * fill its text and image through setEmptyViewToListFragment.
 */
package com.ralnevel.android.eventedge;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.ralnevel.android.eventedge.jfed.R;

/**
 * ListFragment whose default view gets a blank_view empty view (id blacnkView, with img_blank and
 * txt_err) inside the list container, so setListShown keeps working.
 */
public class BaseCustomListFragment extends ListFragment {

    /**
     * Set only in onCreateView, and null before that.
     */
    private View emptyView;

    public BaseCustomListFragment() {
        super();
    }

    protected static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        ViewGroup listContainer = (ViewGroup) listView.getParent();
        // attachToRoot is false so that the view can be added below with explicit MATCH_PARENT
        // layout params.
        emptyView = inflater.inflate(R.layout.blank_view, listContainer, false);
        emptyView.setId(R.id.blacnkView);
        listContainer.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
        return root;
    }

    /**
     * Sets the empty view's text and image.
     */
    protected void setEmptyViewToListFragment(String text, int drawableResId) {
        // A call made before onCreateView is ignored instead of failing.
        if (emptyView == null) {
            return;
        }
        ((TextView) emptyView.findViewById(R.id.txt_err)).setText(text);
        ((ImageView) emptyView.findViewById(R.id.img_blank)).setImageResource(drawableResId);
    }
}
