/*
 * Shows a cursor of members as list rows grouped under sticky section headers. Row fields come
 * from the cursor column indexes defined in SelectedMemberListFragment, and the header text comes
 * from the column whose index is held in groupBy. The cursor is shared, positioned state: each
 * accessor moves it to the requested row before reading. getHeaderId hashes the grouping value so
 * that neighbouring rows with equal values share one header. Two caller-supplied lists of member
 * ids decide each row's check icon and background, and changeCursor swaps in new data and redraws.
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

public class SelectedStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * Index of the cursor column that rows are grouped by, read by both header methods; it is
	 * changed through setGroupBy and is 0 until then.
	 */
	private int groupBy;
	private String unassigned;
	private Context context;
	private LayoutInflater inflater;
    private Cursor cursor;
	/**
	 * Reused builder that always begins with the base image URL; baseUrlLength marks where that
	 * prefix ends so each row can truncate back to it.
	 */
	private StringBuilder imageUrl;
	private int baseUrlLength=0;
	private boolean isFromUserGroup = false;
	/**
	 * Member ids compared against getItemId of each row; the lists are kept by reference, so later
	 * changes show on the next redraw.
	 */
	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers; 
    
    public SelectedStickyHeaderAdpter(Context context, Cursor cursor){
    	 inflater = LayoutInflater.from(context);
    }
    public SelectedStickyHeaderAdpter(Context context, Cursor cursor, int groupBy, String person_image_url){
    	this.context = context;
       	this.cursor=cursor;
       	imageUrl = new StringBuilder(person_image_url);
       	baseUrlLength=person_image_url.length();
       	inflater = LayoutInflater.from(context);
    	// App string 1363 is the header label shown in place of the no-group sort key.
    	unassigned = AppStringsDAO.getAppString(context, 1363);
    }
    
    
    public void setGroupBy(int groupBy){
        this.groupBy = groupBy;
    }
    
    @Override
	public int getCount() {
		// moveToFirst returns false on an empty cursor, so an empty result counts as zero rows as
		// well as a null cursor.
		if(cursor== null || !cursor.moveToFirst())
			return 0;
		else{
			return cursor.getCount();
		}
	}

	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		// The cursor itself is returned, so the caller must read it before anything else moves it
		// to another row.
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		if(cursor== null)
			return position;
		else 
			cursor.moveToPosition(position);
			// The row id comes from the INDEX_ID column and is also what the selection lists are
			// checked against.
			return cursor.getLong(SelectedMemberListFragment.INDEX_ID);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;
		// Every read below uses the current row, so the cursor has to be positioned before the
		// view is filled.
		cursor.moveToPosition(position);
		if(convertView == null){
			holder=new ViewHolder();
			v=inflater.inflate(R.layout.member_listitem_new, null);
			holder.salutation=(CustomTextView) v.findViewById(R.id.txt_salutation);
			holder.first_name=(CustomTextView) v.findViewById(R.id.txt_fname);
			holder.last_name=(CustomTextView) v.findViewById(R.id.txt_lname);
			holder.job_title=(CustomTextView) v.findViewById(R.id.txt_subTitle);
			holder.company_name=(CustomTextView) v.findViewById(R.id.txt_email);
			holder.label=(CustomTextView)v.findViewById(R.id.txt_label);
			holder.person_image=(RoundedImageView)v.findViewById(R.id.iv_userPic); 
			holder.person_image.setDefaultImageResId(R.drawable.default_people);
			holder.iv_fav=(ImageView)v.findViewById(R.id.iv_fav);
			holder.RelativeLayout1 = v.findViewById(R.id.RelativeLayout1);
			v.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
			v=convertView;
		}
		
		// Copying into the holder's reusable char buffers avoids making a String per row; a copied
		// length of zero hides the field.
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_SALUTATION, holder.salutationBuffer);
		if(holder.salutationBuffer.sizeCopied>0){
			holder.salutation.setVisibility(View.VISIBLE);
			holder.salutation.setText(holder.salutationBuffer.data, 0, holder.salutationBuffer.sizeCopied);
		}else{
			holder.salutation.setVisibility(View.GONE);
		}
		
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_FNAME, holder.firstNameBuffer);
		if(holder.firstNameBuffer.sizeCopied>0){
			holder.first_name.setVisibility(View.VISIBLE);
			holder.first_name.setText(holder.firstNameBuffer.data, 0, holder.firstNameBuffer.sizeCopied);
		}else{
			holder.first_name.setVisibility(View.GONE);
		}
		
		String nickName= "";
		
		// The nickname is appended in brackets, so last name "Doe" with nickname "JD" shows as
		// "Doe (JD)"; an empty nickname leaves the last name as it is.
		holder.ln = cursor.getString(SelectedMemberListFragment.INDEX_LNAME);
		nickName = cursor.getString(SelectedMemberListFragment.INDEX_NICK_NAME);
		if(nickName.length()>0)
			holder.ln = holder.ln + " (" + nickName + ")";
		
		if(holder.ln.length()>0){
			holder.last_name.setVisibility(View.VISIBLE);
			holder.last_name.setText(holder.ln);
		}else{
			holder.last_name.setVisibility(View.GONE);
		}
		
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_TYPE, holder.jobBuffer);
		if(holder.jobBuffer.sizeCopied>0){
			holder.job_title.setVisibility(View.VISIBLE);
			holder.job_title.setText(holder.jobBuffer.data, 0, holder.jobBuffer.sizeCopied);
		}else{
			holder.job_title.setVisibility(View.GONE);
		}
		
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_COMPANY, holder.companyBuffer);
		if(holder.companyBuffer.sizeCopied>0){
			holder.company_name.setVisibility(View.VISIBLE);
			holder.company_name.setText(holder.companyBuffer.data, 0, holder.companyBuffer.sizeCopied);
		}else{
			// INVISIBLE rather than GONE keeps the company line's space, so the row height stays
			// the same when the value is empty.
			holder.company_name.setVisibility(View.INVISIBLE);
		}
		
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_IAMGE, holder.profileBuffer);
		if(holder.profileBuffer.sizeCopied>0){
			// keep the base url prefix and replace only the image path
			imageUrl.delete(baseUrlLength, imageUrl.length());
			// With a 30-character base, a 12-character path makes a 42-character URL; the next row
			// deletes characters 30 to 42 before appending its own path.
			imageUrl.append(holder.profileBuffer.data, 0, holder.profileBuffer.sizeCopied);
			holder.person_image.setImageUrl(imageUrl.toString(), EventEdgeApplication.mImageLoader);
		}else	{
			// A row without an image path gets a null URL, so a recycled view does not keep the
			// previous row's address.
			holder.person_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
		}
		
		// Added members take precedence: check icon plus highlighted background. Other rows get
		// the plain background and a checked or unchecked icon depending on selectedMembers. The
		// long id is cast to int to match the Integer lists.
		if(addedMembers!=null && addedMembers.contains((int)getItemId(position))){
			holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
		holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector_selected);
		}else{
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector);
			if(selectedMembers!=null && selectedMembers.contains((int)getItemId(position))){
				holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			}else{
				holder.iv_fav.setImageResource(R.drawable.ic_circle_uncheck);
			}
		}
		// In user-group mode the icon is hidden and the plain background is forced, which
		// overrides both branches above.
		if(isFromUserGroup){
			holder.iv_fav.setVisibility(View.GONE);
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector);
		}
		return v;
	}

	class ViewHolder{
		CustomTextView salutation;
		CustomTextView first_name;
		CustomTextView last_name;
		CustomTextView job_title;
		CustomTextView company_name;
		CustomTextView label;
		CharArrayBuffer jobBuffer=new CharArrayBuffer(128);
		CharArrayBuffer firstNameBuffer=new CharArrayBuffer(128);
		String ln= new String();
		CharArrayBuffer companyBuffer=new CharArrayBuffer(128);
		CharArrayBuffer profileBuffer=new CharArrayBuffer(100);
		CharArrayBuffer salutationBuffer=new CharArrayBuffer(100);
		RoundedImageView person_image;
		ImageView iv_fav;
		View RelativeLayout1;
	}
	@Override
	public View getHeaderView(int position, View v, ViewGroup arg2) {
		HeaderViewHolder holder;
		
		cursor.moveToPosition(position);
		if(v== null){
			holder = new HeaderViewHolder();
			v = inflater.inflate(R.layout.header_speaker, null);
			
			holder.text =(TextView) v.findViewById(R.id.txtLabel);
			v.setTag(holder);
		}else{
			holder=(HeaderViewHolder)v.getTag();
		}
		
		// String.valueOf turns a null column into the text "null" rather than failing.
		String headerText= String.valueOf(cursor.getString(groupBy));
		
		// sort key used for members without a group
		if("ZZZ9-$".equals(headerText))
			headerText = unassigned;
		
		holder.text.setText(headerText);
		return v;
	}
	@Override
	public long getHeaderId(int position) {
       if(cursor== null){
        	return 0;
        }else {
			cursor.moveToPosition(position);
			String headerText= cursor.getString(groupBy);
			// For example, every row whose grouping column reads "Sales" returns
			// "Sales".hashCode(), so they share one header.
			if(!TextUtils.isEmpty(headerText)){
				// Each distinct value of the grouping column gets its own header id; empty or null
				// values all fall under id 0.
				return headerText.hashCode();
			}else	{
				return 0;
			}
        }
	}
	
	class HeaderViewHolder{
		public TextView text;
	}
	
	/**
	 * Replaces the data source; notifyDataSetChanged makes the list query counts and views again
	 * from the new cursor.
	 */
	public void changeCursor(Cursor cr){
		this.cursor = cr;
		this.notifyDataSetChanged();
	}
	
	public void setSortBy(int sortBy){

	}
	public void setSelectedMembers(ArrayList<Integer> selected) {
		this.selectedMembers = selected;
	}
	public void setAddedMembers(ArrayList<Integer> selected) {
		this.addedMembers = selected;
	}

	/**
	 * Turns off all selection display: the icon is hidden and the background stays plain.
	 */
	public void isFromUserGroup(boolean isFromUserGroup) {
		this.isFromUserGroup = isFromUserGroup;
		
	}
	
}
