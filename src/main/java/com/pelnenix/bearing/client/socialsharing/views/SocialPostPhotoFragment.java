package com.pelnenix.bearing.client.socialsharing.views;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;
import com.pelnenix.util.CameraHandler;

/**
 * The photo part of a post: a box to add a photo (taken with the camera or picked), then the
 * chosen photo with a button to remove it. The state is in a SocialPostPhotoFragmentViewModel.
 */
public class SocialPostPhotoFragment extends Fragment {

    /**
     * Marks this fragment's photo request; onActivityResult ignores results with any other request
     * code.
     */
    static final int PHOTO_REQUEST_CODE = 7301;

    /**
     * Made once with the fragment, so a view created again binds to the same state and keeps the
     * chosen photo.
     */
    private final SocialPostPhotoFragmentViewModel viewModel = new SocialPostPhotoFragmentViewModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SocialPostPhotoFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.social_post_photo_fragment, container, false);
        binding.setViewModel(viewModel);
        // The layout calls onAddPhotoClicked and onRemovePhotoClicked on this fragment.
        binding.setHandlers(this);
        return binding.getRoot();
    }

    /** Offers the camera and the picture apps; nothing happens when the device has neither. */
    public void onAddPhotoClicked() {
        // A detached fragment has no activity to start the camera or picker from.
        if (getActivity() == null) {
            return;
        }
        CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent intent) {
                // A null intent means no app can take or pick a photo.
                if (intent != null) {
                    startActivityForResult(intent, PHOTO_REQUEST_CODE);
                }
            }
        });
    }

    public void onRemovePhotoClicked() {
        viewModel.setUri(null);
    }

    /** The chosen picture becomes the post's photo, as a file path; a cancelled choice changes nothing. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only our own request is handled, and only while the fragment is attached.
        if (requestCode != PHOTO_REQUEST_CODE || getActivity() == null) {
            return;
        }
        Uri image = CameraHandler.getImage(getActivity(), resultCode, data);
        String path = BitmapTransformer.getPathForGalleryImage(getActivity(), image);
        // An empty path leaves the current photo in place.
        if (!TextUtils.isEmpty(path)) {
            viewModel.setUri(Uri.parse(path));
        }
    }
}
