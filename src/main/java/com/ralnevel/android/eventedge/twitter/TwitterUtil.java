package com.ralnevel.android.eventedge.twitter;

/**
 * Shared presentation values of the tweet views.
 */
public abstract class TwitterUtil {

    private static final float DEFAULT_TEXT_SIZE_SP = 14f;

    /**
     * Text size, in sp, of the tweet text and the user name.
     */
    public static float getDefaultTextSize() {
        return DEFAULT_TEXT_SIZE_SP;
    }
}
