/* Stand-in for Avast android-styled-dialogs: listener for the positive button. */
package com.avast.android.dialogs.iface;

public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
