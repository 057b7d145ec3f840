/*
 * Shows an EarnPointListFragment for one parent task, with the fragment's arguments flagged as a
 * sub-task list. getIntent stores the parent id in an extra, and onCreate reads it back to build
 * the fragment inside the middle layout. The header gets a title, back and home buttons, and a
 * right-hand text action with a person icon that opens GamificationProfileActivity.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

public class GamificationSubTaskActivity extends BaseActivity implements RemoteBitmapCallback {

    /**
     * The extra key must match the one read in onCreate; if the extra is absent there, the parent
     * id falls back to 0.
     */
    public static Intent getIntent(Context context, long parentTaskId) {
        Intent intent = new Intent(context, GamificationSubTaskActivity.class);
        intent.putExtra("arg_parent_id", parentTaskId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModuleName(AppStringsDAO.getAppString(this, 1170));
        setBackButton();
        setHomeButton();
        txtRightText.setText(AppStringsDAO.getAppString(this, 1172));
        setRightActionTextVisible(true);
        Drawable supportIcon =
                new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.ic_social_person, R.drawable.ic_social_person_black), Color.GRAY);
        // The transparent drawable sits on the right of the text, while the state-list icon on the
        // left greys when pressed.
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(supportIcon, null, ContextCompat.getDrawable(GamificationSubTaskActivity.this, R.drawable.transparent_padding), null);
        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gamificationProfileIntents;
                gamificationProfileIntents = new Intent(GamificationSubTaskActivity.this, GamificationProfileActivity.class);
                startActivity(gamificationProfileIntents);
            }
        });

        // The arguments bundle is changed here, before the transaction, so the fragment receives
        // the sub-task flag.
        EarnPointListFragment earnPointListFragment = EarnPointListFragment.newInstance(0, "", getIntent().getLongExtra("arg_parent_id", 0));
        earnPointListFragment.getArguments().putBoolean("arg_sub_task", true);
        // After recreation the fragment manager restores the tagged fragment itself, so this check
        // stops a second copy being added to the same container.
        if (getSupportFragmentManager().findFragmentByTag(EarnPointListFragment.TAG) == null) {
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
            fmt.add(R.id.middlelayout, earnPointListFragment, EarnPointListFragment.TAG);
            fmt.commit();
        }
    }

    /**
     * The header's right text uses its own click listener, so these action callbacks are left
     * empty.
     */
    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }
}
