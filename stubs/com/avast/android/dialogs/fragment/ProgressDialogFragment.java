/* Stand-in for Avast android-styled-dialogs: ProgressDialogFragment, a dialog with a spinning progress bar and a message. */
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;

/**
 * Builds a progress dialog from its arguments: the builder keeps the title and message,
 * prepareArguments puts both into the fragment's Bundle, and build reads them back to lay out a
 * spinner beside the message, which is 16sp and padded 16dp (scaled by screen density) from it.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ProgressDialogBuilder(context, fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        Context context = getContext();
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(args.getCharSequence(ARG_MESSAGE));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setPadding(Math.round(16 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
        content.addView(message);
        builder.setTitle(args.getCharSequence(ARG_TITLE));
        builder.setView(content);
        return builder;
    }

    public static class ProgressDialogBuilder extends BaseDialogBuilder<ProgressDialogBuilder> {

        private CharSequence mTitle;
        private CharSequence mMessage;

        protected ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        public ProgressDialogBuilder setTitle(int titleResourceId) {
            mTitle = mContext.getString(titleResourceId);
            return this;
        }

        public ProgressDialogBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public ProgressDialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        @Override
        protected ProgressDialogBuilder self() {
            return this;
        }

        @Override
        protected BaseDialogFragment newFragment() {
            return new ProgressDialogFragment();
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putCharSequence(ARG_TITLE, mTitle);
            args.putCharSequence(ARG_MESSAGE, mMessage);
            return args;
        }
    }
}
