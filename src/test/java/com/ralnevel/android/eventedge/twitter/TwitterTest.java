/*
 * Exercises the Twitter module (feature 14) against the test backend, which stores tweets posted
 * through the API client and serves them back in timelines. Each test starts signed out, and
 * openTwitter opens the module and then drains the dashboard's queue of started activities, so
 * that later checks see only the screens the Twitter screen starts. The tests cover the admin and
 * post-term tabs, the OAuth sign-in driven by hand across three screens, composing a tweet that
 * the account's timeline then returns, and the send button's length check.
 */
package com.ralnevel.android.eventedge.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;


import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.twitter.identity.OAuthActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;
import com.twitter.sdk.android.core.models.Tweet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Twitter module against the Twitter stand-in, which keeps what is tweeted through it. */
public class TwitterTest extends AppTestCase {

    private static final String EMAIL = "tweeter@example.com";

    @Before
    public void signedOut() {
        // Signing out before each test keeps a session left by one test from skipping the sign-in
        // path in another.
        TwitterAuthActivity.logoutTwitter(null);
    }

    private void settings(String adminTerm, String postTerm) {
        // Admin term and post term are stored as social_settings rows with ids 901 and 902.
        backend.addQuery("1", "INSERT INTO social_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status)"
                + " VALUES (901, 'twitter_admin_term', '" + adminTerm + "', '2026-12-01 10:00:00', 1, 'A')");
        backend.addQuery("1", "INSERT INTO social_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status)"
                + " VALUES (902, 'twitter_post_term', '" + postTerm + "', '2026-12-01 10:00:00', 1, 'A')");
    }

    private static Tweet tweetAs(long userId, String screenName, String text) throws Exception {
        TwitterSession session = new TwitterSession(new TwitterAuthToken("t", "s"), userId, screenName);
        // The tweet is posted through the API client of a session built for the given user id and
        // screen name, so the backend records who posted it.
        return TwitterCore.getInstance().getApiClient(session).getStatusesService()
                .update(text, null, null, null, null, null, null, true, null).execute().body();
    }

    private TwitterActivity openTwitter() throws Exception {
        DashBoardActivity dashboard = openDashboard(EMAIL);
        ModuleUtil.openList(dashboard, 14);
        TwitterActivity twitter = next(dashboard, TwitterActivity.class);
        // Each call removes one recorded intent, so the empty loop body runs until both queues are
        // empty.
        while (shadowOf(dashboard).getNextStartedActivity() != null
                || shadowOf(dashboard).getNextStartedActivityForResult() != null) {
            // screens the dashboard started on its own
        }
        return twitter;
    }

    private static int listed(TwitterActivity twitter, int tab, String text) {
        androidx.viewpager.widget.ViewPager pager = twitter.findViewById(R.id.pager);
        // Tabs are the adapter's fragments by index; the tests read tab 0 for the post-term search
        // and tab 1 for the admin timeline.
        ListView list = ((TwitterActivity.ViewPagerFragmentAdapter) pager.getAdapter()).fragments[tab].getView()
                .findViewById(R.id.listView);
        int found = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only Tweet items are counted; any other item types in the adapter are ignored.
            if (item instanceof Tweet && ((Tweet) item).text.contains(text)) {
                found++;
            }
        }
        return found;
    }

    @Test
    public void adminTimelineAndAllTweetsOfThePostTerm() throws Exception {
        settings("confadmin", "#exconf");
        tweetAs(77, "confadmin", "Doors open at nine #exconf");
        tweetAs(78, "someone", "See you there #exconf");
        tweetAs(78, "someone", "unrelated chatter");
        TwitterActivity twitter = openTwitter();
        waitFor("both tabs loaded", () -> listed(twitter, 1, "Doors open") == 1 && listed(twitter, 0, "See you") == 1);
        // The admin tab must leave out another user's tweet, even when it carries the post term.
        assertEquals(0, listed(twitter, 1, "See you there"));
        assertEquals(0, listed(twitter, 0, "unrelated"));
    }

    @Test
    public void signsInWithoutAConsumerKeyThroughTheOAuthPageAndGetsTheTweetButton() throws Exception {
        TwitterActivity twitter = openTwitter();
        twitter.findViewById(R.id.img_right_2).performClick();
        ShadowActivity.IntentForResult login = shadowOf(twitter).getNextStartedActivityForResult();
        // Robolectric only records an activity started for a result, so each screen in the chain
        // is built from the recorded intent.
        TwitterAuthActivity auth = Robolectric.buildActivity(TwitterAuthActivity.class, login.intent).setup().get();
        ShadowActivity.IntentForResult oauthStart = shadowOf(auth).getNextStartedActivityForResult();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, oauthStart.intent).setup().get();

        WebView web = oauth.findViewById(R.id.tw__web_view);
        waitFor("the authorise page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
        // The token is taken from the authorise page that was loaded. The verifier for user 501 is
        // then obtained and returned through the callback URL, as a completed sign-in would return
        // it.
        String verifier = OAuth1aService.authorize(token, 501, "attendee501");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "twittersdk://callback?app=&oauth_token=" + token + "&oauth_verifier=" + verifier);
        waitFor("the sign-in result", oauth::isFinishing);

        // Results are passed back by hand, from the OAuth screen to the auth screen and then from
        // the auth screen to the Twitter screen. Only after both steps does the same button open
        // the composer.
        shadowOf(auth).receiveResult(oauthStart.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        assertTrue(TwitterAuthActivity.isLoggedIn());
        assertEquals("attendee501", TwitterAuthActivity.getTwitterSession().getUserName());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(twitter).receiveResult(login.intent, Activity.RESULT_OK, null);
        twitter.findViewById(R.id.img_right_2).performClick();
        assertEquals(NewTweetActivity.class.getName(), shadowOf(twitter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tweetButtonComposesATweetThatTheTimelineReturns() throws Exception {
        settings("confadmin", "#exconf");
        TwitterSession me = new TwitterSession(new TwitterAuthToken("t", "s"), 601, "attendee601");
        TwitterCore.getInstance().getSessionManager().setActiveSession(me);
        TwitterActivity twitter = openTwitter();
        twitter.findViewById(R.id.img_right_2).performClick();
        NewTweetActivity compose = next(twitter, NewTweetActivity.class);
        EditText text = compose.findViewById(R.id.edit_tweet);
        // The composer is expected to start prefilled with the post term.
        assertEquals("#exconf", text.getText().toString());
        text.append(" great keynote");
        compose.findViewById(R.id.img_right_1).performClick();
        // Pressing send is expected to finish the composer at once, while the tweet itself reaches
        // the timeline later.
        assertTrue(compose.isFinishing());
        waitFor("the tweet on the account", () -> timelineOf(me).size() == 1);
        assertEquals("#exconf great keynote", timelineOf(me).get(0).text);
    }

    @Test
    public void sendIsDisabledForAnEmptyOrOverLongTweet() throws Exception {
        TwitterActivity twitter = openTwitter();
        NewTweetActivity compose = Robolectric.buildActivity(NewTweetActivity.class,
                new Intent(twitter, NewTweetActivity.class).putExtra("tweettext", "hello")).setup().get();
        EditText text = compose.findViewById(R.id.edit_tweet);
        int limit = compose.getResources().getInteger(R.integer.post_char_limit);
        assertTrue(compose.findViewById(R.id.img_right_1).isEnabled());
        text.setText("");
        assertFalse(compose.findViewById(R.id.img_right_1).isEnabled());
        // The string is limit + 1 copies of 'x'; the counter shows limit minus length, so it reads
        // -1 over the limit and the send button is disabled.
        text.setText(new String(new char[limit + 1]).replace('\0', 'x'));
        assertFalse(compose.findViewById(R.id.img_right_1).isEnabled());
        assertEquals("-1/" + limit, ((android.widget.TextView) compose.findViewById(R.id.txt_charCount)).getText().toString());
    }

    private static List<Tweet> timelineOf(TwitterSession session) {
        try {
            return TwitterCore.getInstance().getApiClient(session).getStatusesService()
                    .userTimeline(null, null, 50, null, null, null, null, null, null).execute().body();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
