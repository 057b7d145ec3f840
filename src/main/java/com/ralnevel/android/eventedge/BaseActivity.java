/*
 * Serves as the shared base for screens that sit inside one common layout with a top bar. onCreate
 * applies language and theme, marks the window secure outside debug, binds the action buttons,
 * title and text views, and fills a view flipper with the event logo followed by sponsor logos.
 * Taps on the action buttons reach onClick and go to four abstract callbacks that each subclass
 * implements, unless helpers such as setBackButton replace a button's listener. Subclasses put
 * their own views into the middle layout and change the bar through the setter helpers. Two local
 * broadcast receivers are registered in onResume and unregistered in onPause, which also picks the
 * exit transition when the activity is finishing.
 */
package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.beacon.BeaconBroadcastReceiver;
import com.ralnevel.android.eventedge.beacon.BeaconMonitor;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

/**
 * Subclasses must let onCreate run before using any bar helper, because every view field is looked
 * up there and stays null until then.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, RemoteBitmapCallback {

    /**
     * Each of these four callbacks is called from onClick when its matching bar button is tapped,
     * as long as that button's listener is still this activity.
     */
    public abstract void onRightActionButton2Click();

    public abstract void onRightActionButton1Click();

    public abstract void onLeftActionButton2Click();

    public abstract void onLeftActionButton1Click();

    /**
     * Created while the activity is constructed, on the main thread, so anything posted to it runs
     * on the UI thread.
     */
    protected Handler handler = new Handler();
    protected CustomImageButton rightActionBtn1;
    protected CustomImageButton rightActionBtn2;
    private CustomImageButton leftActionBtn1;
    private CustomImageButton leftActionBtn2;
    protected CustomTextView txtRightText;
    private CustomTextView leftTextView;
    protected TextView txtModuletitle;
    private ViewFlipper viewFlipper;
    private LinearLayout leftpanel;
    private ViewGroup rightpanel;
    private LinearLayout middlelayout;
    /**
     * Created lazily by showProgressDialog and reused by later calls; null until the first one.
     */
    protected ProgressDialog pd;
    /**
     * Base address for sponsor logos, built in onCreate; updateSponsors appends each sponsor entry
     * to it.
     */
    private String imageUrl;
    protected ProgressBar topProgressBar;
    /**
     * Created only when the beacon feature is enabled and null otherwise; onResume and onPause
     * check for null before registering or unregistering it.
     */
    private BeaconBroadcastReceiver beaconBroadcastReceiver;
    /**
     * Intent extra key; when it is true at creation, the flipper is neither started nor given any
     * logo pages.
     */
    public static String HIDE_ROTATION = "hideRotation";
    /**
     * Action of the local broadcast that croutonBroadcastReceiver listens for while this activity
     * is resumed; EXTRA_EARNED_POINTS carries the int count.
     */
    public static final String BROADCAST_EARN_POINTS = "BaseActivity.Earn_Points";
    public static final String EXTRA_EARNED_POINTS = "extra_earned_points";
    /**
     * lpwrap sizes a button to its content and is used when the resource is set as a background;
     * lpfill stretches the button to the bar's height when the resource is set as the image.
     */
    private LinearLayout.LayoutParams lpwrap, lpfill;
    /**
     * Static and shared by every subclass; onCreate and onResume reassign it, so it belongs to
     * whichever activity was created or resumed last.
     */
    protected static LayoutInflater inflater;
    protected ViewGroup topBar;
    /**
     * Cached on the first lookup by getModuleTitleByFeature or getModuleEmptyText and reused
     * afterwards, whatever feature id later calls pass.
     */
    private ModuleVO moduleVo;
    /**
     * Static, so the sponsor logo names are shared by all activities; updateSponsors asks the DAO
     * to load them only while this is null.
     */
    public static ArrayList<String> sponsorsList;
    /**
     * Read only during onCreate, so changing it afterwards neither stops the flipper nor removes
     * logos already added.
     */
    private boolean noSponsors;
    /**
     * Set just before leaving for the dashboard so onPause chooses the dashboard transition
     * instead of the usual close one.
     */
    protected boolean isJumpToDashboard;
    private int textColor = Color.WHITE;
    /**
     * Shows the earned point count at the top of this activity; a missing extra reads as 0 and,
     * like any negative value, shows nothing.
     */
    BroadcastReceiver croutonBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                int earnedPoints = intent.getIntExtra(EXTRA_EARNED_POINTS, 0);
                if (earnedPoints > 0) {
                    CroutonUtil.showCroutonOnTop(BaseActivity.this, String.valueOf(earnedPoints));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected static void showMessage(final Context context, final String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    protected static void showMessage(final Context context, final int msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Builds a cancelable dialog with a single button labelled by app string 1001; its empty
     * listener means a tap only dismisses the dialog.
     */
    protected static void showAlert(Context context, String msg) {
        new AlertDialog.Builder(context).setMessage(msg).setCancelable(true)
                .setPositiveButton(AppStringsDAO.getAppString(context, 1001),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
    }

    /**
     * Get the title of the feature
     *
     * @param dashboardId id of the feature to get title
     * @return title of the feature
     */
    public String getModuleTitleByFeature(int dashboardId) {
        // The lookup runs only while nothing is cached, so a later call with a different id still
        // returns the first module's title.
        if (moduleVo == null)
            moduleVo = DashBoardDAO.getModuleVO(dashboardId, EventEdgeApplication.EVENT_ID);
        String title = null;
        if (moduleVo != null) {
            title = moduleVo.getListing_menu_title();
        }
        // A missing module and a null or empty title both give an empty string, never null.
        return (TextUtils.isEmpty(title) ? "" : title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate and the layout inflation below, so any resource change it
        // makes is in place before views are loaded.
        LanguagesDAO.updateResources(getBaseContext(), EventEdgeApplication.EVENT_ID);
        // The opening transition comes from overridable hooks, so a subclass changes it by
        // overriding getEnterAnimation and getExitAnimation.
        overridePendingTransition(getEnterAnimation(), getExitAnimation());
        super.onCreate(savedInstanceState);
        if (!EventEdgeApplication.isInDebug) {
            // Unless the application's debug flag is set, the window is marked secure, which
            // blocks screenshots and hides the content in the recent-apps preview.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Base theme 0 selects the light theme and any other value the dark one; the dark/light
        // resource helpers below follow the same rule. The theme is set before setContentView so
        // the layout's theme attributes resolve against it.
        if (ThemeUtil.getInstance().getBaseTheme() == 0) {
            setTheme(R.style.AppBaseTheme);
        } else {
            setTheme(R.style.AppBaseThemeDark);
        }
        setContentView(R.layout.baselayout);

        // the HIDE_ROTATION flag turns off the rotating sponsor logos in the top bar
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean hideRotation = bundle.getBoolean(HIDE_ROTATION, false);
            // Whenever the intent has any extras, this overwrites the flag, with false when
            // HIDE_ROTATION is absent, so a value set earlier through setNoSponsors is lost.
            noSponsors = hideRotation;
        }
        // The static inflater is set from each activity here and in onResume, so the screen in
        // front inflates with its own context and theme.
        inflater = LayoutInflater.from(this);
        lpwrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpfill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        middlelayout = (LinearLayout) findViewById(R.id.middlelayout);

        topProgressBar = (ProgressBar) findViewById(R.id.topProgressBar);
        txtRightText = (CustomTextView) findViewById(R.id.customButton);
        txtModuletitle = (TextView) findViewById(R.id.moduleName);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        if (!noSponsors) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
            // With 3000 ms between flips, a flipper holding the event logo and two sponsors shows
            // each logo once every nine seconds.
            viewFlipper.setFlipInterval(3000);
            viewFlipper.startFlipping();
        }

        leftpanel = (LinearLayout) findViewById(R.id.leftpanel);
        rightpanel = (ViewGroup) findViewById(R.id.rightpanel);

        topBar = (ViewGroup) findViewById(R.id.toplayout);

        topBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs before every draw of the bar and pads both sides of the flipper by the
                // wider side panel plus 8 pixels so the logo stays centred between the buttons;
                // with panels 96 and 140 pixels wide, each side gets 148.
                int totalPadding = Math.max(leftpanel.getWidth(), rightpanel.getWidth()) + 8;
                viewFlipper.setPadding(totalPadding, 0, totalPadding, 0);
                // Returning true lets the current draw go ahead.
                return true;
            }
        });

        leftActionBtn1 = (CustomImageButton) findViewById(R.id.img_left_1);
        leftActionBtn2 = (CustomImageButton) findViewById(R.id.img_left_2);
        rightActionBtn1 = (CustomImageButton) findViewById(R.id.img_right_1);
        rightActionBtn2 = (CustomImageButton) findViewById(R.id.img_right_2);
        leftTextView = (CustomTextView) findViewById(R.id.leftTextView);

        // All five views start out on this activity's onClick; setBackButton,
        // setBackButtonVisibility and setHomeButton later swap in their own listeners for the left
        // buttons.
        leftActionBtn1.setOnClickListener(this);
        leftActionBtn2.setOnClickListener(this);
        rightActionBtn1.setOnClickListener(this);
        rightActionBtn2.setOnClickListener(this);
        txtRightText.setOnClickListener(this);

        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl);
        updateGradient();
        // The top bar gradient and the status bar color both come from the current theme settings.
        GraphicsUtil.setStatusBarColor(this, ThemeUtil.getInstance().getTopColor());
        if (!noSponsors) {
            updateSponsors();
        }
        // Beacon monitoring starts only when feature 40 is present; the receiver created here is
        // registered later, in onResume.
        if (CommonsDAO.hasFeature(40)) {
            beaconBroadcastReceiver = new BeaconBroadcastReceiver(this);
            BeaconMonitor.start(this);
        }
    }

    public void hideTopBar() {
        // GONE takes the bar out of the layout, so the content below it moves up into its space.
        topBar.setVisibility(View.GONE);
    }

    /**
     * show or hide the first left button
     *
     * @param isVisible to be visible or not
     */
    public void setLeftActionBtn1Visibility(boolean isVisible) {
        if (isVisible) {
            leftActionBtn1.setVisibility(View.VISIBLE);
        } else {
            leftActionBtn1.setVisibility(View.GONE);
        }
    }

    /**
     * show or hide the second left button
     *
     * @param isVisible to be visible or not
     */
    public void setLeftActionBtn2Visibility(boolean isVisible) {
        if (isVisible) {
            leftActionBtn2.setVisibility(View.VISIBLE);
        } else {
            leftActionBtn2.setVisibility(View.GONE);
        }
    }

    /**
     * show or hide the first right button
     *
     * @param isVisible to be visible or not
     */
    public void setRightActionBtn1Visibility(boolean isVisible) {
        if (isVisible) {
            rightActionBtn1.setVisibility(View.VISIBLE);
        } else {
            rightActionBtn1.setVisibility(View.GONE);
        }
    }

    /**
     * show or hide the second right button
     *
     * @param isVisible to be visible or not
     */
    public void setRightActionBtn2Visibility(boolean isVisible) {
        if (isVisible) {
            rightActionBtn2.setVisibility(View.VISIBLE);
        } else {
            rightActionBtn2.setVisibility(View.GONE);
        }
    }

    /**
     * Set right action second button resource
     *
     * @param resourceId resource of the image button, could be image resource or drawable
     *                   resource
     * @param isDrawable if TRUE the resource represents a DRAWABLE resource
     */
    public void setRightActionBtn2Resource(int resourceId, boolean isDrawable) {
        // Unlike the three-argument overload, this one neither clears the other image slot nor
        // resets the background, so an earlier image or background can stay beneath the new one.
        rightActionBtn2.setVisibility(View.VISIBLE);
        if (isDrawable) {
            rightActionBtn2.setLayoutParams(lpwrap);
            rightActionBtn2.setBackgroundResource(resourceId);
        } else {
            rightActionBtn2.setLayoutParams(lpfill);
            rightActionBtn2.setImageResource(resourceId);
        }
        rightActionBtn2.setDrawableAsBackground(isDrawable);
    }

    public void setRightActionTextVisible(boolean visible) {
        if (visible) {
            txtRightText.setVisibility(View.VISIBLE);
        } else {
            txtRightText.setVisibility(View.GONE);
        }
    }

    public void setRightActionBtn1Enabled(boolean state) {
        rightActionBtn1.setEnabled(state);
    }

    public void setRightActionBtn2Enabled(boolean state) {
        rightActionBtn2.setEnabled(state);
    }

    public void setRightActionBtn1Visible(boolean state) {
        if (state) {
            rightActionBtn1.setVisibility(View.VISIBLE);
        } else {
            rightActionBtn1.setVisibility(View.GONE);
        }
    }

    public void setRightActionBtn2Visible(boolean state) {
        if (state) {
            rightActionBtn2.setVisibility(View.VISIBLE);
        } else {
            rightActionBtn2.setVisibility(View.GONE);
        }
    }

    public void showKeyBoard(EditText view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * A null window token is ignored, and any exception from the input method manager is printed
     * rather than thrown.
     */
    public void hideKeyBoard(IBinder ibinder) {
        try {
            if (ibinder != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ibinder, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the flipper pages in order: first the event's small logo, which starts as the
     * launcher icon, also handed to the loader, and then one page for each sponsor logo name.
     */
    private void updateSponsors() {
        ImageView imageView = new ImageView(this);
        imageView.setPadding(0, 5, 0, 5);
        imageView.setImageResource(R.mipmap.ic_launcher);
        String smallLogo = EventDAO.getEventLogo(EventEdgeApplication.EVENT_ID);
        if (!TextUtils.isEmpty(smallLogo)) {
            EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.smalllogourl) + smallLogo,
                    imageView, ContextCompat.getDrawable(this, R.mipmap.ic_launcher));
        }
        viewFlipper.addView(imageView);
        String sponsorLogo = "";
        // The DAO is asked to load the shared list only while it is null; the next check reads the
        // field again, so if it is still null, the event logo is the only page.
        if (sponsorsList == null)
            AboutSponsorsDAO.loadSponsorsListForTopBar();
        if (sponsorsList != null)
            for (int i = 0; i < sponsorsList.size(); i++) {
                sponsorLogo = sponsorsList.get(i);
                imageView = new ImageView(this);
                imageView.setPadding(0, 5, 0, 5);
                // Each sponsor name is appended to imageUrl, and the loader fills the view once
                // the image arrives.
                EventEdgeApplication.mImageLoader.get(imageUrl + sponsorLogo, imageView);
                viewFlipper.addView(imageView);
            }
    }

    protected void updateGradient() {
        try {
            // Any exception while applying the gradient is caught and ignored, leaving the bar's
            // previous background in place.
            GraphicsUtil.setBackground(topBar, ThemeUtil.getInstance().getTopBarGradient());
        } catch (Exception e) {

        }
    }

    protected void setTopBarColor(final int color) {
        try {
            // Exceptions are ignored here too, for example when the bar view has not been found
            // yet.
            topBar.setBackgroundColor(color);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(final View v) {
        // The two left checks are separate ifs, while the right pair is an if/else; ids of other
        // views, including the right text view, match none of them and trigger no callback.
        if (v.getId() == R.id.img_left_1) {
            onLeftActionButton1Click();
        }
        if (v.getId() == R.id.img_left_2) {
            onLeftActionButton2Click();
        }
        if (v.getId() == R.id.img_right_1) {
            onRightActionButton1Click();
        } else if (v.getId() == R.id.img_right_2) {
            onRightActionButton2Click();
        }
    }

    public void setBackButton() {
        setLeftActionBtn1Visibility(true);
        // The theme's back and home attributes are read in that order, so index 0 gives the back
        // icon for the first left button and index 1 the home icon for the second; -1 is returned
        // when an attribute is missing.
        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.back, R.attr.home});
        leftActionBtn1.setImageResource(ta.getResourceId(0, -1));
        leftActionBtn2.setImageResource(ta.getResourceId(1, -1));
        ta.recycle();

        setLeftActionBtn2Visibility(true);
        // These listeners replace this activity's onClick on both left buttons, so
        // onLeftActionButton1Click and onLeftActionButton2Click stop firing after this call.
        leftActionBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                jumpToDashboard();
            }
        });
        leftActionBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void jumpToDashboard() {
        // Set before finish so onPause, which runs as the activity finishes, picks the dashboard
        // transition.
        isJumpToDashboard = true;
        Intent intent = new Intent(BaseActivity.this, DashBoardActivity.class);
        // CLEAR_TOP reuses a dashboard already in the task and removes the activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sync", false);
        startActivity(intent);

        finish();
    }

    /**
     * Hiding affects only the first left button, and the second keeps its current visibility; in
     * both cases the second button's listener becomes the dashboard jump, while the first button's
     * listener is left unchanged.
     */
    public void setBackButtonVisibility(boolean isVisible) {
        if (isVisible) {
            TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.back, R.attr.home});
            setLeftActionBtn1Visibility(true);
            leftActionBtn1.setImageResource(ta.getResourceId(0, -1));
            leftActionBtn2.setImageResource(ta.getResourceId(1, -1));
            ta.recycle();
            setLeftActionBtn2Visibility(true);
        } else {
            setLeftActionBtn1Visibility(false);
        }
        leftActionBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                jumpToDashboard();
            }
        });
    }

    public void setHomeButton() {
        setLeftActionBtn2Visibility(true);
        // getDrawableByTheme takes the dark resource first, so the plain home icon is used for the
        // dark theme and the black one for the light theme.
        leftActionBtn2.setImageDrawable(getDrawableByTheme(R.drawable.home,
                R.drawable.home_black));
        leftActionBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Set before navigating up so that, if this activity finishes, onPause uses the
                // dashboard transition.
                isJumpToDashboard = true;

                Intent upIntent = new Intent(BaseActivity.this, DashBoardActivity.class);
                upIntent.putExtra("ARG_HOME_MENU", true);

                NavUtils.navigateUpTo(BaseActivity.this, upIntent);
            }
        });
    }

    /**
     * The button is made visible first; with useTheme, resId is treated as a theme attribute and
     * replaced by the resource it points to, or -1 if the theme has none. A result of zero or less
     * skips the rest, leaving the button visible with its old look. Background mode sets the
     * background and clears the image; image mode sets the image and makes the background
     * transparent.
     */
    public void setLeftActionBtn1Resource(int resId, boolean isDrawable, boolean useTheme) {
        setLeftActionBtn1Visibility(true);
        TypedArray ta = null;
        if (useTheme) {
            ta = getTheme().obtainStyledAttributes(new int[]{resId});
            resId = ta.getResourceId(0, -1);
            ta.recycle();
        }

        if (resId > 0) {
            if (isDrawable) {
                leftActionBtn1.setLayoutParams(lpwrap);
                leftActionBtn1.setBackgroundResource(resId);
                leftActionBtn1.setImageDrawable(null);
            } else {
                leftActionBtn1.setLayoutParams(lpfill);
                leftActionBtn1.setImageResource(resId);
                leftActionBtn1.setBackgroundColor(0);
            }
            leftActionBtn1.setDrawableAsBackground(isDrawable);
        }
    }

    /**
     * Same steps as setLeftActionBtn1Resource, applied to the second left button.
     */
    public void setLeftActionBtn2Resource(int resId, boolean isDrawable, boolean useTheme) {
        setLeftActionBtn2Visibility(true);
        TypedArray ta = null;
        if (useTheme) {
            ta = getTheme().obtainStyledAttributes(new int[]{resId});
            resId = ta.getResourceId(0, -1);
            ta.recycle();
        }
        if (resId > 0) {
            if (isDrawable) {
                leftActionBtn2.setLayoutParams(lpwrap);
                leftActionBtn2.setBackgroundResource(resId);
                leftActionBtn2.setImageDrawable(null);
            } else {
                leftActionBtn2.setLayoutParams(lpfill);
                leftActionBtn2.setImageResource(resId);
                leftActionBtn2.setBackgroundColor(0);
            }
            leftActionBtn2.setDrawableAsBackground(isDrawable);
        }
    }

    /**
     * Same steps as setLeftActionBtn1Resource, applied to the first right button.
     */
    public void setRightActionBtn1Resource(int resId, boolean isDrawable, boolean useTheme) {
        setRightActionBtn1Visibility(true);
        TypedArray ta = null;
        if (useTheme) {
            ta = getTheme().obtainStyledAttributes(new int[]{resId});
            resId = ta.getResourceId(0, -1);
            ta.recycle();
        }
        if (resId > 0) {
            if (isDrawable) {
                rightActionBtn1.setLayoutParams(lpwrap);
                rightActionBtn1.setBackgroundResource(resId);
                rightActionBtn1.setImageDrawable(null);
            } else {
                rightActionBtn1.setLayoutParams(lpfill);
                rightActionBtn1.setImageResource(resId);
                rightActionBtn1.setBackgroundColor(0);
            }
            rightActionBtn1.setDrawableAsBackground(isDrawable);
        }
    }

    /**
     * Same steps as setLeftActionBtn1Resource, applied to the second right button.
     */
    public void setRightActionBtn2Resource(int resId, boolean isDrawable, boolean useTheme) {
        setRightActionBtn2Visibility(true);
        TypedArray ta = null;
        if (useTheme) {
            ta = getTheme().obtainStyledAttributes(new int[]{resId});
            resId = ta.getResourceId(0, -1);
            ta.recycle();
        }
        if (resId > 0) {
            if (isDrawable) {
                rightActionBtn2.setLayoutParams(lpwrap);
                rightActionBtn2.setBackgroundResource(resId);
                rightActionBtn2.setImageDrawable(null);
            } else {
                rightActionBtn2.setLayoutParams(lpfill);
                rightActionBtn2.setImageResource(resId);
                rightActionBtn2.setBackgroundColor(0);
            }
            rightActionBtn2.setDrawableAsBackground(isDrawable);
        }
    }

    /**
     * set the resource of the right action 2 button for the light and dark theme<br>
     * This method takes two resource id's, one for the light theme and one for the dark
     * theme.
     *
     * @param resIdDark  resource id for the dark theme
     * @param resIdLight resource id for the light theme
     */
    public void setRightActionBtn2Resource(int resIdDark, int resIdLight) {
        setRightActionBtn2Visibility(true);
        // Base theme 0 picks the light id and any other value the dark id; note that the dark id
        // is the first parameter.
        rightActionBtn2.setImageResource(
                ThemeUtil.getInstance().getBaseTheme() == 0 ? resIdLight : resIdDark);
    }

    /**
     * get drawable based on theme
     */
    public Drawable getDrawableByTheme(int resIdDark, int resIdLight) {
        // Follows the same 0-means-light rule as onCreate, loading the drawable fresh on each
        // call.
        final int theme = ThemeUtil.getInstance().getBaseTheme();
        return ContextCompat
                .getDrawable(this, theme == 0 ? resIdLight : resIdDark);
    }

    /**
     * Dark id first, light id second, as in the other two-resource setters.
     */
    public void setRightActionBtn1Resource(int resIdDark, int resIdLight) {
        setRightActionBtn1Visibility(true);
        rightActionBtn1.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? resIdLight
                : resIdDark);
    }

    public void setLeftActionBtn1Resource(int resIdDark, int resIdLight) {
        setLeftActionBtn1Visibility(true);
        leftActionBtn1.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? resIdLight
                : resIdDark);
    }

    public void setLeftActionBtn2Resource(int resIdDark, int resIdLight) {
        setLeftActionBtn2Visibility(true);
        leftActionBtn2.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? resIdLight
                : resIdDark);
    }

    public CustomImageButton getRightActionBtn2() {
        return rightActionBtn2;
    }

    public CustomImageButton getRightActionBtn1() {
        return rightActionBtn1;
    }

    protected LinearLayout getLeftPanel() {
        return leftpanel;
    }

    protected ViewGroup getRightPanel() {
        return rightpanel;
    }

    public LinearLayout getMiddleContent() {
        return middlelayout;
    }

    /**
     * Set the module name
     *
     * @param moduleNameResourceId name to be set
     */
    public void setModuleName(int moduleNameResourceId) {
        txtModuletitle.setText(moduleNameResourceId);
    }

    public void setModuleNameByFeature(int featureId) {
        txtModuletitle.setText(getModuleTitleByFeature(featureId));
    }

    /**
     * Shares the cached module with getModuleTitleByFeature, so whichever runs first fixes the
     * module; defaultText is returned when no module is found or its empty text is null or empty.
     */
    public String getModuleEmptyText(final int featureId, String defaultText) {
        if (moduleVo == null) {
            moduleVo = DashBoardDAO.getModuleVO(featureId, EventEdgeApplication.EVENT_ID);
        }
        if (moduleVo != null) {
            final String emptyTxt = moduleVo.getEmptyText();
            if (TextUtils.isEmpty(emptyTxt)) {
                return defaultText;
            } else {
                return emptyTxt;
            }
        } else {
            return defaultText;
        }
    }

    /**
     * set the name as Details for displaying in the title bar
     */
    public void setDetailModuleName() {
        if (txtModuletitle != null)
            txtModuletitle.setText(AppStringsDAO.getAppString(this, 1016));
    }

    /**
     * Get the module name set to text view
     *
     * @return module name
     */
    public String getModuleName() {
        return txtModuletitle.getText().toString();
    }

    /**
     * Set the module name
     *
     * @param moduleNameText name to be set
     */
    public void setModuleName(String moduleNameText) {
        // A null or empty name is ignored, which keeps the title already shown.
        if (txtModuletitle != null && !TextUtils.isEmpty(moduleNameText))
            txtModuletitle.setText(moduleNameText);
    }

    public void startFlipping() {
        viewFlipper.startFlipping();
    }

    public void stopFlipping() {
        viewFlipper.stopFlipping();
    }

    public void showProgressDialog(String msg) {
        // One dialog instance is reused, and each call replaces its message and shows it again.
        if (pd == null) pd = new ProgressDialog(this);
        pd.setMessage(msg);
        pd.show();
    }

    public void stopProgressDialog() {
        // Does nothing if no dialog has been created yet.
        if (pd != null) pd.dismiss();
    }

    public void showProgressBar() {
        if (topProgressBar != null) topProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopProgressBar() {
        if (topProgressBar != null) topProgressBar.setVisibility(View.GONE);
    }

    protected int getDisplayWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Reads the default display's metrics on every call, so the result reflects the current
        // orientation.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    protected int getDisplayHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    public void setLeftText(String text) {
        leftTextView.setText(text);
        leftTextView.setVisibility(View.VISIBLE);
    }

    public void hideLeftText() {
        leftTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Takes effect only if set before onCreate reads the flag, and even then an intent with extras
     * overwrites it there.
     */
    public void setNoSponsors(boolean noSponsors) {
        this.noSponsors = noSponsors;
    }

    protected int getEnterAnimation() {
        // Used in onCreate as the opening transition; subclasses may override it.
        return R.anim.activity_open_translate;
    }

    protected int getExitAnimation() {
        return R.anim.activity_close_translate_left;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Transitions are chosen only when the activity is finishing; the search screen, a
        // dashboard jump, and every other case each get their own pair of animations.
        if (isFinishing()) {
            if (this instanceof UniversalSearchActivity) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (isJumpToDashboard) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.activity_close_translate);
            } else {
                overridePendingTransition(R.anim.activity_open_translate_right, R.anim.activity_close_translate);
            }
        }
        // Both receivers are unregistered here to match the registration in onResume, so no
        // broadcast reaches a paused activity.
        if (beaconBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconBroadcastReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(croutonBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pointing the static inflater at this activity again on resume makes it belong to the
        // screen now in front.
        inflater = LayoutInflater.from(this);

        if (beaconBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(beaconBroadcastReceiver,
                    BeaconBroadcastReceiver.intentFilter);
        }
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(croutonBroadcastReceiver, new IntentFilter(BROADCAST_EARN_POINTS));
    }

    @Override
    public void onImageDownload(int imageIndex) {
    }

    public void showOfflineError() {
        // Shows app string 1021 in a snackbar anchored to the middle layout; nothing is shown if
        // that layout was never found.
        if (middlelayout != null)
            CommonUtil.showSnackbar(this, middlelayout,
                    AppStringsDAO.getAppString(this, 1021));
    }
}
