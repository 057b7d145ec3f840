package com.ralnevel.android.eventedge.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for picked images and uploads.
 */
public class FileUtils {

    /**
     * MIME type from the file extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The picked image, or the camera output when the result carries no data.
     */
    public static Uri getPickImageResultUri(Intent data, Uri cameraOutputUri) {
        if (data == null || data.getData() == null) {
            return cameraOutputUri;
        }
        String action = data.getAction();
        if (action != null && action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)) {
            return cameraOutputUri;
        }
        return data.getData();
    }

    /**
     * A file path for the Uri. Content that has no direct path is copied into tmpDir. Returns ""
     * when the Uri is null.
     */
    public static String getPath(Context context, Uri uri, String tmpDir) throws IOException {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File dir = new File(tmpDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File out = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return "";
        }
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            in.close();
            os.close();
        }
        return out.getAbsolutePath();
    }
}
