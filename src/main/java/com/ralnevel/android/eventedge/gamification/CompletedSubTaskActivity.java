/*
 * Screen that shows a CompletedListFragment for one parent id taken from the launching intent,
 * with a profile shortcut in the right-hand toolbar text. onCreate first sets up the toolbar
 * inherited from BaseActivity, then reads the parent id, then adds the fragment only if none is
 * already present under its tag.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

public class CompletedSubTaskActivity extends BaseActivity implements RemoteBitmapCallback {
	/**
	 * Set by getIntentExtras and handed to the fragment, so it must be read before the fragment is
	 * built.
	 */
	private long parent_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setBackButton();
		setHomeButton();
		txtRightText.setText(AppStringsDAO.getAppString(this, 1172));
		setRightActionTextVisible(true);
		Drawable d = getDrawableByTheme(R.drawable.ic_social_person, R.drawable.ic_social_person_black);
		Drawable profile = new PressedEffectStateListDrawable(d, Color.GRAY);
		// The profile icon sits left of the text, with a transparent padding drawable on its
		// right.
		txtRightText.setCompoundDrawablesWithIntrinsicBounds(profile, null, ContextCompat.getDrawable(this,R.drawable.transparent_padding), null);
		txtRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap of the right-hand text opens the profile screen.
				final Intent profileIntent =new Intent(CompletedSubTaskActivity.this,GamificationProfileActivity.class);
				startActivity(profileIntent);
			}
		});

		// Must run before newInstance; otherwise the fragment would get the field's default 0
		// instead of the intent's parent id.
		getIntentExtras();
		// Built on every create but used only when the tag lookup finds nothing, as on first
		// launch; after recreation the fragment restored by the FragmentManager is kept instead.
		final CompletedListFragment fragment = CompletedListFragment.newInstance(parent_id);
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag(CompletedListFragment.TAG) == null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Added only when no fragment was restored under the same tag.
			ft.add(R.id.middlelayout, fragment, CompletedListFragment.TAG);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		}

	}

	private void getIntentExtras() {
		// A missing "arg_parent_id" extra yields 0.
		parent_id = getIntent().getLongExtra("arg_parent_id", 0);
	}

	private void init() {
		setModuleNameByFeature(25);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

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
