/*
 * Exercises the QR code flow under Robolectric. Tapping the event list's scan button starts the
 * scanner for a result, and the scanner's decoded text comes back as a result intent that fills
 * the event list's search view. An empty decode leaves the scanner open, and a denied camera
 * permission closes it. A PIN encoded by QRCodeEncoder is decoded again with ZXing's QRCodeReader
 * to check that the bitmap holds the same text.
 */
package com.ralnevel.android.eventedge.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.QRCodeEncoder;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Scanning a QR code with the camera scanner, and drawing my code. */
public class QrScanTest extends AppTestCase {

    /**
     * Builds the splash screen and waits until it has started another activity, then passes that
     * started intent to next to get the event list. next is only called once the splash has
     * started something.
     */
    EventListActivity eventList() {
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();
        waitFor("the event list", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, EventListActivity.class);
    }

    @Test
    public void theScannedCodeFillsTheEventSearch() throws Exception {
        // Set before the splash is built, so it is in place when the event list loads.
        backend.scanEvent = "1";
        // Granted up front, because the second test shows that a scanner built without camera
        // permission finishes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EventListActivity events = eventList();
        View scan = events.findViewById(R.id.btnScanQR);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        // The intent is kept because it is used twice: to build the scanner, and later to route
        // the scanner's result back to the event list.
        ShadowActivity.IntentForResult started = shadowOf(events).getNextStartedActivityForResult();
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, started.intent).setup().get();

        // A decoded Result with text EX1, no raw bytes and no result points goes straight to
        // handleResult, so no camera frame is needed.
        scanner.handleResult(new Result("EX1", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Robolectric does not pass results between activities, so the scanner's result intent is
        // handed to the event list under the same request intent.
        shadowOf(events).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("EX1", ((CustomSearchView) events.findViewById(R.id.customSearchView)).getText());
    }

    @Test
    public void anEmptyScanKeepsScanningAndNoCameraPermissionCloses() throws Exception {
        Intent intent = new Intent(app, QRCodeScannerActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).setup().get();
        // An empty decoded text must not finish the scanner.
        scanner.handleResult(new Result("", null, null, BarcodeFormat.QR_CODE));
        assertTrue(!scanner.isFinishing());

        // The denial only affects activities built after this line, so a second scanner is built
        // from the same intent.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        QRCodeScannerActivity denied = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).setup().get();
        // The callback is called directly because Robolectric shows no permission prompt. -1 is
        // PackageManager.PERMISSION_DENIED, and 1502 is passed as the request code.
        denied.onRequestPermissionsResult(1502, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void myCodeDecodesBackToMyPin() throws Exception {
        // Encodes "4711" as text into a 300-pixel QR bitmap, with no extra bundle.
        Bitmap bitmap = new QRCodeEncoder("4711", null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 300).encodeAsBitmap();
        // Copies the bitmap out as one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // Decoding the encoder's own pixels back to "4711" shows the bitmap is a readable QR code
        // of the same text.
        assertEquals("4711", new QRCodeReader().decode(image).getText());
    }
}
