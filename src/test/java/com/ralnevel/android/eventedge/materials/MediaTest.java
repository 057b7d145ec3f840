/*
 * Exercises media modules end to end: videos with one or several parts, downloadable materials,
 * RSS feeds, and a speaker detail that lists the videos and materials connected to that speaker.
 * Each test seeds rows as SQL through the backend with the format strings below and serves the
 * files the app will download. It then opens the dashboard and drives list or detail screens while
 * polling with waitFor. The helpers read one value back from the app database, unwrap
 * sticky-header lists and search nested fragments. Download results are checked both on screen and
 * in the download_status column.
 */
package com.ralnevel.android.eventedge.materials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.rss.RssDetailFragment;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.rss.RssListActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.videos.VideoListActivity;
import com.ralnevel.android.eventedge.videos.VideoPartsFragmentDialog;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Videos, related videos and materials, material list, download and open a material, RSS feeds. */
public class MediaTest extends AppTestCase {

    /**
     * Arguments are menu id, feature id, menu name, listing title and sort order.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * Arguments are video id and title. Videos are built unfeatured under feature 6, and the first
     * test makes one featured by replacing 'N' with 'Y' in the built string.
     */
    static final String VIDEO = "INSERT INTO event_video_masters (video_id, video_title, video_screen, created, featured, fk_feature_id, "
            + "fk_event_id, modified, status) VALUES (%d, '%s', '', '2026-12-01 10:00:00', 'N', 6, 1, '2026-12-01 10:00:00', 'A')";
    /**
     * Arguments are the owning video id, part name, URL and sort order.
     */
    static final String PART = "INSERT INTO event_video_parts (fk_video_id, part_name, video_url, video_screen, sort_order, modified, status) "
            + "VALUES (%d, '%s', '%s', '', %d, '2026-12-01 10:00:00', 'A')";
    /**
     * Arguments are material id, title and file name, all under feature 11.
     */
    static final String MATERIAL = "INSERT INTO event_materials (material_id, title, file, show_in_section, fk_feature_id, fk_event_id, "
            + "modified, status) VALUES (%d, '%s', '%s', 'Y', 11, 1, '2026-12-01 10:00:00', 'A')";
    /**
     * Arguments are feed id, name, full link and sort order.
     */
    static final String FEED = "INSERT INTO event_rss_feeds (rss_id, feed_name, rss_link, rss_image, sort_order, fk_event_id, modified, status) "
            + "VALUES (%d, '%s', '%s', '', %d, 1, '2026-12-01 10:00:00', 'A')";

    /**
     * Arguments are connection id, video id, row id and feature id; in the speaker test, row id is
     * the person id and feature 4 matches the people rows.
     */
    static final String VIDEO_LINK = "INSERT INTO event_video_connection (connection_id, fk_video_id, row_id, fk_feature_id, modified, status) "
            + "VALUES (%d, %d, %d, %d, '2026-12-01 10:00:00', 'A')";
    static final String MATERIAL_LINK = "INSERT INTO event_material_connection (connection_id, fk_material_id, row_id, fk_feature_id, "
            + "modified, status) VALUES (%d, %d, %d, %d, '2026-12-01 10:00:00', 'A')";
    static final String SPEAKER = "INSERT INTO event_people (person_id, salutation, first_name, last_name, person_image, job_title, "
            + "company_name, featured, fk_feature_id, fk_event_id, modified, status) VALUES (%d, '', '%s', '%s', '', 'CTO', 'Acme', 'N', 4, 1, "
            + "'2026-12-01 10:00:00', 'A')";

    /**
     * Takes alternating path and text arguments and serves each text as UTF-8 bytes; an odd count
     * throws ArrayIndexOutOfBoundsException on the last path.
     */
    void serveFiles(String... pathAndText) throws Exception {
        for (int i = 0; i < pathAndText.length; i += 2) {
            backend.putFile(pathAndText[i], pathAndText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the first column of the first row, or null when the query has no rows; a DbException
     * becomes an assertion failure.
     */
    public static String one(String sql, String... args) {
        try (android.database.Cursor c = com.ralnevel.android.storage.DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (com.ralnevel.android.storage.DbException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The menu id also serves as the sort order.
     */
    void module(int menuId, int feature, String name) {
        backend.addQuery("1", String.format(MODULE, menuId, feature, name, name, menuId));
    }

    /**
     * The sticky-header list wraps a plain ListView, and the tests read its count and adapter.
     */
    static ListView wrapped(android.app.Activity screen, int id) {
        return ((StickyListHeadersListView) screen.findViewById(id)).getWrappedList();
    }

    @Test
    public void videoPlaysItsPartInTheWebViewOrOffersParts() throws Exception {
        module(4, 6, "Videos");
        backend.addQuery("1", String.format(VIDEO, 61, "Keynote").replace("'N'", "'Y'"));
        // Video 61 has one part, 62 has none and 63 has two, which gives the three branches
        // checked below.
        backend.addQuery("1", String.format(VIDEO, 62, "Panel"));
        backend.addQuery("1", String.format(VIDEO, 63, "Workshop"));
        backend.addQuery("1", String.format(PART, 61, "Keynote", "https://video.example/keynote", 1));
        backend.addQuery("1", String.format(PART, 63, "Morning", "https://video.example/am", 1));
        backend.addQuery("1", String.format(PART, 63, "Afternoon", "https://video.example/pm", 2));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 6);
        VideoListActivity videos = next(dashboard, VideoListActivity.class);
        ListView rows = wrapped(videos, R.id.listView);
        waitFor("the three videos", () -> rows.getCount() == 3);

        // A video with a single part loads that part's URL in the web view.
        VideoListActivity.onPlayVideo(videos, 61, 6);
        WebViewActivityNew page = next(videos, WebViewActivityNew.class);
        assertEquals("https://video.example/keynote", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        VideoListActivity.onPlayVideo(videos, 62, 6);
        // A video without parts only shows app string 1311 as a toast.
        assertEquals(AppStringsDAO.getAppString(videos, 1311), ShadowToast.getTextOfLatestToast());
        // A video with two parts opens the part picker dialog instead.
        VideoListActivity.onPlayVideo(videos, 63, 6);
        waitFor("the part picker", () -> videos.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof VideoPartsFragmentDialog));

        // Android restores the open picker in a new process, where the static parts are gone
        VideoListActivity restored = restoredInANewProcess(videos, VideoPartsFragmentDialog.class, "partList", "videoTitle", "activity");
        // Polls until no part picker remains in the recreated activity.
        waitFor("the restored picker closed", () -> restored.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof VideoPartsFragmentDialog));
    }

    @Test
    public void materialDownloadsOpensAndIsMarkedDownloaded() throws Exception {
        // Only agenda.txt is served; gone.pdf is never put, so downloading it fails.
        serveFiles("uploads/materials/agenda.txt", "Programme");
        module(4, 11, "Materials");
        backend.addQuery("1", String.format(MATERIAL, 81, "Programme", "agenda.txt"));
        backend.addQuery("1", String.format(MATERIAL, 82, "Missing file", "gone.pdf"));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 11);
        MaterialListActivity materials = next(dashboard, MaterialListActivity.class);
        ListView rows = wrapped(materials, R.id.listview);
        waitFor("the two materials", () -> rows.getCount() == 2);
        // The test does not assume list order: it finds the row whose title reads Programme, and
        // the other row's index is 1 minus that one.
        int programme = "Programme".equals(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.txtTitle))
                .getText().toString()) ? 0 : 1;

        // Drains every activity started so far, so the next one read is the one the click starts.
        while (shadowOf(materials).getNextStartedActivity() != null) {
            continue;
        }
        // A viewer for every MIME type is installed before the click, so opening the file has a
        // target.
        installViewer("*/*");
        rows.performItemClick(null, programme, rows.getItemIdAtPosition(programme));
        waitFor("the downloaded page to open", () -> shadowOf(materials).peekNextStartedActivity() != null);
        Intent open = shadowOf(materials).getNextStartedActivity();
        // Either a view intent or the app's own web view screen counts as opening.
        assertTrue(String.valueOf(open), Intent.ACTION_VIEW.equals(open.getAction())
                || WebViewActivityNew.class.getName().equals(open.getComponent().getClassName()));
        // download_status 1 marks the material as downloaded.
        assertEquals("1", one("SELECT download_status FROM event_materials WHERE material_id = 81"));
        // A long click on the downloaded material must start a chooser.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, programme, rows.getItemIdAtPosition(programme));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(materials).getNextStartedActivity().getAction());

        // Clicking the missing file shows app string 1021 and leaves its status at 0.
        rows.performItemClick(null, 1 - programme, rows.getItemIdAtPosition(1 - programme));
        String failed = AppStringsDAO.getAppString(materials, 1021);
        waitFor("the failure message", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", one("SELECT download_status FROM event_materials WHERE material_id = 82"));
    }

    @Test
    public void oneFeedOpensItsItemsDirectly() throws Exception {
        // Both items carry a description and dates in the day-name form used by RSS.
        feedOfTwoItemsListsThem(
                "<item><title>Doors open at 8</title><description>Welcome</description><pubDate>Mon, 21 Dec 2026 08:00:00 GMT</pubDate></item>"
                + "<item><title>Lunch moved</title><description>To hall B</description><pubDate>Mon, 21 Dec 2026 12:00:00 GMT</pubDate></item>");
    }

    @Test
    public void aFeedWithIsoDatesStillListsItsItems() throws Exception {
        // The same two items with ISO dates and no description, so listing them relies on neither.
        feedOfTwoItemsListsThem(
                "<item><title>Doors open at 8</title><pubDate>2026-12-21T08:00:00Z</pubDate></item>"
                + "<item><title>Lunch moved</title><pubDate>2026-12-21T12:00:00Z</pubDate></item>");
    }

    /** The module's only feed, holding these two items, opens straight into their list. */
    private void feedOfTwoItemsListsThem(String items) throws Exception {
        serveFiles("feeds/news.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + items
                + "</channel></rss>");
        module(4, 17, "News");
        // The feed link is the backend's base URL plus the served path, so the app fetches the
        // file served above.
        backend.addQuery("1", String.format(FEED, 91, "News", backend.baseUrl() + "feeds/news.xml", 1));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 17);
        RssListActivity rss = next(dashboard, RssListActivity.class);
        // With a single feed, the list screen hosts the detail fragment itself; the poll succeeds
        // once that fragment has a view listing two rows.
        waitFor("the feed's items", () -> {
            for (Fragment f : rss.getSupportFragmentManager().getFragments()) {
                if (f instanceof RssDetailFragment && f.getView() != null) {
                    return ((RssDetailFragment) f).getListView().getCount() == 2;
                }
            }
            return false;
        });
    }

    /** The first fragment of that type, in the activity or nested in another fragment, once it has a view. */
    public static <T extends Fragment> T find(androidx.fragment.app.FragmentActivity screen, Class<T> type) {
        // A one-element array lets the lambda pass the match out.
        Object[] found = new Object[1];
        waitFor("a " + type.getSimpleName(), () -> {
            // The list grows while it is walked, because each fragment's children are appended to
            // it. The loop is therefore a breadth-first search over all nesting levels and ends
            // when no new children appear.
            java.util.List<Fragment> all = new java.util.ArrayList<>(screen.getSupportFragmentManager().getFragments());
            for (int i = 0; i < all.size(); i++) {
                all.addAll(all.get(i).getChildFragmentManager().getFragments());
                if (type.isInstance(all.get(i)) && all.get(i).getView() != null) {
                    found[0] = all.get(i);
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    @Test
    public void speakerDetailPlaysItsVideoAndDownloadsItsMaterial() throws Exception {
        serveFiles("uploads/materials/slides.html", "<html><body>Slides</body></html>");
        // Menu ids 74 and 75 carry features 6 and 11, the features the video and material rows
        // use.
        module(74, 6, "Videos");
        module(75, 11, "Materials");
        backend.addQuery("1", String.format(SPEAKER, 71, "Ada", "Lovelace"));
        backend.addQuery("1", String.format(VIDEO, 61, "Engines talk"));
        backend.addQuery("1", String.format(VIDEO, 62, "Not hers"));
        backend.addQuery("1", String.format(PART, 61, "Talk", "https://video.example/engines", 1));
        // Video 61 is linked to person 71 under feature 4, and video 62 has no link, so the
        // speaker lists exactly one video.
        backend.addQuery("1", String.format(VIDEO_LINK, 71, 61, 71, 4));
        backend.addQuery("1", String.format(MATERIAL, 81, "Slides", "slides.html"));
        backend.addQuery("1", String.format(MATERIAL_LINK, 71, 81, 71, 4));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openDetail(dashboard, 4, 71);
        SpeakerDetailActivity detail = next(dashboard, SpeakerDetailActivity.class);

        android.view.ViewGroup videos = find(detail, VideoFragment.class).getView().findViewById(R.id.infolayout);
        assertEquals(1, videos.getChildCount());
        assertEquals("Engines talk", ((TextView) videos.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
        // Clicking the connected single-part video opens its URL in the web view, as in the list.
        videos.getChildAt(0).findViewById(R.id.mainLayout).performClick();
        WebViewActivityNew page = next(detail, WebViewActivityNew.class);
        assertEquals("https://video.example/engines", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // The material rows sit inside the first child of the fragment's info layout.
        android.view.ViewGroup materials = (android.view.ViewGroup) ((android.view.ViewGroup) find(detail, MaterialConnectedFragment.class)
                .getView().findViewById(R.id.infolayout)).getChildAt(0);
        assertEquals(1, materials.getChildCount());
        materials.getChildAt(0).performClick();
        waitFor("the downloaded material to open", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // The click downloads the material and sets its status to 1.
        assertEquals("1", one("SELECT download_status FROM event_materials WHERE material_id = 81"));
        android.widget.ImageView icon = materials.getChildAt(0).findViewById(R.id.icon);
        // After the download, the row's icon switches to the green document drawable.
        assertEquals(R.drawable.document_name_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
