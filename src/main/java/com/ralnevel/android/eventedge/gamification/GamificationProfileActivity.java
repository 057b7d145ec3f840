/*
 * Shows the user's gamification profile: a header with nickname, full name, email and photo, three
 * square cells for rank, total points and completed tasks, and a completed-task list below.
 * onCreate inflates the layout, binds the views, fills the cells from a stored JSON response for
 * the current event, then calls loadUI. loadUI fills the header from ProfileDAO, starts GetPoints
 * to fetch fresh points, colours the cells and swaps in CompletedListFragment. findAllViews must
 * run before updatePoints and loadUI, since both write to the fields it sets. Tapping the photo
 * opens ProfileActivity, and a RESULT_OK return runs loadUI again.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONObject;

public class GamificationProfileActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to know the edit-profile screen returned.
     */
    protected static final int REQUEST_EDITINFO = 12;

    private RoundedImageView iv_userPic;
    private LinearLayout lyt_profileInfo;
    private CustomTextView txt_fname;
    private CustomTextView txt_subTitle;
    private CustomTextView txt_email;
    private View view;

    private LinearLayout rankinglyt;
    private CustomTextView txtRankingPoint;
    private CustomTextView txtRankingPointTag;

    private LinearLayout totalPointlyt;
    private CustomTextView txtTotalPoint;
    private CustomTextView txtTotalPointTag;

    private LinearLayout taskPointlyt;
    private CustomTextView txtTaskPoint;
    private CustomTextView txtTaskPointTag;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflated layout is attached to the base activity's middle area, and every lookup in
        // findAllViews searches this view.
        view = inflater.inflate(R.layout.gamification_profile, getMiddleContent());

        init();
        findAllViews();
        setBackButton();
        // The stored response is shown before the network fetch, so the cells are not left at
        // their placeholders. A parse failure is printed and skipped, which keeps the
        // placeholders.
        String jsonStr = EventPreferenceUtil.getPreference("getGamificationProfileData", EventEdgeApplication.EVENT_ID);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                updatePoints(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadUI();
    }

    private void init() {
        setModuleName(AppStringsDAO.getAppString(GamificationProfileActivity.this, 1096));
    }

    private void findAllViews() {
        txt_fname = (CustomTextView) view.findViewById(R.id.txt_fname);
        txt_subTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);
        txt_email = (CustomTextView) view.findViewById(R.id.txt_email);
        CustomTextView txt_label = (CustomTextView) view.findViewById(R.id.txt_label);
        txt_label.setText(AppStringsDAO.getAppString(this, 1163).toUpperCase());

        // square point cells, a third of the screen width each, capped at 175dp
        View rankingPointView = view.findViewById(R.id.rankingPoint);
        View totalPointView = view.findViewById(R.id.totalPoint);
        View taskPointView = view.findViewById(R.id.taskPoint);

        // A third of the screen width minus a 10dp margin, capped at 175dp. For example, on a 1080
        // px screen where 10dp is 30 px, the width is 360 - 30 = 330. That is kept if 175dp is
        // larger.
        int cellWidth = DeviceUtil.getScreenWidth(this) / 3 - DeviceUtil.convertDpToPixel(10, this);
        int maxCellWidth = DeviceUtil.convertDpToPixel(175, this);
        cellWidth = cellWidth > maxCellWidth ? maxCellWidth : cellWidth;
        // Height equals width, which keeps each cell square.
        int cellHeight = cellWidth;

        rankingPointView.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, cellHeight));
        totalPointView.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, cellHeight));
        taskPointView.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, cellHeight));

        // value points
        txtRankingPoint = (CustomTextView) rankingPointView.findViewById(R.id.txtPoint);
        // Placeholder of 0 until updatePoints writes the real rank.
        txtRankingPoint.setText(String.format(Locale.getDefault(), "%d", 0));
        txtRankingPointTag = (CustomTextView) rankingPointView.findViewById(R.id.txtPointTag);
        rankinglyt = (LinearLayout) rankingPointView.findViewById(R.id.LinearLayoutRound);

        txtTotalPoint = (CustomTextView) totalPointView.findViewById(R.id.txtPoint);
        // The total cell starts with app string 1301. updatePoints later replaces it with the
        // earned-points number.
        txtTotalPoint.setText(AppStringsDAO.getAppString(this, 1301));
        txtTotalPointTag = (CustomTextView) totalPointView.findViewById(R.id.txtPointTag);
        totalPointlyt = (LinearLayout) totalPointView.findViewById(R.id.LinearLayoutRound);

        txtTaskPoint = (CustomTextView) taskPointView.findViewById(R.id.txtPoint);
        txtTaskPoint.setText(String.format(Locale.getDefault(), "%d", 0));
        txtTaskPointTag = (CustomTextView) taskPointView.findViewById(R.id.txtPointTag);
        taskPointlyt = (LinearLayout) taskPointView.findViewById(R.id.LinearLayoutRound);

        iv_userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);
        lyt_profileInfo = (LinearLayout) view.findViewById(R.id.lyt_profileInfo);

        // Minimum width for the task tag, since its text is only set once a successful response
        // arrives.
        txtTaskPointTag.setMinWidth(DeviceUtil.convertDpToPixel(60, this));
    }


    /**
     * The action-bar buttons do nothing on this screen, so these overrides are empty.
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
     * Opened for a result so that onActivityResult can reload the header after the profile is
     * edited.
     */
    protected void goToEditProfile() {
        Intent nextScreen = new Intent(this, ProfileActivity.class);
        nextScreen.putExtra("arg_profile_id", EventEdgeApplication.PROFILE_ID);
        startActivityForResult(nextScreen, REQUEST_EDITINFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the edit screen refreshes. Any other result leaves the
        // screen unchanged.
        if (requestCode == REQUEST_EDITINFO && resultCode == Activity.RESULT_OK) {
            loadUI();
        }
    }

    /**
     * With a null profile the header is left as it is, but the points fetch, cell styling and
     * fragment swap still run. Each call starts a new GetPoints and replaces the list fragment.
     */
    private void loadUI() {
        ProfileVO profile = ProfileDAO.getBasicProfile();
        if (profile != null) {
            if (!TextUtils.isEmpty(profile.getNickName())) {
                txt_fname.setVisibility(View.VISIBLE);
                txt_fname.setText(profile.getNickName());
            } else {
                txt_fname.setVisibility(View.GONE);
            }

            String userName = profile.getFirstName() + " " + profile.getLastName();
            txt_subTitle.setText(userName);

            String email;
            // The email preference is read under the key "-1" for the Pre login type, and under
            // the current event id otherwise.
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                email = EventPreferenceUtil.getPreference("user_email", "-1");
            } else {
                email = EventPreferenceUtil.getPreference("user_email", EventEdgeApplication.EVENT_ID);
            }
            txt_email.setText(email);

            iv_userPic.setDefaultImageResId(R.drawable.default_people);
            if (!TextUtils.isEmpty(profile.getPicture())) {
                // The picture URL is the base URL plus the profile_image_path string plus the
                // stored file name. When there is no file name, null is passed instead.
                iv_userPic.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + profile.getPicture(), EventEdgeApplication.mImageLoader);
            } else {
                iv_userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }
            iv_userPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToEditProfile();
                }
            });
        }
        // Runs in the background. Its result is applied later in onPostExecute, overwriting
        // whatever the cells show by then.
        new GetPoints().execute();

        // Each cell uses one colour for its tag background, round border and number: green for
        // rank, blue for total and red for tasks.
        txtRankingPointTag.setVisibility(View.VISIBLE);
        txtRankingPointTag.setText(AppStringsDAO.getAppString(this, 1161).toUpperCase());
        txtRankingPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_green));
        txtRankingPointTag.setTextSize(11);
        ViewCompat.setBackground(rankinglyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_green));
        txtRankingPoint.setTextColor(ContextCompat.getColor(GamificationProfileActivity.this, R.color.color_gamification_green));

        txtTotalPointTag.setVisibility(View.VISIBLE);
        txtTotalPointTag.setText(AppStringsDAO.getAppString(this, 1162).toUpperCase());
        txtTotalPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_blue));
        txtTotalPointTag.setTextSize(11);
        ViewCompat.setBackground(totalPointlyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_blue));
        txtTotalPoint.setTextColor(ContextCompat.getColor(GamificationProfileActivity.this, R.color.color_gamification_blue));

        // The task tag gets no text here. updatePoints sets it with string 1160.
        txtTaskPointTag.setVisibility(View.VISIBLE);
        txtTaskPointTag.setBackgroundColor(ContextCompat.getColor(GamificationProfileActivity.this, R.color.color_gamification_red));
        txtTaskPointTag.setTextSize(11);
        ViewCompat.setBackground(taskPointlyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_red));
        txtTaskPoint.setTextColor(ContextCompat.getColor(GamificationProfileActivity.this, R.color.color_gamification_red));


        Fragment completedListFragment = new CompletedListFragment();
        FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so repeated loadUI calls don't stack list fragments.
        fmt.replace(R.id.contentProfile, completedListFragment, CompletedListFragment.TAG);
        fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fmt.commit();
    }

    /**
     * Populate profile points
     *
     * @param result gamification profile response
     */
    private void updatePoints(JSONObject result) {
        // Only a non-null response with code 200 updates the cells, so a null or failed fetch
        // keeps the current values. For
        // {"code":200,"pnts_earned":45,"rank":"3","task_completed":2}, total shows 45, rank shows
        // the ranking string formatted with 3, and tasks show 2. Missing keys read as 0 through
        // optInt.
        if (result != null && result.optInt("code") == 200) {
            try {
                txtTotalPoint.setText(String.format(Locale.getDefault(), "%d", result.optInt("pnts_earned")));
                // A rank of "-1" shows app string 1301 instead of a number.
                if (result.optString("rank").equalsIgnoreCase("-1")) {
                    txtRankingPoint.setText(AppStringsDAO.getAppString(GamificationProfileActivity.this, 1301));
                } else {
                    txtRankingPoint.setText(getString(R.string.gamification_leaderboard_ranking_, result.optInt("rank")));
                }
                int taskCompleted = result.optInt("task_completed");
                txtTaskPoint.setText(String.format(Locale.getDefault(), "%d", taskCompleted));
                txtTaskPointTag.setText(AppStringsDAO.getAppString(this, 1160));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the progress bar, calls GamificationAPI off the main thread, then applies the result
     * with updatePoints on the main thread and hides the progress bar.
     */
    private class GetPoints extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return GamificationAPI.updateGamificationProfileAttribute();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            updatePoints(result);
            stopProgressBar();
        }
    }
}
