package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.pelnenix.bearing.client.util.BitmapTransformer;

/**
 * View model for SocialPostPhotoFragment that holds the state of the photo
 * such as visibility and whether it's been set.
 */
public class SocialPostPhotoFragmentViewModel extends BaseObservable {

    private Uri uri;
    private Bitmap thumbnail;

    /**
     * Returns VISIBLE if there is a photo, GONE otherwise.
     */
    public int getImageVisibility() {
        // Image and photo box are mutually exclusive: exactly one is VISIBLE for any uri.
        return uri == null ? View.GONE : View.VISIBLE;
    }

    /**
     * Returns VISIBLE if there is no photo, GONE otherwise.
     */
    public int getPhotoBoxVisibility() {
        return uri == null ? View.VISIBLE : View.GONE;
    }

    /**
     * Returns a thumbnail of the photo taken or selected.
     * @return a thumbnail of the photo taken or selected.
     */
    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    /**
     * Returns the uri of the photo taken or selected.
     * @return the uri of the photo taken or selected.
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * Set the uri for the photo and notify observers.
     * @param uri - the new uri to set the photo to.
     */
    public void setUri(Uri uri) {
        this.uri = uri;
        // The thumbnail is derived from the uri each time it is set, so the two stay in step.
        this.thumbnail = BitmapTransformer.getThumbnail(uri);

        // data binding property ids for the thumbnail and visibility properties
        notifyPropertyChanged(42);
        notifyPropertyChanged(19);
        notifyPropertyChanged(30);
    }

    /**
     * Returns true if the user has taken a photo; false otherwise.
     * @return true if the user has taken a photo; false otherwise.
     */
    public boolean hasPhoto() {
        return this.getUri() != null;
    }
}
