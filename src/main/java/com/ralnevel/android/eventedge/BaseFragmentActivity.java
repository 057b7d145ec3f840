/*
 * Common start-up for subclassing activities: outside debug mode the window is marked secure so
 * its content cannot be captured, then the base theme is applied and the status bar takes the
 * theme's top colour.
 */
package com.ralnevel.android.eventedge;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;

public abstract class BaseFragmentActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!EventEdgeApplication.isInDebug) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		setTheme(R.style.AppBaseTheme);
		GraphicsUtil.setStatusBarColor(this, ThemeUtil.getInstance().getTopColor());
	}


}
