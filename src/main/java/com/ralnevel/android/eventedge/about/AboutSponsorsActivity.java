/*
 * Shows a feature's sponsors in a list grouped under sticky headers, with an empty-state panel
 * when there are none. onCreate chooses the home or back button from the extras and reads the
 * feature id, defaulting to 3. It then loads sponsors from AboutSponsorsDAO, logs an analytics
 * event and wires ImageAdapter and itemClickListener to the list. Both the adapter and the
 * listener read the shared list field, which onCreate makes non-null before either is attached.
 * Tapping a sponsor that has a phone, email or website opens SponsorFragmentDialog; otherwise a
 * short toast appears.
 */
package com.ralnevel.android.eventedge.about;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AboutSponsorsActivity extends BaseActivity {

	/**
	 * Used for the DAO lookup, module name, analytics and empty text when the intent has no
	 * "extra_feature_id".
	 */
	private int featureId = 3;

	private View view;
	private LayoutInflater inflater;
	private ArrayList<SponsorVO> list = null;
	private LinearLayout errorView;

	/**
	 * Extra key that, when true, shows the home button instead of the back button.
	 */
	public final static String ARG_HOME_BUTTON = "arg_home_button";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.about_sponsor_list,
				getMiddleContent());

		Bundle bundle = getIntent().getExtras();

		// The back button is the default: it is used with no extras at all, or when the flag is
		// missing or false.
		if (bundle != null) {
			boolean isHomePageVisible = bundle.getBoolean(ARG_HOME_BUTTON);

			if (isHomePageVisible) {
				setHomeButton();
			} else {
				setBackButton();
			}
		} else {
			setBackButton();
		}

		// containsKey keeps the default 3 when extras exist but carry no feature id.
		if (bundle != null
				&& bundle.containsKey("extra_feature_id")) {
			featureId = bundle.getInt("extra_feature_id",
					3);
		}

		list = AboutSponsorsDAO.getSponsorsList(featureId);

		// A null result becomes an empty list, so the adapter and click listener can call size and
		// get without null checks.
		if (list == null) {
			list = new ArrayList<SponsorVO>(0);
		}

		ImageAdapter adapter = new ImageAdapter();

		setModuleNameByFeature(featureId);

		startFlipping();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("feature_id", String.valueOf(featureId));
		FlurryAgent.logEvent("SponsorNum",
				params);
		AnalyticsUtil.logEvent("SponsorNum",
				params);

		StickyListHeadersListView listView = (StickyListHeadersListView) view
				.findViewById(R.id.sponsor_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setSelector(new ColorDrawable(0)); // for transparent selector

		// Must run before the size check below, because it assigns errorView.
		setEmptyView();

		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	private class ImageAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {
		private String imageUrl = "";

		ImageAdapter() {

			// The image URL prefix is built once per adapter; each row appends its sponsor image
			// name.
			imageUrl = UrlUtil.EE_BASE_URL
					+ getString(R.string.sponsorsimageurl);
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
			try {
				// A sponsor id that is null or not numeric gives id 0 instead of throwing.
				return Long.parseLong(list.get(position).getSponsorID());
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// For recycled rows, this fresh holder is discarded in favour of the tagged one.
			ViewHolder holder = new ViewHolder();

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.about_sponsor_listitem, null);
				holder.sponsorLogo = (NetworkImageView) convertView
						.findViewById(R.id.iv_sponserLogo);
				holder.sponsorLabel = (TextView) convertView
						.findViewById(R.id.txtSponserLabel);
				holder.sponsorText = (TextView) convertView
						.findViewById(R.id.txtSponsorText);
				holder.sponsorLogo.setDefaultImageResId(R.drawable.speakerstandard); // holding
																							// image
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SponsorVO sponsorVO = list.get(position);

			if (!TextUtils.isEmpty(sponsorVO.getSponsorImage())) {

				holder.sponsorLogo.setImageUrl(imageUrl
						+ sponsorVO.getSponsorImage(),
						EventEdgeApplication.mImageLoader);
			} else {
				holder.sponsorLogo.setImageUrl(null,
						EventEdgeApplication.mImageLoader);
			}

			if (TextUtils.isEmpty(sponsorVO.getLabel())) {
				// Empty labels are set explicitly so a recycled row does not keep the previous
				// sponsor's label.
				holder.sponsorLabel.setText("");
			} else {
				holder.sponsorLabel.setText(sponsorVO.getLabel());
			}

			String sponsorText = sponsorVO.getSponsorText();
			holder.sponsorText.setText(sponsorText);

			// Rows without sponsor text hide that view, and rows with text show it again, since
			// recycled rows may arrive hidden.
			if (TextUtils.isEmpty(sponsorText)) {
				holder.sponsorText.setVisibility(View.GONE);
			} else {
				holder.sponsorText.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_speaker, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.txtLabel);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			String sponsorText = list.get(position).getHeader();
			if ("~~~~~~~~~".equals(sponsorText)) {
				// The "~~~~~~~~~" header value is displayed as "Uncategorized".
				sponsorText = "Uncategorized";
			}
			holder.text.setText(sponsorText);

			convertView.setBackgroundColor(getResources().getColor(
					R.color.header_bg));

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Consecutive rows with equal header strings share an id and therefore one sticky
			// header. For example, headers "Gold", "Gold", "" give the first two the same id,
			// while the third gets "Uncategorized".hashCode().
			return TextUtils.isEmpty(list.get(position).getHeader()) ? "Uncategorized"
					.hashCode() : list.get(position).getHeader().hashCode();
		}

		class ViewHolder {
			private NetworkImageView sponsorLogo;
			private TextView sponsorLabel;
			private TextView sponsorText;
		}

		class HeaderViewHolder {
			TextView text;
		}
	}

	/**
	 * Looks up the empty-state panel from the inflated layout and fills its image and text; the
	 * text comes from CommonsDAO for this feature, given app string 1022.
	 */
	private void setEmptyView() {
		errorView = (LinearLayout) view.findViewById(R.id.listview_empty);
		ImageView imgEmpty = (ImageView) errorView.findViewById(R.id.img_blank);
		imgEmpty.setImageResource(R.drawable.blank_sponsor_indicator);

		TextView txtErr = (TextView) errorView.findViewById(R.id.txt_err);

		txtErr.setText(CommonsDAO.getModuleEmptyText(featureId,
				AppStringsDAO
						.getAppString(this, 1022)));
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {

			SponsorVO sVO = list.get(position);

			// With no phone, email or website there is nothing for the dialog to offer, so only a
			// toast with app string 1022 is shown.
			if (TextUtils.isEmpty(sVO.getSponsorPhone())
					&& TextUtils.isEmpty(sVO.getSponsorEmail())
					&& TextUtils.isEmpty(sVO.getSponsorWebsite())) {

				Toast.makeText(
						AboutSponsorsActivity.this,
						AppStringsDAO.getAppString(AboutSponsorsActivity.this,
								1022), Toast.LENGTH_SHORT)
						.show();
			} else {
				SponsorFragmentDialog.show(AboutSponsorsActivity.this, sVO);
			}
		}
	};

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}
}
