/* Stand-in for VolleyPlus: NetworkImageView, an ImageView that loads its image from a URL through an ImageLoader. */
package com.android.volley.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Shows the default image while loading or when the URL is empty, the error image when the load
 * fails, and the downloaded bitmap otherwise, scaled down to the max image size (0 = full size).
 */
public class NetworkImageView extends ImageView {

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private int mMaxImageWidth;
    private int mMaxImageHeight;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(final String url, ImageLoader imageLoader) {
        mUrl = url;
        if (TextUtils.isEmpty(url)) {
            setDefaultImageOrNull();
            return;
        }
        // The load starts here at once. Volley's NetworkImageView waits for layout and cancels an
        // earlier request when the URL changes. This stub lets an earlier load finish and drops
        // its responses by comparing URLs.
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (!TextUtils.equals(url, mUrl)) {
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (TextUtils.equals(url, mUrl) && mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }
        }, mMaxImageWidth, mMaxImageHeight);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setMaxImageSize(int maxWidth, int maxHeight) {
        mMaxImageWidth = maxWidth;
        mMaxImageHeight = maxHeight;
    }

    public void setMaxImageSize(int maxSize) {
        setMaxImageSize(maxSize, maxSize);
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }
}
