/*
 * Builds the About list from AboutSponsorsDAO.getList and routes a chosen entry by its
 * about_section_id. Positive ids go through getIntent, which reads the entry's JSON description
 * according to about_type_id. The ids -1, -4 and -5 open the sponsors screen, coach marks and the
 * store page, and every other id goes to callWebView. When the list holds exactly one entry that
 * is not -4, that entry is opened at once and the host activity finishes. onDestroy also finishes
 * the host activity, so leaving the fragment leaves the screen.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONObject;

public class AboutListFragment extends BaseCustomListFragment {

	/**
	 * Assigned in init from onActivityCreated; onResume and callWebView rely on it being set by
	 * then.
	 */
	private AboutListActivity aboutListActivity;
	private AboutAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		init();

		ArrayList<AboutVO> aboutsList = AboutSponsorsDAO
				.getList(getActivity());

		// Single-entry shortcut: a list with one entry whose id is 7 opens it directly, while one
		// entry with id -4 takes the else branch and is shown as a normal list row. A null list
		// also lands in the else branch; the adapter then counts 0 rows and the empty view
		// appears.
		if (aboutsList != null && aboutsList.size() == 1
				&& aboutsList.get(0) != null
				&& aboutsList.get(0).getAbout_section_id() != -4) {

			AboutVO aboutVO = aboutsList.get(0);
			if (aboutVO != null) {
				// Passes false because this activity finishes right after launching the target, so
				// the target is not asked to finish on redirect.
				doOpen(aboutVO, false);
				getActivity().finish();
				return;
			}

		} else {
			setListShown(true);
		}

		adapter.setList(aboutsList);
		adapter.notifyDataSetChanged();

		// showing config_url on long press of about us
		if (EventEdgeApplication.isInDebug) {
			// Debug builds only: a long press on the -3 row shows the config URL. Returning true
			// consumes long presses on every row, so no click follows them.
			getListView().setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							if (adapter.getItem(position).getAbout_section_id() == -3) {
								CommonUtil.showOKAlert(getActivity(),
										UrlUtil.CONFIG_URL);
							}
							return true;
						}
					});
		}
	}

	private void init() {
		aboutListActivity = (AboutListActivity) getActivity();
		adapter = new AboutAdapter(getActivity());

		// Keeps the list hidden until onActivityCreated has decided between the list and the
		// single-entry shortcut.
		setListShown(false);

		// Empty-state text comes from CommonsDAO for feature 18, given app string 1022, and is
		// shown with the blank About drawable.
		setEmptyViewToListFragment(
				CommonsDAO.getModuleEmptyText(18,
						AppStringsDAO.getAppString(getActivity(),
								1022)),
				R.drawable.blank_about_indicator);

		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hide the back arrow button since this is not a standalone activity.
		aboutListActivity.setBackButtonVisibility(false);
		aboutListActivity.setModuleNameByFeature(18);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Null only if the fragment is destroyed before onActivityCreated ran init.
		if (aboutListActivity != null) {
			aboutListActivity.doFinish();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taps pass true, unlike the single-entry shortcut.
		doOpen(adapter.getItem(position), true);
	}

	private void doOpen(AboutVO aboutVO, boolean bFinishOnRedirect) {

		// The checks run in order: -1, then any positive id, then -4 and -5; everything else, such
		// as 0, -2 or -3, falls through to callWebView.
		if (aboutVO.getAbout_section_id() == -1) {

			Intent aSponsorsIntent = new Intent(getActivity(),
					AboutSponsorsActivity.class);
			startActivity(aSponsorsIntent);
		} else if (aboutVO.getAbout_section_id() > 0) {

			Intent intent = getIntent(getActivity(), aboutVO, bFinishOnRedirect);

			// getIntent returns null when the JSON cannot be parsed or the needed field is empty;
			// in the empty-field case it has already shown a message, so nothing is started.
			if (intent != null) {
				startActivity(intent);
			}
		} else if (aboutVO.getAbout_section_id() == -4) {
			Intent coachMarkIntent = new Intent(getActivity(),
					CoachMarkActivity.class);
			startActivity(coachMarkIntent);
		} else if (aboutVO.getAbout_section_id() == -5) {
			Intent rateIt = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ EventEdgeApplication.PACKAGE_NAME));
			startActivity(rateIt);
		} else {
			// Passes an empty URL, which callWebView uses as the web view URL or as the fallback
			// page data.
			callWebView(aboutVO.getAbout_section_id(),
					aboutVO.getAbout_title(), "", bFinishOnRedirect);
		}
	}

	private void callWebView(int about_section_id, String title, String URL,
			boolean bFinishOnRedirect) {

		if (about_section_id == -2) {
			Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
			// The redirect flag doubles as the help screen's back-link visibility.
			helpIntent.putExtra("extra_backLinkVisible",
					bFinishOnRedirect);
			startActivity(helpIntent);
		}

		else if (about_section_id == -3) {
			// Starts from the passed URL (empty from doOpen) and is replaced by the contents of
			// mainabout.html in the app's files directory when that file exists. A failed read
			// keeps the starting value.
			String data = URL;
			File aboutFile = new File(aboutListActivity.getFilesDir()
					+ "/mainabout.html");

			if (aboutFile.exists()) {
				try {
					data = convertStreamToString(new FileInputStream(aboutFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Intent webViewIntent = WebViewActivityNew.getIntent(
					getActivity(), "https://www.app-host.example", data, title,
					bFinishOnRedirect, CommonsDAO
							.isHasSharing(18), null);
			// Forced to true for this page whatever bFinishOnRedirect was.
			webViewIntent.putExtra("extra_finish_on_redirect", true);
			startActivity(webViewIntent);

		} else {

			// The same URL string is passed as both the address and the page data.
			Intent intent = WebViewActivityNew.getIntent(getActivity(), URL,
					URL, title, bFinishOnRedirect, CommonsDAO
							.isHasSharing(18), null);
			startActivity(intent);

		}
	}

	/**
	 * Reads the stream as UTF-8 in 2048-char chunks until read returns -1; for example, 5000 chars
	 * arrive as 2048, 2048 and 904. The input stream is closed in the finally block even if
	 * reading throws, and an empty stream yields an empty string.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		Writer writer = new StringWriter();

		char[] buffer = new char[2048];
		Reader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return writer.toString();
	}

	
	/**
	 * list stays null until setList is called; getCount then reports 0, so the ListView asks for
	 * no rows.
	 */
	private class AboutAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context context;
		ArrayList<AboutVO> list;

		AboutAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		private void setList(ArrayList<AboutVO> list) {
			this.list = list;
		}

		@Override
		public AboutVO getItem(int position) {
			// Valid only for positions below getCount, which means a list must have been set.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AboutVO obj = getItem(position);

			ViewHolder holder;

			// A new row inflates the layout once and caches its views in a ViewHolder tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.about_listitem, null);
				holder = new ViewHolder();
				holder.icon = (NetworkImageView) convertView
						.findViewById(R.id.img_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.txt_title);
				holder.icon.setDefaultImageResId(R.drawable.generalinfo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Negative ids are local entries whose icon is a drawable resource id, and 0 falls
			// back to the general info drawable. Non-negative ids load a remote icon from the base
			// URL plus the icon path plus image_url.
			if (obj.getAbout_section_id() < 0) {

				if (obj.getIcon_image() != 0) {
					holder.icon.setImageResource(obj.getIcon_image());
				} else {
					holder.icon.setImageResource(R.drawable.generalinfo);
				}
			} else {

				if (!TextUtils.isEmpty(obj.getImage_url())) {

					holder.icon.setImageUrl(UrlUtil.EE_BASE_URL
							+ getString(R.string.iconimageurl)
							+ obj.getImage_url(),
							EventEdgeApplication.mImageLoader);
				} else {
					// An empty image_url sets a null URL instead of leaving a recycled row's
					// previous URL in place.
					holder.icon.setImageUrl(null,
							EventEdgeApplication.mImageLoader);
				}
			}

			holder.title.setText(obj.getAbout_title());

			return convertView;
		}

		class ViewHolder {
			NetworkImageView icon;
			TextView title;
		}
	}

	/**
	 * Parses the entry's description as JSON and picks the target by about_type_id. Type 1 shows
	 * the "description" HTML in the web view, type 3 opens "web_link" in the web view, and type 4
	 * opens "web_link" externally with ACTION_VIEW. Any other type builds a maps search URL from
	 * "location_address". An empty field shows app string 1022 and returns null; a parse failure
	 * returns null with no message.
	 */
	public static Intent getIntent(Context context, AboutVO aboutVO,
			boolean bFinishOnRedirect) {
		Intent intent = null;
		try {
			int about_type_id = aboutVO.getAbout_type_id();

			JSONObject jsonObject = new JSONObject(aboutVO.getDescription());

			if (about_type_id == 1) {

				String content_html = jsonObject.optString("description");

				if (!TextUtils.isEmpty(content_html)) {

					intent = WebViewActivityNew.getIntent(context,
							"https://www.app-host.example", content_html,
							aboutVO.getAbout_title(), bFinishOnRedirect,
							CommonsDAO.isHasSharing(18), null);

				} else {
					showMessage(
							context,
							AppStringsDAO.getAppString(context,
									1022));
				}

			} else if (about_type_id == 3) {
				String URL = jsonObject.optString("web_link");

				if (!TextUtils.isEmpty(URL)) {
					intent = WebViewActivityNew.getIntent(context, URL, null,
							aboutVO.getAbout_title(), bFinishOnRedirect,
							CommonsDAO.isHasSharing(18), null);

				} else {
					showMessage(
							context,
							AppStringsDAO.getAppString(context,
									1022));
				}
			} else if (about_type_id == 4) {
				String URL = jsonObject.optString("web_link");
				// The URL is passed through getSecureUrl before the emptiness check, so the check
				// applies to the converted value.
				URL = CommonUtil.getSecureUrl(URL);

				if (!TextUtils.isEmpty(URL)) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
				} else {
					showMessage(
							context,
							AppStringsDAO.getAppString(context,
									1022));
				}
			} else {

				try {
					String location_address = jsonObject
							.optString("location_address");

					if (!TextUtils.isEmpty(location_address)) {
						// Uri.encode escapes the address; for example, "Main Hall, 2F" becomes
						// "Main%20Hall%2C%202F".
						String URL = "https://www.google.com/maps?q="
								+ Uri.encode(jsonObject.optString("location_address"));

						intent = WebViewActivityNew.getIntent(context, URL,
								null, aboutVO.getAbout_title(),
								bFinishOnRedirect, CommonsDAO
										.isHasSharing(18), null);
					} else {
						showMessage(context, AppStringsDAO.getAppString(
								context, 1022));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intent;
	}

}
