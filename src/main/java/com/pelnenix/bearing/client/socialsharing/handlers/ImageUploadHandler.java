/*
 * Reads an image file, applies its stored rotation, compresses it and sends it as a multipart PUT
 * to the URL named in an upload form. All file and bitmap work runs in doInBackground on the
 * shared thread pool. onPostExecute then either queues the built request with NetworkUtility or
 * reports a file error to the callback, which also receives the network result.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.ImageUtils;
import com.pelnenix.bearing.net.NetworkUtility;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpMIMEBuilder;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadHandler {

    static final String TAG = "ImageUploadHandler";

    /**
     * Returns without any callback when form is null or imagePath is null or empty. The form is
     * changed in place, because its boundary key is removed once read.
     */
    public static void upload(final JSONObject form,
                              String imagePath,
                              final HttpClientResultCallback callback) {
        if (form == null || TextUtils.isEmpty(imagePath)) {
            return;
        }

        new AsyncTask<String, Void, HttpRequest>() {
            @Override
            protected HttpRequest doInBackground(String... args) {
                HttpRequest request = new HttpRequest();
                request.setResultCallback(callback);
                request.setTitle(TAG + "_upload");
                request.setAuthorizationHeaderStrategy(HttpRequest.AuthorizationHeaderStrategy.NONE);

                String imagePath = args[0];
                Bitmap photoBitmap;
                boolean requestBuilt = false;

                int photoRotation = ImageUtils.getBitmapRotation(imagePath);
                // originalImageMatrix keeps the decoded bitmap so it can still be recycled after
                // photoBitmap is replaced by a rotated copy.
                Bitmap originalImageMatrix = photoBitmap = BitmapFactory.decodeFile(imagePath);

                if (photoBitmap != null) {
                    if (photoRotation != 0) {
                        photoBitmap = ImageUtils.rotateBitmap(photoBitmap, photoRotation);
                    }
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    if (compressBitmap(photoBitmap, byteStream)) {
                        try {
                            HttpMIMEBuilder multipartEntity = new HttpMIMEBuilder(byteStream);
                            // The extension is the text after the last dot. For photo.jpg,
                            // lastIndexOf gives 5 and substring(6) gives jpg; with no dot,
                            // lastIndexOf is -1 and the whole path is used.
                            String imageExtension = imagePath.substring(imagePath.lastIndexOf('.') + 1);
                            multipartEntity.setHeader(CompassHttpClient.CONTENT_TYPE_KEY, CompassHttpClient.MULTI_PART_FORM_DATA + imageExtension);
                            // The boundary is removed before getData reads the form, so getData
                            // does not see that key among the form fields.
                            if (form.has(CompassHttpClient.MULTI_PART_BOUNDARY_KEY)) {
                                String boundary = form.getString(CompassHttpClient.MULTI_PART_BOUNDARY_KEY);
                                multipartEntity.setBoundary(boundary);
                                form.remove(CompassHttpClient.MULTI_PART_BOUNDARY_KEY);
                            }

                            byte[] mimeData = multipartEntity.getData(form, HttpMIMEBuilder.MimeType.JPEG);
                            request.setMethod(HttpRequest.HTTP_METHOD_PUT);
                            request.setBody(mimeData);
                            // A missing url throws JSONException here, which leaves requestBuilt
                            // false, so the callback gets the file error.
                            String url = form.getString("url");
                            request.setURL(url);
                            requestBuilt = true;
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "doInBackground", "error creating photo data, message : " + e.getMessage(), e);
                            e.printStackTrace();
                        }
                    } else {
                        CCLogger.warn(TAG, "doInBackground", "failed to compress bitmap");
                    }
                } else {
                    CCLogger.warn(TAG, "doInBackground", "bitmap was null");
                }
                // When rotation made a new bitmap, both bitmaps are recycled. Otherwise they are
                // the same object and only the second check recycles it, once. A failed decode
                // skips both checks.
                if (photoBitmap != originalImageMatrix) {
                    photoBitmap.recycle();
                }
                if (originalImageMatrix != null) {
                    originalImageMatrix.recycle();
                }
                // The request is returned only when it was fully built; otherwise null is returned so
                // that onPostExecute reports the error to the callback.
                return requestBuilt ? request : null;
            }

            @Override
            protected void onPostExecute(HttpRequest request) {
                if (request != null) {
                    NetworkUtility.getInstance().sendRequest(request);
                }
                else {
                    if (null != callback) {
                        HubError error = new HubError("file", "file", "file");
                        callback.didFinishWithError(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
    }

    /**
     * Bitmaps over 1 MiB in memory use JPEG at quality 70, and others use PNG at 100. For example,
     * 1000x1000 at 4 bytes per pixel is 4,000,000 bytes, above 1,048,576, so it uses JPEG; 500x500
     * is 1,000,000 bytes, so it uses PNG.
     */
    static boolean compressBitmap(Bitmap photoBitmap, ByteArrayOutputStream byteStream) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        int photoQuality = 100;
        if (photoBitmap.getByteCount() > 1024 * 1024) {
            compressFormat = Bitmap.CompressFormat.JPEG;
            photoQuality = 70;
        }
        return photoBitmap.compress(compressFormat, photoQuality, byteStream);
    }
}
