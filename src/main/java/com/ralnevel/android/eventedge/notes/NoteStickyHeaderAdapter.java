/*
 * Supplies rows and sticky headers for the note list. It keeps the full list given to setData plus
 * a filtered view, and getCount, getItem, getView and the header methods all read the filtered
 * view. setData points the filtered view at the same list object as the full list. ItemFilter
 * later replaces it with a new list of notes whose title or body contains the constraint, ignoring
 * case. Headers come from each note's header string, hashed in getHeaderId so that adjacent notes
 * with equal headers share one header. Selection lives on the NoteVO objects, and the checkbox
 * visibility field is applied to every row when it is drawn.
 */
package com.ralnevel.android.eventedge.notes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.ui.CustomCheckBox;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NoteStickyHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

    /**
     * The full list as last set. getData, setSelectionAll and the filter work on this list, not on
     * the filtered one.
     */
    private ArrayList<NoteVO> noteVOS;
    /**
     * The rows actually displayed; either the same object as noteVOS or a list built by
     * ItemFilter.
     */
    private ArrayList<NoteVO> filteredNoteVOS;
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater inflater;
    private Context context;
    private int visibility = View.GONE;

    public NoteStickyHeaderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Before the first setData there is no list, so the view shows zero rows and its empty
        // view.
        if (filteredNoteVOS != null)
            return filteredNoteVOS.size();
        return 0;
    }

    @Override
    public NoteVO getItem(int position) {
        return filteredNoteVOS.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever filtering or a reload moves a note.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NoteVO data = filteredNoteVOS.get(position);
        final ViewHolder viewHolder;
        // A new row is inflated and its views are looked up once; recycled rows reuse the cached
        // ViewHolder from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.note_listitem, null);
            viewHolder.txtDate = convertView.findViewById(R.id.txtDate);
            viewHolder.txtTitle = convertView.findViewById(R.id.txtTitle);
            viewHolder.txtNote = convertView.findViewById(R.id.txtNote);
            viewHolder.cbSelection = convertView.findViewById(R.id.cbSelection);
            // The hint is the same for every row, so it is set only when the row is created.
            viewHolder.txtNote.setHint(AppStringsDAO.getAppString(context, 1007));
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();
        // A null or empty modified date hides the date view; it is made visible again explicitly
        // because a recycled row may have hidden it.
        if (TextUtils.isEmpty(data.getModified())) {
            viewHolder.txtDate.setVisibility(View.GONE);
        } else {
            viewHolder.txtDate.setText(data.getModified());
            viewHolder.txtDate.setVisibility(View.VISIBLE);
        }
        viewHolder.txtTitle.setText(data.getTitle());
        viewHolder.txtNote.setText(data.getNote());
        // Checked state and visibility are set on every bind, because a recycled row still carries
        // the previous note's state.
        viewHolder.cbSelection.setChecked(data.isSelected());
        viewHolder.cbSelection.setVisibility(visibility);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_speaker, null);
            viewHolder.text = (TextView) convertView.findViewById(R.id.txtLabel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }
        String name = filteredNoteVOS.get(position).getHeader();
        viewHolder.text.setText(name);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        String headerName;
        if (filteredNoteVOS == null) {
            return 0;
        } else {
            // Example: two adjacent notes with the header "Day 1" get the same hashCode and are
            // grouped under one header. A null or empty header maps to 0.
            headerName = filteredNoteVOS.get(position).getHeader();
        }
        if (!TextUtils.isEmpty(headerName)) {
            return headerName.hashCode();
        } else {
            return 0;
        }
    }

    void setCheckboxVisibility(int bFlag) {
        this.visibility = bFlag;
        notifyDataSetChanged();
    }

    protected void setData(ArrayList<NoteVO> noteList) {
        // Both fields end up referring to the same list, which also clears any earlier filter
        // result.
        noteVOS = noteList;
        filteredNoteVOS = noteVOS;
        notifyDataSetChanged();
    }

    protected ArrayList<NoteVO> getData() {
        return noteVOS;
    }

    protected void setSelectionAll(boolean bFlag) {
        // Iterates the full list, so notes hidden by the current filter are selected or cleared
        // too.
        for (int i = 0; i < noteVOS.size(); i++) {
            noteVOS.get(i).setSelected(bFlag);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        CustomTextView txtDate;
        CustomTextView txtTitle;
        CustomTextView txtNote;
        CustomCheckBox cbSelection;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lower-cased, so the constraint "Ag" becomes "ag" and matches a title
            // such as "Agenda".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // The size is read once at the start, and matches are collected into a new list,
            // leaving noteVOS itself unchanged.
            int count = NoteStickyHeaderAdapter.this.noteVOS.size();
            final ArrayList<NoteVO> nlist = new ArrayList<>(count);
            NoteVO filterableNoteVO;
            for (int i = 0; i < count; i++) {
                filterableNoteVO = NoteStickyHeaderAdapter.this.noteVOS.get(i);
                if (filterableNoteVO.getTitle().toLowerCase().contains(filterString)
                        || filterableNoteVO.getNote().toLowerCase().contains(filterString)) {
                    nlist.add(filterableNoteVO);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Filter calls this on the UI thread after performFiltering, so replacing the
            // displayed list and notifying here happens where the list view expects it.
            filteredNoteVOS = (ArrayList<NoteVO>) results.values;
            notifyDataSetChanged();
        }
    }

}
