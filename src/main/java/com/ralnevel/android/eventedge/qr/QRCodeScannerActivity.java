/*
 * Camera-scan screen whose lifecycle drives a ZXingScannerView. onCreate adds the view to the
 * cameraPreview container and requests the camera permission if it is missing; onResume starts the
 * camera only once the permission is granted, and onPause stops it. A denied request closes the
 * screen. The first non-empty decode is returned in the result intent and ends the activity, while
 * an empty decode resumes the preview. Cancel finishes without calling setResult, so the caller
 * receives the default RESULT_CANCELED.
 */
package com.ralnevel.android.eventedge.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.jfed.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a QR code with the camera and returns its text as "extra_scanned_code" with RESULT_OK.
 */
public class QRCodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Matched in onRequestPermissionsResult; results for other request codes only reach the base
     * class.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1502;
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into the base activity's middle area, which must contain the cameraPreview
        // container looked up below.
        getLayoutInflater().inflate(R.layout.gamification_earn_point_scan_qr, getMiddleContent());
        setLeftActionBtn1Resource(R.attr.cancel, false, true);

        mScannerView = new ZXingScannerView(this);
        ((ViewGroup) findViewById(R.id.cameraPreview)).addView(mScannerView);

        // Nothing starts the camera here. The permission dialog pauses the activity, and the grant
        // is picked up when onResume runs again and rechecks it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The handler is set on every resume, before startCamera, so decodes during this run
            // reach handleResult.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, whether or not onResume started the camera.
        mScannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

    @Override
    public void handleResult(Result result) {
        String code = result.getText();
        // An empty decode is ignored: resumeCameraPreview hands this handler back to the view so
        // scanning goes on.
        if (TextUtils.isEmpty(code)) {
            mScannerView.resumeCameraPreview(this);
            return;
        }
        Intent intent = new Intent();
        // The caller reads the scanned text under this extra key.
        intent.putExtra("extra_scanned_code", code);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLeftActionButton1Click() {
        finish();
    }

    /**
     * The remaining action buttons do nothing on this screen.
     */
    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }
}
