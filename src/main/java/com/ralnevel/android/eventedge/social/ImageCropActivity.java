/*
 * Loads the image whose file path is passed in the IMAGE_PATH extra, shows it in a crop view
 * locked to a square shape, and on Save returns the cropped picture's file path to the caller
 * under the "croppedImage" extra with RESULT_OK. Before saving, the crop is shrunk when it is
 * larger than the upload limits in Constants.UploadImage, then written to a temporary file. The
 * Cancel button and the left action button both finish with RESULT_CANCELED. Cropping is read
 * synchronously in the Save handler, so the two crop listener callbacks stay empty.
 */
package com.ralnevel.android.eventedge.social;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * Lets the user crop an image to a fixed square aspect ratio.
 */
public class ImageCropActivity extends BaseActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private CropImageView cropImageView;
    private View view;
    /**
     * Used for both width and height, so the crop is square; only the ratio matters, not the value
     * 10.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final String TAG = ImageCropActivity.class.getSimpleName();
    /**
     * Key of the intent extra the caller must set to the source image's file path; it is read once
     * in onCreate.
     */
    public static String IMAGE_PATH = "ImagePath";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into the base activity's middle container, and the returned view
        // is the root for every later findViewById.
        view = LayoutInflater.from(this).inflate(R.layout.image_crop, getMiddleContent());

        startFlipping();
        setModuleName(AppStringsDAO.getAppString(this, 1168));
        setLeftActionBtn1Resource(R.attr.cancel, false, true);

        cropImageView = view.findViewById(R.id.cropImageView);
        cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);

        int permission = ContextCompat.checkSelfPermission(ImageCropActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the storage permission the activity closes before loading anything, and the
        // caller receives the default cancelled result.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            // The extras bundle must be present, or this call throws before the image is shown.
            Bitmap mBitmap = CommonUtil.getLargeEfficientBitmap(this, getIntent().getExtras().getString(IMAGE_PATH));
            cropImageView.setImageBitmap(mBitmap);
            // Together with the 10:10 ratio set above, this locks the crop frame so the user
            // cannot change its shape.
            cropImageView.setFixedAspectRatio(true);

            TextView btnSave = view.findViewById(R.id.btnSave);
            btnSave.setText(AppStringsDAO.getAppString(this, 1073));
            view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The crop is taken synchronously here, which is why onCropImageComplete has
                    // no work to do.
                    Bitmap croppedImage = cropImageView.getCroppedImage();
                    // This is null when no cropped bitmap was produced, and the caller then
                    // receives a null "croppedImage" extra.
                    String outPath = setAndSaveBitmap(croppedImage);
                    Intent intent = new Intent();
                    intent.putExtra("croppedImage", outPath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            TextView btnCancel = view.findViewById(R.id.btnCancel);
            btnCancel.setText(AppStringsDAO.getAppString(this, 1000));
            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    /**
     * Returns the temporary file path of the (possibly downscaled) bitmap, or null when the bitmap
     * is null.
     */
    private String setAndSaveBitmap(Bitmap bitmap) {
        Bitmap bitmapScaled;
        if (bitmap != null) {
            int dstWidth = Constants.UploadImage.mDstWidth;  // Define settings for scaled image
            int dstHeight = Constants.UploadImage.mDstHeight;
            // Scaling happens when either side exceeds its limit; for example, with limits of 600
            // by 600, a 1000 by 800 crop is scaled with FIT logic, while a 500 by 500 crop is
            // saved unchanged.
            if ((bitmap.getWidth() > dstWidth) || (bitmap.getHeight() > dstHeight)) {
                if (EventEdgeApplication.isInDebug)
                    Log.d(TAG, "setAndSaveBitmap:Original Bitmap-->" + bitmap.getWidth() + "-" + bitmap.getHeight());
                // Create Scaled Bitmap
                bitmapScaled = ScalingUtilities.createScaledBitmap(bitmap, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
                if (EventEdgeApplication.isInDebug) {
                    Log.d(TAG, "setAndSaveBitmap:Scaled   Bitmap-->" + bitmapScaled.getWidth() + "-" + bitmapScaled.getHeight());
                }
                // The original is recycled only after the scaled copy exists, and the variable is
                // reassigned at once, so the recycled bitmap is never passed on to be saved.
                bitmap.recycle();
                bitmap = bitmapScaled;
            }
            String path = CommonUtil.saveImageTemparary(bitmap);
            return path;
        } else {
            return null;
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        // The left action button behaves exactly like the Cancel button.
        setResult(RESULT_CANCELED);
        finish();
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

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

    }
}
