package com.ralnevel.android.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view whose links (those of the auto-link mask, plus "@handle" and "#hashtag") are
 * reported to a TextLinkClickListener with their text as written.
 */
public class LinkEnabledTextView extends CustomTextView {
    private static final Pattern HANDLE_PATTERN = Pattern.compile("(?<!\\w)@\\w+");
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<!\\w)#\\w+");

    private TextLinkClickListener textLinkClickListener;

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        this.textLinkClickListener = listener;
    }

    /**
     * Turns the links in the current text into clickable spans. Call it after setText.
     */
    public void gatherLinksForText() {
        String text = getText().toString();
        SpannableString spannable = new SpannableString(text);
        int mask = getAutoLinkMask();
        if (mask != 0) {
            SpannableString linkified = new SpannableString(text);
            Linkify.addLinks(linkified, mask);
            for (URLSpan span : linkified.getSpans(0, linkified.length(), URLSpan.class)) {
                addLink(spannable, linkified.getSpanStart(span), linkified.getSpanEnd(span));
            }
        }
        addLinks(spannable, HANDLE_PATTERN);
        addLinks(spannable, HASHTAG_PATTERN);

        // The mask is cleared while the text is set, so TextView adds no URLSpans of its own.
        setAutoLinkMask(0);
        setText(spannable);
        setAutoLinkMask(mask);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void addLinks(SpannableString spannable, Pattern pattern) {
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            addLink(spannable, matcher.start(), matcher.end());
        }
    }

    /**
     * Text already inside a link is not linked again.
     */
    private void addLink(SpannableString spannable, int start, int end) {
        if (spannable.getSpans(start, end, LinkSpan.class).length > 0) {
            return;
        }
        spannable.setSpan(new LinkSpan(spannable.subSequence(start, end).toString()), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private class LinkSpan extends ClickableSpan {
        private final String link;

        LinkSpan(String link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (textLinkClickListener != null) {
                textLinkClickListener.onTextLinkClick(widget, link);
            }
        }
    }
}
