/* Stand-in for Avast android-styled-dialogs: listener for a dialog cancelled by back or an outside touch. */
package com.avast.android.dialogs.iface;

public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
