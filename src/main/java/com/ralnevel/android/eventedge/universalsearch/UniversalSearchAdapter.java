/*
 * Binds a cursor of universal-search results to list rows with sticky section headers. getView
 * fills the title, subtitle, description and image of each row, and its formatting depends on the
 * row's "main_feature_id" and module-id columns. Headers are grouped by the module-id column and
 * labelled from the header column. getView, getHeaderView, getHeaderId and getItemId share one
 * cursor, so each moves it to its position before reading. Images load through NetworkImageView
 * with the application's image loader, and onImageDownload refreshes the list. A new result set
 * arrives through changeCursor.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UniversalSearchAdapter extends BaseAdapter implements RemoteBitmapCallback, StickyListHeadersAdapter {

    private Cursor cursor;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read once at construction; it decides which columns feature-8 rows use for their
     * description.
     */
    boolean interactive = ExhibitorDAO.isExhibitorWithMap();
    /**
     * addedOnArg1 is a template whose "%1$@#" placeholder gets the creation date. arg1Arg2OnArg3
     * is handed to ScheduleDAO.getDisplayTime for time ranges.
     */
    private String addedOnArg1, arg1Arg2OnArg3;

    /**
     * The database parser reads the "created" column and the display formatter renders it for
     * feature-6 rows.
     */
    private final SimpleDateFormat dbDateFormatter;
    private final SimpleDateFormat dislayFormatter;

    /**
     * Cursor column indexes that supply the header label and the header grouping id.
     */
    private int headerColumnIndex = UniversalSearchListFragment.COLUMN_HEADER;
    private int headerIdIndex = UniversalSearchListFragment.COLUMN_MODULE_ID;

    /**
     * Standard Constructor.
     *
     * @param context The context.
     * @param cursor  The cursor from which to get the data.
     */
    public UniversalSearchAdapter(Context context, Cursor cursor) {

        this.cursor = cursor;
        this.context = context;
        inflater = LayoutInflater.from(context);
        dbDateFormatter = DateUtil2.getDbDateParserForServerTime();
        dislayFormatter = DateUtil2.getDisplayDateFormat();

        addedOnArg1 = AppStringsDAO.getAppString(context, 1378);
        arg1Arg2OnArg3 = AppStringsDAO.getAppString(context, 1447);
    }

    private void setTitle(CustomTextView tv, Cursor cursor, int columnIndex) {

        String strName = cursor.getString(columnIndex);
        // A null or empty title hides the view. VISIBLE is set again below because recycled rows
        // may have been hidden.
        if (TextUtils.isEmpty(strName)) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setVisibility(View.VISIBLE);
        tv.setText(strName);
    }

    private void setImage(ViewHolder holder, Cursor cursor, int columnIndex) {

        // A null image name hides both image views.
        if (cursor.isNull(columnIndex)) {
            holder.imgOtherPic.setVisibility(View.GONE);
            holder.imgUserPic.setVisibility(View.GONE);
        } else {
            int mCurrentModuleId = cursor.getInt(UniversalSearchListFragment.COLUMN_MODULE_ID);
            // Module id 26, or any module matching checkExtraModule(id, 4), uses the rounded user
            // image; every other module uses the plain network image. Only one of the two views is
            // visible at a time.
            if (26 != mCurrentModuleId && !DashBoardActivity.checkExtraModule(mCurrentModuleId, 4)) {
                holder.imgOtherPic.setVisibility(View.VISIBLE);
                holder.imgUserPic.setVisibility(View.GONE);
                holder.imgOtherPic.setImageUrl(getImageURL(mCurrentModuleId, cursor.getString(columnIndex)),
                        EventEdgeApplication.mImageLoader);
            } else {
                holder.imgUserPic.setVisibility(View.VISIBLE);
                holder.imgOtherPic.setVisibility(View.GONE);
                holder.imgUserPic.setImageUrl(getImageURL(mCurrentModuleId, cursor.getString(columnIndex)),
                        EventEdgeApplication.mImageLoader);
            }
        }

    }

    private String getImageURL(int mCurrentModuleId, String appImage) {
        // The URL is the base URL, then the path of the first checkExtraModule test that matches,
        // then the image name. With no match and the name "x.png", the result is EE_BASE_URL
        // followed directly by "x.png".
        StringBuffer strBufferBaseURL = new StringBuffer(UrlUtil.EE_BASE_URL);

        if (DashBoardActivity.checkExtraModule(mCurrentModuleId, 4)) {
            strBufferBaseURL
                    .append(context.getResources().getString(R.string.speaker_base_image_url));
        } else if (DashBoardActivity.checkExtraModule(mCurrentModuleId, 26)) {
            strBufferBaseURL
                    .append(context.getResources().getString(R.string.profile_image_path));
        } else if (DashBoardActivity.checkExtraModule(mCurrentModuleId, 8)) {
            strBufferBaseURL
                    .append(context.getResources().getString(R.string.exhibitor_image_url));
        } else if (DashBoardActivity.checkExtraModule(mCurrentModuleId, 6)) {
            strBufferBaseURL
                    .append(context.getResources().getString(R.string.video_image_url));
        } else if (DashBoardActivity.checkExtraModule(mCurrentModuleId, 24)) {
            strBufferBaseURL
                    .append(context.getResources().getString(R.string.iconimageurl));
        } else if (DashBoardActivity.checkExtraModule(mCurrentModuleId, 18)) {
            strBufferBaseURL
                    .append(context.getResources().getString(R.string.iconimageurl));
        }
        strBufferBaseURL.append(appImage);
        return strBufferBaseURL.toString();
    }

    @Override
    public void onImageDownload(int sectionTag) {
        // Any finished download redraws every visible row.
        notifyDataSetChanged();
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {

        // moveToFirst fails on an empty cursor, giving 0. It also leaves the cursor on row 0,
        // which is harmless because every reader repositions first.
        if (cursor == null || !cursor.moveToFirst()) {
            return 0;
        }
        return cursor.getCount();

    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {

        // Returns the position itself, not the row's data.
        return position;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {

        long id = 0;
        if (cursor != null && cursor.moveToPosition(position)) {
            // Looks the "_id" column up by name. The result is 0 when the cursor is null or the
            // position is out of range.
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return id;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Every read below depends on the cursor sitting on this row.
        cursor.moveToPosition(position);

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.universal_search_listitem, null);
            holder.imgUserPic = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
            holder.imgOtherPic = (NetworkImageView) convertView.findViewById(R.id.iv_otherPic);
            holder.txtTitle = (CustomTextView) convertView.findViewById(R.id.txtTitle);
            holder.txtSubTitle = (CustomTextView) convertView.findViewById(R.id.txtSubTitle);
            holder.txtDescription = (CustomTextView) convertView.findViewById(R.id.txtDescription);

            // Placeholders are set once per inflated row and reused when the row is recycled.
            holder.imgUserPic.setDefaultImageResId(R.drawable.default_people);
            holder.imgOtherPic.setDefaultImageResId(R.drawable.shape_flat_gray_light);
            // store the holder with the view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTitle(holder.txtTitle, cursor, UniversalSearchListFragment.COLUMN_TITLE);

        // The feature id chooses how the subtitle and description are formatted below.
        int featureID = cursor.getInt(cursor.getColumnIndex("main_feature_id"));
        String subTitle = cursor.getString(UniversalSearchListFragment.COLUMN_SUBTITLE);
        if (!TextUtils.isEmpty(subTitle)) {
            holder.txtSubTitle.setVisibility(View.VISIBLE);

            // For feature 1, a non-empty subtitle only makes the line visible. The text shown is
            // the time range built from "start_time" and "end_time".
            if (featureID != 1) {
                holder.txtSubTitle.setText(subTitle);
            } else {
                holder.txtSubTitle.setText(ScheduleDAO.getDisplayTime(context,
                        cursor.getString(cursor.getColumnIndex("start_time")),
                        cursor.getString(cursor.getColumnIndex("end_time")),
                        arg1Arg2OnArg3
                ));
            }
        } else {
            holder.txtSubTitle.setVisibility(View.GONE);
        }

        String description = cursor.getString(UniversalSearchListFragment.COLUMN_DESCRIPTION);
        switch (featureID) {
            case 6:
                // The line starts hidden and is shown only if the date parses. A ParseException is
                // printed and leaves the line hidden.
                String dateTime = cursor.getString(cursor.getColumnIndex("created"));
                holder.txtDescription.setVisibility(View.GONE);
                // Show the formatted creation date.
                if (!TextUtils.isEmpty(dateTime)) {
                    try {
                        holder.txtDescription.setText(addedOnArg1.replace("%1$@#", dislayFormatter.format(dbDateFormatter.parse(dateTime))));
                        holder.txtDescription.setVisibility(View.VISIBLE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 8:
                // Interactive builds show the location-map column; others show the description and
                // fall back to the location column, and the line is hidden when all are empty.
                if (interactive) {
                    String location_map_string = cursor.getString(UniversalSearchListFragment.COLUMN_EXHIBITOR_LOCATION_MAP);
                    // Example: "Hall A - " trims to "Hall A -" and then loses the hyphen, giving
                    // "Hall A " with its inner space kept.
                    if ((location_map_string != null) && (location_map_string.length() > 0)) {
                        // When the text ends in "-" only that trailing hyphen is removed.
                        if (location_map_string.trim().endsWith("-")) {
                            location_map_string = location_map_string.trim().substring(0, location_map_string.trim().length() - 1);
                        }
                        holder.txtDescription.setText(location_map_string);
                        holder.txtDescription.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtDescription.setVisibility(View.GONE);
                    }
                } else {
                    String desc = cursor.getString(UniversalSearchListFragment.COLUMN_DESCRIPTION);
                    if ((desc != null) && (desc.length() > 0)) {
                        // Same trailing-hyphen trimming as the location-map branch.
                        if (desc.trim().endsWith("-")) {
                            desc = desc.trim().substring(0, desc.trim().length() - 1);
                        }
                        holder.txtDescription.setText(desc);
                        holder.txtDescription.setVisibility(View.VISIBLE);
                    } else {
                        String location = cursor.getString(UniversalSearchListFragment.COLUMN_EXHIBITOR_LOCATION);
                        if ((location != null) && (location.length() > 0)) {
                            holder.txtDescription.setText(location);
                            holder.txtDescription.setVisibility(View.VISIBLE);
                        } else {
                            holder.txtDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                // Any other feature shows the description column as is, or hides the line when it
                // is empty.
                if (!TextUtils.isEmpty(description)) {
                    holder.txtDescription.setVisibility(View.VISIBLE);
                    holder.txtDescription.setText(description);
                } else {
                    holder.txtDescription.setVisibility(View.GONE);
                }
                break;
        }
        // The image is bound last, from the image-name column of the same row.
        setImage(holder, cursor, UniversalSearchListFragment.COLUMN_IMAGE_NAME);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Header rows reuse the shared cursor, so it is repositioned here too.
        cursor.moveToPosition(position);

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_speaker, null);
            holder.txtHeader = (CustomTextView) convertView.findViewById(R.id.txtLabel);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.txtHeader.setText(cursor.getString(headerColumnIndex));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        cursor.moveToPosition(position);
        // The header id is the module id. Neighbouring rows with the same module id share one
        // header, so the cursor needs rows of a module kept together to get a single section each.
        return cursor.getInt(headerIdIndex);
    }

    /**
     * Change Cursor
     *
     * @param cursor The new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        // Replaces the cursor and redraws. A null cursor makes getCount return 0.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        CustomTextView txtTitle;
        CustomTextView txtSubTitle;
        CustomTextView txtDescription;
        RoundedImageView imgUserPic;
        NetworkImageView imgOtherPic;
    }

    static class HeaderViewHolder {
        CustomTextView txtHeader;
    }
}
