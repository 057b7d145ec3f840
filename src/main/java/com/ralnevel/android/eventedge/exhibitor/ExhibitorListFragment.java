/*
 * Shows exhibitors in a list with sticky group headers, loading them page by page in the
 * background and adding more when the user scrolls to the end. Arguments from newInstance go
 * through handleArgument into fields and one reusable query bundle. load posts a delayed runnable
 * that starts ExhibitorsAsync, which asks ExhibitorDAO for the next page from the current "count"
 * offset and passes the grown list to the adapter. The scroll listener, isLoading and
 * isAllRecordFetched decide when another page may load. reloadFragment restarts paging for a new
 * search or sort, and updateFragment refreshes one row's favorite state.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.ui.NetworkImageView;
import com.avast.android.dialogs.R;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExhibitorListFragment extends BaseFragment {
	public static final String CONSTANT_HYPHEN = "-";
	private StickyListHeadersListView listView;
	private ExhibitorListAdapter adapter;
	private ArrayList<ExhibitorListVO> vos;
	/**
	 * Also copied into the adapter's groupBy: 0 groups headers by the first character of each
	 * row's groupby, and any other value groups by the whole string. A non-empty search forces it
	 * to 0.
	 */
	private int sortMode;
	private String search = "";
	private ImageView e_imageView;
	private TextView e_textView;
	public static final String KEY_SORT_MODE = "sort_mode";
	public static final String KEY_SEARCH = "search";
	private ExhibitorsAsync exhibitorsAsync;
	private Constants.ListTab tab;
	private String imageUrl;
	private boolean interactive;
	/**
	 * Built once in handleArgument and then reused: load rewrites its "count" before each fetch,
	 * and reloadFragment rewrites the sort and search entries.
	 */
	private Bundle queryBundle;
	private Runnable loadRunnable;

	private View loadingFooter;
	public static String TAG = ExhibitorListFragment.class.getSimpleName();
	private boolean showHeader = false;
	private LinearLayout emptyView;
	private ProgressBar progressBar;

	/**
	 * Set by doInBackground once a fetch adds fewer than 400 rows; after that, scrolling no longer
	 * triggers loads until reloadFragment clears it.
	 */
	private boolean isAllRecordFetched = false;
	/**
	 * True from the scroll trigger until onPostExecute, so repeated onScroll callbacks at the
	 * bottom queue only one load.
	 */
	private boolean isLoading = false;
	/**
	 * List size after the last fetch, sent as the "count" offset of the next query; 0 means the
	 * first page.
	 */
	private int count = 0;
	/**
	 * Defaults to 8 unless the arguments carry "extra_feature_id". It selects the empty text, the
	 * favorites written and the query sent.
	 */
	private int featureID=8;

	/**
	 * The keys stored here are the ones handleArgument and onCreateView read back.
	 */
	public static ExhibitorListFragment newInstance(Constants.ListTab tab, int sortMode,int featureID) {
		ExhibitorListFragment fragment = new ExhibitorListFragment();
		Bundle args = new Bundle();
		args.putSerializable("extra_list_tab", tab);
		args.putInt(KEY_SORT_MODE, sortMode);
		args.putInt("extra_feature_id",featureID);
		fragment.setArguments(args);
		return fragment;
	}


	private View.OnClickListener onLayoutClickLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String vId = (String) v.getTag(R.id.homeAsUp);
			// Negative ids open nothing; the map flag is read at click time and passed to the
			// detail screen.
			if (Long.parseLong(vId) >= 0) {
				boolean hasMap = ExhibitorDAO.isExhibitorWithMap();
				startActivity(ExhibitorDetailActivity.getIntent(getActivity(),
						Long.parseLong(vId), hasMap));
			}
		}
	};

	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				String vId = (String) v.getTag(R.id.homeAsUp);
				// The tag holds the state shown when the row was bound, so the click writes its
				// opposite locally and posts 1 to favorite or 0 to unfavorite.
				boolean isFavorited = (Boolean) v
						.getTag(com.ralnevel.android.eventedge.jfed.R.id.key_tag_actionId);
				if (Long.parseLong(vId) >= 0) {

					CommonsDAO.updateFavorites(vId, String.valueOf(featureID),
							!isFavorited);
					AccountsAPI
							.postFavorite(getContext(),
									String.valueOf(featureID),
									vId,
									isFavorited ? 0 : 1,
									"favorite");
					// The broadcast carries the row id and the source tab so receivers can refresh
					// that row; updateFragment is the method here that applies one row's change to
					// this list.
					Intent intent = new Intent(
							"com.ralnevel.android.eventedge.exhibitor_favorite");
					intent.putExtra("row_id", Long.parseLong(vId));
					intent.putExtra("from", tab);

					if (getActivity() != null)
						LocalBroadcastManager.getInstance(getActivity())
								.sendBroadcast(intent);

				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				com.ralnevel.android.eventedge.jfed.R.layout.fragment_bottom_pagination_list, null);
		loadingFooter = inflater.inflate(
				com.ralnevel.android.eventedge.jfed.R.layout.footer, null);

		emptyView = (LinearLayout) view
				.findViewById(com.ralnevel.android.eventedge.jfed.R.id.empty);
		progressBar = (ProgressBar) view
				.findViewById(com.ralnevel.android.eventedge.jfed.R.id.progress);

		listView = (StickyListHeadersListView) view
				.findViewById(com.ralnevel.android.eventedge.jfed.R.id.listView);

		e_imageView = (ImageView) emptyView
				.findViewById(com.ralnevel.android.eventedge.jfed.R.id.img_blank);
		e_textView = (TextView) emptyView
				.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_err);

		listView.setDrawingListUnderStickyHeader(true);
		listView.setAreHeadersSticky(true);

		// The feature id is read here as well as in handleArgument because the empty text below
		// needs it, and handleArgument runs only later in onActivityCreated.
		if(getArguments()!=null && getArguments().containsKey("extra_feature_id")){
			featureID=getArguments().getInt("extra_feature_id");
		}


		String title = CommonsDAO.getModuleEmptyText(featureID, AppStringsDAO.getAppString(getActivity(),1022));
		setEmptyViewToListFragment(title,com.ralnevel.android.eventedge.jfed.R.drawable.blank_exhibitor_indicator);
		// The empty view is filled before any data loads, so it is ready whenever the adapter has
		// no rows.
		listView.setEmptyView(emptyView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleArgument();
		init();
		load();
	}

	private void handleArgument() {
		Bundle args = getArguments();
		if (args != null) {
			tab = (Constants.ListTab) args.getSerializable("extra_list_tab");
			if(args.containsKey("extra_feature_id")){
				featureID=args.getInt("extra_feature_id");
			}
			if (args.containsKey(KEY_SORT_MODE)) {
				sortMode = args.getInt(KEY_SORT_MODE);
			}
			if (args.containsKey(KEY_SEARCH)) {
				search = args.getString(KEY_SEARCH);
			}
			if(args.containsKey("extra_feature_id")){
				featureID=args.getInt("extra_feature_id");
			}
		}

		// A search overrides the requested sort: for example, search "ab" with sortMode 1 ends
		// with sortMode 0, so headers group by first letter.
		if (search.length() > 0) {
			sortMode = 0;
		}

		interactive = ExhibitorDAO.isExhibitorWithMap();
		prepareBundleForQuery();
	}

	private void init() {
		vos = new ArrayList<ExhibitorListVO>();
		// Set before the first initAdapter call, so the adapter built from the first results
		// always draws headers.
		showHeader=true;

		// Prefix joined in getView with each row's image name to form the image URL.
		imageUrl = UrlUtil.EE_BASE_URL
				+ getString(com.ralnevel.android.eventedge.jfed.R.string.exhibitor_image_url);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible: with 400 rows, first visible 390 and 10
				// visible, 390 + 10 >= 400 triggers. The footer is shown, then isLoading blocks
				// further triggers until onPostExecute removes the footer.
				if (totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount
						&& !isAllRecordFetched && !isLoading) {
					listView.addFooterView(loadingFooter);

					load();
					isLoading = true;

				}

			}
		});
	}

	/**
	 * Called only for the first results; later pages go through adapter.setList so the list view
	 * keeps the same adapter.
	 */
	private void initAdapter(ArrayList<ExhibitorListVO> vos) {
		adapter = new ExhibitorListAdapter(getActivity(), vos, showHeader);
		adapter.setGroupBy(sortMode);
		listView.setAdapter(adapter);
	}

	private void setEmptyViewToListFragment(String msg, int image) {
		e_imageView.setImageResource(image);
		e_textView.setText(msg);
	}

	private class ExhibitorListAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		private LayoutInflater inflater;
		private ArrayList<ExhibitorListVO> vos;
		private String featured;

		private int groupBy;
		boolean showHeader;
		private View dummyHeaderView;

		ExhibitorListAdapter(Context context, ArrayList<ExhibitorListVO> vos,
				boolean showHeader) {
			this.vos = vos;
			this.inflater = LayoutInflater.from(context);
			this.showHeader = showHeader;
			// Read and upper-cased once here, then set on each newly inflated row.
			this.featured = AppStringsDAO.getAppString(context,1119)
					.toUpperCase();
			// An invisible view returned as the header when showHeader is false, so every row
			// still gets a header view.
			dummyHeaderView=new View(getActivity());
			dummyHeaderView.setVisibility(View.GONE);
		}

		public void setGroupBy(int groupBy) {
			this.groupBy = groupBy;
		}

		public void setList(ArrayList<ExhibitorListVO> vos) {
			this.vos = vos;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (vos != null)
				return vos.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return vos.get(position);
		}

		@Override
		public long getItemId(int position) {
			if (vos == null)
				return position;
			return vos.get(position).getId();
		}

		class ViewHolder {
			TextView txt_title;
			TextView txt_label1;
			TextView txt_label2;
			TextView txt_featured;
			NetworkImageView iv_pic;
			ImageView ivFavorited;
			ViewGroup rootLayout;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View view;
			// Child views are looked up only when a row is inflated; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				view = inflater
						.inflate(
								com.ralnevel.android.eventedge.jfed.R.layout.exhibitornew_listitem,
								null);
				holder.txt_title = (TextView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_title);
				holder.txt_label1 = (TextView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_label1);
				holder.txt_label2 = (TextView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_label2);
				holder.txt_featured = (TextView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.img_featured);
				holder.ivFavorited = (ImageView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.ivFavorite);
				holder.rootLayout = (ViewGroup) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.llExhibitorItem);

				holder.iv_pic = (NetworkImageView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.iv_pic);
				holder.iv_pic.setDefaultImageResId(com.ralnevel.android.eventedge.jfed.R.drawable.shape_flat_gray_light);
				holder.txt_featured.setText(featured);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			ExhibitorListVO vo = vos.get(position);

			holder.txt_title.setText(vo.getTitle());
			if (!TextUtils.isEmpty(vo.getCategoryName())) {

				holder.txt_label1.setText(vo.getCategoryName());
				holder.txt_label1.setVisibility(View.VISIBLE);
			} else {
				holder.txt_label1.setVisibility(View.GONE);
			}

			String address = vo.getLocationName();
			if (!TextUtils.isEmpty(address)) {

				holder.txt_label2.setText(address);
				holder.txt_label2.setVisibility(View.VISIBLE);
			} else {
				holder.txt_label2.setVisibility(View.GONE);
			}
			// A row with no image is given a null URL, so a recycled row does not keep the
			// previous row's picture.
			if (!TextUtils.isEmpty(vo.getImg())) {
				String url = imageUrl + vo.getImg();
				holder.iv_pic
						.setImageUrl(url, EventEdgeApplication.mImageLoader);
			} else {
				holder.iv_pic.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}

			if (vo.isFeatured()) {
				holder.txt_featured.setVisibility(View.VISIBLE);
			} else {
				holder.txt_featured.setVisibility(View.GONE);
			}
			if (vo.isFavorited()) {
				holder.ivFavorited
						.setImageResource(com.ralnevel.android.eventedge.jfed.R.drawable.ic_action_favorite_on);
			} else {
				holder.ivFavorited
						.setImageResource(com.ralnevel.android.eventedge.jfed.R.drawable.ic_action_favorite_off);
			}

			// These tags feed onFavoriteClickListener: the row id under homeAsUp and the bound
			// favorite state under key_tag_actionId. Both are rewritten on every bind because row
			// views are recycled.
			holder.ivFavorited.setTag(R.id.homeAsUp,String.valueOf(vo.getId()));
			holder.ivFavorited.setTag(com.ralnevel.android.eventedge.jfed.R.id.key_tag_actionId,
					vo.isFavorited());
			holder.ivFavorited.setOnClickListener(onFavoriteClickListener);

			holder.rootLayout.setTag(R.id.homeAsUp, String.valueOf(vo.getId()));
			holder.rootLayout.setOnClickListener(onLayoutClickLisener);
			return view;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			if (!showHeader) {
				return dummyHeaderView;
			}
			HeaderViewHolder holder;
			View view;
			ExhibitorListVO vo = vos.get(position);
			if (convertView == null) {
				holder = new HeaderViewHolder();
				view = inflater.inflate(com.ralnevel.android.eventedge.jfed.R.layout.header_speaker, null);
				holder.text = (TextView) view
						.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txtLabel);
				view.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
				view = convertView;
			}

			// In sort mode 1 the literal tilde group value is shown as "Uncategorized"; every
			// other value is shown as stored.
			if (sortMode == 1 && vo.getGroupby().equals("~~~~~~~~~")) {
				holder.text.setText("Uncategorized");
			} else {
				holder.text.setText(vo.getGroupby());
			}
			view.setBackgroundColor(getResources().getColor(
					com.ralnevel.android.eventedge.jfed.R.color.header_bg));
			return view;
		}

		/**
		 * Rows with the same id share one header. In mode 0, "Acme" and "Apex" both give 'A' (65)
		 * and share a header; in other modes, hashCode of the full string groups only equal group
		 * values. An empty group value gives 0.
		 */
		@Override
		public long getHeaderId(int position) {
			if (vos == null)
				return 0L;
			ExhibitorListVO vo = vos.get(position);
			if (!TextUtils.isEmpty(vo.getGroupby())) {
				return groupBy == 0 ? vo.getGroupby().charAt(0) : vo
						.getGroupby().hashCode();
			} else
				return 0L;
		}

		class HeaderViewHolder {
			TextView text;
		}

	}

	/**
	 * Cancelling the running task means AsyncTask calls onCancelled instead of onPostExecute, so
	 * no page is delivered to the views after destroy.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (exhibitorsAsync != null) {
			exhibitorsAsync.cancel(true);
			exhibitorsAsync = null;
		}
	}

	class ExhibitorsAsync extends AsyncTask<Bundle, Void, ArrayList<ExhibitorListVO>> {
		Context context;
		ArrayList<ExhibitorListVO> pageVos;
		ExhibitorsAsync(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task works on a copy, so the list the adapter is showing is not changed from the
			// background thread.
			pageVos = vos == null ? new ArrayList<ExhibitorListVO>()
					: new ArrayList<ExhibitorListVO>(vos);
			// With no rows yet, only the spinner shows; on later pages the list stays visible and
			// the footer shows progress.
			if (vos == null || vos.size() == 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected ArrayList<ExhibitorListVO> doInBackground(Bundle... params) {
			// While a search is active, its first page starts from an empty list, so a search
			// result is never appended to earlier pages.
			if (!TextUtils.isEmpty(search) && count == 0) {
				pageVos.clear();
			}

			int beforeFetch = pageVos.size();
			// The DAO gets the current list and returns the list to keep, so the copy is replaced
			// here and count below follows its new size, which becomes the "count" offset of the
			// next query.
			pageVos = ExhibitorDAO.getExhibitorListNew1(params[0], pageVos);
			int afterFetch = pageVos.size();
			// For example, 400 rows before and 750 after gives an increment of 350, which is below
			// 400, so paging stops.
			int fetchCountIncrement = afterFetch - beforeFetch;
			// a page smaller than the fetch size means there is nothing more to load
			if (fetchCountIncrement < 400)
				isAllRecordFetched = true;
			count = afterFetch;
			return pageVos;
		}

		/**
		 * Runs on the main thread; the fragment takes the task's list as its own, so the next load
		 * copies it and the adapter shares the same object.
		 */
		protected void onPostExecute(ArrayList<ExhibitorListVO> vos) {
			super.onPostExecute(vos);
			ExhibitorListFragment.this.vos = vos;
			if (adapter == null)
				initAdapter(vos);
			else
				adapter.setList(vos);

			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			// The footer is present only when the scroll listener added it, which is why its count
			// is checked first.
			if (listView.getFooterViewsCount() > 0)
				listView.removeFooterView(loadingFooter);
			isLoading = false;
		}

	}

	private void prepareBundleForQuery() {
		queryBundle = new Bundle();
		queryBundle.putInt(KEY_SORT_MODE, sortMode);
		queryBundle.putInt("extra_feature_id", featureID);
		queryBundle.putInt("count", count);
		queryBundle.putSerializable("extra_list_tab", tab);
		queryBundle.putString(KEY_SEARCH, search);
		queryBundle.putBoolean("interactive", interactive);
	}

	private void load() {
		try {

			// A task still running is cancelled so an older page cannot overwrite the newer
			// result.
			if (exhibitorsAsync != null)
				exhibitorsAsync.cancel(true);
			if (queryBundle == null)
				prepareBundleForQuery();
			// The bundle is reused, so the offset must be refreshed on every call; reloadFragment
			// sets count to 0 before calling.
			queryBundle.putInt("count", count);
			// The task starts after a 100 ms delay on handler; a runnable still pending is removed
			// so only the latest load starts a task.
			if (loadRunnable != null)
				handler.removeCallbacks(loadRunnable);
			loadRunnable = new Runnable() {

				@Override
				public void run() {
					exhibitorsAsync = new ExhibitorsAsync(getActivity());
					// The runnable reads queryBundle when it runs, so bundle changes made during
					// the 100 ms delay still reach the query.
					exhibitorsAsync.execute(queryBundle);

				}
			};
			handler.postDelayed(loadRunnable, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs queryBundle, so it may be called only after onActivityCreated. The list is cleared in
	 * place, and because the adapter holds the same list object, the rows vanish at once; count 0
	 * then makes the next query start from the first page.
	 */
	public void reloadFragment(String search, int sortMode) {
		this.sortMode = sortMode;
		this.search = search;
		queryBundle.putInt(KEY_SORT_MODE, sortMode);
		queryBundle.putString(KEY_SEARCH, search);

		if (vos != null)
			vos.clear();
		isAllRecordFetched = false;
		count = 0;
		if (adapter != null) {
			adapter.setGroupBy(sortMode);
			adapter.setList(vos);
		}
		load();
	}

	/**
	 * The stored state is read from ExhibitorDAO, so the row shows what was last written. On the
	 * Favorited tab the row is removed; on other tabs its flag is updated.
	 */
	void updateFragment(long id) {
		try {
			boolean isFavorite = ExhibitorDAO.isFavorited(id,
					featureID);
			ArrayList<ExhibitorListVO> tempVos = new ArrayList<ExhibitorListVO>();
			if (vos != null) {

				for (int i = 0; i < vos.size(); i++) {

					ExhibitorListVO vo = vos.get(i);
					tempVos.add(vo);
					if (vo.getId() == id) {
						if (tab != Constants.ListTab.Favorited) {

							vos.get(i).setFavorited(isFavorite);

						} else {

							// The row is removed from the copy instead of from vos, so the loop
							// index over vos stays valid; vos is refilled from the copy after the
							// loop.
							tempVos.remove(vo);
						}

					}

				}

				if (tab == Constants.ListTab.Favorited) {
					vos.clear();
					vos.addAll(tempVos);
				}
				tempVos.clear();

				adapter.setList(vos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
