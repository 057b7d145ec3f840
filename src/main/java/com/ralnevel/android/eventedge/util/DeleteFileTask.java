/*
 * Deletes a file on a new thread started for each call, so the caller never waits on file I/O. A
 * null path is ignored.
 */
package com.ralnevel.android.eventedge.util;

import java.io.File;

/**
 * Deletes a file on a background thread.
 */
public class DeleteFileTask {

    public void delete(final String path) {
        if (path == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // When deletion fails, the file is marked for removal at virtual machine exit.
                if (file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }).start();
    }
}
