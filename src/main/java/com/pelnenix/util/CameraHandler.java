package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a picture from the user: a chooser offering the camera (writing to a file of the app,
 * shared through the app's FileProvider) and the picture apps. The result comes back in the
 * caller's onActivityResult, where getImage tells which picture it is.
 */
public class CameraHandler {

    private static final String TAG = CameraHandler.class.getSimpleName();

    /** The app's FileProvider (declared in the manifest). */
    static final String FILE_PROVIDER_AUTHORITY = "com.pelnenix.app5ccwg0S7O4.file.provider";

    /** The request code web pages' file choosers are started with. */
    static final int FILE_CHOOSER_REQUEST_CODE = 100;

    /** Where the camera was last asked to write its picture. */
    private static Uri cameraOutputUri;

    /** Receives the intent to start, or null when no app can take or give a picture. */
    public interface CameraIntentListener {
        void onIntentResolved(Intent intent);
    }

    /**
     * Resolves the intent and hands it to the listener before returning; the caller starts it and
     * gets the result in onActivityResult.
     */
    public static void openCamera(Activity activity, CameraIntentListener listener) {
        PackageManager packageManager = activity.getPackageManager();

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Checked so that no chooser is built over an intent that no app handles.
        boolean canPick = pick.resolveActivity(packageManager) != null;

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        boolean canCapture = false;
        if (capture.resolveActivity(packageManager) != null) {
            try {
                // The FileProvider must cover this cache subfolder, or getUriForFile throws
                // IllegalArgumentException, which is caught below.
                File folder = new File(activity.getCacheDir(), "camera");
                folder.mkdirs();
                // A new name on each call, so an earlier picture is never overwritten.
                File photo = File.createTempFile("photo_", ".jpg", folder);
                Uri output = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, photo);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
                // The camera app writes through the content URI, so it needs the write grant as
                // well as read.
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Static, so only one capture is pending at a time: a second openCamera replaces
                // the Uri that getImage falls back to. The field does not survive the process
                // being restarted.
                cameraOutputUri = output;
                canCapture = true;
            } catch (IOException | IllegalArgumentException e) {
                CCLogger.error(TAG, "openCamera", "could not make the camera's file", e);
            }
        }

        Intent intent = null;
        if (canPick) {
            // Picking is the chooser's main intent; the camera is offered as an extra choice.
            intent = Intent.createChooser(pick, activity.getString(R.string.camera_chooser_title));
            if (canCapture) {
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            }
        } else if (canCapture) {
            // With no picture app, the camera is started directly, without a chooser.
            intent = capture;
        }
        listener.onIntentResolved(intent);
    }

    /**
     * The picture an activity result brought: the one a picture app returned, else the camera's;
     * null when the user cancelled.
     */
    public static Uri getImage(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        // A picture app returns its Uri in data; a camera given EXTRA_OUTPUT writes to that file
        // instead.
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        // Null when no camera file was ever set up.
        return cameraOutputUri;
    }

    /** The picture decoded, or null when it cannot be read. */
    public static Bitmap openCameraFileAsBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        Context context = ApplicationDelegate.getContext();
        // The stream is closed by try-with-resources. openInputStream may return null, which is
        // handled below.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream gives null for data that is not a picture.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            CCLogger.error(TAG, "openCameraFileAsBitmap", "could not read " + uri, e);
            return null;
        }
    }

    /**
     * Hands a web page's file chooser its result (the picture, or null when cancelled). Returns
     * false, doing nothing, for results of other requests.
     */
    public static boolean handleFileChooserActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                                          ValueCallback<Uri[]> filePathCallback) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return false;
        }
        Uri image = getImage(activity, resultCode, data);
        if (filePathCallback != null) {
            // A cancelled choice still answers with null, so the page's chooser is released.
            filePathCallback.onReceiveValue(image == null ? null : new Uri[]{image});
        }
        return true;
    }
}
