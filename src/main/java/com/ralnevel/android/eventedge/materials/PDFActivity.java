/*
 * Shows a local PDF as a vertical list of page images. onCreate checks the filePath extra, sets up
 * the action bar and share button, then opens the file read-only into a PdfRenderer shared with
 * the inner PageAdapter, which renders each page to a bitmap only when the ListView asks for that
 * row; onDestroy closes the renderer and then the descriptor. If the extra is missing or the file
 * cannot be opened, a toast is shown and the activity finishes before any list exists.
 */
package com.ralnevel.android.eventedge.materials;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import java.io.File;
import java.io.IOException;

/**
 * In-app PDF viewer: renders the pages of the file (extra filePath) one below the other, titled by
 * extra_title, with a share button when the material's module allows sharing.
 */
public class PDFActivity extends BaseActivity {

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or an empty path ends the screen at once; the return keeps the
        // rest of onCreate from running after finish().
        if (extras == null || TextUtils.isEmpty(extras.getString("filePath"))) {
            Toast.makeText(this, AppStringsDAO.getAppString(this, 1022), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        filePath = extras.getString("filePath");
        if (extras.getBoolean("extra_backLinkVisible", false)) {
            setBackButton();
        }
        setHomeButton();
        String title = extras.getString("extra_title");
        // With no title extra, the module name for feature id 11 is used; the same fallback fills
        // the error toast below.
        setModuleName(TextUtils.isEmpty(title) ? CommonsDAO.getModuleNameByFeature(11) : title);
        // Sharing is decided by the calling module's feature id, which defaults to 11 when the
        // extra is absent.
        if (CommonsDAO.isHasSharing(extras.getInt("extra_feature_id", 11))) {
            setRightActionBtn1Resource(R.attr.share, false, true);
        }

        try {
            descriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            e.printStackTrace();
            // The placeholder "%1$@#" in app string 1439 is replaced by the screen title before
            // the toast is shown.
            Toast.makeText(this, AppStringsDAO.getAppString(this, 1439).replace("%1$@#",
                    String.valueOf(TextUtils.isEmpty(title) ? CommonsDAO.getModuleNameByFeature(11) : title)),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ListView pageList = new ListView(this);
        pageList.setBackgroundColor(Color.LTGRAY);
        pageList.setDividerHeight(8);
        pageList.setAdapter(new PageAdapter());
        getMiddleContent().addView(pageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        // Both fields stay null when onCreate returned early, hence the null checks; the renderer
        // is closed before the descriptor it reads from.
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRightActionButton1Click() {
        ModuleUtil.shareViaIntent(this, filePath);
    }

    /**
     * Only the first right button is configured in onCreate, so the remaining button callbacks do
     * nothing.
     */
    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView pageView = (ImageView) convertView;
            if (pageView == null) {
                pageView = new ImageView(PDFActivity.this);
                pageView.setAdjustViewBounds(true);
                pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Before layout the list's width is 0, so the display width is used instead to keep
            // the bitmap size positive.
            int width = parent.getWidth() > 0 ? parent.getWidth() : getDisplayWidth();
            // PdfRenderer allows only one open page at a time, so opening, rendering and closing a
            // page happen as one block under the renderer's lock.
            synchronized (renderer) {
                PdfRenderer.Page page = renderer.openPage(position);
                // The height keeps the page's aspect ratio at the target width: a 612 by 792 page
                // at width 1080 gives 1080 * 792 / 612 = 1397 after integer division; Math.max
                // keeps it at least 1 for very wide pages, since a bitmap needs a positive height.
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()),
                        Bitmap.Config.ARGB_8888);
                // The page is rendered onto a white background, so areas the page leaves
                // transparent show as white.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                pageView.setImageBitmap(bitmap);
            }
            return pageView;
        }
    }
}
