/*
 * Composes a new social-stream post, a reply to an existing post, or an edit of one, with an
 * optional photo. onCreate copies the intent extras into fields, attaches a ChoosePhotoFragment
 * under a fixed tag and pre-fills the editor for the chosen Action; setDefaultFeedText then adds a
 * default prefix and linkifies mentions and hashtags. The Done button runs doPost, which validates
 * the text. For a compose-message share it returns the text to the caller; otherwise it starts
 * PostFeedTask, which uploads any image, calls manageFeed and returns the action and feed JSON as
 * the activity result. The fields imagePath, feed and replyName are shared between the click
 * handlers, the photo callback and the background task.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.misc.AsyncTask;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter.Action;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter.FeedHolder;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialStreamPostActivity extends AppCompatActivity implements OnClickListener,ChoosePhotoFragment.OnPhotoChooseListener {

    /**
     * Name under which an edited post's already-loaded image is written by
     * CommonUtil.saveImageTemparary, so that imagePath can point at it.
     */
    public static final String DEFAULT_SHARE_IMAGE_NAME = "default_share_image_name";
    private EditText editPost;
    private int featureId;
    /**
     * Local path of the photo to upload. It is set from extras, by onImageSelect or by the Edit
     * branch, and set to null by the discard button; null or empty means no new image is uploaded.
     */
    private String imagePath;
    private ImageView imageSocialSharePreview;
    private View btnDone,replyFeedContent,mainContent;
    private ImageView btnDiscardImage;
    /**
     * JSON of the post being edited or replied to. It stays null when the extra is absent or
     * malformed. After a successful edit PostFeedTask updates it and returns it to the caller.
     */
    private JSONObject feed;
    private Action action;
    private boolean isSocialShare;
    private TextView txtCharleft;
    /**
     * The counter shows remaining/limit, and doPost rejects trimmed text longer than this value.
     */
    private int maxCharLimit = 280;
    private String groupType,rowId,message;
    private long replyTo = -1;
    private Constants.Share shareType;
    private String replyName;
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle arg0) {
        // Sets the enter animation before super.onCreate so it applies to this launch.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
        super.onCreate(arg0);
        // Outside debug builds FLAG_SECURE stops screenshots and screen recording of the composer.
        if (!EventEdgeApplication.isInDebug)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setTheme(R.style.AppBaseTheme);
        GraphicsUtil.setStatusBarColor(this, Color.GRAY);
        setContentView(R.layout.social_feed_post);
        CommonUtil.getHashKey(this);
        // Views must be found first, because every branch below writes into editPost, the preview
        // and the discard button.
        findAllViews();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            featureId = bundle.getInt("extra_feature_id");
            if (bundle.containsKey("extra_feed")) {
                try {
                    // On malformed JSON the exception is only printed and feed stays null.
                    feed = new JSONObject(bundle.getString("extra_feed"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (bundle.containsKey("group_type")){
                groupType = bundle.getString("group_type");
            }
            if (bundle.containsKey("row_id")){
                rowId = bundle.getString("row_id");
            }
            if (bundle.containsKey("arg_message")){
                message = bundle.getString("arg_message");
            }
            if (bundle.containsKey("arg_bitmap_path")){
                imagePath = bundle.getString("arg_bitmap_path");
            }
            if (bundle.containsKey("extra_shareVisible"))
                isSocialShare = bundle.getBoolean("extra_shareVisible");
            if (bundle.containsKey("replyTo"))
                replyTo = bundle.getLong("replyTo");
            if (bundle.containsKey("sharetype")) {
                // Reads the same extras through the intent, because the value is a Serializable
                // enum.
                shareType = (Constants.Share) getIntent().getSerializableExtra("sharetype");
            }
        }

        // Whether the screen was opened for a reply, a new post or an edit
        action = (Action) bundle.getSerializable("extra_action");


        // The same pixel size is used for the fragment's preview and for decoding the image passed
        // in for a New post.
        final int shareImageSize = (int) getResources().getDimension(R.dimen.social_share_preview_size);
        // The fragment receives the upload target size from Constants.UploadImage and the square
        // preview size.
        ChoosePhotoFragment photoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight,
                shareImageSize, shareImageSize);

        // Added under the tag "ChoosePhotoFragment" so that getChoosePhotoFragment can find it
        // again when the preview is tapped.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.socialChoosePhotoFragment, photoFragment, "ChoosePhotoFragment")
                .commit();

        if (action == Action.Edit) {
            String text = feed.optString("feed");
            // A positive p_id marks the edited post as a reply, so the parent author's mention is
            // restored in front of the text.
            if(feed.optInt("p_id")>0){
                replyName =  getReplyingName(ProfileDAO.getName(feed.optString("p_profile_id")));
                editPost.setText(replyName);
                editPost.append(" ");
            }
            editPost.append(text);

            if (!TextUtils.isEmpty(feed.optString("media"))) {
                // If the loader already holds the bitmap, it is saved to a temp file so the image
                // is uploaded again. Otherwise imagePath stays empty, and PostFeedTask reuses the
                // post's existing media name.
                ImageLoader.ImageContainer container = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feed.optString("media"),
                        imageSocialSharePreview, ContextCompat.getDrawable(this, R.drawable.speakerstandard));

                if (container != null && container.getBitmap() != null) {
                    imagePath = CommonUtil.saveImageTemparary(container.getBitmap(), DEFAULT_SHARE_IMAGE_NAME);
                }
                btnDiscardImage.setVisibility(View.VISIBLE);
            }

        } else if (action == Action.Reply) {

            // A reply shows the original post above the editor, with its action bar hidden.
            replyFeedContent =  findViewById(R.id.detailScrollView);
            replyFeedContent.setVisibility(View.VISIBLE);
            replyFeedContent.findViewById(R.id.bottomBar).setVisibility(View.GONE);
            setReplyingFeedContent();

        }else if(action == Action.New){
            editPost.setText(message);

            // The decoded bitmap may be null; setPreviewBitmap then leaves the placeholder and the
            // hidden discard button as they are.
            Bitmap photo = ScalingUtilities.decodeFromFile(imagePath, shareImageSize, shareImageSize,
                    ScalingUtilities.ScalingLogic.CROP);

            setPreviewBitmap(photo);
        }

        // Runs after the branches, so a default prefix is added only when the editor is still
        // empty.
        setDefaultFeedText();
    }

    private void setReplyingFeedContent() {
        RoundedImageView ivUserPic = replyFeedContent.findViewById(R.id.iv_userPic);
        CustomTextView txtTitle = (CustomTextView) replyFeedContent.findViewById(R.id.txtTitle);
        CustomTextView txtsubTitle1 = (CustomTextView) replyFeedContent.findViewById(R.id.txtSubTitle1);
        TextView txtDate = (TextView) replyFeedContent.findViewById(R.id.txtDate);
        LinkEnabledTextView txtDetail = (LinkEnabledTextView) replyFeedContent.findViewById(R.id.txtDetail);
        ImageView imgPhoto = (ImageView) replyFeedContent.findViewById(R.id.imgPhoto);
        CustomTextView txtSubTitle2 = (CustomTextView) replyFeedContent.findViewById(R.id.txtSubTitle2);

        // A usr_id of "1" is treated as the system account: it gets the launcher icon and an app
        // string instead of the user's name.
        boolean isSystemUser= feed.optString("usr_id").equalsIgnoreCase("1");
        ivUserPic.setDefaultImageResId((!isSystemUser) ? R.drawable.default_people : R.drawable.app_launcher_flat);
        FeedHolder.setProfilePicture(ivUserPic, isSystemUser , feed);
        FeedHolder.setJob(txtsubTitle1,feed);
        FeedHolder.setCompany(txtSubTitle2,feed);
        if(isSystemUser){
            txtTitle.setText(AppStringsDAO.getAppString(this,1368));
        }else {
            txtTitle.setText(feed.optString("usr_nm"));
        }

        Calendar cal = Calendar.getInstance();
        // ts is stored in seconds, so it is scaled to milliseconds; for example, 90 becomes 90000.
        cal.setTimeInMillis(feed.optLong("ts") * 1000);
        txtDate.setText(DateUtil.getFeedTimeString(this, cal.getTime(), DateUtil2.getFeedDisplayDate()));
        FeedHolder.setFeedText(txtDetail,feed);
        FeedHolder.setFeedMedia(imgPhoto,feed);
    }

    private ChoosePhotoFragment getChoosePhotoFragment(){
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    /**
     * Binds the views and listeners. The cancel, done, preview and discard clicks all go to
     * onClick below.
     */
    private void findAllViews() {
        mainContent = findViewById(R.id.mainContent);
        ((TextView) findViewById(R.id.txtScreenTitle)).setText(AppStringsDAO.getAppString(this, 1390));

        findViewById(R.id.btnSocialShareCancel).setOnClickListener(this);
        findViewById(R.id.imageSocialSharePreview).setOnClickListener(this);

        btnDone = findViewById(R.id.btnSocialShareDone);
        btnDone.setOnClickListener(this);
        imageSocialSharePreview = ((ImageView) findViewById(R.id.imageSocialSharePreview));
        editPost = (EditText) findViewById(R.id.et_msg);
        editPost.setHint(AppStringsDAO.getAppString(this, 1131));
        // Tapping anywhere in the content area focuses the editor and opens the soft keyboard.
        findViewById(R.id.contentArea).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editPost.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editPost, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnDiscardImage = (ImageView) findViewById(R.id.imageCancel);
        txtCharleft = (TextView) findViewById(R.id.txt_charleft);

        // Each edit refreshes the counter from the full text length, including any mention prefix
        // that doPost later strips.
        editPost.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charTextCount, int start, int before, int count) {
                updateCharLeft(charTextCount.toString().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnDiscardImage.setOnClickListener(this);
    }


    private String getReplyingName(String name){
        StringBuilder builder =  new StringBuilder();
        if(!TextUtils.isEmpty(name)){
            String[] names = name.split(" ");
            if(names.length>0){
                builder.append("@").append(names[0]);
                if(names.length>1){
                    for(int i = 1;i<names.length; i++){
                        builder.append("_").append(names[i]);
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * Fills an empty editor with the reply mention for Reply, or with the event's post term for
     * New. It then links mentions and hashtags and moves the caret to the end.
     */
    private void setDefaultFeedText() {
        String text = editPost.getText().toString();
        if (TextUtils.isEmpty(text)) {
            if (action == Action.Reply) {
                replyName =  getReplyingName(ProfileDAO.getName(feed.optString("usr_id")));
                text = replyName;
            } else if (action == Action.New) {
                // The event's TWITTER_POST_TERM setting is used only when
                // CommonsDAO.hasFeature(14) is true.
                if (CommonsDAO.hasFeature(14)) {
                    text = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
                }
            }

            // A trailing space is added so that typing starts after the prefix and not inside it.
            if (!TextUtils.isEmpty(text)) {
                text += " ";
                editPost.setText(text);
            }
        }
        editPost.requestFocus();

        // Returns the matched text unchanged; with the empty scheme, the link target of "@ann" is
        // just "@ann".
        Linkify.TransformFilter transformfilter = new Linkify.TransformFilter() {
            public String transformUrl(final Matcher match,
                                       String url) {
                return match.group();
            }
        };

        Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        Linkify.addLinks(editPost, mentionPattern, "", null, transformfilter);
        Pattern patternMention = Pattern.compile("#([A-Za-z0-9_-]+)");
        Linkify.addLinks(editPost, patternMention, "", null, transformfilter);
        // The caret is placed after any prefill, and the counter is refreshed for the final
        // length.
        int length = editPost.getText().length();
        editPost.setSelection(length);
        updateCharLeft(length);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnSocialShareCancel:
                finish();
                break;

            case R.id.btnSocialShareDone:
                doPost();
                break;

            // Discarding during an edit also blanks feed's media. PostFeedTask then sends an empty
            // media name, which removes the stored image.
            case R.id.imageCancel:
                if (action == Action.Edit) {
                    if (feed != null) {
                        try {
                            feed.put("media", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                btnDiscardImage.setVisibility(View.GONE);
                imagePath = null;
                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                break;

            // Asks the fragment to pick a photo; the result comes back through onImageSelect.
            case R.id.imageSocialSharePreview:
                ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
                if(choosePhotoFragment != null) {
                    choosePhotoFragment.chooseNewPhoto(this);
                }
                break;
        }
    }

    private void doPost() {
        String msg = editPost.getText().toString().trim();

        // Removes the mention prefix; for example, "@Ann_Lee  hello" becomes "hello". Text that no
        // longer starts with the prefix is sent as typed.
        if(!TextUtils.isEmpty(replyName) && msg.startsWith(replyName)){
            msg = msg.substring(replyName.length()).trim();
        }

        // Only a reply carries a parent id; for every other action it is 0.
        int replyFeedId = (action == Action.Reply) ? feed.optInt("id") : 0;

        // An edit may have empty text and no new image as long as the post still has stored media.
        // Other actions need text or an image.
        if (action == Action.Edit) {
            if (TextUtils.isEmpty(feed.optString("media")) && TextUtils.isEmpty(msg) && TextUtils.isEmpty(imagePath)) {
                CommonUtil.showOKAlert(this, AppStringsDAO.getAppString(this, 1356));
                return;
            }
        } else if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(imagePath)) {
            CommonUtil.showOKAlert(this, AppStringsDAO.getAppString(this, 1356));
            return;
        }

        // The check runs on the trimmed, stripped text, so 281 characters are rejected while 280
        // pass. The placeholder in string 1419 is replaced with the limit.
        if (msg.length() > maxCharLimit) {
            String message = AppStringsDAO.getAppString(SocialStreamPostActivity.this, 1419).replace("%1$@#", String.valueOf(maxCharLimit));
            CommonUtil.showOKAlert(SocialStreamPostActivity.this, message);
            return;
        }

        // A message-board text goes back to the board; it is not posted to the social stream.
        if (shareType == Constants.Share.ComposeMessage) {
            // The typed text is returned under "message" with RESULT_OK, without any network call.
            Intent msgIntent = new Intent();
            msgIntent.putExtra("message", msg);
            setResult(Activity.RESULT_OK, msgIntent);
            finish();
            return;
        }

        // The keyboard is hidden before the progress dialog appears.
        hideKeyBoard();
        new PostFeedTask(action, msg, replyFeedId, imagePath).execute();
    }

    @Override
    public void onImageSelect(Bitmap bitmap, String path) {
        imagePath = path;

        setPreviewBitmap(bitmap);
    }

    /**
     * Shows the bitmap with the load animation and reveals the discard button; a null bitmap
     * changes nothing.
     */
    private void setPreviewBitmap(Bitmap bitmap){
        if(bitmap != null) {
            imageSocialSharePreview.setImageBitmap(bitmap);
            imageSocialSharePreview.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));

            btnDiscardImage.setVisibility(View.VISIBLE);
            btnDiscardImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
        }
    }

    /**
     * Reuses one dialog and only changes its message. It cannot be cancelled, so the user waits
     * for the task, and nothing is shown once the activity is finishing.
     */
    public void showProgressDialog(String progressText) {
        if (isFinishing())
            return;
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        pd.setMessage(progressText);
        if (!pd.isShowing()) {
            pd.show();
        }
    }

    /**
     * Dismisses the dialog only if showProgressDialog has created one.
     */
    public void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void showKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(editPost.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editPost.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Sets the exit animation, which slides the screen back down.
        super.onPause();
        overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
    }

    /**
     * Shows remaining/limit and turns red at 20 or fewer characters left; for example, a length of
     * 260 gives "20/280" in red and 259 gives "21/280" in gray. The value goes negative once the
     * text is over the limit.
     */
    private void updateCharLeft(int length) {
        int charleft = maxCharLimit - length;
        txtCharleft.setText(String.format(Locale.getDefault(), "%d/%s", charleft, maxCharLimit));
        if (charleft <= 20) {
            txtCharleft.setTextColor(Color.RED);
        } else {
            txtCharleft.setTextColor(Color.GRAY);
        }
    }

    /**
     * Posts the feed off the UI thread. Its values are fixed when the task is built, but it still
     * reads and updates the activity's feed, rowId and groupType.
     */
    private class PostFeedTask extends AsyncTask<Void, Void, Integer> {

        private Action action;
        private String feedText, imgPath;
        private int parentId;
        private JSONObject response;

        PostFeedTask(Action action, String feedText, int parentId, String imgPath) {
            this.action = action;
            this.feedText = feedText;
            this.parentId = parentId;
            this.imgPath = imgPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppStringsDAO.getAppString(SocialStreamPostActivity.this, 1084));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The server id of the post is sent only for Edit and Delete; 0 means there is no
            // existing post.
            int feedId = 0;
            if (action == Action.Edit || action == Action.Delete) {
                feedId = feed.optInt("id");
            }

            // Media name to send: the server's name for a new upload, the post's current media for
            // an edit without a new image (possibly "" after a discard), otherwise null.
            String fileName = null;
            if (TextUtils.isEmpty(imgPath)) {
                if (action == Action.Edit) {
                    fileName = feed.optString("media");
                }
            } else {
                String encodedImage = CommonUtil.getBitmapInBase64(imgPath);
                // If encoding returns nothing, no upload is made and the post is sent without
                // media.
                if (!TextUtils.isEmpty(encodedImage)) {
                    response = SocialStreamAPI.uploadMedia(encodedImage, parentId);
                    int code = response.optInt("code");
                    // A failed upload returns its code before manageFeed. response keeps the
                    // upload error for onPostExecute to show.
                    if (code != 200) {
                        return code;
                    }
                    fileName = response.optString("name");
                }
            }

            // rowId and groupType come straight from the launching extras and may be null.
            response = SocialStreamAPI.manageFeed(action, feedText, feedId, parentId, fileName, rowId, groupType);
            int code = response.optInt("code");

            if (code == 200) {
                // On success the local feed copy is updated, so the caller receives the new text
                // and media without reloading.
                if (action == Action.Edit) {
                    try {
                        feed.put("feed", feedText);
                        feed.put("media", fileName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return code;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            hideProgressDialog();
            // New posts and replies are counted in both analytics services, and the result carries
            // the action plus the feed JSON when there is one.
            if (resultCode == 200) {
                if (action == Action.New || action == Action.Reply) {
                    AnalyticsUtil.logEvent("SSPostNum");
                    FlurryAgent.logEvent("SSPostNum");
                }
                Intent intent = new Intent();
                intent.putExtra("extra_action", action);
                if(feed != null) {
                    intent.putExtra("extra_feed", feed.toString());
                }
                if(shareType == Constants.Share.ComposeMessage){
                    Intent msgIntent = new Intent();
                    String message = editPost.getText().toString().trim();
                    msgIntent.putExtra("message",message);
                    setResult(Activity.RESULT_OK,msgIntent);
                }
                setResult(Activity.RESULT_OK, intent);
                // Awards bonus points, 3 for a post with an image and 1 without, matched against
                // the posted text.
                CroutonUtil.consumeBonusPoints(SocialStreamPostActivity.this, TextUtils.isEmpty(imgPath) ? 1 : 3, feedText, CroutonUtil.RuleMatch.Contains, true);
                finish();
            } else {
                // Any non-200 code, from either the upload or manageFeed, is shown as a snackbar
                // built from the last response.
                ErrorsDAO.showSnackbarError(SocialStreamPostActivity.this, findViewById(R.id.mainContent), response);
            }
        }
    }

    /**
     * Base64 of the bitmap, or "" for null.
     */
    private String getPic(Bitmap bitmap) {
        if (bitmap != null)
            return CommonUtil.getBitmapBase64(bitmap);
        else
            return "";
    }

    /**
     * Builds an explicit intent carrying all of the caller's extras; the keys read in onCreate
     * must be in the bundle, including extra_action.
     */
    public static Intent getSocialShareIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SocialStreamPostActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
