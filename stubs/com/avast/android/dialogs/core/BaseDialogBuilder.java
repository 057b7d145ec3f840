/* Stand-in for Avast android-styled-dialogs: the common part of the dialog builders (request code, tag, cancelable, show). */
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Collects the arguments of a dialog and shows it in the given FragmentManager.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

    public static final String ARG_REQUEST_CODE = "request_code";
    public static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";

    protected final Context mContext;
    private final FragmentManager mFragmentManager;
    private String mTag = "simple_dialog";
    /**
     * Without setRequestCode this stays 0. The library's default request code is -42.
     */
    private int mRequestCode;
    private boolean mCancelable = true;
    private boolean mCancelableOnTouchOutside = true;

    protected BaseDialogBuilder(Context context, FragmentManager fragmentManager) {
        mContext = context.getApplicationContext();
        mFragmentManager = fragmentManager;
    }

    protected abstract T self();

    protected abstract BaseDialogFragment newFragment();

    protected abstract Bundle prepareArguments();

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setCancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return self();
    }

    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    public T setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return self();
    }

    public DialogFragment show() {
        BaseDialogFragment fragment = create();
        fragment.show(mFragmentManager, mTag);
        return fragment;
    }

    public DialogFragment showAllowingStateLoss() {
        BaseDialogFragment fragment = create();
        fragment.showAllowingStateLoss(mFragmentManager, mTag);
        return fragment;
    }

    private BaseDialogFragment create() {
        Bundle args = prepareArguments();
        args.putInt(ARG_REQUEST_CODE, mRequestCode);
        args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
        BaseDialogFragment fragment = newFragment();
        fragment.setArguments(args);
        fragment.setCancelable(mCancelable);
        return fragment;
    }
}
