/*
 * Lets a host activity get a photo from a camera app or the gallery through a headless fragment.
 * chooseNewPhoto first checks the camera permission, and the storage permission below Android Q.
 * When they are already granted, or once onRequestPermissionsResult reports them granted,
 * getImageFromGalleryCamera opens a chooser. That chooser offers a gallery pick plus one capture
 * intent per camera activity, and every capture intent writes to the FileProvider URI kept in
 * cameraOutputFileUri. onActivityResult turns the result into a file path and either passes that
 * path straight to the listener, or decodes it, scales and saves it, and passes a preview bitmap.
 * The size limits come from the arguments read in onActivityCreated, and the listener is the host
 * activity when it implements OnPhotoChooseListener.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.FileUtils;
import com.ralnevel.android.eventedge.util.ScalingUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.R;

/**
 * This headless fragment provide option to choose photo from gallery/camera.
 */
public class ChoosePhotoFragment extends Fragment {
    public final static String TAG = ChoosePhotoFragment.class.getSimpleName();

    /**
     * Argument keys written by getInstance and read back in onActivityCreated, so the limits
     * survive fragment recreation.
     */
    private final static String ARG_MAX_WIDTH = "arg_max_width";
    private final static String ARG_MAX_HEIGHT = "arg_max_height";
    private final static String ARG_MAX_PREVIEW_WIDTH = "arg_max_preview_width";
    private final static String ARG_MAX_PREVIEW_HEIGHT = "arg_max_preview_height";
    /**
     * Saved-state key for the camera output URI, so a capture result that arrives after the
     * activity was recreated can still find its file.
     */
    private final static String STATE_CAMERA_OUTPUT_URI = "state_camera_output_uri";
    /**
     * Request code for the chooser; onActivityResult ignores results with any other code.
     */
    public static final int REQ_FOR_IMAGE = 359;
    private final static int REQUEST_CAMERA_PERMISSION = 1501;
    /**
     * Default preview bound used by the two-argument getInstance for both preview width and
     * preview height.
     */
    private static final int MAX_NONE = 400;

    /**
     * Set only in onActivityCreated, and only when the host activity implements the interface;
     * while it is null, picked images are dropped.
     */
    private OnPhotoChooseListener listener;
    private int maxWidth;
    private int maxHeight;
    /**
     * Given by chooseNewPhoto, or taken from the activity in onCreate when that has not happened;
     * used for the intents and the app strings.
     */
    private Context context;
    /**
     * Reassigned on every getCameraIntents call, so only the file of the most recent chooser is
     * looked up on return.
     */
    private Uri cameraOutputFileUri;
    private int maxPreviewWidth;
    private int maxPreviewHeight;
    /**
     * When true, the chosen path goes to the listener with a null bitmap and no decoding or
     * scaling takes place.
     */
    private boolean imagePathWithoutProcess;

    /**
     * Uses 400 for both preview bounds, e.g. getInstance(1024, 768) gives saved images up to
     * 1024x768 and previews cropped to 400x400.
     */
    public static ChoosePhotoFragment getInstance(int maxWidth, int maxHeight) {
        return getInstance(maxWidth, maxHeight, MAX_NONE, MAX_NONE);
    }

    public static ChoosePhotoFragment getInstance(int maxWidth, int maxHeight, int maxPreviewWidth, int maxPreviewHeight) {
        ChoosePhotoFragment choosePhotoFragment = new ChoosePhotoFragment();
        Bundle args = new Bundle();
        args.putInt(ChoosePhotoFragment.ARG_MAX_WIDTH, maxWidth);
        args.putInt(ChoosePhotoFragment.ARG_MAX_HEIGHT, maxHeight);
        args.putInt(ChoosePhotoFragment.ARG_MAX_PREVIEW_WIDTH, maxPreviewWidth);
        args.putInt(ChoosePhotoFragment.ARG_MAX_PREVIEW_HEIGHT, maxPreviewHeight);
        choosePhotoFragment.setArguments(args);
        return choosePhotoFragment;
    }

    /**
     * Opens the chooser at once only if assertCameraPermission returns true; otherwise the chooser
     * is opened later by onRequestPermissionsResult after the grant.
     */
    public void chooseNewPhoto(Context context) {
        this.context = context;
        if (assertCameraPermission()) {
            getImageFromGalleryCamera();
        }
    }

    /**
     * The gallery intent is appended last so that it can be taken off the list as the chooser's
     * main intent, while the camera intents become extra entries. With two camera apps the list
     * [cam1, cam2, gallery] gives base intent gallery and initial intents [cam1, cam2].
     */
    public void getImageFromGalleryCamera() {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        cameraIntents.addAll(getCameraIntents(context));
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/jpeg",
                "image/jpg",
                "image/png",
                "image/bmp"
        });
        cameraIntents.add(galleryIntent);
        Intent chooserIntent;
        if (cameraIntents.isEmpty()) {
            chooserIntent = new Intent();
        } else {
            chooserIntent = cameraIntents.get(cameraIntents.size() - 1);
            cameraIntents.remove(cameraIntents.size() - 1);
        }
        // Create a chooser from the main Intent
        Intent Itent = Intent.createChooser(chooserIntent, AppStringsDAO.getAppString(context, 1250));
        Itent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        // Start the Intent
        startActivityForResult(Itent, REQ_FOR_IMAGE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context field is not saved, so after recreation it is rebuilt from the activity
        // here.
        if (context == null) {
            context = getActivity();
        }
        if (savedInstanceState != null) {
            // Restores the capture file URI saved in onSaveInstanceState; without it a camera
            // result after recreation could not be located.
            cameraOutputFileUri = savedInstanceState.getParcelable(STATE_CAMERA_OUTPUT_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_OUTPUT_URI, cameraOutputFileUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys read as 0, so the limits are only meaningful when the fragment was built
        // through getInstance.
        maxWidth = args.getInt(ARG_MAX_WIDTH);
        maxHeight = args.getInt(ARG_MAX_HEIGHT);
        maxPreviewWidth = args.getInt(ARG_MAX_PREVIEW_WIDTH);
        maxPreviewHeight = args.getInt(ARG_MAX_PREVIEW_HEIGHT);
        if (getActivity() instanceof OnPhotoChooseListener) {
            listener = (OnPhotoChooseListener) getActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FOR_IMAGE) {
            // A cancelled pick, or a pick with no listener, ends silently with no message.
            if (listener == null || resultCode != Activity.RESULT_OK) {
                return;
            }
            try {
                // Both the returned intent and the camera file URI are passed in, so this works
                // for a gallery result as well as for a camera result that carries only the output
                // file.
                Uri imageUri = FileUtils.getPickImageResultUri(data, cameraOutputFileUri);
                // The URI is resolved to a local file path; an empty path is treated as a failure
                // and shows the same message as a decode error.
                String filePath = FileUtils.getPath(context, imageUri, EventEdgeApplication.tmpFileUrl);
                if (!TextUtils.isEmpty(filePath)) {
                    if (imagePathWithoutProcess) {
                        listener.onImageSelect(null, filePath);
                    } else {
                        // Decoding is delegated to CommonUtil; a null bitmap means the file could
                        // not be read as an image.
                        Bitmap scaleBitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), filePath);
                        if (scaleBitmap != null) {
                            setAndSaveBitmap(scaleBitmap);
                        } else {
                            showMessage(AppStringsDAO.getAppString(context, 1334));
                        }
                    }
                } else {
                    showMessage(AppStringsDAO.getAppString(context, 1334));
                }
            } catch (Exception e) {
                // Any exception while resolving, decoding or scaling ends here with the same user
                // message as the other failure paths.
                e.printStackTrace();
                showMessage(AppStringsDAO.getAppString(context, 1334));
            }
        }
    }

    /**
     * Scales in two stages. A 4000x3000 source with limits of 1024x768 is first scaled with FIT
     * logic to those limits, and the source is recycled; an 800x600 source is kept as it is. The
     * resulting image is saved to a temporary file, and then a separate CROP-scaled copy is made
     * when it exceeds the preview bounds, 400x400 by default. The listener gets that preview
     * bitmap and the path of the saved file.
     */
    private void setAndSaveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Bitmap convertedBitmap;
            // Getting the width and height of the source bitmap.
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            // Scale down to fit the maximum size if the source is larger
            if (srcWidth > maxWidth || srcHeight > maxHeight) {
                convertedBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
                bitmap.recycle();
            } else {
                convertedBitmap = bitmap;
            }
            // The file is saved before the preview step, so it holds the full scaled image rather
            // than the preview.
            String imageFileLocation = CommonUtil.saveImageTemparary(convertedBitmap);
            // for preview
            if (convertedBitmap.getWidth() > maxPreviewWidth || convertedBitmap.getHeight() > maxPreviewHeight) {
                Bitmap previewBitmap = ScalingUtilities.createScaledBitmap(convertedBitmap, maxPreviewWidth, maxPreviewHeight, ScalingUtilities.ScalingLogic.CROP);
                // Once the saved image has been written, only the preview bitmap is kept, so the
                // larger bitmap is freed here.
                convertedBitmap.recycle();
                convertedBitmap = previewBitmap;
            }
            if (listener != null) {
                listener.onImageSelect(convertedBitmap, imageFileLocation);
            }
        }
    }

    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when no permission is missing. Otherwise it requests the missing ones and
     * returns false, so the caller does not open the chooser. The storage permission is checked
     * only below API 29 (Q). The rationale dialog depends on the camera permission alone, is not
     * cancelable, and its button sends the same request. The fragment's own requestPermissions is
     * used so that the answer reaches this fragment's onRequestPermissionsResult.
     */
    private boolean assertCameraPermission() {
        List<String> permissionsNeeded = new ArrayList<>();
        final Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsNeeded.size() > 0) {
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(AppStringsDAO.getAppString(activity, 1451))
                        .setMessage(AppStringsDAO.getAppString(activity, 1456))
                        .setPositiveButton(AppStringsDAO.getAppString(activity, 1001), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setCancelable(false).create().show();
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Treats the request as granted only if the array is non-empty and every entry is granted; for
     * example, [GRANTED, DENIED] counts as denied, and a cancelled request with empty arrays also
     * counts as denied. After a denial, a short toast is shown while the system would still show a
     * rationale, and otherwise a dialog whose button only dismisses it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                boolean isPermissionGranted = false;
                if (grantResults.length > 0) {
                    isPermissionGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            isPermissionGranted = false;
                        }
                    }
                }
                if (isPermissionGranted) {
                    // permission was granted, open the photo chooser
                    getImageFromGalleryCamera();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    Toast.makeText(getActivity(), AppStringsDAO.getAppString(getActivity(), 1452),
                            Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(AppStringsDAO.getAppString(getActivity(), 1452))
                            .setMessage(AppStringsDAO.getAppString(getActivity(), 1457) + "\n\n"
                                    + AppStringsDAO.getAppString(getActivity(), 1460)
                                    .replace("%1$@#", getString(R.string.app_name)))
                            .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1001),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setCancelable(false).create().show();
                }
                return;
            }
        }
    }

    /**
     * To initialize the choose photo from default app configuration enable path listener without further processing
     *
     * @param imagePathWithoutProcess true/false
     */
    public void setImagePathWithoutProcess(boolean imagePathWithoutProcess) {
        // Must be set before the image result arrives, because it is read in onActivityResult.
        this.imagePathWithoutProcess = imagePathWithoutProcess;
    }

    /**
     * Creates a Pictures subfolder named after the application under app-specific external
     * storage, and a new file named img_<current millis>.jpg in it. The FileProvider authority is
     * the package name, so a provider with that authority must be declared or getUriForFile
     * throws. The file URI is stored in the field even when no camera app is found.
     */
    List<Intent> getCameraIntents(final Context context) {

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final File storageDir = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), context.getString(com.ralnevel.android.eventedge.jfed.R.string.application_name));
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File file = new File(storageDir,
                "img_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

        cameraOutputFileUri = FileProvider.getUriForFile(context, context.getPackageName(), file);

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one explicit intent per camera activity, so each camera app appears as its own
        // chooser entry.
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra("return-data", true);

            if (cameraOutputFileUri != null) {
                // EXTRA_OUTPUT makes the camera write the full image to the prepared file, which
                // onActivityResult then reads through cameraOutputFileUri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputFileUri);
            }
            cameraIntents.add(intent);
        }

        return cameraIntents;
    }

    /**
     * Activity with implementation to listen for on image select
     */
    public interface OnPhotoChooseListener {
        /**
         * bitmap is null when imagePathWithoutProcess is set, and the preview bitmap otherwise;
         * filePath is then the chosen path or the saved scaled file, respectively.
         */
        void onImageSelect(Bitmap bitmap, String filePath);
    }
}
