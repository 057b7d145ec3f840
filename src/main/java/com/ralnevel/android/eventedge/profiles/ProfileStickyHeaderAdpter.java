/*
 * Adapts a list of profile entries for a list view with sticky section headers. The list calls
 * getCount and getView to build each row from one entry: name parts, job title, company, a
 * request-status badge, a picture loaded by URL and a connection icon. It calls getHeaderId to
 * find where one group ends and the next begins, and getHeaderView to draw that group's label.
 * setAttendeeList replaces the data and triggers a redraw. A single URL buffer keeps the base URL
 * and is reused for every row's picture.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class ProfileStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {
	
	private LayoutInflater inflater;
	private ArrayList<ProfileListVO> attendeeList;
	private int sortBy;
	private String requested;
	private String pending;
	private String unassigned;
	private boolean showConnections;
	/**
	 * Holds the base URL followed by the current row's image name; for example, with a
	 * 30-character base and image "a.jpg" it is 35 characters long until the next row cuts it back
	 * to 30.
	 */
	private StringBuilder imageUrl;
	/**
	 * Marks where the base URL ends, so each row can cut off the previous image name.
	 */
	private int baseUrlLength;
	
	ProfileStickyHeaderAdpter(Context context, int sortBy, String baseUrl) {
		this.sortBy = sortBy;
		imageUrl = new StringBuilder(baseUrl);
		baseUrlLength = baseUrl.length();
		inflater = LayoutInflater.from(context);
		attendeeList = new ArrayList<ProfileListVO>();
		// Read once here, so the connection icon follows the feature setting as it was when the
		// adapter was built.
		showConnections = CommonsDAO.isSocialFeatureAvailale("contact_swap");
		// The status labels are fetched once; "requested" and "pending" are upper-cased, while
		// "unassigned" is kept as returned.
		requested = AppStringsDAO.getAppString(context, 1156).toUpperCase();
		pending = AppStringsDAO.getAppString(context, 1157).toUpperCase();
		unassigned = AppStringsDAO.getAppString(context, 1363);
	}

	public ArrayList<ProfileListVO> getAttendeeList() {
		return attendeeList;
	}

	/**
	 * Stores the caller's list by reference and redraws, so the rows always show that same list
	 * object.
	 */
	public void setAttendeeList(ArrayList<ProfileListVO> attendeeList) {
		this.attendeeList = attendeeList;
		notifyDataSetChanged();
	}
	
	/**
	 * Only stores the value; nothing is redrawn here, so a caller that needs the rows rebuilt must
	 * refresh the list itself.
	 */
	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		if (attendeeList == null) {
			return 0;
		}
		return attendeeList.size();
	}

	@Override
	public Object getItem(int position) {
		return attendeeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(attendeeList == null || attendeeList.size() == 0){
			return position;
		}
		try {
			// Numeric ids become the row id, for example "123" gives 123; non-numeric or null ids
			// throw NumberFormatException and fall back to the position.
			return Long.parseLong(attendeeList.get(position).getId());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row looks up its child views once and caches them in the tag; a recycled row
		// reuses them, so every field below is set on both branches to clear values left from the
		// previous entry.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.profile_listitem_new, null);
			holder.salutation = (CustomTextView) convertView.findViewById(R.id.txt_salutation);
			holder.first_name = (CustomTextView) convertView.findViewById(R.id.txt_fname);
			holder.last_name = (CustomTextView) convertView.findViewById(R.id.txt_lname);
			holder.job_title = (CustomTextView) convertView.findViewById(R.id.txt_subTitle);
			holder.company_name = (CustomTextView) convertView.findViewById(R.id.txt_email);
			holder.speaking = (CustomTextView) convertView.findViewById(R.id.iv_speaking);
			holder.label = (CustomTextView) convertView.findViewById(R.id.txt_label);
			holder.txt_pendding = (CustomTextView) convertView.findViewById(R.id.txt_pendding);
			holder.person_image = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
			holder.ivConnected = (ImageView) convertView.findViewById(R.id.ivFavorite);
			holder.person_image.setDefaultImageResId(R.drawable.default_people);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ProfileListVO attendee = attendeeList.get(position);
		
		if (TextUtils.isEmpty(attendee.getSalutation())) {
			holder.salutation.setVisibility(View.GONE);
		} else {
			holder.salutation.setVisibility(View.VISIBLE);
			holder.salutation.setText(attendee.getSalutation());
		}
		if (TextUtils.isEmpty(attendee.getFirstname())) {
			holder.first_name.setVisibility(View.GONE);
		} else {
			holder.first_name.setVisibility(View.VISIBLE);
			holder.first_name.setText(attendee.getFirstname());
		}
		// The nickname follows the last name in brackets, for example "Smith" and "Bob" give
		// "Smith (Bob)"; with no last name this gives " (Bob)", so the view is hidden only when
		// both are empty.
		String name = attendee.getLastname() != null ? attendee.getLastname() : "";
		if(!TextUtils.isEmpty(attendee.getNickName())){
			name += " (" + attendee.getNickName() + ")";
		}
		if (TextUtils.isEmpty(name)) {
			holder.last_name.setVisibility(View.GONE);
		} else {
			holder.last_name.setVisibility(View.VISIBLE);
			holder.last_name.setText(name);
		}
		
		if (!TextUtils.isEmpty(attendee.getDesignation())) {
			holder.job_title.setVisibility(View.VISIBLE);
			holder.job_title.setText(attendee.getDesignation());
		} else {
			holder.job_title.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(attendee.getCompanyname())) {
			holder.company_name.setVisibility(View.VISIBLE);
			holder.company_name.setText(attendee.getCompanyname());
		} else {
			// INVISIBLE rather than GONE keeps the company line's space in the row layout.
			holder.company_name.setVisibility(View.INVISIBLE);
		}
		
		String status = attendee.getStatus();
		if (TextUtils.isEmpty(status)) {
			// A missing status becomes "N", which is neither "C" nor "P", so the badge is hidden
			// and the not-connected icon is shown.
			status = "N";
		}
		if (status.equalsIgnoreCase("C")) {
			holder.txt_pendding.setVisibility(View.GONE);
		}else if (status.equalsIgnoreCase("P")) {
			holder.txt_pendding.setVisibility(View.VISIBLE);
			// A responseNeeded of 0 shows the pending label; any other value shows the requested
			// label.
			if (attendee.getResponseNeeded() == 0) {
				holder.txt_pendding.setText(pending);
			}else {
				holder.txt_pendding.setText(requested);
			}
		}else {
			holder.txt_pendding.setVisibility(View.GONE);
		}
		
		String imageName = attendee.getImageName();
		if (!TextUtils.isEmpty(imageName)) {
			// reuse the base URL buffer, replacing only the image name part
			imageUrl.delete(baseUrlLength, imageUrl.length());
			imageUrl.append(imageName);
			holder.person_image.setImageUrl(imageUrl.toString(),
					EventEdgeApplication.mImageLoader);
		} else {
			// A null URL clears any picture left from a recycled row.
			holder.person_image.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}
		
		
		// The icon is hidden on the current user's own entry and whenever the feature is off.
		if (showConnections && !attendee.getId().equals(EventEdgeApplication.PROFILE_ID)) {
			holder.ivConnected.setVisibility(View.VISIBLE);
			if (status.equalsIgnoreCase("C")) {
				holder.ivConnected
				.setBackgroundResource(R.drawable.connected_icon);
			} else {
				holder.ivConnected
				.setBackgroundResource(R.drawable.not_connected_icon);
			}
		}else {
			holder.ivConnected.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The header takes its text from the group value of the entry at this position.
		String headerText = attendeeList.get(position).getGroupBy();
		// "ZZZ9-$" marks the group of entries without a group value
		if("ZZZ9-$".equals(headerText)){
			headerText = unassigned;
		}
		holder.text.setText(headerText);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		if(attendeeList == null){
			return 0;
		}
		// Rows whose group values are equal get the same hash and so share one header; a null or
		// empty group value gives 0, so all such rows share a single header.
		String text = attendeeList.get(position).getGroupBy();
		if (!TextUtils.isEmpty(text)) {
			switch (sortBy) {
			case 2:
				return text.hashCode();

			case 3:
				return text.hashCode();
			default:
				return text.hashCode();
			}
		}
		return 0;
	}

	/**
	 * Cached in a header view's tag so that recycled headers skip the view lookup.
	 */
	static class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Cached in a row's tag; getView fills these fields on every call.
	 */
	static class ViewHolder {
		CustomTextView salutation;
		CustomTextView first_name;
		CustomTextView last_name;
		CustomTextView job_title;
		CustomTextView company_name;
		CustomTextView speaking;
		CustomTextView label;
		CustomTextView txt_pendding;
		RoundedImageView person_image;
		ImageView ivConnected;
	}
}
