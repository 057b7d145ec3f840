/*
 * Shows one image in a PhotoStreamImageFragment and lets the user save it to the device from the
 * first right action button. Callers build the launch intent with getIntent, passing the image
 * name and optional caption text; onCreate reads them back and creates or reuses the fragment. A
 * button tap first goes through assertStoragePermission: if write permission is held,
 * downloadImage runs at once, otherwise a request is made and onRequestPermissionsResult calls
 * downloadImage when it is granted. downloadImage resolves the image URL, takes the bitmap from
 * the shared Volley ImageLoader, writes it with CommonUtil and asks the media scanner to index the
 * new file.
 */
package com.ralnevel.android.eventedge.speakers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.ImageLoader;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.photostream.PhotoStreamImageFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

public class ImageViewActivity extends BaseActivity {

    private static final String ARG_IMAGE_NAME = "arg_image_name";
    private static final String ARG_IMAGE_TEXT = "arg_image_text";
    private String imageName;
    PhotoStreamImageFragment fragment;
    /**
     * Packs the image name and caption into the extras that onCreate reads back; the caption may
     * be null, which is what the two-argument overload passes.
     */
    public static Intent getIntent( Context context, String name, String text ) {
        Intent intent = new Intent( context, ImageViewActivity.class );
        intent.putExtra( ARG_IMAGE_NAME, name );
        intent.putExtra( ARG_IMAGE_TEXT, text );
        return intent;
    }
    public static Intent getIntent( Context context, String name ) {
        return getIntent( context, name, null );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setModuleName( AppStringsDAO.getAppString( this, 1016 ) );
        setBackButton();
        // Kept in a field because downloadImage needs the name again, both to build the URL and to
        // derive the file name.
        this.imageName = getIntent().getStringExtra( ARG_IMAGE_NAME );
        String text = getIntent().getStringExtra( ARG_IMAGE_TEXT );
        FragmentManager fm = getSupportFragmentManager();
        // After a restore the existing fragment is reused; otherwise a new one is added.
        fragment = (PhotoStreamImageFragment) fm.findFragmentById( R.id.middlelayout );
        if ( fragment == null ) {
            fragment = PhotoStreamImageFragment.newInstance( imageName, text );
            fm.beginTransaction().add( R.id.middlelayout, fragment ).commit();
        }
        // The right button uses the download icons; its taps reach onRightActionButton1Click.
        setRightActionBtn1Resource( R.drawable.material_downloaded, R.drawable.material_downloaded_black );
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        if ( assertStoragePermission() ) {
            downloadImage();
        }
    }

    /**
     * A name starting with "http" is used as a full URL; any other name is treated as a relative
     * path, so "a.jpg" becomes EE_BASE_URL + the url_photostream string + "a.jpg". Volley's
     * ImageLoader.get returns a container whose bitmap is non-null only when the image is already
     * in its cache, for example because the fragment has shown it. If no bitmap is ready, the
     * method shows the failure message and saves nothing.
     */
    private void downloadImage() {
        ImageLoader.ImageContainer imageContainer = null;
        if ( !TextUtils.isEmpty( imageName ) ) {
            String imageUrl = imageName;
            if ( imageUrl.startsWith( "http" ) ) {
                imageContainer = EventEdgeApplication.mImageLoader.get( imageUrl, fragment.getImageView() );
            } else {
                imageUrl = UrlUtil.EE_BASE_URL + getString( R.string.url_photostream ) + imageUrl;
                imageContainer = EventEdgeApplication.mImageLoader.get( imageUrl, fragment.getImageView() );
            }
        }
        if ( fragment != null ) {
            if ( imageContainer != null && imageContainer.getBitmap() != null ) {
                // The file name is the decimal hash of the image name, so saving the same image
                // again reuses the same name; a negative hash yields a name starting with "-".
                String filename = String.valueOf( imageName.hashCode() );

                String filePath = CommonUtil.downloadImageAt( imageContainer.getBitmap(), filename,
                                                              EventEdgeApplication.downloadFileUrl );
                // An empty path from CommonUtil.downloadImageAt means the write failed, and the
                // same failure message as the no-bitmap case is shown.
                if ( !TextUtils.isEmpty( filePath ) ) {
                    // The "%1$@#" placeholder in the success text is replaced with the download
                    // folder so the user sees where the file went.
                    showMessage( this, AppStringsDAO.getAppString( this, 1470 )
                                                    .replace( "%1$@#", EventEdgeApplication.downloadFileUrl ) );
                    // Two scans are requested: a broadcast for the external storage root, and a
                    // direct scanFile on the saved path; the scan completion callback does
                    // nothing.
                    sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                               Uri.parse( "file://" + Environment.getExternalStorageDirectory() ) ) );
                    MediaScannerConnection.scanFile( this, new String[] { filePath }, null,
                                                     new MediaScannerConnection.OnScanCompletedListener() {

                                                         @Override
                                                         public void onScanCompleted( String path, Uri uri ) {
                                                         }
                                                     } );
                } else {
                    showMessage( this, AppStringsDAO.getAppString( this, 1334 ) );
                }
            } else {
                showMessage( this, AppStringsDAO.getAppString( this, 1334 ) );
            }
        }
    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * Ties the runtime permission request to the matching case in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1504;

    /**
     * Returns true only when permission is already held, so the caller can download at once.
     * Otherwise it starts a request, returns false, and the download runs later from
     * onRequestPermissionsResult. Only write permission counts as granted.
     */
    protected boolean assertStoragePermission() {
        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==
             PackageManager.PERMISSION_GRANTED ) {

            return true;
        }
        // When Android says a rationale should be shown for either permission, a dialog that
        // cannot be cancelled explains why; the request is made only when its single button is
        // pressed. In both branches the method returns false and the download waits for the
        // permission result.
        if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ||
             ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                  android.Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
            AlertDialog alertDialog = new AlertDialog.Builder( this ).setTitle( AppStringsDAO.getAppString( this,
                                                                                                           1451 ) )
                                                                     .setMessage( AppStringsDAO.getAppString( this,
                                                                                                              1471 ) )
                                                                     .setPositiveButton( AppStringsDAO.getAppString( this,
                                                                                                                     1001 ),
                                                                                         new DialogInterface.OnClickListener() {

                                                                                             @Override
                                                                                             public void onClick( DialogInterface dialog,
                                                                                                                  int which ) {
                                                                                                 // Asks for write and read together; write is listed
                                                                                                 // first because onRequestPermissionsResult checks
                                                                                                 // only the first result.
                                                                                                 requestPermissions( new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                                                                                    android.Manifest.permission.READ_EXTERNAL_STORAGE },
                                                                                                                     REQUEST_STORAGE_PERMISSIONS );
                                                                                             }
                                                                                         } )
                                                                     .setCancelable( false ).create();
            alertDialog.show();
        } else {
            requestPermissions( new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                               android.Manifest.permission.READ_EXTERNAL_STORAGE },
                                REQUEST_STORAGE_PERMISSIONS );
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_STORAGE_PERMISSIONS: {
                // Only index 0, the write permission, decides the outcome, matching the rule that
                // only write counts as granted.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    downloadImage();
                } else {
                    // After a denial, shouldShowRequestPermissionRationale returns false when
                    // Android will no longer show the prompt, so a dialog with the app name filled
                    // into the "%1$@#" placeholder is shown instead of the request; its button
                    // only dismisses it. Otherwise a short toast is enough because the user can be
                    // asked again.
                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                               android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                        AlertDialog alertDialog = new AlertDialog.Builder( this )
                                                                 .setTitle( R.string.application_name )
                                                                 .setMessage( AppStringsDAO.getAppString( this,
                                                                                                          1472 ) +
                                                                              "\n\n" +
                                                                              AppStringsDAO.getAppString( this,
                                                                                                          1460 )
                                                                                           .replace( "%1$@#",
                                                                                                     getString( uk.co.senab.photoview.R.string.app_name ) ) )
                                                                 .setPositiveButton( AppStringsDAO.getAppString( this,
                                                                                                                 1001 ),
                                                                                     new DialogInterface.OnClickListener() {

                                                                                         @Override
                                                                                         public void onClick( DialogInterface dialog,
                                                                                                              int which ) {
                                                                                         }
                                                                                     } )
                                                                 .setCancelable( false ).create();
                        alertDialog.show();
                    } else {
                        Toast.makeText( this,
                                        AppStringsDAO.getAppString( this, 1472 ),
                                        Toast.LENGTH_SHORT ).show();
                    }
                }
                break;
            }
            default:
                // Any other request code is passed on so that handling further up the class chain
                // still runs.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
    }
}
