/*
 * Displays one photo-stream image with an optional caption, loaded through the application's
 * shared Volley ImageLoader and scaled to fit 800×800 before display. onCreateView restores the
 * caption flag, onActivityCreated calls init, and init wires the views and listeners and then
 * calls showImage. The view toggles between a progress bar, the image and a retry button, driven
 * by showImage and the image listener. Tapping the image tells a PhotoStreamDetailActivity host
 * and fades the caption in or out. The caption flag survives recreation through the saved instance
 * state.
 */
package com.ralnevel.android.eventedge.photostream;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.TouchImageView;

public class PhotoStreamImageFragment extends BaseFragment
{
	/**
	 * The text key is written only for non-empty captions, so a missing key means the page has no
	 * caption.
	 */
	private static final String ARG_IMAGE_NAME = "arg_image_name";
	private static final String ARG_IMAGE_TEXT = "arg_image_text";
	private static final String CAPTIONVISIBLE = "captionvisible";

	private RelativeLayout captionLayout;
	private ProgressBar progressBar;
	public TouchImageView imageView;
	private Button btnTryAgain;
	private final int ANIMATION_DURATION = 300;
	private TextView txt_caption;
	private Animation anim_fade_in, anim_fade_out;
	/**
	 * Flipped on every image tap, even when there is no caption, and saved under CAPTIONVISIBLE.
	 */
	private Boolean isCaptionVisible = true;
	private ImageLoader.ImageContainer imageContainer;

	public PhotoStreamImageFragment()
	{
	}

	/**
	 * For example, newInstance(url, "") stores only the URL, so showImage hides the caption layout
	 * for that page.
	 */
	public static PhotoStreamImageFragment newInstance(String url, String imageText)
	{
		PhotoStreamImageFragment fragment = new PhotoStreamImageFragment();
		Bundle arg = new Bundle();
		arg.putString(ARG_IMAGE_NAME, url);

		if (!TextUtils.isEmpty(imageText))
		{
			arg.putString(ARG_IMAGE_TEXT, imageText);
		}

		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public static PhotoStreamImageFragment newInstance(String url)
	{
		return newInstance(url, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A first creation starts with the caption shown, while a recreation restores the value
		// written in onSaveInstanceState.
		if (savedInstanceState == null)
		{
			isCaptionVisible = true;
		}
		else
		{
			isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
		}
		View view = inflater.inflate(R.layout.photostream_image_fragment, container, false);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// init needs getView(), which is only non-null after onCreateView has returned the
		// inflated layout.
		init();
	}
	
	/**
	 * Applies isCaptionVisible to the caption layout once at setup, with the matching fade.
	 */
	private void setValues()
	{
		if (isCaptionVisible)
		{
			captionLayout.setVisibility(View.VISIBLE);
			captionLayout.startAnimation(anim_fade_in);
		}
		else
		{
			captionLayout.setVisibility(View.GONE);
			captionLayout.startAnimation(anim_fade_out);
		}
	}

	private void init()
	{
		anim_fade_in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		anim_fade_in.setDuration(900);

		// load the animation
		anim_fade_out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

		// set animation duration
		anim_fade_out.setDuration(900);
		
		imageView = (TouchImageView) getView().findViewById(R.id.iv_photo);
		progressBar = (ProgressBar) getView().findViewById(R.id.ProgressBar1);
		btnTryAgain = (Button) getView().findViewById(R.id.btnTryAgain);
		btnTryAgain.setText(AppStringsDAO.getAppString(getActivity(),1082));
		txt_caption = (TextView) getView().findViewById(R.id.txt_caption);
		txt_caption.setMovementMethod(new ScrollingMovementMethod());
		captionLayout = (RelativeLayout) getView().findViewById(R.id.captionLayout);
		captionLayout.setBackgroundColor(getResources().getColor(R.color.photstream_gray));
		setValues();

		btnTryAgain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Offline taps are ignored, so the retry button stays visible.
				if (NetworkUtil.isOnline(getActivity()))
				{
					showImage();
				}
			}
		});

		imageView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The host is notified before the caption state changes.
				if (getActivity() instanceof PhotoStreamDetailActivity)
					((PhotoStreamDetailActivity)getActivity()).OnclickofImageview();
				if (captionLayout != null&&getArguments()!=null)
				{
						// The fade runs only when the page has caption text, but the flag below
						// still flips.
						if(!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT))){
							if (isCaptionVisible)
							{
								captionLayout.setVisibility(View.GONE);
								captionLayout.startAnimation(anim_fade_out);

							}
							else
							{
								captionLayout.setVisibility(View.VISIBLE);
								captionLayout.startAnimation(anim_fade_in);
							}
						}	
				}
				isCaptionVisible = !isCaptionVisible;

			}
		});
		// Runs last, so the retry button and tap handling are already in place when loading
		// starts.
		showImage();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A name starting with "http" is used as is. Any other name is appended to EE_BASE_URL plus
	 * the url_photostream string, so "a.jpg" becomes base + path + "a.jpg". A missing or empty
	 * name goes straight to the error view.
	 */
	private void showImage()
	{
		String imageUrl = "";
		if(!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_NAME))){	
		if (!getArguments().getString(ARG_IMAGE_NAME).startsWith("http"))
			imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + getArguments().getString(ARG_IMAGE_NAME);
			else
			imageUrl=getArguments().getString(ARG_IMAGE_NAME);
		
		imageContainer = EventEdgeApplication.mImageLoader.get(imageUrl, backgroundImageListener);
		// No bitmap here means a network fetch is needed. When offline, the method shows a message
		// and the retry button and returns before setting up the caption.
		if (imageContainer.getBitmap() == null)
		{
			if (!NetworkUtil.isOnline(getActivity()))
			{
				showMessage(getActivity(), AppStringsDAO.getAppString(getActivity(),1021));
				showErrorView(true);
				return;
			}
			// The spinner stays up until the listener calls showErrorView, which hides it in both
			// outcomes.
			progressBar.setVisibility(View.VISIBLE);
			btnTryAgain.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT)))
			{
				txt_caption.setVisibility(View.VISIBLE);
		if (txt_caption != null)
		{
					txt_caption.setVisibility(View.VISIBLE);
				txt_caption.setText(getArguments().getString(ARG_IMAGE_TEXT));
					}
			}
			else
			{
				captionLayout.setVisibility(View.GONE);
			}
		}else{
			showErrorView(true);
		}
	}

	/**
	 * The progress bar is hidden in both cases. true shows only the retry button, and false shows
	 * only the image.
	 */
	private void showErrorView(boolean error)
	{
		progressBar.setVisibility(View.GONE);
		if (error)
		{
			imageView.setVisibility(View.GONE);
			btnTryAgain.setVisibility(View.VISIBLE);
		}
		else
		{
			imageView.setVisibility(View.VISIBLE);
			btnTryAgain.setVisibility(View.GONE);
		}
	}

	/**
	 * A response without a bitmap counts as an error, the same as a Volley failure.
	 */
	private ImageLoader.ImageListener backgroundImageListener = new ImageLoader.ImageListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			showErrorView(true);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
		{
			if (response.getBitmap() == null)
			{
				showErrorView(true);
			}
			else
			{
				showErrorView(false);
				// resize image and set to view
				imageView.setImageBitmap(ScalingUtilities.createScaledBitmap(response.getBitmap(), 800, 800, ScalingUtilities.ScalingLogic.FIT));
			}
		}
	};

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Drops the view's reference to the displayed bitmap when the fragment's view is torn
		// down.
		if (imageView != null)
			imageView.setImageBitmap(null);
	}

	
	/**
	 * @return the {@link ImageView}
	 */
	public ImageView getImageView()
	{
		// null until init has run.
		return imageView;
	}

}
