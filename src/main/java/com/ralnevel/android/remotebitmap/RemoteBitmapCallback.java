package com.ralnevel.android.remotebitmap;

/**
 * Told, on a download thread, that the image for an index has finished downloading.
 */
public interface RemoteBitmapCallback {
    void onImageDownload(int index);
}
