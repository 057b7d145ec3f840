/*
 * Shows either a remote URL or a caller-supplied HTML fragment in a WebView, with reload, back and
 * forward buttons, fullscreen video, file downloads and a share action. The static getIntent
 * overloads pack extras, and onCreate reads them back into fields such as url, html, isHtml and
 * redirectOnSameScreen. onCreate then configures the WebView, attaches the chrome, client and
 * download listeners, and calls loadPage or gotoError. Progress callbacks hide the loading layout
 * and call updateNavigationButtons, which the button handlers in onClick also use. A download
 * started by the page goes through openMaterial to a DownloadFileTask, whose onDownload callback
 * closes the activity.
 */
package com.ralnevel.android.eventedge.webview;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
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

public class BroadCastWebViewActivity extends BaseActivity implements
		DownloadFileTask.DownloadCallBack, View.OnClickListener {

	/**
	 * Intent extra key for raw HTML; onCreate switches into HTML mode when the key is present,
	 * whatever its value.
	 */
	private static final String EXTRA_HTML = "extra_html";

	private BroadCastWebView webview;

	private ProgressBar progressBar;

	/**
	 * URL from "extra_url" after CommonUtil.getSecureUrl; in HTML mode it is the base URL, and
	 * loadPage replaces an empty value with the asset folder root.
	 */
	private String url = null;

	private String htmlHead;

	/**
	 * Asset file names read from string resources in getFonts; they are static, so each onCreate
	 * overwrites them for every instance.
	 */
	private static String str_font_light, str_font_light_italic,
			str_font_medium, str_font_regular, str_font_bold,
			str_font_regular_italic;

	private CustomImageButton btnReload, btnForward, btnPrevious;

	private TextView errorLayout;

	private View progressLayout;

	/**
	 * Set when the intent carries EXTRA_HTML; HTML mode skips the online check, hides the bottom
	 * bar, and opens tapped http(s) links in a new instance of this activity.
	 */
	private boolean isHtml;

	private String html;

	private VideoEnabledWebChromeClient webChromeClient;

	/**
	 * URL of the last download reported by the WebView; openMaterial hashes it to key the local
	 * file name.
	 */
	private String downloadUrl = null;

	/**
	 * True when the caller passed a non-empty title, which stops page titles from replacing the
	 * module name.
	 */
	private boolean hasTitle;

	private String mimeTypeForMaterial;

	protected DownloadFileTask downloadFileTask;

	/**
	 * Set by openMaterial so that progress above 10 percent leaves the loading layout visible
	 * while a download runs.
	 */
	protected boolean fileDownloadInProgress;

	private View view;

	private LayoutInflater inflater;

	/**
	 * When true, links tapped in HTML mode load in this WebView rather than in a new activity.
	 */
	private boolean redirectOnSameScreen;

	/**
	 * An extra, expects boolean value, whether redirected urls should be
	 * loaded in the current WebView instead of a new Activity, false by
	 * default
	 */
	public static final String EXTRA_REDIRECT_ON_SAME_SCREEN = "extra_finish_on_redirect";

	/**
	 * Optional image path from "arg_bitmap_path", handed unchanged to the share screen.
	 */
	private String imagePath;

	/**
	 * Retrieve an {@link Intent} to start this {@link Activity}.<br>
	 * <b>NOTE:</b> An URL is mandatory to pass here.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param url
	 *            Url to be loaded in WebView
	 * @param title
	 *            Title of the {@link Activity}
	 * @param backLinkVisible
	 *            <code>true</code> to show back link else <code>false</code>
	 * @return {@link Intent} to start this {@link Activity}
	 */
	public static Intent getIntent(Context context, String url, String title,
			boolean backLinkVisible) {
		// Delegates with null HTML, so the intent has no EXTRA_HTML and the activity runs in URL
		// mode; no share extras are written, so the share button stays hidden.
		return getIntent(context, url, null, title, backLinkVisible);
	}

	/**
	 * Retrieve an {@link Intent} to start this {@link Activity}.<br>
	 * <b>NOTE:</b> An URL is mandatory to pass here.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param url
	 *            Url to be loaded in WebView
	 * @param title
	 *            Title of the {@link Activity}
	 * @param backLinkVisible
	 *            <code>true</code> to show back link else <code>false</code>
	 * @param shareVisible
	 *            <code>true</code> to show share link else <code>false</code>
	 * @return {@link Intent} to start this {@link Activity}
	 */
	public static Intent getIntent(Context context, String url, String title,
			boolean backLinkVisible, boolean shareVisible) {
		return getIntent(context, url, null, title, backLinkVisible,
				shareVisible, null);
	}

	/**
	 * Retrieve an {@link Intent} to start this {@link Activity}.<br>
	 * <b>NOTE:</b> An URL is mandatory to pass here.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param url
	 *            Url to be loaded in WebView
	 * @param html
	 *            Any html that should be loaded directly
	 * @param title
	 *            Title of the {@link Activity}
	 * @param backLinkVisible
	 *            <code>true</code> to show back link else <code>false</code>
	 * @return {@link Intent} to start this {@link Activity}
	 */
	public static Intent getIntent(Context context, String url, String html,
			String title, boolean backLinkVisible) {
		Intent intent = new Intent(context, BroadCastWebViewActivity.class);
		// The same conversion runs again in onCreate, so intents built without these helpers are
		// treated the same way.
		url = CommonUtil.getSecureUrl(url);
		intent.putExtra("extra_url", url);
		intent.putExtra("extra_backLinkVisible", backLinkVisible);
		// Title and HTML are stored only when non-empty, so an empty html string leaves the
		// activity in URL mode and an empty title makes onCreate show the default app string.
		if (!TextUtils.isEmpty(title))
			intent.putExtra("extra_title", title);
		if (!TextUtils.isEmpty(html))
			intent.putExtra(EXTRA_HTML, html);
		return intent;
	}

	/**
	 * Retrieve an {@link Intent} to start this {@link Activity}.<br>
	 * <b>NOTE:</b> An URL is mandatory to pass here.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param url
	 *            Url to be loaded in WebView
	 * @param html
	 *            Any html that should be loaded directly
	 * @param title
	 *            Title of the {@link Activity}
	 * @param backLinkVisible
	 *            <code>true</code> to show back link else <code>false</code>
	 * @param shareVisible
	 *            <code>true</code> to show share link else <code>false</code>
	 * @return {@link Intent} to start this {@link Activity}
	 */
	public static Intent getIntent(Context context, String url, String html,
			String title, boolean backLinkVisible, boolean shareVisible,
			String shareText) {
		Intent intent = new Intent(context, BroadCastWebViewActivity.class);
		url = CommonUtil.getSecureUrl(url);
		intent.putExtra("extra_url", url);
		intent.putExtra("extra_backLinkVisible", backLinkVisible);
		// Both share extras are always written here, even when shareText is null.
		intent.putExtra("extra_shareVisible", shareVisible);
		intent.putExtra("extra_shareText", shareText);
		if (!TextUtils.isEmpty(title))
			intent.putExtra("extra_title", title);
		if (!TextUtils.isEmpty(html))
			intent.putExtra(EXTRA_HTML, html);
		return intent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnevel.android.eventedge.BaseActivity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		// The layout is inflated into the base activity's middle content area, and the WebView is
		// looked up through this returned view.
		view = inflater.inflate(R.layout.webview_broadcast, getMiddleContent());
		// Must run before loadPage, which prepends the htmlHead built here.
		getFonts();
		Bundle args = getIntent().getExtras();
		if (args != null) {
			url = args.getString("extra_url");
			url = CommonUtil.getSecureUrl(url);
			// HTML mode depends only on the key being present; getIntent adds the key only for
			// non-empty HTML.
			if (args.containsKey(EXTRA_HTML)) {
				isHtml = true;
				html = args.getString(EXTRA_HTML);
			}
			if (args.getBoolean("extra_backLinkVisible", false)) {
				setBackButton();
			}
			if (args.getBoolean("extra_shareVisible", false)) {
				setRightActionBtn1Resource(R.attr.share, false, true);
			}
			if (args.containsKey(EXTRA_REDIRECT_ON_SAME_SCREEN)) {
				redirectOnSameScreen = args
						.getBoolean(EXTRA_REDIRECT_ON_SAME_SCREEN);
			}
			setHomeButton();
			String title = args.getString("extra_title");
			if (!TextUtils.isEmpty(title)) {
				hasTitle = true;
				setModuleName(title);
			} else {
				// With no title a default app string is shown, and hasTitle stays false so page
				// titles may replace it later in URL mode.
				setModuleName(AppStringsDAO.getAppString(this, 1075));
			}
			if (args.containsKey("arg_bitmap_path")) {
				imagePath = args.getString("arg_bitmap_path");
			}
		} else {
			// finish only schedules the close, so the view setup below still runs for an intent
			// without extras.
			Toast.makeText(this, AppStringsDAO.getAppString(this, 1022),
					Toast.LENGTH_LONG).show();
			finish();
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Stays indeterminate until onProgressChanged sees more than 10 percent.
		progressBar.setIndeterminate(true);

		webview = (BroadCastWebView) view.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		// JavaScript and DOM storage are on for page scripts; wide viewport with overview mode
		// fits wide pages to the screen, and pinch zoom is allowed while the on-screen zoom
		// controls are hidden from Honeycomb up.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop, compatibility mode lets an HTTPS page load some HTTP content instead
			// of blocking all mixed content.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) view
				.findViewById(R.id.videoLayout);
		progressLayout = findViewById(R.id.progressLayout);
		// The chrome client swaps the non-video layout for the video layout when a page enters
		// fullscreen; onProgressChanged is overridden here to drive the progress bar.
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout,
				videoLayout, progressLayout, webview) {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Example: a load reporting 5, then 40, then 100 keeps the spinner at 5; at 40 the
				// bar becomes determinate and the loading layout hides unless a download is
				// running; at 100 the bar hides and the buttons refresh.
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
				if (progressBar.isIndeterminate()) {
					if (progress > 10) {// set indeterminate false to normal
										// later after loading a perceptable
										// amount)
						progressBar.setIndeterminate(false);
						if (!fileDownloadInProgress) {
							if (progressLayout.getVisibility() == View.VISIBLE)
								progressLayout.setVisibility(View.GONE);
						}
					}
				}
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
					BroadCastWebViewActivity.this.updateNavigationButtons();
				}
			}
		};

		// Init the WebChromeClient with a fullscreen callback
		webChromeClient
				.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
					@Override
					public void toggledFullscreen(boolean fullscreen) {
						// Entering fullscreen sets the fullscreen and keep-screen-on window flags
						// and dims the system bars from API 14. Leaving clears both flags with
						// AND-NOT, so other window flags keep their state.
						if (fullscreen) {
							WindowManager.LayoutParams attrs = getWindow()
									.getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							getWindow().setAttributes(attrs);
							if (android.os.Build.VERSION.SDK_INT >= 14) {
								getWindow()
										.getDecorView()
										.setSystemUiVisibility(
												View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						} else {
							WindowManager.LayoutParams attrs = getWindow()
									.getAttributes();
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							getWindow().setAttributes(attrs);
							if (android.os.Build.VERSION.SDK_INT >= 14) {
								getWindow().getDecorView().setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_VISIBLE);
							}
						}

					}
				});

		// Downloads with an empty mime type are ignored; otherwise URL and type are stored first,
		// because openMaterial reads downloadUrl.
		webview.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				mimeTypeForMaterial = mimetype;
				downloadUrl = url;
				if (TextUtils.isEmpty(mimeTypeForMaterial))
					return;
				openMaterial(mimetype);
			}
		});
		webview.setWebChromeClient(webChromeClient);
		webview.setWebViewClient(new InsideWebViewClient());

		// Handles link taps and keeps the title and navigation buttons in step with each page
		// load.
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
													String url) {
				// Non-web schemes such as mailto: are handed to other apps
				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					// The external intent is started best-effort: any exception, such as no app
					// for the scheme, is dropped, and true is still returned so the WebView does
					// not load the URL itself.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
					}
					return true;
				}

				// For Clickable links
				if (!isHtml || redirectOnSameScreen)
					return false;
				// In HTML mode the link opens in a new instance in URL mode with the current
				// module name and a back link; returning true keeps this WebView on the HTML.
				startActivity(getIntent(BroadCastWebViewActivity.this, url,
						BroadCastWebViewActivity.this.getModuleName(), true));
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Only in URL mode without a caller title does the page title become the module
				// name; it is set at both start and finish of each load.
				updateNavigationButtons();
				if (!isHtml && !hasTitle)
					setModuleName(webview.getTitle());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!isHtml && !hasTitle)
					setModuleName(webview.getTitle());
			}
		});

		btnReload = (CustomImageButton) findViewById(R.id.btnReload);
		btnForward = (CustomImageButton) findViewById(R.id.btnForward);
		btnPrevious = (CustomImageButton) findViewById(R.id.btnPrevious);

		btnReload.setOnClickListener(this);
		btnForward.setOnClickListener(this);
		btnPrevious.setOnClickListener(this);

		// All three start disabled until updateNavigationButtons runs on page start or at full
		// progress.
		btnReload.setEnabled(false);
		btnForward.setEnabled(false);
		btnPrevious.setEnabled(false);

		progressLayout = findViewById(R.id.progressLayout);
		// Stays visible until progress passes 10 percent or gotoError hides it.
		progressLayout.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.TextView01)).setText(AppStringsDAO
				.getAppString(this, 1031));
		errorLayout = (TextView) findViewById(R.id.error);
		errorLayout.setText(AppStringsDAO.getAppString(this, 1021));
		// HTML mode loads even offline because its content is local; URL mode without a connection
		// shows the error text and enables reload instead.
		if (isHtml || NetworkUtil.isOnline(BroadCastWebViewActivity.this))
			loadPage();
		else
			gotoError();
		// HTML mode has no history controls to show, so the bottom bar and its shadow are hidden.
		if (isHtml) {
			findViewById(R.id.bottomLayout).setVisibility(View.GONE);
			findViewById(R.id.shadow).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first lets the chrome client leave fullscreen video; if it did not handle the
		// press, the WebView steps back, and only with no history left does the activity close.
		if (!webChromeClient.onBackPressed()) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	private void getFonts() {
		str_font_bold = getString(R.string.font_bold);
		str_font_regular_italic = getString(R.string.font_regular_italic);
		str_font_light = getString(R.string.font_light);
		str_font_light_italic = getString(R.string.font_light_italic);
		str_font_regular = getString(R.string.font_regular);
		str_font_medium = getString(R.string.font_medium);
		htmlHead = "<html><head><meta name='viewport' content='width=device-width; initial-scale=1.0; user-scalable=1;'/><style type='text/css'>a {color:#ff0000 important;} @font-face { font-family: '"
				+ str_font_bold.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_bold
				+ "');} @font-face { font-family: '"
				+ str_font_regular_italic.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_regular_italic
				+ "');} @font-face { font-family: '"
				+ str_font_light.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_light
				+ "');} @font-face { font-family: '"
				+ str_font_light_italic.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_light_italic
				+ "');} @font-face { font-family: '"
				+ str_font_regular.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_regular
				+ "');} @font-face { font-family: '"
				+ str_font_medium.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_medium
				+ "');} </style></head><body>";
	}

	/**
	 * Non-empty html is wrapped in htmlHead and loaded with url as base so relative links resolve,
	 * and an empty url falls back to the asset root where the fonts live; otherwise url is loaded
	 * directly.
	 */
	private void loadPage() {
		if (!TextUtils.isEmpty(html)) {
			String page = htmlHead + html + "</body></html>";
			if (TextUtils.isEmpty(url))
				url = "file:///android_asset/";
			webview.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);
		} else
			webview.loadUrl(url);
	}

	/**
	 * Shows the error text, hides the loading layout and enables reload as the way to retry.
	 */
	private void gotoError() {
		errorLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		btnReload.setEnabled(true);
	}

	/**
	 * A blank or about:blank page disables all three buttons; otherwise reload is enabled and back
	 * and forward follow the WebView history.
	 */
	private void updateNavigationButtons() {
		if (TextUtils.isEmpty(webview.getUrl())
				|| webview.getUrl().equals("about:blank")) {
			btnReload.setEnabled(false);
			btnPrevious.setEnabled(false);
			btnForward.setEnabled(false);
		} else {
			btnReload.setEnabled(true);
			btnPrevious.setEnabled(webview.canGoBack());
			btnForward.setEnabled(webview.canGoForward());
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is stopped and destroyed, and a running download task is cancelled.
		webview.stopLoading();
		webview.destroy();
		if (downloadFileTask != null)
			downloadFileTask.cancel(true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// WebView.onPause is called through reflection; any failure, such as the method being
			// absent on older platforms, is ignored.
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webview, (Object[]) null);
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Same reflective pattern for WebView.onResume, with failures ignored.
			Class.forName("android.webkit.WebView")
					.getMethod("onResume", (Class[]) null)
					.invoke(webview, (Object[]) null);
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the WebView back and forward list into the outgoing bundle before the base class
		// saves its own state.
		webview.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onDownload(boolean result, File file) {
		finish();
		downloadFileTask = null;
	}

	/**
	 * Steps back in history when possible; in HTML mode, once no history remains, the wrapped HTML
	 * is loaded again so the starting content shows.
	 */
	private void goBack() {
		if (webview.canGoBack()) {
			webview.goBack();
			updateNavigationButtons();
		}
		if (isHtml && !webview.canGoBack())
			loadPage();
	}

	/**
	 * 
	 * @see com.ralnevel.android.eventedge.BaseActivity#onClick(android.view.
	 *      View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnReload:
			// Reload hides any error, and offline it returns to the error state. With no page
			// loaded yet, as after an offline start, it shows the loading layout and runs
			// loadPage; otherwise the WebView reloads.
			if (errorLayout.getVisibility() == View.VISIBLE)
				errorLayout.setVisibility(View.GONE);
			if (NetworkUtil.isOnline(this)) {
				if (TextUtils.isEmpty(webview.getUrl())) {
					progressLayout.setVisibility(View.VISIBLE);
					loadPage();
				} else
					webview.reload();
			} else
				gotoError();
			break;

		case R.id.btnPrevious:
			goBack();
			break;

		case R.id.btnForward:
			if (webview.canGoForward()) {
				webview.goForward();
				updateNavigationButtons();
			}
			break;
		// Share text comes from "extra_shareText" when that extra exists, else from the event's
		// social setting, and null becomes an empty string; the bundle passes it, the image path
		// and a New action to the post screen.
		case R.id.img_right_1:
			// Share
			String shareText;
			if ((getIntent() != null)
					&& getIntent().hasExtra("extra_shareText")) {
				shareText = getIntent().getStringExtra("extra_shareText");
			} else {
				shareText = SocialSettings.getString(
						Constants.TWITTER_POST_TERM,
						EventEdgeApplication.EVENT_ID);
			}
			if (shareText == null) {
				shareText = "";
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("extra_shareVisible", true);
			bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
			bundle.putString("arg_message", shareText);
			bundle.putString("arg_bitmap_path", imagePath);
			startActivity(SocialStreamPostActivity.getSocialShareIntent(this,
					bundle));
			break;

		default:
			break;
		}
	}

	/**
	 * Loads each requested URL in the same view and returns true.
	 */
	private class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	public static final String MAP_URL = "https://www.google.com/maps?q=";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#getAssets()
	 */
	@Override
	public AssetManager getAssets() {
		// Returns the asset manager of getResources, so assets come through whatever resources
		// this activity reports.
		return getResources().getAssets();
	}

	/**
	 * Hides the WebView behind the loading layout, records the local file name keyed by the hash
	 * of downloadUrl with the mime type, then starts a task with the intent's back-link flag.
	 */
	private void openMaterial(String mimeType) {
		fileDownloadInProgress = true;
		progressLayout.setVisibility(View.VISIBLE);
		webview.setVisibility(View.GONE);
		MaterialsDAO.setLocalFileNameByUrlHash(
				String.valueOf(downloadUrl.hashCode()), mimeType);
		downloadFileTask = new DownloadFileTask(this, this, getIntent()
				.getExtras().getBoolean("extra_backLinkVisible", false));
		downloadFileTask.exe(downloadUrl, getModuleName(), false);
	}

}
