/*
 * Covers choosing a language at three points. The launcher shows a language list on first start.
 * The settings language preference restarts the app and reloads the event's data in the new
 * language. A pick made before the first sign-in must reach the profile screen's texts.
 * twoLanguages() and the backend setup add languages, translations and app strings. pick() and
 * pickAtLauncher() drive LanguageListActivity and return its result to the screen that asked.
 * waitForStart() drains the queue of started activities until a given screen appears.
 */
package com.ralnevel.android.eventedge.languages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.SettingProfileActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pick a language (before the first sign-in too), change the language and load its translations. */
public class LanguageTest extends AppTestCase {

    /** The stand-in offers English and German for event 1. */
    void twoLanguages() throws Exception {
        // Language 2 is German. The tests pick row 1 and expect id 2, and elsewhere id 1 is
        // English.
        backend.multiLang = 1;
        backend.addLanguage("1", 2, "Deutsch", "de");
    }

    /** Picks the row in the language list the intent opens; answers the finished list. */
    static LanguageListActivity pick(Intent intent, int row) {
        LanguageListActivity languages = Robolectric.buildActivity(LanguageListActivity.class, intent).setup().get();
        ListView list = languages.findViewById(R.id.listView);
        // Waits until the list has more rows than the wanted index.
        waitFor("the languages", () -> list.getAdapter() != null && list.getCount() > row);
        // The row index is passed as both position and id.
        list.performItemClick(null, row, row);
        languages.findViewById(R.id.btnRightAction).performClick();
        assertTrue(languages.isFinishing());
        return languages;
    }

    /** Picks the row in the language list the launcher opens and gives the launcher the result; answers the list. */
    static LanguageListActivity pickAtLauncher(Activity splash, int row) {
        // The launcher opens the list for a result. The request is kept so returnResult can answer
        // it with the list's outcome.
        waitFor("the language list", () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        LanguageListActivity languages = pick(request, row);
        returnResult(splash, request, languages);
        return languages;
    }

    static void waitForStart(Activity from, Class<?> type) {
        waitFor(type.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent it returns. Every poll therefore discards
            // one intent until the wanted screen appears, and screens started before it are
            // dropped.
            Intent next = shadowOf(from).getNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void splashOffersTheSupportedLanguagesAndKeepsThePick() throws Exception {
        twoLanguages();
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();
        // Row 1 gives language id 2, both in the result and in the stored preference, before the
        // event list starts.
        LanguageListActivity languages = pickAtLauncher(splash, 1);
        assertEquals(2, shadowOf(languages).getResultIntent().getIntExtra(LanguageListActivity.EXTRA_SELECTED_LANGUAGE, 0));
        assertEquals(2, SharedPreferenceUtil.getInt("selected_language", 0));
        waitForStart(splash, EventListActivity.class);
    }

    @Test
    public void leavingTheLanguageListClosesTheApp() throws Exception {
        twoLanguages();
        SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();
        waitFor("the language list", () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        // Cancelling the list finishes the launcher and stores no language, so the default 0 is
        // read.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertEquals(0, SharedPreferenceUtil.getInt("selected_language", 0));
    }

    @Test
    public void changingTheLanguageReloadsTheEventInIt() throws Exception {
        twoLanguages();
        // Module 84 is feature 38, titled Travel. Its title in language 2 is Reise.
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (84, 38, 'Travel', 'Travel', '', "
                + "'#1565C0', '', 'A', 0, 1, 84, '2026-12-01 10:00:00', 1)");
        backend.addTranslation("1", 2, "event_home_page", "listing_menu_title", "menu_id", "84", "Reise");
        // English picked for the app and the event at the first start
        SharedPreferenceUtil.putValue("selected_language", 1);
        SharedPreferenceUtil.save();
        // Event 1 also starts in language 1.
        EventPreferenceUtil.savePreference("language_id", "1", "1");
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        assertEquals("Travel", CommonsDAO.getModuleNameByFeature(38));
        // the language list the first start stored
        LanguagesDAO.saveLanguagesMaster(com.ralnevel.android.eventedge.social.AccountsAPI.getSupportedLanguages());
        // Event 1 supports languages 1 and 2.
        assertEquals("1,2", com.ralnevel.android.eventedge.events.EventDAO.getSupportedLanguage("1"));

        SettingProfileActivity settings = Robolectric.buildActivity(SettingProfileActivity.class,
                new Intent(dashboard, SettingProfileActivity.class)).setup().get();
        SettingProfileActivity.SettingsFragment fragment = (SettingProfileActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.middlelayout);
        // The preference opens the language list; row 1 chooses language 2. The settings screen
        // then restarts the app at SplashScreen2.
        fragment.findPreference("pref_language").performClick();
        Intent request = shadowOf(settings).getNextStartedActivity();
        returnResult(settings, request, pick(request, 1));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreen2.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildActivity(SplashScreen2.class, restart).setup();
        waitFor("the event reloaded in German", () -> {
            try {
                // The reload runs as background jobs, so each poll runs them. A failure is
                // rethrown unchecked, because the condition cannot throw checked exceptions.
                runJobs();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // the service clears the reload flag after it has stored the language's data
            return "Reise".equals(CommonsDAO.getModuleNameByFeature(38))
                    && !SharedPreferenceUtil.getBoolean("key_reload_for_lang_change", true);
        });
        // The new data must have been requested for language 2.
        assertTrue(backend.received.stream().anyMatch(r -> r.method.equals("getLanguageData") && r.get("lang_id").equals("2")));
        // A one-element array lets the callback hand back the tags. The push tags must name the
        // event with the German code and carry the profile id.
        JSONObject[] tags = new JSONObject[1];
        OneSignal.getTags(t -> tags[0] = t);
        waitFor("the push tags", () -> tags[0] != null);
        assertEquals("event_1_de", tags[0].optString("event_1_de"));
        assertEquals(EventPreferenceUtil.getPreference("profileid", "1"), tags[0].optString("ec1"));
    }

    @Test
    public void aLanguagePickedBeforeTheFirstSignInHasItsTextsOnTheProfileScreen() throws Exception {
        backend.multiLang = 1;
        backend.addLanguage("1", 3, "Nederlands", "nl");
        backend.addLanguage("1", 5, "Español", "es");
        String[] languageIds = {"3", "5"};
        String[][] texts = {{"Werk", "Thuis", "Anders"}, {"Trabajo", "Casa", "Otro"}};
        for (int l = 0; l < languageIds.length; l++) {
            for (int i = 0; i < texts[l].length; i++) {
                // Each language gets string codes 1142 to 1144, with ids built by joining language
                // id and code; for example "3" and 1142 give "31142".
                backend.addRow("1", "app_strings", new JSONObject().put("app_string_id", languageIds[l] + (1142 + i))
                        .put("fk_language_id", languageIds[l]).put("string_code", 1142 + i).put("string_msg", texts[l][i]).put("status", "A"));
            }
        }
        String[] emailTypes = new String[texts[1].length];
        // The callback runs at each named step of the sign-in, so the test acts on each screen as
        // it appears.
        openDashboard("nieuw@example.com", (name, screen) -> {
            if (name.equals("1_splash")) {
                pickAtLauncher(screen, 1);
            } else if (name.equals("2_event_languages")) {
                // the event's list preselects Nederlands; the user takes Español for the event
                ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 2, 2);
            } else if (name.equals("4_profile")) {
                Spinner type = screen.findViewById(R.id.btn_choice_type);
                for (int i = 0; i < emailTypes.length; i++) {
                    // Collects the email type choices, which must be the three Español texts.
                    emailTypes[i] = (String) type.getAdapter().getItem(i);
                }
            }
        });
        // The event keeps language 5, the one chosen on the event's list.
        assertEquals(5, EventPreferenceUtil.getInt("language_id", "1", 0));
        assertArrayEquals(texts[1], emailTypes);
    }
}
