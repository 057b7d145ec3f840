/*
 * Drives the Pre login flow from the splash screen, through LoginActivity's e-mail and four-box
 * PIN, into EventListActivity. It then works the My Account tab and AddEmailActivity against the
 * test back end, which hands out each address's PIN through pinFor. List rows are read as
 * JSONObjects keyed "emails" together with the adapter's item ID; a zero ID marks the stored
 * address, which the first test asserts cannot be deleted. After each test the application's
 * static login type is set back to Post, so a Pre login cannot carry over into later tests.
 */
package com.ralnevel.android.eventedge.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The "My Account" tab of a Pre (app) login lists the account's e-mail addresses, adds one
 * with a PIN, deletes one and signs out; and the checks the add screen and the back end make.
 */
public class AccountTest extends AppTestCase {

    /**
     * The address logged in with; it is also the row the account list shows first.
     */
    static final String EMAIL = "owner@example.com";
    /**
     * The address added and then deleted; the back end issues its own PIN for it.
     */
    static final String OTHER = "second@example.com";
    /**
     * Box order matters: the i-th PIN character goes into the i-th box.
     */
    static final int[] PIN_BOXES = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};

    @After
    public void postLogin() {
        // appLoginType is static and outlives the test, so it is restored here whatever the test
        // left in it.
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
    }

    /** Starts the app with a Pre login config and logs in for the app; answers the event list it opens. */
    EventListActivity preLogin() {
        // Makes the back end's configuration ask for the Pre login, so the splash routes to
        // LoginActivity instead of the dashboard.
        backend.loginType = Constants.Api.SignUp.APP_LOGIN_PRE;
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();
        // The splash routes asynchronously, so the next activity is only looked for once one has
        // been started.
        waitFor("the splash routing", () -> shadowOf(splash).peekNextStartedActivity() != null);
        LoginActivity login = next(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtPreRegEmail)).setText(EMAIL);
        login.findViewById(R.id.buttonVerify).performClick();
        waitFor("the PIN boxes", () -> login.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        // The PIN the back end generated for EMAIL, so the confirm succeeds.
        enterPin(login, backend.pinFor(EMAIL));
        // The login screen finishes once it has opened the event list.
        waitFor("the login", login::isFinishing);
        return next(login, EventListActivity.class);
    }

    /**
     * Puts one character per box: "1234" becomes 1, 2, 3, 4. An empty PIN clears all four boxes so
     * confirm can be tried with nothing entered. A non-empty PIN shorter than four characters
     * makes substring throw.
     */
    static void enterPin(Activity screen, String pin) {
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(PIN_BOXES[i])).setText(pin.isEmpty() ? "" : pin.substring(i, i + 1));
        }
        screen.findViewById(R.id.buttonConfirm).performClick();
    }

    /** The My Account tab's e-mail list, once loaded. */
    static ListView accountTab(EventListActivity events) {
        ((ViewPager) events.findViewById(R.id.pager)).setCurrentItem(2);
        // Selecting page 2 shows the account tab. If no MyEventProfileFragment is found, account
        // stays null and the getView call below throws.
        Fragment account = null;
        for (Fragment f : events.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyEventProfileFragment) {
                account = f;
            }
        }
        ListView list = account.getView().findViewById(R.id.listView);
        // The list stays hidden until its addresses have loaded.
        waitFor("the e-mail list", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Formats each row as "address#id", both for failure messages and for the contains check.
     */
    static List<String> emails(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((JSONObject) list.getAdapter().getItem(i)).optString("emails") + "#" + list.getAdapter().getItemId(i));
        }
        return out;
    }

    /**
     * withId true matches only rows with a non-zero item ID (the added, deletable addresses);
     * false matches only the zero-ID row. For example, OTHER with true finds the added row even if
     * the same text also appeared in the stored one.
     */
    static int rowOf(ListView list, String email, boolean withId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("emails").equals(email) && (list.getAdapter().getItemId(i) != 0) == withId) {
                return i;
            }
        }
        // Lists every row so a failure shows what the tab actually held.
        throw new AssertionError(email + " not in " + emails(list));
    }

    static String dialogText() {
        // Throws if no dialog has been shown yet, because getLatestDialog then returns null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsAddsDeletesEmailsAndSignsOut() throws Exception {
        EventListActivity events = preLogin();
        ListView list = accountTab(events);
        // The stored address appears once, with a zero ID.
        assertEquals("the stored address once, not deletable", 1, list.getAdapter().getCount());
        assertEquals(0, rowOf(list, EMAIL, false));

        list.getRootView().findViewById(R.id.lblAddnewEmail).performClick();
        // The add screen is started for a result; keeping that intent lets the result be delivered
        // back on it.
        ShadowActivity.IntentForResult add = shadowOf(events).getNextStartedActivityForResult();
        // Built by hand from the captured intent, because Robolectric only records started
        // activities and does not create them.
        AddEmailActivity adding = Robolectric.buildActivity(AddEmailActivity.class, add.intent).setup().get();
        ((EditText) adding.findViewById(R.id.editNewEmail)).setText(OTHER);
        adding.findViewById(R.id.buttonVerify).performClick();
        waitFor("the PIN boxes", () -> adding.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        enterPin(adding, backend.pinFor(OTHER));
        waitFor("the address added", adding::isFinishing);
        // Success sets RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        // Handing RESULT_OK back to the event list makes it fetch the addresses again, which the
        // wait below sees as two rows.
        shadowOf(events).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor("the list refetched", () -> list.getAdapter().getCount() == 2);

        // Builds the row view for the added address so its delete button can be clicked, whether
        // or not it is on screen.
        View row = list.getAdapter().getView(rowOf(list, OTHER, true), null, list);
        row.findViewById(R.id.deleteEmail).performClick();
        // The deletion is taken as done once the latest toast equals app string 1197.
        waitFor("the deletion", () -> AppStringsDAO.getAppString(app, 1197).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the list refetched", () -> list.getAdapter().getCount() == 1);
        assertFalse(emails(list).toString().contains(OTHER));

        TextView signOut = list.getRootView().findViewById(R.id.lblSignOut);
        assertEquals(AppStringsDAO.getAppString(app, 1217), signOut.getText().toString());
        signOut.performClick();
        // Sign-out first asks for confirmation, with app string 1227 as the dialog's message.
        assertEquals(AppStringsDAO.getAppString(app, 1227), dialogText());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sign-out", events::isFinishing);
        // Sign-out returns to the dashboard and marks the return with the key_logout extra.
        Intent dashboard = shadowOf(events).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("key_logout", false));
        // Both the current event and the logged-in flag are removed, not just overwritten.
        assertNull(SharedPreferenceUtil.getString("current_event_id", null));
        assertNull(EventPreferenceUtil.getPreference("logged_in", "-1"));
        // Each listed table is expected to be empty, which the message calls a new database.
        for (String table : new String[]{"event_master", "event_preferences", "acnt_profiles"}) {
            android.database.Cursor rows = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT * FROM " + table, null);
            assertEquals("a new database: " + table, 0, rows.getCount());
            rows.close();
        }
    }

    @Test
    public void anAddressTypedWithATrailingSpaceIsAdded() throws Exception {
        preLogin();
        // Started without an intent, since this test only needs the add screen.
        AddEmailActivity adding = Robolectric.buildActivity(AddEmailActivity.class).setup().get();
        ((EditText) adding.findViewById(R.id.editNewEmail)).setText(OTHER + " ");
        adding.findViewById(R.id.buttonVerify).performClick();
        waitFor("the PIN boxes", () -> adding.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        enterPin(adding, backend.pinFor(OTHER));
        waitFor("the address added", adding::isFinishing);
    }

    @Test
    public void addingAnAddressIsChecked() throws Exception {
        preLogin();
        AddEmailActivity adding = Robolectric.buildActivity(AddEmailActivity.class).setup().get();
        EditText email = adding.findViewById(R.id.editNewEmail);
        // Verifying with an empty field sets app string 1043 as the field error and sends nothing.
        adding.findViewById(R.id.buttonVerify).performClick();
        assertEquals(AppStringsDAO.getAppString(app, 1043), String.valueOf(email.getError()));
        email.setText("no-at-sign");
        // A value with no @ sets app string 1063 as the field error.
        adding.findViewById(R.id.buttonVerify).performClick();
        assertEquals(AppStringsDAO.getAppString(app, 1063), String.valueOf(email.getError()));

        email.setText(EMAIL);
        // The logged-in address passes the local checks, but the back end refuses it. The PIN
        // boxes then stay hidden.
        adding.findViewById(R.id.buttonVerify).performClick();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("This e-mail address is already in use", dialogText());
        assertEquals(View.GONE, adding.findViewById(R.id.lytConfirm).getVisibility());

        email.setText(OTHER);
        adding.findViewById(R.id.buttonVerify).performClick();
        waitFor("the PIN boxes", () -> adding.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        // Confirming with all four boxes empty shows app string 1083 in a dialog at once, without
        // a back-end call.
        enterPin(adding, "");
        assertEquals(AppStringsDAO.getAppString(app, 1083), dialogText());
        String pin = backend.pinFor(OTHER);
        // Derives a wrong four-digit PIN by adding one, wrapping past 9999 and zero-padding:
        // "0042" becomes "0043", and "9999" becomes "0000".
        enterPin(adding, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        waitFor("the refusal", () -> "The PIN is not correct".equals(dialogText()));
        // A wrong PIN leaves the add screen open.
        assertFalse(adding.isFinishing());
    }
}
