/*
 * Renders a cursor of survey rows in a sticky-header list, grouping rows by the moduleId column
 * and titling each group with the header column. Column indexes are only resolved in changeCursor,
 * so data must arrive through it before rows are drawn; the constructor just stores the cursor.
 * getView, getHeaderView and getHeaderId each move the one shared cursor to the requested position
 * before reading it. The second line of a row depends on main_feature_id: a formatted schedule
 * time, two subtitles joined, or one subtitle picked by the exhibitor-map flag.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.ui.CustomTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adpater to show Surveys report.
 * <p>
 * Displays rows.
 * </p>
 * 
 * 
 */
class SubSurveyStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * Column indexes into the current cursor; they stay 0 until changeCursor sets them.
	 */
	private int colTitle;
	private int colSubTitle;
	private int colSubTitle2;
	private int colMainFeatureId;
	private int colHeader;
	private int colModuleId;
	private int colIsAttended;
	
	private Cursor cursor;
	private Context context;
	private LayoutInflater inflater;
	private boolean showHeader;
	/**
	 * Fixed at construction; for feature 8 it selects sub_title_2 instead of sub_title.
	 */
	private final boolean interactive;
	private String completed;
	/**
	 * Format string passed to ScheduleDAO.getDisplayTime for feature 1 rows.
	 */
	private String arg1Arg2OnArg3;
	
	/**
	 * Instantiates a new sub surveys sticky header adpter.
	 * 
	 * @param context
	 *            the context
	 * @param cursor
	 *            the cursor
	 */
	SubSurveyStickyHeaderAdpter(Context context, Cursor cursor) {
		this.cursor = cursor;
		this.context = context;
		inflater = LayoutInflater.from(context);
		interactive = ExhibitorDAO.isExhibitorWithMap();
		completed = AppStringsDAO.getAppString(context, 1019).toUpperCase();
		arg1Arg2OnArg3 = AppStringsDAO.getAppString(context, 1447);
	}
	
	/**
	 * Sets the show header.
	 * 
	 * @param showHeader
	 *            the new show header
	 */
	void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// moveToFirst returns false on an empty cursor, so an empty or null cursor yields a count
		// of 0; it also moves the cursor as a side effect.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		}
		return 0;
	}

	/**
	 * Change cursor.
	 * 
	 * @param data
	 *            the data
	 */
	public void changeCursor(Cursor data) {
		this.cursor = data;
		if (cursor != null) {
			colTitle = cursor.getColumnIndex("title");
			colSubTitle = cursor.getColumnIndex("sub_title");
			colSubTitle2 = cursor.getColumnIndex("sub_title_2");
			colMainFeatureId = cursor.getColumnIndex("main_feature_id");
			colModuleId = cursor.getColumnIndex("moduleId");
			colHeader = cursor.getColumnIndex("header");
			colIsAttended = cursor.getColumnIndex("is_attended");
			// Only a non-null cursor triggers a refresh; for a null cursor only the reference is
			// replaced.
			notifyDataSetChanged();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not row data.
		return position;
	}
	

	/**
	 * Gets the cursor.
	 * 
	 * @return the cursor
	 */
	public Cursor getCursor() {
		return cursor;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		if (cursor != null) {
			if (cursor.moveToPosition(position)) {
				// Column 0 is taken as the row id; when the cursor is null or the move fails, the
				// position is returned instead.
				return cursor.getLong(0);
			}
		}
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.survey_listitem, null);
			holder.title = (CustomTextView) convertView.findViewById(R.id.txt_title);
			holder.label2 = (CustomTextView) convertView.findViewById(R.id.txt_label2);
			holder.statOrCompleted = (CustomTextView) convertView.findViewById(R.id.iv_survey);
			// The label text and colour are the same for every row, so they are set once when the
			// row is inflated.
			holder.statOrCompleted.setText(completed);
			holder.statOrCompleted.setBackgroundColor(ContextCompat.getColor(context, R.color.color_my_schedule));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String t = cursor.getString(colTitle);
		if(!TextUtils.isEmpty(t)){
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(t);
		}else{
			// INVISIBLE rather than GONE keeps the title's space, so rows stay aligned.
			holder.title.setVisibility(View.INVISIBLE);
		}
		
		int featureId = cursor.getInt(colMainFeatureId);
		String s2 = cursor.getString(colSubTitle);
		String s3 = cursor.getString(colSubTitle2);
		switch(featureId){
		case 1 : 
			holder.label2.setText(ScheduleDAO.getDisplayTime(context, s2, s3, arg1Arg2OnArg3));
			break;
		case 4 :
			holder.label2.setText(s2);
			// The comma is added only when both parts are non-empty, e.g. "Hall A" and "Booth 5"
			// give "Hall A, Booth 5".
			if(!TextUtils.isEmpty(s2) && !TextUtils.isEmpty(s3))
				holder.label2.append(", ");
			holder.label2.append(s3);
			break;
		case 8 :
			if(interactive){
				if(!TextUtils.isEmpty(s3)){
					// replace removes every hyphen in the string, not only the trailing one, e.g.
					// "A-12 -" becomes "A12 ".
					if(s3.trim().endsWith("-")){
						s3 = s3.replace("-", "");
					}
					holder.label2.setText(s3);
				}else{
					holder.label2.setText(null);
				}
			}else{
				if(!TextUtils.isEmpty(s2)){
					if(s2.trim().endsWith("-")){
						s2 = s2.replace("-", "");
					}
					holder.label2.setText(s2);
				}else{
					holder.label2.setText(null);
				}
			}
			break;
		}

		// A row with no second line collapses that line instead of leaving a blank gap.
		if(TextUtils.isEmpty(holder.label2.getText())){
			holder.label2.setVisibility(View.GONE);
		}else{
			holder.label2.setVisibility(View.VISIBLE);
		}
		
		// Only an is_attended value of 1 shows the completed badge.
		boolean isAttended = cursor.getInt(colIsAttended) == 1 ? true : false; 
		holder.statOrCompleted.setVisibility(isAttended ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		CustomTextView title;
		CustomTextView label2;
		CustomTextView statOrCompleted;
	}

	 @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_speaker, null);
            holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        holder.text.setText(cursor.getString(colHeader));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
    	cursor.moveToPosition(position);
        // Consecutive rows with the same moduleId share one sticky header.
        return cursor.getInt(colModuleId);
    }

 
    class HeaderViewHolder {
    	TextView text;
    }
	
}
