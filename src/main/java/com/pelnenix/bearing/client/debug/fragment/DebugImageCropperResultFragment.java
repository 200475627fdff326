/*
 * Decodes the cropped PNG from the cache folder each time its view is created, then shows either
 * the image with its pixel size or a no-result message.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.io.File;

/**
 * The image cropper prototype's result (nx://imageCropperPrototypeResult): the last image
 * DebugImageCropperPrototype cropped, with its size.
 */
public class DebugImageCropperResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_image_cropper_result_fragment, container, false);
        TextView size = (TextView) view.findViewById(R.id.debug_cropper_result_size);
        File file = new File(inflater.getContext().getCacheDir(), DebugImageCropperPrototype.CROPPED_IMAGE_FILE_NAME);
        Bitmap cropped = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile returns null when the file is absent, as before any crop, or cannot be
        // decoded. The no-result text is then shown and the image view stays empty.
        if (cropped == null) {
            size.setText(R.string.debug_cropper_no_result);
        } else {
            // A crop made by the prototype is square, so the width and height shown are equal.
            size.setText(getString(R.string.debug_cropper_result_size, cropped.getWidth(), cropped.getHeight()));
            ((ImageView) view.findViewById(R.id.debug_cropper_result_image)).setImageBitmap(cropped);
        }
        return view;
    }
}
