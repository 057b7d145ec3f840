/*
 * Screen for picking a photo, giving it a title and uploading it. init inflates the layout into
 * the middle content, sets the action buttons and installs a ChoosePhotoFragment under a tag.
 * setViews then makes the preview image ask that fragment for a new photo. The fragment reports
 * back through onImageSelect, which fills the preview and the path field. The save button reads
 * that path before starting UploadPhotoTask. init must run before setViews, because setViews reads
 * the inflated view.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.util.Constants;

import java.io.File;

public class PhotoStreamUploadActivity extends BaseActivity implements ChoosePhotoFragment.OnPhotoChooseListener
{
	/**
	 * Null until onImageSelect sets it; the save button checks this before uploading.
	 */
	private String path;

	private EditText editTitle;
	private ImageView image;
	private UploadPhotoTask taskUpload;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		init();
		setViews();
	}

	private View view;

	private void init()
	{
		// Kept in a field because setViews finds its child views in this inflated view.
		view = LayoutInflater.from(this).inflate(R.layout.photostream_upload, getMiddleContent());

		setLeftActionBtn1Resource(R.drawable.cancel, R.drawable.cancel_black);
		setRightActionBtn1Resource(R.drawable.save, R.drawable.save_black);
		setModuleNameByFeature(32);
		
		int photoSize = getResources().getDimensionPixelSize(R.dimen.picture_upload_preview_size);
		ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, photoSize, photoSize);
		// The tag must match the one getChoosePhotoFragment looks up.
		getSupportFragmentManager().beginTransaction().replace(R.id.choosePhotoFragment, choosePhotoFragment, "ChoosePhotoFragment").commit();
	}

	private ChoosePhotoFragment getChoosePhotoFragment()
	{
		// Gives null if no fragment with this tag is attached.
		ChoosePhotoFragment choosePhotoFragment = (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
		return choosePhotoFragment;
	}

	private void setViews()
	{
		image = (ImageView) view.findViewById(R.id.img);
		editTitle = (EditText) view.findViewById(R.id.editTitle);
		editTitle.setHint(AppStringsDAO.getAppString(this,1050));
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChoosePhotoFragment fragment = getChoosePhotoFragment();
				if (fragment != null)
				{
					// The chosen image comes back through onImageSelect.
					fragment.chooseNewPhoto(PhotoStreamUploadActivity.this);
				}
			}
		});
	}

	private void uploadFile(String title)
	{
		File file = new File(path);


			taskUpload = new UploadPhotoTask(this, file, title);
			taskUpload.execute();

		// The activity finishes right after starting the task, returning the path under the "path"
		// extra.
		Intent data = new Intent();
		data.putExtra("path", path);
		setResult(RESULT_OK, data);
		finish();

	}

	@Override
	public void onLeftActionButton1Click()
	{
		finish();
	}

	@Override
	public void onLeftActionButton2Click()
	{
	}

	@Override
	public void onRightActionButton1Click()
	{
		// Both null and empty paths skip the upload and show a message instead.
		if (path != null && path.length() > 0)
		{
			uploadFile(editTitle.getText().toString().trim());
		}
		else
		{
			showMessage(this, AppStringsDAO.getAppString(this,1304));
		}
	}

	@Override
	public void onRightActionButton2Click()
	{
	}

	@Override
	public void onImageSelect(Bitmap bitmap, String path)
	{
		image.setImageBitmap(bitmap);
		// Replaces any earlier choice, so only the last selected photo is uploaded.
		this.path = path;
	}

}
