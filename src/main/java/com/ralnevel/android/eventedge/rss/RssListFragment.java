/*
 * Lists the stored RSS feeds from RssDAO and opens a feed's RssDetailFragment when a row is
 * tapped, or right away when only one feed is stored. It must be attached to an RssListActivity,
 * because it casts its host and calls setButtons on it to switch between list and detail button
 * modes. After the activity is created, the lifecycle runs initUI, then setUI, then data: the
 * adapter is built, then bound, then filled. Detail fragments replace this fragment in
 * rsslistcontent and are added to the back stack, so Back returns to the list.
 */
package com.ralnevel.android.eventedge.rss;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

/**
 * 
 * Fragment that is used to show a List of RSS feeds
 * 
 */
public class RssListFragment extends BaseCustomListFragment {

	private MainItemAdapter mainAdapter;
	private RssListActivity rssListMainActivity;
	private static boolean trackRss = true;
	private ArrayList<RssMainVO> list;
	private String rssLink = "";
	private String rssID = "";
	private Drawable defaultDrawable;
	private LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is any other activity, so this fragment
		// only works inside RssListActivity.
		rssListMainActivity = ((RssListActivity) activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: setUI binds mainAdapter, which initUI creates, and data() fills that same
		// adapter.
		initUI();

		setUI();
		data(0);

	}

	/**
	 * to initialise of views, variables and create objects
	 */
	private void initUI() {

		inflater = LayoutInflater.from(getActivity());

		defaultDrawable = getResources().getDrawable(
				R.drawable.ic_rss_default_icon);

		mainAdapter = new MainItemAdapter();

		// Sets the text and icon shown when the adapter has no rows, for example when RssDAO
		// returns null or an empty list.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(
				17,
				AppStringsDAO.getAppString(getActivity(),
						1022)),
				R.drawable.blank_rss_indicator);
	}

	/**
	 * to set listadapter and divider
	 */
	private void setUI() {

		getListView().setDivider(
				getResources().getDrawable(R.drawable.greyline));

		setListAdapter(mainAdapter);

	}

	@Override
	public void onListItemClick(ListView l, View v, int index, long id) {

		// Hides the list and switches the activity to detail buttons so Back can return here;
		// index maps straight into list because the adapter holds the same list and row ids equal
		// positions.
		setListShown(false);
		rssListMainActivity.setButtons(true);

		rssID = list.get(index).getRss_id();
		rssLink = list.get(index).getRss_link();

		Bundle bundle1 = new Bundle();
		bundle1.putString("rssID", rssID);
		bundle1.putString("rssLink", rssLink);

		invokeRssDetailFragment(bundle1);
	}

	/**
	 * to get list ,set list in mainItemadapter, notifyDataSetChanged and
	 * setlistshown(true)
	 */
	private void data(int i) {

		// Starts in list-button mode with the list hidden while the feeds are read;
		// setListShown(true) at the end shows it again in every branch.
		setListShown(false);
		rssListMainActivity.setButtons(false);

		list = RssDAO.getRssMainList();

		if (list != null && list.size() > 0) {

			// With exactly one feed the detail fragment replaces this list at once, so the user
			// never sees a single-row list.
			if (list.size() == 1) {

				rssID = list.get(0).getRss_id();
				rssLink = list.get(0).getRss_link();
				Bundle bundle1 = new Bundle();
				bundle1.putString("rssID", rssID);
				bundle1.putString("rssLink", rssLink);

				invokeRssDetailFragment(bundle1);
			} else {
				mainAdapter.setList(list);
				mainAdapter.notifyDataSetChanged();
			}
		} else {

			// A null list makes setList clear the adapter, so the empty view set in initUI
			// appears.
			mainAdapter.setList(list);
			mainAdapter.notifyDataSetChanged();

		}

		setListShown(true);

	}

	/**
	 * to invokeRssDetailFragment with bundle
	 */

	private void invokeRssDetailFragment(Bundle bundle) {

		RssDetailFragment rssDetailFragment = new RssDetailFragment();

		rssDetailFragment.setArguments(bundle);

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// Unlike the activity's direct path to the detail view, this one goes on the back stack,
		// so Back brings the list fragment back.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		fragmentTransaction.replace(R.id.rsslistcontent, rssDetailFragment,
				RssDetailFragment.TAG);

		fragmentTransaction.commit();
	}

	/**
	 * Base adapter class to display the rss feeds
	 * 
	 */
	private class MainItemAdapter extends BaseAdapter {
		private ArrayList<RssMainVO> list = new ArrayList<RssMainVO>();

		/**
		 * A non-null list is kept by reference, not copied; null empties the list already held, so
		 * getCount returns 0 instead of throwing.
		 */
		public void setList(ArrayList<RssMainVO> list) {

			if (list != null) {
				this.list = list;
			} else {
				this.list.clear();
			}
		}

		@Override
		public int getCount() {

			return list.size();

		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			RssMainVO rss_data = (RssMainVO) getItem(position);

			// Rows are inflated only when no recycled view is given; the ViewHolder stored in the
			// tag avoids repeated findViewById calls on reused rows.
			if (null == convertView) {

				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.rssmain_listitem, null);

				holder.iv_image = (ImageView) convertView
						.findViewById(R.id.img_rss);

				holder.txtName = (TextView) convertView
						.findViewById(R.id.txt_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// The image URL is the base URL plus the RSS path plus the feed's image name, with a
			// null name giving just the path; defaultDrawable is passed along as the fallback
			// image.
			EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
					+ UrlUtil.RSS_URL
					+ (rss_data.getRss_image() == null ? "" : rss_data
							.getRss_image()), holder.iv_image, defaultDrawable);

			holder.txtName.setText(rss_data.getFeed_name());

			return convertView;
		}

		private class ViewHolder {

			TextView txtName;
			ImageView iv_image;
		}
	}
}
