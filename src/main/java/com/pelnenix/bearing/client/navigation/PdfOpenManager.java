/*
 * Gets an asset's PDF onto local storage and passes its path to the subclass's onAssetReady, or
 * calls onAssetNotPDF when the asset is not a PDF. Callers use open, which asks downloadAsset
 * whether a non-empty copy already exists under the event asset directory. If it does, open
 * reports it ready at once. Otherwise downloadAsset may show a cancelable progress dialog, fetches
 * the url asynchronously, saves the bytes, and reports from the HTTP callback. The shared canceled
 * flag, set when the user cancels that dialog, suppresses both callbacks but does not stop the
 * download or the file write.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfOpenManager {
    private static final String TAG = PdfOpenManager.class.getSimpleName();

    private final boolean DEBUG = false;

    /**
     * Set only by the progress dialog's cancel listener and never reset, so after a cancel this
     * instance fires no further callbacks.
     */
    private final AtomicBoolean canceled = new AtomicBoolean();
    private final String relativePath;
    private final String url;

    private ThemedProgressDialogFragment progressDialogFragment;

    public abstract void onAssetReady(String thePath);

    public abstract void onAssetNotPDF();

    public PdfOpenManager(Asset asset) {
        url = asset.getAssetUrl();
        relativePath = asset.getAssetPath();
    }

    /**
     * The relative path is derived from the url itself through ListLoadable, unlike the Asset
     * constructor, which reads it from the asset.
     */
    public PdfOpenManager(String pdfUrl) {
        this.url = pdfUrl;
        ListLoadable listLoadable = new ListLoadable(pdfUrl);
        relativePath = listLoadable.getAssetPath();
    }

    /**
     * Returns true only when the file is already on disk with a non-zero length. Every other path
     * returns false: an empty relativePath (only logged, with no callback), a non-PDF path, or a
     * started download whose outcome arrives later through the callbacks.
     */
    protected boolean downloadAsset(final Context context) {
        if (TextUtils.isEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.");
        } else {
            // With relativePath "docs/a.pdf" this is "<event asset dir>/docs/a.pdf". open builds
            // the same string, so the two must stay in step.
            final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            File assetDownloadFile = new File(assetDownloadPath);
            // A zero-length file counts as missing, so an empty leftover file is downloaded again.
            if (assetDownloadFile.exists() && assetDownloadFile.length() > 0) {
                return true;
            } else {
                // The dialog needs a FragmentManager, so with any other context no dialog is shown
                // and the user cannot cancel.
                if (context instanceof FragmentActivity) {
                    progressDialogFragment = new ThemedProgressDialogFragment();
                    progressDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            canceled.set(true);
                        }
                    });
                    FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                    progressDialogFragment.setTitle(context.getString(R.string.dialog_downloading));
                    progressDialogFragment.show(fragmentManager, "progress_indicator");
                }
                // The ".pdf" check is case-sensitive, so "A.PDF" skips the download and goes
                // straight to onAssetNotPDF.
                if (relativePath.endsWith(".pdf")) {
                    Map<String, String> requestHeaders = new HashMap<>();
                    requestHeaders.put("Accept", "application/pdf");
                    CompassHttpClient compassHttpClient = CompassHttpClient.getInstance();
                    compassHttpClient.getFileAsync(url, requestHeaders, new HttpClientResultCallback<byte[]>() {
                        @Override
                        public void didStartRequest() {
                        }

                        @Override
                        public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, byte[] resultData) {
                            // The file is written even if the user cancelled, so a later open
                            // finds it cached and reports it ready immediately.
                            if (isContentTypePDF(responseHeaders)) {
                                FilesystemUtil.saveDataToFile(resultData, assetDownloadPath);
                                if (!canceled.get()) {
                                    onAssetReady(assetDownloadPath);
                                }
                            } else {
                                if (!canceled.get()) {
                                    onAssetNotPDF();
                                }
                            }
                            if (progressDialogFragment != null) {

                                progressDialogFragment.dismissAllowingStateLoss();
                            }
                        }

                        @Override
                        public void didFinishWithError(HubError error) {
                            // On failure the user sees a toast, but neither callback is called.
                            String errorMessage = context.getString(R.string.file_download_failure);
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                            CCLogger.error(TAG, "downloadAsset",
                                    String.format("HttpClientResultCallback.didFinishWithError: Error occurred in downloading url = %s, Error message = %s", url, error.getHubErrorMessage()),
                                    new Throwable(error.getMessage()));
                            if (progressDialogFragment != null) {
                                progressDialogFragment.dismissAllowingStateLoss();
                            }
                        }
                    });

                } else {
                    if (!canceled.get()) {
                        onAssetNotPDF();
                    }
                    if (progressDialogFragment != null) {
                        progressDialogFragment.dismissAllowingStateLoss();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the first Content-Type value is examined, as a lowercase substring. "Application/PDF;
     * charset=binary" passes, generic "application/octet-stream" is also accepted, and a missing
     * header yields false.
     */
    private boolean isContentTypePDF(HttpHeaders responseHeaders) {
        boolean result = false;
        List<String> contentTypeList = responseHeaders.get("Content-Type");
        if (contentTypeList != null) {
            String contentType = contentTypeList.get(0);
            if (contentType != null) {
                if (contentType.toLowerCase().contains("application/pdf") ||
                        contentType.toLowerCase().contains("application/octet-stream")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The ready callback runs synchronously here only for a cached file; for a download it runs
     * later from downloadAsset's HTTP callback.
     */
    public void open(Context context) {
        if(downloadAsset(context)) {
            final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            if (!canceled.get()) {
                onAssetReady(assetDownloadPath);
            }
        }
    }

}
