/*
 * Runs the chat sync as queued background work, reading the stored chat stamp itself rather than
 * taking it from the caller, and broadcasts SYNC_CHAT only when the server answered.
 */
package com.ralnevel.android.eventedge.chat;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.util.CommonsDAO;

/**
 * Background chat sync: the same fetch as ChatSyncTask, then the SYNC_CHAT broadcast.
 */
public class SyncChatService extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService needs the same job id for every enqueue of this class.
        enqueueWork(context, SyncChatService.class, 6248, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (ChatSyncTask.sync(CommonsDAO.getModified("chat_conversations"))) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent(ChatSyncTask.BROADCAST_SYNC_CHAT));
        }
    }
}
