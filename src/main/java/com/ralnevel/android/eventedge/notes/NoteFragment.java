/*
 * Displays one note read-only inside a tabbed screen with a scrolling header, and opens
 * NoteActivity with the same ids and title when the text is tapped. The ids come from fragment
 * arguments. The text is loaded synchronously through NoteDAO and reloaded whenever a NOTE_UPDATED
 * broadcast arrives. When the host activity implements FragmentScrollListner, the fragment inserts
 * a padded header placeholder at the top and reports its scroll position with its tab position.
 * adjustScroll maps the header's translation back onto the scroll view.
 */
package com.ralnevel.android.eventedge.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

public class NoteFragment extends BaseFragment implements ScrollableHeaderFragment, ViewTreeObserver.OnScrollChangedListener {


    public static final String TAG = NoteFragment.class.getSimpleName();
    private String noteTitle = "";
    private TextView tv_notes;
    private FragmentScrollListner mFragmentScrollListner;
    private int mTabPosition;
    private int featureId;
    private int rowId;
    private int extraPlaceHolderHeight;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_view, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before setValues and the placeholder padding, which use the ids and the height
        // read here.
        handleIntentExtras();
        tv_notes = ((TextView) getView().findViewById(R.id.tv_notes));
        tv_notes.setHint(AppStringsDAO.getAppString(getActivity(), 1017));

        scrollView = (ScrollView) getView().findViewById(R.id.scrollViewNote);

        tv_notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteFragment();

            }
        });
        // Scroll reporting and the placeholder are set up only for hosts that implement the
        // listener.
        if (getActivity() instanceof FragmentScrollListner) {
            mFragmentScrollListner = (FragmentScrollListner) getActivity();

            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

            View view = android.view.View.inflate(getActivity(), R.layout.view_header_placeholder, null);
            // The top padding comes from the "place_holder_height" argument, which is 0 when the
            // argument is missing.
            view.setPadding(0, extraPlaceHolderHeight, 0, 0);
            ViewGroup layout = (ViewGroup) getView().findViewById(R.id.linearLayout1);
            // Index 0 puts the placeholder above the note text.
            layout.addView(view, 0);

        }
        setValues();
        // Registered here and removed in onDestroy, so the text refreshes while this fragment
        // exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(noteUpdateBroadcastReceiver, new IntentFilter(NoteActivity.BROADCAST_ACTION_CHANGED_IN_NOTE));

    }

    private void handleIntentExtras() {
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            return;
        }
        featureId = bundle.getInt("extra_feature_id", 0);
        rowId = bundle.getInt("extra_id", 0);
        // Defaults to 0 when the argument is missing; it is passed back with each scroll report.
        mTabPosition = bundle.getInt("extra_tab_position");
        noteTitle = bundle.getString("note_title");
        extraPlaceHolderHeight = bundle.getInt("place_holder_height");
    }

    private void setValues() {
        // The read runs on the calling thread, both here and from the broadcast receiver.
        tv_notes.setText(NoteDAO.getNote(featureId, rowId));
    }

    private void setNoteFragment() {
        Intent intent = new Intent(getActivity(), NoteActivity.class);
        intent.putExtra("extra_feature_id", featureId);
        intent.putExtra("extra_id", rowId);
        intent.putExtra("note_title", noteTitle);
        startActivity(intent);
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerTranslationY) {
        if (scrollView == null) {
            return;
        }
        // Negates the translation: a header shifted to -120 px scrolls the note to y = 120.
        scrollView.setScrollY(-headerTranslationY);
    }

    @Override
    public void onScrollChanged() {
        try {
            if (mFragmentScrollListner != null) {
                // Passes a null view and 0 as the last argument, sending only the scroll offset
                // and this tab's position.
                mFragmentScrollListner.onScroll(null, scrollView.getScrollY(), mTabPosition, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(noteUpdateBroadcastReceiver);
    }

    BroadcastReceiver noteUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the text from NoteDAO after NoteActivity saves.
            setValues();
        }
    };
}
