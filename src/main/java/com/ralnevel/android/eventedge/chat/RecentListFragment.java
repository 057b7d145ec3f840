/*
 * Lists recent chat conversations from a cursor loader and keeps the list current. onCreateView
 * finds the views; onActivityCreated configures the list, starts the loader through load(null) and
 * runs one ChatSyncTask. While the fragment is resumed, a Timer enqueues SyncChatService every 15
 * seconds, and a local "SYNC_CHAT" broadcast marks the loader's content as changed so it reloads.
 * Rows with is_admin_msg equal to 1 stand for the message board: they use adminMsgCount instead of
 * their own "cnt", show the event logo and open MsgBoardListActivity. RESULT_OK from either detail
 * screen is forwarded to the host activity and triggers a refresh.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RecentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static String TAG = RecentListFragment.class.getSimpleName();
    private static final int LOADER_ID = 1500;
    private SimpleCursorAdapter adapter;
    /**
     * Filled in onLoadFinished from the first cursor that has rows; the view binder reads every
     * column through these. Until such a cursor arrives they stay 0.
     */
    private int INDEX_MSG, INDEX_NAME, INDEX_IAMGE, INDEX_SENT_AT, INDEX_MSG_COUNT, INDEX_IS_ADMIN;
    public static final String KEY_SEARCH = "key_search";
    public static final int REQUST_DETAIL = 300;
    private SwipeRefreshLayout refreshLayout;
    private ErrorView errorView;
    private ProgressBar progressBar;
    private ListView listView;
    private SimpleDateFormat displayDateFormat;
    private SimpleDateFormat dateFormatter;
    private String imageUrl;
    private Drawable defaultChatDrawable;
    private Timer timer;
    /**
     * 15000 ms, used both as the first delay and as the repeat period of the sync timer.
     */
    private static final long DELAY = 15 * 1000L;
    private static final String SENT_AT = "modified";

    private static final String MSG = "msg";
    private static final String IMAGE = "picture";
    private static final String TITLE = "title";
    private String eventLogo;
    /**
     * Unread message board count, fetched on every load finish. It is zeroed after the board is
     * opened so its badge and bold text clear on the next rebind.
     */
    private int adminMsgCount;
    private static String IS_ADMIN_MSG = "is_admin_msg";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root has no layout params; they are set to
        // match_parent on the next lines.
        View view = inflater.inflate(R.layout.layout_common_swipe_list, null);
        RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.root);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        errorView = (ErrorView) view.findViewById(R.id.errorView);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // dateFormatter parses the stored "modified" strings, and displayDateFormat turns the
        // result into the text shown in each row.
        dateFormatter = DateUtil2.getDbDateParserForServerTime();
        displayDateFormat = DateUtil2.getChatDisplayFormat(getActivity());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        setListener();
        load(null);
        sync();
    }

    void init() {
        listView.setCacheColorHint(0);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.list_divider_light)));
        listView.setDividerHeight(1);
        defaultChatDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_people);
        eventLogo = EventDAO.getEventIcon(EventEdgeApplication.EVENT_ID);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                sync();
            }
        });

        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        // Base URL for profile pictures; the binder appends each row's "picture" value to it.
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
    }

    public void sync() {
        // Passes the stored modified marker for "chat_conversations" and the refresh layout to the
        // task.
        new ChatSyncTask(getActivity(), true, refreshLayout).execute(CommonsDAO.getModified("chat_conversations"));
    }

    private void scheduleSync() {
        // Cancels any earlier timer so repeated resumes do not stack timers that each enqueue
        // work.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. getActivity() is null once the fragment is detached,
                // and the enqueue is skipped in that case.
                if (getActivity() != null)
                    SyncChatService.enqueueWork(getActivity(),
                            new Intent(getActivity(), SyncChatService.class));
            }
        }, DELAY, DELAY);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: the timer and the receiver only live while the fragment is resumed.
        if (timer != null)
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleSync();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // onContentChanged makes the existing loader reload, which ends in onLoadFinished.
                // Any spinner left over from a swipe refresh is then stopped. If no loader exists
                // yet, the exception is caught and printed.
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    void setListener() {
        setErrorView();
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
                // The clicked position indexes the cursor directly, since the list has no header
                // rows.
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(arg2);
                int isUnreadMsg = cursor.getInt(cursor.getColumnIndex(IS_ADMIN_MSG));
                if (isUnreadMsg == 1) {
                    Intent intent = new Intent(getActivity(), MsgBoardListActivity.class);
                    intent.putExtra("showBack", true);
                    // The board is told to return RESULT_OK on load only when there were unread
                    // board messages. adminMsgCount is reset right after launch.
                    intent.putExtra("arg_result_ok_on_load", adminMsgCount > 0);
                    startActivityForResult(intent, REQUST_DETAIL);
                    adminMsgCount = 0;
                } else {
                    // id is the adapter row id used as the attendee id. Rows reporting -1 open
                    // nothing, and any unread count makes the chat screen return RESULT_OK.
                    int msgCount = cursor.getInt(INDEX_MSG_COUNT);
                    if (id != -1) {
                        startChat(String.valueOf(id), msgCount > 0);
                    }

                }
            }
        };
        listView.setOnItemClickListener(listener);
    }

    public void startChat(String senderId, boolean shouldSendBack) {
        Intent adminIntent = new Intent(getActivity(), ChatConversationActivity.class);
        adminIntent.putExtra("attendeeId", senderId);
        adminIntent.putExtra("arg_result_ok_on_load", shouldSendBack);
        startActivityForResult(adminIntent, REQUST_DETAIL);
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error view unconditionally; onLoadFinished then hides it again when the cursor has
     * rows.
     */
    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView image = (ImageView) errorView.findViewById(R.id.img_blank);
        image.setImageResource(R.drawable.blank_chat_indicator);

        TextView textView = (TextView) errorView.findViewById(R.id.txt_err);

        textView.setText(CommonsDAO.getModuleEmptyText(28,
                AppStringsDAO.getAppString(getActivity(), 1022)));

    }

    /**
     * Reloads the local list on the handler thread right away and also starts a server sync, whose
     * completion can trigger a further reload through the broadcast.
     */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUST_DETAIL results with RESULT_OK count. Passing RESULT_OK up lets the host
        // activity's caller see that something changed.
        if (requestCode == REQUST_DETAIL && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            refresh();
        }
    }

    /**
     * A null bundle becomes empty. The first call creates the loader and later calls restart it
     * with the new arguments; forceLoad starts loading at once. If an exception is thrown, the
     * progress bar stays visible.
     */
    public void load(Bundle bundle) {
        try {
            showProgress();

            if (bundle == null)
                bundle = new Bundle();

            if (getLoaderManager().getLoader(LOADER_ID) == null) {
                getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (args == null)
            args = new Bundle();
        return ChatDAO.getConversationsList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is created lazily on the first result, so the list has no adapter until
        // then.
        if (adapter == null)
            initAdapter();
        if (cursor != null)
            if (cursor.moveToFirst()) {
                INDEX_MSG = cursor.getColumnIndex(MSG);
                INDEX_SENT_AT = cursor.getColumnIndex(SENT_AT);
                INDEX_NAME = cursor.getColumnIndex(TITLE);
                INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
                INDEX_MSG_COUNT = cursor.getColumnIndex("cnt");
                INDEX_IS_ADMIN = cursor.getColumnIndex(IS_ADMIN_MSG);
            }
        // Fetched before changeCursor so the rows bound next use the fresh board count.
        adminMsgCount = MsgBoardDAO.getUnreadCount(EventEdgeApplication.EVENT_ID);
        // changeCursor closes the previous cursor, so any cursor obtained earlier from the adapter
        // must not be used afterwards.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        hideProgress();
        // An empty or null cursor shows the error view with the module's empty text set in
        // setErrorView.
        if (cursor != null && cursor.moveToFirst()) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void initAdapter() {
        // Maps five columns to row views. Every mapped view is handled by chatListViewBinder,
        // which returns true for each of them. Flags 0 turns off automatic requery.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.recent_chat_listitem,
                null, new String[]{MSG, IMAGE, SENT_AT, TITLE, "cnt"}, new int[]{
                R.id.txt_msg, R.id.iv_userPic, R.id.txt_date, R.id.txt_usrname, R.id.txt_msg_count}, 0);
        adapter.setViewBinder(chatListViewBinder);
        hideProgress();
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops and closes the current cursor so the adapter holds no data from a reset loader.
        adapter.changeCursor(null);
    }

    SimpleCursorAdapter.ViewBinder chatListViewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Chooses the unread count: adminMsgCount for the board row, otherwise the row's
            // "cnt". For example, a normal row with cnt 3 gets a bold name, and one with cnt 0
            // gets plain text.
            if (view.getId() == R.id.txt_usrname) {
                int count = 0;
                if (cursor.getInt(INDEX_IS_ADMIN) == 1)
                    count = adminMsgCount;
                else
                    count = cursor.getInt(INDEX_MSG_COUNT);
                if (count > 0) {
                    String name = "";
                    if (cursor.getInt(INDEX_IS_ADMIN) == 1)
                        name = getString(R.string.application_name);
                    else
                        name = cursor.getString(INDEX_NAME);
                    // Guards a null title so SpannableString gets a string and the span length is
                    // 0.
                    if (TextUtils.isEmpty(name))
                        name = "";
                    Spannable nameToSpan = new SpannableString(name);
                    nameToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
                            name.length(), 0);
                    ((CustomTextView) view).setText(nameToSpan);
                } else {
                    if (cursor.getInt(INDEX_IS_ADMIN) == 1)
                        ((CustomTextView) view).setText(getString(R.string.application_name));
                    else
                        ((CustomTextView) view).setText(cursor.getString(INDEX_NAME));
                }
                return true;
            } else if (view.getId() == R.id.txt_date) {
                try {
                    String datetimeStr;
                    // The stored time string is parsed and reformatted. Everything before the
                    // first space is set in bold; any parse or span exception is caught and the
                    // view keeps its previous text.
                    datetimeStr = displayDateFormat.format(dateFormatter.parse(cursor
                            .getString(columnIndex)));
                    Spannable nameToSpan = new SpannableString(datetimeStr);
                    nameToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
                            datetimeStr.indexOf(' '), 0);
                    ((TextView) view).setText(nameToSpan);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (view.getId() == R.id.txt_msg) {
                String txtmsg = cursor.getString(INDEX_MSG);
                TextView textView = ((TextView) view);
                int count = 0;
                if (cursor.getInt(INDEX_IS_ADMIN) == 1)
                    count = adminMsgCount;
                else
                    count = cursor.getInt(INDEX_MSG_COUNT);
                // The message preview is bold under the same unread-count rule as the name.
                if (count > 0) {
                    Spannable nameToSpan = new SpannableString(txtmsg);
                    nameToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
                            txtmsg.length(), 0);
                    textView.setText(nameToSpan);
                } else {
                    textView.setText(txtmsg);
                }
                return true;
            } else if (view.getId() == R.id.iv_userPic) {
                // The board row casts the view to NetworkImageView and loads the event logo, or
                // falls back to the launcher icon when there is no logo. Other rows load the
                // profile picture through the shared image loader with the default drawable; a
                // null URL is passed when the row has no picture.
                if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                    if (!TextUtils.isEmpty(eventLogo))
                        ((NetworkImageView) view).setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_icon_path) + eventLogo, EventEdgeApplication.mImageLoader);
                    else
                        ((ImageView) view).setImageResource(R.drawable.app_launcher_flat);
                } else {
                    if (!TextUtils.isEmpty(cursor.getString(INDEX_IAMGE))) {
                        EventEdgeApplication.mImageLoader.get(imageUrl + cursor.getString(INDEX_IAMGE), ((ImageView) view), defaultChatDrawable);
                    } else {
                        EventEdgeApplication.mImageLoader.get(null, ((ImageView) view), defaultChatDrawable);
                    }
                }
                return true;
            } else if (view.getId() == R.id.txt_msg_count) {
                int count = 0;
                if (cursor.getInt(INDEX_IS_ADMIN) == 1)
                    count = adminMsgCount;
                else
                    count = cursor.getInt(columnIndex);

                // The parent container is shown or hidden, so the whole badge disappears when the
                // count is 0.
                if (count > 0) {
                    ((View)view.getParent()).setVisibility(View.VISIBLE);
                    ((TextView) view).setText(String.valueOf(count));
                } else {
                    ((View)view.getParent()).setVisibility(View.GONE);
                }
                return true;
            } else {
                // Returning false lets SimpleCursorAdapter apply its default binding to any other
                // view.
                return false;
            }

        }
    };

}
