/*
 * Shows table agendas in a list backed by a SimpleCursorAdapter, whose cursor comes from
 * PodDAO.getSessionList through loader LOADER_ID with the fragment arguments passed on as loader
 * arguments. A custom binder formats the time range and puts the event's pod_title setting before
 * the table number. A tap copies the tapped row into a PodDetailActivity.PodVO and opens
 * PodDetailActivity. Inside AttendeePodDetailActivity, the list also reports whether it has
 * scrolled away from the top, so the activity can show a shadow.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;

/**
 * Lists table agendas (all of them, or an attendee's with argument arg_attendee_id); a tap opens
 * the table's attendees in PodDetailActivity.
 */
public class PodListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    static final int LOADER_ID = 2;

    private SimpleCursorAdapter adapter;
    private String tableLabel;

    public PodListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once each time the activity is created, then used by the binder for every row.
        tableLabel = EventSettings.getString("pod_title", EventEdgeApplication.EVENT_ID);
        // The four columns map in order onto the four text views, with the binder taking over the
        // time and table views. end_time and table_id are not mapped but must still be in the
        // cursor, since the binder and onItemClick read them.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.pod_list_item, null,
                new String[]{"agenda_title", "start_time", "location_name", "table_num"},
                new int[]{R.id.txt_title, R.id.txt_time, R.id.txt_location, R.id.txt_table}, 0);
        adapter.setViewBinder(new PodListBinder());
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // The scroll listener is attached only when the host is AttendeePodDetailActivity, which
        // is what makes the cast in onScroll valid.
        if (getActivity() instanceof AttendeePodDetailActivity) {
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The list counts as scrolled when the first visible item is not the first
                    // row, or when the first row's top has moved above the list's edge.
                    View first = view.getChildAt(0);
                    ((AttendeePodDetailActivity) getActivity())
                            .setShadow(firstVisibleItem > 0 || (first != null && first.getTop() < 0));
                }
            });
        }
        setEmptyViewToListFragment(getActivity(),
                CommonsDAO.getModuleEmptyText(44, AppStringsDAO.getAppString(getActivity(), 1022)),
                R.drawable.blank_pod_sitting_indicator);
        // forceLoad starts the query at once, even when initLoader reuses an existing loader, so
        // the list is queried again each time the activity is created.
        getLoaderManager().initLoader(LOADER_ID, getArguments(), this).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return PodDAO.getSessionList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor puts in the new cursor without closing the previous one, and the list is
        // shown once data has arrived.
        adapter.swapCursor(cursor);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // changeCursor(null) closes the current cursor and empties the list.
        adapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // The position is checked against the current cursor, so a tap on a row that is no longer
        // in the cursor does nothing.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        PodDetailActivity.PodVO vo = new PodDetailActivity.PodVO();
        vo.title = cursor.getString(cursor.getColumnIndex("agenda_title"));
        // The detail screen gets the same start-to-end text the list row shows, built by
        // ScheduleDAO.getDisplayTime.
        vo.date = ScheduleDAO.getDisplayTime(getActivity(), cursor.getString(cursor.getColumnIndex("start_time")),
                cursor.getString(cursor.getColumnIndex("end_time")));
        vo.locaiton = cursor.getString(cursor.getColumnIndex("location_name"));
        vo.table = cursor.getString(cursor.getColumnIndex("table_num"));
        vo.tableId = cursor.getString(cursor.getColumnIndex("table_id"));
        Intent intent = new Intent(getActivity(), PodDetailActivity.class);
        intent.putExtra(PodDetailActivity.ARG_POD_DETAIL, vo);
        startActivity(intent);
    }

    private class PodListBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // For txt_time the bound column is start_time, and end_time is looked up by name to
            // show the range.
            if (view.getId() == R.id.txt_time) {
                ((TextView) view).setText(ScheduleDAO.getDisplayTime(getActivity(), cursor.getString(columnIndex),
                        cursor.getString(cursor.getColumnIndex("end_time"))));
                return true;
            } else if (view.getId() == R.id.txt_table) {
                ((TextView) view).setText((tableLabel + " " + cursor.getString(columnIndex)).trim());
                return true;
            }
            // Returning false lets the adapter bind the remaining columns as plain text.
            return false;
        }
    }
}
