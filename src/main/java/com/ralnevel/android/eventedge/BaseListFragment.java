package com.ralnevel.android.eventedge;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.ralnevel.android.eventedge.jfed.R;

public class BaseListFragment extends ListFragment {

	protected static void showMessage(final FragmentActivity context,
			final String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	protected static void showMessage(FragmentActivity context, int msgResId) {
		Toast.makeText(context, msgResId, Toast.LENGTH_SHORT).show();
	}

	private View emptyView;

	public BaseListFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A cache colour hint of 0 stops the list painting a dark background while scrolling over
		// the white background.
		getListView().setCacheColorHint(0);
		getListView().setBackgroundColor(Color.WHITE);
	}

	protected void setEmptyViewToListFragment(FragmentActivity context, int msg, int iconResId) {

		setEmptyViewToListFragment(context, getString(msg), iconResId);


	}

	/**
	 * Sets an empty view to the list fragment. Be sure to call
	 * removeEmptyViewFromListFragment in the same Activity's life cycle else it
	 * will remain loaded  in memory.
	 * 
	 * @param context
	 *            The fragment's Activity.
	 * @param msg
	 *            The message to display in the empty view.
	 * @param iconResId
	 *            The icon to display with the empty view.
	 */
	protected void setEmptyViewToListFragment(FragmentActivity context,
			String msg, int iconResId) {

		// Removing first keeps repeated calls from stacking several empty views over the content.
		removeEmptyViewFromListFragment();

		emptyView = context.getLayoutInflater().inflate(
				R.layout.blank_view, null, false);

		ImageView imageView = (ImageView) emptyView
				.findViewById(R.id.img_blank);

		TextView text = (TextView) emptyView.findViewById(R.id.txt_err);

		imageView.setImageResource(iconResId);
		text.setText(msg);

		// The view is added to the activity's content, not the fragment's layout. It stays on
		// screen until it is removed explicitly.
		context.addContentView(emptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		getListView().setEmptyView(emptyView);

	}

	/**
	 * Removing here keeps an empty view from outliving the fragment's visible period.
	 */
	@Override
	public void onPause() {
		super.onPause();

		removeEmptyViewFromListFragment();
	}

	/**
	 * Removes the empty view from the list fragment.
	 */
	protected void removeEmptyViewFromListFragment() {

		// getListView() throws if the fragment's content view has not been created yet.
		ListView listView = getListView();
		listView.setEmptyView(null);

		ViewGroup parentView = null;
		if (emptyView != null) {
			parentView = (ViewGroup) emptyView.getParent();
		}
		
		if (parentView != null) {
			parentView.removeView(emptyView);
		}
	}
}
