/*
 * Binds a speaker cursor to list rows and to sticky section headers. getView moves the shared
 * cursor to the row, copies the text columns into char buffers kept on a reused ViewHolder, and
 * sets the badges, the picture and the favorite icon. It also stores the speaker ID and favorite
 * flag as view tags, which the two click listeners read back. getHeaderId and getHeaderView use
 * the same grouping: with sortBy 2 they group by the speaking-now flag, otherwise by the groupBy
 * column. Each method positions the one cursor itself before reading, so callers need not keep it
 * on any row.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.avast.android.dialogs.R;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.CustomTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class SpeakerStickyHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter{
	class ViewHolder {
		/**
		 * The buffers are refilled on each bind; sizeCopied holds the length of the last copy, and
		 * setViewValue reads it.
		 */
		CharArrayBuffer nameBuffer =  new CharArrayBuffer(128);
		CharArrayBuffer companyBuffer =  new CharArrayBuffer(128);
		CharArrayBuffer jobTitleBuffer =  new CharArrayBuffer(128);
		CharArrayBuffer imageBuffer =  new CharArrayBuffer(128);
		LinearLayout contentLayout;
		RelativeLayout rootLayout;
		CustomTextView name, company_name, label, job_title, speaking, featured;
		NetworkImageView person_image;
		ImageView ivFavorited;
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * When false, every header ID is 0 and getHeaderView returns an empty hidden view.
	 */
	private boolean showHeader = false;
	private int featureID;
	/**
	 * This is the cursor column index whose text labels headers and whose first character becomes
	 * the header ID.
	 */
	private int groupBy;
	/**
	 * The value 2 switches headers to the speaking-now grouping; other values use the groupBy
	 * column.
	 */
	private int sortBy;
	private LayoutInflater inflater;
	/**
	 * This prefix is prepended to each row's image column to form the picture URL.
	 */
	private String imageUrl;
	private SpeakerListFragment activity;
	private Cursor cursor;
	private Context context;
	private AlphabetIndexer alphaIndexer;
	private String speakingNow, featured;
	private StringBuilder builder;
	boolean hideHappeningNow;

	public SpeakerStickyHeaderAdapter(Context context, Cursor cursor){
		inflater = LayoutInflater.from(context);
	}

	SpeakerStickyHeaderAdapter(Context context, SpeakerListFragment activity, 
			Cursor cursor, String image_url, boolean showHeader, int featureID) {
		this.activity = activity;
		this.context = context;
		this.showHeader = showHeader;
		this.imageUrl = image_url;
		this.cursor = cursor;
		this.featureID = featureID;
		inflater = LayoutInflater.from(context);
		builder = new StringBuilder(imageUrl);
		// The indexer is built with whatever groupBy holds at this point, and its sections are '#'
		// followed by A to Z.
		alphaIndexer = new AlphabetIndexer(cursor, groupBy, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		// This setting is read once, so a change only applies to a new adapter.
		hideHappeningNow  = EventSettings.getBoolean("hide_happening_now", EventEdgeApplication.EVENT_ID, false);
		// Both labels are uppercased once and written into each newly inflated row.
		speakingNow = AppStringsDAO.getAppString(context, 1055).toUpperCase();
		featured = AppStringsDAO.getAppString(context, 1119).toUpperCase();
	}

	public int getPositionForSection(int sectionIndex) {
		return alphaIndexer.getPositionForSection(sectionIndex);
	}

	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return alphaIndexer.getSections();
	}

	/**
	 * A copied length of 0, from an empty or null column, hides the view with GONE so it leaves no
	 * gap.
	 */
	private void setViewValue(CharArrayBuffer buffer, CustomTextView view){
		if(buffer.sizeCopied > 0){
			view.setVisibility(View.VISIBLE);
			view.setText(buffer.data,0,buffer.sizeCopied);
		}
		else{
			view.setVisibility(View.GONE);
		}
	}

	public void setGroupBy(int idx){
		groupBy = idx;
	}
	
	@Override
	public int getCount() {
		// This returns 0 both for a null cursor and for an empty one, because moveToFirst fails
		// when there are no rows.
		if(cursor != null && cursor.moveToFirst())
			return cursor.getCount();
		
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// IDs are list positions, not speaker IDs.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cursor must be on this row before any read below.
		cursor.moveToPosition(position);
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView =  inflater.inflate(com.ralnevel.android.eventedge.jfed.R.layout.speakers_listitem2, null);
			
			holder.name = (CustomTextView)convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_name);
			holder.job_title = (CustomTextView)convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_subTitle);
			holder.company_name = (CustomTextView)convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txt_email);
			holder.speaking= (CustomTextView)convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.iv_speaking);
			holder.featured = (CustomTextView) convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.img_featured);
			holder.person_image = (NetworkImageView)convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.iv_userPic);
			holder.ivFavorited = (ImageView) convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.ivFavorite);
			holder.person_image.setDefaultImageResId(com.ralnevel.android.eventedge.jfed.R.drawable.default_people);
			holder.contentLayout = (LinearLayout)convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.contentlayout);
			holder.rootLayout = (RelativeLayout) convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.RelativeLayout1);
			
			// The badge texts never change, so they are set only when a row is inflated.
			holder.speaking.setText(speakingNow);
			holder.featured.setText(featured);
			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Copying into the holder's buffers avoids creating new Strings on every bind.
		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_NAME, holder.nameBuffer);
		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_JOB, holder.jobTitleBuffer);
		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_COMPANY, holder.companyBuffer);
		setViewValue(holder.nameBuffer,holder.name);
		setViewValue(holder.jobTitleBuffer,holder.job_title);
		setViewValue(holder.companyBuffer,holder.company_name);
		
		// The badge shows only when the flag is 1 and the hide setting is off.
		if(cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW) == 1 && !hideHappeningNow)
			holder.speaking.setVisibility(View.VISIBLE);
		else
			holder.speaking.setVisibility(View.GONE);
		
		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_IAMGE, holder.imageBuffer);
		// For example, prefix "p/" and column "a.png" give "p/a.png". An empty column passes null,
		// so a recycled row does not keep the previous speaker's picture.
		if(holder.imageBuffer.sizeCopied > 0) {
			builder = new StringBuilder(imageUrl).append(holder.imageBuffer.data, 0, holder.imageBuffer.sizeCopied);
			holder.person_image.setImageUrl(builder.toString(), EventEdgeApplication.mImageLoader);
		}
		else
			holder.person_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
		
		if (cursor.getInt(SpeakerListFragment.INDEX_FAVORITED) == 1)
			holder.ivFavorited.setImageResource(com.ralnevel.android.eventedge.jfed.R.drawable.ic_action_favorite_on);
		else
			holder.ivFavorited.setImageResource(com.ralnevel.android.eventedge.jfed.R.drawable.ic_action_favorite_off);
		
		// Any value other than "Y", compared without case, hides the featured badge.
		if (cursor.getString(SpeakerListFragment.INDEX_FEATURED).equalsIgnoreCase("Y"))
			holder.featured.setVisibility(View.VISIBLE);
		else
			holder.featured.setVisibility(View.GONE);

		// Tags are rewritten on every bind because rows are recycled, and the listeners read these
		// tags to find which speaker was tapped.
		holder.ivFavorited.setTag(R.id.homeAsUp, cursor.getString(SpeakerListFragment.INDEX_ID));
		// The current favorite flag is stored as a string; the favorite listener uses it to decide
		// which way to toggle.
		holder.ivFavorited.setTag(com.ralnevel.android.eventedge.jfed.R.id.key_tag_actionId, cursor.getString(SpeakerListFragment.INDEX_FAVORITED));
		holder.ivFavorited.setOnClickListener(onFavoriteClickListener);
		
		holder.rootLayout.setTag(R.id.homeAsUp, cursor.getString(SpeakerListFragment.INDEX_ID));
		holder.rootLayout.setOnClickListener(onLayoutClickLisener);
		
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A hidden placeholder view is returned instead of null when headers are off.
		if(!showHeader){
			View v = new View(context);
			v.setVisibility(View.GONE);
			return v;
		}
		cursor.moveToPosition(position);
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(com.ralnevel.android.eventedge.jfed.R.layout.header_speaker, parent, false);
			holder.text = (TextView) convertView.findViewById(com.ralnevel.android.eventedge.jfed.R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Sorting by speaking-now gives two headers, 1055 for speakers on now and 1205 for the
		// rest, which matches the IDs from getHeaderId.
		if(sortBy == 2){
			if(cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW) == 1){
				holder.text.setText(AppStringsDAO.getAppString(context, 1055));
			}
			else{
				holder.text.setText(AppStringsDAO.getAppString(context, 1205));
			}
		}
		else
			holder.text.setText(cursor.getString(groupBy));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Returning 0 for every row puts all rows under one header.
		if(!showHeader)
			return 0;
		cursor.moveToPosition(position);
		if(sortBy == 2){
		    return cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW);
		}
		// The first character's code is the ID, so "Smith" gives 'S' = 83. Empty values all share
		// ID 0.
		String gb =  cursor.getString(groupBy);
		if(TextUtils.isEmpty(gb))
			return 0;
		else
			return gb.charAt(0);
	}
	
	/**
	 * The new cursor must have the column layout that the SpeakerListFragment INDEX constants
	 * expect.
	 */
	public void changeCursor(Cursor cursor){
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	public void setSortBy(int sortBy){
		// This takes effect the next time headers are bound.
		this.sortBy = sortBy;
	}
	
	private View.OnClickListener onLayoutClickLisener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A tapped row with a non-negative speaker ID opens the detail screen with request
			// code 10.
			String speakerId  = (String) v.getTag(R.id.homeAsUp);
			if(Long.parseLong(speakerId)>=0){
				activity.startActivityForResult(
						SpeakerDetailActivity.getIntent(context, Long.parseLong(speakerId)), 
						10);
			}
		}
	};


	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If the ID or flag tag does not parse, the error is logged and nothing is updated.
			try{
			String speakerId = (String) v.getTag(R.id.homeAsUp);
			String action = (String) v.getTag(com.ralnevel.android.eventedge.jfed.R.id.key_tag_actionId);
			
			if(Long.parseLong(speakerId) >= 0){
				// Flag "0" marks the speaker as a favorite, posts 1 and writes true locally. Flag
				// "1" posts 0 and writes false.
				CommonsDAO.updateFavorites(speakerId, String.valueOf(featureID), "0".equals(action));
				AccountsAPI.postFavorite(context, String.valueOf(featureID), speakerId, 
						Integer.parseInt(action)==0?1:0, "favorite");
				// The fragment refreshes so the icons and tags show the new favorite state.
				activity.updateFragment();
			}
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	};
}
