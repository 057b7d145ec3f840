/*
 * Binds rows of a member cursor to list item views for a sticky-header list, grouping rows under
 * headers by the value of one cursor column. Every method that reads data first moves the shared
 * cursor to the requested position, so the cursor's position is state shared by getView,
 * getItemId, getHeaderView and getHeaderId. Row views keep a ViewHolder with reused char buffers.
 * One StringBuilder holds the image base URL, and each row's image path is appended after it.
 * Check marks and backgrounds come from two member id lists supplied by callers.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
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
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MemberStickyHeaderAdpter extends BaseAdapter  implements
StickyListHeadersAdapter {
	private LayoutInflater inflater;
	private Context context;
	private Cursor cursor;
	private StringBuilder imageUrl;
	private int baseUrlLength = 0;
	private String unassigned;
	private int groupBy;
	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;
	private boolean isFromUserGroup =false;


	/**
	 * Only the inflater is set here; the cursor, image base URL and unassigned label stay unset
	 * until other calls provide them, and changeCursor is the only way to supply a cursor later.
	 */
	public MemberStickyHeaderAdpter(Context context, Cursor cursor){
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * sortColumn is not stored. baseUrlLength marks where the base URL ends, so getView can cut
	 * the builder back to it before appending each row's path.
	 */
	public MemberStickyHeaderAdpter(Context context, Cursor cursor,
			int sortColumn, String imageBaseUrl) {
		this.context = context;
		this.cursor = cursor;
		this.imageUrl = new StringBuilder(imageBaseUrl);
		this.baseUrlLength = imageBaseUrl.length();
		this.inflater =  LayoutInflater.from(context);
		this.unassigned = AppStringsDAO.getAppString(context, 1363);
	}
	
	/**
	 * groupBy is a cursor column index read by getHeaderView and getHeaderId; it defaults to
	 * column 0 until set.
	 */
	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	@Override
	public int getCount() {
		// moveToFirst returns false on an empty cursor, so an empty cursor and a null cursor both
		// count as 0 rows.
		if (cursor != null && cursor.moveToFirst())
			return cursor.getCount();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the cursor itself, positioned at the row; any later move by another method
		// changes what the caller sees.
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		if (cursor==null) {
			return position;
		}
		cursor.moveToPosition(position);
		// The member id column; getView casts it to int to look it up in the added and selected
		// lists.
		return cursor.getLong(MemberListFragment.INDEX_ID);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Must come before any column read below, since a recycled row would otherwise show
		// another row's data.
		cursor.moveToPosition(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.member_listitem_new, null);
			holder.salutation = (CustomTextView) convertView
					.findViewById(R.id.txt_salutation);
			holder.first_name = (CustomTextView) convertView
					.findViewById(R.id.txt_fname); // First Name
			holder.last_name = (CustomTextView) convertView
					.findViewById(R.id.txt_lname); // Last Name
			holder.job_title = (CustomTextView) convertView
					.findViewById(R.id.txt_subTitle); // Job Title
			holder.company_name = (CustomTextView) convertView
					.findViewById(R.id.txt_email); // Company Name
			holder.label = (CustomTextView) convertView
					.findViewById(R.id.txt_label); // Label(status)
			holder.person_image = (RoundedImageView) convertView
					.findViewById(R.id.iv_userPic);
			holder.person_image.setDefaultImageResId(R.drawable.default_people);

			holder.iv_fav = (ImageView) convertView.findViewById(R.id.iv_fav);
			holder.RelativeLayout1 = convertView
					.findViewById(R.id.RelativeLayout1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// sizeCopied is 0 for a null or empty column, which hides the field with GONE.
		cursor.copyStringToBuffer(MemberListFragment.INDEX_SALUTATION,
				holder.salutationBuffer);
		if (holder.salutationBuffer.sizeCopied > 0) {
			holder.salutation.setVisibility(View.VISIBLE);
			holder.salutation.setText(holder.salutationBuffer.data, 0,
					holder.salutationBuffer.sizeCopied);
		} else {
			holder.salutation.setVisibility(View.GONE);
		}

		cursor.copyStringToBuffer(MemberListFragment.INDEX_FNAME,
				holder.firstNameBuffer);
		if (holder.firstNameBuffer.sizeCopied > 0) {
			holder.first_name.setVisibility(View.VISIBLE);
			holder.first_name.setText(holder.firstNameBuffer.data, 0,
					holder.firstNameBuffer.sizeCopied);
		} else {
			holder.first_name.setVisibility(View.GONE);
		}

		// The nickname is appended in parentheses, e.g. last name "Smith" and nickname "Bob" give
		// "Smith (Bob)".
		holder.ln = cursor.getString(MemberListFragment.INDEX_LNAME);
		if (!TextUtils.isEmpty(cursor.getString(MemberListFragment.INDEX_NICK_NAME)))
			holder.ln += " ("
					+ cursor.getString(MemberListFragment.INDEX_NICK_NAME)
					+ ")";

		if (holder.ln.length() > 0) {
			holder.last_name.setVisibility(View.VISIBLE);
			holder.last_name.setText(holder.ln);
		} else {
			holder.last_name.setVisibility(View.GONE);
		}

		cursor.copyStringToBuffer(MemberListFragment.INDEX_TYPE,
				holder.jobBuffer);
		if (holder.jobBuffer.sizeCopied > 0) {
			holder.job_title.setVisibility(View.VISIBLE);
			holder.job_title.setText(holder.jobBuffer.data, 0,
					holder.jobBuffer.sizeCopied);
		} else {
			holder.job_title.setVisibility(View.GONE);
		}

		cursor.copyStringToBuffer(MemberListFragment.INDEX_COMPANY,
				holder.companyBuffer);
		if (holder.companyBuffer.sizeCopied > 0) {
			holder.company_name.setVisibility(View.VISIBLE);
			holder.company_name.setText(holder.companyBuffer.data, 0,
					holder.companyBuffer.sizeCopied);
		} else {
			// INVISIBLE rather than GONE, so the company line keeps its space in the layout when
			// empty, unlike the other fields.
			holder.company_name.setVisibility(View.INVISIBLE);
		}
			cursor.copyStringToBuffer(MemberListFragment.INDEX_IAMGE,holder.profileBuffer);
			if(holder.profileBuffer.sizeCopied > 0 ) {
				// Truncating to baseUrlLength keeps the base and drops the previous row's path;
				// with a 20-char base and path "p/7.jpg", the result is 27 chars, and the next row
				// deletes from index 20 again.
				imageUrl.delete(baseUrlLength, imageUrl.length());
				imageUrl.append(holder.profileBuffer.data, 0, holder.profileBuffer.sizeCopied);
				holder.person_image.setImageUrl(imageUrl.toString(), EventEdgeApplication.mImageLoader);
			} else {
				// A null URL clears any image left from a recycled view, so the default image set
				// at inflation shows.
				holder.person_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}
		
		// Added members take precedence: they get a check and the selected background. Other rows
		// get the plain background, with a check only if they are in selectedMembers.
		if (addedMembers != null
				&& addedMembers.contains((int) getItemId(position))) {
			holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			holder.RelativeLayout1
					.setBackgroundResource(R.drawable.custom_list_selector_selected);
		} else {
			holder.RelativeLayout1
					.setBackgroundResource(R.drawable.custom_list_selector);
			if (selectedMembers != null
					&& selectedMembers.contains((int) getItemId(position))) {
				holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			} else {
				holder.iv_fav.setImageResource(R.drawable.ic_circle_uncheck);
			}
		}
		// User-group mode hides the check icon and resets the background, overriding whatever the
		// checks above set.
		if(isFromUserGroup) {
			holder.iv_fav.setVisibility(View.GONE);
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector);
		}
		return convertView;
	}

	/**
	 * Stored as the row view's tag so rebinding skips findViewById; its buffers are reused on
	 * every rebind of the same view.
	 */
	class ViewHolder {
		CustomTextView salutation, first_name, last_name, job_title,
				company_name, label;
		ImageView iv_fav;
		RoundedImageView person_image;
		View RelativeLayout1;
		CharArrayBuffer jobBuffer = new CharArrayBuffer(128);
		CharArrayBuffer firstNameBuffer = new CharArrayBuffer(128);
		String ln = new String();
		CharArrayBuffer companyBuffer = new CharArrayBuffer(128);
		CharArrayBuffer profileBuffer = new CharArrayBuffer(100);
		CharArrayBuffer salutationBuffer = new CharArrayBuffer(100);

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		cursor.moveToPosition(position);
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// header text is the group-by column value
		final String month = String.valueOf(cursor.getString(groupBy));
		String headerText = month;
		// This sentinel group value is shown as the unassigned label read in the constructor; a
		// null column becomes the text "null" through String.valueOf.
		if ("ZZZ9-$".equals(month)) {
			headerText = unassigned;
			
		}
		holder.text.setText(headerText);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// With no cursor every row gets header id 0, so all rows fall under one header.
		if (cursor==null) {
			return 0;
		}
		cursor.moveToPosition(position);
		
		String header = cursor.getString(groupBy);
		if (!TextUtils.isEmpty(header)) {
			// The header id is the hash of the whole group value, so each distinct group value
			// gets its own header. An empty or null value gives 0.
			return header.hashCode();
		}
			
		return 0;
	}

	class HeaderViewHolder {
		TextView text;
	}


	/**
	 * notifyDataSetChanged makes the list call getCount and rebind its visible rows against the
	 * new cursor.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}
	
	public void setSortBy(int sortMode)
	{
		
	}

	/**
	 * The list is kept by reference, so later changes to it show only when rows are rebound.
	 */
	public void setSelectedMembers(ArrayList<Integer> selectedMembers) {
		this.selectedMembers= selectedMembers;
		
	}

	public void setAddedMembers(ArrayList<Integer> addedMembers) {
		this.addedMembers = addedMembers;
		
	}
	
	/**
	 * Read in getView on every bind, so a change takes effect on the next rebind.
	 */
	public void isFromUserGroup(boolean inFromUserGroup) {
		this.isFromUserGroup  = inFromUserGroup;
	}
}
