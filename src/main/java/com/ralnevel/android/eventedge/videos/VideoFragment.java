/*
 * Lists the videos tied to one item of a module inside a host screen, one tappable row per video,
 * and opens playback for the row tapped. The host supplies "id" and "module" arguments. Once the
 * activity exists, the fragment reads them, finds its views, queries the videos and inflates a row
 * into the info layout for each result. If nothing comes back it hides that layout. Each row
 * carries its list index as a tag, which onClick maps back to the video id.
 */
package com.ralnevel.android.eventedge.videos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

public class VideoFragment  extends BaseFragment implements View.OnClickListener{
	
	private ArrayList<VideoPartVO> partList;
	private ArrayList<VideosVO> list;
	
	/**
	 * Both stay 0 when the arguments lack the matching key.
	 */
	private long id;
	private int moduleType;
	
	private LayoutInflater inflater;
	private LinearLayout infoLayout;
	private CustomTextView txtTitle;
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.connected_media_content, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState_) {
		// Arguments must be read before the query and views found before setVideos, which uses
		// txtTitle and infoLayout.
		super.onActivityCreated(savedInstanceState_);
		
		handleExtras();
		findAllViews();
		setValues();
	}
	
	private void handleExtras() {
		if (getArguments() != null) {
			if (getArguments().containsKey("id")) {
				id = getArguments().getLong("id");
		    }
			if (getArguments().containsKey("module")) {
				moduleType = getArguments().getInt("module");
		    }
		}
	}
	
	private void findAllViews() {
		view = getView();
		if(view != null){
			infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			txtTitle =  (CustomTextView) view.findViewById(R.id.txt_title);
		}
	}
	
	private void setValues() {
		view = getView();
		if(view != null){
			setVideos();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.mainLayout) {
			// The tag is the index set in setVideos, so list must still hold the same entries; the
			// feature id 6 matches the one used for the title.
			int position = (Integer) v.getTag();
			VideoListActivity.onPlayVideo(getActivity(),
                    Long.parseLong(list
                            .get(position).getId()),
                    6);
			
		}
	}
	
	private void setVideos(){
		list = VideosDAO.getVideoListForModule(id, moduleType);
		// A null or empty result hides the whole info layout, and the title stays in its
		// layout-defined state.
		if(list != null && list.size() > 0) {
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(6));
			for (int i = 0; i < list.size(); i++) {
				View convertView = inflater.inflate(R.layout.info_iconable_item,
                        null);
				((CustomTextView) convertView
                        .findViewById(R.id.txt_title))
                        .setText(list
                                .get(i).getTitle());
	
				ImageView icon = (ImageView) convertView
                        .findViewById(R.id.icon);
	
				LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
	
				// Both views get the index, but only mainLayout has the click listener and is
				// checked in onClick.
				mainLayout.setTag(i);
				icon.setTag(i);
				
				icon.setImageResource(R.drawable.video_icon);
				
				mainLayout.setOnClickListener(this);
				// Rows are appended in list order, so a row's tag equals its position in list.
				infoLayout.addView(convertView);
			}	
		}else{
			infoLayout.setVisibility(View.GONE);
		}
	}
}
