/*
 * Shows the user's own PIN with a QR code built from it, and connects the user with another
 * profile either by scanning that profile's QR code or by typing its code, as a stored preference
 * decides. onCreate inflates the layout, binds the views and then picks the mode, so the button
 * either starts the scanner or submits the typed code. Both paths run ConnectViaCode, which calls
 * the accounts API and, on success, shows a toast, opens the other profile and finishes. Sync
 * updates of type 3 take the same success path through the handler.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;

public class ProfileQRCodeActivity extends BaseActivity implements SyncUpdates.UpdateListener {

    private View view;
    /**
     * Request code used to start the scanner and to match its result in onActivityResult.
     */
    private static final int REQ_SCAN_QR = 10;
    private TextView txtQRInstruction;
    /**
     * True when the button starts the QR scanner; false when it submits the typed code.
     */
    private boolean qrMode;
    private ImageView imgQrCode;
    private EditText editEnterPIN;
    private TextView textMyPin;
    private TextView btnScanQR;
    private String myPin;

    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: findAllViews reads views from the layout that init inflates, and
        // setValues uses the views that findAllViews binds.
        init();
        findAllViews();
        setValues();


    }

    private void init() {
        view = inflater.inflate(R.layout.profile_qr_code, getMiddleContent());
        setBackButtonVisibility(true);
        setHomeButton();
    }

    private void findAllViews() {
        txtQRInstruction = (TextView) view.findViewById(R.id.txtQRInstruction);
        imgQrCode = (ImageView) view.findViewById(R.id.imgQrCode);
        textMyPin = (TextView) view.findViewById(R.id.textMyPin);
        btnScanQR = (TextView) view.findViewById(R.id.btnScanQR);
        progressBar = view.findViewById(R.id.progressBar);
        GraphicsUtil.setDefaultSelector(btnScanQR);
        btnScanQR.setTextColor(ThemeUtil.getInstance().getControllerTextColor());
        btnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In scan mode the result arrives later in onActivityResult; in code mode the
                // typed code is trimmed and sent with method "C", and an empty entry shows an
                // error on the field instead.
                if (qrMode) {
                    Intent intent = new Intent(ProfileQRCodeActivity.this, QRCodeScannerActivity .class);
                    startActivityForResult(intent, REQ_SCAN_QR);
                } else {
                    String pin = editEnterPIN.getText().toString().trim();
                    hideKeyBoard(editEnterPIN.getWindowToken());
                    if (TextUtils.isEmpty(pin)) {
                        editEnterPIN.setError(AppStringsDAO.getAppString(ProfileQRCodeActivity.this, 1175));
                        editEnterPIN.requestFocus();
                    } else {
                        new ConnectViaCode(ProfileQRCodeActivity.this).execute(pin, "C");
                    }
                }
            }
        });


        TextView textView = (TextView) view.findViewById(R.id.lblYourCode);
        String yourCodeString = AppStringsDAO.getAppString(this, 1151);
        textView.setText(yourCodeString);

    }

    private void setValues() {
        // The method defaults to "Q" when unset, so only a stored "C" switches to typed-code mode;
        // editEnterPIN is bound only in that mode, which is why code that touches it checks qrMode
        // first.
        if (SharedPreferenceUtil.getString("my_contactswap_methods", "Q").equals("C")) {
            setModuleName(AppStringsDAO.getAppString(this, 1078));
            editEnterPIN = (EditText) view.findViewById(R.id.editEnterCode);
            editEnterPIN.setHint(AppStringsDAO.getAppString(this, 1107).toUpperCase());
            editEnterPIN.setVisibility(View.VISIBLE);
            editEnterPIN.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            ((ImageView) view.findViewById(R.id.imgSnowshoe)).setVisibility(View.GONE);
            btnScanQR.setText(AppStringsDAO.getAppString(this, 1103).toUpperCase());
            txtQRInstruction.setText(AppStringsDAO.getAppString(this, 1105));
            qrMode = false;
        } else {
            setModuleName(AppStringsDAO.getAppString(this, 1098));
            qrMode = true;
            btnScanQR.setText(AppStringsDAO.getAppString(this, 1106));
            txtQRInstruction.setText(AppStringsDAO.getAppString(this, 1104));
        }

        showMyQRCode();

    }

    private void showMyQRCode() {
        // The PIN is shown as text at once, while the QR image is drawn from the same value in the
        // background.
        myPin = ProfileDAO.getMyPin();
        textMyPin.setText(myPin);
        findViewById(R.id.layoutProfileYourPin).setVisibility(View.VISIBLE);
        new AsyncTask<String, Void, Bitmap>() {
            int width, height;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Screen size is read here, on the main thread, before the encoder runs in the
                // background.
                width = DeviceUtil.getScreenWidth(ProfileQRCodeActivity.this);
                height = DeviceUtil.getScreenHeight(ProfileQRCodeActivity.this);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                int smallerDimension = width < height ? width : height;
                // The QR side is three quarters of the smaller screen edge: a 1080 by 1920 screen
                // gives 1080 * 3 / 4 = 810.
                smallerDimension = smallerDimension * 3 / 4;
                QRCodeEncoder encoder = new QRCodeEncoder(myPin, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
                Bitmap bitmap = null;
                try {
                    bitmap = encoder.encodeAsBitmap();
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The progress bar is hidden in both outcomes.
                progressBar.setVisibility(View.GONE);
                if (bitmap != null) {
                    imgQrCode.setImageBitmap(bitmap);
                    imgQrCode.setVisibility(View.VISIBLE);
                    imgQrCode.startAnimation(AnimationUtils.loadAnimation(ProfileQRCodeActivity.this, R.anim.fade));
                } else
                    ProfileQRCodeActivity.showMessage(ProfileQRCodeActivity.this, AppStringsDAO.getAppString(ProfileQRCodeActivity.this, 1334));

            }
        }.execute();
    }

    /**
     * Sends a code and its method letter, "Q" for scanned or "C" for typed, to the accounts API
     * and acts on the response code.
     */
    private class ConnectViaCode extends AsyncTask<String, Void, JSONObject> {

        Context context;
        /**
         * Set in doInBackground on success and read by onPostExecute, which runs afterwards on the
         * main thread.
         */
        String friendId = null;

        ConnectViaCode(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppStringsDAO.getAppString(context, 1084));

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = AccountsAPI.connectViaCode(params[0], params[1], EventEdgeApplication.PROFILE_ID);
            int code = json.optInt("code");
            // Codes 2053 and 2017 both count as a successful connection; code -1 instead queues
            // the same request for sending later.
            if (code == 2053 || code == 2017) {
                friendId = ProfileDAO.parseQrConnectResponse(json);
            } else if (code == -1) {
                QueueDAO.addToQueue(
                        ProfileQRCodeActivity.this,
                        AccountsAPI.getConnectViaCodeRequest(params[0], params[1], EventEdgeApplication.PROFILE_ID),
                        "acnt_my_connections",
                        "connectionRequest");
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            stopProgressDialog();
            int code = jsonObject.optInt("code");
            // For -1 the request was queued, so the typed field is cleared and an alert is shown;
            // the field exists only in typed-code mode, hence the qrMode check.
            if (code == -1) {
                if (!qrMode) {
                    editEnterPIN.setText("");
                }
                CommonUtil.showOKAlert(ProfileQRCodeActivity.this, AppStringsDAO.getAppString(context, 1279));

            } else if (code == 2053 || code == 2017) {
                // After a success the activity closes, having already started the other profile's
                // detail screen when a friend id was found.
                ProfileQRCodeActivity.this.onContactInfoSwaped(code, friendId);
                finish();

            } else {
                // Any other code is shown as a snackbar error built from the response.
                ErrorsDAO.showSnackbarError(ProfileQRCodeActivity.this, view, jsonObject);

            }
        }

    }

    @Override
    public void onLeftActionButton1Click() {
        // The left action button behaves like the back button.
        onBackPressed();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with the scanner's request code goes on; the scanned text is sent
        // with method "Q".
        if (requestCode == REQ_SCAN_QR && resultCode == RESULT_OK) {
            String scannedCode = data.getStringExtra("extra_scanned_code");
            new ConnectViaCode(this).execute(scannedCode, "Q");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStateChange(int type) {

    }

    @Override
    public void onStateChange(int type, final String str) {
        // Only type 3 with a non-null value is handled, always as code 2053; it is posted through
        // handler so the UI work runs on the handler's thread rather than the caller's.
        if (type == 3 && str != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ProfileQRCodeActivity.this.onContactInfoSwaped(2053, str);
                }
            });
        }
    }

    private void onContactInfoSwaped(int code, String friendId) {
        // The message for the code may hold "##attendee_name##", which is replaced with the
        // friend's name; an empty message is passed to the toast unchanged.
        String toastMessage = ErrorsDAO.getErrorMessage(this, String.valueOf(code), null);
        CommonUtil.showToast(this, !TextUtils.isEmpty(toastMessage) ? toastMessage.replaceAll("##attendee_name##", ProfileDAO.getName(friendId)) : toastMessage);
        try {
            // Without a friend id only the toast is shown and no result is set.
            if (!TextUtils.isEmpty(friendId)) {
                // RESULT_OK is set before the detail screen opens, so the caller sees that a
                // connection was made.
                setResult(RESULT_OK);
                NotificationDAO.changeNotificationVisibility(friendId, "1");
                CommonsDAO.getFeatureIdFromProfileId(friendId);
                startActivity(CommonsDAO.getDetailActivityIntent(this, friendId));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
