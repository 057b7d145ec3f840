/*
 * Shows one group chat topic: the group's row id, type and title come from the launching intent's
 * extras, and a stream fragment lists its posts under a search box and a compose bar. The user
 * types a message and may pick a photo through a hosted chooser fragment. Send runs a background
 * task that uploads the photo, adds the post and broadcasts a refresh. Search text is debounced on
 * a timer and handed to the stream fragment by local broadcast. Edit requests broadcast by the
 * stream while this screen is resumed open a post editor, whose result comes back as another
 * refresh broadcast.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own click listener, search listener and photo-chooser callback, so each of those
 * paths runs through the methods below.
 */
public class UserTopicDetailActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener, View.OnClickListener, ChoosePhotoFragment.OnPhotoChooseListener {

    private CustomSearchView searchView;
    private ImageView imageSocialSharePreview;
    private View view;
    private CustomEditText edtMessage;
    /**
     * Request code for AddUserGroupActivity; an OK result from it closes this screen with OK as
     * well.
     */
    private int REQ_EDIT_GROUP = 101;
    private ImageView btnGo;
    protected ProgressDialog pd;
    private ImageView imgCancel;
    /**
     * Limit, in characters, on the trimmed message; longer input is not posted.
     */
    protected static final int MAX = 280;
    private String groupType;
    /**
     * Both come from extras; rowId is sent as group_id to analytics, to AddUserGroupActivity and
     * to the feed API.
     */
    private String rowId, title;
    /**
     * Path of the chosen photo; when non-empty the next post uploads it. It is cleared by the
     * cancel button and after a successful post.
     */
    private String imagePath;
    /**
     * Edge length in pixels for the preview and the chooser's crop; it is set from a dimension
     * resource in findAllViews.
     */
    private int size;
    /**
     * Request code for the post editor opened by feedActionReceiver; its OK result is relayed as a
     * refresh broadcast.
     */
    private static final int REQUEST_POST_DIALOG = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        boolean visibility = false;
        // Extras are read only when group_type is present; otherwise the ids stay null and the
        // add-user button stays hidden.
        if (bundle != null && bundle.containsKey("group_type")) {
            rowId = bundle.getString("row_id");
            groupType = bundle.getString("group_type");
            title = bundle.getString("row_title");
            visibility = bundle.getBoolean("visibility");
        }
        // Brings back the path of a photo chosen before the activity was recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey("arg_bitmap_path")) {
            imagePath = savedInstanceState.getString("arg_bitmap_path");
            Bitmap bitmap = ScalingUtilities.decodeFromFile(imagePath, size, size, ScalingUtilities.ScalingLogic.CROP);
            setPreviewBitmap(bitmap);
        }
        // A parent is passed, so the layout is attached and inflate returns that parent; view is
        // therefore the middle content group itself. findAllViews searches from it and
        // setErrorView empties it.
        view = LayoutInflater.from(this).inflate(R.layout.topic_detail_list, getMiddleContent());
        // The add-user action is shown only when the launcher passed visibility true.
        if (visibility) {
            setRightActionBtn1Resource(R.attr.add_user_group, false, true);
        }
        setBackButton();

        setModuleName(title);

        // The same event name and group_id map go to both analytics services.
        HashMap<String, String> event = new HashMap<>();
        event.put("group_id", String.valueOf(rowId));
        AnalyticsUtil.logEvent("UserChatDetail", event);
        FlurryAgent.logEvent("UserChatDetail", event);
        findAllViews();
    }

    /**
     * Must run after the layout is inflated, since every lookup goes through view or the activity
     * window.
     */
    private void findAllViews() {

        btnGo = (ImageView) view.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(this);
        ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.progressBar);
        edtMessage = (CustomEditText) view.findViewById(R.id.editComment);
        edtMessage.setHint(AppStringsDAO.getAppString(this, 1184));
        imgCancel = (ImageView) findViewById(R.id.imageCancel);
        imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);
        LinearLayout error_layout = (LinearLayout) view.findViewById(R.id.chatErrorView);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
        imgCancel.setOnClickListener(this);
        imageSocialSharePreview.setOnClickListener(this);
        // The size has to be known before the chooser fragment is created, because the fragment
        // receives it as its crop size.
        size = getResources().getDimensionPixelSize(R.dimen.user_chat_image_preview_size);

        edtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The chooser is put in place by tag on every call, and getChoosePhotoFragment finds it by
        // that same tag.
        ChoosePhotoFragment photoFragment =
                ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, size,
                        size);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.socialChoosePhotoFragment, photoFragment, "ChoosePhotoFragment")
                .commit();
        // The stream fragment is added only when its container is empty, so a recreated activity
        // keeps the existing one. The fragment gets the same extras this activity got and opens on
        // the All tab.
        if (getSupportFragmentManager().findFragmentById(R.id.topic_content) == null) {
            transaction.add(R.id.topic_content,
                    SocialStreamFragment
                            .newInstance(getIntent().getExtras(), SocialStreamFragment.SocialTab.All)).commit();
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Drops the chosen photo so the next post is text only.
            case R.id.imageCancel:
                imgCancel.setVisibility(View.GONE);
                imagePath = null;
                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                btnGo.setEnabled(true);
                break;
            case R.id.btnGo:
                String message = edtMessage.getText().toString().trim();
                hideKeyBoard(edtMessage.getWindowToken());
                // A post needs text or a photo. For example, "   " with no photo trims to empty,
                // so the field shows an error and takes focus.
                if (TextUtils.isEmpty(message) && TextUtils.isEmpty(imagePath)) {
                    edtMessage.setError(AppStringsDAO.getAppString(this, 1185));
                    edtMessage.requestFocus();
                } else if (message.length() > MAX) {
                    return;
                } else {
                    if (edtMessage.getError() != null) {
                        edtMessage.setError(null);
                    }
                    // Posting happens only when one of these two features is enabled; otherwise
                    // the click does nothing.
                    if (CommonsDAO.hasFeature(39) || CommonsDAO.hasFeature(46)) {
                        // The untrimmed text is what gets posted; the trimmed copy is used only
                        // for the checks above.
                        new AddFeedTask().execute(edtMessage.getText().toString());
                    }
                }
                break;
            // Asks the chooser to pick a photo; the chosen image comes back through onImageSelect.
            case R.id.imageSocialSharePreview:
                ChoosePhotoFragment photoFragment = getChoosePhotoFragment();
                if (photoFragment != null) {
                    photoFragment.chooseNewPhoto(this);
                }
                break;
        }
    }

    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    /**
     * A null bitmap is ignored. Otherwise the preview and the cancel button both show with the
     * same load animation.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageSocialSharePreview.setImageBitmap(bitmap);
            imageSocialSharePreview.startAnimation(AnimationUtils
                    .loadAnimation(this, R.anim.photo_load));
            imgCancel.setVisibility(View.VISIBLE);
            imgCancel.startAnimation(AnimationUtils
                    .loadAnimation(this, R.anim.photo_load));
        }
    }

    /**
     * Opens member management for this group; the outcome is handled in onActivityResult.
     */
    @Override
    public void onRightActionButton1Click() {
        Intent intent = new Intent(this, AddUserGroupActivity.class);
        intent.putExtra(AddUserGroupActivity.GROUPID, String.valueOf(rowId));
        intent.putExtra(AddUserGroupActivity.GROUP_NAME, title);
        startActivityForResult(intent, REQ_EDIT_GROUP);
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * Replaces everything in the middle content, the list and the compose bar included, with a
     * single ErrorView.
     */
    public void setErrorView() {
        if (view != null) {
            ViewGroup group = (ViewGroup) view;
            group.removeAllViews();
            ErrorView errorView = new ErrorView(this);
            group.addView(errorView);
        }
    }

    /**
     * Debounces typing. If "a" is typed and then "b" within 800 ms, the first timer is cancelled,
     * so only "ab" is broadcast, 800 ms after the last key. tabId is not used.
     */
    @Override
    public void onSearch(CharSequence query, int tabId) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new SearchTask(query.toString()), 800);
    }

    @Override
    public void onSearchClear() {
        searchView.getSearchBox().clearFocus();
    }

    public String getSeachViewText() {
        return searchView.getText();
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Holds the pending search; onSearch replaces it on each keystroke.
     */
    private Timer timer;

    /**
     * Runs on the timer's thread. LocalBroadcastManager may be called from any thread, and the
     * stream fragment receives the query by broadcast.
     */
    private class SearchTask extends TimerTask {

        private final String search;

        SearchTask(String query) {
            this.search = query;
        }

        @Override
        public void run() {
            // Send local broadcast
            Intent intent = new Intent("SocialStreamFragment.BROADCAST_SEARCH");
            intent.putExtra("extra_search_text", search);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * The first back press clears an active search; the next one leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(getSeachViewText())) {
            searchView.setText("");
        } else {
            super.onBackPressed();
        }
    }

    public void showProgressDialog(int message) {
        showProgressDialog(getString(message));
    }

    /**
     * Safe to call from a worker thread because the dialog work is posted to the UI thread. One
     * dialog is created lazily and reused, and nothing happens once the activity is finishing.
     */
    @Override
    public void showProgressDialog(final String message) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd == null) {
                    pd = new ProgressDialog(UserTopicDetailActivity.this);
                }
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage(message);
                if (!pd.isShowing()) {
                    pd.show();
                }
            }
        });
    }

    /**
     * Called by the chooser; the stored path is what AddFeedTask later uploads.
     */
    @Override
    public void onImageSelect(Bitmap bitmap, String bitmapPath) {
        imagePath = bitmapPath;
        setPreviewBitmap(bitmap);
    }

    @Override
    public void stopProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * An OK from member management makes this screen return OK too and finish. An OK from the post
     * editor turns its extras into a refresh broadcast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQ_EDIT_GROUP == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_POST_DIALOG && resultCode == Activity.RESULT_OK) {
            handleFeedPostIntents(data.getExtras());
        }
    }

    /**
     * Only New, Reply and Edit actions are forwarded, with the full bundle, to the stream
     * fragment's refresh receiver through the handler.
     */
    private void handleFeedPostIntents(final Bundle bundle) {
        if (bundle != null) {
            SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle
                    .getSerializable("extra_action");
            if (action == SocialStreamAdapter.Action.New || action == SocialStreamAdapter.Action.Reply
                    || action == SocialStreamAdapter.Action.Edit) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(UserTopicDetailActivity.this).sendBroadcast(intent);
                    }
                });
            }
        }
    }

    /**
     * Posts one message and, if chosen, the photo; onClick passes the message as the single
     * parameter.
     */
    private class AddFeedTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Zero is passed as the parent both for the media upload and for the post.
         */
        private int parentId = 0;
        private String feedText;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppStringsDAO.getAppString(UserTopicDetailActivity.this, 1084));
            btnGo.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            String fileName = null;
            JSONObject result = null;

            // The photo is uploaded first, and its returned name is attached only when the upload
            // answers code 200. If the upload fails, the post is still made with a null file name.
            if (!TextUtils.isEmpty(imagePath)) {
                String bitmapInBase64 = CommonUtil.getBitmapInBase64(imagePath);
                if (!TextUtils.isEmpty(bitmapInBase64)) {
                    result = SocialStreamAPI.uploadMedia(bitmapInBase64, parentId);
                    if (result != null && result.optInt("code") == 200) {
                        fileName = result.optString("name");
                    }
                }
            }
            // Kept so onPostExecute can pass the posted text to the bonus-points rule.
            feedText = params[0];
            return SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, params[0], parentId, fileName, rowId, groupType);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The send button is re-enabled and the dialog closed whether or not the post
            // succeeded.
            btnGo.setEnabled(true);
            stopProgressDialog();
            if (jsonObject != null && jsonObject.optInt("code") == 200) {
                // Remember whether a photo was posted before the preview is reset
                boolean hadImage = !TextUtils.isEmpty(imagePath);
                btnGo.setEnabled(true);
                edtMessage.setText("");
                imagePath = null;
                imgCancel.setVisibility(View.GONE);
                // Resets the compose bar and the search so the New refresh broadcast below reloads
                // the stream.
                imageSocialSharePreview.setImageResource(R.drawable.ic_action_photo_camera);
                searchView.setText("");
                Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                intent.putExtra("extra_action", SocialStreamAdapter.Action.New);
                LocalBroadcastManager.getInstance(UserTopicDetailActivity.this).sendBroadcast(intent);
                // Passes 3 when the post carried a photo and 1 when it was text only.
                CroutonUtil.consumeBonusPoints(UserTopicDetailActivity.this, hadImage ? 3 : 1, feedText, CroutonUtil.RuleMatch.Contains, true);
            } else {
                // Any response other than code 200, a null response included, is shown as a
                // snackbar error.
                ErrorsDAO.showSnackbarError(UserTopicDetailActivity.this, getMiddleContent(), jsonObject);
            }
        }

    }

    /**
     * Listens for stream actions, tags the bundle with feature id 46 and handles only Edit. For an
     * Edit it opens SocialStreamPostActivity with this group's type and row id plus the bundle,
     * and the result returns as REQUEST_POST_DIALOG.
     */
    private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle
                        .getSerializable("extra_action");
                bundle.putInt("extra_feature_id", 46);
                if (action != null) {
                    switch (action) {
                        case Edit: {
                            Intent groupUserChat = new Intent(UserTopicDetailActivity.this, SocialStreamPostActivity.class);
                            groupUserChat.putExtra("group_type", groupType);
                            groupUserChat.putExtra("row_id", rowId);
                            groupUserChat.putExtras(bundle);
                            startActivityForResult(groupUserChat, REQUEST_POST_DIALOG);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * The receiver is registered only between onResume and onPause, so actions broadcast while
     * this screen is paused are not received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver,
                new IntentFilter("SocialStreamActivity.BROADCAST_ACTION"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
    }
}
