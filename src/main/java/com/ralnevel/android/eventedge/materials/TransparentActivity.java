package com.ralnevel.android.eventedge.materials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.File;

/**
 * A screen without UI of its own (translucent theme) that downloads one material and opens it,
 * then closes, also when the download fails or is cancelled.
 */
public class TransparentActivity extends AppCompatActivity implements DownloadFileTask.DownloadCallBack {

    private static final String EXTRA_MATERIAL_ID = "extra_material_id";

    public static Intent getIntent(Context context, long materialId) {
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.putExtra(EXTRA_MATERIAL_ID, materialId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (savedInstanceState == null) {
            new DownloadFileTask(this, this).exe(getIntent().getLongExtra(EXTRA_MATERIAL_ID, -1));
        }
    }

    @Override
    public void onDownload(boolean success, File file) {
        finish();
    }
}
