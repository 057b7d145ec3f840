/*
 * Tests the photo stream from both sides of the server. openPhotos seeds event settings, registers
 * a second profile on the backend and opens the module. bobAdds and bobSees call the backend's
 * RPCs as that profile, so a test can add a photo from outside the app and check what the server
 * holds. Robolectric records activity starts instead of running them: startedForResult builds the
 * next screen from its recorded intent, and receiveResult hands that screen's result back to its
 * caller. The class runs in native graphics mode; two tests switch to legacy.
 */
package com.ralnevel.android.eventedge.photostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.FreshStart;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

/** Photo stream: photos another attendee adds through the stand-in, liked, saved; my own uploaded and removed. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStreamTest extends AppTestCase {

    /**
     * Every setting is inserted with the value '1' for event 1. openPhotos supplies each setting's
     * id and name.
     */
    private static final String SETTING = "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status)"
            + " VALUES (%d, '%s', '1', '2026-12-01 10:00:00', 1, 'A')";

    /**
     * The second profile's id. openPhotos sets it, so bobAdds and bobSees work only after
     * openPhotos has run.
     */
    private String bob;

    /**
     * Makes a 64x48 image filled with one colour, so each test's picture is distinct. PNG is
     * lossless, so the quality argument of 100 has no effect.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Bob adds a photo from his own device; answers its file name. */
    private String bobAdds(String caption) throws Exception {
        // NO_WRAP keeps the Base64 text on one line inside the JSON. The reply's "image" field is
        // the file name the server stored.
        return FreshStart.rpc(backend, "addPhoto", new JSONObject().put("event_id", "1").put("profile_id", bob)
                .put("photo_image", Base64.encodeToString(png(Color.BLUE), Base64.NO_WRAP)).put("caption", caption)).getString("image");
    }

    private JSONArray bobSees() throws Exception {
        // The reply's photos array holds what that profile sees, with likes, caption and image
        // name, so tests can check server state after actions taken in the app.
        return FreshStart.rpc(backend, "getAllPhotos", new JSONObject().put("event_id", "1").put("profile_id", bob)
                .put("modified", "").put("type", 0)).getJSONArray("photos");
    }

    /**
     * Each argument becomes one setting, with ids counting up from 3201. For example,
     * openPhotos("allow_photo_download", "block_photo_like") inserts ids 3201 and 3202. The second
     * profile is added before the dashboard opens.
     */
    private PhotoStreamActivity openPhotos(String... settings) throws Exception {
        for (int i = 0; i < settings.length; i++) {
            backend.addQuery("1", String.format(SETTING, 3201 + i, settings[i]));
        }
        bob = backend.addProfile("1", "Bob", "Baker").getString("profile_id");
        Activity dashboard = openDashboard("snapper@example.com");
        ModuleUtil.openList(dashboard, 32);
        PhotoStreamActivity photos = next(dashboard, PhotoStreamActivity.class);
        // Drains the for-result starts the dashboard made, popping the plain start that is
        // recorded alongside each one, so none are left queued.
        while (shadowOf(dashboard).getNextStartedActivityForResult() != null) {
            shadowOf(dashboard).getNextStartedActivity();
        }
        return photos;
    }

    /**
     * Tab 0 shows all photos and tab 1 the user's own, as the tests use them. getItem returns the
     * adapter's fragment for that position.
     */
    private static Fragment tab(PhotoStreamActivity photos, int index) {
        return ((PhotoStreamActivity.SampleFragmentPagerAdapter) ((ViewPager) photos.findViewById(R.id.tabviewpager))
                .getAdapter()).getItem(index);
    }

    private static GridView grid(PhotoStreamActivity photos, int index) {
        return tab(photos, index).getView().findViewById(R.id.gridView);
    }

    /**
     * Returns -1 while the grid has no adapter. This keeps "not loaded yet" apart from a loaded
     * but empty grid, which returns 0.
     */
    private static int count(GridView grid) {
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /**
     * Fails unless the next for-result start targets type. The record is stored in keep[0] so the
     * caller can later pass its intent to receiveResult. The activity is built and set up from
     * that same intent.
     */
    private static <T extends Activity> T startedForResult(Activity from, Class<T> type, ShadowActivity.IntentForResult[] keep) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        keep[0] = started;
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The screen's own caption (each page holds one too). */
    private static String caption(PhotoStreamDetailActivity detail) {
        // Only the pager's siblings are searched, because a plain findViewById could return a
        // page's txt_caption instead of the screen's. Returns null when no captionLayout sibling
        // exists.
        ViewGroup root = (ViewGroup) detail.findViewById(R.id.viewPager).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.captionLayout) {
                return ((TextView) root.getChildAt(i).findViewById(R.id.txt_caption)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Requires the fragment to be a PhotoStreamImageFragment. Waits until its image is visible and
     * has a drawable, which saving the picture needs.
     */
    private static void waitForPicture(Fragment imageFragment) {
        waitFor("the picture", () -> {
            ImageView view = ((PhotoStreamImageFragment) imageFragment).getImageView();
            return view.getVisibility() == View.VISIBLE && view.getDrawable() != null;
        });
    }

    @Test
    public void anotherAttendeesPhotoIsShownLikedOnceAndSaved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoStreamActivity photos = openPhotos("allow_photo_download", "block_photo_like");
        bobAdds("Keynote stage");
        ((AllPhotosFragment) tab(photos, 0)).reloadImages();
        waitFor("Bob's photo in the grid", () -> count(grid(photos, 0)) == 1);

        // The photo opens full screen
        grid(photos, 0).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        PhotoStreamDetailActivity detail = startedForResult(photos, PhotoStreamDetailActivity.class, started);
        assertEquals("Keynote stage", caption(detail));
        TextView like = detail.findViewById(R.id.txtLike);
        like.performClick();
        // With block_photo_like set, one tap sets the count and disables the button. The server
        // then reports 1 like too.
        waitFor("the like", () -> like.getText().toString().equals("1 likes"));
        // block_photo_like: a liked photo cannot be unliked
        assertFalse(like.isEnabled());
        assertEquals(1, bobSees().getJSONObject(0).getInt("likes"));

        // Saving waits for the first page's picture to load. The saved file is named from the
        // hashCode of the server's image name plus ".jpg" in the download folder.
        waitForPicture(detail.getSupportFragmentManager().getFragments().get(0));
        detail.findViewById(R.id.img_right_1).performClick();
        assertEquals("The image was saved to " + EventEdgeApplication.downloadFileUrl + ".", ShadowToast.getTextOfLatestToast());
        String name = bobSees().getJSONObject(0).getString("image");
        assertTrue(new File(EventEdgeApplication.downloadFileUrl, name.hashCode() + ".jpg").length() > 0);

        // the like goes back to the grid
        shadowOf(photos).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        JSONObject shown = (JSONObject) grid(photos, 0).getAdapter().getItem(0);
        assertEquals("1", shown.getString("is_like"));
        @SuppressWarnings("unchecked")
        HashMap<Integer, String> liked = (HashMap<Integer, String>) shadowOf(detail).getResultIntent().getSerializableExtra("likedJsonMap");
        assertEquals(1, liked.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aPhotoTakenWithTheCameraIsWrittenThroughTheAppsFileProvider() throws Exception {
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so the upload screen can offer
        // a capture intent in its chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PhotoStreamActivity photos = openPhotos("allow_photo_upload");
        photos.findViewById(R.id.img_right_1).performClick();
        PhotoStreamUploadActivity upload = startedForResult(photos, PhotoStreamUploadActivity.class, new ShadowActivity.IntentForResult[1]);
        upload.findViewById(R.id.img).performClick();

        // The camera app writes the photo to the Uri the chooser hands it, and returns no data
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        // The chooser's first initial intent is the capture intent. Its EXTRA_OUTPUT must be a
        // content Uri for the camera to write into.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Writes the picture through the content resolver to the handed-out Uri, as the camera app
        // would.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(png(Color.GREEN));
        }
        // The result data is null, so the screen must load the picture from the Uri it handed out.
        // The drawable check proves it did.
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) upload.findViewById(R.id.img)).getDrawable());
    }

    /** Native BitmapFactory.decodeFile needs java.io opened to Robolectric on Java 17. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void myPhotoFromTheGalleryIsUploadedWithItsCaptionAndCanBeRemoved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoStreamActivity photos = openPhotos("allow_photo_upload");
        // Both adapters must exist and be empty (0, not -1) before uploading, so the later count
        // of 1 is the new photo.
        waitFor("both tabs loaded", () -> count(grid(photos, 0)) == 0 && count(grid(photos, 1)) == 0);

        // The upload screen; the picture comes from the gallery as a content Uri
        photos.findViewById(R.id.img_right_1).performClick();
        ShadowActivity.IntentForResult[] uploadStart = new ShadowActivity.IntentForResult[1];
        PhotoStreamUploadActivity upload = startedForResult(photos, PhotoStreamUploadActivity.class, uploadStart);
        upload.findViewById(R.id.img).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Registers the red image's bytes for the content Uri. The result then carries that Uri as
        // its data, as a gallery pick does.
        Uri picked = Uri.parse("content://media/external/images/media/77");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(Color.RED)));
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) upload.findViewById(R.id.img)).getDrawable());

        ((EditText) upload.findViewById(R.id.editTitle)).setText("  My view of the hall ");
        upload.findViewById(R.id.img_right_1).performClick();
        assertTrue(upload.isFinishing());
        // Handing the upload's result back makes both tabs reload. llPhotoUpload is then gone.
        shadowOf(photos).receiveResult(uploadStart[0].intent, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        waitFor("my photo in both tabs", () -> count(grid(photos, 0)) == 1 && count(grid(photos, 1)) == 1);
        assertEquals(View.GONE, photos.findViewById(R.id.llPhotoUpload).getVisibility());
        assertEquals("My view of the hall", bobSees().getJSONObject(0).getString("caption"));

        // Remove my photo
        GridView mine = grid(photos, 1);
        // Builds the first cell's view through the adapter and clicks its imageCancel; the
        // positive button of the dialog that follows confirms the removal.
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.imageCancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("my photo gone", () -> count(grid(photos, 1)) == 0 && count(grid(photos, 0)) == 0);
        // The photo is gone from both local tabs and from the server's list.
        assertEquals(0, bobSees().length());
    }

    @Test
    public void savingWithoutAPhotoGetsTheAppsMessage() throws Exception {
        // Save is pressed without choosing a picture, so the screen stays open and shows app
        // string 1304 as a toast.
        PhotoStreamActivity photos = openPhotos("allow_photo_upload");
        photos.findViewById(R.id.img_right_1).performClick();
        PhotoStreamUploadActivity upload = startedForResult(photos, PhotoStreamUploadActivity.class,
                new ShadowActivity.IntentForResult[1]);
        upload.findViewById(R.id.img_right_1).performClick();
        assertFalse(upload.isFinishing());
        assertEquals(com.ralnevel.android.eventedge.appstrings.AppStringsDAO.getAppString(upload, 1304),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneImageFullScreenIsSavedToDownloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Called with no settings only to register the second profile and open the app.
        openPhotos();
        String name = bobAdds("Floor plan");
        // Opens the viewer directly from its intent with the server's file name and a caption.
        // Saving writes the same hashCode-named file as in the grid test.
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                ImageViewActivity.getIntent(app, name, "Floor plan")).setup().get();
        waitForPicture(viewer.getSupportFragmentManager().getFragments().get(0));
        viewer.findViewById(R.id.img_right_1).performClick();
        assertEquals("The image was saved to " + EventEdgeApplication.downloadFileUrl + ".", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(EventEdgeApplication.downloadFileUrl, name.hashCode() + ".jpg").length() > 0);
    }
}
