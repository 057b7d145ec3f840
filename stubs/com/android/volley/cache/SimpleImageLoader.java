/* Stand-in for VolleyPlus: SimpleImageLoader, an ImageLoader that also puts images straight into ImageViews. */
package com.android.volley.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Image loader with its own request queue and memory cache (null cache params: the default size).
 * A view shows its placeholder until the image arrives, and keeps it if the load fails; the int
 * overload picks the placeholder by index from the default drawables. When a view is asked to show
 * a new URL, a late answer for its previous URL is dropped.
 */
public class SimpleImageLoader extends ImageLoader {

    private final ArrayList<Drawable> mDefaultDrawables;
    private final Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();

    public SimpleImageLoader(Context context, ArrayList<Drawable> defaultDrawables,
                             DiskLruBasedCache.ImageCacheParams cacheParams) {
        super(Volley.newRequestQueue(context), (cacheParams != null ? cacheParams
                : new DiskLruBasedCache.ImageCacheParams(context, null)).memCacheSizeKb);
        mDefaultDrawables = defaultDrawables;
    }

    public ImageContainer get(String requestUrl, ImageView imageView) {
        return get(requestUrl, imageView, (Drawable) null);
    }

    public ImageContainer get(String requestUrl, ImageView imageView, int placeHolderIndex) {
        Drawable placeHolder = null;
        if (mDefaultDrawables != null && placeHolderIndex >= 0 && placeHolderIndex < mDefaultDrawables.size()) {
            placeHolder = mDefaultDrawables.get(placeHolderIndex);
        }
        return get(requestUrl, imageView, placeHolder);
    }

    public ImageContainer get(final String requestUrl, final ImageView imageView, final Drawable placeHolder) {
        mViewUrls.put(imageView, requestUrl);
        return get(requestUrl, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (!TextUtils.equals(requestUrl, mViewUrls.get(imageView))) {
                    return;
                }
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                } else if (placeHolder != null) {
                    imageView.setImageDrawable(placeHolder);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
