/*
 * Lets the user name a new group or extend an existing one, then saves it through
 * GroupChatAPI.saveUserGroup. Two id lists are kept. addedMembers holds the existing group's
 * members, fetched by GroupMembersTask. selectedMembers holds the ids chosen in
 * MemberListActivity, and for a new group it starts with the current profile.
 * SelectedMemberListFragment is reloaded with both lists on each resume once membersLoaded is
 * true. Saving validates the name, shows a non-cancelable progress dialog and reports RESULT_OK on
 * success.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Creates a user group, or adds members to the group given by GROUPID. The members shown are the
 * group's current ones (added) and the newly chosen ones (selected), picked in MemberListActivity.
 */
public class AddUserGroupActivity extends BaseActivity {
    public static final String SELECTED_MEMBERS = "selected_members";
    public static final String ADDED_MEMBERS = "added_members";
    public static final String GROUPID = "group_id";
    public static final String GROUP_NAME = "group_name";
    public static final String isFromUserGroup = "is_from_user_group";

    private static final int REQ_SELECT_MEMBERS = 1;

    private View view;
    private EditText editGroupName;
    private TextView txtMembers;
    private SelectedMemberListFragment memberListFragment;
    private String groupId;
    /**
     * Ids to send on save; replaced wholesale by the picker's result, so it can become a different
     * list object from the one given to the fragment at creation.
     */
    private ArrayList<Integer> selectedMembers = new ArrayList<>();
    /**
     * Members the group already has; filled only for an existing group and never sent on save.
     */
    private ArrayList<Integer> addedMembers = new ArrayList<>();
    /**
     * Gates loadMembers: true at once for a new group, and only after a successful member fetch
     * for an existing one.
     */
    private boolean membersLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.add_user_group_main, getMiddleContent());
        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setRightActionBtn1Resource(R.attr.save, false, true);

        editGroupName = (EditText) view.findViewById(R.id.editGroupName);
        editGroupName.setHint(AppStringsDAO.getAppString(this, 1257));
        txtMembers = (TextView) view.findViewById(R.id.txtMembers);
        TextView btnAddMembers = (TextView) view.findViewById(R.id.btnAddMembers);
        btnAddMembers.setText(AppStringsDAO.getAppString(this, 1246));
        btnAddMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(MemberListActivity.getIntent(AddUserGroupActivity.this, selectedMembers,
                        addedMembers), REQ_SELECT_MEMBERS);
            }
        });

        groupId = getIntent().getStringExtra(GROUPID);
        if (groupId == null) {
            setModuleNameByFeature(46);
            // PROFILE_ID must be numeric, since Integer.parseInt throws otherwise.
            selectedMembers.add(Integer.parseInt(EventEdgeApplication.PROFILE_ID));
            membersLoaded = true;
        } else {
            String groupName = getIntent().getStringExtra(GROUP_NAME);
            setModuleName(groupName);
            editGroupName.setText(groupName);
            // An existing group's name is shown but cannot be edited, so the unchanged name is
            // what gets sent on save.
            editGroupName.setEnabled(false);
            new GroupMembersTask().execute(groupId);
        }

        // Created with the initial list objects; later selections reach it through the bundle in
        // loadMembers, not through these arguments.
        memberListFragment = SelectedMemberListFragment.newInstance(selectedMembers, addedMembers);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.memberContainer, memberListFragment, SelectedMemberListFragment.TAG).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a selection returned by the picker is already
        // in selectedMembers when this reload happens.
        loadMembers();
    }

    /**
     * Without any member id the attendee query is not filtered, so nothing is loaded until the
     * group's members are known.
     */
    private void loadMembers() {
        if (!membersLoaded) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("sortFlag", MemberListActivity.SORT_MODE);
        bundle.putString("searchtext", "");
        bundle.putIntegerArrayList(SELECTED_MEMBERS, selectedMembers);
        bundle.putIntegerArrayList(ADDED_MEMBERS, addedMembers);
        memberListFragment.load(true, bundle);
    }

    public void setAddedTotalCount(int count) {
        // Shows app string 1246 followed by the count; a count of 3 gives that string plus " (3)".
        txtMembers.setText(AppStringsDAO.getAppString(this, 1246) + " (" + count + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SELECT_MEMBERS && resultCode == RESULT_OK && data != null
                && data.hasExtra(SELECTED_MEMBERS)) {
            selectedMembers = data.getIntegerArrayListExtra(SELECTED_MEMBERS);
        }
    }

    @Override
    public void onRightActionButton1Click() {
        // Trimmed, so a name made only of spaces fails validation.
        String name = editGroupName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            editGroupName.setError(AppStringsDAO.getAppString(this, 1372));
            editGroupName.requestFocus();
            return;
        }
        // Hiding save while the dialog is up blocks a second submit; the button reappears only if
        // saving fails.
        setRightActionBtn1Visible(false);
        ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setMessage(AppStringsDAO.getAppString(this, 1084)).setTitle(getModuleName())
                .setCancelable(false).setTag("tag_progress").show();
        new SaveGroupTask(name).execute();
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    private class GroupMembersTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return GroupChatAPI.getGroupMembers(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Skips all UI work if the activity is already finishing when the reply arrives.
            if (isFinishing()) {
                return;
            }
            if (result.optInt("code") == 200) {
                JSONArray members = result.optJSONArray("members");
                // A missing members array leaves addedMembers empty but still marks members as
                // loaded; optInt turns a non-numeric entry into 0.
                for (int i = 0; members != null && i < members.length(); i++) {
                    addedMembers.add(members.optInt(i));
                }
                membersLoaded = true;
                loadMembers();
            } else {
                ErrorsDAO.showSnackbarError(AddUserGroupActivity.this, view, result);
            }
        }
    }

    private class SaveGroupTask extends AsyncTask<Void, Void, JSONObject> {
        private final String name;

        SaveGroupTask(String name) {
            this.name = name;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // groupId is null for a new group; only selectedMembers are sent, not addedMembers.
            return GroupChatAPI.saveUserGroup(groupId, name, selectedMembers);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Looked up by the same tag it was shown with; the null check covers a dialog that is
            // already gone.
            ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
            if (progress != null) {
                progress.dismiss();
            }
            if (result.optInt("code") == 200) {
                // RESULT_OK tells the starting activity the save went through.
                setResult(RESULT_OK);
                finish();
            } else {
                setRightActionBtn1Visible(true);
                ErrorsDAO.showSnackbarError(AddUserGroupActivity.this, view, result);
            }
        }
    }
}
