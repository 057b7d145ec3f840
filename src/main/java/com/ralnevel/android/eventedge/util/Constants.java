package com.ralnevel.android.eventedge.util;

/**
 * Constants shared by the app: empty date, social setting keys, login types, list modes and
 * upload image sizes.
 */
public final class Constants {

    /** Stored in date columns to mean "no date". */
    public static final String EMPTY_DATE_STR = "0000-00-00 00:00:00";

    /** social_settings key of the hashtag appended to tweets and shares. */
    public static String TWITTER_POST_TERM = "twitter_post_term";
    /** social_settings key of the admin screen name shown in the admin timeline. */
    public static String TWITTER_ADMIN_TERM = "twitter_admin_term";
    /** social_settings key of the Facebook page address or name. */
    public static String FB_PAGE_URL = "fb_page_url";

    private Constants() {
    }

    public enum AppLoginType {
        Pre, Post
    }

    /** Declared in the order of the event_master.login_type codes (0, 1, 2). */
    public enum EventLoginType {
        NoLogin, LoginRequired, LoginOptional
    }

    public enum TransitionFrom {
        Dashboard, EventList, SplashScreen
    }

    public enum ListTab {
        Featured, All, Favorited
    }

    /** Paging direction; only Bottom sends the "next" cursor. */
    public enum Load {
        New, Top, Bottom
    }

    public enum Share {
        ComposeMessage
    }

    public enum FeedAction {
        ADD
    }

    public enum AREA_GUIDE_CATEGORY {
        YELP_ONLY
    }

    public static final class Api {
        public static final class SignUp {
            public static final String APP_LOGIN_PRE = "Pre";
            public static final String APP_LOGIN_POST = "Post";
        }
    }

    /** Target sizes, in pixels, of uploaded images and their thumbnails. */
    public static final class UploadImage {
        public static int mDstWidth = 1024;
        public static int mDstHeight = 1024;
        public static int mThumbImageDimension = 200;
    }

    public static final class LinkedIn {
        public static final String KEY_LINKEDIN_IS_LINKED_LOGIN = "linkedin_is_linked_login";
    }

    public static final class Facebook {
        public static final String KEY_IS_FACEBOOK_LOGIN = "is_facebook_login";
    }
}
