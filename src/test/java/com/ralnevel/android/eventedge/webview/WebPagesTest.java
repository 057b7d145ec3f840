/*
 * Robolectric tests that open the dashboard as a visitor and drive WebViewActivityNew, the
 * Facebook module and the exhibitor contact rows. Each check goes through a Robolectric shadow:
 * the URL the WebView last loaded, how often goBack, goForward and reload were called, the next
 * activity that was started, or the latest toast. Back-end rows are SQL inserts passed to
 * backend.addQuery before openDashboard, so they are synced on login. The Facebook test adds its
 * row later and reruns SyncUpdates until the row has arrived.
 */
package com.ralnevel.android.eventedge.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.ui.InfoActionbaleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** In-app web page, the Facebook page module, contact links. */
public class WebPagesTest extends AppTestCase {

    /**
     * The placeholders are, in order: menu_id, fk_feature_id, menu_name, listing_menu_title and
     * sort_order. For example, (95, 13, "Facebook", "Facebook", 95) adds menu 95 for feature 13,
     * sorted at 95.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * The one placeholder is the fb_page_url value. setting_id is fixed at 95, so this row can be
     * added only once per back end.
     */
    static final String FB_PAGE = "INSERT INTO social_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (95, 'fb_page_url', '%s', '2026-12-01 10:00:00', 1, 'A')";

    @Test
    public void webPageReloadsGoesBackAndForwardAndShares() throws Exception {
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        dashboard.startActivity(WebViewActivityNew.getIntent(dashboard, "http://conf.example/a.html", "Page", true, true));
        WebViewActivityNew page = next(dashboard, WebViewActivityNew.class);
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        // The page is requested over http but is expected to load over https.
        assertEquals("https://conf.example/a.html", shadow.getLastLoadedUrl());

        // Two history entries are pushed before the buttons are clicked. The assertions below only
        // count the shadow's goBack, goForward and reload calls, one of each.
        shadow.pushEntryToHistory("https://conf.example/a.html");
        shadow.pushEntryToHistory("https://conf.example/b.html");
        page.findViewById(R.id.btnPrevious).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        page.findViewById(R.id.btnForward).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        page.findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // The client must claim a mailto link by returning true, and must also start an activity
        // whose data is that same link.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.com"));
        assertEquals("mailto:info@example.com", shadowOf(page).getNextStartedActivity().getDataString());
        // The first right-hand toolbar image is expected to start SocialStreamPostActivity.
        page.findViewById(R.id.img_right_1).performClick();
        assertEquals(com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** A page on which a link that the web view cannot show starts a download. */
    private static WebViewActivityNew pageDownloading(DashBoardActivity dashboard, String url, String mimeType) {
        dashboard.startActivity(WebViewActivityNew.getIntent(dashboard, "http://conf.example/a.html", "Page", true, true));
        WebViewActivityNew page = next(dashboard, WebViewActivityNew.class);
        // The download listener is called directly with an empty user agent and content
        // disposition. The length of 5 matches the five bytes of "Notes" served below.
        shadowOf((WebView) page.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(url, "", "", mimeType, 5);
        return page;
    }

    @Test
    public void aTextFileLinkIsDownloadedAndOpenedAndAFailedDownloadClosesThePage() throws Exception {
        backend.putFile("docs/notes.txt", "Notes".getBytes(StandardCharsets.UTF_8));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        installViewer("text/plain");

        // The file was put on the back end first, so this download can succeed.
        WebViewActivityNew page = pageDownloading(dashboard, backend.baseUrl() + "docs/notes.txt", "text/plain");
        // Finishing the page is the sign that the download was handed on to a viewer.
        waitFor("the file opened", page::isFinishing);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals("text/plain", open.getType());
        // The started intent's content URI is read through the content resolver, so the test
        // checks the bytes that were actually saved, not just the intent's type.
        try (Scanner in = new Scanner(app.getContentResolver().openInputStream(open.getData()), "UTF-8")) {
            assertEquals("Notes", in.nextLine());
        }

        // missing.pdf was never put on the back end, so this download fails. The page must close
        // and show app string 1021.
        WebViewActivityNew failed = pageDownloading(dashboard, backend.baseUrl() + "docs/missing.pdf", "application/pdf");
        waitFor("the page closed", failed::isFinishing);
        assertEquals(AppStringsDAO.getAppString(failed, 1021), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageWithoutExtrasSaysSoAndCloses() throws Exception {
        // Built with no intent at all, so none of the extras that getIntent would set are present.
        WebViewActivityNew page = Robolectric.buildActivity(WebViewActivityNew.class).setup().get();
        assertTrue(page.isFinishing());
        assertEquals(AppStringsDAO.getAppString(page, 1022), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookModuleOpensThePageOrNothingWhenNoneIsSet() throws Exception {
        // Module 95 is linked to feature 13. No fb_page_url setting exists yet, so opening the
        // list must start nothing.
        backend.addQuery("1", String.format(MODULE, 95, 13, "Facebook", "Facebook", 95));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 13);
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        backend.addQuery("1", String.format(FB_PAGE, "ExampleConf"));
        // Each attempt runs a full SyncUpdates on the test thread, then reads event "1"'s
        // fb_page_url, until the new value has been stored locally.
        waitFor("the page setting", () -> {
            new com.ralnevel.android.syncutility.SyncUpdates(dashboard, null, true).run();
            return "ExampleConf".equals(com.ralnevel.android.eventedge.util.SocialSettings.getString("fb_page_url", "1"));
        });
        ModuleUtil.openList(dashboard, 13);
        WebViewActivityNew page = next(dashboard, WebViewActivityNew.class);
        // The stored page name is appended to the Facebook base URL.
        assertEquals("https://www.facebook.com/ExampleConf", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The page title comes from the module's menu name.
        assertEquals("Facebook", page.getIntent().getStringExtra("extra_title"));
    }

    /**
     * Walks the view tree depth first and in child order, collecting contact rows. The loop below
     * matches rows to expected links by this order.
     */
    static void rows(View v, List<View> out) {
        // Both tests are needed: a mainLayout without the key_tag_type tag is not a contact row.
        if (v.getId() == R.id.mainLayout && v.getTag(R.id.key_tag_type) != null) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                rows(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void exhibitorContactLinksMailDialAndOpenPages() throws Exception {
        // Exhibitor 96 has a phone, an email, a website and the Twitter tag '@acme', but no
        // Facebook or LinkedIn URL. That gives the four rows the test waits for.
        backend.addQuery("1", "INSERT INTO event_exhibitors (exhibitor_id, exhibitor_name, exhibitor_location, exhibitor_phone, "
                + "exhibitor_email, exhibitor_website, exhibitor_text, exhibitor_logo, facebook_url, twitter_tag, linkedin_url, featured, "
                + "fk_feature_id, fk_event_id, modified, status) VALUES (96, 'Acme', 'Hall 1', '+1 555 0100', 'info@acme.example', "
                + "'https://acme.example/', '', '', '', '@acme', '', 'N', 8, 1, '2026-12-01 10:00:00', 'A')");
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openDetail(dashboard, 8, 96);
        ExhibitorDetailActivity detail = next(dashboard, ExhibitorDetailActivity.class);
        List<View> links = new ArrayList<>();
        // The list is cleared on each attempt so that repeated walks do not pile up duplicates.
        // The wait ends only when exactly four rows exist.
        waitFor("the four contact rows", () -> {
            links.clear();
            rows(detail.getWindow().getDecorView(), links);
            return links.size() == 4;
        });
        // The first two rows must send mailto and tel intents. The last two, marked null, must
        // open WebViewActivityNew instead.
        String[] expected = {"mailto:info@acme.example", "tel:+1 555 0100", null, null};
        for (int i = 0; i < 4; i++) {
            links.get(i).performClick();
            Intent sent = shadowOf(detail).getNextStartedActivity();
            if (expected[i] != null) {
                assertEquals(expected[i], sent.getDataString());
            } else {
                assertEquals(WebViewActivityNew.class.getName(), sent.getComponent().getClassName());
                // Row 2's URL need only contain "acme", while row 3's must contain "acme.example".
                // The URL is also passed as the failure message.
                assertTrue(sent.getStringExtra("extra_url"), sent.getStringExtra("extra_url").contains(i == 2 ? "acme" : "acme.example"));
            }
        }

        // A standalone address view is built with a geo URI. Clicking it must still open the
        // in-app page at MAP_URL followed by the address text, not the geo URI.
        View address = InfoActionbaleView.getActionbaleView(detail, "Main St 1", "14", "geo:0,0?q=Main St 1", "Acme");
        address.findViewById(R.id.mainLayout).performClick();
        assertEquals(WebViewActivityNew.MAP_URL + "Main St 1", shadowOf(detail).getNextStartedActivity().getStringExtra("extra_url"));
    }
}
