/*
 * Shows the user's notifications in a RecyclerView backed by a cursor loader over NotificationDAO,
 * and swaps in an empty-state view when the cursor has no rows. The public callbacks onItemClicked
 * and closeOpenedCell act on a row. Item taps open a profile or a chat depending on the
 * notification type. Accept and decline update a connection or team request, hide the notification
 * and restart the loader. While resumed, a local broadcast receiver marks the loader's content as
 * changed on sync broadcasts, and successful results from launched screens do the same.
 */
package com.ralnevel.android.eventedge.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamAPI;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;

/**
 * Implements the loader callbacks for the notification cursor, and the sync listener so that a
 * finished sync can trigger a reload broadcast.
 */
public class NotificationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SyncUpdates.UpdateListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * decide whether the list must reload.
     */
    public static final int REQ_ATTENDEE_DETAIL = 10;
    public static final int REQ_CHAT_DETAIL = 11;
    protected static final int REQ_TICKET_DETAIL = 12;
    private NotificationAdapter adapter;
    /**
     * The single loader id shared by load, the broadcast receiver and onActivityResult, which all
     * look up the same loader.
     */
    private static final int LOADER_ID = 1;
    private RecyclerView recyclerView;
    private LinearLayout errorView;
    private int screenWidth;

    /**
     * Refreshes the adapter on the looper of the thread that created the fragment; any exception
     * is printed rather than thrown, so a failed refresh doesn't crash the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_notification_list, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are looked up first because setEmptyView and initListView use them. setValues runs
        // last so the adapter exists before the loader can deliver a cursor.
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.recyclerView);
        errorView = getView().findViewById(R.id.listview_empty);
        screenWidth = DeviceUtil.getScreenWidth(getContext());
        setEmptyView();
        initListView();
        setValues();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so sync broadcasts only reach this fragment
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevel.android.eventedge.SYNC_CHAT");
        filter.addAction("com.ralnevel.android.eventedge.SyncUpdates");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);

    }

    /**
     * Fills the empty-state image and its message (app string 1359) once; only visibility changes
     * later.
     */
    private void setEmptyView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.notification_empty);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(AppStringsDAO.getAppString(getActivity(), 1359));
    }

    private void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Sets up a vertical list with dividers; the adapter starts without a cursor and gets its data
     * through swapCursor in onLoadFinished.
     */
    private void initListView() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(getActivity(), null,this);
        recyclerView.setAdapter(adapter);
        // Any scroll, in either direction, asks the adapter to close whichever cell is currently
        // open.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter != null) {
                    adapter.closeOpenedCell();
                }
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Reads the row at the given position from the adapter's cursor; an out-of-range position
     * makes moveToPosition fail, and then nothing happens. Types other than 1, 2 and 3 are
     * ignored.
     */
    public void onItemClicked(int position) {
        Cursor c = adapter.getCursor();
        if (c.moveToPosition(position)) {
            int type = c.getInt(NotificationAdapter.COLUMN_INDEX_TYPE);
            // 1 and 3 open the sender's profile, 2 opens the chat
            if (type == 1 || type == 3) {
                startActivityForResult(ProfileDetailActivity.getIntent(getActivity(), c.getString(adapter.COLUMN_INDEX_ACTION_ID)), REQ_ATTENDEE_DETAIL);
            } else if (type == 2) {
                Intent intent = new Intent(getActivity(), ChatConversationActivity.class);
                intent.putExtra("attendeeId", c.getString(adapter.COLUMN_INDEX_ACTION_ID));
                // Tells the chat screen whether the row has messages, e.g. a count of 3 gives true
                // and 0 gives false.
                intent.putExtra("arg_result_ok_on_load", c.getInt(NotificationAdapter.COLUMN_MSG_COUNT) > 0);
                startActivityForResult(intent, REQ_CHAT_DETAIL);
            }
        }
    }

    private void setValues() {
        load(false);
    }

    /**
     * Returns early when detached. With false, initLoader reuses an existing loader and its
     * callbacks; with true, restartLoader drops it and builds a fresh cursor through
     * onCreateLoader. forceLoad starts the query immediately in both cases.
     */
    public void load(boolean restartLoader) {
        if (getActivity() == null) return;
        if (restartLoader) {
            getLoaderManager().restartLoader(LOADER_ID, null, NotificationFragment.this).forceLoad();
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, NotificationFragment.this).forceLoad();
        }
    }



    /**
     * Looks the notification up by id; if it is gone, the method returns without reloading.
     */
    public void closeOpenedCell(int position, String notificationId, boolean isAccept) {
        NotificationDAO.NotificationVO notificationVO = NotificationDAO.getNotification(notificationId);
        if (notificationVO == null) return;
        FragmentActivity activity = getActivity();
        // For a connection request, the status is sent through AccountsAPI and then mirrored in
        // the local profile data, so the list and the profile agree.
        if (notificationVO.type == 1) {
            // "C" accepts the connection, "N" declines it
            String status = isAccept ? "C" : "N";
            AccountsAPI.updateConnectionStatus(getContext(), notificationVO.actionId, status, true);
            ProfileDAO.updateMyConnections(status, notificationVO.actionId);
            String errorMessage;
            if (isAccept) {
                errorMessage = ErrorsDAO.getErrorMessage(activity, 2049, null);
                // Replaces the ##attendee_name## placeholder with the sender's name; a null or
                // empty message is passed on unchanged.
                errorMessage = !TextUtils.isEmpty(errorMessage) ? errorMessage.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)) : errorMessage;
                CommonUtil.showToast(activity, errorMessage);
                // After an accept, the accepted attendee's profile is opened straight away.
                getActivity().startActivity(ProfileDetailActivity.getIntent(activity, notificationVO.actionId));
            } else {
                errorMessage = ErrorsDAO.getErrorMessage(activity, 2050, null);
                errorMessage = !TextUtils.isEmpty(errorMessage) ? errorMessage.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)) : errorMessage;
                CommonUtil.showToast(activity, errorMessage);
            }
            // Hides the notification so that the reload at the end of the method drops it from the
            // list.
            NotificationDAO.changeNotificationVisibility(notificationId);

        } else if (notificationVO.type == 3) {
            if (isAccept) {
                new TeamRequestReplyTask(getActivity(), notificationVO).execute(notificationVO.extra2, "1");
            } else {
                GamificationTeamAPI.updateRequestStatus(getContext(), notificationVO.extra2, "0");
                String errorMessage = ErrorsDAO.getErrorMessage(activity, 2052, null);
                if (!TextUtils.isEmpty(errorMessage))
                    CommonUtil.showToast(activity, errorMessage.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)));
                NotificationDAO.changeNotificationVisibility(notificationId);
            }
        }
        // Runs for every notification that was found, including a team accept still in flight;
        // that task reloads again once it finishes.
        load(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return NotificationDAO.getNotifications(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // moveToFirst doubles as an emptiness test: it returns false on a cursor with no rows, so
        // an empty result shows the error view the same way a null cursor does.
        adapter.swapCursor(data);
        if (data == null || !data.moveToFirst()) {
            showErrorView();
        } else {
            errorView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader is reset.
        adapter.swapCursor(null);
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onContentChanged makes a started loader query again. If no loader exists yet,
            // getLoader returns null, and the resulting exception is caught and printed.
            try {
                final Loader loader = getLoaderManager().getLoader(LOADER_ID);
                loader.onContentChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful profile or ticket result reloads the list. A successful chat result also
        // reloads it and passes RESULT_OK up to the host activity.
        if (requestCode == REQ_ATTENDEE_DETAIL|| requestCode== REQ_TICKET_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                final Loader loader = getLoaderManager().getLoader(LOADER_ID);
                loader.onContentChanged();
            }
        }else if (requestCode == REQ_CHAT_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                final Loader loader = getLoaderManager().getLoader(LOADER_ID);
                loader.onContentChanged();
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }


    /**
     * Stores false under "notification_guide" and then saves the preferences.
     */
    private void setNotificationGuideShow() {
        SharedPreferenceUtil.putValue("notification_guide", false);
        SharedPreferenceUtil.save();
    }

    @Override
    public void onStateChange(int state) {
        // Sync state 3 sends the SyncUpdates broadcast, which this fragment's own receiver hears
        // while resumed and turns into a loader refresh. The context check skips sending once the
        // fragment is detached.
        if (state == 3 && getContext() != null) {

            Intent intent = new Intent("com.ralnevel.android.eventedge.SyncUpdates");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStateChange(int state, String errorMessage) {

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * onPreExecute shows a progress dialog tagged "tag_progress", doInBackground makes the
     * request-status call off the main thread, and onPostExecute dismisses that dialog by tag
     * before handling the reply.
     */
    private class TeamRequestReplyTask extends AsyncTask<String, Void, JSONObject> {
        private Context context;
        private NotificationDAO.NotificationVO notificationVO;
        TeamRequestReplyTask(Context context, NotificationDAO.NotificationVO notificationVO){
            this.context = context;
            this.notificationVO = notificationVO;
        }
        @Override
        protected JSONObject doInBackground(String... params) {
            // params[0] is the request id taken from extra2 and params[1] is the status, "1" for
            // accept.
            return GamificationTeamAPI.updateRequestStatus(getContext(), params[0], params[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Stops here if the fragment detached while the request was running, since the steps
            // below need its activity and fragment manager.
            if(getActivity() == null) return;
            ProgressDialogFragment previous = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_progress");
            if (previous != null) {
                previous.dismiss();
            }
            // optInt yields 0 when the field is missing. Code -1 only shows a generic dialog and
            // leaves the notification visible. Code 2051 shows a snackbar with the sender's name,
            // hides the notification and reloads.
            int code = result.optInt("code");
            if (code == -1) {
                SimpleDialogFragment.createBuilder(context, getFragmentManager()).setTitle(AppStringsDAO.getAppString(context, 1260)).setMessage(AppStringsDAO.getAppString(context, 1021)).setPositiveButtonText(AppStringsDAO.getAppString(context, 1001)).show();
            } else if (code == 2051) {
                String errorMessage = ErrorsDAO.getErrorMessage(getActivity(), String.valueOf(2051), null);
                errorMessage = !TextUtils.isEmpty(errorMessage)? errorMessage.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)):errorMessage;
                CommonUtil.showSnackbarDismiss(getActivity(), recyclerView, errorMessage);
                NotificationDAO.changeNotificationVisibility(notificationVO.id);
                load(true);
            } else {
                ErrorsDAO.showResponseError(getContext(), result, AppStringsDAO.getAppString(getActivity(), 1260));
                GamificationTeamAPI.updateRequestStatus(getContext(), notificationVO.extra2, "0");
                NotificationDAO.changeNotificationVisibility(notificationVO.id);
                load(true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable, so the user can dismiss it; onPostExecute still looks for the tag and
            // handles it being missing.
            ProgressDialogFragment.createBuilder(context, getFragmentManager()).setMessage(AppStringsDAO.getAppString(context, 1084)).setCancelable(true).setTag("tag_progress").setTitle(R.string.application_name).show();
        }
    }


}
