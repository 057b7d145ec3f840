/*
 * Shows the video module screen, with a paged strip of featured videos above a search and sort box
 * and a VideoListFragment holding the full list. onCreate reads the feature id and optional video
 * id from the intent, inflates the layout, builds the featured pager and adds the list fragment.
 * It then hooks search and sort callbacks so each change reloads the fragment with the current
 * query, sort position and feature id. Search focus or a typed query hides the featured strip;
 * clearing, losing focus or pressing back restores it. Missing thumbnails are recorded by pager
 * position and filled in when the download callback posts to the handler. The static onPlayVideo,
 * also called from VideoFragment, decides how to play a video.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Display video list.
 */
public class VideoListActivity extends BaseActivity implements RemoteBitmapCallback, CustomSearchView.SearchViewListener {
	private CustomSearchView searchView;
	/**
	 * Defaults to 6 when the intent carries no extra_feature_id; the same value goes to analytics,
	 * the fragment and playback.
	 */
	public int featureId = 6;
	public ArrayList<VideosVO> videoList;
	public VideosVO videosVO;
	private ViewPager viewPager;
	public CustomTextView title;
	private LinearLayout featuredLayout;
	private int screenWidth;
	/**
	 * Read from the intent with a default of 0 and overwritten when a featured video is tapped.
	 */
	private long videoId;

	// Base url of the video thumbnail images.
    public static String imageUrl = "";
    private RemoteBitmapDescriptor imageDescriptor;
    private static final int MSG_IMAGE_DOWNLOAD = 1;
    /**
     * Maps pager position to the button still waiting for its thumbnail; created lazily in
     * instantiateItem and cleared in onDestroy.
     */
    private HashMap<Integer, ImageButton> imageList;
    private View view;
    private LayoutInflater inflater;

    /**
     * Set in onSearch before hiding so repeated queries don't restart the hide animation.
     */
    private boolean isAnimationInProgress;
    /**
     * Captured from the hide animation and handed to the next show animation so the strip expands
     * back to the same size.
     */
    private int height;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handle the extras
		handleIntentExtras();
		// The order matters: init inflates the layout that findAllViews searches, setValues needs
		// the pager, and setListeners needs the search view.
		init();
		findAllViews();
		setValues();
		setListeners();

		//Logging the initial video search
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("feature_id", String.valueOf(featureId));
		AnalyticsUtil.logEvent("VideoNum", params);
		FlurryAgent.logEvent("VideoNum", params);
	}

	private void handleIntentExtras(){
		if(getIntent().getExtras() !=null){
			videoId = getIntent().getLongExtra("videoID", 0L);
			if (getIntent().getExtras().containsKey("extra_feature_id")) {
				featureId = getIntent().getExtras().getInt("extra_feature_id", 6);
		    }
		}
		
	}

	private void init() {
		// The sort mode is loaded from per-event settings before setListeners applies it to the
		// search view.
		VideoListFragment.SORT_MODE = EventSettings.getInt("video_sort_order", EventEdgeApplication.EVENT_ID, VideoListFragment.SORT_MODE);
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.videoactivity_new, getMiddleContent());
		imageDescriptor = new RemoteBitmapDescriptor(this, this, null, null, true, "videos");
		// Depends on UrlUtil.EE_BASE_URL having been loaded before this screen opens.
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.video_image_thumb_url);

        screenWidth = DeviceUtil.getScreenWidth(this);

		setHomeButton();
		setModuleNameByFeature(featureId);

        startFlipping();
	}
	
	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		title = (CustomTextView)view.findViewById(R.id.txt_title);
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		featuredLayout = (LinearLayout)view.findViewById(R.id.featuredLayout);
	}

	private void setListeners() {
		// set sort array
		searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1044, 1049, 1010));
		// register to listener
		searchView.setSearchListener(this);
		// focus change listener
		searchView.getSearchBox().setOnFocusChangeListener(focusChangeListener);
		// set selected position
    	searchView.setSortingPosition(VideoListFragment.SORT_MODE);
	}
	
	private void setValues() {
		initCoverFlow();
		initVideoListFragment();
	}

	private void initVideoListFragment(){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    	VideoListFragment fragmentNew = new VideoListFragment();

    	Bundle args = new Bundle();
        args.putInt("extra_feature_id", featureId);
        fragmentNew.setArguments(args);

		// Added under TAG so reloadVideoFragment can find the same instance later.
		transaction.replace(R.id.content, fragmentNew, VideoListFragment.TAG);
		transaction.commit();
	}
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(hasFocus){
				hideFeaturedLayout();
			}else{
				showFeaturedLayout();
			}
			
		}
	};
	private void showFeaturedLayout(){
		// The visibility check keeps an already visible strip from animating again.
		if(featuredLayout.getVisibility()!=View.VISIBLE){
			ShowHideViewAnimation SHA = new ShowHideViewAnimation(featuredLayout, 250, View.VISIBLE);
			SHA.setHeight(height);
			featuredLayout.startAnimation(SHA);
		}
			
	}
	private void hideFeaturedLayout(){
		if(featuredLayout.getVisibility()!=View.GONE){
			ShowHideViewAnimation SHA = new ShowHideViewAnimation(featuredLayout, 250, 1);
			// The height is read before the animation starts so showFeaturedLayout can restore it.
			height = SHA.getHeight();		
			featuredLayout.startAnimation(SHA);
			isAnimationInProgress = false;
		}
			
	}
	private void initCoverFlow(){
		videoList = VideosDAO.getFeaturedVideoList(featureId);	
		
	    // The pager is half the screen width tall; on a 1080 px wide screen that is 540 px.
	    LinearLayout.LayoutParams viewPagerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenWidth / 2);
	    viewPager.setLayoutParams(viewPagerLayoutParams);
		
	    // A negative margin of a quarter width makes neighbouring pages overlap, e.g. -270 px on a
	    // 1080 px screen.
	    viewPager.setPageMargin(-screenWidth / 4);
		viewPager.setSaveEnabled(false);
		adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		
		// With no featured videos the strip is hidden, leaving the list fragment alone on screen.
		if(videoList!=null&&videoList.size()>0){
			showFeaturedLayout();
		}else{
			hideFeaturedLayout();
		}
    }
    private ImagePagerAdapter adapter;
    
	private View.OnClickListener featuredVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position is stored under the R.id.imageButton key because the plain tag already
			// holds the thumbnail URL.
			int position = (Integer) v.getTag(R.id.imageButton);
			videoId = Long.parseLong(videoList.get(position).getId());
			if(videoId != -1){
				onPlayVideo(VideoListActivity.this, videoId, featureId);
			}
	  	}
	};
	
	
    private void reloadVideoFragment(){
		Bundle bundle = new Bundle();
        bundle.putString("searchtext", searchView.getText().toString());
        bundle.putInt("sortFlag", searchView.getSortingPosition());
        bundle.putInt("extra_feature_id", featureId);
    	// Reuses the fragment added in initVideoListFragment; the bundle carries the current
    	// query, sort position and feature id.
    	VideoListFragment fragment = (VideoListFragment) getSupportFragmentManager().findFragmentByTag(VideoListFragment.TAG);
    	fragment.load(true, bundle);
	}
    

	@Override
	public void onSearch(CharSequence query, int SortMode) {
		// An empty query brings the strip back only when featured videos exist.
		if(query.length() == 0 ){
			if(videoList!=null&&videoList.size()>0){
				showFeaturedLayout();
			}
		}else{
			if(!isAnimationInProgress && featuredLayout.getVisibility() == View.VISIBLE){
				isAnimationInProgress = true;
				hideFeaturedLayout();
			}
		}
		// Every search, including an empty one, reloads the list.
		reloadVideoFragment();
	}

	@Override
	public void onSort(AdapterView<?> arg0, View arg1, int position2, long arg3) {
		reloadVideoFragment();
	}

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

	@Override
	public void onSearchClear() {

	}

    @Override
    public void onBackPressed(){
  	  	// When the strip is hidden and featured videos exist, back restores it and resets the
  	  	// search instead of leaving the screen.
  	  	if(featuredLayout.getVisibility() != View.VISIBLE && videoList != null && videoList.size() > 0){
  	  		showFeaturedLayout();
  	  		removeFocusFromSearchBox();
  	  		clearSearchbox();
  	  	}else{
  	  	  super.onBackPressed();
  	  	}
    }
    private void clearSearchbox(){
    	searchView.setText("");
    }

    private class ImagePagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View contentView = getLayoutInflater().inflate(R.layout.featured_video_layout, null);
            Context context = VideoListActivity.this;
            ImageButton imageButton = (ImageButton)contentView.findViewById(R.id.imageButton);
            // Button is two thirds of the width wide and half tall with a sixth margin each side:
            // on 1080 px that is 720 x 540 with 180 px margins, filling 1080.
            RelativeLayout.LayoutParams imageButtonlayoutParams = new RelativeLayout.LayoutParams((int)(screenWidth / 1.5), screenWidth/2);
            imageButtonlayoutParams.setMargins(screenWidth / 6,0, screenWidth / 6, 0);

            imageButton.setLayoutParams(imageButtonlayoutParams);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
            imageButton.setPadding(padding, padding, padding, padding);

            imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String url = imageUrl + videoList.get(position).getScreen();
            // The URL in the plain tag is what the handler later uses as the cache key.
            imageButton.setTag(url);
            Bitmap bitmap = EventEdgeApplication.imageHandler.getRemoteImage(url, imageDescriptor, position);
            // A null bitmap means the image isn't ready yet, so the button is recorded for the
            // download handler.
            if(bitmap==null){
                if(imageList == null){
                    imageList= new HashMap<Integer, ImageButton>();
                }
                imageList.put(position, imageButton);
            } else {
                imageButton.setImageBitmap(bitmap);
            }
            imageButton.setTag(R.id.imageButton, position);
            imageButton.setOnClickListener(featuredVideoClickListener);
            TextView textView = (TextView)contentView.findViewById(R.id.text);
            textView.getLayoutParams().width = (int)(screenWidth / 1.5);
            textView.setText(videoList.get(position).getTitle());
            ((ViewPager)container).addView(contentView, 0);
            return contentView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }


    public static void onPlayVideo(FragmentActivity context, long videoId, int featureId){
        /*Logging the video play event*/
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("video_id", String.valueOf(videoId));
        FlurryAgent.logEvent("ViewVideo", params);
        AnalyticsUtil.logEvent("ViewVideo", params);

        //get all video parts for video id.
        ArrayList<VideoPartVO> videoList = VideosDAO.getParts(videoId);
        // No parts shows message 1311, one part plays straight away, and several open a dialog to
        // choose a part.
        if(videoList.size() == 0){
            showMessage(context, AppStringsDAO.getAppString(context, 1311));
        } else if(videoList.size() == 1){
            playVideo(context, videoList.get(0).getPartName(), videoList.get(0).getVideoURL(),
                    featureId, videoList.get(0).getScreen());
        }else{
            String videoTitle = VideosDAO.getVideoVO(videoId).getTitle();
            VideoPartsFragmentDialog.show(context, videoList, featureId, videoTitle);
        }
    }

    //Play video using video url
    public static void playVideo(Context context, String videoPartName, String vUrl, int featureId, String screen){
        String sharingText;
        // Custom sharing uses the configured text; otherwise app string 1438 is filled from
        // placeholders.
        if(CommonsDAO.isSharingTypeCustom()){
            sharingText = CommonsDAO.getSharingText(-1, null);
        } else {
            // The post term is used only when feature 14 is present, and a null setting becomes
            // empty.
            String postTerm = (CommonsDAO.hasFeature(14))
                    ? SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID) : "";
            if(postTerm == null){
                postTerm = "";
            }
            //Replace placeholders with values
            sharingText = AppStringsDAO.getAppString(context,
                    1438);
            // Placeholder 1 takes the part name, 2 the video URL and 3 the post term.
            sharingText = sharingText.replace("%1$@#",videoPartName);
            sharingText = sharingText.replace("%2$@#",vUrl);
            sharingText = sharingText.replace("%3$@#",postTerm);
        }

        final Intent intent = WebViewActivityNew.getIntent(context,
                vUrl, null,
                CommonsDAO.getModuleNameByFeature(featureId), true, CommonsDAO.isHasSharing(featureId),
                sharingText);
        //Adding bitmap for sharing
        try {
            // The share image may come back already cached, which the check below handles, or
            // through the listener.
            ImageLoader.ImageContainer ic = EventEdgeApplication.mImageLoader.get(imageUrl+screen, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response != null && response.getBitmap() != null) {
                            intent.putExtra("arg_bitmap_path", CommonUtil.saveImageTemparary(response.getBitmap(), "default_share_image_name"));
                    }
                }
            });
            if(ic != null && ic.getBitmap() != null){
                intent.putExtra("arg_bitmap_path", CommonUtil.saveImageTemparary(ic.getBitmap(), "default_share_image_name"));
            }
        }catch (Exception e){

        }
        context.startActivity(intent);
    }

	@Override
    public void onImageDownload(int position_){
        super.onImageDownload(position_);
        // Posts to the handler so the button is updated on the thread that created it.
        Message msg = new Message();
        msg.what = MSG_IMAGE_DOWNLOAD;
        msg.arg1 = position_;
        handler.sendMessage(msg);
    }
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_IMAGE_DOWNLOAD:
                    // Positions absent from the map already had a cached bitmap when their page
                    // was built.
                    if(imageList != null && imageList.containsKey(msg.arg1)) {
                        ImageButton temp = imageList.get(msg.arg1);
                        if (temp != null) {
                            String imageKey = temp.getTag().toString();
                            if (!TextUtils.isEmpty(imageKey)) {
                                Bitmap image = EventEdgeApplication.imageHandler.getImage(imageKey, imageDescriptor);
                                if (image != null) {
                                    temp.setImageBitmap(image);
                                    temp.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dropping the map releases references to the page buttons once the screen is gone.
        if(imageList != null){
            imageList.clear();
            imageList = null;
        }
    }
    private void removeFocusFromSearchBox(){
    	// The listener is detached while focus is cleared so onFocusChange doesn't run again; it
    	// is reattached afterwards.
    	searchView.getSearchBox().setOnFocusChangeListener(null);
    	searchView.getSearchBox().clearFocus();
    	searchView.getSearchBox().setOnFocusChangeListener(focusChangeListener);
    }


    public CustomSearchView getSearchView() {
        return searchView;
    }
}
