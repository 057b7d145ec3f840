package com.ralnevel.android.eventedge.dispatcher;

import android.content.Context;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the queued requests to the back end as JSON-RPC calls, oldest first, on one background
 * thread. A request is removed once the back end answered it, whatever the code; one that got no
 * answer stops the pass and stays queued for the next one. A postBonusActivity reply gives the
 * local bonus row the server's id, or deletes the row when refused.
 */
public class QueueSender {

    private static boolean running;

    public static void send(Context context) {
        synchronized (QueueSender.class) {
            if (running || UrlUtil.EE_BASE_URL == null || !NetworkUtil.isOnline(context)) {
                return;
            }
            running = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendAll();
                } finally {
                    synchronized (QueueSender.class) {
                        running = false;
                    }
                }
            }
        }).start();
    }

    private static void sendAll() {
        JSONRPCClient client = JSONRPCClient.create(UrlUtil.EE_BASE_URL + UrlUtil.URL_WEBSERVICES,
                JSONRPCParams.Versions.VERSION_2);
        client.setDebug(EventEdgeApplication.isInDebug);
        client.setConnectionTimeout(15 * 1000);
        String[] request;
        while ((request = QueueDAO.getOldest()) != null) {
            try {
                JSONObject params = new JSONObject(request[2]);
                Object result;
                try {
                    result = client.call(request[1], params);
                } catch (JSONRPCException e) {
                    if (e.getCause() != null) {
                        throw e;
                    }
                    result = null;
                }
                JSONObject response = result instanceof JSONObject ? (JSONObject) result
                        : toObject(result);
                if (request[1].equals("postBonusActivity")) {
                    String uid = params.optString("_uid");
                    if (response.optInt("code") == 200) {
                        GamificationDAO.updateBonusRuleId(uid, response.optString("bonus_rule_redeem_log_id"));
                    } else {
                        GamificationDAO.deleteBonusRuleId(uid);
                    }
                }
                QueueDAO.remove(request[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private static JSONObject toObject(Object result) {
        try {
            return new JSONObject(String.valueOf(result));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
