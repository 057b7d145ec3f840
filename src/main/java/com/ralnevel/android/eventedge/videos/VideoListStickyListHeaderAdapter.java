/*
 * Feeds the sticky list from a Cursor. Each row shows a screen image, a title and a formatted
 * "added" date, read through the column indexes that VideoListFragment stores statically. Headers
 * show either a category name or only a divider, depending on sortBy. The fragment sets sortBy and
 * groupBy and then calls changeCursor, which triggers the redraw. Every cursor-reading method
 * first moves the shared cursor to its own position, so calls for rows, headers and ids do not
 * depend on each other's order.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class VideoListStickyListHeaderAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	/**
	 * Cached in each row view's tag so that recycled views skip the findViewById lookups.
	 */
	class ViewHolder {
		RoundedImageView video_screen;
		CustomTextView video_title;

		CustomTextView created;
	}

	class HeaderViewHolder {
		TextView textHeader;
		View divider;

	}

	private Cursor cursor;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * dbDateFormatter parses the stored "created" text, and dislayFormatter turns the parsed date
	 * into the shown form.
	 */
	private final SimpleDateFormat dbDateFormatter;
	private final SimpleDateFormat dislayFormatter;
	private int sortBy;
	/**
	 * A column index into the cursor, -1 when the query had no group_by column.
	 */
	private int groupBy;
	private String imageUrl;
	/**
	 * Template whose "%1$@#" placeholder is replaced by each row's formatted date.
	 */
	private String addedOnArg1;

	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	VideoListStickyListHeaderAdapter(Context context, Cursor cursor,
			String imageUrl) {
		this.imageUrl = imageUrl;
		this.cursor = cursor;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.dbDateFormatter = DateUtil2.getDbDateParserForServerTime();
		this.dislayFormatter = DateUtil2.getDisplayDateFormat();
		this.addedOnArg1 = AppStringsDAO.getAppString(context,
                1378);
	}

	@Override
	public int getCount() {
		// 0 for a null cursor and also for an empty one, since moveToFirst fails when there are no
		// rows.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				return cursor.getCount();
			}
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself; row data is read straight from the cursor instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Returns the _id column, or 0 with no cursor or an out-of-range position; this id reaches
		// the fragment's click listeners.
		if (cursor != null) {
			if (cursor.moveToPosition(position)) {
				return cursor.getLong(cursor.getColumnIndex("_id"));
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder =  new ViewHolder();
		cursor.moveToPosition(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_listitem, null);
			holder.video_screen = (RoundedImageView) convertView
					.findViewById(R.id.iv_screen);
			holder.video_title = (CustomTextView) convertView
					.findViewById(R.id.txt_title);
			holder.created = (CustomTextView) convertView
					.findViewById(R.id.txt_date);
			holder.video_screen
					.setDefaultImageResId(R.drawable.video_default);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The full URL is the base imageUrl joined with the stored value; an empty value passes a
		// null URL instead.
		String image_url = cursor.getString(VideoListFragment.COLUMN_IMAGE);
		if (!TextUtils.isEmpty(image_url)) {
			holder.video_screen.setImageUrl(this.imageUrl + image_url,
					EventEdgeApplication.mImageLoader);
			holder.video_screen
					.setDefaultImageResId(R.drawable.video_default);
		} else {
			holder.video_screen.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}
		String video_title = cursor.getString(VideoListFragment.COLUMN_TITLE);
		if (!TextUtils.isEmpty(video_title)) {
			holder.video_title.setVisibility(View.VISIBLE);
			holder.video_title.setText(video_title);
		} else {
			holder.video_title.setVisibility(View.GONE);
		}
		String created = cursor.getString(VideoListFragment.COLUMN_CREATED);
		// If parsing fails, the raw stored text stays in created and is still shown inside the
		// template.
		if (created != null) {
			try {
				created = this.dislayFormatter.format(this.dbDateFormatter.parse(created));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.created.setVisibility(View.VISIBLE);
			holder.created.setText(addedOnArg1.replace("%1$@#",created));
		} else {
			holder.created.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder = new HeaderViewHolder();
		cursor.moveToPosition(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.header_materials, null);
			holder.textHeader = (TextView) convertView
					.findViewById(R.id.textHeader);
			holder.divider = convertView.findViewById(R.id.divider);
			// Colours and alpha are set only when the header is inflated; reused headers keep
			// them.
			holder.textHeader.setBackgroundColor(ThemeUtil.getInstance()
					.getControllerColor());
			holder.textHeader.setTextColor(Color.WHITE);
			holder.textHeader.getBackground().setAlpha(200);
			convertView.setTag(holder);
		}else{
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Only category mode shows header text; the other sort modes show only the divider.
		if(sortBy == VideoListFragment.BY_CATEGORY){
			holder.divider.setVisibility(View.GONE);
			holder.textHeader.setVisibility(View.VISIBLE);
			String catName = cursor.getString(groupBy);
			if(!TextUtils.isEmpty(catName)){
				// "~~~~~~~~~" marks videos without a category
				if(catName.equals("~~~~~~~~~")){
                    holder.textHeader.setText("Uncategorized");
				}else{
					holder.textHeader.setText(cursor.getString(groupBy));
				}
			}else{
				holder.textHeader.setText("");
			}
		} else {
			holder.divider.setVisibility(View.VISIBLE);
			holder.textHeader.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		cursor.moveToPosition(position);
		if (this.sortBy == VideoListFragment.BY_CATEGORY) {
			// Rows with equal ids share one header. Category mode hashes the whole group value, so
			// every row of one category groups together. Other modes use the first character's
			// code, so "Apple" and "Avocado" both give 65 and share a header.
			return cursor.getString(groupBy).hashCode();
		} else {
			return (int) cursor.getString(groupBy).charAt(0);
		}
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void changeCursor(Cursor cursor2) {
		this.cursor = cursor2;
		// Makes the list ask again for the count, views and header ids from the new cursor.
		notifyDataSetChanged();
	}

}
