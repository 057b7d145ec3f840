/*
 * Runs one chat sync on a background thread, then on the main thread stops an optional refresh
 * spinner and, if asked, sends the SYNC_CHAT broadcast. The static sync method does the request
 * and the store, and SyncChatService calls it directly with the stored stamp.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the chat messages newer than the given sync stamp, stores them and tells the chat
 * screens through the "com.ralnevel.android.eventedge.SYNC_CHAT" broadcast.
 */
public class ChatSyncTask extends AsyncTask<String, Void, Boolean> {
    static final String BROADCAST_SYNC_CHAT = "com.ralnevel.android.eventedge.SYNC_CHAT";

    private final Context context;
    private final boolean notify;
    private final SwipeRefreshLayout refreshLayout;

    /**
     * With notify false the messages are only stored, without the broadcast.
     */
    public ChatSyncTask(Activity activity, boolean notify, SwipeRefreshLayout refreshLayout) {
        this.context = activity.getApplicationContext();
        this.notify = notify;
        this.refreshLayout = refreshLayout;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The first argument must be the last-modified stamp; executing the task with no argument
        // throws ArrayIndexOutOfBoundsException.
        return sync(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        // The spinner is stopped whatever the result, so a failed sync does not leave it running.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // With notify true the broadcast goes out even when updated is false, whereas
        // SyncChatService broadcasts only on success.
        if (notify) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_SYNC_CHAT));
        }
    }

    /**
     * Returns true when the server answered; the stamp then moves to the newest stored message.
     */
    static boolean sync(String lastModified) {
        String eventId = EventEdgeApplication.EVENT_ID;
        JSONObject request = AccountsAPI.getEERequestJSONObject(eventId);
        try {
            request.put("chat_conversations", lastModified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject reply = AccountsAPI.getResponseFromWebservice("syncChat", request);
        // A reply without a code reads as 0 and counts as a failure.
        if (reply.optInt("code") != 200) {
            return false;
        }
        JSONArray messages = reply.optJSONArray("chat_conversations");
        // The stored stamp only advances when at least one message arrived, so an empty answer
        // keeps the old stamp for the next sync.
        if (messages != null && messages.length() > 0) {
            ChatDAO.saveConversations(messages, eventId);
            CommonsDAO.updateLastModified("chat_conversations", eventId);
        }
        return true;
    }
}
