/*
 * Tests the My Profile hub and the screens it opens. Before each test, fresh queues settings for
 * contact swap and lead capture unlock, a hidden Leads module for feature 50, and two required
 * name fields. openMyProfile opens the dashboard and taps its profile button. started drains
 * Robolectric's started-intent queue and builds the first activity of the requested type. Tests
 * check the header, the redirect to login, connection requests and chat notices, profile editing
 * with photo crop, settings switches, the unlock code, sign-out, and the MultiSelectSpinner
 * placeholder.
 */
package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.chat.SyncChatService;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * My Profile hub, notifications, edit my profile, settings, unlock lead
 * capture, sign out.
 */
public class MyProfileTest extends AppTestCase {

    /**
     * Unlike AgendaTest's form, the setting id is passed in directly.
     */
    static final String SETTING = "INSERT INTO event_settings (setting_id, setting_name, setting_value, modified, fk_event_id, status) "
            + "VALUES (%d, '%s', '%s', '2026-12-01 10:00:00', 1, 'A')";
    /**
     * Format arguments: field_id, field_ref_id (stored as text), label and sort order. Each field
     * is required and uses field type 1.
     */
    static final String FIELD = "INSERT INTO acnt_profile_fields_settings (field_id, fk_event_id, field_ref_id, field_label, is_req, "
            + "show_on_device, allow_add_more, min_values, sort_order, show_value, show_label, fk_field_type_id, only_for_admin, status, "
            + "modified) VALUES (%d, 1, '%d', '%s', 1, 'E', 0, 0, %d, 1, 1, 1, 0, 'A', '2026-12-01 10:00:00')";

    private DashBoardActivity dashboard;

    /**
     * JUnit runs this before every test, so the rows are queued before any test opens the
     * dashboard.
     */
    @Before
    public void fresh() throws Exception {
        backend.addQuery("1", String.format(SETTING, 2601, "contact_swap", "1"));
        backend.addQuery("1", String.format(SETTING, 5001, "lead_capture_unlock_code", "LEAD42"));
        backend.addQuery("1", String.format(SETTING, 5002, "lead_capture_setting_tab_text", "Unlock lead capture"));
        // The Leads module starts hidden ('H'). Unlocking lead capture must change it to 'A'.
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (50, 50, 'Leads', "
                + "'Leads', '', '#000000', '', 'H', 0, 0, 50, '2026-12-01 10:00:00', 1)");
        // The fields have sort orders 1 and 2. The edit test reads First name from row 0 of
        // basicInfo and Last name from row 1.
        backend.addQuery("1", String.format(FIELD, 1, 2, "First name", 1));
        backend.addQuery("1", String.format(FIELD, 2, 3, "Last name", 2));
    }

    /** The profile button of the dashboard's top bar opens the hub. */
    private MainProfileActivity openMyProfile() throws Exception {
        dashboard = openDashboard("visitor@example.com");
        // img_right_2 is the dashboard's profile button.
        dashboard.findViewById(R.id.img_right_2).performClick();
        return started(dashboard, MainProfileActivity.class);
    }

    /** The first activity of this type started (Robolectric keeps one list for all activities). */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Reads every queued intent so none are left for later calls, and keeps only the first
        // match. If A, MainProfileActivity and B were started, it returns MainProfileActivity and
        // leaves the queue empty.
        Intent found = null;
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (found == null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(type.getSimpleName() + " not started", found);
        return Robolectric.buildActivity(type, found).setup().get();
    }

    @Test
    public void opensMyProfileFromTheDashboard() throws Exception {
        MainProfileActivity hub = openMyProfile();
        assertFalse(hub.isFinishing());
        FreshStart.waitFor("my name in the header", () -> "visitor Example".equals(text(hub, R.id.txt_fname).trim()));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void loggedOutUserIsSentToLogin() throws Exception {
        dashboard = openDashboard("visitor@example.com");
        // logged_in is set to false only after the dashboard is open. The hub must then finish and
        // start the login screen.
        EventPreferenceUtil.savePreference("logged_in", false, EventEdgeApplication.EVENT_ID);
        dashboard.findViewById(R.id.img_right_2).performClick();
        MainProfileActivity hub = started(dashboard, MainProfileActivity.class);
        assertTrue(hub.isFinishing());
        assertEquals("com.ralnevel.android.eventedge.uno_dev.LoginActivity",
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptsAndDeclinesConnectionRequestsFromTheNotifications() throws Exception {
        JSONObject carol = backend.addProfile("1", "Carol", "Clark");
        JSONObject bob = backend.addProfile("1", "Bob", "Builder");
        dashboard = openDashboard("visitor@example.com");
        for (JSONObject who : new JSONObject[]{carol, bob}) {
            // Each of the two new profiles sends a connection request to the current profile
            // through the backend.
            FreshStart.rpc(backend, "makeNewConnectionRequest", new JSONObject().put("event_id", "1")
                    .put("from_profile_id", who.getString("profile_id")).put("to_profile_id", EventEdgeApplication.PROFILE_ID));
        }
        // Syncs until both requests are stored as pending ('P'). Each request must also leave a
        // visible type 1 notification.
        FreshStart.syncUntil(dashboard, "the requests", () -> "2".equals(
                FreshStart.one("SELECT COUNT(*) FROM acnt_my_connections WHERE status = 'P'")));
        assertEquals("2", FreshStart.one("SELECT COUNT(*) FROM acnt_notifications WHERE type = 1 AND is_visible = 1"));
        dashboard.findViewById(R.id.img_right_2).performClick();
        MainProfileActivity hub = started(dashboard, MainProfileActivity.class);

        RecyclerView rows = hub.findViewById(R.id.recyclerView);
        FreshStart.waitFor("the requests", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2
                && rows.getChildAt(1) != null);
        // The newest type 1 notification, with ties broken by notification_id, is expected to be
        // row 0. Its action_id is the friend whose connection must become 'C'.
        String first = FreshStart.one("SELECT action_id FROM acnt_notifications WHERE type = 1 ORDER BY modified DESC, notification_id DESC");
        rows.getChildAt(0).findViewById(R.id.imgConnect).performClick();
        assertEquals("C", FreshStart.one("SELECT status FROM acnt_my_connections WHERE fk_friend_id = ?", first));
        FreshStart.waitFor("the row gone", () -> rows.getAdapter().getItemCount() == 1 && rows.getChildAt(0) != null);
        // After the first request is answered, only one visible type 1 notification remains.
        // Cancelling it must set that friend's status to 'N'.
        String second = FreshStart.one("SELECT action_id FROM acnt_notifications WHERE type = 1 AND is_visible = 1");
        rows.getChildAt(0).findViewById(R.id.imgCancel).performClick();
        assertEquals("N", FreshStart.one("SELECT status FROM acnt_my_connections WHERE fk_friend_id = ?", second));
        FreshStart.waitFor("no rows", () -> rows.getAdapter().getItemCount() == 0);
        FreshStart.waitFor("the answer at the server",
                () -> backend.received.stream().anyMatch(r -> r.method.equals("updateConnectionStatus")));
    }

    @Test
    public void showsUnreadChatsPerSenderAmongTheNotificationsAndOpensTheConversation() throws Exception {
        String carol = backend.addProfile("1", "Carol", "Clark").getString("profile_id");
        dashboard = openDashboard("visitor@example.com");
        // Two messages come from the same sender, so the list must show one row with a count of 2.
        for (String msg : new String[]{"Hi", "Coffee?"}) {
            FreshStart.rpc(backend, "sendChat", new JSONObject().put("event_id", "1").put("from_profile_id", carol)
                    .put("to_profile_id", EventEdgeApplication.PROFILE_ID).put("msg", msg));
        }
        // The chat sync is queued as work, and runJobs runs it before the hub is opened.
        SyncChatService.enqueueWork(dashboard, new Intent(dashboard, SyncChatService.class));
        runJobs();
        dashboard.findViewById(R.id.img_right_2).performClick();
        MainProfileActivity hub = started(dashboard, MainProfileActivity.class);
        RecyclerView rows = hub.findViewById(R.id.recyclerView);
        FreshStart.waitFor("the chat notice", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1
                && rows.getChildAt(0) != null);
        assertEquals("Carol Clark", String.valueOf(((TextView) rows.getChildAt(0).findViewById(R.id.txtTitle)).getText()));
        assertEquals("2", String.valueOf(((TextView) rows.getChildAt(0).findViewById(R.id.txt_msg_count)).getText()));
        View row = rows.getChildAt(0).findViewById(R.id.swipe_layout);
        // A down and an up event at the same point and time make a tap on the swipe layout, which
        // must open that sender's conversation.
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(carol, started(hub, ChatConversationActivity.class).getIntent().getStringExtra("attendeeId"));
    }

    @Test
    public void editsMyProfile() throws Exception {
        MainProfileActivity hub = openMyProfile();
        hub.findViewById(R.id.profileInfo).performClick();
        ProfileActivity form = started(hub, ProfileActivity.class);
        ArrayList<View> names = new ArrayList<View>();
        // names is cleared on each pass, so it holds only the views that show "visitor" in the
        // current layout.
        FreshStart.waitFor("the form", () -> {
            names.clear();
            form.getWindow().getDecorView().findViewsWithText(names, "visitor", View.FIND_VIEWS_WITH_TEXT);
            return !names.isEmpty();
        });
        View firstRow = ((ViewGroup) form.findViewById(R.id.basicInfo)).getChildAt(0);
        EditText first = firstRow.findViewById(R.id.editTexName);
        // An empty first name must block saving. received is cleared so the check below only sees
        // calls made by this submit.
        first.setText("");
        backend.received.clear();
        form.onRightActionButton1Click();
        TextInputLayout firstLayout = firstRow.findViewById(R.id.inputTexName);
        // App string 1429 contains the placeholder "%1$@#", which is replaced with the field label
        // "First name".
        assertEquals(AppStringsDAO.getAppString(form, 1429).replace("%1$@#", "First name"), String.valueOf(firstLayout.getError()));
        assertFalse(backend.received.stream().anyMatch(r -> r.method.equals("manageProfile")));

        // Writes a 300x200 PNG into the cache directory to use as the selected photo.
        File photo = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The storage permission is granted before the image is selected.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.onImageSelect(null, photo.getPath());
        // Drains the started-for-result queue and keeps the last intent that targets
        // ImageCropActivity.
        ShadowActivity.IntentForResult crop = null;
        for (ShadowActivity.IntentForResult i = shadowOf(form).getNextStartedActivityForResult(); i != null;
                i = shadowOf(form).getNextStartedActivityForResult()) {
            crop = ImageCropActivity.class.getName().equals(i.intent.getComponent().getClassName()) ? i : crop;
        }
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop result is handed back to the form under the same request intent, because
        // Robolectric does not deliver it.
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // Row 0 is First name and row 1 is Last name.
        first.setText("Vera");
        ((EditText) ((ViewGroup) form.findViewById(R.id.basicInfo)).getChildAt(1).findViewById(R.id.editTexName)).setText("Stone");
        form.onRightActionButton1Click();
        FreshStart.waitFor("the saved profile", form::isFinishing);
        assertEquals("Vera Stone", FreshStart.one("SELECT first_name || ' ' || last_name FROM acnt_profiles WHERE profile_id = ?",
                EventEdgeApplication.PROFILE_ID));
        assertTrue(backend.received.stream().anyMatch(r -> r.method.equals("imageUpload")));
        String picture = FreshStart.one("SELECT picture FROM acnt_profiles WHERE profile_id = ?", EventEdgeApplication.PROFILE_ID);
        // A PNG was written, yet the stored picture name must end in .jpg.
        assertTrue(picture, picture.endsWith(".jpg"));
    }

    @Test
    public void blocksConnectionRequestsAndPushesInSettings() throws Exception {
        MainProfileActivity hub = openMyProfile();
        hub.findViewById(R.id.settingInfo).performClick();
        SettingProfileActivity settings = started(hub, SettingProfileActivity.class);
        SettingProfileActivity.SettingsFragment fragment = (SettingProfileActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.middlelayout);
        // The switch is stored under "block_connection" and sends setPermission with
        // for_profile_id "-1".
        SwitchPreferenceCompat block = fragment.findPreference("pref_block_connections");
        block.performClick();
        FreshStart.waitFor("the block saved", () -> SharedPreferenceUtil.getBoolean("block_connection", false));
        assertTrue(block.isChecked());
        assertTrue(backend.received.stream().anyMatch(r -> r.method.equals("setPermission")
                && r.params.optString("for_profile_id").equals("-1")));
        fragment.findPreference("pref_push_notification").performClick();
        // After toggling push, a delivered payload with event_message must start no activity.
        OneSignal.deliver(new JSONObject().put("event_message", "1"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the backend stopped, the switch turns off at once and is set back once the request
        // fails. The saved preference stays true.
        backend.stop();
        block.performClick();
        assertFalse(block.isChecked());
        FreshStart.waitFor("the switch set back", block::isChecked);
        assertTrue(SharedPreferenceUtil.getBoolean("block_connection", false));
    }

    @Test
    public void unlocksLeadCaptureWithItsCode() throws Exception {
        MainProfileActivity hub = openMyProfile();
        View unlock = hub.findViewById(R.id.unLockQRsettingInfo);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        // Idling the main looper lets the unlock dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.editText);
        // An empty code sets error string 1210 on the field. A wrong code shows toast 1211 and
        // leaves the module hidden.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AppStringsDAO.getAppString(hub, 1210), String.valueOf(code.getError()));
        code.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AppStringsDAO.getAppString(hub, 1211), ShadowToast.getTextOfLatestToast());
        assertEquals("H", FreshStart.one("SELECT status FROM event_home_page WHERE fk_feature_id = 50"));

        // "lead42 " must match the stored "LEAD42", so the check ignores letter case and the
        // trailing space. It then shows the Leads module, sets unlockQRCode and shows toast 1208.
        code.setText("lead42 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("A", FreshStart.one("SELECT status FROM event_home_page WHERE fk_feature_id = 50"));
        assertTrue(SharedPreferenceUtil.getBoolean("unlockQRCode", false));
        assertEquals(AppStringsDAO.getAppString(hub, 1208), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signsOutOfTheEvent() throws Exception {
        MainProfileActivity hub = openMyProfile();
        // Adds a connection row so the test can check that sign-out removes it.
        ProfileDAO.updateMyConnections("C", "999");
        hub.findViewById(R.id.signOut).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FreshStart.waitFor("the dashboard", () -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent back = started(hub, DashBoardActivity.class).getIntent();
        // The example event's login is optional: the user stays in the event, signed out.
        assertTrue(back.getBooleanExtra("sync_dashboard", false));
        // Sign-out clears the profile id but keeps event "1" selected and logged_in false.
        assertNull(EventEdgeApplication.PROFILE_ID);
        assertEquals("1", EventEdgeApplication.EVENT_ID);
        assertFalse(EventPreferenceUtil.getBoolean("logged_in", "1"));
        assertEquals("0", FreshStart.one("SELECT COUNT(*) FROM acnt_my_connections"));
    }

    static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    @Test
    public void multiChoiceFieldKeepsItsPlaceholderWhenNothingIsPicked() throws Exception {
        dashboard = openDashboard("visitor@example.com");
        // The spinner is built on its own with the dashboard as context. Pressing OK with nothing
        // picked must keep the default string.
        com.ralnevel.android.ui.MultiSelectSpinner spinner = new com.ralnevel.android.ui.MultiSelectSpinner(dashboard);
        spinner.setItems(new String[]{"Java", "Kotlin"});
        spinner.setDefaultString("Select interests");
        spinner.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select interests", spinner.getSelectedItem());
    }
}
