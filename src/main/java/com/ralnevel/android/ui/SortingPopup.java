/*
 * Inflates a list layout into a focusable PopupWindow and binds the labels through an inner
 * adapter. The adapter reads selectedIndex and the optional id and colour maps from the outer
 * object, so each setter refreshes it to redraw the rows. showPopup stores the highlighted index
 * before showing the window as a drop-down. Item clicks are not handled here; callers listen on
 * the list and close the window with hidePopup.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnevel.android.eventedge.jfed.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Drop-down list of labels in a PopupWindow; the selected row is highlighted. Callers listen on
 * getSortingListview() for the chosen position and call hidePopup().
 */
public class SortingPopup {
    private Context context;
    private PopupWindow popupWindow;
    private ListView sortingListview;
    private SortingAdapter adapter;
    /**
     * -1 matches no row, so nothing is highlighted before the first showPopup.
     */
    private int selectedIndex = -1;
    /**
     * Matched to the labels by position; while this or categoryColors is null, no row gets a
     * swatch.
     */
    private ArrayList<String> categoryIds;
    private HashMap<String, Integer> categoryColors;
    /**
     * 12 dp in pixels, used both as the swatch's side and as its gap to the label; at density 2 it
     * is 24 px.
     */
    private int swatchSize;

    public SortingPopup(Context context, String[] items) {
        // The ArrayList constructor copies the elements, so later writes to the array do not reach
        // the list.
        this(context, new ArrayList<String>(Arrays.asList(items)));
    }

    /**
     * This list is kept as given, so later changes to it show once the adapter is refreshed, as
     * showPopup does.
     */
    public SortingPopup(Context context, ArrayList<String> items) {
        this.context = context;
        swatchSize = (int) (12 * context.getResources().getDisplayMetrics().density);
        init(items);
    }

    private void init(ArrayList<String> items) {
        // Inflated with a null root because the layout only gets a parent when the popup window
        // shows it.
        View layout = LayoutInflater.from(context).inflate(R.layout.cityguide_category_list_popup, null);
        sortingListview = layout.findViewById(R.id.categoryList);
        adapter = new SortingAdapter(items);
        sortingListview.setAdapter(adapter);
        // A transparent cache hint keeps the list from painting a solid colour over the popup
        // background while it scrolls.
        sortingListview.setCacheColorHint(0);
        // The final true makes the window focusable; with the background set below, touches
        // outside it and the back key close it.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.cg_popup_holo_light));
    }

    public ListView getSortingListview() {
        return sortingListview;
    }

    public void setWidth(int width) {
        popupWindow.setWidth(width);
    }

    /**
     * Shows a colour swatch before each label: row i gets colorById.get(ids.get(i)).
     */
    public void setShowCategoryColor(ArrayList<String> ids, HashMap<String, Integer> colorById) {
        this.categoryIds = ids;
        this.categoryColors = colorById;
        adapter.notifyDataSetChanged();
    }

    public void showPopup(View anchor, int selectedIndex) {
        showPopup(anchor, 0, 0, selectedIndex);
    }

    public void showPopup(View anchor, int xOffset, int yOffset, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // The refresh happens before the window shows, so the highlight moves to the new index.
        adapter.notifyDataSetChanged();
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void hidePopup() {
        // When the window is closed, nothing happens.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private class SortingAdapter extends BaseAdapter {
        private ArrayList<String> items;

        SortingAdapter(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the id in an item click equals its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Recycled rows keep their holder in the tag, so the row layout is inflated and
            // searched only once per row view.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.cityguide_category_list_popup_item, parent, false);
                viewHolder.txtCategoryName = convertView.findViewById(R.id.txtCategoryName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txtCategoryName.setText(getItem(position));
            Integer color = null;
            // The size check guards against a shorter id list: with 3 labels and 2 ids, row 2 gets
            // no swatch. An id missing from the map also gives no swatch.
            if (categoryIds != null && categoryColors != null && position < categoryIds.size()) {
                color = categoryColors.get(categoryIds.get(position));
            }
            Drawable swatch = null;
            if (color != null) {
                swatch = new ColorDrawable(color);
                swatch.setBounds(0, 0, swatchSize, swatchSize);
            }
            // Set on every bind, so a null clears the swatch a recycled row showed before; this
            // variant keeps the bounds set above.
            viewHolder.txtCategoryName.setCompoundDrawables(swatch, null, null, null);
            viewHolder.txtCategoryName.setCompoundDrawablePadding(swatchSize);
            // Both branches set a colour, so a recycled row does not keep an old highlight.
            convertView.setBackgroundColor(position == selectedIndex ? Color.LTGRAY : Color.TRANSPARENT);
            return convertView;
        }

        private class ViewHolder {
            TextView txtCategoryName;
        }
    }
}
