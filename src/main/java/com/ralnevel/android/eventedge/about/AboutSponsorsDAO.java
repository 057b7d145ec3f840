/*
 * Reads the About screen's data from the local event database: sponsors grouped by category, the
 * event's About sections, a single About section, and the sponsor logos for the top bar. Each
 * method runs one parameterized raw query on DatabaseUtil's shared database, copies the cursor
 * rows into value objects or strings, and closes the cursor in a finally block. getList then
 * appends built-in entries whose ids are the negative SECTION_* constants, so callers can tell
 * them apart by id. loadSponsorsListForTopBar returns nothing and stores its result in the static
 * BaseActivity.sponsorsList instead.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.database.Cursor;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class AboutSponsorsDAO {

    /**
     * Same text as the fallback that the ORDER BY in GET_SPONSORS applies when a sponsor has no
     * category sort order.
     */
    final public static String EMPTY_CATEGORY_SORT_ORDER = "999999";
    /**
     * Negative ids given to the built-in entries that getList appends after the database rows; the
     * click side can switch on these values.
     */
    final public static int SECTION_SPONSOR = -1;
    final public static int SECTION_HELP = -2;
    final public static int SECTION_ABOUT_EE = -3;
    final public static int SECTION_ABOUT_COACHMARK = -4;
    final public static int SECTION_ABOUT_RATE_THIS_APP = -5;
    /**
     * Sponsors with a null or empty category get a fixed placeholder name, which is also used as a
     * sort key further down.
     */
    private static final String GET_GROUPBY_CATEGORY = " CASE WHEN length(ifnull(category_name,'')) > 0 THEN category_name ELSE '~~~~~~~~~' END AS category_name ";
    /**
     * Binds four parameters in this order: the feature id for the connection join, the feature id
     * for the category join, the event id, and the feature id for the sponsors. The LEFT JOINs
     * keep sponsors that have no category, and the "status IS NULL" branch stops the category
     * status filter from dropping them. Rows sort by category sort order, then by category name
     * ignoring case, then by sponsor_order.
     */
    public static String GET_SPONSORS =
            "SELECT sponsor_id, sponsor_name, sponsor_description, sponsor_logo, sponsor_phone, "
                    + "sponsor_email, sponsor_link, " + GET_GROUPBY_CATEGORY
                    + " FROM event_sponsors " +
                    " LEFT JOIN event_other_category_connection " +
                    "  ON row_id = sponsor_id AND event_other_category_connection.fk_feature_id = ? " +
                    " LEFT JOIN event_other_categories " +
                    " ON fk_other_category_id = other_category_id AND event_other_categories.fk_feature_id = ? " +
                    " WHERE event_sponsors.fk_event_id=? AND event_sponsors.fk_feature_id = ? " +
                    " AND sponsor_section=1  AND (event_other_categories.status ='A' OR event_other_categories.status IS NULL) " +
                    " AND event_sponsors.status = 'A'" +
                    " ORDER BY ifnull(cat_sort_order, '999999'), category_name COLLATE NOCASE, sponsor_order";
    public static String GET_ABOUT_LIST = "SELECT about_section_id as _id,icon_image,about_title, "
            + " description, fk_about_type_id FROM event_about_sections LEFT JOIN event_about_icons "
            + "ON fk_about_icon_id = about_icon_id WHERE event_about_sections.fk_event_id=? AND "
            + "event_about_sections.status = 'A' ORDER BY sort_order";
    public static String GET_ABOUT = "SELECT about_section_id as _id,icon_image,about_title, "
            + " description, fk_about_type_id FROM event_about_sections LEFT JOIN event_about_icons "
            + "ON fk_about_icon_id = about_icon_id WHERE event_about_sections.fk_event_id=? AND "
            + "event_about_sections.status = 'A' AND about_section_id=? ";

    public static String GET_SPONSORS_FOR_TOP =
            "SELECT sponsor_logo FROM event_sponsors "
                    + "WHERE fk_event_id=? AND top_bar=1 AND  status = 'A' ORDER BY sponsor_order";

    /**
     * The id is the feature id. It is bound three times into GET_SPONSORS and stored on every
     * SponsorVO. The method returns null when the query finds no rows, and also when any exception
     * is thrown, because the catch block is empty.
     */
    public static ArrayList<SponsorVO> getSponsorsList(int id) {
        ArrayList<SponsorVO> list = null;
        Cursor c = null;
        try {
            // The array order must match the placeholder order in GET_SPONSORS: id, id, event id,
            // id.
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPONSORS, new String[]{id + "", id + "", EventEdgeApplication.EVENT_ID, id + ""});
            if (c.moveToFirst()) {
                int count = c.getCount();
                // The list is sized to the row count, so adding rows never forces it to grow.
                list = new ArrayList<SponsorVO>(count);
                c.moveToFirst();
                do {
                    String id_recieved = c.getString(0);
                    String sponsorName = c.getString(1);
                    String desc = c.getString(2);
                    String img_url = c.getString(3);
                    String phone = c.getString(4);
                    String email = c.getString(5);
                    String link = c.getString(6);
                    // Column 7 is the category name after the CASE, so it holds either the real
                    // name or the placeholder.
                    String catName = c.getString(7);

                    list.add(new SponsorVO(id_recieved, sponsorName, desc, img_url, phone, email,
                            link, id, catName));
                } while (c.moveToNext());

            } else {
                list = null;
            }
        } catch (Exception e) {
        } finally {
            DatabaseUtil.closeResource(null, c);
        }

        return list;
    }

    /**
     * get AboutVO list.
     *
     * @param context ctx
     * @return ArrayList<AboutVO> result.
     */
    public static ArrayList<AboutVO> getList(Context context) {
        ArrayList<AboutVO> list = null;
        // A boolean resource decides whether a Sponsors entry is appended. It also sets the extra
        // capacity reserved below.
        boolean isSponsorTypeAboutEnable = context.getResources().getBoolean(R.bool.sponsor_in_about);
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ABOUT_LIST, new String[]{EventEdgeApplication.EVENT_ID});
            if (c.moveToFirst()) {
                list = new ArrayList<AboutVO>(c.getCount() + (isSponsorTypeAboutEnable ? 3 : 2));//extra room for the sections appended below
                c.moveToFirst();
                do {
                    AboutVO aboutVO = new AboutVO();
                    aboutVO.setAbout_section_id(c.getInt(0));
                    aboutVO.setImage_url(c.getString(1));
                    aboutVO.setAbout_title(c.getString(2));
                    aboutVO.setDescription(c.getString(3));
                    aboutVO.setAbout_type_id(c.getInt(4));

                    list.add(aboutVO);
                } while (c.moveToNext());

            } else {
                // No matching sections leaves the list null here; it is replaced by an empty list
                // further down.
                list = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }

        // When the query found nothing or failed, the built-in entries still go into a fresh list,
        // so getList never returns null.
        if (list == null) {
            list = new ArrayList<>(4);
        }

        // The order of these appends sets the order on screen: Sponsors, Help, About, Rate this
        // app, then App guide. Each one is added only if its own condition holds.
        if (isSponsorTypeAboutEnable)
            list.add(new AboutVO(SECTION_SPONSOR, CommonsDAO.getModuleNameByFeature(3), R.drawable.icon_sponsors_gray, null));

        // Both flags are read per event through EventSettings, keyed by the current event id.
        boolean showhelp = EventSettings.getBoolean("showHelp", EventEdgeApplication.EVENT_ID);

        if (showhelp)
            list.add(new AboutVO(SECTION_HELP,
                    AppStringsDAO.getAppString(context, 1042), R.drawable.help, null));

        boolean showAboutEE = EventSettings.getBoolean("showAboutEE", EventEdgeApplication.EVENT_ID);
        if (showAboutEE)
            list.add(new AboutVO(SECTION_ABOUT_EE,
                    AppStringsDAO.getAppString(context, 1041), R.drawable.generalinfo, null));

        // The entry is added only when the feature exists; its title is that feature's module
        // name.
        if (CommonsDAO.hasFeature(52))
            list.add(new AboutVO(SECTION_ABOUT_RATE_THIS_APP,
                    CommonsDAO.getModuleNameByFeature(52), R.drawable.icon_rate_this_app, null));

        // The App guide entry is added only when coach mark images exist.
        if (CoachMarkDAO.hasCoachMarkImages()) {
            list.add(new AboutVO(SECTION_ABOUT_COACHMARK,
                    AppStringsDAO.getAppString(context, 1056), R.drawable.appguideicon, null));
        }

        return list;
    }

    /**
     * get About.
     *
     * @param aboutID id of the about section
     * @return AboutVO result.
     */
    public static AboutVO getAbout(String aboutID) {
        // Looks up one active section of the current event by id. Returns null when no row matches
        // or the query throws; the exception is only printed.
        AboutVO aboutVO = null;
        Cursor c = null;
        try {
            // Event id first, then aboutID, matching the two placeholders in GET_ABOUT.
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ABOUT, new String[]{EventEdgeApplication.EVENT_ID, aboutID});
            if (c.moveToFirst()) {
                aboutVO = new AboutVO();
                aboutVO.setAbout_section_id(c.getInt(0));
                aboutVO.setImage_url(c.getString(1));
                aboutVO.setAbout_title(c.getString(2));
                aboutVO.setDescription(c.getString(3));
                aboutVO.setAbout_type_id(c.getInt(4));

            } else {
                aboutVO = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return aboutVO;

    }

    /**
     * Refreshes the shared top-bar logo list in place. If a list already exists it is cleared and
     * refilled rather than replaced, so anything holding that reference sees the new contents.
     */
    public static void loadSponsorsListForTopBar() {
        ArrayList<String> list = BaseActivity.sponsorsList;
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPONSORS_FOR_TOP, new String[]{EventEdgeApplication.EVENT_ID});

            if (c.moveToFirst()) {
                if (list == null) {
                    list = new ArrayList<>(c.getCount());
                } else {
                    list.clear();
                }
                c.moveToFirst();
                do {
                    String sponsorLogo = c.getString(0);
                    list.add(sponsorLogo);
                } while (c.moveToNext());
            } else if (list != null) {
                list.clear();
            }
        } catch (Exception e) {
        } finally {
            DatabaseUtil.closeResource(null, c);
        }

        // Makes sure the static field is non-null after the call, even when no list existed and
        // the query returned nothing or failed.
        BaseActivity.sponsorsList = list == null ? new ArrayList<String>(1) : list;

    }
}
