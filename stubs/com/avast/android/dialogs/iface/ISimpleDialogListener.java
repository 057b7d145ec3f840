/* Stand-in for Avast android-styled-dialogs: listener for the buttons of a SimpleDialogFragment. */
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener extends IPositiveButtonDialogListener {
    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
