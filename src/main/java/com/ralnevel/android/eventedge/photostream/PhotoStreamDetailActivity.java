/*
 * Shows a swipeable pager of photos taken from a JSON array in the launching intent, with a
 * caption panel, a like control and download and share action buttons. onCreate runs a fixed
 * sequence: read extras, inflate the layout, bind views, attach listeners, then fill values, since
 * later steps read imageList and the bound views. Liking runs in an AsyncTask that calls
 * PhotoStreamAPI.likePhoto, edits the photo's JSON object inside imageList and returns the changed
 * objects to the caller through setResult. Downloading needs storage permission; when it is
 * missing, the request is made and the download resumes in onRequestPermissionsResult.
 */
package com.ralnevel.android.eventedge.photostream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.twitter.TweetListAdapter;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDetailActivity extends BaseActivity {

    /**
     * Builds the pages from imageList; share and download use getFragment to reach the current
     * page's image view.
     */
    private PhotoStreamPagerAdapter mediaAdapter;
    private ViewPager viewPager;
    public static int width;
    private final int ANIMATION_DURATION = 300;
    private TextView caption;
    /**
     * Index of the page to open on, from the "currentIndex" extra, default 0.
     */
    private int current_page_number;
    private RelativeLayout captionLayout;
    private View view;
    /**
     * Bundle key that carries the caption panel's visibility across activity re-creation.
     */
    private static final String CAPTIONVISIBLE = "captionvisible";
    /**
     * Tracks whether the caption panel is shown; image taps and page changes both flip it.
     */
    private Boolean isCaptionVisible = false;
    /**
     * Parsed "photoArray"; each object supplies caption, is_like, likes, photo_id and image, and
     * LikeTask writes new like values back into these same objects.
     */
    private JSONArray imageList;
    /**
     * At most one like request is kept; starting a new one cancels the previous one.
     */
    private LikeTask likeTask;
    private CustomTextView txtLike;
    /**
     * From the TweetListAdapter.FLAG_SHOW_BTN extra, default true; false hides the like control.
     */
    private boolean isShow = true;
    /**
     * Chooses the sharing configuration and can enable downloads; stays 32 unless the
     * "extra_feature_id" extra is present.
     */
    private int featureId = 32;
    /**
     * Like-count template whose "%1$@#" placeholder setLikeCount replaces with the number.
     */
    private String arg1Likes;
    /**
     * Created on the first successful like and kept for the activity's life, mapping page index to
     * that photo's updated JSON text; each success puts the whole map in the result intent.
     */
    private HashMap<Integer, String> likedJSONMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start hides the caption; a re-created activity restores the saved flag.
        if (savedInstanceState == null) {
            isCaptionVisible = false;
        } else {
            isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
        }
        GraphicsUtil.setStatusBarColor(this, Color.BLACK);
        // Extras must be read first because findAllViews and setValues index into imageList.
        handleIntentExtras();
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void handleIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                current_page_number = bundle.getInt("currentIndex", 0);
                // A malformed "photoArray" throws JSONException, which is only logged; the page
                // index read above keeps its value and isShow and featureId keep their defaults.
                imageList = new JSONArray(bundle.getString("photoArray"));
                isShow = bundle.getBoolean(TweetListAdapter.FLAG_SHOW_BTN, true);
                if (bundle.containsKey("extra_feature_id")) {
                    featureId = bundle.getInt("extra_feature_id", 32);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void init() {
        // Inflating with a parent attaches the layout and returns that parent, so view is the
        // middle container that findAllViews searches.
        view = inflater.inflate(R.layout.photostream_detail, getMiddleContent());
        setBackButton();
        setDetailModuleName();
        arg1Likes = AppStringsDAO.getAppString(this, 1393);
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        caption = (TextView) view.findViewById(R.id.txt_caption);
        // Lets a long caption scroll inside its TextView rather than growing the panel.
        caption.setMovementMethod(new ScrollingMovementMethod());
        captionLayout = (RelativeLayout) view.findViewById(R.id.captionLayout);
        captionLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.photstream_gray));
        txtLike = (CustomTextView) view.findViewById(R.id.txtLike);

        if (!isShow) {
            txtLike.setVisibility(View.GONE);
        }

        // The second right action button (share) is set up only when sharing is enabled for
        // featureId.
        if (CommonsDAO.isHasSharing(featureId)) {
            setRightActionBtn2Resource(R.drawable.share, R.drawable.share_black);
        }

        // optJSONObject returns null for an index outside the array, so a bad starting index
        // leaves the caption empty.
        JSONObject object = imageList.optJSONObject(current_page_number);
        if (object != null) {
            if (!TextUtils.isEmpty(object.optString("caption")))
                caption.setText(object.optString("caption"));
        }
    }

    private void setListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page refreshes caption, like icon and count from its own
                // object in imageList.
                caption.setText(imageList.optJSONObject(position).optString("caption"));
                setLikeIcon(CommonUtil.toBoolean(imageList.optJSONObject(position).optString("is_like")));
                setLikeCount(imageList.optJSONObject(position).optInt("likes"));
                // A hidden panel animates to full opacity at its resting position; a shown one
                // fades out while sliding down by its own height. The flag flips in both branches.
                if (!isCaptionVisible) {
                    ViewPropertyAnimator.animate(captionLayout).alpha(1).translationY(0).setDuration(ANIMATION_DURATION);
                    ViewPropertyAnimator.animate(captionLayout).alpha(1).translationY(0).setDuration(ANIMATION_DURATION);
                    isCaptionVisible = !isCaptionVisible;
                } else {
                    ViewPropertyAnimator.animate(captionLayout).alpha(0).translationY(captionLayout.getHeight()).setDuration(ANIMATION_DURATION);
                    isCaptionVisible = !isCaptionVisible;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        txtLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The like always applies to the page currently shown in the pager.
                like(imageList.optJSONObject(viewPager.getCurrentItem()));
            }
        });
    }

    public void like(JSONObject object) {
        // Offline, only a message is shown and no request is made.
        if (!NetworkUtil.isOnline(this)) {
            showMessage(this, AppStringsDAO.getAppString(this, 1021));
            return;
        } else {
            // cancel(false) does not interrupt a running doInBackground, but AsyncTask then skips
            // onPostExecute, so a superseded request never updates the UI.
            checkforNullforFavoriteTask();
            // The task reads the current page's object straight from imageList, so its edits land
            // in the shared array.
            likeTask = new LikeTask(this, imageList.optJSONObject(viewPager.getCurrentItem()));
            likeTask.execute();
        }
    }

    private void checkforNullforFavoriteTask() {
        if (likeTask != null) {
            likeTask.cancel(false);
            likeTask = null;
        }
    }

    private void setValues() {
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        mediaAdapter = new PhotoStreamPagerAdapter(getSupportFragmentManager(), imageList);
        // The adapter's page count comes from the array length.
        mediaAdapter.setCount(imageList.length());
        viewPager.setAdapter(mediaAdapter);
        viewPager.setCurrentItem(current_page_number);
        setRightActionBtn1Resource(R.drawable.material_downloaded,R.drawable.material_downloaded_black);

        // The download button shows when the event setting "allow_photo_download" is true (default
        // false) or when featureId is 14; otherwise it is hidden.
        if (EventSettings.getBoolean("allow_photo_download", EventEdgeApplication.EVENT_ID, false) || featureId == 14) {
            setRightActionBtn1Visibility(true);
        } else {
            setRightActionBtn1Visibility(false);
        }

        // Fills the starting page's caption, like icon and count from its object.
        JSONObject jsonObject = imageList.optJSONObject(current_page_number);
        if (jsonObject != null) {
            caption.setText(jsonObject.optString("caption"));
            setLikeIcon(CommonUtil.toBoolean(jsonObject.optString("is_like")));
            setLikeCount(jsonObject.optInt("likes"));
        }
    }

    private void setLikeCount(int likes) {
        // Example: with likes 5 the template has "%1$@#" replaced by "5"; a count of 0 or less
        // clears the text.
        if (likes > 0) {
            txtLike.setText(arg1Likes.replace("%1$@#", String.valueOf(likes)));
        } else {
            txtLike.setText("");
        }
    }

    private void setLikeIcon(boolean islike) {
        if (islike) {
            // The heart is drawn as the bottom compound drawable; selected or plain follows the
            // liked state.
            txtLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.photo_like_icon_selected);
        } else {
            txtLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.photo_like_icon);
        }
        // Applies the "block_photo_like" rule after every icon change, so enabled state always
        // matches the shown like state.
        likable(islike);
    }

    public void OnclickofImageview() {
        // The panel is made visible before animating so that fading in has an effect.
        captionLayout.setVisibility(View.VISIBLE);
        if (isCaptionVisible) {
            ViewPropertyAnimator.animate(captionLayout).alpha(0).translationY(captionLayout.getHeight()).setDuration(ANIMATION_DURATION);
        } else {
            ViewPropertyAnimator.animate(captionLayout).alpha(1).translationY(0).setDuration(ANIMATION_DURATION);
        }
        isCaptionVisible = !isCaptionVisible;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved here so onCreate can restore the panel state after re-creation.
        outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs one like or unlike for one photo object; liked is set in the background and read again
     * in onPostExecute.
     */
    private class LikeTask extends AsyncTask<Void, Void, JSONObject> {

        private String liked;
        Context context;
        private JSONObject object;

        LikeTask(Context context, JSONObject object) {
            this.context = context;
            this.object = object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd is the progress dialog held by the base activity; touches outside it do not
            // dismiss it while the request runs.
            showProgressDialog(AppStringsDAO.getAppString(context, 1084));
            if (pd != null) {
                pd.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            // Toggles the current state: a liked photo sends "0" (unlike), any other sends "1".
            if (CommonUtil.toBoolean(object.optString("is_like"))) {
                liked = "0";
            } else {
                liked = "1";
            }

            return PhotoStreamAPI.likePhoto(object.optString("photo_id"), liked);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                stopProgressDialog();
                // Only code 200 counts as success; any other response goes to ErrorsDAO, and
                // exceptions such as a null response are caught and logged.
                if (jsonObject.optInt("code") == 200) {
                    // Example: likes 4 with liked "1" becomes 5, the icon turns selected and bonus
                    // points are consumed with 14; with liked "0" it becomes 3 and the icon turns
                    // plain.
                    int likes = object.optInt("likes");
                    if (liked.equals("0")) {
                        likes = likes - 1;
                        setLikeIcon(false);
                    } else {
                        likes = likes + 1;
                        setLikeIcon(true);
                        CroutonUtil.consumeBonusPoints(PhotoStreamDetailActivity.this, 14);
                    }
                    // Writing into the shared object lets later page selections and the adapter
                    // show the new state.
                    object.put("likes", likes);
                    object.put("is_like", liked);
                    mediaAdapter.notifyDataSetChanged();
                    setLikeCount(object.optInt("likes"));

                    Intent broadcast = new Intent();
                    if (likedJSONMap == null) {
                        likedJSONMap = new HashMap<Integer, String>();
                    }

                    // The key is the page index shown when the response arrives.
                    likedJSONMap.put(viewPager.getCurrentItem(), object.toString());
                    broadcast.putExtra("likedJsonMap", likedJSONMap);
                    setResult(Activity.RESULT_OK, broadcast);

                } else {
                    ErrorsDAO.showResponseError(PhotoStreamDetailActivity.this, jsonObject, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRightActionButton1Click() {
        // Downloads at once only when permission is already held; otherwise the request is made
        // and onRequestPermissionsResult resumes the download.
        if (assertStoragePermission()) {
            downloadImage();
        }
    }

    @Override
    public void onRightActionButton2Click() {
        sharePhoto();
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }


    public void sharePhoto() {
        Bitmap bitmap = null;
        // Example: if template 1433 is "%1$@# - %2$@#", caption "Stage" and sharing text "Join us"
        // give "Stage - Join us"; a custom sharing type keeps the sharing text alone.
        String message = CommonsDAO.getSharingText(featureId, null);
        if (!CommonsDAO.isSharingTypeCustom()) {
            message = AppStringsDAO.getAppString(this, 1433).
                    replace("%1$@#", imageList.optJSONObject(viewPager.getCurrentItem()).optString("caption")).
                    replace("%2$@#", message);
        }

        PhotoStreamImageFragment fragment = mediaAdapter.getFragment(viewPager.getCurrentItem());
        ImageLoader.ImageContainer container = null;
        String path = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
        boolean hasExtPic = !TextUtils.isEmpty(path);
        if (hasExtPic) {
            // Absolute http or https paths are loaded as they are; other paths are appended to
            // EE_BASE_URL plus the url_photostream string.
            if (path.startsWith("http")) {
                // Volley's ImageLoader hands back a container whose bitmap is ready at once only
                // when the image is already cached; otherwise bitmap stays null here.
                container = EventEdgeApplication.mImageLoader.get(path, fragment.getImageView());
            } else {
                container = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"),
                        fragment.getImageView());
            }
        }
        bitmap = null;
        if (fragment != null && container != null && container.getBitmap() != null) {
            bitmap = container.getBitmap();
        }

        Bundle bundle = null;
        bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        bundle.putString("arg_message", message);
        // The bitmap is written to a temporary file under a fixed name, and that file path goes to
        // the post screen together with the message, feature id and New action.
        bundle.putString("arg_bitmap_path", CommonUtil.saveImageTemparary(bitmap, "default_share_image_name"));
        startActivity(SocialStreamPostActivity.getSocialShareIntent(this, bundle));

    }

    private void likable(boolean isLiked) {
        // With "block_photo_like" on, an already liked photo's control is disabled and half
        // transparent so it cannot be unliked; in every other case it is enabled at full opacity.
        boolean blockPhotoLike = EventSettings.getBoolean("block_photo_like", EventEdgeApplication.EVENT_ID);
        if (blockPhotoLike && isLiked) {
            txtLike.setEnabled(false);
            txtLike.setAlpha(0.5f);
        } else {
            txtLike.setEnabled(true);
            txtLike.setAlpha(1.0f);
        }
    }

    private void downloadImage() {
        PhotoStreamImageFragment fragment = mediaAdapter.getFragment(viewPager.getCurrentItem());
        ImageLoader.ImageContainer container = null;
        // The image URL is built the same way as in sharePhoto, prefixing relative paths with the
        // photostream base URL.
        boolean hasExtPic = !TextUtils.isEmpty(imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"));

        if (hasExtPic) {
            String path = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
            if (path.startsWith("http")) {
                container = EventEdgeApplication.mImageLoader.get(path, fragment.getImageView());
            } else {
                container = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + path, fragment.getImageView());
            }
        }

        // Saving needs both a bitmap already in the loader's cache and a non-empty path back from
        // CommonUtil; a missing bitmap or an empty path shows app string 1334.
        if (fragment != null) {
            if (container != null && container.getBitmap() != null) {
                // The file name is the decimal hashCode of the image path, for example "abc" gives
                // 96354, and can be negative; the same path always maps to the same name.
                String path = CommonUtil.downloadImageAt(container.getBitmap(), String.valueOf(imageList.optJSONObject(viewPager.getCurrentItem()).optString("image").hashCode()), EventEdgeApplication.downloadFileUrl);
                if (!TextUtils.isEmpty(path)) {
                    showMessage(this, AppStringsDAO.getAppString(this, 1470).replace("%1$@#", EventEdgeApplication.downloadFileUrl));
                    // Both the scan broadcast and MediaScannerConnection.scanFile register the
                    // saved file with the media store.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                } else {
                    showMessage(PhotoStreamDetailActivity.this, AppStringsDAO.getAppString(this, 1334));
                }
            } else {
                showMessage(PhotoStreamDetailActivity.this, AppStringsDAO.getAppString(PhotoStreamDetailActivity.this, 1334));
            }
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to resume the download.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1504;

    protected boolean assertStoragePermission() {
        boolean granted = true;
        // Storage counts as missing when write is denied; only when it is held does the download
        // go ahead at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            // If rationale should show for write or read, an explanatory dialog is shown first and
            // its button makes the request; otherwise both permissions are requested straight
            // away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setTitle(AppStringsDAO.getAppString(this, 1451))
                        .setMessage(AppStringsDAO.getAppString(this, 1471))
                        .setPositiveButton(AppStringsDAO.getAppString(this, 1001), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PhotoStreamDetailActivity.this.requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
                            }
                        }).setCancelable(false).create().show();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
            }
        }
        // False means a request is pending, and the caller must not download now.
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSIONS:
                // Only the first result is checked, which is write storage since it comes first in
                // the requested array.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    downloadImage();
                } else {
                    // A denial where no rationale should be shown gets a dialog pointing to
                    // settings, with a name string substituted into app string 1460; any other
                    // denial gets a short toast.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this).setTitle(R.string.application_name)
                                .setMessage(AppStringsDAO.getAppString(this, 1472)
                                        + "\n\n" + AppStringsDAO.getAppString(this, 1460).replace("%1$@#", getString(uk.co.senab.photoview.R.string.app_name)))
                                .setPositiveButton(AppStringsDAO.getAppString(this, 1001), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setCancelable(false).create().show();
                    } else {
                        Toast.makeText(this, AppStringsDAO.getAppString(this, 1472), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Request codes not issued here go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
