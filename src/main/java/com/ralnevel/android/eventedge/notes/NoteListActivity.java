/*
 * Shows the notes list in a NoteListFragment and adds search, a bottom bar for select-all, delete
 * and share, and a local receiver for note edits. The more button toggles showBottomView, which
 * shows or hides the bar together with the fragment's checkboxes. reset sets both flags back to
 * false and refreshes the bar and the selection label. Deletes go through a confirmation dialog,
 * and its positive callback removes the notes and reloads the fragment.
 */
package com.ralnevel.android.eventedge.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

public class NoteListActivity extends BaseActivity implements CustomSearchView.SearchViewListener, View.OnClickListener, ISimpleDialogListener {

    private View view;
    private NoteListFragment noteListFragment;
    private CustomSearchView searchView;
    private View rlBottomView;
    private CustomImageButton ivDelete, ivShare;
    private CustomTextView tvSelection;
    /**
     * Drives both the fragment's select-all state and the label text in setSelection.
     */
    private boolean isSelectAll = false;
    private boolean showBottomView = false;
    /**
     * Request code that ties the delete confirmation dialog to onPositiveButtonClicked.
     */
    private final int REQ_DELETE_NOTE = 101;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first, because it inflates the layout that findAllViews searches and
        // creates the fragment that later calls use.
        init();
        findAllViews();
        setListeners();

    }

    private void init() {
        setModuleNameByFeature(51);
        setHomeButton();
        view = LayoutInflater.from(this).inflate(R.layout.note_list_activity, getMiddleContent());
        setRightActionBtn1Resource(R.drawable.ic_more_horiz_white_30dp, R.drawable.ic_more_horiz_black_30dp);
        noteListFragment = new NoteListFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Replaces whatever is in the content container with the list fragment, under its tag.
        t.replace(androidx.preference.R.id.content, noteListFragment, NoteListFragment.TAG);
        t.commit();
        FlurryAgent.logEvent("NoteNum");
        AnalyticsUtil.logEvent("NoteNum");
        try {
            // noteUpdateBroadcastReceiver is a field initializer, so it already exists here even
            // though it is declared at the end of the class.
            LocalBroadcastManager.getInstance(this).registerReceiver(noteUpdateBroadcastReceiver, new IntentFilter(NoteActivity.BROADCAST_ACTION_CHANGED_IN_NOTE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findAllViews() {
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        rlBottomView = view.findViewById(R.id.rlBottomView);
        ivDelete = (CustomImageButton) view.findViewById(R.id.ivDelete);
        ivShare = (CustomImageButton) view.findViewById(R.id.ivShare);
        tvSelection = (CustomTextView) view.findViewById(R.id.tvSelection);
        tvSelection.setText(AppStringsDAO.getAppString(this, 1002));

        // Share is offered only when sharing is enabled for feature 51, the same check
        // NoteActivity makes for its share button.
        if (CommonsDAO.isHasSharing(51))
            ivShare.setVisibility(View.VISIBLE);
        else
            ivShare.setVisibility(View.GONE);
    }

    private void setListeners() {
        searchView.setSortEnable(false);
        searchView.setSearchListener(NoteListActivity.this);
        ivDelete.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        tvSelection.setOnClickListener(this);
    }

    /**
     * Pushes isSelectAll to the fragment and switches the label between string 1003 (all selected)
     * and 1002; any exception is printed and ignored.
     */
    private void setSelection() {
        try {
            noteListFragment.setSelectionAll(isSelectAll);
            if (isSelectAll) {
                tvSelection.setText(AppStringsDAO.getAppString(this, 1003));
            } else {
                tvSelection.setText(AppStringsDAO.getAppString(this, 1002));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar and the fragment's checkboxes are always shown or hidden together.
     */
    private void hideShowBottomView() {
        if (!showBottomView) {
            rlBottomView.setVisibility(View.GONE);
            noteListFragment.showCheckbox(View.GONE);
        } else {
            rlBottomView.setVisibility(View.VISIBLE);
            noteListFragment.showCheckbox(View.VISIBLE);
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        // Toggling enters or leaves selection mode without clearing the current selection.
        showBottomView = !showBottomView;
        hideShowBottomView();
    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * Leaves selection mode and clears select-all; runs after a delete, after a share, and on each
     * NOTE_UPDATED broadcast.
     */
    private void reset() {
        showBottomView = false;
        isSelectAll = false;
        hideShowBottomView();
        setSelection();
    }

    @Override
    public void onSearch(CharSequence seq, int searchFlag) {
        String query = seq.toString();
        // Filtering is left to the fragment, and searchFlag is ignored.
        noteListFragment.doSearch(query);
    }

    @Override
    public void onSearchClear() {

    }

    private void shareSelectedNotes(String body) {
        final String subject = this.getString(R.string.application_name).toString() + " " + AppStringsDAO.getAppString(this, 1089);
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(sendIntent, AppStringsDAO.getAppString(this, 1390)));
    }

    private void deleteNotes() {
        // Passes the fragment's data and whether no search term is active, then leaves selection
        // mode and reloads the list so it reflects the deletion.
        NoteDAO.requestToDeleteSelectedNotes(this, noteListFragment.getData(), TextUtils.isEmpty(noteListFragment.searchTerm));
        reset();
        noteListFragment.load();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSelection:
                // Each tap flips between selecting all notes and selecting none.
                isSelectAll = !isSelectAll;
                setSelection();
                break;
            case R.id.ivDelete:
                ArrayList<NoteVO> selectedNotes = noteListFragment.getSelectedData();
                // With nothing selected, an alert is shown instead of the confirmation dialog.
                if (selectedNotes == null || selectedNotes.size() == 0) {
                    showAlert(this, AppStringsDAO.getAppString(this, 1034));
                    return;
                }
                // The user's answer arrives later in onPositiveButtonClicked with REQ_DELETE_NOTE;
                // declining does nothing.
                SimpleDialogFragment.SimpleDialogBuilder customBuilder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(uk.co.senab.photoview.R.string.app_name).setMessage(AppStringsDAO.getAppString(this, 1004))
                        .setPositiveButtonText(AppStringsDAO.getAppString(this, 1035)).setNegativeButtonText(AppStringsDAO.getAppString(this, 1000)).setRequestCode(REQ_DELETE_NOTE);
                customBuilder.show();
                break;
            case R.id.ivShare:
                String notesBodyToShare = NoteDAO.getSelectedFormattedNotesToShare(noteListFragment.getSelectedData());
                // An empty formatted body, for example when nothing is selected, skips the
                // chooser, but selection mode is reset either way.
                if (!TextUtils.isEmpty(notesBodyToShare)) {
                    shareSelectedNotes(notesBodyToShare);
                }
                reset();
                break;
            // Clicks on the right action image go to the same toggle as the action button
            // callback.
            case R.id.img_right_1:
                onRightActionButton1Click();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with the registration in init so the receiver does not outlive the activity.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(noteUpdateBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == REQ_DELETE_NOTE) {
            deleteNotes();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    BroadcastReceiver noteUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A save in NoteActivity takes the list out of selection mode; the list itself is not
            // reloaded here.
            reset();
        }
    };

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }
}
