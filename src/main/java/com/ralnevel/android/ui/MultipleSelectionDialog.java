/*
 * Builds a multi-choice dialog from the rows of a cursor, each row giving a display label, an id
 * and a checked flag held in three parallel arrays. The constructor reads and closes the cursor,
 * and the checkbox listener keeps the flags current while the dialog is open. After showing,
 * callers read the checked ids or labels back as strings.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

public class MultipleSelectionDialog {
    private String[] labels = null;
    private String[] ids = null;
    private AlertDialog.Builder builder;
    private boolean[] selected = null;
    private Context context;

    /**
     * Each label is the given columns' text, each followed by a newline, skipping null, empty or
     * literal "null" values. ammount is a comma-separated list of ids to pre-check: with "3,5" a
     * row whose id is "5" starts checked, but nothing is trimmed, so "3, 5" matches only "3". An
     * empty cursor leaves all arrays null.
     */
    public MultipleSelectionDialog(Context ctx, Cursor c, String[] columns, String idKey, String ammount) {
        context = ctx;
        if (ammount == null) {
            ammount = "";
        }
        String[] id = ammount.split(",");
        int i = -1;
        builder = new AlertDialog.Builder(context);
        try {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(idKey);
                int size = c.getCount();
                labels = new String[size];
                ids = new String[size];
                selected = new boolean[size];
                do {
                    i++;
                    StringBuffer label = new StringBuffer();
                    for (int j = 0; j < columns.length; j++) {
                        String l = c.getString(c.getColumnIndex(columns[j]));
                        if ((l != null) && (l.length() > 0) && (l.equals("null") == false)) {
                            label.append(l);
                        }

                        label.append("\n");
                    }
                    labels[i] = label.toString();
                    ids[i] = c.getString(index);

                    for (int j = 0; j < id.length; j++) {
                        if (ids[i].equals(id[j])) {
                            selected[i] = true;
                            break;
                        }
                    }
                } while (c.moveToNext());
            }
            builder.setMultiChoiceItems(labels, selected, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (MultipleSelectionDialog.this.selected == null) {
                        return;
                    }
                    MultipleSelectionDialog.this.selected[which] = isChecked;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is always closed here, even when an exception occurs.
            c.close();
        }
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void show(String posTitle, DialogInterface.OnClickListener posButtonListener) {
        // The negative button takes app string 1000 as its label and no listener, so it just
        // dismisses the dialog.
        this.show(posTitle, posButtonListener, AppStringsDAO.getAppString(context, 1000), null);
    }

    public void show(String posTitle, DialogInterface.OnClickListener posButtonListener, String negTitle, DialogInterface.OnClickListener negButtonListener) {
        builder.setPositiveButton(posTitle, posButtonListener);
        builder.setNegativeButton(negTitle, negButtonListener);
        builder.show();
    }

    /**
     * Returns checked ids joined by commas without spaces, in cursor order.
     */
    public String getSelectionString() {
        if (selected == null) {
            return "";
        }
        StringBuilder ids = new StringBuilder();
        for (int j = 0; j < selected.length; j++) {
            if (selected[j]) {
                ids.append(this.ids[j]);
                ids.append(",");
            }
        }
        if (ids.length() > 0) {
            ids.deleteCharAt(ids.length() - 1); // Remove trailing comma
        }
        return ids.toString();
    }

    public String[] getSelectionArray() {
        // With nothing checked the string is empty, and splitting it yields one empty element
        // rather than an empty array.
        return getSelectionString().split(",");
    }

    public String getSelectionLabels() {
        if (selected == null) {
            return "";
        }
        StringBuilder labels = new StringBuilder();
        for (int j = 0; j < selected.length; j++) {
            if (selected[j]) {
                labels.append(this.labels[j]);
                labels.append(", ");
            }
        }
        if (labels.length() > 0) {
            // Two deletions drop the trailing ", " separator; each label still ends with the
            // newline added per column.
            labels.deleteCharAt(labels.length() - 1); // Remove trailing comma
            labels.deleteCharAt(labels.length() - 1);
        }
        return labels.toString();
    }
}
