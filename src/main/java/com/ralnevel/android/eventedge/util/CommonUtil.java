/*
 * Static helpers shared across the app, covering several areas: decoding, scaling, rotating and
 * saving images; Base64 encoding; string conversions; and stored flags. It also runs SQL
 * statements and preference writes that arrive as JSON on the shared thread pool, builds HTTPS
 * URLs with encoded query parameters, and shows snackbars, toasts and alerts. The classes keep no
 * state of their own beyond two constant arrays; flags go through SharedPreferenceUtil or
 * EventPreferenceUtil. Image methods recycle the bitmap they replace, so callers should use only
 * the returned bitmap afterwards.
 */
package com.ralnevel.android.eventedge.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is helper class where i have gathered {@link CommonUtil} static method
 * which are used across the project.<br>
 */
public class CommonUtil {
	/**
	 * State sets for a view drawable: the pressed state, and below it the same attribute negated,
	 * which in Android state matching means the state must be absent.
	 */
	static final int[] PRESSED=new int[] {
		   android.R.attr.state_pressed,
		 };
		 static final int[] DEFAULT=new int[] {
		   -android.R.attr.state_pressed,
		 };

	/**
	 * Decodes a file subsampled toward the upload target size, then applies the EXIF rotation, and
	 * otherwise scales to fit the target; returns null when any step throws, including when the
	 * file cannot be decoded.
	 */
	public static Bitmap getLargeEfficientBitmap(
			Context context,
			String filePath) {

		Bitmap bitmap = null;
		try {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);

			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
			// allocated, so the size is known before the real decode.
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, bfo);

			int sampleSize = 1;
			// Doubles the sample size while a further halving would still meet both targets. With
			// a 4000x3000 file and targets of 1000 and 750: step 1 gives 2000x1500, so the size
			// becomes 2; step 2 gives 1000x750, so it becomes 4; step 3 gives 500, which stops the
			// loop. The decode is then about 1000x750.
			while (bfo.outWidth / sampleSize / 2 >= Constants.UploadImage.mDstWidth
					&& bfo.outHeight / sampleSize / 2 >= Constants.UploadImage.mDstHeight) {
				sampleSize = sampleSize * 2;
			}

			// A size of 1 means the image is already near or below the target, so it is decoded at
			// full size with default options.
			if (sampleSize > 1) {
				BitmapFactory.Options bfo1 = new BitmapFactory.Options();
				bfo1.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(filePath, bfo1);
			} else {
				bitmap = BitmapFactory.decodeFile(filePath);
			}

			Matrix matrix = new Matrix();
			// Each rotation case returns right after rotating, so a rotated image skips the
			// fit-to-target check below and keeps its sampled size.
			ExifInterface exif = new ExifInterface(filePath);
			int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation==ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
				return Bitmap
						.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), matrix, true);
			}else if (orientation==ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				return Bitmap
						.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), matrix, true);
			}else if(orientation==ExifInterface.ORIENTATION_ROTATE_270){
				matrix.postRotate(270);
				return Bitmap
						.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), matrix, true);
			}
			// FIT scaling keeps the aspect ratio inside the target box; the original is recycled
			// only after the scaled copy exists.
			if(bitmap.getWidth()>Constants.UploadImage.mDstWidth || bitmap.getHeight()>Constants.UploadImage.mDstHeight){
				Log.d("ImageBitmap", "Original Bitmap-->"+bitmap.getWidth()+"-"+bitmap.getHeight());
				Bitmap scaledBitmap=ScalingUtilities.createScaledBitmap(bitmap,
						Constants.UploadImage.mDstWidth,
						Constants.UploadImage.mDstHeight,
						ScalingUtilities.ScalingLogic.FIT);
				bitmap.recycle();
				bitmap=scaledBitmap;
				Log.d("ImageBitmap", "Scaled   Bitmap-->"+bitmap.getWidth()+"-"+bitmap.getHeight());
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns for rotated images.
			System.gc();
		}
		return null;
	}
	/**
	 * Used to save image to a temporary location
	 * 
	 * @param image
	 *            -> {@link Bitmap} image that needs to be saved.
	 * @param imageName
	 *            -> Image name with extenstion.
	 * @return Absolute url of the image where image is saved
	 */
	public static String saveImageTemparary(Bitmap image, String imageName){
		return downloadImageAt(image, imageName, EventEdgeApplication.tmpFileUrl);
	}
	
	/**
	 * Writes the bitmap into savePath and returns its absolute path, or null on any failure. The
	 * extension check ignores case: "photo" becomes "photo.jpg" and is written as JPEG, while
	 * "a.PNG" keeps its name and is written as PNG. Quality 95 applies to JPEG.
	 */
	public static String downloadImageAt(Bitmap image, String imageName, String savePath){
		String imgName=imageName;
		if (!imgName.toLowerCase().endsWith(".jpg")
				&& !imgName.toLowerCase().endsWith(".png")) {
			imgName = imgName + ".jpg";
		}
		File imagePath = new File(savePath,
				imgName);
		OutputStream fout = null;
		try {
			verifyDirectoryExist(savePath);
			// If the directory or stream cannot be made, fout stays null; compress then throws
			// below, and the result is null.
			fout = new FileOutputStream(imagePath);
		} catch (Exception e) {
		}
		boolean saved = false;
		try {
			saved = image.compress(imgName.toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, fout);
			// A failure when closing also counts as not saved, so a path is returned only when
			// compress, flush and close all succeed.
			fout.flush();
		} catch (Exception e) {
			saved = false;
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (Exception e) {
				saved = false;
			}
		}

		return saved ? imagePath.getAbsolutePath() : null;
	}
	/**
	 * Used to save image to a temporary location
	 * 
	 * @param image
	 *            -> {@link Bitmap} image that needs to be saved.
	 * @return Absolute url of the image where image is saved
	 */
	public static String saveImageTemparary(Bitmap image){
		// The name is the current time in milliseconds, so two calls in the same millisecond write
		// the same file.
		return saveImageTemparary(image, String.valueOf(System.currentTimeMillis()));
	}
	/**
	 * This will check the directory and create it if it doesn't exist
	 * 
	 * @param directory
	 *            to be verified
	 */
	public static void verifyDirectoryExist(String directory) {
		try {
			File f = new File(directory);
			if (!f.exists()) {
				// The result of mkdirs is not checked; a directory that could not be made shows up
				// later, when the output stream fails to open.
				f.mkdirs();
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Verify that the string argument is formatted in a valid format for email
	 * addresses
	 * 
	 * @param email
	 *            address id
	 * @return true if address is valid otherwise false.
	 */
	public static boolean isEmailValid(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		Pattern pattern = Pattern
				.compile("[a-zA-Z0-9\\+\\'\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	/**
	 * Gives base 64 encoded string of the bitmap
	 * 
	 * @param bitmap
	 *            image.
	 * @return base 64 encoded string of passed image.
	 */
	public static String getBitmapBase64(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream;
		byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
		byte[] byte_arr = byteArrayOutputStream.toByteArray();
		// Base64 is not imported, so this resolves to a class of that name in this package, not
		// android.util.Base64.
		String image_str = Base64.encodeBytes(byte_arr);
		return image_str;
	}
	/**
	 * Convert string to int
	 * 
	 * @param integer
	 *            to convert
	 * @return interger converted string if string is empty or null then it will
	 *         return 0
	 */
	public static int toInt(String integer) {
		// Only null or "" map to 0; any other non-numeric text such as "abc" or " 5" throws
		// NumberFormatException to the caller.
		return TextUtils.isEmpty(integer) ? 0 : Integer.parseInt(integer);
	}

	/**
	 * Convert string to bolean
	 * 
	 * @param str
	 *            to convert
	 * @return true if string is "1", otherwise false (also for empty or null)
	 */
	public static boolean toBoolean(String str) {
		// Only exactly "1" is true, so "true" or "yes" give false; this is the reverse of
		// toString(boolean) below.
		return TextUtils.isEmpty(str) ? false : str.equals("1") ? true : false;
	}

	/**
	 * Gives base 64 encoded string of the file
	 * 
	 * @param filePath
	 *            image path which needs encoded string.
	 * @return base 64 encoded string of passed file path.
	 */
	public static String getBitmapInBase64(String filePath) {
		// An empty path returns "" at once. An unreadable file makes decodeFile return null, which
		// throws on compress and also yields "". The file is decoded at full size.
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			if (!TextUtils.isEmpty(filePath)) {

				Bitmap bm = BitmapFactory.decodeFile(filePath);

				byteArrayOutputStream = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
				byte[] byte_arr = byteArrayOutputStream.toByteArray();

				// Recycled only after its bytes are copied out, since compress needs the pixels.
				bm.recycle();
				return Base64.encodeBytes(byte_arr);
			} else {
				return "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the same instance when it already fits both limits; otherwise it returns a
	 * FIT-scaled copy and recycles the input.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap,
			int maxWidth,
			int maxHeight) {
		try {
			if(bitmap.getWidth()>maxWidth || bitmap.getHeight()>maxHeight){
				Log.d("ImageBitmap", "Original Bitmap-->"+bitmap.getWidth()+"-"+bitmap.getHeight());
				Bitmap scaled=ScalingUtilities.createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
				bitmap.recycle();
				bitmap=scaled;
				Log.d("ImageBitmap", "Scaled   Bitmap-->"+bitmap.getWidth()+"-"+bitmap.getHeight());
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null or empty arrays are ignored; otherwise the statements run off the calling thread on the
	 * shared pool.
	 */
	public static void parseSqlInjectionPush(JSONArray sql) {
		if (sql != null && sql.length() > 0) {
			EventEdgeApplication.threadPool.execute(new SqlInjectTask(sql));
		}
	}

	static class SqlInjectTask implements Runnable {
		private JSONArray sql;

		public SqlInjectTask(JSONArray sql) {
			this.sql = sql;
		}

		@Override
		public void run() {
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				int length = sql.length();
				// Statements run in array order. The first one that throws ends the loop, and
				// statements already run stay applied.
				for (int i = 0; i < length; i++) {
					db.execSQL(sql.optString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expects text shaped as {"data":[{"key":...,"value":...}]} and stores each pair, then saves
	 * once. A missing "key" or a non-object entry throws inside the loop, so save is never reached
	 * for that batch; a missing "value" is stored as "".
	 */
	public static void parsePrefernceInjection(final String pushcontent) {
		EventEdgeApplication.threadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (!TextUtils.isEmpty(pushcontent)) {
						JSONObject jsonObject = new JSONObject(pushcontent);
						JSONArray array = jsonObject.optJSONArray("data");
						if (array != null && array.length() > 0) {
							int length = array.length();
							for (int i = 0; i < length; i++) {
								JSONObject obj = array.optJSONObject(i);
								SharedPreferenceUtil.putValue(
										obj.getString("key"),
										obj.optString("value"));
							}
							SharedPreferenceUtil.save();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Save if user has logged in using linkedin.
	 * 
	 * @param isLoggedIn
	 *            if user has logged in through linkedin it should be set to
	 *            true otherwise false
	 */
	public static void saveIsLinkedInLogin(boolean isLoggedIn, String configId) {
		// The flag is kept per configId as "1" or "0" text, which isLinkedInLogin reads back
		// through toBoolean.
		EventPreferenceUtil.savePreference(
				Constants.LinkedIn.KEY_LINKEDIN_IS_LINKED_LOGIN,
				toString(isLoggedIn),
				configId);
	}

	/**
	 * Get if current user has logged in using linkedin.
	 * 
	 * @return true if user has logged in using linkedin otherwise false
	 */
	public static boolean isLinkedInLogin(String configId) {
		return toBoolean(EventPreferenceUtil.getPreference(
				Constants.LinkedIn.KEY_LINKEDIN_IS_LINKED_LOGIN,
				configId));
	}

	/**
	 * Unlike the LinkedIn flag, this one is a single boolean not tied to any configId.
	 */
	public static boolean isFacebookLoggedIn() {
		return SharedPreferenceUtil.getBoolean(Constants.Facebook.KEY_IS_FACEBOOK_LOGIN,
				false);
	}

	public static void saveIsFacebookLogin(boolean isLoggedIn) {
		SharedPreferenceUtil.putValue(Constants.Facebook.KEY_IS_FACEBOOK_LOGIN,
				isLoggedIn);
		SharedPreferenceUtil.save();
	}

	public static String toString(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Builds a new array without the given index and leaves the input unchanged; an index out of
	 * range gives a full copy.
	 */
	public static JSONArray removeFromJSONArray(JSONArray array, int index) {
		JSONArray outJSONArray = new JSONArray();
		try {
			for (int i = 0; i < array.length(); i++) {
				if (i != index) {
					outJSONArray.put(array.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outJSONArray;
	}

	public static String getLatestModifiedDateForGeofence() {
		// The fallback is returned when no date has been saved yet.
		return SharedPreferenceUtil.getString("latestModifiedDate",
				"0000-00-00 00:00:00");
	}

	public static void saveLatestGeofenceModifiedDate(String date) {
		SharedPreferenceUtil.putValue("latestModifiedDate", date);
		SharedPreferenceUtil.save();
	}

	/**
	 * The int is a string resource id whose text is the font's path under assets.
	 */
	public static Typeface getTypeface(Context context, int typefaceFileName) {
		return Typeface.createFromAsset(context.getAssets(),
				context.getString(typefaceFileName));
	}

	/**
	 * Forces the URL to HTTPS and appends fixed-name query parameters, each value Base64-encoded
	 * twice. It always sends the event id, the profile id after a fixed prefix ("0" when there is
	 * none), the selected language and a constant "1". It adds the device key, page and category
	 * only when they are non-empty. The whole URL is set as the encoded path, so the parameters
	 * follow it after "?".
	 */
	public static String appendEEParams(String unsecuredURL, String page,
			String category) {
		String url = getSecureUrl(unsecuredURL);
		Uri.Builder builder = new Uri.Builder();
		builder.encodedPath(url)
				.appendQueryParameter(
						"4437cfaca07febc397b36b521305be41",
						Base64.encodeBytes(Base64.encodeBytes(
								EventEdgeApplication.EVENT_ID.getBytes())
								.getBytes()));

		builder.appendQueryParameter(
				"83a0eb3f072903a8bf64a340e9e89003",
				Base64.encodeBytes(Base64.encodeBytes(("djn34sbc876vgr509x34" + (TextUtils
						.isEmpty(EventEdgeApplication.PROFILE_ID) ? "0"
						: EventEdgeApplication.PROFILE_ID)).getBytes())
						.getBytes()));
		if (!TextUtils.isEmpty(EventEdgeApplication.DEVICE_KEY)) {
			builder.appendQueryParameter(
					"788653b29e72ad1774ae7849658edf6d",
					Base64.encodeBytes(Base64.encodeBytes(
							EventEdgeApplication.DEVICE_KEY.getBytes())
							.getBytes()));
		}
		builder.appendQueryParameter(
				"78e6dd7a49f5b0cb2106a3a434dd5c86",
				Base64.encodeBytes(Base64.encodeBytes((LanguagesDAO
						.getSelectedLanguage(EventEdgeApplication.EVENT_ID) + "")
						.getBytes()).getBytes()));
		if (!TextUtils.isEmpty(page)) {
			builder.appendQueryParameter(
					"e176d762e7e2fd31fd88e69380ddcec0",
					Base64.encodeBytes(Base64.encodeBytes(
							page.getBytes()).getBytes()));
		}
		if (!TextUtils.isEmpty(category)) {
			builder.appendQueryParameter(
					"86d175dd2cc9d065f45e77d53dfd9f9b",
					Base64.encodeBytes(Base64.encodeBytes(
							category.getBytes()).getBytes()));
		}
		builder.appendQueryParameter(
				"1c3079e7efbf94788ccc584a68af9a06",
				Base64.encodeBytes(Base64.encodeBytes(
						"1".getBytes()).getBytes()));
		return builder.build().toString();
	}

	public static String appendEEParams(String unsecuredURL) {
		return appendEEParams(unsecuredURL, null, null);
	}

	public static String getSecureUrl(String url) {
		if (url != null && url.startsWith("https://")) {
			return url;
		} else if (url != null && url.startsWith("http://")) {
			return url.replaceFirst("http://", "https://");
		} else if (url != null) {
			url = "https://" + url;
		}
		return url;
	}
	/**
	 * Chooses the widget by length. More than 70 characters shows a toast, 51 to 70 a long
	 * snackbar without an action, and 50 or fewer adds an action labelled by app string 1081. The
	 * action's empty listener leaves only the snackbar's own dismissal when it is tapped.
	 */
	public static void showSnackbar(Context context, View layoutView, String text){
		if(context!=null && !TextUtils.isEmpty(text)){
			if(text.length()>70){
				showToast(context, text);
			}else if(text.length()>50){
				Snackbar.make(layoutView,text, Snackbar.LENGTH_LONG).show();
			}else{
				Snackbar snackbar = Snackbar
					    .make(layoutView, text, Snackbar.LENGTH_LONG)
					    .setAction(AppStringsDAO.getAppString(context, 1081), new View.OnClickListener() {
					        @Override
					        public void onClick(View view) {
					        }
					    });

					snackbar.show();
			}
		}
	}
	/**
	 * Unlike the overload above, always shows a snackbar, whatever the length, with the caller's
	 * action.
	 */
	public static void showSnackbar(Context context, View layoutView, String text, String actionString, View.OnClickListener listener){
		if(context!=null && !TextUtils.isEmpty(text)){
			Snackbar snackbar = Snackbar
				    .make(layoutView, text, Snackbar.LENGTH_LONG)
				    .setAction(actionString, listener);

				snackbar.show();
		}
	}
	/**
	 * Only two tiers: over 70 characters gives a toast, and anything shorter gets the dismiss
	 * action.
	 */
	public static void showSnackbarDismiss(Context context, View layoutView, String text){
		if(context!=null && !TextUtils.isEmpty(text)){
			if(text.length()>70){
				showToast(context, text);
			}else{
				Snackbar snackbar = Snackbar
					    .make(layoutView, text, Snackbar.LENGTH_LONG)
					    .setAction(AppStringsDAO.getAppString(context, 1081), new View.OnClickListener() {
					        @Override
					        public void onClick(View view) {

					        }
					    });

					snackbar.show();
			}
		}
	}
	/**
	 * The overloads resolve resource ids to text and all end in the three-argument version below.
	 */
	public static void showOKAlert(Context activity, int messageResId) {
		showOKAlert(activity, activity.getString(messageResId));
	}

	public static void showOKAlert(Context activity, String message) {
		showOKAlert(activity, null, message);
	}
	
	public static void showOKAlert(Context activity, int titleResId, int messageResId) {
		showOKAlert(activity, activity.getString(titleResId), activity.getString(messageResId));
	}

	/**
	 * Opens mail for a tapped e-mail address or the dialer for a tapped phone number, and returns
	 * false for any other text. A device with no app for it leaves the tap without effect.
	 */
	public static boolean openMailOrDialer(Context context, String text) {
		Intent intent;
		// The e-mail check runs first. The phone number is URI-encoded so characters like "+" or
		// spaces survive in the tel: URI.
		if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + text));
		} else if (Patterns.PHONE.matcher(text).matches()) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(text)));
		} else {
			return false;
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// True even when no app handled the intent, because the caller only needs to know the text
		// was recognised.
		return true;
	}

	public static void showToast(Context activity, String message){
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showOKAlert(Context activity, String title, String message) {
		// The positive button's label is app string 1001; with a null listener, tapping it just
		// closes the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
				.setCancelable(true)
				.setPositiveButton(
						AppStringsDAO.getAppString(
								activity,
								1001),
						null);
		// An empty title or message is left off rather than shown blank.
		if (!TextUtils.isEmpty(title)) {
			alertDialog.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			alertDialog.setMessage(message);
		}
		alertDialog.show();
	}

	/**
	 * Prints a SHA digest of each signing certificate to standard output, Base64 without line
	 * breaks; lookup or digest errors print nothing.
	 */
	public static void getHashKey(Context context) {
		try {

			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				System.out.println("HASH Name>>>>>>>>>>>>: "
						+ android.util.Base64.encodeToString(md.digest(),
								android.util.Base64.NO_WRAP));
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

}
