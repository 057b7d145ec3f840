/* Stand-in for android-json-rpc: a JSON-RPC 2.0 client that POSTs each call over HttpURLConnection. */
package org.alexd.jsonrpc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Sends {"id", "method", "params" (named), "jsonrpc": "2.0"} to one service URL and returns
 * the reply's "result" (JSONObject.NULL for null); an "error" member, an HTTP status other than
 * 200, an I/O failure or an unreadable reply throws {@link JSONRPCException}. With debug on,
 * requests and replies are logged.
 */
public class JSONRPCClient {

    private static final String TAG = "JSONRPCClient";
    /**
     * Fixed in this stub; the library lets callers set the read (socket) timeout with
     * setSoTimeout.
     */
    private static final int READ_TIMEOUT_MS = 15000;

    private final String mServiceUrl;
    private boolean mDebug;
    private int mConnectionTimeout = 15000;

    private JSONRPCClient(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    /**
     * The version argument is ignored, so every request carries "jsonrpc": "2.0"; in the library
     * the chosen version decides whether that member is sent.
     */
    public static JSONRPCClient create(String serviceUrl, JSONRPCParams.Versions version) {
        return new JSONRPCClient(serviceUrl);
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public Object call(String method, JSONObject params) throws JSONRPCException {
        JSONObject request = new JSONObject();
        try {
            request.put("id", UUID.randomUUID().toString());
            request.put("method", method);
            request.put("params", params);
            request.put("jsonrpc", "2.0");
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON request", e);
        }
        JSONObject response = post(request);
        if (!response.isNull("error")) {
            throw new JSONRPCException(response.opt("error").toString());
        }
        try {
            return response.get("result");
        } catch (JSONException e) {
            throw new JSONRPCException("No result in reply", e);
        }
    }

    private JSONObject post(JSONObject request) throws JSONRPCException {
        if (mDebug) {
            Log.d(TAG, "Request: " + request);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mServiceUrl).openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new JSONRPCException("HTTP error " + code);
            }
            String text = read(connection.getInputStream());
            if (mDebug) {
                Log.d(TAG, "Response: " + text);
            }
            return new JSONObject(text);
        } catch (IOException e) {
            throw new JSONRPCException("IO error", e);
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON response", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
