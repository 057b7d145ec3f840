/*
 * Builds a multi-select AlertDialog from a cursor and reports the checked ids back as a
 * comma-joined string. Labels and ids come from two named columns and are kept in parallel arrays.
 * The constructor reads and closes the cursor, then marks the initial choices. setTitle and show
 * configure the shared builder, and show must come last because it installs the buttons and
 * displays the dialog. The selected array is handed to the builder and updated by its click
 * listener, while preSelected keeps the starting state so cancel or the negative button can put it
 * back.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

public class MultiChoiceDialog {

    private Context context;

    /**
     * Parallel arrays: labels[i] is shown to the user and ids[i] is the value reported when that
     * row is checked. Both stay null when the cursor has no rows.
     */
    private String[] labels = null;
    private String[] ids = null;

    /**
     * selected holds the live check state and is the same array passed to setMultiChoiceItems.
     * preSelected is the snapshot taken when the choices were last set.
     */
    private boolean[] selected = null;
    private boolean[] preSelected = null;

    private AlertDialog.Builder builder;

    /**
     * The cursor is closed in finally, so callers must not reuse it. Exceptions are printed, not
     * rethrown. The row count sizes both arrays before the do-while fills them row by row.
     */
    public MultiChoiceDialog(Context context, Cursor cursor, String labelColKey, String valueColKey, String selectedValues) {
        this.context = context;
        builder = new AlertDialog.Builder(context);

        try {
            if (cursor.moveToFirst()) {
                int label = cursor.getColumnIndex(labelColKey);
                int value = cursor.getColumnIndex(valueColKey);
                int i = 0;
                int count = cursor.getCount();
                labels = new String[count];
                ids = new String[count];
                do {
                    labels[i] = cursor.getString(label);
                    ids[i] = cursor.getString(value);
                    i++;
                } while (cursor.moveToNext());
            }

            // This runs even for an empty cursor. Then ids is null, the exception is caught
            // inside, and selected stays null, so the getters return empty results.
            setSelectedCategories(selectedValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Matches each id exactly against the comma-separated values, with no trimming. Example: ids
     * {"1","2","3"} and "3,1" give selected {true,false,true}. It re-registers the items on the
     * builder, so call it before show.
     */
    public void setSelectedCategories(String selectedValues) {
        try {
            if (selectedValues == null) {
                selectedValues = "";
            }
            String[] s = selectedValues.split(",");
            // Fresh arrays replace any earlier ones, which is why the builder is re-pointed at
            // them below.
            selected = new boolean[ids.length];
            preSelected = new boolean[ids.length];
            for (int i = 0; i < ids.length; i++) {
                for (int j = 0; j < s.length; j++) {
                    if (ids[i].equals(s[j])) {
                        selected[i] = true;
                        preSelected[i] = true;
                        break;
                    }
                }
            }

            builder.setMultiChoiceItems(labels, selected, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (selected == null) {
                        return;
                    }
                    selected[which] = isChecked;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void show(String posButtonText, DialogInterface.OnClickListener posButtonListener) {
        show(posButtonText, posButtonListener, AppStringsDAO.getAppString(context, 1000), null);
    }

    public void show(String posButtonText, final DialogInterface.OnClickListener posButtonListener,
                      String negButtonText, DialogInterface.OnClickListener negButtonListener) {
        builder.setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The positive button keeps the current selection and only forwards the click when
                // a listener was given.
                if (posButtonListener != null) {
                    posButtonListener.onClick(dialog, which);
                }
            }
        });

        // On dismissal the preSelected snapshot is copied back into the selected array that the
        // builder also holds, so both stay separate and the dialog shows the restored choices.
        builder.setNegativeButton(negButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                restoreSelection();
                if (negButtonListener != null) {
                    negButtonListener.onClick(dialog, which);
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                restoreSelection();
            }
        });

        builder.show();
    }

    /**
     * Copies the snapshot over the live array element by element. Both arrays are always created
     * together with the same length.
     */
    private void restoreSelection() {
        if (selected != null && preSelected != null) {
            System.arraycopy(preSelected, 0, selected, 0, preSelected.length);
        }
    }

    /**
     * Joins the ids of checked rows in row order, then drops the trailing comma. Example:
     * {true,false,true} with ids {"1","2","3"} gives "1,3". Nothing checked gives "".
     */
    public String getSelectionString() {
        if (selected == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                sb.append(ids[i]);
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * With nothing selected, split returns a one-element array holding an empty string, not an
     * empty array.
     */
    public String[] getSelectionArray() {
        return getSelectionString().split(",");
    }

    public int getSelectedCount() {
        int i = 0;
        if (selected != null) {
            for (int j = 0; j < selected.length; j++) {
                if (selected[j]) {
                    i++;
                }
            }
        }
        return i;
    }

}
