/*
 * Spinner that shows one summary line and opens a checkbox dialog to pick several items. setItems
 * fills the item texts and a parallel boolean selection array, while setList supplies a parallel
 * array of label/value pairs whose values serve as ids. Confirming the dialog rewrites the single
 * adapter entry with the checked texts; cancelling restores a copy taken on opening. Call
 * setItems, and setList where ids are used, before any setSelection call, since the selection
 * methods skip their work while those arrays are null.
 */
package com.ralnevel.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener {

    String[] _items = null;
    boolean[] _selection = null;

    /**
     * Holds only one string, the summary, shown as the spinner's sole entry at position 0.
     */
    ArrayAdapter<String> _proxyAdapter;
    private String fieldTitle;
    private LabelValue[] list;
    private String defaultString;
    private boolean[] oldSelection;

    public MultiSelectSpinner(Context context) {
        super(context);

        _proxyAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(_proxyAdapter);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        _proxyAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(_proxyAdapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Each checkbox toggle from the dialog lands here, indexed like _items; an index past the
        // array, or a call before setItems, throws.
        if (_selection != null && which < _selection.length) {
            _selection[which] = isChecked;
        } else {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
    }

    @Override
    public boolean performClick() {
        if (_selection != null) {
            // The snapshot is taken before the dialog can change _selection, so a cancel such as
            // the back key can copy it back; confirming keeps the edits and rebuilds the summary.
            oldSelection = Arrays.copyOf(_selection, _selection.length);
        }
        new AlertDialog.Builder(getContext()).setTitle(fieldTitle)
                .setMultiChoiceItems(_items, _selection, this)
                .setPositiveButton(AppStringsDAO.getAppString(getContext(), 1073), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _proxyAdapter.clear();
                        _proxyAdapter.add(buildSelectedItemString());
                        setSelection(0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Restore the selection from before the dialog was opened
                        if (oldSelection != null) {
                            _selection = Arrays.copyOf(oldSelection, oldSelection.length);
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The constructors install the summary adapter through super.setAdapter, so this override
        // blocks any replacement of that one-entry display.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    public void setItems(String[] items) {
        _items = items;
        // A new item list starts with nothing checked; any earlier selection is discarded.
        _selection = new boolean[_items.length];
        Arrays.fill(_selection, false);
    }

    public void setItems(List<String> items) {
        _items = items.toArray(new String[items.size()]);
        _selection = new boolean[_items.length];
        Arrays.fill(_selection, false);
    }

    /**
     * Matches each trimmed id against list values, not item texts, and only adds checks: with list
     * values "7","9", selection {" 9"} checks index 1. The loop bound is _items.length while it
     * indexes list, so list needs at least as many entries. The summary is refreshed even when
     * nothing matched.
     */
    public void setSelection(String[] selection) {
        if(list != null && _items != null && _selection != null) {
            for (String sel : selection) {
                for (int j = 0; j < _items.length; ++j) {
                    if (list[j].getValue().equals(sel.trim())) {
                        _selection[j] = true;
                        break;
                    }
                }
            }
        }
        _proxyAdapter.clear();
        _proxyAdapter.add(buildSelectedItemString());
        setSelection(0);
    }

    /**
     * Matches by exact item text with no trimming and no early exit, so duplicate texts are all
     * checked; unlike the String[] overload it leaves the shown summary unchanged.
     */
    public void setSelection(List<String> selection) {
        if(_items != null && _selection != null) {
            for (String sel : selection) {
                for (int j = 0; j < _items.length; ++j) {
                    if (_items[j].equals(sel)) {
                        _selection[j] = true;
                    }
                }
            }
        }
    }

    /**
     * An out-of-range index throws, but indices before it have already been checked; the summary
     * is not refreshed.
     */
    public void setSelection(int[] selectedIndicies) {
        if(_selection != null) {
            for (int index : selectedIndicies) {
                if (index < 0 || index >= _selection.length) {
                    throw new IllegalArgumentException("Index " + index
                            + " is out of bounds.");
                } else {
                    _selection[index] = true;
                }
            }
        }
    }

    /**
     * Both getters need setItems to have run, and return entries in item order.
     */
    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<>();
        for (int i = 0; i < _items.length; ++i) {
            if (_selection[i]) {
                selection.add(_items[i]);
            }
        }
        return selection;
    }

    public List<Integer> getSelectedIndicies() {
        List<Integer> selection = new LinkedList<>();
        for (int i = 0; i < _items.length; ++i) {
            if (_selection[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * The default text (or empty if none) when nothing is checked; for A,B,C with A and C checked gives "A, C".
     */
    private String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;

        if(_items != null && _selection != null) {
            for (int i = 0; i < _items.length; ++i) {
                if (_selection[i]) {
                    if (foundOne) {
                        sb.append(", ");
                    }
                    foundOne = true;

                    sb.append(_items[i]);
                }
            }
        }

        if (!foundOne && defaultString != null) {
            return defaultString;
        }
        return sb.toString();
    }

    public void setFieldTitle(String title) {
        fieldTitle = title;
    }

    public LabelValue[] getList() {
        return list;
    }

    public void setList(LabelValue[] list) {
        this.list = list;
    }

    /**
     * Label and value pair for one item; this class reads only the value, as the id matched by
     * setSelection(String[]) and returned by getSelectedIds.
     */
    public static class LabelValue {
        private String label;
        private String value;

        public LabelValue(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Joins the values of checked entries with ", " in list order: values "7","8","9" with the
     * first and last checked give "7, 9". Returns "" when nothing is checked or list is unset,
     * with no default text.
     */
    public String getSelectedIds() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;
        if(list != null && _selection != null) {
            for (int i = 0; i < list.length; ++i) {
                if (_selection[i]) {
                    if (foundOne) {
                        sb.append(", ");
                    }
                    foundOne = true;
                    sb.append(list[i].getValue());
                }
            }
        }
        return sb.toString();
    }

    /**
     * The text shows at once, and buildSelectedItemString keeps returning it whenever no item is
     * checked.
     */
    public void setDefaultString(String title) {
        defaultString = title;
        _proxyAdapter.clear();
        _proxyAdapter.add(title);
        setSelection(0);
    }
}
