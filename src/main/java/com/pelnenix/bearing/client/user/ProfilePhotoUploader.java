/*
 * Uploads a user's profile photo while a progress dialog stays on screen, and closes that dialog
 * through an in-process broadcast. uploadPhotoForResult builds an UploaderProgressDialogFragment
 * and starts doUpload, which decodes the image at the given Uri into PNG bytes and then posts them
 * to the avatar endpoint. Each outcome (a failed decode, an upload error or a success) sends a
 * "com.pelnenix.dismissDialog" broadcast. The receiver installed by register then looks the dialog
 * up by tag and dismisses it. Callers therefore register before uploading and unregister
 * afterwards on the same uploader, since both act on its single cached receiver.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ThreadSafeToast;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Class that handles uploading a profile photo. A progress dialog is shown in the meantime, and listens
 * for the success or failure message so that it can close itself appropriately.
 */
public class ProfilePhotoUploader {

    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();

    /**
     * Created lazily by getReceiver and kept for the life of this object, so register and
     * unregister act on the same receiver instance.
     */
    private BroadcastReceiver receiver;

    public void register(FragmentActivity activity) {
        // Registers with the local broadcast manager, so only broadcasts sent in-process with
        // action "com.pelnenix.dismissDialog" reach the receiver. Pair every call with
        // unregister.
        LocalBroadcastManager.getInstance(activity).registerReceiver(getReceiver(activity.getSupportFragmentManager()), getFilter());
    }

    private IntentFilter getFilter() {
        return new IntentFilter("com.pelnenix.dismissDialog");
    }

    /**
     * Static so the static nested fragment can build the URL without an uploader instance; the
     * access token is appended to the avatar endpoint URI on each call.
     */
    protected static Uri getImageUploadUrl() {
        CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
        urlBuilder.appendAccessToken();
        return urlBuilder.build();
    }

    /**
     * Only the first call creates the receiver, so it keeps the FragmentManager passed on that
     * call; later calls return the same receiver whatever fm they pass.
     */
    public BroadcastReceiver getReceiver(final FragmentManager fm) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only this action leads to a dismiss; any other action delivered to the
                    // receiver is ignored.
                    if ("com.pelnenix.dismissDialog".equals(intent.getAction())) {
                        ThemedProgressDialogFragment dialogFragment = (ThemedProgressDialogFragment) fm.findFragmentByTag("themed_progress_dialog_fragment");
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        } else {
                            // Reached when no fragment is under the tag, for instance when the
                            // dialog was never added or is already gone; the broadcast is then
                            // only logged.
                            CCLogger.warn(TAG, "onReceive: " ,"failed to dismiss dialog");
                        }
                    }
                }
            };
        }
        return receiver;
    }

    /**
     * Upload the photo to the hub
     * @param imageUri - the Uri of the profile photo to upload
     */
    public UploaderProgressDialogFragment uploadPhotoForResult(Uri imageUri, final Activity activity) {
        String uploadMessage = activity.getString(R.string.uploading_photo);

        // The fragment is returned unshown, and the receiver finds a dialog only by the tag
        // "themed_progress_dialog_fragment" in the activity's fragment manager, so it can be
        // dismissed only if it is there when a result broadcast arrives.
        UploaderProgressDialogFragment dialogFragment = new ProfilePhotoUploader.UploaderProgressDialogFragment();
        dialogFragment.setTitle(uploadMessage);
        // The upload starts before the caller receives the fragment, so its result broadcast may
        // arrive at any time after this call.
        dialogFragment.doUpload(activity, imageUri);

        return dialogFragment;
    }


    /**
     * Removes the receiver cached by getReceiver; after this, dismiss broadcasts from uploads
     * still in flight no longer close the dialog.
     */
    public void unregister(Context activityContext) {
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(receiver);
    }


    /**
     * Static nested class, so it holds no reference to an outer uploader; it reaches the upload
     * URL through the static getImageUploadUrl and closes itself only through the broadcast.
     */
    public static class UploaderProgressDialogFragment extends ThemedProgressDialogFragment {

        private void showUploadFailureToast() {
            new ThreadSafeToast(R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
        }

        public void doUpload(Activity activity, final Uri uri){
            if (!NetworkAvailabilityCheck.isOnline()) {
                showUploadFailureToast();
            }

            new CustomAsyncTask<Void, Void, byte[]>(activity) {
                @Override
                protected byte[] doInBackground(Void... unused) {
                    // Load the bitmap and stream it out as PNG bytes
                    Bitmap bitmap = CameraHandler.openCameraFileAsBitmap(uri);
                    // A Uri that cannot be opened as a bitmap yields null bytes, which
                    // onPostExecute treats as a failure.
                    if (bitmap == null) {
                        return null;
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 100 has no effect; a false return
                    // from compress is also mapped to null.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        return stream.toByteArray();
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(byte[] data) {
                    super.onPostExecute(data);
                    // On this path the toast and the dismiss broadcast both fire, so the progress
                    // dialog does not stay open when nothing was uploaded.
                    if (data == null) {
                        showUploadFailureToast();
                        Intent dismiss = new Intent("com.pelnenix.dismissDialog");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismiss);
                        return;
                    }
                    // The URL is built only after decoding succeeds, so no upload request is made
                    // for an unreadable image.
                    final Uri imageUploadUrl = getImageUploadUrl();
                    CompassHttpClient.getInstance().uploadJpeg(imageUploadUrl.toString(), data, new JSONObject(), new HttpClientResultCallback() {
                        @Override
                        public void didStartRequest() {
                        }

                        @Override
                        public void didFinishRequest(int statusCode, HttpHeaders headers, Object body) {
                            // Set the picture on the User object
                            BitmapHandler handler = new BitmapHandlerFactory(getActivity()).getBitmapHandler();
                            // Updates the shared User's avatar through a bitmap handler bound to
                            // the current activity.
                            User.getInstance().updateAvatar(handler);

                            // Show a Toast that states the photo has been uploaded, on the main
                            // thread: the callback may run on any thread
                            final Activity activity = getActivity();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the activity captured before posting, since the
                                    // Runnable runs later on the main thread.
                                    Toast.makeText(activity, "Photo Updated", Toast.LENGTH_LONG).show();
                                }
                            });


                            // Dismiss the progress dialog
                            Intent dismiss = new Intent("com.pelnenix.dismissDialog");
                            // Uses the same action as the failure paths, so the receiver closes
                            // the dialog whatever the outcome.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismiss);



                        }

                        @Override
                        public void didFinishWithError(HubError error) {
                            // Upload errors show the same toast as decode failures and then
                            // dismiss the dialog.
                            showUploadFailureToast();
                            Intent dismiss = new Intent("com.pelnenix.dismissDialog");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismiss);
                        }
                    });
                }

            }.execute();
        }
    }
}
