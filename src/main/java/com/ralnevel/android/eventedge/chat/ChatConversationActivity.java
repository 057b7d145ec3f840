/*
 * Shows one chat conversation with another attendee, reading rows from the local
 * chat_conversations table through a cursor loader and drawing them in a RecyclerView as left or
 * right bubbles. Sending first writes a row with status P locally. SendChatTask then pushes
 * pending rows to the server, lowest l_ts first, and updates or deletes each one by that l_ts
 * value. A Timer repeats that push every 30 seconds and enqueues SyncChatService work. The
 * SYNC_CHAT local broadcast, registered only between onResume and onPause, makes the loader
 * reload. The action-bar popup toggles blocking of this attendee through SetPermission or offers
 * to copy the profile into the device contacts.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.PermissionDAO;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Serves as the callbacks for the single loader LOADER_ID, so onCreateLoader, onLoadFinished and
 * onLoaderReset below drive all list updates.
 */
public class ChatConversationActivity extends BaseActivity implements RemoteBitmapCallback, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Extra flag: when true in the launching intent, the result is set to RESULT_OK as soon as the
     * extras are read, before any message is loaded or sent.
     */
    public static final String ARG_RESULT_OK_ON_LOAD = "arg_result_ok_on_load";
    /**
     * The only loader id used here; load, sendChatsync and the broadcast receiver all look the
     * loader up by it.
     */
    private static final int LOADER_ID = 0x01;

    private LinearLayout errorView;
    private String attendeeID;
    private String title;
    private ProfileVO profileVO;
    private PopupWindow popupWindow;
    private ImageView btnGo;
    private RecyclerView listView;
    private CustomEditText addChatText;
    private MyChatAdapter myChatAdapter;
    private View view;
    /**
     * Non-null only while a send task runs; the task clears it in its finally block so the next
     * push starts a fresh task.
     */
    private SendChatTask sendChatTask;
    private ProgressDialog progress;
    /**
     * Background timer created by scheduleSync; onDestroy cancels it so it stops firing after the
     * screen closes.
     */
    private Timer timer;
    /**
     * Set true when a send task starts, and false after a failed row is deleted or the task
     * finishes; passed to the adapter so a reload with an unchanged row count can refresh only the
     * last row.
     */
    private boolean onArrivalOfNewChat;
    /**
     * Whether this attendee is blocked from chat. It disables the send button and switches the
     * label of the first popup entry, and it changes only after SetPermission gets code 200.
     */
    private boolean attendeesBlock = false;

    /**
     * 30 * 1000 = 30000 ms, used as both the first delay and the period, so the first sync fires
     * 30 seconds after onCreate and then every 30 seconds.
     */
    private static final long DELAY = 30 * 1000;

    /**
     * Column names of the conversation cursor; onLoadFinished looks up their positions once for
     * each loaded cursor.
     */
    private static final String ID = "_id";
    private static final String MSG = "msg";
    private static final String SENT_AT = "modified";
    private static final String IMAGE = "picture";
    private static final String PROFILR_ID = "profile_id";
    private static final String READ = "read";

    /**
     * Column positions shared by MyChatAdapter and CommentViewBinder. They are static, are
     * refreshed on every non-empty load, and keep their previous values when a load returns no
     * rows.
     */
    private static int INDEX_MSG;
    private static int INDEX_SENT_AT;
    private static int INDEX_IAMGE;
    private static int INDEX_PROFILR_ID;
    private int INDEX_STATUS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeButton();
        setBackButton();
        // The extras come first because findAllviews needs attendeeID for the profile lookup, the
        // permission check and the loader. findAllviews must in turn run before setListeners,
        // which reads btnGo and attendeesBlock.
        handledIntentExtras();
        init();
        findAllviews();
        setListeners();

        // Periodic syncing starts only after the views and the loader exist, since a timer tick
        // can reach sendChatToServerIfAny.
        scheduleSync();
    }

    /**
     * Cancels any earlier timer before creating a new one, so only the newest timer keeps pushing
     * and syncing.
     */
    private void scheduleSync() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // scheduleAtFixedRate runs the task on the timer's own thread, not the UI thread. Each
        // tick first tries to push pending local rows and then enqueues SyncChatService work.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendChatToServerIfAny();

                final Intent intent = new Intent(ChatConversationActivity.this, SyncChatService.class);
                SyncChatService.enqueueWork(ChatConversationActivity.this, intent);
            }
        }, DELAY, DELAY);
    }

    private void init() {
        // Inflates the chat layout into the base activity's middle content area; findAllviews uses
        // view as the root for every lookup.
        view = inflater.inflate(R.layout.chat_list, getMiddleContent());
        errorView = view.findViewById(R.id.chatErrorView);
        initEmptyView();
    }

    private void handledIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras, attendeeID stays null and no notification is cancelled.
        if (bundle != null) {
            attendeeID = bundle.getString("attendeeId");
            // Shows the overflow action button whose click opens the block/contact popup.
            setRightActionBtn1Resource(R.attr.ic_action_more, false, true);

            if (bundle.getBoolean(ARG_RESULT_OK_ON_LOAD, false)) {
                setResult(Activity.RESULT_OK);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification for this conversation is keyed by the attendee id as an int, so
            // opening the chat clears it. The id must be numeric, or parseInt throws here.
            notificationManager.cancel(Integer.parseInt(attendeeID));
        }
    }

    /**
     * Fills in the empty-state view that onLoadFinished shows when the cursor has no rows.
     */
    private void initEmptyView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_chat_indicator);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(
                CommonsDAO.getModuleEmptyText(28, AppStringsDAO.getAppString(this, 1022))
        );
    }

    private void findAllviews() {
        btnGo = view.findViewById(R.id.btnGo);
        // Wraps the send icon so it shows a gray tint while pressed.
        btnGo.setImageDrawable(new PressedEffectStateListDrawable(ContextCompat.getDrawable(this, R.drawable.send_icon), Color.GRAY));
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        addChatText = view.findViewById(R.id.editComment);
        addChatText.setHint(AppStringsDAO.getAppString(ChatConversationActivity.this, 1184));
        // Per-attendee block flag read from local permissions; setListeners uses it next to enable
        // or disable sending.
        attendeesBlock = PermissionDAO.isChatBlockForAttendee(attendeeID);
        // A global block_chat preference closes the screen with a toast. finish() does not return
        // early, so the rest of this method still runs before the activity goes away.
        if (SharedPreferenceUtil.getBoolean("block_chat", false)) {
            Toast.makeText(this, AppStringsDAO.getAppString(this, 1180), Toast.LENGTH_SHORT).show();
            finish();
        }
        title = AppStringsDAO.getAppString(ChatConversationActivity.this, 1101);
        String connectionStatus = ProfileListsDAO.getConnectionStatus(attendeeID);
        // A connection status of exactly C selects the profile lookup with true as its second
        // argument; an empty or any other status uses false.
        if (!TextUtils.isEmpty(connectionStatus) && connectionStatus.equals("C")) {
            profileVO = ProfileDAO.getProfile(attendeeID, true);
        } else {
            profileVO = ProfileDAO.getProfile(attendeeID, false);
        }
        // The title is the trimmed full name when either part is non-empty, e.g. first "Sam" with
        // an empty last name gives "Sam " trimmed to "Sam". With no profile, or with both parts
        // empty, the module's own name is used.
        if (profileVO != null && (!TextUtils.isEmpty(profileVO.getFirstName()) || !TextUtils.isEmpty(profileVO.getLastName()))) {
            setModuleName((profileVO.getFirstName() + " " + profileVO.getLastName()).trim());
        } else {
            setModuleNameByFeature(28);
        }
        // Starts the loader now that attendeeID is known, because onCreateLoader reads it.
        load();
    }

    /**
     * Queues a message locally and then triggers delivery. When offline it only shows a warning
     * and still inserts the row, which stays pending until a later push sends it.
     */
    public void sendChatsync(final String message) {
        AnalyticsUtil.logEvent("ChatMsgNum");
        FlurryAgent.logEvent("ChatMsgNum");
        if (!NetworkUtil.isOnline(this)) {
            showMessage(ChatConversationActivity.this, AppStringsDAO.getAppString(ChatConversationActivity.this, 1021));
        }
        addChatText.setText("");
        // Casts to SQLiteCursorLoader so the insert goes through the loader; this relies on load()
        // having already created loader LOADER_ID.
        final SQLiteCursorLoader loader = (SQLiteCursorLoader) getSupportLoaderManager().<Cursor>getLoader(LOADER_ID);

        ContentValues contentValues = new ContentValues();
        // pk_chat_id 0 and status P mark the row as not yet confirmed by the server, and
        // SendChatTask selects rows by status P.
        contentValues.put("pk_chat_id", "0");
        contentValues.put("from_profile_id", EventEdgeApplication.PROFILE_ID);
        contentValues.put("to_profile_id", attendeeID);
        contentValues.put("fk_event_id", EventEdgeApplication.EVENT_ID);
        contentValues.put("msg", message);
        contentValues.put("status", "P");
        contentValues.put("modified", ScheduleDAO.getServerCurrentTime());
        // l_ts holds the local send time in milliseconds as a string. SendChatTask uses it to
        // order pending rows and to update or delete this exact row.
        contentValues.put("l_ts", "" + System.currentTimeMillis());

        loader.insert("chat_conversations", null, contentValues);

        // Scrolls toward the end of the list so the newest message comes into view.
        listView.smoothScrollToPosition(myChatAdapter.getItemCount());

        sendChatToServerIfAny();
    }

    /**
     * Keeps a single send task draining the queue. If none runs, one is started for this attendee;
     * if one runs, its done flag is cleared so its loop queries at least once more and picks up
     * the new row.
     */
    private void sendChatToServerIfAny() {
        if (sendChatTask == null) {
            sendChatTask = new SendChatTask();
            sendChatTask.execute(attendeeID);
        } else {
            sendChatTask.setDone(false);
        }
    }

    private void setListeners() {
        // Sending is enabled only while the attendee is not blocked; SetPermission's onPostExecute
        // sets the button again after a toggle.
        if (attendeesBlock) {
            btnGo.setEnabled(false);
        } else {
            btnGo.setEnabled(true);
        }
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty: it shows an inline error and keeps focus
                // instead of sending.
                if (TextUtils.isEmpty(addChatText.getText().toString().trim())) {
                    addChatText.setError(AppStringsDAO.getAppString(ChatConversationActivity.this, 1185));
                    addChatText.requestFocus();
                } else {
                    // Clears any earlier empty-text error before sending the trimmed text.
                    if (addChatText.getError() != null) {
                        addChatText.setError(null);
                    }
                    sendChatsync(addChatText.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Jumps to the last row without animation; with no adapter or zero rows there is nothing to
     * scroll to.
     */
    private void goToLast() {
        if (myChatAdapter != null) {
            if (myChatAdapter != null && myChatAdapter.getItemCount() > 0) {
                listView.scrollToPosition(myChatAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Receives the SYNC_CHAT local broadcast, including the one each send task sends when it
     * finishes. It marks the loader content as changed, which reloads the cursor, and sets
     * RESULT_OK so the caller learns the conversation changed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // getLoader returns null if no loader with this id exists, and the catch keeps
                // such a case from ending the receiver with an exception.
                getSupportLoaderManager().getLoader(LOADER_ID).onContentChanged();
                ChatConversationActivity.this.setResult(Activity.RESULT_OK);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onPause() {
        // Marks this conversation read on every pause, hides the keyboard, and stops listening for
        // reloads until onResume registers the receiver again.
        super.onPause();
        ChatDAO.markChatAsRead(attendeeID);
        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addChatText.getWindowToken(), 0);
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(ChatConversationActivity.this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the push below, so the broadcast from the send task's onPostExecute
        // arrives while the receiver is active and reloads the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));

        sendChatToServerIfAny();
    }

    /**
     * Creates the loader on the first call and restarts it on later calls so onCreateLoader builds
     * a fresh query; both paths call forceLoad to start loading at once.
     */
    protected void load() {
        try {
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                loader = getSupportLoaderManager().initLoader(LOADER_ID, null, this);
                loader.forceLoad();
            } else {
                loader = getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
                loader.forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // ChatDAO builds the query for this attendee's conversation, so attendeeID must already be
        // set.
        return ChatDAO.getChatConversationsList(this, attendeeID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Creates the adapter on the first delivery and resolves column positions from a non-empty
        // cursor. It then shows the list or the empty view, hands the cursor to the adapter and
        // scrolls to the last message.
        listView.setVisibility(View.VISIBLE);
        if (myChatAdapter == null) {
            initAdapter();
        }
        if (data != null && data.moveToFirst()) {
            listView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);

            // The binders read INDEX_STATUS to show the user's own pending messages in translucent
            // white.
            INDEX_STATUS = data.getColumnIndex("status");

            // Set index
            int index = data.getColumnIndex(ID);

            index = data.getColumnIndex(MSG);
            INDEX_MSG = index;

            index = data.getColumnIndex(SENT_AT);
            INDEX_SENT_AT = index;

            index = data.getColumnIndex(IMAGE);
            INDEX_IAMGE = index;

            index = data.getColumnIndex(PROFILR_ID);
            INDEX_PROFILR_ID = index;
        } else {
            listView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
        // Also runs for empty cursors, so the adapter count drops to zero; onArrivalOfNewChat
        // chooses between a last-row refresh and a full refresh.
        myChatAdapter.setCursor(data, onArrivalOfNewChat);
        goToLast();
    }

    private void initAdapter() {
        myChatAdapter = new MyChatAdapter(this);
        listView.setAdapter(myChatAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading the old one; the count becomes 0 and a
        // full refresh follows.
        myChatAdapter.setCursor(null, false);
    }

    // Show popupwindow
    @Override
    public void onRightActionButton1Click() {
        // The popup is rebuilt on each click so its first entry matches the current attendeesBlock
        // state, then anchored below the action button.
        initPopUpWindow();
        popupWindow.showAsDropDown(getRightActionBtn1());
    }

    /**
     * Reuses one dialog across calls; only its message and listeners are reset before it is shown.
     */
    private void showProgress(String label) {
        if (progress == null) {
            progress = new ProgressDialog(this);
        }
        progress.setMessage(label);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progress.cancel();
            }
        });
        progress.show();
    }

    private void stopProgress() {
        // Dismisses the dialog if it was ever created; with no dialog it does nothing.
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer ends the periodic push and sync; a send task that is already
        // running is not stopped here.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showContactDialog() {
        // Asks before opening the contacts editor: the negative button only closes the dialog, and
        // the positive one calls addContact.
        new AlertDialog.Builder(ChatConversationActivity.this).setTitle(title)
                .setMessage(AppStringsDAO.getAppString(this, 1101)).setNegativeButton(AppStringsDAO.getAppString(this, 1000),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton(AppStringsDAO.getAppString(this, 1008), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        addContact();
                    }
                }).show();
    }

    public void addContact() {
        // No local profile row for this attendee means there is nothing to put in a contact.
        if (profileVO == null) {
            return;
        }
        // Opens the system insert-or-edit contact screen prefilled with the name and with up to
        // three phones and three emails from the profile's contact list.
        FlurryAgent.logEvent("AttendeeAddedToAddressBookNum");
        AnalyticsUtil.logEvent("AttendeeAddedToAddressBookNum");
        Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        addIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        addIntent.putExtra(ContactsContract.Intents.Insert.NAME, profileVO.getFirstName() + " " + profileVO.getLastName());

        ArrayList<ProfileContactVO> list = profileVO.getContactsList();
        String phoneField[] = {ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
        String phoneType[] = {ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE};
        String emailField[] = {ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
        String emailType[] = {ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE};
        // The two arrays are parallel: the position j at which a contact type matches in
        // value_choice picks the label at the same position among the three app strings. A type
        // with no match adds no label.
        String[] contactTypeStringArray = AppStringsDAO.getAppStrings(this, 1142, 1143, 1144);
        String[] contactTypeArray = getResources().getStringArray(R.array.value_choice);
        int index;
        if (list != null && list.size() > 0) {
            // Rows whose field type id is "3" fill the phone slots in order. The index stops at 2,
            // so with four phones the first two get their own slots and the fourth replaces the
            // third. A row whose type id is null throws inside the try and is skipped.
            index = 0;
            for (int i = 0; i < list.size(); i++) {
                ProfileContactVO profileContactVO = list.get(i);
                try {
                    if (profileContactVO.getFk_field_type_id().equals("3")) {
                        addIntent.putExtra(phoneField[index], profileContactVO.getValue());
                        for (int j = 0; j < contactTypeArray.length; j++) {
                            if (contactTypeArray[j].equalsIgnoreCase(profileContactVO.getContact_type())) {
                                addIntent.putExtra(phoneType[index], contactTypeStringArray[j]);
                                break;
                            }
                        }
                        if (index < phoneField.length - 1) {
                            index++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (list != null && list.size() > 0) {
            // Second pass over the same list with the index reset. It fills the email slots from
            // rows with field type id "2" under the same three-slot rule.
            index = 0;
            for (int i = 0; i < list.size(); i++) {
                ProfileContactVO profileContactVO = list.get(i);
                try {
                    if (profileContactVO.getFk_field_type_id().equals("2")) {
                        addIntent.putExtra(emailField[index], profileContactVO.getValue());
                        for (int j = 0; j < contactTypeArray.length; j++) {
                            if (contactTypeArray[j].equalsIgnoreCase(profileContactVO.getContact_type())) {
                                addIntent.putExtra(emailType[index], contactTypeStringArray[j]);
                                break;
                            }
                        }
                        if (index < emailField.length - 1) {
                            index++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Started even when no phone or email matched, so the name is still prefilled.
        startActivity(addIntent);
    }


    private void initPopUpWindow() {
        // Inflates a fresh two-entry list. Position 0 is the block toggle, labelled by
        // attendeesBlock, and position 1 leads to the add-contact dialog, which is the order
        // popUpItemClickListener expects.
        View layout = inflater.inflate(R.layout.cityguide_category_list_popup, null);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.cg_popup_holo_light));

        ListView categoryList = layout.findViewById(R.id.categoryList);

        String list[] = {AppStringsDAO.getAppString(this, 1141), AppStringsDAO.getAppString(this, 1101)};
        String list1[] = {AppStringsDAO.getAppString(this, 1183), AppStringsDAO.getAppString(this, 1101)};
        ItemAdapter categoryAdapter = new ItemAdapter();
        if (!attendeesBlock) {
            categoryAdapter.setList(list);
        } else {
            categoryAdapter.setList(list1);
        }
        categoryList.setAdapter(categoryAdapter);
        categoryList.setOnItemClickListener(popUpItemClickListener);
        categoryList.setCacheColorHint(0);
        categoryList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The width is fixed to half the screen width, e.g. 540 px on a screen 1080 px wide; the
        // measure call above does not set it.
        popupWindow.setWidth(DeviceUtil.getScreenWidth(this) / 2);
        popupWindow.setContentView(layout);
    }

    /**
     * Dismisses the popup first. Position 0 then shows a progress dialog and starts SetPermission
     * for this attendee with the value 3, and any other position opens the contact dialog.
     */
    private AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }

            if (position == 0) {
                showProgress(AppStringsDAO.getAppString(ChatConversationActivity.this, 1084));
                new SetPermission().execute(attendeeID, String.valueOf(3));
            } else {
                showContactDialog();
            }
        }
    };

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * Plain string list for the popup. setList must be called before the adapter is attached,
     * because getCount reads the array.
     */
    private class ItemAdapter extends BaseAdapter {
        String list[];

        @Override
        public int getCount() {
            return list.length;
        }

        public void setList(String list[]) {
            this.list = list;
        }

        @Override
        public String getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses rows through a ViewHolder stored as the view tag, so the text view lookup
            // runs only when a row is first inflated.
            String item = getItem(position);
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cityguide_category_list_popup_item, null);
                viewHolder.txtCategoryName = convertView.findViewById(R.id.txtCategoryName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txtCategoryName.setText(item);
            return convertView;
        }

        private class ViewHolder {
            ImageView ivCategoryIcon;
            TextView txtCategoryName;
        }
    }

    /**
     * Drains every pending row in chat_conversations one per loop round, whatever its recipient.
     * Only results for the attendee shown on this screen reach the UI.
     */
    private class SendChatTask extends AsyncTask<String, Integer, Void> {

        private JSONObject response;
        private String currentAttendee;
        /**
         * Loop exit flag. It is set when a query finds no pending row and cleared by
         * sendChatToServerIfAny, so a running loop queries once more.
         */
        private boolean done = false;

        void setDone(boolean done) {
            this.done = done;
        }

        @Override
        protected Void doInBackground(String... params) {
            Cursor cursor = null;
            try {
                // Marks a send as in progress for the adapter refresh on the next reload.
                onArrivalOfNewChat = true;
                currentAttendee = params[0];

                SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

                do {
                    // Picks the pending row with the lowest l_ts, so messages go out in the order
                    // they were written, one per round.
                    cursor = database.rawQuery("SELECT * FROM chat_conversations WHERE status ='P' ORDER BY  l_ts LIMIT 1", null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String fromId = cursor.getString(cursor.getColumnIndex("from_profile_id"));
                        String toId = cursor.getString(cursor.getColumnIndex("to_profile_id"));
                        String msg = cursor.getString(cursor.getColumnIndex("msg"));
                        String l_ts = cursor.getString(cursor.getColumnIndex("l_ts"));
                        // The network call runs here, on the task's background thread.
                        JSONObject jsonObject = AccountsAPI.sendChat(fromId, toId, msg);
                        int code = jsonObject.optInt("code");
                        // Codes 200, 406 and 2031 are all treated as delivered: the local row is
                        // updated from the response by its l_ts, and a progress tick is published
                        // only when the row belongs to this conversation.
                        if (code == 200 || code == 406 || code == 2031) {
                            // update the sent message locally
                            ChatDAO.updateConversations(jsonObject, l_ts);

                            if (currentAttendee.equals(toId)) {
                                publishProgress(1);
                            }
                        } else if (code == -1) {
                            break;
                        } else {
                            if (currentAttendee.equals(toId)) {
                                response = jsonObject;
                                publishProgress(-1);
                            }
                            try {
                                database.delete("chat_conversations", "l_ts=?",
                                        new String[]{l_ts});
                                // A deletion lowers the row count, so the flag is cleared to get a
                                // full refresh instead of a last-row one.
                                onArrivalOfNewChat = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        done = true;
                    }
                    // Each round closes its cursor before the next query; the finally block closes
                    // the last one again if an exception skipped this line.
                    DatabaseUtil.closeResource(null, cursor);
                } while (!done);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing the field lets the next sendChatToServerIfAny start a new task. It runs
                // on the background thread and also runs when an exception ends the loop.
                sendChatTask = null;
                DatabaseUtil.closeResource(null, cursor);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Tells the receiver to reload the conversation once sending is finished, so the sent
            // and deleted rows show up; that and later reloads refresh the whole list.
            onArrivalOfNewChat = false;
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.ralnevel.android.eventedge.SYNC_CHAT"));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the -1 tick with a stored response shows anything; the 1 ticks for delivered
            // rows change nothing here.
            if (values != null && values.length > 0 && values[0] == -1 && response != null) {
                ErrorsDAO.showSnackbarError(ChatConversationActivity.this, listView, response);
            }
        }
    }

    /**
     * Holds both avatar views, the bubble and the two texts; onBindViewHolder decides which avatar
     * is visible.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView profileIconLeft;
        private RoundedImageView profileIconRight;
        private LinearLayout layoutCommentText;
        private CustomTextView txtDescription;
        private CustomTextView txtTime;

        public MyViewHolder(View itemView) {
            super(itemView);
            profileIconLeft = itemView.findViewById(R.id.commentProfileIconLeft);
            profileIconRight = itemView.findViewById(R.id.commentProfileIconRight);
            layoutCommentText = itemView.findViewById(R.id.layoutCommentText);
            txtDescription = itemView.findViewById(R.id.txtDescription);
            txtTime = itemView.findViewById(R.id.txtTime);

        }
    }

    private class MyChatAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private Cursor cursor;
        private LayoutInflater inflater;
        /**
         * Stays -1 if PROFILE_ID does not parse as a long; rows are then compared with -1 to
         * decide which messages are the user's own.
         */
        private long currentUserId = -1;
        private String imageUrl;
        private int offWhite;
        private final SimpleDateFormat dateFormatter;
        private final SimpleDateFormat displayDateFormat;

        public MyChatAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Each avatar URL is this base followed by the row's picture column value.
            imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
            try {
                currentUserId = Long.parseLong(EventEdgeApplication.PROFILE_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // #66FFFFFF is white with alpha 0x66, about 40% opaque, used for the user's own
            // messages that are still pending.
            offWhite = GraphicsUtil.parseColor("#66FFFFFF");
            dateFormatter = DateUtil2.getDbDateParserForServerTime();
            displayDateFormat = DateUtil2.getChatDisplayFormat(context);
        }

        /**
         * isNewComment refreshes only the last position while the row count stays the same. Any
         * other change, such as a row added or deleted, needs a full notifyDataSetChanged, or rows
         * go stale.
         */
        public void setCursor(Cursor cursor, boolean isNewComment) {
            int oldCount = getItemCount();
            this.cursor = cursor;
            // E.g. with 5 rows before and 5 after while a send is in progress, only position 4 is
            // refreshed; with 6 after, the whole list is refreshed.
            if (isNewComment && getItemCount() == oldCount) {
                notifyItemChanged(getItemCount() - 1);
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.chat_box_list_item, null);
            MyViewHolder viewHolder = new MyViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Positions the shared cursor for this row; every read below uses the static column
            // indexes from the last non-empty load.
            cursor.moveToPosition(position);


            try {
                holder.txtDescription.setText(cursor.getString(INDEX_MSG));

                // The sent time is parsed in the server's database format and shown in the chat
                // display format. A missing or unparsable value blanks only the time, because the
                // message text was set before the parse.
                Date date = dateFormatter.parse(cursor.getString(INDEX_SENT_AT));
                holder.txtTime.setText(displayDateFormat.format(date));
            } catch (Exception e) {
                holder.txtTime.setText("");
            }

            // Own messages are white, or translucent white while their status is P; other people's
            // messages are black.
            boolean isMyMsg = (cursor.getLong(INDEX_PROFILR_ID) == currentUserId);
            if (isMyMsg) {
                if ("P".equals(cursor.getString(INDEX_STATUS))) {
                    holder.txtDescription.setTextColor(offWhite);
                    holder.txtTime.setTextColor(offWhite);
                } else {
                    holder.txtDescription.setTextColor(Color.WHITE);
                    holder.txtTime.setTextColor(Color.WHITE);
                }
            } else {
                holder.txtDescription.setTextColor(Color.BLACK);
                holder.txtTime.setTextColor(Color.BLACK);
            }

            // The left avatar shows for other people's messages and the right one for the user's
            // own. An empty picture value passes null instead of a URL, after the default image
            // has been set.
            holder.profileIconLeft.setDefaultImageResId(R.drawable.default_people);
            if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
                String imgaeUrl = cursor.getString(INDEX_IAMGE);
                if (!TextUtils.isEmpty(imgaeUrl)) {
                    holder.profileIconLeft.setImageUrl(this.imageUrl + imgaeUrl, EventEdgeApplication.mImageLoader);
                } else {
                    holder.profileIconLeft.setImageUrl(null, EventEdgeApplication.mImageLoader);
                }
                holder.profileIconLeft.setVisibility(View.VISIBLE);
            } else {
                holder.profileIconLeft.setVisibility(View.GONE);
            }

            holder.profileIconRight.setDefaultImageResId(R.drawable.default_people);
            if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
                String imgaeUrl = cursor.getString(INDEX_IAMGE);
                if (!TextUtils.isEmpty(imgaeUrl)) {
                    holder.profileIconRight.setImageUrl(this.imageUrl + imgaeUrl, EventEdgeApplication.mImageLoader);
                } else {
                    holder.profileIconRight.setImageUrl(null, EventEdgeApplication.mImageLoader);
                }
                holder.profileIconRight.setVisibility(View.VISIBLE);
            } else {
                holder.profileIconRight.setVisibility(View.GONE);
            }

            // Own messages get a blue bubble pinned right, and others a gray bubble pinned left.
            // Each branch also clears the opposite rule, since a recycled row may carry it; in
            // RelativeLayout -1 means TRUE and 0 removes the rule.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.layoutCommentText.getLayoutParams();
            if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {

                holder.layoutCommentText.setBackgroundResource(R.drawable.chat_bubble_blue);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                holder.layoutCommentText.setLayoutParams(lp);
            } else {
                holder.layoutCommentText.setBackgroundResource(R.drawable.chat_bubble_gray);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                holder.layoutCommentText.setLayoutParams(lp);
            }
        }

        @Override
        public int getItemCount() {
            // With no cursor the list is empty.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * Applies the same per-row rules as MyChatAdapter.onBindViewHolder, but view by view in the
     * SimpleCursorAdapter style. Each recognised view id is bound here and returns true; any other
     * id returns false so the adapter binds it itself.
     */
    private class CommentViewBinder implements SimpleCursorAdapter.ViewBinder {
        private final SimpleDateFormat dateFormatter;
        private final SimpleDateFormat displayDateFormat;
        private long currentUserId = -1;
        private String imageUrl;
        private int offWhite;

        CommentViewBinder(Context context) {
            imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
            try {
                currentUserId = Long.parseLong(EventEdgeApplication.PROFILE_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            offWhite = GraphicsUtil.parseColor("#66FFFFFF");
            dateFormatter = DateUtil2.getDbDateParserForServerTime();
            displayDateFormat = DateUtil2.getChatDisplayFormat(context);
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.txtDescription) {
                String c = cursor.getString(INDEX_MSG);
                ((TextView) view).setText(c);
                boolean isMyMsg = (cursor.getLong(INDEX_PROFILR_ID) == currentUserId);
                if (isMyMsg) {
                    if ("P".equals(cursor.getString(INDEX_STATUS))) {
                        ((TextView) view).setTextColor(offWhite);
                    } else {
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                } else {
                    ((TextView) view).setTextColor(Color.BLACK);
                }
                return true;
            } else if (view.getId() == R.id.txtTime) {
                // The time view is made visible before parsing. On a parse failure its text is
                // blanked and its color is left as it was.
                view.setVisibility(View.VISIBLE);
                try {
                    Date date = dateFormatter.parse(cursor.getString(INDEX_SENT_AT));
                    ((TextView) view).setText(displayDateFormat.format(date));

                    boolean isMyMsg = (cursor.getLong(INDEX_PROFILR_ID) == currentUserId);
                    if (isMyMsg) {
                        if ("P".equals(cursor.getString(INDEX_STATUS))) {
                            ((TextView) view).setTextColor(offWhite);
                        } else {
                            ((TextView) view).setTextColor(Color.WHITE);
                        }
                    } else {
                        ((TextView) view).setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    ((TextView) view).setText("");
                }
                return true;
            } else if (view.getId() == R.id.commentProfileIconLeft) {
                ((RoundedImageView) view).setDefaultImageResId(R.drawable.default_people);
                if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
                    String imgaeUrl = cursor.getString(INDEX_IAMGE);
                    if (!TextUtils.isEmpty(imgaeUrl)) {
                        ((RoundedImageView) view).setImageUrl(this.imageUrl + imgaeUrl, EventEdgeApplication.mImageLoader);
                    } else {
                        ((RoundedImageView) view).setImageUrl(null, EventEdgeApplication.mImageLoader);
                    }
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            } else if (view.getId() == R.id.commentProfileIconRight) {
                ((RoundedImageView) view).setDefaultImageResId(R.drawable.default_people);
                if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
                    String imgaeUrl = cursor.getString(INDEX_IAMGE);
                    if (!TextUtils.isEmpty(imgaeUrl)) {
                        ((RoundedImageView) view).setImageUrl(this.imageUrl + imgaeUrl, EventEdgeApplication.mImageLoader);
                    } else {
                        ((RoundedImageView) view).setImageUrl(null, EventEdgeApplication.mImageLoader);
                    }
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            } else if (view.getId() == R.id.layoutCommentText) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {

                    view.setBackgroundResource(R.drawable.chat_bubble_blue);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    view.setLayoutParams(lp);
                } else {
                    view.setBackgroundResource(R.drawable.chat_bubble_gray);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    view.setLayoutParams(lp);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Toggles the block state for an attendee: it asks the server for the opposite of
     * attendeesBlock, saves the new permission locally on success, and applies it to the UI in
     * onPostExecute.
     */
    private class SetPermission extends AsyncTask<String, Void, JSONObject> {
        private int block = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... values) {
            // values are the attendee id and the value 3 from the popup listener. The flag sent is
            // !attendeesBlock, the requested new state.
            JSONObject jsonObject = AccountsAPI.setPermission(values[0], values[1], !attendeesBlock);
            // block is 1 when blocking and 0 when unblocking, e.g. attendeesBlock false sends true
            // and sets block to 1.
            block = attendeesBlock ? 0 : 1;
            // The local permission row is written only when the code is 200 and the response
            // carries a permission id. It stores that id with the current user, the attendee, the
            // value 3 and block.
            if (jsonObject.optInt("code") == 200 && jsonObject.has("acnt_profile_permission_id")) {
                ProfileDAO.updateProfilePermision(jsonObject.optString("acnt_profile_permission_id"), EventEdgeApplication.PROFILE_ID, values[0], 3, block);
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // On 200 the local flag follows block; on any other code the error is shown and the
            // flag stays as it was. The send button is set from the flag in both cases.
            int code = jsonObject.optInt("code");
            stopProgress();
            if (code == 200) {
                attendeesBlock = (block == 1);
            } else {
                ErrorsDAO.showSnackbarError(ChatConversationActivity.this, getMiddleContent(), jsonObject);
            }
            btnGo.setEnabled(!attendeesBlock);
        }
    }
}
