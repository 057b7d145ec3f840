/*
 * Scans a QR code and checks it against the point value records for the redeem type and task
 * passed in the intent. The camera starts only once permission is granted, either from onResume or
 * from the permission callback, and it stops on pause. Each decoded text goes through showPoints.
 * A matching code is returned to the caller with RESULT_OK and the screen closes. Otherwise a
 * dialog lets the user scan again or close.
 */
package com.ralnevel.android.eventedge.gamification;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;

import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class EarnPointsQrActivity extends BaseActivity implements ZXingScannerView.ResultHandler,View.OnClickListener
{
    public static final String TAG = EarnPointsQrActivity.class.getSimpleName();
    private View view;
    private String strDetail , redeemTypeId;
    private TextView txttypeDetail;
    private ZXingScannerView mScannerView;
    private String scannedCode = null;
    private static final int REQUEST_CAMERA_PERMISSION = 1501;
    private int task_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scan layout is inflated into the base activity's middle content area, and the view
        // it returns is used to find the title text view.
        view = getLayoutInflater().inflate(R.layout.gamification_earn_point_scan_qr,getMiddleContent());
        setLeftActionBtn1Resource(R.drawable.close,false,false);

        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.cancel});
        int attributeResourceId = a.getResourceId(0, -1);
        // Replaces the close icon set above with the theme's cancel attribute. getResourceId gives
        // -1 if the theme does not define it. The TypedArray must be recycled after use.
        setLeftActionBtn1Resource(attributeResourceId,false,false);
        a.recycle();
        setModuleNameByFeature(25);

        txttypeDetail = (TextView)view.findViewById(R.id.textTitle);

        // Must run after txttypeDetail is assigned, because it sets the title text from the
        // extras.
        getIntentExtras();

        mScannerView = new ZXingScannerView(this);
        ((ViewGroup) findViewById(R.id.cameraPreview)).addView(mScannerView);

        assertCameraPermission();
    }

    private void getIntentExtras(){
        // redeemTypeId is read only when a type description is present; otherwise it stays null
        // when passed to the DAO lookup.
        if(getIntent().getStringExtra("type_description")!=null){
            strDetail = getIntent().getStringExtra("type_description");
            redeemTypeId = getIntent().getStringExtra("gmfn_redeem_type_id");
            txttypeDetail.setText(strDetail);
        }
        // task_id stays 0 unless the extra is positive.
        if(getIntent().getIntExtra("gmfn_task_id",0)>0){
            task_id = getIntent().getIntExtra("gmfn_task_id",0);
        }


    }
    private HashMap<String,String> getPointValue(String code){
        return GamificationDAO.getPointValueList(redeemTypeId, code, task_id);
    }

    public void showPoints(String code) {
        HashMap<String, String> pointValueList = getPointValue(code);
        // A code counts as valid only when the lookup has both point_value and gmfn_code_id. The
        // result intent carries just the scanned code, not the points.
        if (pointValueList != null && pointValueList.containsKey("point_value") && pointValueList.containsKey("gmfn_code_id")) {
            Intent intent = new Intent();
            intent.putExtra("arg_code", code);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(AppStringsDAO.getAppString(this, 1169)).setCancelable(false).setTitle(AppStringsDAO.getAppString(this, 1159))
                    .setPositiveButton(AppStringsDAO.getAppString(this, 1082), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // After a result, the scanner stops delivering decodes until
                            // resumeCameraPreview is called, so "retry" must resume it.
                            restartViewing();
                        }
                    }).setNegativeButton(AppStringsDAO.getAppString(this, 1000), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    finish();
                }
            });
            AlertDialog alertDialog2 = builder2.create();
            alertDialog2.show();
        }
    }

    private void restartViewing()
    {
        txttypeDetail.setVisibility(View.VISIBLE);
        txttypeDetail.setText(strDetail);
        mScannerView.resumeCameraPreview(this);
    }

    @Override
    public void onLeftActionButton1Click() {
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
    public void onResume() {
        super.onResume();
        // On first launch before permission is granted nothing starts here; the permission
        // callback starts the camera instead.
        if (ContextCompat.checkSelfPermission(EarnPointsQrActivity.this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            loadCameraPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        scannedCode = result.getText();

        // An empty decode resumes scanning instead of running a lookup.
        if(!TextUtils.isEmpty(scannedCode)) {
            showPoints(scannedCode);
        }
        else{
            mScannerView.resumeCameraPreview(this);
        }
    }

    private boolean assertCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            // If the user denied the camera before, a dialog explains why before asking again;
            // otherwise the request is made directly. Both paths return false because the grant,
            // if any, arrives later in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                AlertDialog alertDialog = new AlertDialog.Builder(EarnPointsQrActivity.this)
                        .setTitle(AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1451))
                        .setMessage(AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1458))
                        .setPositiveButton(AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1001),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(EarnPointsQrActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA_PERMISSION);
                                    }
                                })
                        .setCancelable(false)
                        .create();
                alertDialog.show();

            } else {
                ActivityCompat.requestPermissions(EarnPointsQrActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
            return false;
        }
        return false;
    }

    private void loadCameraPreview() {
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // A grant starts the camera at once, because onResume ran before the answer came.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadCameraPreview();
                } else {
                    // A denial with no rationale to show means the system will no longer prompt,
                    // so a dialog that names the app explains this and closes the screen on OK.
                    // Otherwise a short message is shown and the screen closes right away.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(EarnPointsQrActivity.this)
                                .setTitle(AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1452))
                                .setMessage(AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1459) + "\n\n" + AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1460)
                                        .replace("%1$@#", getString(R.string.app_name)))
                                .setPositiveButton(AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1001), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        EarnPointsQrActivity.this.finish();
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alertDialog.show();
                    } else {
                        showMessage(this, AppStringsDAO.getAppString(EarnPointsQrActivity.this, 1452));
                        this.finish();
                    }
                }
            }
        }
    }
}
