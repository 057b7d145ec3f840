/*
 * Shows a WebView screen that loads either a remote URL or an HTML fragment passed in the
 * launching Intent, with reload, back and forward buttons and an optional share action. The static
 * getIntent overloads pack the extras, and onCreate reads them, configures the WebView and its
 * clients, then loads the page or shows the error view when offline. A fragment is wrapped in a
 * generated head whose @font-face rules point at bundled font assets. A download started by the
 * page goes to DownloadFileTask while the web view is hidden, and that task's callback closes the
 * activity.
 */
package com.ralnevel.android.eventedge.webview;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.materials.DownloadFileTask;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.ui.CustomImageButton;

import java.io.File;

public class WebViewActivityNew extends BaseActivity implements DownloadFileTask.DownloadCallBack, View.OnClickListener{
		
	/**
	 * Extra key for raw HTML; onCreate switches to fragment mode when the key is present, whatever
	 * its value.
	 */
	private static final String EXTRA_HTML = "extra_html";
	public static final String MAP_URL = "https://www.google.com/maps?q=";
	
	private WebView webview;
	private ProgressBar progressBar = null;
	private String url = null;
	private String html;
	private boolean isHtml;
	private String htmlHead;
	/**
	 * Static, so shared by every instance; getFonts overwrites them on each onCreate.
	 */
	private static String fontBold, fontLight, fontLightItalic, fontRegular, fontRegularItalic, fontMedium;
	private TextView errorLayout;
	/**
	 * True when the caller supplied a title; otherwise, in URL mode, the page title is copied into
	 * the module name on page start and finish.
	 */
	private boolean hasTitle;
	
	private CustomImageButton btnReload, btnPrevious, btnForward;
	private View progressLayout;
	
	/**
	 * Set by openMaterial so the progress overlay stays visible while WebView progress callbacks
	 * keep firing.
	 */
	protected boolean fileDownloadInProgress;
	private String downloadUrl = null;
	private String mimeTypeForMaterial;
	protected DownloadFileTask downloadFileTask;
	

	private View view;
	private LayoutInflater inflater;
	private String imagePath;
	
	public static Intent getIntent(Context context, String url, String title, boolean showBackBtn){
		
		return getIntent(context, url, null, title, showBackBtn);
		
	}
	
	/**
	 * Title and html are added only when non-empty, so an empty html string launches URL mode; the
	 * url is passed through getSecureUrl here and again in onCreate.
	 */
	public static Intent getIntent(Context context, String url, String html, String title, boolean showBackBtn){
		Intent intent = new Intent(context, WebViewActivityNew.class);
		intent.putExtra("extra_url", CommonUtil.getSecureUrl(url));
		intent.putExtra("extra_backLinkVisible", showBackBtn);
		if(!TextUtils.isEmpty(title))
			intent.putExtra("extra_title",title);
		if(!TextUtils.isEmpty(html))
			intent.putExtra(EXTRA_HTML, html);
		return intent;
		
	}
	
	/**
	 * shareText is stored even when null, so hasExtra in onClick is true; getStringExtra then
	 * returns null and onClick turns it into "" instead of using the social settings term.
	 */
	public static Intent getIntent(Context context, String url, String html, String title, 
			boolean isModal, boolean showShareBtn, String shareText ){
		
		Intent intent = new Intent(context, WebViewActivityNew.class);
		intent.putExtra("extra_url", CommonUtil.getSecureUrl(url));
		intent.putExtra("extra_backLinkVisible", isModal);
		intent.putExtra("extra_shareVisible", showShareBtn);
		intent.putExtra("extra_shareText", shareText);
		if(!TextUtils.isEmpty(title))
			intent.putExtra("extra_title",title);
		if(!TextUtils.isEmpty(html))
			intent.putExtra(EXTRA_HTML, html);
		return intent;
		
	}
	
	public static Intent getIntent(Context context, String url, String title, 
			boolean isModal,  boolean showShareBtn ){
		
		return getIntent(context,url, null, title,
				isModal,  showShareBtn , null);
		
	}
	
/**
 * When true, links tapped inside an HTML fragment load in place instead of opening a new instance
 * of this activity.
 */
public static final String EXTRA_REDIRECT_ON_SAME_SCREEN = "extra_finish_on_redirect";
private boolean redirectOnSameScreen;




	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.webview_new, getMiddleContent());
	    // Must run before loadPage, which prepends htmlHead to the fragment.
	    getFonts();
	    
		
	    Bundle extras = getIntent().getExtras();
	    if(extras != null)
	    {
	      	url = extras.getString("extra_url");
			url = CommonUtil.getSecureUrl(url);
	      	// Presence of the key alone sets isHtml; loadPage still checks html for emptiness.
	      	if( extras.containsKey(EXTRA_HTML)){
	      		isHtml = true;
	      		html = extras.getString(EXTRA_HTML);
	      	}
	      	if(extras.getBoolean("extra_backLinkVisible", false)) { 
	      	   setBackButton();
	      	}
	      if(extras.getBoolean("extra_shareVisible", false)) { 
		      	   setRightActionBtn1Resource(R.attr.share, false, true);
		      	}
	      if(extras.containsKey(EXTRA_REDIRECT_ON_SAME_SCREEN))
			redirectOnSameScreen = extras.getBoolean(EXTRA_REDIRECT_ON_SAME_SCREEN);
	           
	      setHomeButton();
	      // Without a title the module name falls back to a fixed app string, and hasTitle stays
	      // false so page titles replace it later.
	      String tmp = extras.getString("extra_title");
		  if(!TextUtils.isEmpty(tmp)) {
		    	hasTitle = true;
		       setModuleName(tmp);
		      }else
		        {
		          setModuleName(AppStringsDAO.getAppString(this, 1075));
		        }
	      // Image path is only forwarded to the share screen in onClick.
	      if(extras.containsKey("arg_bitmap_path")){
				imagePath = extras.getString("arg_bitmap_path");		
			}
	    }
		else
		{
			Toast.makeText(this, AppStringsDAO.getAppString(this, 1022), Toast.LENGTH_LONG).show();
			finish();
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Stays indeterminate until progress passes 10 in onProgressChanged.
		progressBar.setIndeterminate(true);
		webview = (WebView) view.findViewById(R.id.webview);
		
		
		
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		// These calls are guarded because the settings do not exist on older API levels.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		}
		
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
		    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets some insecure subresources load inside secure pages.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
		}
		webview.setWebChromeClient(new WebChromeClient() {
			
			
			@Override
			public void onProgressChanged(final WebView view, int progress) {
			    // Example: progress 5 shows the bar but keeps it indeterminate; 40 makes it
			    // determinate and hides the overlay unless a download runs; 100 hides the bar and
			    // refreshes the navigation buttons.
			    if(progressBar.getVisibility() == View.GONE)
				{
			    	progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(progress);
				if(progressBar.isIndeterminate() && (progress > 10) )
				{
					progressBar.setIndeterminate(false);
					if(!fileDownloadInProgress && progressLayout.getVisibility() == View.VISIBLE)
					{
						progressLayout.setVisibility(View.GONE);
					}
				}
				if (progress == 100)
				{
					progressBar.setVisibility(View.GONE);
					updateNavigationButtons();
				}
				
				super.onProgressChanged(view, progress);
			}
			
			@Override
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Returning true marks the dialog as handled, so no dialog is shown over a closing
				// activity.
				if(isFinishing())return true;
	            return super.onJsAlert(view, url, message, result);
	        }
	        @Override
	        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
	        	if(isFinishing())return true;
	            return super.onJsPrompt(view, url, message, defaultValue, result);
	        }
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
	        	if(isFinishing())return true;
	            return super.onJsConfirm(view, url, message, result);
	        }

		});
		// Remembers the URL and MIME type for openMaterial; downloads with no MIME type are
		// ignored.
		webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				mimeTypeForMaterial = mimetype;
				downloadUrl = url;
				if(TextUtils.isEmpty(mimeTypeForMaterial))
					return;
				openMaterial(mimetype);
			}
		});
		
		
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				
				// Non-web schemes are handed to other apps
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					// If no app can handle the URI, the exception is swallowed and the link does
					// nothing; true is still returned so WebView does not try to load it.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);					
					} catch(Exception e) {
					}
					return true;
				}
				// Opens the link as a new instance in URL mode with a back button; the current
				// module name is passed as its title, so that instance keeps it.
				if (isHtml && !redirectOnSameScreen){
					startActivity(getIntent(WebViewActivityNew.this, url, getModuleName(), true));
					return true;
				}
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateNavigationButtons();
				if(!isHtml && !hasTitle)setModuleName(WebViewActivityNew.this.webview.getTitle());
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!isHtml && !hasTitle)setModuleName(WebViewActivityNew.this.webview.getTitle());
			}
		});
		
		btnReload = (CustomImageButton) findViewById(R.id.btnReload);
		btnForward = (CustomImageButton) findViewById(R.id.btnForward);
		btnPrevious = (CustomImageButton) findViewById(R.id.btnPrevious);
		
		btnReload.setOnClickListener(this);
		btnForward.setOnClickListener(this);
		btnPrevious.setOnClickListener(this);
		
		// Disabled until updateNavigationButtons runs on the first page start.
		btnReload.setEnabled(false);
		btnForward.setEnabled(false);
		btnPrevious.setEnabled(false);
		
		
		// Loading overlay shown at start; progress above 10 or gotoError hides it.
		progressLayout= findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.TextView01)).setText(AppStringsDAO.getAppString(this, 1031));
	    
		errorLayout = (TextView) findViewById(R.id.error);
		errorLayout.setText(AppStringsDAO.getAppString(this, 1021));
		
		// Only URL mode needs the network; a fragment is loaded from the string even offline.
		if(!isHtml && !NetworkUtil.isOnline(this))
		{
			gotoError();
		}
		else loadPage();
		
		// Fragment mode hides the bottom navigation bar and its shadow.
		if(isHtml) {
			findViewById(R.id.bottomLayout).setVisibility(View.GONE);
			findViewById(R.id.shadow).setVisibility(View.GONE);
		}
	}
	
	private void getFonts() {
		fontBold =  getString(R.string.font_bold);
		fontRegularItalic = getString(R.string.font_regular_italic);
		fontLight =  getString(R.string.font_light);
		fontLightItalic =  getString(R.string.font_light_italic);
		fontRegular =  getString(R.string.font_regular);
		fontMedium =  getString(R.string.font_medium);
		htmlHead = "<html><head>" +
			"<meta name='viewport' content='width=device-width; initial-scale=1.0; user-scalable=1;'/>"
				  +"<style type='text/css'>"
				  + "a {color:#ff0000 !important;} " 
				  + "@font-face { font-family: '" + fontBold.replaceFirst("[.][^.]+$", "")+ "'; src: url('file:///android_asset/" + fontBold + "');} "
				  + "@font-face { font-family: '" + fontRegularItalic.replaceFirst("[.][^.]+$", "")+ "'; src: url('file:///android_asset/" + fontRegularItalic + "');} "				  
				  + "@font-face { font-family: '" + fontLight.replaceFirst("[.][^.]+$", "")+ "'; src: url('file:///android_asset/" + fontLight+ "');} "
				  + "@font-face { font-family: '" + fontLightItalic.replaceFirst("[.][^.]+$", "")+ "'; src: url('file:///android_asset/" + fontLightItalic + "');} "
				  + "@font-face { font-family: '" + fontRegular.replaceFirst("[.][^.]+$", "")+ "'; src: url('file:///android_asset/" + fontRegular+ "');} "				  
				  + "@font-face { font-family: '" +  fontMedium.replaceFirst("[.][^.]+$", "")+ "'; src: url('file:///android_asset/" + fontMedium + "');} "
				  + "</style>"
				  +	"</head><body>";
	}

	/**
	 * In fragment mode an empty url falls back to the asset root as base URL; the field keeps that
	 * value, so later calls reuse it.
	 */
	private void loadPage() 
	{
		if(!TextUtils.isEmpty(html)) {
			String data = htmlHead + html + "</body></html>";
			if(TextUtils.isEmpty(url))
				url = "file:///android_asset/";
			webview.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
			return;
		}
		webview.loadUrl(url);
	}
	
	/**
	 * Enabling reload lets the user retry; the reload click hides the error view again.
	 */
	private void gotoError() {
		
		errorLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		
		btnReload.setEnabled(true);
	}
	
	/**
	 * An empty URL or about:blank counts as nothing loaded, so all three buttons are disabled.
	 */
	private void updateNavigationButtons() {
		if(TextUtils.isEmpty(webview.getUrl()) || webview.getUrl().equals("about:blank")) {
			btnReload.setEnabled(false);
			btnPrevious.setEnabled(false);
			btnForward.setEnabled(false);
			return;
		}
		btnReload.setEnabled(true);
		btnPrevious.setEnabled(webview.canGoBack());
		btnForward.setEnabled(webview.canGoForward());
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The download task is cancelled before the WebView is destroyed, and its reference is not
		// cleared here.
		webview.stopLoading();
		if(downloadFileTask  != null)
			downloadFileTask.cancel(true);
		webview.destroy();
    }
	
	/**
	 * Calls WebView.onPause by reflection while the activity is in the background, matched by
	 * onResume; any failure is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pause the WebView through reflection
		try {
	        Class.forName("android.webkit.WebView")
	            .getMethod("onPause", (Class[]) null)
	                .invoke(webview, (Object[]) null);
		} catch(Exception e) {
		}


	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
		Class.forName("android.webkit.WebView")
			.getMethod("onResume", (Class[]) null)
				.invoke(webview, (Object[]) null);
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Writes the back/forward list into the same bundle the superclass then fills.
		webview.saveState(outState);
		
		super.onSaveInstanceState(outState);
	}
	/**
	 * Closes the screen whatever the result; the file is not used here.
	 */
	@Override
	public void onDownload(boolean success, File file) {
		finish();
		downloadFileTask = null;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.img_right_1:
				String shareText;
				// Example: the seven-argument getIntent with shareText null yields "", while the
				// other overloads leave the extra unset and fall back to the event's stored post
				// term.
				if(getIntent()!=null && getIntent().hasExtra("extra_shareText")){
					shareText = getIntent().getStringExtra("extra_shareText");
				}else{
					shareText = SocialSettings.getString(Constants.TWITTER_POST_TERM,
							EventEdgeApplication.EVENT_ID);										
				}
				if(shareText==null){
					shareText = "";
				}
				Bundle args = new Bundle();
				args.putBoolean("extra_shareVisible", true);
				// The share screen opens in new-post mode with the text and any image path from
				// the launching extras.
				args.putSerializable("extra_action", SocialStreamAdapter.Action.New);
				args.putString("arg_message", shareText);
				args.putString("arg_bitmap_path", imagePath);
				startActivity(SocialStreamPostActivity.getSocialShareIntent(this, args));
				break;
			case R.id.btnReload:
				if(this.errorLayout.getVisibility() == View.VISIBLE) 
					this.errorLayout.setVisibility(View.GONE);
				
				if(NetworkUtil.isOnline(WebViewActivityNew.this)) {
					// An empty WebView URL, e.g. after starting offline, means nothing was ever
					// loaded, so the full loadPage path runs with the overlay shown instead of
					// reload.
					if(TextUtils.isEmpty(webview.getUrl())) {
						progressLayout.setVisibility(View.VISIBLE);
						loadPage();
						return;
					}
					
					webview.reload();
					return;
				}
				
				gotoError();
				break;
			case R.id.btnPrevious:
				goBack();
				break;
			case R.id.btnForward:
				if(webview.canGoForward()) {
					webview.goForward();
					updateNavigationButtons();
				}
				break;
			
		}
		
	}
	
	/**
	 * In fragment mode, once history is used up the fragment is loaded again; e.g. after one
	 * in-place link, going back leaves canGoBack false and loadPage runs.
	 */
	private void goBack() {
		if(webview.canGoBack()){
			webview.goBack();
			updateNavigationButtons();
		}
		if(isHtml && !webview.canGoBack()){
			loadPage();
		}
	}
	
	/**
	 * Left and right action bar callbacks do nothing here.
	 */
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
	
	/**
	 * Returns the asset manager from the activity's resources.
	 */
	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}
	
		/**
		 * Hides the web view and shows the overlay for the whole download; the local file name is
		 * keyed by the URL's hashCode as a string with the MIME type, and the task gets the
		 * back-button flag and module name.
		 */
		private void openMaterial(String mime){
			fileDownloadInProgress = true;
			progressLayout.setVisibility(View.VISIBLE);
			webview.setVisibility(View.GONE);
			MaterialsDAO.setLocalFileNameByUrlHash(String.valueOf(downloadUrl.hashCode()), mime);
			downloadFileTask = new DownloadFileTask(this, this, getIntent().getExtras().getBoolean("extra_backLinkVisible", false));
			downloadFileTask.exe(downloadUrl, getModuleName(), false);
		}
		
}
