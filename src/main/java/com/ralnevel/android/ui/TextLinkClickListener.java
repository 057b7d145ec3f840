package com.ralnevel.android.ui;

import android.view.View;

/**
 * Told by LinkEnabledTextView which link was tapped: a URL, e-mail, phone number, address,
 * "@handle" or "#hashtag", as it appears in the text.
 */
public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
