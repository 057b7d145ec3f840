/*
 * Shows an event map image with tappable pins, a pin detail popup and a category filter. onResume
 * posts loadData after a short delay. loadData reads the MapVO and calls requestToSetImage, which
 * either decodes a file already in the app's files directory with ReadLocalFileTask or downloads
 * it on a background thread. Download callbacks are sent as messages to handler so the views are
 * touched on the main thread. After a successful download, handler calls requestToSetImage again,
 * which now finds the file and decodes it. The decoded bitmap goes into mapView, which loads its
 * pins from the bundle built by getBundleForMapPins. Pin taps come back through onImageMapClicked
 * and fill the popup. onActivityCreated must have run findAllViews before any of these paths use
 * the views.
 */
package com.ralnevel.android.eventedge.maps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.ui.NetworkImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.localbitmap.DownloadFileToSD;
import com.ralnevel.android.ui.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;

/**
 * This is the map module screen where we have some filters icons and map image.
 * User can check/uncheck these icons anytime to show/hide pins.
 * 
 */
public class InteractiveImageFragment extends BaseFragment implements DownloadFileToSD.Callback, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, InteractiveImageMapNew.OnImageMapClickedHandler {
    /**
     * Holds the decoded map bitmap and draws the pins; it reports taps back through the
     * OnImageMapClickedHandler methods near the end of the class.
     */
    private InteractiveImageMapNew mapView;
    /**
     * Kept so onDestroyView can cancel a decode that is still running when the view goes away.
     */
    private ReadLocalFileTask readLocalFileTask;
    private Button btnTryAgain;
    private int featureId;
    private int mapId;
    /**
     * When nonzero, the first successful image load centers on this pin and opens its popup;
     * showDefaultMapPin then sets it back to 0 so this happens only once.
     */
    private int defaultMapPinId;
    private FragmentActivity activity;

    private ProgressBar progressMapLoading;

    /**
     * DownloadFileToSD reports through onDownload and onProgress, and those are turned into
     * messages with these codes. arg1 carries the map id, but handleMessage reads only arg2, and
     * only for progress.
     */
    private static final int MSG_MAP_DOWNLOADED = 1;
    private static final int MSG_MAP_LOADING_FAIL = 2;
    private static final int MSG_MAP_PROGRESS = 3;

    private FloatingActionButton fabInfo, fabCategory;
    private TextView textCatCountBadge;
    private Bundle bundle;
    /**
     * Selection string from multiChoiceDialog, null until the user confirms a choice;
     * getBundleForMapPins sends it as catIds so mapView can filter pins.
     */
    private String selectedCatIds = null;
    /**
     * Built lazily in onLoadFinished from the first category cursor, then reused so the selection
     * survives reopening the dialog.
     */
    private MultiChoiceDialog multiChoiceDialog;
    private int LOADER_ID = 51;
    private View lytLocationDetail;
    private TextView txtName, txtDesc, txtSeeDetail;
    private RoundedImageView ivPopup;
    private View lytLocationDetailContent;
    private int categoryCount;
    private MapVO mapVO;
    /**
     * Download thread, interrupted in onDestroyView.
     */
    private Thread thread;

    /**
     * A Handler made with no Looper argument binds to the thread that constructs the fragment,
     * normally the main thread, so handleMessage may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_MAP_DOWNLOADED:
                // After a download succeeds the file exists, so requestToSetImage now takes the
                // local-file branch and decodes it.
                requestToSetImage();
                break;
            case MSG_MAP_LOADING_FAIL:
                // On failure the map and progress bar are hidden and the try-again button is
                // shown; its click runs the same load path again.
                mapView.setVisibility(View.GONE);
                progressMapLoading.setVisibility(View.GONE);
                btnTryAgain.setVisibility(View.VISIBLE);
                break;
            case MSG_MAP_PROGRESS:
                progressMapLoading.setProgress(msg.arg2);
                break;

            default:
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // findAllViews later reaches these views through getView(), which returns this inflated
        // view.
        View contentView = inflater.inflate(R.layout.interactive_image_layout, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: extras are read first so the ids are set, then the views are bound, then
        // handleBackEvent gives the now-built root view focus for the back key.
        activity = getActivity();
        handleIntentExtras();
        findAllViews();
        handleBackEvent();
    }

    private void handleIntentExtras() {
        bundle = getArguments();
        if (bundle != null) {
            // Each key is optional; a missing key leaves its field at 0 on a new fragment.
            if (bundle.containsKey("extra_feature_id")) {
                featureId = bundle.getInt("extra_feature_id");
            }
            if (bundle.containsKey("mapId")) {
                mapId = bundle.getInt("mapId");
            }
            if (bundle.containsKey("mapPinId")) {
                defaultMapPinId = bundle.getInt("mapPinId");
            }
        }
    }

    private void findAllViews() {
        View view = getView();
        btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        // Button label comes from AppStringsDAO by numeric string id, like the other labels here.
        btnTryAgain.setText(AppStringsDAO.getAppString(activity, 1082));
        GraphicsUtil.setDefaultSelector(btnTryAgain);
        btnTryAgain.setOnClickListener(this);

        lytLocationDetail = view.findViewById(R.id.lytLocationDetail);
        lytLocationDetailContent = view.findViewById(R.id.lytLocationDetailContent);

        mapView = (InteractiveImageMapNew) view.findViewById(R.id.mapView);
        mapView.setOnClickListener(this);
        // One pin bitmap is decoded from resources and handed to mapView for drawing the pins.
        mapView.setMapPinBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_pin));
        mapView.addOnImageMapClickedHandler(this);
        // Caps zoom at four times the image's scale.
        mapView.setMaxScale(4f);
        progressMapLoading = (ProgressBar) view.findViewById(R.id.progressMapLoading);
        // Determinate, so the values from MSG_MAP_PROGRESS move the bar.
        progressMapLoading.setIndeterminate(false);

        txtName = (TextView) view.findViewById(R.id.txtName);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        ivPopup = (RoundedImageView) view.findViewById(R.id.ivPopup);
        txtSeeDetail = (TextView) view.findViewById(R.id.txtSeeDetail);
        txtSeeDetail.setText(AppStringsDAO.getAppString(activity, 1280));
        // Setting even a null listener marks the view clickable, so taps on the popup are consumed
        // instead of falling through to the map beneath.
        lytLocationDetail.setOnClickListener(null);
        txtSeeDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tags read here are set in setMapPinDetail. This local featureId belongs to
                // the pin and hides the fragment field. Feature 1 opens ScheduleActivity filtered
                // by the pin's row id as a location id. Every other feature goes through
                // ModuleUtil.openDetail with the row id.
                hideDetailPopup();
                int featureId = Integer.parseInt(v.getTag(R.id.key_tag_feature_id).toString());
                if (featureId == 1) {
                    int locationId = Integer.parseInt(v.getTag(R.id.key_tag_row_id).toString());
                    Intent intent = new Intent(activity, ScheduleActivity.class);
                    intent.putExtra("agenda", true);
                    intent.putExtra("sortmode", 2);
                    intent.putExtra("ARG_LOCATION_ID", String.valueOf(locationId));
                    intent.putExtra("showBack", true);
                    startActivity(intent);
                    return;
                }
                int rowId = Integer.parseInt(v.getTag(R.id.key_tag_row_id).toString());
                ModuleUtil.openDetail(activity, featureId, rowId, true);
            }
        });

        fabCategory = (FloatingActionButton) view.findViewById(R.id.fabCategory);
        textCatCountBadge = (TextView) view.findViewById(R.id.textCatCountBadge);
        fabCategory.setOnClickListener(this);
        fabInfo = (FloatingActionButton) view.findViewById(R.id.fabInfo);
        fabInfo.setOnClickListener(this);
    }

    private void loadData() {
        // Runs only while the fragment is visible to the user; a hidden page waits until
        // setUserVisibleHint calls onResume.
        if (!getUserVisibleHint())
            return;

        // With no map record the screen stays in its starting state, with no image and no error
        // button.
        mapVO = MapDAO.getMap(mapId);
        if(mapVO == null)
            return;

        requestToSetImage();
        // The category button and badge are hidden after each successful record lookup.
        fabCategory.hide();
        textCatCountBadge.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the decode task and interrupting the download thread stop background work
        // that would otherwise report to views that no longer exist.
        try {
            if (readLocalFileTask != null)
                readLocalFileTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (thread != null)
            thread.interrupt();
    }

    private void requestToSetImage() {
        try {
            // Delayed runnables and handler messages can arrive after the fragment is detached;
            // this guard stops them from touching activity or resources.
            if (activity == null || !isAdded()) {
                return;
            }
            // If file exists on local device, read from there else start a
            // download task. Also we apply some resolution check for low
            // end devices, to avoid out of memory exception.
            File file = new File(activity.getFilesDir() + "/" + mapVO.getImg());
            if (file.exists()) {
                readLocalFileTask = new ReadLocalFileTask(mapId, file, activity);
                readLocalFileTask.execute();
            } else {
                // This fragment is passed as the DownloadFileToSD.Callback; its progress and
                // result calls are forwarded through handler.
                thread = new Thread(new DownloadFileToSD(mapId, UrlUtil.EE_BASE_URL + getString(R.string.url_map) + mapVO.getImg(),
                        file.getPath(), this));
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Some low end devices can't handle image loading due to OutOfMemory. To
     * prevent this we will load image file based on it's available memory
     * status.
     * 
     */
    private class ReadLocalFileTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Hides the fragment's mapId; it is the id captured when the task was created and is sent
         * as arg1 on failure.
         */
        private int mapId;
        private File file = null;
        private Context context;

        ReadLocalFileTask(int id, File _file, Context context) {
            this.context = context;
            mapId = id;
            file = _file;
        }

        @Override
        protected Bitmap doInBackground(Void... param) {
            Bitmap bitmap = null;
            try {
                // Any exception ends up as a null bitmap, which onPostExecute reports as a load
                // failure.
                bitmap = decodeFile();
            } catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A null bitmap shows the try-again button. decodeFile deletes a file that fails to
            // decode, so the retry downloads it again.
            if (bitmap == null) {
                Message msg = new Message();
                msg.what = MSG_MAP_LOADING_FAIL;
                msg.arg1 = mapId;
                handler.sendMessage(msg);
                return;
            }

            if (!isCancelled()) {
                mapView.setVisibility(View.VISIBLE);
                progressMapLoading.setVisibility(View.GONE);
                mapView.setImageBitmap(bitmap);
                // Pins load only after the bitmap is set, using the current feature, map and
                // category filter.
                mapView.loadMap(getBundleForMapPins());
                mapView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade));
                // If the fragment has lost its activity the image stays shown but the default pin
                // is skipped.
                if (getActivity() == null)
                    return;

                showDefaultMapPin();
            }

        }

        /**
         * Analyze available memory and decode low resolution image file.
         */
        private synchronized Bitmap decodeFile() {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                // Here we analyze the currently available memory and restrict
                // the pixel count to 1/200 of available memory size.
                int maxMemoryUsage = (int) (info.availMem / 200);

                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the width and height, with no pixel memory allocated;
                // the stream is then closed and a fresh one is opened for the real decode.
                o.inJustDecodeBounds = true;
                FileInputStream boundsStream = new FileInputStream(file);
                try {
                    BitmapFactory.decodeStream(boundsStream, null, o);
                } finally {
                    boundsStream.close();
                }

                // Find the smallest power-of-two scale value whose pixel count fits the limit,
                // since the decoder rounds inSampleSize down to a power of two.
                int scale = 1;
                // Example with a limit of 2,000,000: a 4000x3000 image is 12,000,000 pixels at
                // scale 1 and 3,000,000 at scale 2, then fits at scale 4 with 750,000.
                double usedMemory = o.outWidth * o.outHeight * (1d / Math.pow(scale, 2));
                while (usedMemory > maxMemoryUsage) {
                    scale *= 2;
                    usedMemory = o.outWidth * o.outHeight * (1d / Math.pow(scale, 2));
                }
                Bitmap bitmap;
                FileInputStream imageStream = new FileInputStream(file);
                try {
                    if (scale > 1) {
                        // decode with inSampleSize
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        // inSampleSize 4 decodes that 4000x3000 file to about 1000x750.
                        o2.inSampleSize = scale;
                        bitmap = BitmapFactory.decodeStream(imageStream, null, o2);
                    } else {
                        bitmap = BitmapFactory.decodeStream(imageStream, null, null);
                    }
                } finally {
                    imageStream.close();
                }
                // A file that fails to decode, for example a partial download, is removed so the
                // next attempt downloads it again instead of failing on the same file.
                if (bitmap == null) {
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    // The scale and the width are joined with no separator, so a scale of 4 and a
                    // width of 1000 log as "Scale:41000".
                    Log.d("TAG", "Scale:" + scale + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                }
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on both the return path and the exception path, after the large allocation.
                System.gc();
            }
            // Reached only when an exception was caught, such as a missing file; the caller treats
            // this as failure.
            return null;
        }
    }

    /**
     * Keys are read by mapView.loadMap; catIds is null until the user confirms a category choice.
     */
    private Bundle getBundleForMapPins() {
        Bundle arg = new Bundle();
        arg.putInt("extra_feature_id", featureId);
        arg.putInt("mapId", mapId);
        arg.putString("catIds", selectedCatIds);
        return arg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnTryAgain:
            // Retry swaps the button for the progress bar and repeats the local-file-or-download
            // choice.
            btnTryAgain.setVisibility(View.GONE);
            progressMapLoading.setVisibility(View.VISIBLE);
            requestToSetImage();
            break;
        case R.id.fabCategory:
            // The loader is asynchronous and multiChoiceDialog is built only in onLoadFinished, so
            // the first tap normally just starts loading and a later tap opens the dialog.
            if (multiChoiceDialog == null) {
                loadCategories(bundle);
            }
            if (multiChoiceDialog == null)
                break;
            // Preselects the current filter so the dialog opens with the last confirmed choice.
            multiChoiceDialog.setSelectedCategories(selectedCatIds);
            multiChoiceDialog.show(AppStringsDAO.getAppString(activity, 1001), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Acts only when the selection changed: the badge is refreshed, the new string
                    // is stored, and pins are reloaded with it and redrawn.
                    if (!multiChoiceDialog.getSelectionString().equals(selectedCatIds)) {
                        showHideCatCountBadge();
                        selectedCatIds = multiChoiceDialog.getSelectionString();
                        mapView.loadMap(getBundleForMapPins());
                        mapView.invalidate();
                    }
                }
            });
            break;
        case R.id.fabInfo:
            // The info dialog opens only for feature 49 with no default pin pending; its image URL
            // comes from the event setting "ee_imap_msg".
            if (featureId == 49 && defaultMapPinId == 0)
                showView(activity, EventSettings.getString("ee_imap_msg", EventEdgeApplication.EVENT_ID),
                        R.drawable.screen_img_interactive);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDownload(boolean isSuccessful, int mapId, String result, String message) {
        if (isSuccessful) {
            Message msg = new Message();
            msg.what = MSG_MAP_DOWNLOADED;
            msg.arg1 = mapId;
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = MSG_MAP_LOADING_FAIL;
            msg.arg1 = mapId;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onProgress(int mapId, int progress) {
        Message msg = new Message();
        msg.what = MSG_MAP_PROGRESS;
        msg.arg1 = mapId;
        msg.arg2 = progress;
        handler.sendMessage(msg);
    }

    private void showDefaultMapPin() {
        // The runnable runs 250 ms after the image is set. It centers on the pin, opens its popup,
        // then clears the id so later image loads, such as after onResume, do not re-center.
        if (defaultMapPinId != 0) {
            // Request to show map after some delay.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mapView.centerAndShowArea(defaultMapPinId);
                    loadSelectedPin(defaultMapPinId);
                    defaultMapPinId = 0;
                }
            }, 250);
        }
    }

    private void loadSelectedPin(int pinId) {
        // Reads the pin detail from MapDAO; a null result leaves the popup unchanged.
        final MapPinDetailVO mapPinDetail = MapDAO.getMapPinDetail(pinId);

        if (mapPinDetail != null) {
            // If a popup is already open, it slides down first and the new content is filled in
            // and shown only when that animation ends. Without the listener, the old popup's text
            // would change while it is still on screen.
            if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pull_down);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setMapPinDetail(mapPinDetail);
                        showDetailPopup();
                    }
                });
                lytLocationDetail.startAnimation(animation);
                // Visibility changes at once; the animation still plays on the view.
                lytLocationDetail.setVisibility(View.GONE);
            } else {
                setMapPinDetail(mapPinDetail);
                showDetailPopup();
            }
        }
    }

    private void setMapPinDetail(MapPinDetailVO item) {
        // isAdded guards the getString and getActivity calls below.
        if (item != null && isAdded()) {
            txtName.setText(item.getTitle());
            if (!TextUtils.isEmpty(item.getDescription())) {
                txtDesc.setText(item.getDescription());
                txtDesc.setVisibility(View.VISIBLE);
            } else {
                txtDesc.setVisibility(View.GONE);
            }

            // See-detail starts hidden. It is shown only for feature 1 with at least one agenda
            // entry at this location, or for feature 8 when an event_exhibitors row exists for the
            // pin.
            txtSeeDetail.setVisibility(View.GONE);
            if (item.getFeatureId() == 1) {
                int agendaCount = ScheduleDAO.getAgendaCountByLocId(item.getRowId());
                if (agendaCount > 0) {
                    txtSeeDetail.setVisibility(View.VISIBLE);
                    // Replaces the description with a localized line in which the placeholder
                    // %1$@# becomes the count; with 3 entries, "3" goes in its place.
                    txtDesc.setText(AppStringsDAO.getAppString(getActivity(), 1389).replace("%1$@#",
                            String.valueOf(agendaCount)));
                    txtDesc.setVisibility(View.VISIBLE);
                } else
                    txtDesc.setVisibility(View.GONE);
            } else if (item.getFeatureId() == 8) {
                if (ModuleUtil.checkDetailExist("event_exhibitors", "exhibitor_id", item.getRowId(),
                        featureId)) {
                    txtSeeDetail.setVisibility(View.VISIBLE);
                }
            }
            // The default image shows while the pin icon loads through the shared image loader, or
            // if it fails.
            ivPopup.setDefaultImageResId(R.drawable.map_popup_img_default);
            ivPopup.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.url_map_popup_icon) + item.getIcon(), EventEdgeApplication.mImageLoader);
            // Tags read by the see-detail click handler in findAllViews.
            txtSeeDetail.setTag(R.id.key_tag_feature_id, item.getFeatureId());
            txtSeeDetail.setTag(R.id.key_tag_row_id, item.getRowId());

            // Falls back to light gray when the pin's outline color can't be parsed.
            int borderColor = GraphicsUtil.parseColor(item.getOutlineColor(), Color.LTGRAY);
            // Casts the content layout's background to GradientDrawable and sets its stroke to 2
            // dp in the pin's color.
            GradientDrawable border = (GradientDrawable) lytLocationDetailContent.getBackground();
            border.setStroke(DeviceUtil.convertDpToPixel(2f, activity), borderColor);
        }
    }

    private void showDetailPopup() {
        if (lytLocationDetail != null) {
            lytLocationDetail.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pull_up));
            lytLocationDetail.setVisibility(View.VISIBLE);
        }
    }

    protected void hideDetailPopup() {
        // Does nothing when the popup is already hidden, so it can be called freely on map misses,
        // back presses and page changes.
        if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
            lytLocationDetail.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pull_down));
            lytLocationDetail.setVisibility(View.GONE);
        }
    }

    public void loadCategories(Bundle args) {
        try {
            // The first call creates the loader and later calls restart it, so args are read
            // again. forceLoad starts the query right away.
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the fragment's argument bundle, passed through loadCategories from the category
        // button.
        return MapDAO.getAssignedCategories(activity, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The dialog is built only from the first cursor; later loads only refresh the badge.
        if (multiChoiceDialog == null) {
            multiChoiceDialog = new MultiChoiceDialog(activity, cursor, "category_name", "_id",
                    selectedCatIds);
            multiChoiceDialog.setTitle(AppStringsDAO.getAppString(activity, 1052));
        }
        showHideCatCountBadge();
    }

    private void showHideCatCountBadge() {
        int selectedCatCount = multiChoiceDialog.getSelectedCount();
        // The badge is hidden when no categories are selected or when the selected count equals
        // categoryCount. Otherwise it shows the number selected.
        if (selectedCatCount == categoryCount || selectedCatCount == 0) {
            textCatCountBadge.setVisibility(View.GONE);
        } else {
            textCatCountBadge.setText(String.valueOf(selectedCatCount));
            textCatCountBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onImageMapClicked(int pinId) {
        loadSelectedPin(pinId);
    }

    @Override
    public void onPinClicked(int pinId) {

    }

    @Override
    public void onBubbleClicked(int bubbleId) {

    }

    @Override
    public void onMissedClicked() {
        hideDetailPopup();
    }

    /**
     * This will share map of current feature and current event.
     */
    protected void shareMap() {
        // Feature id 49 and this map's id select the sharing text.
        String defaultMsg = CommonsDAO.getSharingText(49, String.valueOf(mapId));
        String message = defaultMsg;
        // When the sharing type isn't custom, a localized template wraps the default text: %1$@#
        // becomes the map title and %2$@# the default text.
        if (!CommonsDAO.isSharingTypeCustom() && mapVO != null) {
            message = AppStringsDAO.getAppString(getActivity(), 1433).replace("%1$@#", mapVO.getTitle())
                    .replace("%2$@#", defaultMsg);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        bundle.putString("arg_message", message);
        if (mapVO != null) {
            // Attaches the local map image only if it has already been downloaded.
            File file = new File(activity.getFilesDir() + "/" + mapVO.getImg());
            if (file.exists()) {
                bundle.putString("arg_bitmap_path", file.getAbsolutePath());
            }
        }
        Intent intent = SocialStreamPostActivity.getSocialShareIntent(activity, bundle);
        startActivity(intent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the user pages away from a shown fragment, an open popup is closed.
        if (isVisible()) {
            if (!isVisibleToUser) { // If we are becoming invisible, hide detail
                                    // popup.
                hideDetailPopup();
            }
        }
        // Calls onResume by hand only if the fragment is already resumed; otherwise the normal
        // lifecycle will call it.
        if (isVisibleToUser && isResumed()) { // Only manually call onResume if
                                              // fragment is already visible
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pages that are resumed but not visible skip loading.
        if (!getUserVisibleHint()) {
            return;
        }

        // Load the map after a short delay.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadData();
            }
        }, 250);
    }

    private void handleBackEvent() {
        /* If back pressed, hide popup box else finish activity. */
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is handled. It closes an open popup, or otherwise
                // finishes the host activity, and returns true so the event is consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
                            hideDetailPopup();
                        } else {
                            activity.finish();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Kept as a field so the close icon's click listener can dismiss the dialog.
     */
    private AlertDialog alertDialog = null;
    
    private void showView(Context context, String strImageUrl, int defaultImg) {
        View view = LayoutInflater.from(context).inflate(R.layout.interactive_info_view, null);
        NetworkImageView ivInfo = (NetworkImageView) view.findViewById(R.id.ivInfo);
        ivInfo.setDefaultImageResId(defaultImg);
        // An empty URL is passed as null, so the view shows the default image.
        if (!TextUtils.isEmpty(strImageUrl)) {
            ivInfo.setImageUrl(strImageUrl, EventEdgeApplication.mImageLoader);
        } else {
            ivInfo.setImageUrl(null, EventEdgeApplication.mImageLoader);
        }
        view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog = new AlertDialog.Builder(context).setCancelable(true).setView(view).create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
    }
}
