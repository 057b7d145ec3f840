/*
 * Shows a row of page-indicator images, one per page, where the current page's image is swapped to
 * a second drawable. setTotalPages builds the row, taps report the tapped index to the registered
 * listener, and changePage or setPageTo move the highlight.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.jfed.R;

public class PageControl extends LinearLayout {

    private ImageView[] tabimg;
    private int coutButton;
    private Context context;
    private OnPageChangeListener onPageChangeListener;

    public PageControl(Context context) {
        super(context);
        this.context = context;

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        setBackgroundColor(Color.BLACK);
    }

    /**
     * Sets only the context; orientation, gravity and background are left to the attributes or the
     * defaults.
     */
    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener)
    {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void setTotalPages(int pagecount)
    {
        // A single page hides the control but keeps its space, and returns before tabimg is
        // created, so changePage returns at once.
        if(pagecount == 1)
        {
            setVisibility(View.INVISIBLE);
            return;
        }
        coutButton = pagecount;
        LinearLayout layouttab = new LinearLayout(context);
        tabimg = new ImageView[coutButton];

        for (int i = 0; i < coutButton; i++) {
            tabimg[i] = new ImageView(context);
            tabimg[i].setImageResource(R.drawable.pageup);
            // The index stored as tag is read back on click, and the listener must be set before
            // the first tap.
            tabimg[i].setTag(i);
            tabimg[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());
                    onPageChangeListener.onPageChange(position);
                }
            });
            tabimg[i].setPadding(7, 0, 7, 0);
            layouttab.addView(tabimg[i]);
        }

        addView(layouttab);
    }

    public void changePage(int oldPosition, int newPosition)
    {
        if (tabimg == null) {
            return;
        }
        tabimg[oldPosition]
                .setImageResource(R.drawable.pageup);

        tabimg[newPosition]
                .setImageResource(R.drawable.pagedown);
    }

    public void setPageTo(int position)
    {
        // Every indicator except position is reset, then position is set; an out-of-range
        // position, or a call before setTotalPages, ends in the caught exception with earlier
        // indicators already reset.
        try {
            for (int i = 0; i < coutButton; i++) {
                if (i != position) {
                    tabimg[i]
                            .setImageResource(R.drawable.pageup);
                }
            }

            tabimg[position]
                    .setImageResource(R.drawable.pagedown);
        } catch (Exception ignored){}

    }

}
