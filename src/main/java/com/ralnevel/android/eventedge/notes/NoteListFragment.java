/*
 * Shows the user's notes in a list with sticky section headers, loading them off the main thread
 * and reloading them whenever a local note-updated broadcast arrives. onCreateView inflates the
 * layout and wires the empty view. onActivityCreated then creates the adapter, starts the first
 * load, sets the click listener and registers the receiver. The searchTerm field is shared by
 * doSearch and the background GetNotes task, so a search is just a reload with a new term. The
 * visibility field decides whether a tap toggles a note's selection or opens NoteActivity, and
 * getSelectedData and setSelectionAll read and change that selection.
 */
package com.ralnevel.android.eventedge.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NoteListFragment extends BaseFragment {

    public static final String TAG = NoteListFragment.class.getName();

    private NoteStickyHeaderAdapter adapter;
    /**
     * Acts as both the checkbox visibility and the selection-mode switch: while it is
     * View.VISIBLE, taps toggle selection instead of opening a note.
     */
    private int visibility = View.GONE;
    private StickyListHeadersListView stickyList;
    /**
     * Read by GetNotes on its background thread and empty until doSearch sets it, so the first
     * load passes an empty term to NoteDAO.
     */
    String searchTerm = "";
    private TextView e_textView;
    private ImageView e_imageView;

    /**
     * Needs onActivityCreated to have run first, because adapter is null until initAdapter creates
     * it.
     */
    public void showCheckbox(int visibilityMode) {
        this.visibility = visibilityMode;
        adapter.setCheckboxVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        LinearLayout emptyView = v.findViewById(R.id.empty);
        e_imageView = emptyView.findViewById(R.id.img_blank);
        e_textView = emptyView.findViewById(R.id.txt_err);
        stickyList = v.findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        // Text and image go into the empty view before it is attached, so an empty list shows them
        // straight away.
        setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1017),
                R.drawable.blank_note_indicator);
        stickyList.setEmptyView(emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before load, because GetNotes.onPostExecute hands its result to
        // adapter.setData.
        initAdapter();
        load();
        setListeners();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                noteUpdateBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.NOTE_UPDATED"));
    }

    private void setEmptyViewToListFragment(String message, int noteIndicator) {
        e_imageView.setImageResource(noteIndicator);
        e_textView.setText(message);
    }

    private void initAdapter() {
        adapter = new NoteStickyHeaderAdapter(getActivity());
        stickyList.setAdapter(adapter);
    }

    private void setListeners() {
        //For calling Note Activity
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (visibility == View.VISIBLE) {
                    // Flips the flag on the NoteVO itself, so getSelectedData sees the change, and
                    // notifyDataSetChanged redraws the row's checkbox.
                    adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
                    adapter.notifyDataSetChanged();
                } else {
                    // The position indexes the adapter's filtered list, so the note opened is the
                    // one shown at that row.
                    NoteVO noteVO = adapter.getItem(position);
                    Intent noteActivityIntent = new Intent(getActivity(), NoteActivity.class);
                    noteActivityIntent.putExtra("extra_feature_id", noteVO.getFeatureId());
                    noteActivityIntent.putExtra("extra_id", noteVO.getRowId());
                    noteActivityIntent.putExtra("note_title", noteVO.getTitle());
                    startActivity(noteActivityIntent);
                }
            }
        });
    }

    protected void load() {
        new GetNotes().execute();
    }

    /**
     * Stores the query before reloading so that the new GetNotes task reads it.
     */
    protected void doSearch(String query) {
        searchTerm = query;
        load();
    }

    protected ArrayList<NoteVO> getData() {
        return adapter.getData();
    }

    /**
     * Walks the adapter's full list rather than the filtered one and keeps list order; returns an
     * empty list when nothing is selected.
     */
    protected ArrayList<NoteVO> getSelectedData() {
        ArrayList<NoteVO> notes = adapter.getData();
        ArrayList<NoteVO> selectedNotes = new ArrayList<>();
        for (int i = 0; i < notes.size(); i++) {
            NoteVO tempVO = notes.get(i);
            if (tempVO.isSelected()) {
                selectedNotes.add(tempVO);
            }
        }
        return selectedNotes;
    }

    protected void setSelectionAll(boolean bFlag) {
        adapter.setSelectionAll(bFlag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is printed and not rethrown, so onDestroy still
        // completes.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    noteUpdateBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class GetNotes extends AsyncTask<Void, Void, ArrayList<NoteVO>> {

        @Override
        protected ArrayList<NoteVO> doInBackground(Void... params) {
            // Uses the value of searchTerm at the moment the task runs, not when it was started.
            return NoteDAO.getNotes(getActivity(), searchTerm);
        }

        @Override
        protected void onPostExecute(ArrayList<NoteVO> notes) {
            super.onPostExecute(notes);
            // Drops the result when the activity is gone or finishing, or when the DAO returned
            // null, and leaves the previous list on screen.
            if (getActivity() != null && !getActivity().isFinishing() && notes != null) {
                adapter.setData(notes);
            }
        }
    }

    /**
     * Every note-updated broadcast triggers a full reload with the current search term.
     */
    BroadcastReceiver noteUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };
}
