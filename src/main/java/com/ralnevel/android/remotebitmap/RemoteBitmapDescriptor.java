package com.ralnevel.android.remotebitmap;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * How a screen wants its remote images: callback, placeholder and error bitmaps, and whether to
 * keep a copy on storage under a directory of the app's files.
 */
public class RemoteBitmapDescriptor {

    RemoteBitmapCallback bitmapCallback;
    Bitmap defaultBitmap;
    Bitmap errorBitmap;
    boolean saveToSD;
    String path;

    /**
     * A relative path is resolved under the context's files directory and created.
     */
    public RemoteBitmapDescriptor(Context context, RemoteBitmapCallback bitmapCallback, Bitmap defaultBitmap,
                                  Bitmap errorBitmap, boolean saveToSD, String path) {
        this.bitmapCallback = bitmapCallback;
        this.defaultBitmap = defaultBitmap;
        this.errorBitmap = errorBitmap;
        this.saveToSD = saveToSD;
        if (path != null) {
            File dir = new File(path);
            if (!dir.isAbsolute()) {
                dir = new File(context.getFilesDir(), path);
            }
            dir.mkdirs();
            this.path = dir.getAbsolutePath();
        }
    }
}
