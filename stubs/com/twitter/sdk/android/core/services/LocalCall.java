/*
 * Stand-in for the retrofit calls of Twitter Kit services: runs the stand-in service's work in
 * execute() on the calling thread, or on a background thread for enqueue(), answering on the main
 * looper.
 */
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.internal.TwitterApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class LocalCall<T> implements Call<T> {

    interface Work<T> {
        Response<T> run(Request request) throws IOException;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Request request;
    private final Work<T> work;
    private boolean executed;
    private volatile boolean canceled;

    private LocalCall(Request request, Work<T> work) {
        this.request = request;
        this.work = work;
    }

    static <T> LocalCall<T> get(String path, Work<T> work) {
        return new LocalCall<>(new Request.Builder().url(new TwitterApi().getBaseHostUrl() + path).build(), work);
    }

    static <T> LocalCall<T> post(String path, Work<T> work) {
        return new LocalCall<>(new Request.Builder().url(new TwitterApi().getBaseHostUrl() + path)
                .post(RequestBody.create(null, new byte[0])).build(), work);
    }

    /** An HTTP error answer carrying Twitter's error JSON. */
    static <T> Response<T> error(Request request, int code, String message) {
        okhttp3.Response raw = new okhttp3.Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                .code(code).message(message).build();
        String json = "{\"errors\":[{\"message\":\"" + message + "\"}]}";
        return Response.error(ResponseBody.create(MediaType.parse("application/json"), json), raw);
    }

    private synchronized void markExecuted() {
        if (executed) {
            throw new IllegalStateException("Already executed.");
        }
        executed = true;
    }

    private Response<T> runWork() throws IOException {
        if (canceled) {
            throw new IOException("Canceled");
        }
        return work.run(request);
    }

    @Override
    public Response<T> execute() throws IOException {
        markExecuted();
        return runWork();
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        markExecuted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<T> response = null;
                Throwable failure = null;
                try {
                    response = runWork();
                } catch (Throwable t) {
                    failure = t;
                }
                final Response<T> finalResponse = response;
                final Throwable finalFailure = failure;
                // Delivery does not check cancellation again, unlike Retrofit on Android, which
                // reports a call cancelled before delivery as a failure even when a response
                // arrived.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalFailure != null) {
                            callback.onFailure(LocalCall.this, finalFailure);
                        } else {
                            callback.onResponse(LocalCall.this, finalResponse);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public synchronized boolean isExecuted() {
        return executed;
    }

    @Override
    public void cancel() {
        // This only stops work that has not begun; Retrofit also cancels its OkHttp request in
        // flight.
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Call<T> clone() {
        return new LocalCall<>(request, work);
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Timeout timeout() {
        // Retrofit instead reports the timeout of its OkHttp call.
        return Timeout.NONE;
    }
}
