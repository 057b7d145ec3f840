/*
 * Builds a horizontal row in code: a single-line search box that takes the free width, then an
 * image button that opens a SortingPopup of the labels given to setSortArray. The box's text
 * watcher, editor-action listener and drawable touch listener send results to the one
 * SearchViewListener, and the incrementalSearch flag picks which of the first two reports
 * searches. The popup is built on first open and kept until setSortArray drops it. sortingPosition
 * is shared by the popup's click handler, the public setter and the next opening of the popup.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralnevel.android.eventedge.jfed.R;

/**
 * Search box (et_search) with a clear cross and a sort button (btn_sort) that opens a
 * SortingPopup. With incremental search (the default) every text change is reported; otherwise
 * only the keyboard's search action is.
 */
public class CustomSearchView extends LinearLayout {

    /**
     * Receives the searches, clears and sort choices of a CustomSearchView.
     */
    public interface SearchViewListener {
        /**
         * n is the text length at the moment of the report, taken from the same text on both the
         * incremental and the keyboard-action path.
         */
        void onSearch(CharSequence text, int n);

        void onSearchClear();

        void onSort(AdapterView<?> parent, View view, int position, long id);
    }

    private EditText searchBox;
    private ImageView sortButton;
    private SearchViewListener searchListener;
    /**
     * Created on the first open of the sort button and reused afterwards; setSortArray sets it
     * back to null so the next open rebuilds it with the new labels.
     */
    private SortingPopup sortingPopup;
    private String[] sortArray;
    /**
     * Index into sortArray; set both by a popup choice and by setSortingPosition, and not checked
     * against the array's length here.
     */
    private int sortingPosition = 0;
    private boolean incrementalSearch = true;

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The views are created in code rather than inflated, so the ids are set here to let
        // callers and layouts find them.
        searchBox = new AppCompatEditText(context);
        searchBox.setId(R.id.et_search);
        searchBox.setSingleLine(true);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 gives the box all the width the sort button leaves over.
        addView(searchBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        sortButton = new AppCompatImageView(context);
        sortButton.setId(R.id.btn_sort);
        sortButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
        addView(sortButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged also runs for text set in code, so setText and clearSearch report
                // searches while incremental search is on.
                if (incrementalSearch && searchListener != null) {
                    searchListener.onSearch(s, s.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the cross appears with the first character and goes
                // away once the box is empty.
                updateClearIcon();
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME search action or a hardware Enter key-down; an Enter key-up
                // falls through and returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                    if (!incrementalSearch && searchListener != null) {
                        // Reads the box's current text rather than a copy, so the listener sees
                        // whatever the box holds at this point.
                        searchListener.onSearch(searchBox.getText(), searchBox.length());
                    }
                    // Returning true consumes the action, so the default editor handling does not
                    // run as well.
                    return true;
                }
                return false;
            }
        });
        searchBox.setOnTouchListener(new DrawableClickListener(searchBox) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                // Any touch that the DrawableClickListener passes to onDrawableTouch empties the
                // box and is consumed.
                clearSearch();
                return true;
            }
        });
        sortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortingPopup();
            }
        });
        // Sets the starting icon state, so an empty box starts without the cross.
        updateClearIcon();
    }

    /**
     * The clear cross is shown only while there is text.
     */
    private void updateClearIcon() {
        // Only the end drawable is set; resource id 0 removes it.
        searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                searchBox.length() > 0 ? android.R.drawable.ic_menu_close_clear_cancel : 0, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    /**
     * Opens the sort labels under the sort button with the current position selected. A choice
     * is stored before onSort is called.
     */
    private void showSortingPopup() {
        // Without labels the sort button does nothing.
        if (sortArray == null || sortArray.length == 0) {
            return;
        }
        if (sortingPopup == null) {
            sortingPopup = new SortingPopup(getContext(), sortArray);
            sortingPopup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Storing first means a listener that calls getSortingPosition inside onSort
                    // already gets the new index.
                    sortingPosition = position;
                    sortingPopup.hidePopup();
                    if (searchListener != null) {
                        searchListener.onSort(parent, view, position, id);
                    }
                }
            });
        }
        // Opens with the stored index, which may also have come from setSortingPosition.
        sortingPopup.showPopup(sortButton, sortingPosition);
    }

    public void setSearchListener(SearchViewListener listener) {
        this.searchListener = listener;
    }

    public void setSortArray(String[] sortArray) {
        this.sortArray = sortArray;
        sortingPopup = null;
    }

    public void setSortingPosition(int position) {
        this.sortingPosition = position;
    }

    public int getSortingPosition() {
        return sortingPosition;
    }

    /**
     * @return the search text, never null
     */
    public String getText() {
        return searchBox.getText().toString();
    }

    /**
     * With incremental search this is reported to the listener like typed text.
     */
    public void setText(String text) {
        searchBox.setText(text);
    }

    public void setHint(String hint) {
        searchBox.setHint(hint);
    }

    public void setSortEnable(boolean enable) {
        sortButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * @param incremental true to report every text change, false to report only the keyboard's
     *                    search action
     */
    public void setIncrementalSearch(boolean incremental) {
        this.incrementalSearch = incremental;
    }

    /**
     * Empties the box (reported as a search with incremental search) and calls onSearchClear.
     */
    public void clearSearch() {
        // Through the text watcher, while incremental search is on, onSearch("", 0) reaches the
        // listener before onSearchClear does.
        searchBox.setText("");
        if (searchListener != null) {
            searchListener.onSearchClear();
        }
    }

    public EditText getSearchBox() {
        return searchBox;
    }

    public View getSortingButton() {
        return sortButton;
    }
}
