/*
 * Uploads a photo in three network steps, reporting each one to the optional PhotoSharingCallback
 * tagged with its stage. uploadPhoto posts requestBody to url to reserve a spot. The response must
 * be JSON with "_upload_form" and "_finish_form" objects: the first drives ImageUploadHandler to
 * send the image, and the second gives the target, params and method for finalizePhoto. An error
 * at any step is reported for that stage and ends the chain; each success is reported and then
 * starts the next step.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.socialsharing.handlers.ImageUploadHandler;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class PhotoSharingHandler {

    public static final String TAG = PhotoSharingHandler.class.getSimpleName();

    public void uploadPhoto(String url, JSONObject requestBody, final String imagePath, final PhotoSharingCallback delegate) {

        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didFinishRequest(int resultCode,
                                         HttpHeaders headers,
                                         final Object result) {

                if (delegate != null) {
                    delegate.didFinishRequest(resultCode, headers, result, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
                }
                // Runs after any successful response whatever resultCode is, so the delegate
                // receives the reserve-spot result and then the outcome of the upload stage.
                uploadPhotoUsingUploadForm(result, imagePath, delegate);
            }

            @Override
            public void didFinishWithError(HubError error) {
                if (delegate != null) {
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
                }
            }

            @Override
            public void didStartRequest() {

            }
        };

        CompassHttpClient.getInstance().post(url, requestBody, callback);
    }

    protected void uploadPhotoUsingUploadForm(final Object result, final String imagePath, final PhotoSharingCallback delegate) {

        // Without a result the forms cannot be read, so a generic error is reported on the upload
        // stage.
        if (result == null) {

            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");

            // The reserve-spot request returned no result
            sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);

        } else {

            try {

                // result.toString() must parse as a JSON object. getJSONObject throws if either
                // form is missing or is not an object, and the catch below turns that into a
                // generic error.
                JSONObject jsonResult = JSONObjectInstrumentation.init(result.toString());
                final JSONObject uploadForm = jsonResult.getJSONObject("_upload_form");
                final JSONObject finishForm = jsonResult.getJSONObject("_finish_form");

                ImageUploadHandler.upload(uploadForm, imagePath, new HttpClientResultCallback() {
                    @Override
                    public void didFinishWithError(HubError error) {
                        if (delegate != null) {
                            delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                        }
                    }

                    @Override
                    public void didFinishRequest(int resultCode, HttpHeaders headers, Object result) {

                        if (delegate != null) {
                            delegate.didFinishRequest(resultCode, headers, result, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                        }

                        // When a key is missing, optString gives "" and optJSONObject gives null.
                        // A finish form without "method" therefore ends in a POST with whatever
                        // params were found.
                        String url = finishForm.optString("target");
                        JSONObject data = finishForm.optJSONObject("params");
                        String method = finishForm.optString("method");
                        finalizePhoto(url, data, method, delegate);
                    }

                    @Override
                    public void didStartRequest() {

                    }
                });
            } catch (Exception e) {
                // A parse failure or missing form is logged and reported to the delegate as a
                // generic error for this stage.
                CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
                sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
            }
        }
    }

    protected void finalizePhoto(String url, JSONObject data, String method, final PhotoSharingCallback delegate) {

        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didFinishRequest(int resultCode, HttpHeaders headers, Object result) {
                if (delegate != null) {
                    delegate.didFinishRequest(resultCode, headers, result, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                if (delegate != null) {
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
                }
            }

            @Override
            public void didStartRequest() {

            }
        };

        // The comparison ignores case, so "put" and "PUT" both send a PUT; any other value,
        // including empty or null, sends a POST.
        if (method != null && method.equalsIgnoreCase("PUT")) {
            CompassHttpClient.getInstance().put(url, data, callback);
        } else {
            CompassHttpClient.getInstance().post(url, data, callback);
        }
    }

    private void sendGenericError(PhotoSharingCallback callback, PhotoSharingCallback.PhotoSharingStage stage) {
        // With no callback there is nobody to tell, so the error object is not built.
        if (callback == null) {
            return;
        }
        HubError error = new HubError();
        error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        error.setHubErrorMessage("the result is null when reserving a spot");
        callback.didFinishWithError(error, stage);
    }
}
