/*
 * Downloads a material or an arbitrary URL in the background, then opens the local file or hands
 * it back. Callers start it through an exe overload. The material form looks the record up in the
 * database. The URL form takes a URL, a title and an external-open flag; it caches the URL's
 * content type by hash and derives a file name from it. doInBackground publishes 0 to raise an
 * indeterminate progress dialog, then percentages that switch it to a determinate bar.
 * onPostExecute opens the file by type or reports failure, and DownloadCallBack receives the file
 * on success or null on failure or cancellation.
 */
package com.ralnevel.android.eventedge.materials;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Instances are single-use AsyncTasks. title, url, materialId and openExternal are set in
 * doInBackground on the worker thread and read later by openFile on the UI thread.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, File> {

    private static final int BUFFER_SIZE = 4 * 1024;
    private DownloadCallBack callBack;
    private Context context;
    private DialogInterface.OnCancelListener dialogCancelListener;
    private String title;
    private String materialId;
    private String url;
    /**
     * isShare stops openFile from launching any viewer, so the callback alone receives the file.
     */
    private boolean isShare;
    private boolean openExternal;
    private int featureID;
    private AlertDialog dialog;
    private ProgressBar progressIndeterminate;
    private ProgressBar progressDeterminate;
    /**
     * Set by the first non-zero progress value so the switch to the determinate bar happens once.
     */
    private boolean determinate;
    private final boolean showBackButton;

    /**
     * The cancel listener is attached to the progress dialog in showProgress1. The two-argument
     * constructor passes true for showBackButton.
     */
    public DownloadFileTask(Context context, DownloadCallBack callBack, boolean showBackButton) {
        this.dialogCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                doCancel();
            }

        };
        this.openExternal = false;
        this.featureID = 0;
        this.callBack = callBack;
        this.context = context;
        this.showBackButton = showBackButton;
    }

    public DownloadFileTask(Context context, DownloadCallBack callBack) {
        this(context, callBack, true);
    }

    /**
     * Sends a HEAD request with an empty Accept-Encoding header. It follows redirects recursively
     * through the Location header. Any other response code, errors included, returns whatever
     * Content-Type the response carries, which can be null.
     */
    private static String getContentType(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestMethod("HEAD");
        final int responseCode = conn.getResponseCode();
        if (isRedirect(responseCode)) {
            String location = conn.getHeaderField("Location");
            return getContentType(location);
        } else {
            return conn.getContentType();
        }
    }

    /**
     * Reports failure to the callback here, because AsyncTask does not call onPostExecute after a
     * cancel. The dialog reference is dropped because the button or cancel that led here has
     * already closed it.
     */
    private void doCancel() {
        cancel(true);
        dialog = null;
        if (callBack != null) {
            callBack.onDownload(false, null);
        }
    }

    /**
     * The branch is chosen by argument count alone: two means a material id, otherwise {url,
     * title, openExternal flag}. Returns null on failure. For images and HTML the returned File is
     * only a name whose extension steers openFile; nothing is downloaded.
     */
    protected File doInBackground(String... args) {
        String localFileName;
        String remotePath;
        boolean allowOpen;
        if (args.length == 2) {
            MaterialsVO mat = MaterialsDAO.getMaterialDetail(args[0]);
            localFileName = mat.getFile();
            title = mat.getTitle();
            materialId = String.valueOf(mat.getMaterial_id());
            allowOpen = true;
            featureID = (int) mat.fk_feature_id;
            // The remote path is the base URL plus the materials path resource plus the stored
            // file name. The download uses remotePath, while url keeps the secure form for the
            // viewers.
            remotePath = UrlUtil.EE_BASE_URL + context.getString(R.string.materials_url) + localFileName;
            url = CommonUtil.getSecureUrl(remotePath);
        } else {
            allowOpen = false;
            remotePath = args[0];
            title = args[1];
            openExternal = CommonUtil.toBoolean(args[2]);
            url = CommonUtil.getSecureUrl(remotePath);
            // String.hashCode keys the content-type cache and names the local file, so URLs with
            // equal hashes share one entry and one file.
            String urlHash = String.valueOf(remotePath.hashCode());
            // the value cached per URL hash is the content type of that URL
            localFileName = MaterialsDAO.getLocalFileNameByUrlHash(urlHash);
            if (TextUtils.isEmpty(localFileName)) {
                // Progress 0 raises the indeterminate dialog while the HEAD request runs.
                publishProgress(0);
                try {
                    localFileName = getContentType(remotePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MaterialsDAO.setLocalFileNameByUrlHash(urlHash, localFileName);
            }
            if (TextUtils.isEmpty(localFileName)) {
                // Without a known content type the URL is treated as a web page. The .html name
                // sends it to the web view or browser in openFile.
                return new File(urlHash + ".html");
            }
            String contentType = localFileName;
            // Parameters after ';' are dropped before mapping to an extension. Example: hash 12345
            // with "application/pdf; charset=x" becomes "12345.pdf". An unknown type concatenates
            // null, giving "12345.null", which openFile passes to an external app.
            localFileName = urlHash + "." + getExtByContentType(contentType.split(";")[0]);
            // Images and HTML pages are opened by URL; other types are downloaded below.
            if (contentType.startsWith("image") || contentType.startsWith("text/html")) {
                return new File(localFileName);
            }
        }
        // The path is resolved with the selected language id. Material downloads, where materialId
        // is set, use the material path helper; URL downloads use the common file path helper.
        int langId = LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID);
        File localFile = (!TextUtils.isEmpty(materialId)) ? new File(MaterialsDAO.getMaterialFullPathLanguageWise(materialId, langId, localFileName)) : new File(CommonsDAO.getFilePath(langId, localFileName));
        // An existing file is reused without downloading. A failed or cancelled download leaves
        // localFile null.
        if (!localFile.exists()) {
            publishProgress(0);
            if (!downloadFile(remotePath, localFile)) {
                localFile = null;
            }
        }
        if (localFile != null && allowOpen) {
            // Only material downloads record a download status, and only when a file is in hand.
            MaterialsDAO.changeDownloadStatus(materialId);
        }
        if (localFile != null && localFile.exists()) {
            return localFile;
        }
        return null;
    }

    /**
     * Streams the GET response into localFile in BUFFER_SIZE chunks and publishes a percentage
     * after each chunk. Example: with Content-Length 200000, 50000 bytes read publishes 25. On
     * cancel or any Exception it returns false and the partial file is deleted. Other Throwables
     * close the streams and are rethrown.
     */
    private boolean downloadFile(String fileURL, File localFile) {
        int fileSize;
        FileOutputStream f = null;
        InputStream in = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(fileURL).openConnection();

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            fileSize = urlConnection.getContentLength();

            // The app root directory is created if missing, with a short pause after mkdirs,
            // before the output stream opens.
            File outputFile = new File(EventEdgeApplication.rootDir);
            if (!outputFile.exists()) {
                outputFile.mkdirs();
                Thread.sleep(100);
            }
            in = urlConnection.getInputStream();
            f = new FileOutputStream(localFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len1 = 0;
            long bytesRead = 0;
            while (true) {
                len1 = in.read(buffer);
                if (len1 <= 0) {
                    break;
                }
                bytesRead += len1;
                // bytesRead is a long, so bytesRead * 100 cannot overflow int range for large
                // files before the division.
                publishProgress((int) ((bytesRead * 100) / fileSize));
                f.write(buffer, 0, len1);
                // Cancellation is checked after each written chunk, so at most one more buffer
                // reaches the file after cancel.
                if (isCancelled()) {
                    localFile.delete();
                    try {
                        f.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
            f.flush();
            try {
                f.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } catch (Exception e4) {
            e4.printStackTrace();
            if (localFile != null && localFile.exists()) {
                localFile.delete();
            }
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        } catch (Throwable th) {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * "material" is passed only to make the argument count two, which selects the material branch.
     * Its value is never read.
     */
    public void exe(long materialId) {
        execute(String.valueOf(materialId), "material");
    }

    public void exe(long materialId, boolean isShare) {
        this.isShare = isShare;
        execute(String.valueOf(materialId), "material");
    }

    /**
     * The flag travels as a string and is parsed back with CommonUtil.toBoolean in doInBackground.
     */
    public void exe(String url, String title, boolean openExternal) {
        execute(url, title, CommonUtil.toString(openExternal));
    }

    protected void onPostExecute(File result) {
        try {
            // A null result means the download failed or was unavailable, and the callback hears of
            // it; a non-null result is opened unless cancelled.
            if (result == null) {
                Toast.makeText(context, AppStringsDAO.getAppString(context, 1021), Toast.LENGTH_SHORT).show();
                if (callBack != null) {
                    callBack.onDownload(false, null);
                }
            } else if (!isCancelled()) {
                openFile(result, title);
            }
            // The progress dialog is dismissed after opening, whether or not the download worked.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Builds the progress dialog holding both bars. It is not cancelable by back press or outside
     * touch, so only its negative button, through doCancel, stops the task. Nothing is shown when
     * the activity is finishing or the task is already cancelled.
     */
    private void showProgress1() {
        if (context != null) {
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                if (!isCancelled()) {
                    View viewProgressBar = (LayoutInflater.from(context)).inflate(R.layout.material_download_progress, null);
                    progressIndeterminate = (ProgressBar) viewProgressBar.findViewById(R.id.progressIndeterminate);
                    progressDeterminate = (ProgressBar) viewProgressBar.findViewById(R.id.progressDeterminate);
                    dialog = new AlertDialog.Builder(context).setView(viewProgressBar)
                            .setCancelable(false).setTitle(AppStringsDAO.getAppString(context, 1084))
                            .setNegativeButton(AppStringsDAO.getAppString(context, 1000),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            doCancel();
                                        }
                                    }).create();
                    dialog.setOnCancelListener(dialogCancelListener);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Swaps the indeterminate bar for the determinate one using views from showProgress1. An
     * exception from missing views is caught in onProgressUpdate.
     */
    private void showProgress2() {
        if (context != null) {
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                if (!isCancelled()) {
                    determinate = true;
                    progressIndeterminate.setVisibility(View.GONE);
                    progressDeterminate.setVisibility(View.VISIBLE);
                    dialog.setMessage(AppStringsDAO.getAppString(context, 1084));
                    dialog.setTitle(AppStringsDAO.getAppString(context, 1084));
                }
            }
        }
    }

    /**
     * 0 means show the indeterminate dialog once. Any other value is a percentage for the
     * determinate bar, and the first such value triggers the switch.
     */
    protected void onProgressUpdate(Integer... progress) {
        try {
            if (!isCancelled()) {
                if (progress[0] == 0) {
                    if (dialog == null) {
                        showProgress1();
                    }
                } else {
                    if (!determinate) {
                        showProgress2();
                    }
                    progressDeterminate.setProgress(progress[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a viewer by the file name's ending: images open by url, PDFs in the internal viewer
     * or an external app, HTML in the web view or a browser depending on openExternal, and
     * anything else in an external app. The callback gets success with the file whether or not a
     * viewer launched.
     */
    private void openFile(File file, String title) {
        if (!isShare) {
            String fileName = file.toString().toLowerCase();
            if (fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("gif")) {
                openImage(url, title);
            } else if (fileName.endsWith("pdf")) {
                if (openExternal) {
                    openGeneralFileExternal(file);
                } else {
                    openPdfInInternalViewer(file, title);
                }
            } else if (fileName.endsWith("html") || fileName.endsWith("htm")) {
                if (openExternal) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    context.startActivity(WebViewActivityNew.getIntent(context, url, title, showBackButton));
                }
            } else {
                openGeneralFileExternal(file);
            }
        }
        if (callBack != null) {
            callBack.onDownload(true, file);
        }
    }

    private void openGeneralFileExternal(File file) {
        String mimeType;
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        if ((mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension)) == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        intent.setDataAndType(uri, mimeType);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(intent);
        } else {
            Toast.makeText(
                    context,
                    AppStringsDAO.getAppString(context, 1439)
                            .replace("%1$@#", fileExtension),
                    Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Launches PDFActivity with the file path, feature id, material id, title and back-link flag
	 * as extras, plus viewer options. The file Uri goes in as the intent data.
	 */
	private void openPdf(File file, String title) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(context, PDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("filePath", file.getAbsolutePath());

		intent.putExtra("extra_feature_id", featureID);
		intent.putExtra("materialid", materialId);

		intent.putExtra("extra_title", title);
		intent.putExtra("extra_backLinkVisible", showBackButton);

		intent.setData(uri);
		intent.putExtra("linkhighlight", true);
		intent.putExtra("idleenabled", false);
		intent.putExtra("horizontalscrolling", true);
		intent.putExtra("docname", title);
		context.startActivity(intent);
	}

    private void openImage(String url, String title) {
        context.startActivity(ImageViewActivity.getIntent(context, url, title));
    }

    /**
     * When DeviceUtil reports the ABI unsupported, the PDF goes to an external viewer through the
     * FileProvider with no history entry. If no viewer exists, a dialog from app string 1439 names
     * the title. Otherwise openPdf uses the in-app viewer.
     */
    private void openPdfInInternalViewer(File file, String title) {
        boolean abiSupported = DeviceUtil.checkABISupported();
        if (!abiSupported) {
            Intent intentTarget = new Intent(Intent.ACTION_VIEW);
            Uri targetUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            intentTarget.setDataAndType(targetUri, "application/pdf");
            intentTarget.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intentTarget.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            try {
                context.startActivity(intentTarget);
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(context)
                        .setMessage(
                                AppStringsDAO.getAppString(context, 1439)
                                        .replace("%1$@#", title))
                        .setTitle(title)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(AppStringsDAO.getAppString(context, 1001),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        } else {
            openPdf(file, title);
        }
    }

    /**
     * MimeTypeMap returns null when it knows no extension for the type.
     */
    private String getExtByContentType(String contentType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
    }

    /**
     * Only 301, 302 and 303 count as redirects here; other 3xx codes do not.
     */
    private static boolean isRedirect(int responseCode) {
        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                return true;
            }
        }
        return false;
    }

    /**
     * success is true with the file after opening or sharing. It is false with null on failure or
     * cancel.
     */
    public interface DownloadCallBack {
        void onDownload(boolean success, File file);
    }

}
