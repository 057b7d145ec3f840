package com.ralnevel.android.eventedge.photostream;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeleteFileTask;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads a photo in the background. It encodes the image file as Base64 with CommonUtil, puts it
 * and the caption into the request JSON, sends it with PhotoStreamAPI.addPhoto, then deletes the
 * local file. On the main thread, onPostExecute calls the optional onUploadDone callback and then
 * sends a local broadcast carrying the response code. The varargs paths are ignored, and the file
 * comes from the constructor.
 */
public class UploadPhotoTask extends AsyncTask<String, Void, Integer>
{
	private static final String TAG="uploading";
	private Context context;
	private File file;
	private String title;

	public UploadPhotoTask(Context context, File f, String title)
	{
		this.context = context;
		this.file = f;
		this.title = title;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... paths)
	{
		// Stays null if uploadMedia throws, and that null is what gets broadcast as "code".
		Integer result = null;

		try
		{
			result = uploadMedia(file.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	private int uploadMedia(String filepath) throws Exception
	{
		// Returned when encoding gives an empty string, in which case no request is sent and the
		// file is kept.
		int code = -1;

		String imageScaledBase64 = CommonUtil.getBitmapInBase64(filepath);
		if (!TextUtils.isEmpty(imageScaledBase64))
		{
			if (EventEdgeApplication.isInDebug)
			{
				Log.d(TAG, "Uploading media: " + filepath + " , Length:" + imageScaledBase64.length());
			}
			JSONObject json = AccountsAPI.getEERequestJSONObject();

			json.put("photo_image", imageScaledBase64);
			json.put("caption", title);

			JSONObject response = PhotoStreamAPI.addPhoto(json);
			if (EventEdgeApplication.isInDebug)
			{
				Log.d(TAG, "Upload Response: " + response);
			}
			// delete uploaded file
			DeleteFileTask df = new DeleteFileTask();
			// Runs after any response returns, whatever its code.
			df.delete(filepath);

			// optInt yields 0 when the response has no "code".
			code = response.optInt("code");
		}

		return code;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		if (monUploadDone != null)
		{
			// The callback runs before the broadcast is sent.
			monUploadDone.onComplete();
		}
		Intent intent = new Intent(BROADCAST_ACTION_PHOTO_UPLOAD);
		intent.putExtra("code", result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	onUploadDone	monUploadDone;
	/**
	 * Receivers register for this action through LocalBroadcastManager to learn the result.
	 */
	public static final String	BROADCAST_ACTION_PHOTO_UPLOAD = "com.ralnevel.android.eventedge.photoupload";

	public void setOnUploadDone(onUploadDone uploadDone)
	{
		monUploadDone = uploadDone;
	}

	public interface onUploadDone
	{
		public void onComplete();
	}
}
