/*
 * Shows one exhibitor's details: it reads the exhibitor id from the intent, loads its ExhibitorVO
 * and inflates the detail layout into the base activity's middle content. onCreate calls its setup
 * steps in a fixed order: init computes hideNoteTab and, through initParallaxHeader,
 * isChatAvailable and the header sizes. These flags then decide which tabs the pager adapter
 * builds, the placeholder height each tab gets and whether chat is offered. A missing exhibitor
 * finishes the activity. The favorite toggle updates the server and local data and then sends a
 * local broadcast, which the activity's own receiver also handles. onScroll and onPageSelected
 * keep the parallax header's translation consistent across the tabs.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.notes.NoteFragment;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ExhibitorDetailActivity extends BaseActivity implements FragmentScrollListner{

    public static String TAG = ExhibitorDetailActivity.class.getSimpleName();
    // Feature associated with Exhibitor
    private int featureId = 8;
    private ExhibitorVO exhibitorVO;
    private long exhibitorID;
    public static final String EXTRA_INTERACTIVE_MAP = "interactiveMap";
    public ViewPager viewPager;
    private View mHeader;
    /**
     * Header height in pixels, chosen by initParallaxHeader from chat availability and note-tab
     * visibility.
     */
    private int mHeaderHeight;
    /**
     * Most negative translation the header may take while scrolling, equal to minus the header
     * height plus the top-bar height that must stay visible.
     */
    private int mMinHeaderTranslation;
    private ParallaxImageView mHeaderPicture;
    private View view;
    private boolean isChatAvailable;
    
    /**
     * The interactive-map flag is not read here; it reaches the info fragment because the pager
     * adapter passes all intent extras on as that fragment's arguments.
     */
    public static Intent getIntent(Context context, long id, boolean isInteractiveMap) {
        Intent intent = new Intent(context, ExhibitorDetailActivity.class);
        intent.putExtra("extra_id", id);
        intent.putExtra(EXTRA_INTERACTIVE_MAP, isInteractiveMap);
        return intent;
    }
    
    /**
     * The order matters: findAllViews needs the view inflated in init, setTabInfo needs
     * hideNoteTab and isChatAvailable, and the broadcast receiver is registered last and removed
     * in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        setTabInfo();
        setAllVews();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_FAV_EXHIBITOR));
       
    }
    
    /**
     * True when feature 51 is absent or the event setting "hide_notes_in_<featureId>" is set; with
     * featureId 8 the key is "hide_notes_in_8".
     */
    boolean hideNoteTab;
    /**
     * featureId keeps its default of 8 only when no exhibitor is found, and it must be final
     * before the sharing check and the hide_notes key are built from it.
     */
    private void init(){
    	getIntentArguments();
    	 view = LayoutInflater.from(this).inflate(R.layout.exhibitor_detail, getMiddleContent());
    	 startFlipping();
    	 setBackButton();
    	 setDetailModuleName();
    	 inflater = LayoutInflater.from(this);    					
         exhibitorVO = ExhibitorDAO.getExhibitorVO(exhibitorID);
         
         if(exhibitorVO!=null)
         featureId = exhibitorVO.getFeatureId();
         
         if (CommonsDAO.isHasSharing(featureId)) {
             setRightActionBtn2Resource(R.attr.share, false, true);
         }

         // Flurry
         HashMap<String, String> map = new HashMap<String, String>();
         map.put("exhibitor_id", String.valueOf(exhibitorID));
         FlurryAgent.logEvent("ExhibitorDetail", map);
         AnalyticsUtil.logEvent("ExhibitorDetail", map);
         
         hideNoteTab=!CommonsDAO.hasFeatureOrExtra(51, EventEdgeApplication.EVENT_ID, true)||
        		 EventSettings.getBoolean("hide_notes_in_"+featureId, EventEdgeApplication.EVENT_ID, false);
         		
		// Runs after hideNoteTab is set, because the header size depends on it.
		initParallaxHeader();
    }
    
    /**
     * exhibitorID stays 0 when the intent has no extras or no "extra_id" key.
     */
    private void getIntentArguments(){
    	 Bundle bundle = getIntent().getExtras();
         if (bundle != null) {
             if (bundle.containsKey("extra_id")) {
                 exhibitorID = bundle.getLong("extra_id", -1);
             }            
         }
    }
    

    private void findAllViews() {
      
        viewPager = (ViewPager) view.findViewById(R.id.pager);   
        mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);
        mHeader = view.findViewById(R.id.header);
       
    }
    /**
     * The adapter constructor fills titles, so the size check must come after setAdapter; with
     * only the info tab, the strip is hidden and no page listener is attached.
     */
    private void setTabInfo(){
    	 PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
         tabsStrip.setIndicatorColor(ThemeUtil.getInstance().getBottomColor());
         tabsStrip.setUnderlineColor(ThemeUtil.getInstance().getBottomColor());
    	 viewPager.setAdapter(new SampleFragmentPagerAdapter(this, exhibitorID));   	
    	 if (titles.size() > 1) {
             tabsStrip.setOnPageChangeListener(onPageChangeListener);
             tabsStrip.setViewPager(viewPager);
             tabsStrip.setVisibility(View.VISIBLE);
         } else {
             tabsStrip.setVisibility(View.GONE);
         }
    }
    
    /**
     * There are three cases. Chat available with notes shown uses the tall chat header; no chat
     * with notes hidden uses header_height_ with no margin change; every other mix uses
     * header_height. For example, a 300 px header with a 56 px top bar gives a minimum translation
     * of -244, so 56 px stays visible.
     */
    private void initParallaxHeader() {   
        isChatAvailable = CommonsDAO.isChatAvailable(String.valueOf(exhibitorID), String.valueOf(featureId));
        if (isChatAvailable && !hideNoteTab) {
        	 mHeaderHeight = ExhibitorDetailActivity.this.getResources().getDimensionPixelSize(R.dimen.header_with_chat_height);
             mMinHeaderTranslation = -mHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height_chat);
             ViewGroup rlHeaderWithoutTab = (ViewGroup) findViewById(R.id.rlHeaderWithoutTab);
             ((ViewGroup.MarginLayoutParams) rlHeaderWithoutTab.getLayoutParams()).bottomMargin = getResources().getDimensionPixelSize(R.dimen.topbar_height);
        } else if (!isChatAvailable && hideNoteTab) {
        	mHeaderHeight = ExhibitorDetailActivity.this.getResources().getDimensionPixelSize(R.dimen.header_height_);
        	mMinHeaderTranslation = -mHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height);
        }else{
        	mHeaderHeight = ExhibitorDetailActivity.this.getResources().getDimensionPixelSize(R.dimen.header_height);
            mMinHeaderTranslation = -mHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height_chat);
            ViewGroup rlHeaderWithoutTab = (ViewGroup) findViewById(R.id.rlHeaderWithoutTab);
            ((ViewGroup.MarginLayoutParams) rlHeaderWithoutTab.getLayoutParams()).bottomMargin = getResources().getDimensionPixelSize(R.dimen.topbar_height);
        }
        // Changes the header's existing layout params in place; this runs in onCreate, before the
        // first layout pass.
        final ViewGroup headerViewGroup = (ViewGroup) findViewById(R.id.header);
        final ViewGroup.LayoutParams headerLayoutParams = headerViewGroup.getLayoutParams();
        headerLayoutParams.height = mHeaderHeight;


    }
    
    /**
     * A null exhibitor skips all view binding and finishes the activity.
     */
    private void setAllVews(){
    	
    	 if (exhibitorVO != null) {
             featureId = exhibitorVO.getFeatureId();
             // Name
             ((TextView) view.findViewById(R.id.txt_ex_title)).setText(exhibitorVO.getTitle());
             setChatButton();
             setExhibitorImage();
            
         } else {
             exitExhibitor();
         }
    }
    
    /**
     * Chat is shown only when it is available for this exhibitor and the user is logged in; the
     * chat profile id is looked up at click time, not when the button is set up.
     */
    private void setChatButton(){
    	TextView btnChat =(TextView) view.findViewById(R.id.btnChat);
    	
        if (isChatAvailable && AppUtil.isUserLoggedIn(EventEdgeApplication.EVENT_ID)) {
            btnChat.setVisibility(View.VISIBLE);
            btnChat.setText(AppStringsDAO.getAppString(this, 1221));
            GraphicsUtil.setDefaultSelector(btnChat);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {               	
                    Intent intent = new Intent(ExhibitorDetailActivity.this, ChatConversationActivity.class);
                    String profileId = CommonsDAO.getProfileIdForRowId(String.valueOf(exhibitorID), String.valueOf(featureId));
                    intent.putExtra("attendeeId", profileId);
                    startActivity(intent);
                }
            });
        } else {       	 
            btnChat.setVisibility(View.GONE);
        }
    }
    
    /**
     * The image URL is the base URL plus a resource path plus the exhibitor's relative image path;
     * an empty or null path gives a grey ColorDrawable instead, so shareExhibitor then finds no
     * bitmap.
     */
    private void setExhibitorImage(){
    	 // headerPicture
        if (exhibitorVO.getImageURL() != null && exhibitorVO.getImageURL().length() > 0) {
            mHeaderPicture.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.exhibitor_image_url)
                    + exhibitorVO.getImageURL(), EventEdgeApplication.mImageLoader);
        } else {
            mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
        
        
        // Featured
        TextView tagFeatured = (TextView) view.findViewById(R.id.tagFeatured);
        tagFeatured.setVisibility(exhibitorVO.isFeatured() ? View.VISIBLE : View.GONE);
        tagFeatured.setText(AppStringsDAO.getAppString(this, 1119).toUpperCase());
        favorite = (ImageView) view.findViewById(R.id.tagFavorited);
        // Order on click: flip the in-memory flag, post it to the server, store it locally, update
        // the icon, then broadcast. This activity's own receiver also gets the broadcast and
        // re-applies the same value.
        favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
		
			public void onClick(View v) {				
		    	// Favorites
		        exhibitorVO.setFavorited(!exhibitorVO.isFavorited());		       
		        AccountsAPI.postFavorite(ExhibitorDetailActivity.this, String.valueOf(featureId), String.valueOf(exhibitorVO.getId()), exhibitorVO.isFavorited() ? 1 : 0, "favorite");
		        CommonsDAO.updateFavorites(String.valueOf(exhibitorVO.getId()), String.valueOf(featureId), exhibitorVO.isFavorited());
		        favorite.setImageResource(exhibitorVO.isFavorited() ? R.drawable.ic_action_favorite_on : R.drawable.ic_action_favorite_off);
		        Intent intent = new Intent(BROADCAST_FAV_EXHIBITOR);
		        intent.putExtra("fav_sts", exhibitorVO.isFavorited());
		        intent.putExtra("row_id", exhibitorVO.getId());
		        LocalBroadcastManager.getInstance(ExhibitorDetailActivity.this).sendBroadcast(intent);
				
			}
			
		});
        // Sets the initial icon from the loaded state; afterwards only the click handler and the
        // receiver change it.
        favorite.setImageResource(exhibitorVO.isFavorited() ? R.drawable.ic_action_favorite_on : R.drawable.ic_action_favorite_off);
        
    }

    private void exitExhibitor() {
        finish();
    }

    public static final String BROADCAST_FAV_EXHIBITOR = "com.ralnevel.android.eventedge.exhibitor_favorite";

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ids go through String.valueOf, so a long 42 and an int 42 both become "42" and
            // match whatever type the sender used.
            if (intent != null && intent.hasExtra("fav_sts")) {
                // Applied from any sender, not only this activity, when row_id matches this
                // exhibitor.
                if (!String.valueOf(intent.getExtras().get("row_id")).equals(String.valueOf(exhibitorVO.getId()))) {
                    return;
                }
                // The fallback is false, in case the extra has the wrong type.
                exhibitorVO.setFavorited(intent.getBooleanExtra("fav_sts", false));
                favorite.setImageResource(exhibitorVO.isFavorited() ? R.drawable.ic_action_favorite_on : R.drawable.ic_action_favorite_off);

            }
        }
    };


    /**
     * All fragments are created once in the constructor, and titles is filled in step with
     * arrayList, so both lists share indices and getCount can use either size.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    	private ArrayList<Fragment> arrayList;

        /**
         * The placeholder height follows the same three cases as initParallaxHeader, so each tab's
         * content starts below a header of the same height.
         */
        public SampleFragmentPagerAdapter(Context context, long exhibitorID) {
            super(getSupportFragmentManager());
            int placeHolderHeight;
        	if (!hideNoteTab && isChatAvailable) {
        		placeHolderHeight=getResources().getDimensionPixelSize(R.dimen.header_with_chat_height);
            }else if (!isChatAvailable && hideNoteTab) {
            	placeHolderHeight=getResources().getDimensionPixelSize(R.dimen.header_height_);
            }else{
            	placeHolderHeight=getResources().getDimensionPixelSize(R.dimen.header_height);
            }
            arrayList  =  new ArrayList<Fragment>(1);
            ExhibitorDetailInfoFragment exhibitor_detail_info_fragment = new ExhibitorDetailInfoFragment();
            Bundle bundle = ExhibitorDetailActivity.this.getIntent().getExtras();
            if (bundle == null) {
            	bundle = new Bundle();
            }
            bundle.putInt("place_holder_height", placeHolderHeight);
            exhibitor_detail_info_fragment.setArguments(bundle);
            arrayList.add(exhibitor_detail_info_fragment);
            // The info tab is always at position 0, which onActivityResult relies on.
            titles.add(AppStringsDAO.getAppString(context, 1087));

            if (!hideNoteTab) {
                NoteFragment notesFragment = new NoteFragment();
                Bundle notesBundle = new Bundle();
                notesBundle.putInt("extra_feature_id", featureId);
                // The exhibitor id is narrowed to int for the notes fragment, and the tab position
                // is fixed at 1 because notes, when shown, always come second.
                notesBundle.putInt("extra_id", (int) exhibitorID);
                notesBundle.putInt("extra_tab_position", 1);
                notesBundle.putString("note_title", exhibitorVO != null ? exhibitorVO.getTitle() : null);
                notesBundle.putInt("place_holder_height", placeHolderHeight);
                notesFragment.setArguments(notesBundle);
                arrayList.add(notesFragment);
                titles.add(AppStringsDAO.getAppString(context, 1089));
            }
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList .get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    /**
     * Filled only by the adapter constructor; building a second adapter would append duplicate
     * titles.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    // Tab And Pager End

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // -1 when the result carries no survey id. The survey fragment, a child of the info
            // fragment at position 0, is reloaded only if it is currently attached.
            long surveyID = data.getLongExtra("extra_survey_id", -1);
            // instantiateItem returns the fragment the pager already holds for position 0 instead
            // of making a new one.
            Fragment infoFragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
            ConnectedSurveyFragment surveyFragment = infoFragment.isAdded() ? (ConnectedSurveyFragment) infoFragment.getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG) : null;
            if (surveyFragment != null) {
                surveyFragment.reloadFragment(surveyID);
            }
        }
    }
    
	@Override
	    public void onRightActionButton2Click() {
	        shareExhibitor();
	    }
	
    /**
     * Without custom sharing, placeholders %1$@# and %2$@# in the template are replaced by the
     * exhibitor title and the sharing URL; with custom sharing the URL text is used as is. The
     * header bitmap is attached only when the header shows a BitmapDrawable; otherwise null is
     * passed to saveImageTemparary.
     */
    public void shareExhibitor() {
    	String url = CommonsDAO.getSharingText(featureId,"" + exhibitorID);
        String shareText = "";
        if(!CommonsDAO.isSharingTypeCustom()) {
            String shareTextTemplate = AppStringsDAO.getAppString(this, 1433);
            shareText = shareTextTemplate.replace("%1$@#", exhibitorVO.getTitle()).replace("%2$@#", url);
        } else {
            shareText = url;
        }
        Bitmap bitmap = null;
        if(mHeaderPicture.getDrawable()!=null && (mHeaderPicture.getDrawable() instanceof  BitmapDrawable))
        {
        	BitmapDrawable drawable = ((BitmapDrawable) mHeaderPicture.getDrawable());
			if(drawable!=null)
            bitmap = drawable.getBitmap();
        }

     	Bundle arguments=new Bundle();
		arguments.putInt("extra_feature_id",featureId);
        arguments.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        arguments.putString("arg_message",shareText);
        arguments.putString("arg_bitmap_path", CommonUtil.saveImageTemparary(bitmap, "default_share_image_name"));

        startActivity(SocialStreamPostActivity.getSocialShareIntent(this, arguments));    	
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        // Asks the newly selected tab to align its scroll with the header's current height and
        // translation, so switching tabs does not make the header jump.
        @Override
        public void onPageSelected(int position) {
            if (mHeader != null) {
            	 SampleFragmentPagerAdapter adapter =(SampleFragmentPagerAdapter)viewPager.getAdapter();
            	 ((ScrollableHeaderFragment)adapter.instantiateItem(viewPager, position)).adjustScroll(mHeader.getHeight(), (int) ViewHelper.getTranslationY(mHeader));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    
    
    private ImageView favorite;
	/**
	 * The translation is clamped at mMinHeaderTranslation: with scrollY 500 and a minimum of -244,
	 * max(-500, -244) gives -244. The header and its picture are given the same value.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		 if (viewPager.getCurrentItem() == visibleItemCount) {
	        	int scrollY = ParallaxUtil.getScrollY(view,mHeaderHeight,firstVisibleItem,totalItemCount);
	        	ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
	        	mHeaderPicture.setCurrentTranslation(Math.max(-scrollY, mMinHeaderTranslation));
	      }
		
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
    
}
