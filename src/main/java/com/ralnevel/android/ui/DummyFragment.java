/*
 * Supplies a blank FrameLayout as its view, giving a pager a real fragment per page with nothing
 * drawn.
 */
package com.ralnevel.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Empty page, for pagers that only drive their tab strip.
 */
public class DummyFragment extends Fragment {

    /**
     * The empty public constructor lets the framework recreate the fragment when restoring state.
     */
    public DummyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
