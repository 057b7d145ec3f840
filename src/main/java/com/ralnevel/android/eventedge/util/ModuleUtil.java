/*
 * Routes a dashboard feature id, and optionally one of its item ids, to the screen that shows it.
 * openDetail ignores features that DashBoardDAO reports as hidden and sends id 0 to openList. For
 * other ids it first confirms the item with checkDetailExist and falls back to openList when no
 * matching row is found. checkDetailExist builds a per-table SQL existence query, with extra rules
 * for survey time windows and agenda privacy. openList builds the feature-level intent and sends
 * logged-out users to the login screen when no target screen was chosen. shareViaIntent hands a
 * local file to other apps through a FileProvider URI.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutListActivity;
import com.ralnevel.android.eventedge.about.AboutListFragment;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatActivity;
import com.ralnevel.android.eventedge.broadcast.LiveSessionForAttendeeActivity;
import com.ralnevel.android.eventedge.broadcast.LiveSessionForSpeakerActivity;
import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.cms.CMSDAO;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.gamification.GamificationActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDetailActivity;
import com.ralnevel.android.eventedge.gamification.GamificationSubTaskActivity;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamActivity;
import com.ralnevel.android.eventedge.groupchat.GroupChatActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialListActivity;
import com.ralnevel.android.eventedge.materials.TransparentActivity;
import com.ralnevel.android.eventedge.notes.NoteListActivity;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.photostream.PhotoStreamActivity;
import com.ralnevel.android.eventedge.pod.PodListActivity;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.profiles.ProfileListActivity;
import com.ralnevel.android.eventedge.rss.RssListActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.survey.SurveyMainListActivity;
import com.ralnevel.android.eventedge.survey.SurveyStartActivity;
import com.ralnevel.android.eventedge.survey.SurveySubListActivity;
import com.ralnevel.android.eventedge.travel.TravelDetailActivity;
import com.ralnevel.android.eventedge.twitter.TwitterActivity;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.videos.VideoListActivity;
import com.ralnevel.android.eventedge.webview.BroadCastWebViewActivity;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.storage.DatabaseUtil;

import java.io.File;

/**
 * All members are static and hold no state.
 */
public abstract class ModuleUtil {
    /**
     * The shorter overloads delegate to the full version with null extras.
     */
    public static void openDetail(Context context, int FEATURE_ID, long ID) {
        openDetail(context, FEATURE_ID, ID, null, false);
    }

    public static void openDetail(Context context, int FEATURE_ID, long ID, boolean showNavigation) {
        openDetail(context, FEATURE_ID, ID, null, showNavigation);
    }

    /**
     * Each branch either sets intent or calls openList, which starts its own activity. In the
     * openList case intent stays null, so the final startActivity does not fire a second time. Ids
     * for which DashBoardActivity.checkExtraModule matches a base feature follow that base
     * feature's branch, and the first matching branch wins. A feature id with no branch opens
     * nothing.
     */
    public static void openDetail(Context context, int FEATURE_ID, long ID, Bundle extras, boolean showNavigation) {
        boolean isLoggedIn = AppUtil.isUserLoggedIn();
        boolean isVisible = DashBoardDAO.hasFeature(FEATURE_ID, false);
        // A hidden feature opens nothing, not even its list.
        if (!isVisible) {
            return;
        }
        // ID 0 names no item, so the feature's list opens instead.
        if (ID == 0) {
            openList(context, FEATURE_ID);
            return;
        }
        Intent intent = null;
        if (FEATURE_ID == 1) {
            // For feature 1, checkDetailExist also applies agenda privacy, so a private session
            // the user has no connection to falls back to the agenda list.
            if (checkDetailExist("event_agendas", "agenda_id", ID, FEATURE_ID)) {
                intent = ScheduleDetailsActivity.getIntent(context, String.valueOf(ID), false);
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (
                FEATURE_ID == 4
                        || DashBoardActivity.checkExtraModule(FEATURE_ID, 4)
        ) {
            if (checkDetailExist("event_people", "person_id", ID, FEATURE_ID)) {
                intent = SpeakerDetailActivity.getIntent(context, ID);
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (
                FEATURE_ID == 6
                        || DashBoardActivity.checkExtraModule(FEATURE_ID, 6)
        ) {
            if (checkDetailExist("event_video_masters", "video_id", ID, FEATURE_ID)) {
                // Plays the video in place instead of returning an intent. The context must be a
                // FragmentActivity; a failed cast or any playback exception is caught and opens
                // the video list.
                try {
                    VideoListActivity.onPlayVideo((FragmentActivity) context, ID, FEATURE_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    openList(context, FEATURE_ID);
                }
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (FEATURE_ID == 26) {
            if (checkDetailExist("acnt_profiles", "profile_id", ID, FEATURE_ID)) {
                intent = ProfileDetailActivity.getIntent(context, String.valueOf(ID));
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (FEATURE_ID == 12 || DashBoardActivity.checkExtraModule(FEATURE_ID, 12)) {
            // A survey with both a connection row and an active, in-window master row opens its
            // sub-list, and a master row alone opens the survey directly. The connection check
            // skips the time-window filter, while the master check applies it.
            if (checkDetailExist("event_survey_connection", "fk_survey_id", ID, FEATURE_ID) && checkDetailExist("event_survey_masters", "survey_id", ID, FEATURE_ID)) {
                intent = new Intent(context, SurveySubListActivity.class);
                intent.putExtra("extra_feature_id", FEATURE_ID);
                intent.putExtra("extra_id", ID);
            } else if (checkDetailExist("event_survey_masters", "survey_id", ID, FEATURE_ID)) {
                intent = SurveyStartActivity.getIntent(context, ID);
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (
                FEATURE_ID == 11
                        || DashBoardActivity.checkExtraModule(FEATURE_ID, 11)
        ) {
            if (checkDetailExist("event_materials", "material_id", ID, FEATURE_ID)) {
                intent = TransparentActivity.getIntent(context, ID);
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (FEATURE_ID == 25) {
            if (checkDetailExist("gmfn_task_master", "gmfn_task_id", ID, FEATURE_ID)) {
                // Needs a logged-in user and a row_type extra: "G" opens the sub-task screen, and
                // any other value opens the task detail. Otherwise intent stays null and nothing
                // opens, with no list fallback.
                if (isLoggedIn && extras != null && extras.containsKey("row_type")) {
                    if (extras.getString("row_type").equals("G")) {
                        intent = GamificationSubTaskActivity.getIntent(context, ID);
                    } else {
                        intent = GamificationDetailActivity.getIntent(context, ID);
                    }
                }
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (FEATURE_ID == 8
                || DashBoardActivity.checkExtraModule(FEATURE_ID, 8)) {
            if (checkDetailExist("event_exhibitors", "exhibitor_id", ID, FEATURE_ID)) {
                intent = ExhibitorDetailActivity.getIntent(context, ID, ExhibitorDAO.isExhibitorWithMap());
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (FEATURE_ID == 24 || DashBoardActivity.checkExtraModule(FEATURE_ID, 24)) {
            if (checkDetailExist("cms_sections", "section_id", ID, FEATURE_ID)) {
                // CMSDAO takes string ids here, and its result is negated to pass noSubCategory.
                boolean noSubCategory = !CMSDAO.getCMSsubCategory(ID + "", FEATURE_ID + "");
                intent = CMSListActivity.getIntent(context, FEATURE_ID, String.valueOf(ID), noSubCategory);
            } else {
                openList(context, FEATURE_ID);
            }
        } else if (FEATURE_ID == 48) {
            // Skips the existence check and opens a web page whose URL is built by appendEEParams
            // from the item ID and "1".
            String url = CommonUtil.appendEEParams(UrlUtil.EE_BASE_URL + UrlUtil.LIVE_FEATURE_WEB_URL, String.valueOf(ID), String.valueOf(1));
            String moduleName = CommonsDAO.getModuleNameByFeature(FEATURE_ID);
            intent = BroadCastWebViewActivity.getIntent(context, url, moduleName, false, CommonsDAO.isHasSharing(FEATURE_ID));
        } else if (FEATURE_ID == 18) {
            // Opens directly from the record AboutSponsorsDAO returns for ID, with no existence
            // check.
            intent = AboutListFragment.getIntent(context, AboutSponsorsDAO.getAbout(String.valueOf(ID)), true);
        } else if (FEATURE_ID == 49 || DashBoardActivity.checkExtraModule(FEATURE_ID, 49)) {
            if (checkDetailExist("event_maps", "map_id", ID, FEATURE_ID)) {
                intent = new Intent(context, InteractiveMapActivity.class);
                // The map id extra is put as an int, so the cast narrows the long ID.
                intent.putExtra("mapId", (int) ID);
                intent.putExtra("showBack", true);
            } else {
                openList(context, FEATURE_ID);
            }
        }

        // Null after an openList fallback, for feature 25 without login or row_type, or for an
        // unmatched feature.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true when at least one row with status 'A' matches. For example,
     * ("event_exhibitors", "exhibitor_id", 7, 8) runs SELECT exhibitor_id FROM event_exhibitors
     * WHERE exhibitor_id = 7 AND status = 'A'. tableName and colIdName are inserted into the SQL
     * as raw identifiers. Any query error is logged and yields false.
     */
    public static boolean checkDetailExist(String tableName, String colIdName, long ID, int featureId) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT " + colIdName + " FROM ");
        query.append(tableName);
        query.append(" WHERE ");
        query.append(colIdName + " = " + ID);
        query.append(" AND status = 'A' ");
        if ((featureId == 12
                || DashBoardActivity.checkExtraModule(featureId, 12))
                && !tableName.equalsIgnoreCase("event_survey_connection")) {
            // only items whose time window contains the current event time
            query.append(" AND datetime('" + ScheduleDAO.getEventCurrentTime() + "') BETWEEN datetime(start_time) AND datetime(end_time)");
        } else if (featureId == 1) {
            // The agenda query is rebuilt rather than extended. It LEFT JOINs app_user so an
            // agenda row remains even without a connection row, and it qualifies status with the
            // table name because app_user also has a status column. The join names event_agendas
            // directly, so this path fits only that table.
            query = new StringBuilder();
            query.append("SELECT " + colIdName + " FROM ");
            query.append(tableName);
            query.append(" LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ");
            query.append(" WHERE ");
            query.append(colIdName + " = " + ID);
            query.append(" AND " + tableName + ".status = 'A' ");
            // A session counts as visible when the user has a connection row for it or it is
            // public. When a speaker is logged in, CommonsDAO's speaker condition is appended
            // inside the same parentheses.
            query.append(" AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 " + (EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0 ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "") + ") ");
        }
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(query.toString(), null);
            result = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether the query succeeded or threw, so the cursor is released on both paths.
            DatabaseUtil.closeResource(null, cursor);
        }
        return result;
    }

    /**
     * Opens the feature's main screen. Login-only features open the login screen when logged out;
     * an intent left with no class (e.g. Facebook with no page) starts nothing.
     */
    public static void openList(Context context, int FEATURE_ID) {
        // Starts with no component. Each branch sets a class, replaces the intent with a prebuilt
        // one, or sets it to null. A branch that sets no class leaves getComponent() null, which
        // the check at the end treats as needing login.
        Intent intent = new Intent();
        boolean isLoggedIn = AppUtil.isUserLoggedIn();
        if (FEATURE_ID == 1) {
            intent.setClass(context, ScheduleActivity.class);
            // Features 1 and 2 both open ScheduleActivity and differ only in the boolean extra
            // they set.
            intent.putExtra("agenda", true);
        } else if (FEATURE_ID == 2) {
            intent.setClass(context, ScheduleActivity.class);
            intent.putExtra("myschedule", true);
        } else if (FEATURE_ID == 4
                || DashBoardActivity.checkExtraModule(FEATURE_ID, 4)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.setClass(context, SpeakerActivity.class);
        } else if (FEATURE_ID == 9) {
            intent.setClass(context, MsgBoardListActivity.class);
        } else if (
                FEATURE_ID == 6
                        || DashBoardActivity.checkExtraModule(FEATURE_ID, 6)
        ) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.setClass(context, VideoListActivity.class);
        } else if (FEATURE_ID == 18) {
            intent.setClass(context, AboutListActivity.class);
        } else if (FEATURE_ID == 24 || DashBoardActivity.checkExtraModule(FEATURE_ID, 24)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            // The id "0" is passed as a string to open the top level.
            intent.putExtra("extra_id", "0");
            // Sharing shows when either the base CMS feature 24 or this mapped module has sharing
            // enabled.
            intent.putExtra("extra_shareVisible",
                    CommonsDAO.isHasSharing(24) || CommonsDAO.isHasSharing(FEATURE_ID));
            intent.setClass(context, CMSListActivity.class);
        } else if (FEATURE_ID == 10) {
            intent.setClass(context, CityGuideActivity.class);
        } else if (FEATURE_ID == 26) {
            intent.setClass(context, ProfileListActivity.class);
        } else if (FEATURE_ID == 22) {
            intent.setClass(context, AboutListActivity.class);
        } else if (FEATURE_ID == 8
                || DashBoardActivity.checkExtraModule(FEATURE_ID, 8)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.setClass(context, ExhibitorMapActivity.class);
        } else if (FEATURE_ID == 13) {
            String pageUrl = SocialSettings.getString(Constants.FB_PAGE_URL, EventEdgeApplication.EVENT_ID);
            if (!TextUtils.isEmpty(pageUrl)) {
                // A value without "facebook.com" is treated as a page name and formatted into the
                // facebook_profile_url string resource.
                if (pageUrl.indexOf("facebook.com") < 0) {
                    pageUrl = context.getString(R.string.facebook_profile_url, pageUrl);
                }
                intent = WebViewActivityNew.getIntent(
                        context,
                        pageUrl,
                        CommonsDAO.getModuleNameByFeature(13),
                        false
                );
            }
        } else if (FEATURE_ID == 11
                || DashBoardActivity.checkExtraModule(FEATURE_ID, 11)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.setClass(context, MaterialListActivity.class);
        } else if (FEATURE_ID == 17) {
            intent.setClass(context, RssListActivity.class);
        } else if (FEATURE_ID == 3
                || DashBoardActivity.checkExtraModule(FEATURE_ID, 3)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.putExtra("arg_home_button", true);
            intent.setClass(context, AboutSponsorsActivity.class);
        } else if (FEATURE_ID == 12
                || DashBoardActivity.checkExtraModule(FEATURE_ID, 12)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.setClass(context, SurveyMainListActivity.class);
        } else if (FEATURE_ID == 14) {
            intent.setClass(context, TwitterActivity.class);
        } else if (FEATURE_ID == 25) {
            // When logged out no class is set, so the final check sends the user to login;
            // features 31, 38, 39 and 46 work the same way.
            if (isLoggedIn) {
                intent.setClass(context, GamificationActivity.class);
                intent.putExtra("arg_tabs_info", GamificationActivity.TabsInfo.Both);
                intent.putExtra("arg_feature_id", 25);
            }
        } else if (FEATURE_ID == 28) {
            intent.setClass(context, ChatActivity.class);
        } else if (FEATURE_ID == 26) {
            intent.setClass(context, ProfileListActivity.class);
        } else if (FEATURE_ID == 31) {
            if (isLoggedIn) {
                intent.setClass(context, GamificationTeamActivity.class);
            }
        } else if (FEATURE_ID == 32) {
            intent.setClass(context, PhotoStreamActivity.class);
        } else if (FEATURE_ID == 33) {
            // Feature 33 opens nothing, and a null intent also skips the login fallback.
            intent = null;
        } else if (FEATURE_ID == 34) {
            intent.setClass(context, GamificationActivity.class);
            intent.putExtra("arg_tabs_info", GamificationActivity.TabsInfo.LeaderBoard);
            intent.putExtra("arg_feature_id", 34);
        } else if (FEATURE_ID == 38) {
            if (isLoggedIn) {
                intent.setClass(context, TravelDetailActivity.class);
            }
        } else if (FEATURE_ID == 39) {
            if (isLoggedIn) {
                intent.setClass(context, SocialStreamActivity.class);
            }
        } else if (FEATURE_ID == 44) {
            intent.setClass(context, PodListActivity.class);
        } else if (FEATURE_ID == 46) {
            if (isLoggedIn) {
                intent.setClass(context, GroupChatActivity.class);
            }
        } else if (FEATURE_ID == 48) {
            // Unlike openDetail, this module-level URL carries no item id.
            String url = CommonUtil.appendEEParams(UrlUtil.EE_BASE_URL + UrlUtil.MODULE_LIVE_FEATURE_WEB_URL);
            String moduleName = CommonsDAO.getModuleNameByFeature(FEATURE_ID);
            intent = BroadCastWebViewActivity.getIntent(context, url, moduleName, false, CommonsDAO.isHasSharing(FEATURE_ID));
        } else if (FEATURE_ID == 49 || DashBoardActivity.checkExtraModule(FEATURE_ID, 49)) {
            intent.putExtra("extra_feature_id", FEATURE_ID);
            intent.setClass(context, InteractiveMapActivity.class);
        } else if (FEATURE_ID == 53) {
            intent.setClass(context, LiveSessionForSpeakerActivity.class);
        } else if (FEATURE_ID == 54) {
            intent.setClass(context, LiveSessionForAttendeeActivity.class);
        } else if (FEATURE_ID == 51 || DashBoardActivity.checkExtraModule(FEATURE_ID, 51)) {
            intent.setClass(context, NoteListActivity.class);
        } else {
            // Unmatched features open nothing and never reach the login screen.
            intent = null;
        }
        if (intent != null && intent.getComponent() == null) {
            // Any extras put before this point are lost when the login intent replaces the
            // original.
            intent = isLoggedIn || FEATURE_ID == 13 ? null : LoginActivity.getIntent(context,
                    EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void shareViaIntent(Context context, String src) {
        File file = new File(src);
        // The authority is the app's package name, so a FileProvider with that authority must be
        // declared; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT, "");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        String mimeType;
        try {
            // The extension is the text after the last '.', so "/files/report.pdf" gives "pdf" and
            // then "application/pdf". With no dot, lastIndexOf returns -1 and the whole path
            // becomes ext. An extension with no known type returns null, which falls to text/plain
            // below.
            String ext = src.substring(src.lastIndexOf('.') + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } catch (Exception e) {
            mimeType = "";
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "text/plain";
        }

        share.setType(mimeType);
        // The chooser title is looked up from the app string table.
        context.startActivity(Intent.createChooser(share, AppStringsDAO.getAppString(context, 1025)));
    }
}
