/*
 * Binds rows of a notification Cursor into swipeable RecyclerView items and picks each row's look
 * from its type column. Types 1 and 3 show a bold name inside a request template plus confirm and
 * decline controls. Type 2 shows a chat icon and an unread-count badge, and any other type shows
 * plain title and subtitle text. Column indexes start at fixed positions and are looked up again
 * by name in swapCursor, which also redraws the whole list. Click listeners read position and id
 * tags set during binding and pass them to the fragment, while the swipe listener keeps at most
 * one row swiped open.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.SwipeLayout;

/*package*/class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private Cursor cursor;
    /**
     * The id column is always read from index 0; swapCursor never changes it.
     */
    private final int COLUMN_INDEX_ID = 0;
    protected int COLUMN_INDEX_ACTION_ID = 3;
    /**
     * This is static, so a swapCursor call on any adapter instance changes the type index used by
     * every instance.
     */
    static int COLUMN_INDEX_TYPE = 4;
    /**
     * There is no initializer, so this stays 0 until swapCursor resolves the "icon" column.
     */
    private int COLUMN_INDEX_ICON;
    private int COLUMN_INDEX_MAIN_TITLE = 1;
    private int COLUMN_INDEX_SUB_TITLE = 2;
    private int COLUMN_INDEX_EXTRA_1 = 5;
    private int COLUMN_INDEX_EXTRA_2 = 6;
    /**
     * This is static like the type index and is set from the "msg_count" column in swapCursor.
     */
    static int COLUMN_MSG_COUNT = 7;
    /**
     * This holds the row the user last swiped open. A new swipe on a different row or
     * closeOpenedCell() resets it to null.
     */
    private SwipeLayout openedLayout;
    private Drawable chatDrawable = null;

    private Drawable connectDrawable = null;
    private NotificationFragment fragment;

    private Context context;
    /**
     * This holds the image base URL plus the profile image path and is cast to String when a file
     * name is appended.
     */
    private Object profileImageUrl;

    /**
     * The position and id are read from the tags on the clicked view's direct parent.
     * onBindViewHolder sets those tags on the parent of imgCancel and on the grandparent of
     * txtConfirmRight. The final true tells the fragment the choice was confirm.
     */
    private View.OnClickListener confirmOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ViewGroup layout = (ViewGroup) v.getParent();

            fragment.closeOpenedCell((Integer) layout.getTag(R.id.key_tag_position),
                    (String) layout.getTag(R.id.key_tag_id), true);

        }
    };
    /**
     * This does the same tag lookup as the confirm listener but passes false, so the fragment
     * treats the choice as decline.
     */
    private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ViewGroup layout = (ViewGroup) v.getParent();

            fragment.closeOpenedCell((Integer) layout.getTag(R.id.key_tag_position),
                    (String) layout.getTag(R.id.key_tag_id), false);

        }
    };
    private int previewMsgColor;
    private View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private SwipeLayout.OnSwipeListener swipeListener = new SwipeLayout.OnSwipeListener() {

        @Override
        public void onSwipeEnd(SwipeLayout surfaceView) {
            // This records the row once its swipe settles, so the next swipe elsewhere or
            // closeOpenedCell() can close it.
            openedLayout = surfaceView;

        }

        @Override
        public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {

            // Only one row may be open. Starting a swipe on another row animates the previous one
            // closed, while swiping the same row again leaves it alone.
            if (openedLayout != null && openedLayout != swipeLayout) {
                openedLayout.animateReset();
                openedLayout = null;
            }

        }

        @Override
        public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {

        }

        @Override

        public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {

        }

        @Override
        public void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight) {
            // Once the swipe reaches its clamp, the layout is made clickable so the revealed
            // buttons area takes touches.
            swipeLayout.setClickable(true);
        }

        @Override
        public void onItemClick(SwipeLayout swipeLayout) {
            // onBindViewHolder tags the swipe layout with its position only for types 1, 2 and 3.
            // Other rows have a null tag, so tapping them does nothing.
            if (swipeLayout.getTag() == null) return;
            int swipePosition = (Integer) swipeLayout.getTag();
            fragment.onItemClicked(swipePosition);
        }
    };
    private String confirm;
    private String decline;
    private String arg1WantToConnect;
    private String arg1WantToJoinArg2;

    /**
     * This caches the item's child views so binding does not call findViewById on every scroll.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        RoundedImageView ivNotificationIcon;
        ImageView imgNotificationType;
        TextView subTitle;
        CustomTextView txtConfirmLeft;
        CustomTextView txtDeclineLeft;
        CustomTextView txtConfirmRight;
        CustomTextView txtDeclineRight;
        LinearLayout backRight;
        SwipeLayout swipeLayout;
        LinearLayout lytConnect;
        TextView msgCount;
        ImageView imgCancel;
        ImageView imgConnect;

        public ViewHolder(View v) {
            super(v);
            txtTitle = v.findViewById(R.id.txtTitle);
            ivNotificationIcon = v.findViewById(R.id.ivNotificationIcon);
            imgNotificationType = v.findViewById(R.id.imgNotificationType);
            subTitle = v.findViewById(R.id.txtSubTitle);
            txtConfirmLeft = v.findViewById(R.id.txtAcceptLeft);
            txtDeclineLeft = v.findViewById(R.id.txtDeclineLeft);
            txtConfirmRight = v.findViewById(R.id.txtAcceptRight);
            txtDeclineRight = v.findViewById(R.id.txtDeclineRight);
            msgCount = v.findViewById(R.id.txt_msg_count);
            backRight = v.findViewById(R.id.backRight);
            swipeLayout = v.findViewById(R.id.swipe_layout);
            lytConnect = v.findViewById(R.id.lytrightConnect);
            imgCancel = v.findViewById(R.id.imgCancel);
            imgConnect = v.findViewById(R.id.imgConnect);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The third argument false lets RecyclerView attach the item itself, while the parent
        // still provides the layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_notification_listitem, parent, false));
    }

    /**
     * The drawables, the preview color and the four AppStringsDAO texts are loaded once here and
     * reused for every bound row.
     */
    NotificationAdapter(Context context, Cursor cursor, NotificationFragment fragment) {

        inflater = LayoutInflater.from(context);
        this.cursor = cursor;
        this.fragment = fragment;
        this.context = context;
        // Image URLs are built later as this prefix plus the icon column value.
        this.profileImageUrl = UrlUtil.EE_BASE_URL +
                context.getString(R.string.profile_image_path);
        chatDrawable = ContextCompat.getDrawable(context, R.drawable.notification_chat);

        connectDrawable = ContextCompat.getDrawable(context, R.drawable.notification_connection);
        previewMsgColor = ContextCompat.getColor(context, R.color.listitem2);
        confirm = AppStringsDAO.getAppString(context, 1023);
        decline = AppStringsDAO.getAppString(context, 1296);
        arg1WantToConnect = AppStringsDAO.getAppString(context, 1397);
        arg1WantToJoinArg2 = AppStringsDAO.getAppString(context,
                1413);
    }

    /**
     * The fragment can call this to close whichever row is swiped open. It does nothing when no
     * row is open.
     */
    public void closeOpenedCell() {

        if (openedLayout != null) {
            openedLayout.animateReset();
            openedLayout = null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Recycled holders may still be swiped open from a previous row, so each bind starts from
        // the closed position.
        holder.swipeLayout.animateReset();

        // Every read below uses this row, so the cursor must not be moved by other code between
        // here and the end of the method.
        cursor.moveToPosition(position);

        int notificationType = cursor.getInt(COLUMN_INDEX_TYPE);
        String id = cursor.getString(COLUMN_INDEX_ID);

        holder.itemView.setTag(R.id.key_tag_type, notificationType);
        holder.itemView.setTag(R.id.key_tag_id, id);
        int cursor_msgCount = 0;

        // The default avatar is set first, so a row with an empty icon never shows a recycled
        // holder's old picture.
        holder.ivNotificationIcon.setDefaultImageResId(R.drawable.default_people);
        holder.ivNotificationIcon.setImageResource(R.drawable.default_people);

        // Type 1: the "%1$@#" placeholder in the template is replaced with the friend name. The
        // bold span covers the first friendName.length() characters, so it marks the name only
        // when the template starts with the placeholder. For example, the name "Ana" bolds
        // characters 0 to 3.
        if (notificationType == 1) {

            holder.swipeLayout.setTag(position);
            holder.swipeLayout.setSwipeEnabled(false);
            String friendName = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
            // A null name becomes empty, so replace() and length() below cannot throw.
            if (friendName == null) friendName = "";
            SpannableString ss = new SpannableString(arg1WantToConnect
                    .replace("%1$@#", friendName));
            try {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, friendName.length(), 0);
            } catch (Exception ignore) {
            }
            holder.txtTitle.setText(ss);
            String profileImage = cursor.getString(COLUMN_INDEX_ICON);

            holder.ivNotificationIcon.setVisibility(View.VISIBLE);
            // The image is loaded from the network only when the icon column has a value.
            // Otherwise the default avatar set above stays.
            if (!TextUtils.isEmpty(profileImage)) {
                holder.ivNotificationIcon.setImageUrl((String)
                        profileImageUrl + profileImage, EventEdgeApplication.mImageLoader);
            }
            holder.imgNotificationType.setVisibility(View.VISIBLE);
            holder.imgNotificationType.setImageDrawable(connectDrawable);
            holder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
            holder.lytConnect.setVisibility(View.VISIBLE);
        } else if (notificationType == 3) {
            holder.swipeLayout.setTag(position);
            holder.swipeLayout.setSwipeEnabled(false);
            holder.imgNotificationType.setVisibility(View.VISIBLE);
            holder.imgNotificationType.setImageDrawable(connectDrawable);
            String friendName = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
            if (friendName == null) friendName = "";
            String event = cursor.getString(COLUMN_INDEX_EXTRA_1);
            if (event == null) event = "";
            SpannableString ss = new SpannableString
                    (arg1WantToJoinArg2.replace("%1$@#"
                            , friendName).replace("%2$@#", event));

            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, friendName.length(), 0);

            holder.txtTitle.setText(ss);
            String profileImage = cursor.getString(COLUMN_INDEX_ICON);
            holder.ivNotificationIcon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(profileImage)) {
                holder.ivNotificationIcon.setImageUrl
                        ((String) 
                                profileImageUrl
                                        + profileImage, EventEdgeApplication.mImageLoader);
            }
            holder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
            holder.lytConnect.setVisibility(View.VISIBLE);
        } else if (notificationType == 2) {
            holder.swipeLayout.setTag(position);
            holder.swipeLayout.setSwipeEnabled(false);
            holder.imgNotificationType.setVisibility(View.VISIBLE);
            holder.imgNotificationType.setImageDrawable(chatDrawable);
            String profileImage = cursor.getString(COLUMN_INDEX_ICON);
            holder.ivNotificationIcon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(profileImage)) {
                holder.ivNotificationIcon.setImageUrl
                        ((String) 
                                profileImageUrl + profileImage,
                                EventEdgeApplication.mImageLoader);

            }
            cursor_msgCount = cursor.getInt(COLUMN_MSG_COUNT);
            // With unread messages, both the name and the event name are shown fully bold. With
            // none, the raw column text is shown without styling.
            if (cursor_msgCount > 0) {
                String friendName = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
                String eventName = cursor.getString(COLUMN_INDEX_EXTRA_1);

                if (TextUtils.isEmpty(friendName)) {
                    friendName = "";
                }

                SpannableString ss = new SpannableString(friendName);

                ss.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        friendName.length(), 0);
                holder.txtTitle.setText(ss);

                if (TextUtils.isEmpty(eventName)) {
                    eventName = "";
                }

                SpannableString ss2 = new SpannableString(eventName);
                ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, eventName.length(),
                        0);
                holder.subTitle.setText(ss2);
            } else {
                holder.txtTitle.setText(cursor.getString(COLUMN_INDEX_MAIN_TITLE));
                holder.subTitle.setText(cursor.getString(COLUMN_INDEX_EXTRA_1));
            }
            // The chat row hides lytConnect, while types 1 and 3 show it.
            holder.lytConnect.setVisibility(View.GONE);
        } else {
            // Any other type clears the swipe tag and hides both icons, leaving only text.
            holder.swipeLayout.setTag(null);
            holder.imgNotificationType.setVisibility(View.GONE);
            holder.txtTitle.setText(cursor.getString(COLUMN_INDEX_MAIN_TITLE));
            holder.ivNotificationIcon.setVisibility(View.GONE);
            holder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
            holder.lytConnect.setVisibility(View.GONE);
        }
        ((ViewGroup) holder.imgCancel.getParent()).setTag(R.id.key_tag_position, position);
        ((ViewGroup) holder.imgCancel.getParent()).setTag(R.id.key_tag_id, id);
        ((ViewGroup) holder.imgCancel.getParent()).setTag(R.id.key_tag_actionId,
                cursor.getString(COLUMN_INDEX_ACTION_ID));

        ((ViewGroup) holder.txtConfirmRight.getParent().getParent()).setTag(R.id.key_tag_position, position);
        ((ViewGroup) holder.txtConfirmRight.getParent().getParent()).setTag(R.id.key_tag_id, id);
        ((ViewGroup) holder.txtConfirmRight.getParent().getParent()).setTag(R.id.key_tag_actionId,
                cursor.getString(COLUMN_INDEX_ACTION_ID));

        // The button texts are set on every bind because holders are recycled between types. Their
        // visibility is decided separately below.
        holder.txtDeclineLeft.setText(decline);
        holder.txtDeclineRight.setText(decline);

        // The confirm and decline texts on both sides show only for the request types 1 and 3.
        if (notificationType == 1 || notificationType == 3) {
            holder.txtConfirmLeft.setVisibility(View.VISIBLE);
            holder.txtDeclineLeft.setVisibility(View.VISIBLE);
            holder.txtConfirmRight.setVisibility(View.VISIBLE);
            holder.txtDeclineRight.setVisibility(View.VISIBLE);
        } else {
            holder.txtConfirmLeft.setVisibility(View.GONE);
            holder.txtDeclineLeft.setVisibility(View.GONE);
            holder.txtConfirmRight.setVisibility(View.GONE);
            holder.txtDeclineRight.setVisibility(View.GONE);
        }

        // cursor_msgCount stays 0 for all types except 2. A positive count shows the badge
        // container and switches the subtitle to dark gray, and otherwise the preview color is
        // used.
        if (cursor_msgCount > 0) {
            ((View) holder.msgCount.getParent()).setVisibility(View.VISIBLE);
            holder.msgCount.setText(String.valueOf(cursor_msgCount));

            holder.subTitle.setTextColor(Color.DKGRAY);
        } else {
            ((View) holder.msgCount.getParent()).setVisibility(View.GONE);
            holder.subTitle.setTextColor(previewMsgColor);
        }

        // A subtitle column that is null or empty leaves no text, so the view is hidden to free
        // its space.
        if (holder.subTitle.getText().length() == 0) {
            holder.subTitle.setVisibility(View.GONE);
        } else {
            holder.subTitle.setVisibility(View.VISIBLE);
        }

        // The same listener instances are shared by all rows. They find the row from view tags,
        // not from captured variables.
        holder.txtConfirmLeft.setOnClickListener(confirmOnClickListener);
        holder.txtDeclineLeft.setOnClickListener(cancelOnClickListener);
        holder.txtConfirmRight.setOnClickListener(confirmOnClickListener);
        holder.txtDeclineRight.setOnClickListener(cancelOnClickListener);

        holder.swipeLayout.setOnClickListener(onItemClick);
        holder.swipeLayout.setOnSwipeListener(swipeListener);
        holder.imgCancel.setOnClickListener(cancelOnClickListener);
        holder.imgConnect.setOnClickListener(confirmOnClickListener);
        holder.txtConfirmLeft.setText(confirm);
        holder.txtConfirmRight.setText(confirm);
    }

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list.
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * The cursor is replaced without being closed, and the caller keeps ownership of the old one.
     */
    void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            // Each index is looked up by column name. getColumnIndex returns -1 for a missing
            // column, and reading -1 later would throw when binding.
            COLUMN_INDEX_MAIN_TITLE = cursor.getColumnIndex("main_title");
            COLUMN_INDEX_SUB_TITLE = cursor.getColumnIndex("sub_title");

            COLUMN_INDEX_ACTION_ID = cursor.getColumnIndex("action_id");

            COLUMN_INDEX_TYPE = cursor.getColumnIndex("type");

            COLUMN_INDEX_ICON = cursor.getColumnIndex("icon");

            // The "title" column feeds the event name used in types 2 and 3.
            COLUMN_INDEX_EXTRA_1 = cursor.getColumnIndex("title");
            COLUMN_INDEX_EXTRA_2 = cursor.getColumnIndex("title2");
            COLUMN_MSG_COUNT = cursor.getColumnIndex("msg_count");
        }

        // This redraws every row, because the index changes can affect all bound items.
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the item id, so an id changes when rows shift.
        return i;
    }

}
