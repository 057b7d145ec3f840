/*
 * Shows a beacon message as a dialog hosted by an activity with no layout of its own, then acts on
 * the user's answer. getIntent packs the beacon id, title, message and button labels. onCreate
 * builds a SimpleDialogFragment that uses the beacon id as its request code, and the button
 * callbacks use that code to reload the connection and open the linked screen.
 */
package com.ralnevel.android.eventedge.beacon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationDetailActivity;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;

public class BeaconDialogActivity extends AppCompatActivity implements ISimpleDialogListener, ISimpleDialogCancelListener {

    /**
     * These extra keys must match the ones onCreate reads.
     */
    public static Intent getIntent(Context context, int beaconId, String title, String message, String positive, String negative) {
        Intent intent = new Intent(context, BeaconDialogActivity.class);
        intent.putExtra("beacon_id", beaconId);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_msg", message);
        intent.putExtra("btn_positive", positive);
        intent.putExtra("btn_negative", negative);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside debug builds the window is marked secure, which blocks screenshots and screen
        // recording of the message.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        int beaconId = 0;
        String title = null;
        String message = null;
        String positive = null;
        String negative = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("extra_title");
            message = bundle.getString("extra_msg");
            positive = bundle.getString("btn_positive");
            negative = bundle.getString("btn_negative");
            beaconId = bundle.getInt("beacon_id");
        }

        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(BeaconDialogActivity.this, getSupportFragmentManager()).setTitle(title).setMessage(message);
        builder.setPositiveButtonText(positive);
        // The negative button is added only when a label was supplied, so an empty label gives a
        // single-button dialog.
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButtonText(negative);
        }
        // The beacon id becomes the request code handed back to the button callbacks.
        builder.setRequestCode(beaconId);
        builder.show();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The connection is looked up again at click time. It may be null, or differ from the one
        // that produced the message, if its window closed or its target was completed in the
        // meantime.
        BeaconDetail detail = BeaconDAO.getMyBeaconDetail(requestCode);
        if (detail != null) {
            // Each target opens only if its feature is enabled: 25 opens the gamification detail,
            // 12 and 11 go through ModuleUtil, 9 opens the message board list, and any other case
            // only closes.
            if (detail.featureId == 25 && CommonsDAO.hasFeature(25)) {
                startActivity(GamificationDetailActivity.getIntent(BeaconDialogActivity.this, detail.rowId));
            } else if (detail.featureId == 12 && CommonsDAO.hasFeature(12)) {
                ModuleUtil.openDetail(BeaconDialogActivity.this, detail.featureId, detail.rowId);
            } else if (detail.featureId == 11 && CommonsDAO.hasFeature(11)){
                ModuleUtil.openDetail(BeaconDialogActivity.this, detail.featureId, detail.rowId);
            }else if (detail.featureId == 9 && CommonsDAO.hasFeature(9)) {
                startActivity(new Intent(BeaconDialogActivity.this, MsgBoardListActivity.class));
            }
        }
        // Finishing in every case keeps the layout-less host activity from staying on screen once
        // the dialog is gone.
        finish();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        finish();
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onCancelled(int requestCode) {
        finish();
    }
}
