/*
 * Shows the detail screen for one city guide location, passed in the launching intent as a
 * serialized LocationVO. onCreate inflates the layout, reads the extras, binds views and
 * listeners, and fills the fields through loadUI and its helpers setSnippetText and setAddress. It
 * then hands the same LocationVO to a LocationDetailsMapFragment. Three click listeners open a
 * maps page, the location's page URL or the dialer, and the right action button builds a share
 * message and photo for SocialStreamPostActivity. These methods all read the locationVO field, so
 * it must be set before loadUI, the clicks or shareInfo run.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

public class LocationDetailActivity extends BaseActivity
{
	private View view;
	private LocationDetailsMapFragment mapfraFragment;
	private TextView btnDirections, btnYelpPage, btnCall;
	private TextView txtDistance, txtDistanceIn ;
	/**
	 * Read from the "locationVO" extra and may be null; onCreate then skips loadUI but still
	 * passes the null value to the map fragment.
	 */
	public LocationVO locationVO;
	/**
	 * Comes from the "LocationList" extra, default false; true shows a back button and false a
	 * home button.
	 */
	private boolean isFromLocationList;


	/**
	 * Second image view that loads the same photo as iv_photo, and is also passed as the listener
	 * when shareInfo asks the image loader for the bitmap.
	 */
	private NetworkImageView iv_userPic;

	@Override public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// The layout is inflated into the base class's middle content container, and view is the
		// root used for every later findViewById.
		view = inflater.inflate( R.layout.cityguide_locatiod_details_fragment, getMiddleContent() );

		// Order matters: getIntentExtras must set locationVO before loadUI reads it, and
		// findAllViews must run before setListeners and loadUI, which use the fields it assigns.
		init();
		getIntentExtras();
		findAllViews();

		setListeners();
		startFlipping();
		if( isFromLocationList ){
			setBackButton();
		}
		else{
			setHomeButton();
		}

		if( locationVO != null ) {
			loadUI();
		}

		// The map fragment gets the location under "extra_location"; commitAllowingStateLoss lets
		// the replace go through even after state has been saved, at the cost of losing that
		// transaction on restore.
		mapfraFragment = new LocationDetailsMapFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable( "extra_location", locationVO );
		// passing the detail to the fragment;
		mapfraFragment.setArguments( arguments );
		getSupportFragmentManager().beginTransaction()
			.replace( R.id.map_content, mapfraFragment ).commitAllowingStateLoss();
	}

	@Override protected void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
		// Copies the launch extras into the saved state so the same keys, including locationVO and
		// LocationList, are kept with it.
		outState.putAll( getIntent().getExtras() );
	}

	private void getIntentExtras(){
		locationVO = ( LocationVO ) getIntent().getSerializableExtra( "locationVO" );
		isFromLocationList = getIntent().getBooleanExtra( "LocationList", false );
	}

	private void findAllViews(){
		btnDirections = ( TextView ) view.findViewById( R.id.btnDirection );
		btnYelpPage = ( TextView ) view.findViewById( R.id.buttonYelpPage );
		btnCall = ( TextView ) view.findViewById( R.id.btnAreaGuideCall );
		txtDistance = ( TextView ) view.findViewById( R.id.btnDistance );
		txtDistanceIn = ( TextView ) view.findViewById( R.id.txtDistanceIn );
		iv_userPic = ( NetworkImageView ) view.findViewById(R.id.iv_userPic);
	}

	private void setListeners(){
		btnYelpPage.setOnClickListener( yelpPageClickListener );
		btnCall.setOnClickListener( callPageClickListener );
		btnDirections.setOnClickListener( directionsClickListener );
	}

	private void init(){
		setDetailModuleName();
		mapfraFragment = new LocationDetailsMapFragment();
		// The share button is shown only when sharing is enabled for feature id 10, the same id
		// that shareInfo uses.
		if( CommonsDAO.isHasSharing( 10 ) ) {
			setRightActionBtn2Resource( R.attr.share, false, true );
		}
	}

	private void loadUI(){
		// When isInYelp is false, the whole lytYelp block is hidden and the photo name gets the
		// server base URL plus place_img_url as a prefix below; isInYelp photos are used as full
		// URLs.
		if( !locationVO.isInYelp() ){
			view.findViewById( R.id.lytYelp ).setVisibility( View.GONE );
		}
		RoundedImageView img_icon_url = ( ( RoundedImageView ) view.findViewById( R.id.iv_photo ) );
		// The default pin is set first so it is in place before either setImageUrl call, including
		// the ones given null.
		img_icon_url.setDefaultImageResId( R.drawable.cglocationpin );
		if( locationVO.isInYelp() ){
			if( !TextUtils.isEmpty( locationVO.getPhotoURL() ) ){
				img_icon_url.setImageUrl( locationVO.getPhotoURL(), EventEdgeApplication.mImageLoader );
			}
			else{
				img_icon_url.setImageUrl( null, EventEdgeApplication.mImageLoader );
			}
			// The rating image is set only for a drawable id above zero; otherwise the view keeps
			// what the layout gave it.
			if( locationVO.getRatingDrawableId() > 0 ){
				( ( NetworkImageView ) view.findViewById( R.id.ivLocRating ) )
					.setImageDrawable( getResources().getDrawable( locationVO.getRatingDrawableId() ) );
			}

			// The "%1$@#" placeholder of template 1384 gets the count, so a count of 12 puts "12"
			// in its place; a count of zero or less hides the label.
			if( locationVO.getReviewCount() > 0 ){
				( ( TextView ) view.findViewById( R.id.txtReviewCount ) )
					.setText( AppStringsDAO.getAppString( this, 1384 )
						.replace( "%1$@#", String.valueOf( locationVO.getReviewCount() ) ) );
			}
			else{
				view.findViewById( R.id.txtReviewCount ).setVisibility( View.GONE );
			}
		}
		else{
			if( !TextUtils.isEmpty( locationVO.getPhotoURL() ) ){
				img_icon_url.setImageUrl( UrlUtil.EE_BASE_URL + getString( R.string.place_img_url ) + locationVO.getPhotoURL(),
					EventEdgeApplication.mImageLoader );
			}
			else{
				img_icon_url.setImageUrl( null, EventEdgeApplication.mImageLoader );
			}
			view.findViewById( R.id.ivLocRating ).setVisibility( View.GONE );
			view.findViewById( R.id.txtReviewCount ).setVisibility( View.GONE );
		}
		if( !TextUtils.isEmpty( locationVO.getName() ) ){
			( ( TextView ) view.findViewById( R.id.txtLocName ) ).setText( locationVO.getName() );
		}
		else{
			view.findViewById( R.id.txtLocName ).setVisibility( View.GONE );
		}

		setSnippetText();

		// Categories text equal to the literal "null", in any case, is treated like empty text and
		// hides the view.
		if( !TextUtils.isEmpty( locationVO.getCategories() ) && !locationVO.getCategories().equalsIgnoreCase( "null" ) ){
			( ( TextView ) view.findViewById( R.id.txtLocCategories ) ).setText( locationVO.getCategories() );
		}
		else{
			view.findViewById( R.id.txtLocCategories ).setVisibility( View.GONE );
		}
		setAddress();
		// Enabled only when there is a page URL; the click handler checks again and shows a toast
		// when there is none.
		btnYelpPage.setEnabled( !TextUtils.isEmpty( locationVO.getPageURL() ) );

		txtDistanceIn.setText( AppStringsDAO.getAppString( this, 1340 ) );
		btnDirections.setText( AppStringsDAO.getAppString( LocationDetailActivity.this, 1341 ) );
		btnCall.setText( AppStringsDAO.getAppString( this, 1342 ) );
		btnYelpPage.setText( AppStringsDAO.getAppString( this, 1343 ) );

		// A distance of -1 marks it as unknown and disables the label; otherwise it is shown with
		// two decimals in the default locale, so 3.456 shows as "3.46".
		if( locationVO.getDistance() != -1 ){
			txtDistance.setText( String.format( Locale.getDefault(), "%.2f", locationVO.getDistance() ) );
		}
		else{
			txtDistance.setEnabled( false );
		}
		// Non-Yelp photo names get the same prefix as img_icon_url above.
		if(locationVO != null &&locationVO.getPhotoURL() !=null && locationVO.getPhotoURL().length()>0){
			iv_userPic.setImageUrl((locationVO.isInYelp() ? "" : UrlUtil.EE_BASE_URL + getString( R.string.place_img_url )) + locationVO.getPhotoURL(),EventEdgeApplication.mImageLoader);
		}
	}

	/**
	 * Joins tagline and snippet with a blank line between them, so "Best pizza" and "Open late"
	 * give "Best pizza\n\nOpen late". Either one alone is shown as is, and the view is hidden when
	 * both are null or empty.
	 */
	private void setSnippetText(){
		String strTagLine = "";
		if( locationVO.getTagline() != null && locationVO.getTagline().length() > 0 ) {
			strTagLine = locationVO.getTagline();
		}
		if(locationVO.getSnippetText() != null && locationVO.getSnippetText().length() > 0){
			if(strTagLine.length() > 0){
				String strLocationDetail = strTagLine + "\n\n" + locationVO.getSnippetText();
				( ( TextView ) view.findViewById( R.id.txtSnippetText ) ).setText( strLocationDetail );
			}
			else{
				( ( TextView ) view.findViewById( R.id.txtSnippetText ) ).setText( locationVO.getSnippetText() );
			}
		}else if(strTagLine.length() > 0){
			( ( TextView ) view.findViewById( R.id.txtSnippetText ) ).setText( strTagLine );
		}
		else{
			view.findViewById( R.id.txtSnippetText ).setVisibility( View.GONE );
		}
	}

	/**
	 * Fills the street address and the city/state line, dropping a trailing comma from the address
	 * and a leading comma from the city/state.
	 */
	private void setAddress(){
		StringBuilder strCity = new StringBuilder();
		try{
			if( locationVO.getAddress().length() > 0 ){
				// The address is trimmed and its last character, the comma, is cut. For example
				// "1 Main St, " becomes "1 Main St".
				if( locationVO.getAddress().trim().endsWith( "," ) ){
					( ( CustomTextView ) view.findViewById( R.id.txtAddress ) ).setText(
						locationVO.getAddress().trim().substring( 0, locationVO.getAddress().trim().length() - 1 ) );
				}
				else{
					( ( CustomTextView ) view.findViewById( R.id.txtAddress ) ).setText( locationVO.getAddress() );
				}
			}

			// A null or empty city/state hides its view, while an empty address leaves txtAddress
			// as the layout set it.
			if( locationVO.getCitystate() != null && locationVO.getCitystate().length() > 0 ){
				if( locationVO.getCitystate().trim().startsWith( "," ) ){
					// A leading comma is stripped before the text is shown.
					strCity.append( locationVO.getCitystate().trim().substring( 1 ) );
					( ( CustomTextView ) view.findViewById( R.id.txtCityState ) ).setText( strCity.toString() );
				}
				else{
					( ( CustomTextView ) view.findViewById( R.id.txtCityState ) ).setText( locationVO.getCitystate() );
				}
			}
			else{
				view.findViewById( R.id.txtCityState ).setVisibility( View.GONE );
			}
		}
		catch( StringIndexOutOfBoundsException e ){
			// On a StringIndexOutOfBoundsException, any city text already built in strCity is
			// still shown; otherwise the city/state view is hidden.
			if( strCity.length() > 0 ){
				( ( TextView ) view.findViewById( R.id.txtCityState ) ).setText( strCity.toString() );
			}
			else{
				view.findViewById( R.id.txtCityState ).setVisibility( View.GONE );
			}
		}
	}

	private View.OnClickListener directionsClickListener = new View.OnClickListener()
	{
		@Override public void onClick( View arg0 ){
			// The start point is added only when CityGuideActivity.currentLocation is known;
			// otherwise the URL carries only the destination, such as daddr=40.7,-74.0.
			String urlCurrentLatLong = "";
			if( CityGuideActivity.currentLocation != null )
				urlCurrentLatLong = "&saddr=" + CityGuideActivity.currentLocation.getLatitude() + ","
					+ CityGuideActivity.currentLocation.getLongitude();

			// Opens the maps URL in the in-app web view, titled with the location name.
			startActivity( WebViewActivityNew.getIntent( LocationDetailActivity.this,
				"https://maps.google.com/maps?" + "daddr=" + locationVO.getLatitude() + "," + locationVO.getLongitude()
					+ urlCurrentLatLong,
				locationVO.getName(), true ) );
		}
	};

	private View.OnClickListener yelpPageClickListener = new View.OnClickListener()
	{
		@Override public void onClick( View arg0 ){
			if( !TextUtils.isEmpty( locationVO.getPageURL() ) ){
				startActivity(
					WebViewActivityNew.getIntent( LocationDetailActivity.this, locationVO.getPageURL(),
						locationVO.getName(), true ) );
			}
			else{
				CommonUtil.showToast( LocationDetailActivity.this,
					AppStringsDAO.getAppString( LocationDetailActivity.this, 1022 ) );
			}
		}
	};

	private View.OnClickListener callPageClickListener = new View.OnClickListener()
	{
		@Override public void onClick( View arg0 ){
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// a missing dialer app is caught and only logged.
			Intent intent = new Intent( Intent.ACTION_DIAL );
			intent.setData( Uri.parse( "tel:" + locationVO.getPhone() ) );
			try {
				startActivity( intent );
			} catch ( ActivityNotFoundException e ) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns to CityGuideActivity with "sync" false, clearing the activities above it, then
	 * finishes this screen.
	 */
	@Override public void onLeftActionButton1Click(){
		Intent resultIntent = new Intent( LocationDetailActivity.this, CityGuideActivity.class );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		resultIntent.putExtra( "sync", false );
		startActivity( resultIntent );
		this.finish();
	}

	/**
	 * Same as button 1, but it also passes "IsLocationDetailActivity" as true.
	 */
	@Override public void onLeftActionButton2Click(){
		Intent resultIntent = new Intent( LocationDetailActivity.this, CityGuideActivity.class );
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		resultIntent.putExtra( "sync", false );
		resultIntent.putExtra( "IsLocationDetailActivity", true );
		startActivity( resultIntent );
		this.finish();
	}

	@Override public void onRightActionButton1Click(){
	}

	@Override public void onRightActionButton2Click(){
		shareInfo();
	}

	public void shareInfo(){
		// Starts from the sharing text for feature id 10. Unless the sharing type is custom, that
		// text fills the last placeholder of template 1435 (name, text) when there is no page URL,
		// or of template 1434 (name, page URL, text) when there is one.
		String shareMessage = CommonsDAO.getSharingText( 10, null );
		if( !CommonsDAO.isSharingTypeCustom() ){
			shareMessage = TextUtils.isEmpty( locationVO.getPageURL() ) ?
				AppStringsDAO.getAppString( this, 1435 )
					.replace( "%1$@#", locationVO.getName() )
					.replace( "%2$@#", shareMessage ) :
				AppStringsDAO.getAppString( this, 1434 )
					.replace( "%1$@#", locationVO.getName() )
					.replace( "%2$@#", locationVO.getPageURL() )
					.replace( "%3$@#", shareMessage );
		}
		Bitmap photoBitmap = null;
		// The photo URL is built the same way as in loadUI. The loader returns a container whose
		// bitmap is set only when it can supply the image at once, so a photo not yet loaded
		// leaves photoBitmap null.
		if( locationVO != null && locationVO.getPhotoURL() != null && locationVO.getPhotoURL().length() > 0 ){
			String photoUrl = locationVO.getPhotoURL();
			if( !locationVO.isInYelp() ){
				photoUrl = UrlUtil.EE_BASE_URL + getString( R.string.place_img_url ) + locationVO.getPhotoURL();
			}
			ImageLoader.ImageContainer container = EventEdgeApplication.mImageLoader.get( photoUrl, iv_userPic );
			if( container != null && container.getBitmap() != null ){
				photoBitmap = container.getBitmap();
			}
		}

		// The post screen receives feature id 10, a New action, the message and the path that
		// saveImageTemparary returns for the bitmap, which may be null.
		Bundle extras = new Bundle();
		extras.putInt( "extra_feature_id", 10 );
		extras.putSerializable( "extra_action", SocialStreamAdapter.Action.New );
		extras.putString( "arg_message", shareMessage );
		extras.putString( "arg_bitmap_path",
			CommonUtil.saveImageTemparary( photoBitmap, "default_share_image_name.png" ) );
		startActivity( SocialStreamPostActivity.getSocialShareIntent( LocationDetailActivity.this, extras ) );
	}

}
