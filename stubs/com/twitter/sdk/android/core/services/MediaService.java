/* Stand-in for Twitter Kit's media upload service: an upload is kept as a local file under a new media id. */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Media;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import retrofit2.Call;
import retrofit2.Response;

public class MediaService {

    private static final Map<String, File> UPLOADS = new HashMap<>();

    private final TwitterSession session;

    public MediaService(TwitterSession session) {
        this.session = session;
    }

    /** The file kept for an uploaded media id, or null for an unknown id. */
    static File getUpload(String mediaId) {
        synchronized (UPLOADS) {
            return UPLOADS.get(mediaId);
        }
    }

    public Call<Media> upload(final RequestBody media, RequestBody mediaData, String additionalOwners) {
        return LocalCall.post("/1.1/media/upload.json", new LocalCall.Work<Media>() {
            @Override
            public Response<Media> run(Request request) throws IOException {
                if (session == null) {
                    return LocalCall.error(request, 401, "Could not authenticate you.");
                }
                File file = File.createTempFile("tw_media", null);
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    media.writeTo(sink);
                }
                Media uploaded = new Media(StatusesService.nextId());
                synchronized (UPLOADS) {
                    UPLOADS.put(uploaded.mediaIdString, file);
                }
                return Response.success(uploaded);
            }
        });
    }
}
