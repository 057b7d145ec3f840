/*
 * Shows one team whose JSON arrives as a string extra, fills in its name, description, points,
 * rank and a colour circle, and picks the right-side action from the team's flags. For an admin
 * the action opens an edit/delete menu; otherwise it leaves, shows a pending request, offers a
 * join, or is hidden. Two tabs host the team's activity list and member list, both given the team
 * id. Join, leave and delete each run in an AsyncTask whose progress dialog, tagged
 * "tag_progress", carries a request code, so cancelling the dialog reaches onCancelled and stops
 * the matching task. Each successful change sets RESULT_OK for the caller.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TeamDetailActivity extends BaseActivity implements ISimpleDialogCancelListener, ISimpleDialogListener {
	/**
	 * Extra key for the team JSON string, read both from the launching intent and from the edit
	 * screen's result data.
	 */
	protected static final String ARG_DATA = "arg_data";
	/**
	 * Request codes are shared by the delete confirmation dialog and the progress dialogs;
	 * onCancelled and onPositiveButtonClicked dispatch on them.
	 */
	private static final int REQ_DELETE_TEAM = 11;
	private static final int REQ_JOIN_TEAM = 10;
	private static final int REQ_LEAVE_TEAM = 12;

	/**
	 * Running tasks are kept so onCancelled can cancel them; each task clears its own field at the
	 * end of onPostExecute.
	 */
	private DeleteTeamTask deleteTask;
	private JoinRequestTask joinRequest;
	private LeaveTeamTask leaveRequest;

	private PopupWindow popupWindow;
	private JSONObject team;
	private String teamId;

	private View view;
	/**
	 * Handles taps in the overflow popup: position 0 opens the edit screen, any other position
	 * asks to confirm deletion.
	 */
	private OnItemClickListener popUpItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The popup is closed first so it does not stay over the edit screen or the dialog.
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			// first item edits the team, the other one deletes it
			if (position == 0) {
				// Request code 1 is the one onActivityResult checks for an edit result.
				startActivityForResult(TeamAddEditActivity.getEditIntent(TeamDetailActivity.this, team), 1);
			} else {
				// Nothing is deleted here; the positive button leads to onPositiveButtonClicked
				// with REQ_DELETE_TEAM, which starts the delete task.
				SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
						.setTitle(AppStringsDAO.getAppString(TeamDetailActivity.this, 1261))
						.setMessage(AppStringsDAO.getAppString(TeamDetailActivity.this, 1263))
						.setPositiveButtonText(AppStringsDAO.getAppString(TeamDetailActivity.this, 1001))
						.setNegativeButtonText(AppStringsDAO.getAppString(TeamDetailActivity.this, 1000))
						.setRequestCode(REQ_DELETE_TEAM).show();
			}
		}
	};

	/**
	 * Also called by LeaveTeamTask after a successful leave, so the button turns back into a join
	 * action.
	 */
	public void setJoinTeamButton() {
		txtRightText.setText(AppStringsDAO.getAppString(this, 1260));
		txtRightText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				joinTeamRequest();
			}
		});
	}

	private void init() {
		// Every later findViewById goes through this view, so init must run before updateValues
		// and setViewPager.
		view = inflater.inflate(R.layout.team_detail, getMiddleContent());
		setModuleNameByFeature(31);
		setHomeButton();
		setBackButton();
		Bundle args = getIntent().getExtras();
		if (args != null) {
			// A missing or unparsable extra is ignored, leaving team and teamId null and the
			// header fields unfilled.
			try {
				team = new JSONObject(args.getString(ARG_DATA));
				// optString gives an empty string when the JSON has no "id".
				teamId = team.optString("id");
				updateValues();
			} catch (Exception e) {
			}
		}
		// Adds a transparent drawable to the right of the text action.
		txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
		((TextView) view.findViewById(R.id.txtPointLbl)).setText(AppStringsDAO.getAppString(this, 1162));

		// If teamId is null, String.valueOf yields the text "null" as the logged team_id.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("team_id", String.valueOf(teamId));
		FlurryAgent.logEvent("TeamDetail", params);
		AnalyticsUtil.logEvent("TeamDetail", params);
	}

	/**
	 * Built lazily on the first tap of the overflow button and reused afterwards.
	 */
	private void initPopUpWindow() {
		View layout = inflater.inflate(R.layout.cityguide_category_list_popup, null);
		popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.cg_popup_holo_light));

		ListView list = (ListView) layout.findViewById(R.id.categoryList);
		// The second string, 1261, is also the delete dialog title, matching the listener's
		// non-zero branch.
		String[] items = AppStringsDAO.getAppStrings(this, 1262, 1261);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.overflow_menu_item_simple,
				R.id.txtMenuItem, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(popUpItemClickListener);

		list.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// The popup is set to half the screen width; on a 1080 px wide screen it is 540 px.
		popupWindow.setWidth(DeviceUtil.getScreenWidth(this) / 2);
		popupWindow.setContentView(layout);
	}

	/**
	 * The team id is handed to the task as its only parameter.
	 */
	private void joinTeamRequest() {
		joinRequest = new JoinRequestTask(this);
		joinRequest.execute(teamId);
	}

	protected void leaveTeam() {
		leaveRequest = new LeaveTeamTask(this);
		leaveRequest.execute(teamId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit is handled; RESULT_OK is passed on, and the edited JSON replaces
		// team while teamId keeps its first value.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			try {
				team = new JSONObject(data.getStringExtra(ARG_DATA));
				updateValues();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onCancelled(int requestCode) {
		// cancel(true) interrupts the background call, and a cancelled AsyncTask skips
		// onPostExecute, so the task field is not cleared here.
		if (requestCode == REQ_JOIN_TEAM) {
			if (joinRequest != null) {
				joinRequest.cancel(true);
			}
		} else if (requestCode == REQ_DELETE_TEAM) {
			if (deleteTask != null) {
				deleteTask.cancel(true);
			}
		} else if (requestCode == REQ_LEAVE_TEAM) {
			if (leaveRequest != null) {
				leaveRequest.cancel(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must come first because the tab fragments read teamId and the pager lives inside
		// the inflated view.
		init();
		setViewPager();
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only the delete confirmation acts on a positive click; other dialogs shown here need no
		// follow-up.
		if (requestCode == REQ_DELETE_TEAM) {
			deleteTask = new DeleteTeamTask(this);
			deleteTask.execute(teamId);
		}
	}

	@Override
	public void onRightActionButton1Click() {
		if (popupWindow == null) {
			initPopUpWindow();
		}
		popupWindow.showAsDropDown(getRightActionBtn1());
	}

	@Override
	public void onRightActionButton2Click() {

	}

	/**
	 * Both fragments share one Bundle holding team_id; list order is tab order and must match the
	 * adapter's titles.
	 */
	private ArrayList<Fragment> prepareFragmentList() {
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		Bundle args = new Bundle();
		TeamActivityListFragment activity = new TeamActivityListFragment();
		TeamMembersListFragment array = new TeamMembersListFragment();
		args.putString("team_id", teamId);
		activity.setArguments(args);
		array.setArguments(args);
		fragmentList.add(activity);
		fragmentList.add(array);
		return fragmentList;
	}

	private void setViewPager() {
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		// A limit of 2 keeps both pages alive, so switching tabs does not recreate either list.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new SampleFragmentPagerAdapter(this, prepareFragmentList()));
		tabs.setViewPager(viewPager);
	}

	/**
	 * Redraws the header and the right-side action from team; called from init and after an edit.
	 */
	private void updateValues() {
		((TextView) view.findViewById(R.id.textTeamName)).setText(team.optString("nm"));
		((TextView) view.findViewById(R.id.textTeamDesc)).setText(team.optString("desc"));
		((TextView) view.findViewById(R.id.txtTeamPoint)).setText(String.format(Locale.getDefault(), "%d",
				team.optInt("points")));
		String rank;
		// A numeric rank is formatted with the string resource; anything else, such as "" or "-",
		// throws on parsing and is shown as it stands.
		try {
			rank = getString(R.string.gamification_leaderboard_ranking_, Integer.parseInt(team.optString("rank")));
		} catch (Exception ex) {
			rank = team.optString("rank");
		}
		((TextView) view.findViewById(R.id.txtTeamRank)).setText(rank);

		// A 90 dp oval filled with the team's colour is set as the layout's background.
		GradientDrawable shapeDrawable = new GradientDrawable();
		shapeDrawable.setColor(GraphicsUtil.parseColor(team.optString("color")));
		shapeDrawable.setShape(GradientDrawable.OVAL);
		shapeDrawable.setSize(DeviceUtil.convertDpToPixel(90f, this), DeviceUtil.convertDpToPixel(90f, this));

		ViewCompat.setBackground(view.findViewById(R.id.LinearLayout1), shapeDrawable);

		// Order of checks: admin first, then member, then pending request; only a team with none
		// of these flags can offer joining.
		if (CommonUtil.toBoolean(team.optString("is_admin"))) {
			setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
		} else {
			setRightActionTextVisible(true);
			if (CommonUtil.toBoolean(team.optString("my_team"))) {
				txtRightText.setText(AppStringsDAO.getAppString(this, 1259));
				txtRightText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						leaveTeam();
					}
				});
			} else if (CommonUtil.toBoolean(team.optString("is_req"))) {

				setRequestedButton();
			} else {
				// A missing "members" value defaults to -1, so the join button still shows; only
				// an explicit 0 hides the action.
				if (team.optInt("members", -1) == 0) {
					setRightActionTextVisible(false);
				} else {
					setJoinTeamButton();
				}
			}
		}
	}

	/**
	 * The label is disabled and greyed so no second join request can be sent.
	 */
	private void setRequestedButton() {
		txtRightText.setText(AppStringsDAO.getAppString(this, 1156));
		txtRightText.setEnabled(false);
		txtRightText.setTextColor(Color.LTGRAY);
	}

	/**
	 * Serves the prepared fragments in order, with titles read by position.
	 */
	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> fragments;

		String[] titles = null;

		public SampleFragmentPagerAdapter(Context context, ArrayList<Fragment> fragments) {
			super(getSupportFragmentManager());
			this.fragments = fragments;
			// getPageTitle indexes this array by position, so it needs one title for each
			// fragment.
			titles = AppStringsDAO.getAppStrings(context, 1270, 1246);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	/**
	 * Sends the leave call for the id passed to execute and updates the action button from the
	 * response.
	 */
	private class LeaveTeamTask extends AsyncTask<String, Void, JSONObject> {
		private Context context;

		LeaveTeamTask(Context context) {
			this.context = context;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return GamificationTeamAPI.leaveTeam(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// All three tasks use the same progress tag, so this finds whichever progress dialog
			// is showing.
			ProgressDialogFragment frag = ((ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
					"tag_progress"));
			if (frag != null) {
				frag.dismiss();
			}

			// optInt gives 0 when "code" is missing, which falls to the generic error branch.
			final int code = result.optInt("code");

			// Code -1 gets a fixed dialog with message 1021, 200 means success, and every other
			// code goes to the shared error handler.
			if (code == -1) {
				SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
						.setTitle(AppStringsDAO.getAppString(TeamDetailActivity.this, 1259))
						.setMessage(AppStringsDAO.getAppString(TeamDetailActivity.this, 1021))
						.setPositiveButtonText(AppStringsDAO.getAppString(TeamDetailActivity.this, 1001))
						.show();
			} else if (code == 200) {
				// The team JSON is not changed; only the button switches to join and the server's
				// message is shown as a toast.
				setResult(RESULT_OK);
				String message = result.optString("message");
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				setJoinTeamButton();
			} else {
				ErrorsDAO.showResponseError(TeamDetailActivity.this, result,
						AppStringsDAO.getAppString(TeamDetailActivity.this, 1259));
			}
			leaveRequest = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Being cancelable lets the user dismiss it, which calls onCancelled with
			// REQ_LEAVE_TEAM.
			ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
					.setMessage(AppStringsDAO.getAppString(context, 1084)).setCancelable(true)
					.setTag("tag_progress")
					.setTitle(AppStringsDAO.getAppString(TeamDetailActivity.this, 1259))
					.setRequestCode(REQ_LEAVE_TEAM).show();
		}
	}

	/**
	 * Sends a join request; success here means the request was accepted as pending, not that the
	 * user joined.
	 */
	private class JoinRequestTask extends AsyncTask<String, Void, JSONObject> {
		private Context context;

		JoinRequestTask(Context context) {
			this.context = context;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return GamificationTeamAPI.requestJoinTeam(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			ProgressDialogFragment frag = ((ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
					"tag_progress"));
			if (frag != null) {
				frag.dismiss();
			}

			final int code = result.optInt("code");

			// Success is code 2054, not 200; its message is looked up by that code as a string and
			// the button becomes the disabled requested label.
			if (code == 2054) {
				TeamDetailActivity.this.setResult(RESULT_OK);
				String message = ErrorsDAO.getErrorMessage(TeamDetailActivity.this, String.valueOf(code), "");
				SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
						.setTitle(AppStringsDAO.getAppString(TeamDetailActivity.this, 1260))
						.setMessage(message)
						.setPositiveButtonText(AppStringsDAO.getAppString(TeamDetailActivity.this, 1001))
						.show();
				setRequestedButton();
			} else {
				ErrorsDAO.showResponseError(TeamDetailActivity.this, result,
						AppStringsDAO.getAppString(TeamDetailActivity.this, 1260));
			}
			joinRequest = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
					.setMessage(AppStringsDAO.getAppString(TeamDetailActivity.this, 1084))
					.setCancelable(true).setTag("tag_progress")
					.setTitle(AppStringsDAO.getAppString(TeamDetailActivity.this, 1260))
					.setRequestCode(REQ_JOIN_TEAM).show();
		}
	}

	/**
	 * Deletes the team and closes the screen on success.
	 */
	private class DeleteTeamTask extends AsyncTask<String, Void, JSONObject> {
		private Context context;

		DeleteTeamTask(Context context) {
			this.context = context;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return GamificationTeamAPI.deleteTeam(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			ProgressDialogFragment frag = ((ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
					"tag_progress"));
			if (frag != null) {
				frag.dismiss();
			}

			final int code = result.optInt("code");

			if (code == -1) {
				SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
						.setTitle(AppStringsDAO.getAppString(context, 1261))
						.setMessage(AppStringsDAO.getAppString(context, 1021))
						.setPositiveButtonText(AppStringsDAO.getAppString(TeamDetailActivity.this, 1001))
						.show();
			} else if (code == 200) {
				// The caller gets RESULT_OK and this screen closes, since the team no longer
				// exists.
				setResult(RESULT_OK);
				finish();
			} else {
				ErrorsDAO.showResponseError(TeamDetailActivity.this, result,
						AppStringsDAO.getAppString(context, 1261));
			}
			deleteTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses REQ_DELETE_TEAM, so cancelling this progress dialog stops deleteTask through
			// onCancelled.
			ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
					.setMessage(AppStringsDAO.getAppString(context, 1084)).setCancelable(true)
					.setTag("tag_progress").setTitle(AppStringsDAO.getAppString(context, 1261))
					.setRequestCode(REQ_DELETE_TEAM).show();
		}
	}
}
