package com.ralnevel.android.eventedge;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of JobIntentService: Robolectric's JobScheduler keeps no work, so the work the
 * app enqueues is kept here and run by {@link AppTestCase#runJobs()}.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    static final List<Object[]> PENDING = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        synchronized (PENDING) {
            PENDING.add(new Object[]{cls, work});
        }
    }
}
