/*
 * Shows a full-screen, swipeable sequence of guide images for the current event and closes when
 * the user is done. onCreate applies language resources and then builds the window and layout. It
 * then looks up views, wires listeners and finally loads image names from CoachMarkDAO into an
 * inner pager adapter. The adapter turns each name into a URL and loads it through the
 * application's shared Volley image loader, with a Callback hiding each page's progress bar. A
 * Skip button shows on every page but the last, where a Done button takes its place.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CoachMarkActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TextView txtDone, txtSkip;
    private CirclePageIndicator circlePageIndicator;
    /**
     * Image names from CoachMarkDAO in page order; assigned in setValues and read by the page
     * listener to detect the last page.
     */
    private ArrayList<String> imageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any layout is inflated, so the views built below
        // come after the event's language update.
        LanguagesDAO.updateResources(getBaseContext(), EventEdgeApplication.EVENT_ID);
        super.onCreate(savedInstanceState);
        // Outside debug mode the window is marked secure, which keeps its content out of
        // screenshots and non-secure displays.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Order matters: views must exist before listeners are attached to them, and setValues
        // must run before setListeners' page callback can fire, since that callback reads
        // imageList.
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void init() {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.coachmark_activity);
    }

    private void findAllViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        txtDone = (TextView) findViewById(R.id.txtDone);
        txtSkip = (TextView) findViewById(R.id.txtSkip);
        txtSkip.setText(AppStringsDAO.getAppString(this, 1074));
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.pageControl);
        txtDone.setText(AppStringsDAO.getAppString(this, 1073));
        ColorDrawable colorDrawable = new ColorDrawable(GraphicsUtil.parseColor("#22FFFFFF"));
        GraphicsUtil.setBackground(txtSkip, colorDrawable);
    }

    /**
     * Shows exactly one of the two buttons: Done on the last page and Skip on any other.
     */
    private void checkIsLastPage(boolean isLast) {
        if (isLast) {
            txtDone.setVisibility(View.VISIBLE);
            txtSkip.setVisibility(View.GONE);
        } else {
            txtDone.setVisibility(View.GONE);
            txtSkip.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registered on the indicator rather than the pager, because setViewPager makes the
        // indicator the pager's page listener and it forwards page changes here.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // With three images, selecting index 2 shows Done; swiping back to index 1 shows
                // Skip again.
                checkIsLastPage(i == imageList.size() - 1);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void setValues() {
        imageList = CoachMarkDAO.getCoachMarkImages();
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(this, imageList);
        viewPager.setAdapter(imagePagerAdapter);
        circlePageIndicator.setViewPager(viewPager);
        // onPageSelected does not fire for the first page, so the starting state is set here: a
        // single image shows Done at once, and more than one shows Skip.
        checkIsLastPage(imageList.size() == 1);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<String> list;
        private String imageUrl;

        public ImagePagerAdapter(Context context, ArrayList<String> list) {
            this.context = context;
            this.list = list;
            // Prefix shared by every page; each page appends its own list entry to form the full
            // image URL.
            imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.coachmark_image_url);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = getLayoutInflater().inflate(R.layout.coachmark_image_view, null);
            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.imageView);
            // The view displays the image, while the separate get call below only reports
            // completion to Callback, which hides this page's progress bar.
            imageView.setImageUrl(imageUrl+ list.get(position), EventEdgeApplication.mImageLoader);
            EventEdgeApplication.mImageLoader.get(imageUrl + list.get(position), new Callback(view.findViewById(R.id.progressBar)));
            // Tapping the image on the last page also closes the activity, just like Done.
            if (position == getCount() - 1) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated page view itself, so an identity comparison
            // matches it.
            return view == o;
        }

    }

    private class Callback implements ImageLoader.ImageListener {
        private View view;

        public Callback(View view) {
            this.view = view;
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
            // Volley can call back immediately with no bitmap while the request is still pending,
            // so the progress bar stays until a real bitmap arrives.
            if (imageContainer != null && imageContainer.getBitmap() != null) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure the progress bar is hidden as well, leaving the page without an image.
            view.setVisibility(View.GONE);
        }
    }


}
