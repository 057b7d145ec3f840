/*
 * Seeds rows into the back end with SQL templates, opens the dashboard as a signed-in visitor and
 * then a module list, and drives the About, sponsor, help and content screens by clicking list
 * rows. Each step is checked through the next started activity, the latest toast, the HTML given
 * to a WebView or the requests the back end received. The helpers `module`, `aboutList`, `titles`
 * and `click` do the shared setup and list handling. Rows queued with `addQuery` must be in place
 * before `openDashboard`, which does the first download.
 */
package com.ralnevel.android.eventedge.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.StandInBackEnd;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** About menu, sponsors, help request, content pages. */
public class AboutTest extends AppTestCase {

    /**
     * The arguments are menu id, feature id and name, then the menu id again as sort order. The
     * name fills both menu_name and listing_menu_title. So module(backend, 4, 3, "Sponsors") gives
     * menu 4, feature 3, sort order 4.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * The arguments are section id, title, description JSON, about type and sort order. The tests
     * pair type 1 with a "description" key and type 3 with a "web_link" key.
     */
    static final String SECTION = "INSERT INTO event_about_sections (about_section_id, fk_about_icon_id, about_title, description, "
            + "fk_about_type_id, sort_order, modified, fk_event_id, status) VALUES (%d, 0, '%s', '%s', %d, %d, '2026-12-01 10:00:00', 1, 'A')";
    /**
     * The arguments are setting id, name and value. The tests set showHelp and showAboutEE to "1"
     * to add built-in About entries.
     */
    static final String SETTING = "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (%d, '%s', '%s', '2026-12-01 10:00:00', 1, 'A')";
    /**
     * The arguments are sponsor id, name, link, phone, email and order. The feature is fixed at 3,
     * matching the Sponsors module seeded by the tests.
     */
    static final String SPONSOR = "INSERT INTO event_sponsors (sponsor_id, sponsor_name, sponsor_description, sponsor_logo, sponsor_link, "
            + "sponsor_phone, sponsor_email, fk_feature_id, fk_event_id, sponsor_section, top_bar, sponsor_order, modified, status) "
            + "VALUES (%d, '%s', '', '', '%s', '%s', '%s', 3, 1, 1, 0, %d, '2026-12-01 10:00:00', 'A')";
    /**
     * The arguments are section id, parent section id, title, HTML description and sort order. A
     * parent of 0 puts the section at the top level, and feature 24 is the content-page module.
     */
    static final String CMS = "INSERT INTO cms_sections (section_id, parent_section_id, section_title, description, fk_section_icon_id, "
            + "sort_order, modified, fk_feature_id, fk_event_id, status) VALUES (%d, %d, '%s', '%s', 0, %d, '2026-12-01 10:00:00', 24, 1, 'A')";

    /**
     * Queues a single event_home_page row under the same first argument "1" that every seeded row
     * in these tests uses.
     */
    static void module(StandInBackEnd backend, int menuId, int feature, String name) {
        backend.addQuery("1", String.format(MODULE, menuId, feature, name, name, menuId));
    }

    /**
     * The About list lives in a fragment, so this scans the attached fragments and fails the test
     * with an AssertionError if none is an AboutListFragment.
     */
    static ListView aboutList(AboutListActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutListFragment) {
                return ((AboutListFragment) f).getListView();
            }
        }
        throw new AssertionError("no about list");
    }

    /**
     * Despite its name, this joins section ids, not titles. Each id is followed by a space, so
     * expected strings end with a trailing space, as in "1 2 -1 -2 ".
     */
    static String titles(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            b.append(((AboutVO) list.getItemAtPosition(i)).getAbout_section_id()).append(' ');
        }
        return b.toString();
    }

    static void click(ListView list, int position) {
        // The row view is built through the adapter with a null convertView, so the click listener
        // gets a real row view and the list's own item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aboutMenuListsSectionsThenBuiltInsAndOpensEach() throws Exception {
        module(backend, 4, 3, "Sponsors");
        backend.addQuery("1", String.format(SECTION, 71, "Hall A", "{\"description\":\"<p>Hall A</p>\"}", 1, 71));
        backend.addQuery("1", String.format(SECTION, 72, "Website", "{\"web_link\":\"https://conf.example/\"}", 3, 72));
        backend.addQuery("1", String.format(SECTION, 73, "Empty page", "{\"description\":\"\"}", 1, 73));
        backend.addQuery("1", String.format(SETTING, 71, "showHelp", "1"));
        backend.addQuery("1", String.format(SETTING, 72, "showAboutEE", "1"));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 18);
        AboutListActivity about = next(dashboard, AboutListActivity.class);
        ListView list = aboutList(about);
        // Entries 1 and 2 appear without being seeded here, and the seeded sections 71 to 73
        // follow them. The three built-ins come last with negative ids: -1 at position 5 takes its
        // title from the Sponsors module name, and -2 and -3 are enabled by the two settings.
        assertEquals("1 2 71 72 73 -1 -2 -3 ", titles(list));
        assertEquals("Sponsors", ((AboutVO) list.getItemAtPosition(5)).getAbout_title());
        assertEquals("V 1.0", ((android.widget.TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());

        // Position 2 is section 71, a type 1 page. Its description HTML is expected to be loaded
        // straight into the WebView.
        click(list, 2);
        WebViewActivityNew page = next(about, WebViewActivityNew.class);
        android.webkit.WebView web = page.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Hall A</p>"));
        // Position 3 is section 72, type 3. Its web_link is passed to the web screen as the
        // "extra_url" extra instead of being loaded as data.
        click(list, 3);
        assertEquals("https://conf.example/", next(about, WebViewActivityNew.class).getIntent().getStringExtra("extra_url"));
        // Section 73 has an empty description, so no screen opens and the toast shows app string
        // 1022 instead.
        click(list, 4);
        assertEquals(AppStringsDAO.getAppString(about, 1022), ShadowToast.getTextOfLatestToast());
        click(list, 5);
        next(about, AboutSponsorsActivity.class);
        click(list, 6);
        next(about, HelpActivity.class);
        // The app-info entry shows a downloaded mainabout.html, so the test waits for that file
        // before clicking position 7 and checking its text.
        waitFor("the about page downloaded", () -> new java.io.File(about.getFilesDir(), "mainabout.html").exists());
        click(list, 7);
        web = next(about, WebViewActivityNew.class).findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("About this app"));
    }

    @Test
    public void sponsorsByCategoryAndContactDialog() throws Exception {
        // Acme has a link, phone and email, while Quiet Corp has none. This gives one sponsor that
        // opens a contact dialog and one that does not.
        module(backend, 4, 3, "Sponsors");
        backend.addQuery("1", String.format(SPONSOR, 71, "Acme", "https://acme.example", "+1 555 0100", "hi@acme.example", 1));
        backend.addQuery("1", String.format(SPONSOR, 72, "Quiet Corp", "", "", "", 2));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 3);
        AboutSponsorsActivity sponsors = next(dashboard, AboutSponsorsActivity.class);
        StickyListHeadersListView list = sponsors.findViewById(R.id.sponsor_listview);
        assertEquals(2, list.getCount());

        ListView rows = list.getWrappedList();
        // Row 1 is Quiet Corp, whose missing contacts produce the same 1022 toast as an empty
        // About page.
        rows.performItemClick(null, 1, 0);
        assertEquals(AppStringsDAO.getAppString(sponsors, 1022), ShadowToast.getTextOfLatestToast());
        rows.performItemClick(null, 0, 0);
        waitFor("the contact dialog", () -> sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG) != null);
        SponsorFragmentDialog dialog = (SponsorFragmentDialog) sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG);
        ListView contacts = dialog.getView().findViewById(R.id.listview);
        // The three contact rows come from Acme's link, phone and email. The first row is expected
        // to dial the phone number.
        assertEquals(3, contacts.getCount());
        contacts.performItemClick(null, 0, 0);
        Intent dial = shadowOf(sponsors).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0100", dial.getDataString());

        // Android restores the open dialog in a new process, where the static sponsor is gone
        rows.performItemClick(null, 0, 0);
        // The dialog is opened again, and the test waits for a new instance, not the one already
        // checked, before recreating the activity.
        waitFor("the dialog again", () -> sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG) != dialog
                && sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG) != null);
        // After the activity is recreated with the named state removed, the restored dialog is
        // expected to dismiss itself rather than stay open without a sponsor.
        AboutSponsorsActivity restored = restoredInANewProcess(sponsors, SponsorFragmentDialog.class, "sponsorVO");
        waitFor("the restored dialog closed", () -> restored.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG) == null);
    }

    @Test
    public void helpRequestChecksFieldsThenPosts() throws Exception {
        backend.addQuery("1", String.format(SETTING, 71, "showHelp", "1"));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 18);
        AboutListActivity about = next(dashboard, AboutListActivity.class);
        ListView list = aboutList(about);
        // With only showHelp set and no Sponsors module, the list holds 1, 2, -1 and -2. Position
        // 3 is therefore the help entry.
        assertEquals("1 2 -1 -2 ", titles(list));
        click(list, 3);
        HelpActivity help = next(about, HelpActivity.class);
        ((EditText) help.findViewById(R.id.editName)).setText("");
        help.findViewById(R.id.buttonSubmit).performClick();
        // Submitting with an empty name must put app string 1228 on the name field's
        // TextInputLayout error, and the test continues only after that.
        assertEquals(AppStringsDAO.getAppString(help, 1228), String.valueOf(((TextInputLayout) help.findViewById(R.id.inputName)).getError()));

        ((EditText) help.findViewById(R.id.editName)).setText("Vera Visitor");
        ((EditText) help.findViewById(R.id.editEmail)).setText("visitor@example.com");
        ((EditText) help.findViewById(R.id.editDescription)).setText("The map does not load");
        help.findViewById(R.id.buttonSubmit).performClick();
        String thanks = AppStringsDAO.getAppString(help, 1233);
        waitFor("the thank-you message", () -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        // Takes the first postHelp request the back end received. `get()` fails the test if none
        // was sent.
        StandInBackEnd.Request sent = backend.received.stream().filter(r -> r.method.equals("postHelp")).findFirst().get();
        assertTrue(sent.params.toString().contains("The map does not load"));
    }

    @Test
    public void contentPagesListSectionsAndShowLeafContent() throws Exception {
        // Sections 71 (Travel) and 73 (Wifi) are top level, and 72 (Parking) sits under Travel.
        // Travel's empty description makes it a branch, while the other two are leaves with HTML.
        module(backend, 4, 24, "Info");
        backend.addQuery("1", String.format(CMS, 71, 0, "Travel", "", 1));
        backend.addQuery("1", String.format(CMS, 72, 71, "Parking", "<p>Level -2</p>", 1));
        backend.addQuery("1", String.format(CMS, 73, 0, "Wifi", "<p>Net: conf</p>", 2));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        ModuleUtil.openList(dashboard, 24);
        CMSListActivity top = next(dashboard, CMSListActivity.class);
        // The list or page is the first child of middlelayout, so it is cast to ListView for
        // branches and to WebView for leaves.
        ListView list = (ListView) ((android.view.ViewGroup) top.findViewById(R.id.middlelayout)).getChildAt(0);
        assertEquals(2, list.getCount());
        click(list, 0);
        CMSListActivity travel = next(top, CMSListActivity.class);
        ListView sub = (ListView) ((android.view.ViewGroup) travel.findViewById(R.id.middlelayout)).getChildAt(0);
        assertEquals(1, sub.getCount());
        click(sub, 0);
        // Parking has no children, so the third screen shows its HTML in a WebView instead of
        // another list.
        CMSListActivity parking = next(travel, CMSListActivity.class);
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) parking.findViewById(R.id.middlelayout)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Level -2"));
    }
}
