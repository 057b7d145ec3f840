/*
 * Shows the members of one team, given by the "team_id" argument, in a single list with no paging.
 * onActivityCreated calls init to set up the adapter, the empty view and the image base URL, then
 * runs one LoadMembers task. The task hides the list while it loads, fetches the members through
 * GamificationTeamAPI, and on code 200 swaps in the returned array; any other code shows a
 * snackbar and leaves the list unchanged. Each row shows a name, photo and points, plus a creator
 * label for admins.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMembersListFragment extends BaseCustomListFragment {
	@SuppressWarnings("unused")
	public static final String TAG = TeamMembersListFragment.class.getSimpleName();
	private MembersAdapter adapter;
	/**
	 * Base URL for member photos; each member's "pic" value is appended to it.
	 */
	private String imageUrl;
	/**
	 * Stays null when the fragment has no arguments, and is passed to the API as it is.
	 */
	private String teamId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// init must run before LoadMembers, because the task uses teamId and the adapter it sets
		// up.
		init();
		new LoadMembers().execute();
	}

	private void init() {
		setListShownNoAnimation(true);
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.team_member_image_base_path);
		ListView listView = getListView();
		adapter = new MembersAdapter(getActivity(), null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setSelector(android.R.color.transparent);
		if (getArguments() != null) {
			teamId = getArguments().getString("team_id");
		}
		setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1269), R.drawable.blank_team_indicator);
	}

	/**
	 * Taps on member rows are received but have no effect.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	private class MembersAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private JSONArray memberArray = null;
		private String pts;
		private String teamCreator;

		MembersAdapter(Context context, JSONArray array) {
			inflater = LayoutInflater.from(context);
			if (array == null) {
				memberArray = new JSONArray();
			}
			else {
				memberArray = array;
			}
			pts = AppStringsDAO.getAppString(context, 1166);
			teamCreator = AppStringsDAO.getAppString(context, 1276);
		}

		@Override
		public int getCount() {
			// memberArray is never null here: the constructor substitutes an empty array, and the
			// only setList call passes a non-null one.
			return memberArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return memberArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			JSONObject data = memberArray.optJSONObject(position);
			if (data != null) {
				return data.optLong("id");
			}
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.team_member_item, null);
				holder = new ViewHolder();
				holder.iv_image = view.findViewById(R.id.iv_userPic);
				holder.txtName = view.findViewById(R.id.txt_name);
				holder.text_points = view.findViewById(R.id.text_points);
				holder.txt_creator = view.findViewById(R.id.txt_creator);
				holder.text_points_lbl = view.findViewById(R.id.text_points_lbl);
				holder.text_points_lbl.setText(pts);
				holder.iv_image.setDefaultImageResId(R.drawable.default_people);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			// The default image is applied again on every bind, not only when the row is first
			// inflated.
			holder.iv_image.setDefaultImageResId(R.drawable.default_people);
			JSONObject obj = getItem(position);
			if (obj != null) {
				holder.txtName.setText(obj.optString("nm"));
				// An empty "pic" passes a null URL, rather than the bare base path, so no request
				// is made for a missing photo.
				if (TextUtils.isEmpty(obj.optString("pic"))) {
					holder.iv_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
				}
				else {
					holder.iv_image.setImageUrl(imageUrl + obj.optString("pic"), EventEdgeApplication.mImageLoader);
				}
				holder.text_points.setText(String.format(Locale.getDefault(), "%d", obj.optInt("points")));
				// The "is_admin" string is turned into a boolean; only admins show the creator
				// label, and recycled rows hide it again.
				if (CommonUtil.toBoolean(obj.optString("is_admin"))) {
					holder.txt_creator.setText(teamCreator);
					holder.txt_creator.setVisibility(View.VISIBLE);
				}
				else {
					holder.txt_creator.setVisibility(View.GONE);
				}
			}

			return view;
		}

		public void setList(JSONArray arr) {
			this.memberArray = arr;
		}

		private class ViewHolder {
			RoundedImageView iv_image;
			TextView txtName;
			TextView text_points;
			TextView text_points_lbl;
			TextView txt_creator;

		}

	}

	private class LoadMembers extends AsyncTask<String, Void, Integer> {

		private JSONObject resultJSON;

		@Override
		protected Integer doInBackground(String... params) {

			resultJSON = GamificationTeamAPI.getMembersList(teamId);
			int code = resultJSON.optInt("code");
			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (!isCancelled() && getActivity() != null) {
				// The list is shown again on both success and failure, so the empty view or the
				// old rows come back after loading.
				setListShown(true);
				if (result == 200) {
					JSONArray array = resultJSON.optJSONArray("members");
					// The list is swapped on the UI thread right before the adapter is notified.
					adapter.setList(array != null ? array : new JSONArray());
					adapter.notifyDataSetChanged();
				}
				else {
					// On failure the snackbar shows ErrorsDAO's message for the response, and the
					// adapter is not changed.
					ErrorsDAO.showSnackbarError(getContext(), getListView(), resultJSON);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list while the members are loading.
			setListShownNoAnimation(false);
		}

	}
}
