/*
 * Feeds a sticky-header list of surveys from a database cursor: each row shows a title, a subtitle
 * line and a completion badge, and each header shows the row's group_by text. changeCursor swaps
 * in a cursor and resolves the column indices that getView, getHeaderView and getHeaderId read
 * after moving the shared cursor to the requested position. sortBy decides whether rows are split
 * under headers by category id or kept under one header, and showHeader hides or shows the views
 * of every header. Localized strings and date formats are loaded once in the constructor and
 * reused for every row.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class AllSurveyStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter{
	/**
	 * Column indices into the current cursor, resolved by name only in changeCursor; until that
	 * runs they hold zero, and getColumnIndex gives -1 for a name the cursor lacks.
	 */
	private int columnLabel1;
	private int columnLabel2;
	private int columnGroupBy;
	private int columnCategoryId;
	private int columnCompleted;
	private int columnCompletedOn;
	private int columnEndTime;
	private int columnHasConnection;
	
	final String LABEL2 = "subtitle";
	final String LABEL1 = "survey_title";
	final String STAR_OR_COMPLETE = "is_attended";
	final String GROUP_BY = "group_by";

	private LayoutInflater inflater;
	private Cursor cursor;

	private Context context;

	private boolean showHeader;

	private int sortBy;
	private String comepleted;
	private String completedOnArg1;
	private String endsOnArg1;
	
	/**
	 * Two parsers read completion times and end times from their stored forms, and dislayFormatter
	 * renders both as the same short display date.
	 */
	private final SimpleDateFormat serverDateParser;
	private final SimpleDateFormat dislayFormatter;
	private final SimpleDateFormat eventDateParser;

	AllSurveyStickyHeaderAdpter(Context context,Cursor cursor, int sortBy) {
		this.cursor = cursor;
		this.sortBy = sortBy;
		this.context = context;		
		inflater = LayoutInflater.from(context);
		
		serverDateParser = DateUtil2.getDbDateParserForServerTime();
		dislayFormatter = DateUtil2.getDisplayShortDateFormat();
		eventDateParser = DateUtil2.getDbDateParserForEventTime();
		
		// The badge text is upper-cased once here; the other two strings are templates whose %1$@#
		// token getView replaces with a formatted date.
		comepleted = AppStringsDAO.getAppString(context, 1019).toUpperCase();
		completedOnArg1 = AppStringsDAO.getAppString(context, 1379);
		endsOnArg1 = AppStringsDAO.getAppString(context, 1410);
	}

	void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public void setSortBy(int sortBy){
		this.sortBy = sortBy;
	}

	@Override
	public int getCount() {
		// A null cursor or one with no rows reports zero, because moveToFirst fails when the
		// cursor is empty.
		if(cursor != null && cursor.moveToFirst())
			return cursor.getCount();
		
		return 0;
	}

	/**
	 * Re-resolves every column index by name from the new cursor, then redraws so every row is
	 * read through the new indices.
	 */
	public void changeCursor(Cursor cursor){
		this.cursor = cursor;
		if(this.cursor != null) {
			columnLabel1 = this.cursor.getColumnIndex(LABEL1);
			columnLabel2 = this.cursor.getColumnIndex(LABEL2);
			columnCompleted = this.cursor.getColumnIndex(STAR_OR_COMPLETE);
			columnGroupBy = this.cursor.getColumnIndex(GROUP_BY);
			columnCategoryId = this.cursor.getColumnIndex("other_category_id");
			columnCompletedOn = this.cursor.getColumnIndex("complete_on");
			columnHasConnection = this.cursor.getColumnIndex("has_connection");
			columnEndTime = this.cursor.getColumnIndex("end_time");
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not row data; fields are read through getCursor instead.
		return position;
	}

	public Cursor getCursor(){
		return cursor;
	}
	
	@Override
	public long getItemId(int position) {
		// The first column serves as the row id when the position exists; otherwise the position
		// is returned.
		if(cursor != null && cursor.moveToPosition(position))
			return cursor.getLong(0);
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cursor is shared with the header methods, so each bind moves it to its own row
		// before reading.
		cursor.moveToPosition(position);
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.survey_listitem, null);
			viewHolder.title = (CustomTextView) convertView.findViewById(R.id.txt_title);
			viewHolder.label2 = (CustomTextView) convertView.findViewById(R.id.txt_label2);
			viewHolder.statOrCompleted = (CustomTextView) convertView.findViewById(R.id.iv_survey);
			// Badge text and colour are set only when a view is inflated; on reuse only the
			// badge's visibility changes.
			viewHolder.statOrCompleted.setText(comepleted);
			viewHolder.statOrCompleted.setBackgroundColor(ContextCompat.getColor(context, R.color.color_my_schedule));
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String text;
		text = cursor.getString(columnLabel1);
		if(!TextUtils.isEmpty(text)){
			viewHolder.title.setVisibility(View.VISIBLE);
			viewHolder.title.setText(text);
		}
		else
			viewHolder.title.setVisibility(View.GONE);
		
		// The subtitle set here may be overwritten below by a completion or end-date line.
		text = cursor.getString(columnLabel2);
		if(!TextUtils.isEmpty(text)){
			viewHolder.label2.setVisibility(View.VISIBLE);
			viewHolder.label2.setText(text);
		}
		else
			viewHolder.label2.setVisibility(View.GONE);
		
		int attended = cursor.getInt(columnCompleted);
		try {
			// A row counts as completed only when is_attended is 1 and has_connection is 0;
			// is_attended 1 with has_connection 1 takes the else branch and shows the end date
			// instead of the badge.
			if(attended == 1 && cursor.getInt(columnHasConnection) == 0){
				viewHolder.statOrCompleted.setVisibility(View.VISIBLE);
				text = cursor.getString(columnCompletedOn);

				if(!TextUtils.isEmpty(text)){
					// If parsing throws, the subtitle set above stays in place and the badge stays
					// visible.
					viewHolder.label2.setText(completedOnArg1.replace("%1$@#",dislayFormatter.format(serverDateParser.parse(text))));
					viewHolder.label2.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.label2.setText("");
					viewHolder.label2.setVisibility(View.GONE);
				}
			}
			else{
				viewHolder.statOrCompleted.setVisibility(View.GONE);
				text = cursor.getString(columnEndTime);
				// A value equal to Constants.EMPTY_DATE_STR is treated like a blank end time and
				// hides the label.
				if(!TextUtils.isEmpty(text) && !text.equals(Constants.EMPTY_DATE_STR)){
					viewHolder.label2.setText(endsOnArg1.replace("%1$@#",dislayFormatter.format(eventDateParser.parse(text))));
					viewHolder.label2.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.label2.setText("");
					viewHolder.label2.setVisibility(View.GONE);
				}
			}
		} catch (ParseException e) {
			// A parse failure is only logged, and the row is still returned with whatever was set
			// before the throw.
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// The header reads the group of the row at this position, so the shared cursor is moved
		// here too.
		cursor.moveToPosition(position);
		HeaderViewHolder holder;
		if(convertView == null){
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			holder.relativeLayout1 = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
			holder.headerShadowTop = convertView.findViewById(R.id.headerShadowTop);
			holder.headerShadowDown = convertView.findViewById(R.id.headerShadowDown);
			convertView.setTag(holder);
		}
		else
			holder = (HeaderViewHolder) convertView.getTag();
		
		String gb = cursor.getString(columnGroupBy);
		// A blank group_by gets the fixed label only when sortBy is 2; with any other value the
		// text is left unchanged.
		if(TextUtils.isEmpty(gb)){
			if(this.sortBy == 2)
				holder.text.setText("Uncategorized");
		}else{
			holder.text.setText(gb);
		}
		
		// All four header views are shown or hidden together.
		if(!showHeader) {
			holder.relativeLayout1.setVisibility(View.GONE);
			holder.text.setVisibility(View.GONE);
			holder.headerShadowTop.setVisibility(View.GONE);
			holder.headerShadowDown.setVisibility(View.GONE);
		}
		else {
			holder.relativeLayout1.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.VISIBLE);
			holder.headerShadowTop.setVisibility(View.VISIBLE);
			holder.headerShadowDown.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		cursor.moveToPosition(position);
		// With sortBy 2, rows sharing an other_category_id share a header; any other sortBy
		// returns Integer.MAX_VALUE for every row, so the whole list sits under one header.
		if(sortBy == 2)
			return cursor.getInt(columnCategoryId);
		return Integer.MAX_VALUE;
	}

	/**
	 * Row views are cached in the row's tag, so a recycled row skips findViewById.
	 */
	class ViewHolder {
		CustomTextView label2, title, statOrCompleted;
	}
	
	class HeaderViewHolder {
		TextView text;
		RelativeLayout relativeLayout1;
		View headerShadowTop, headerShadowDown;
	}
}
