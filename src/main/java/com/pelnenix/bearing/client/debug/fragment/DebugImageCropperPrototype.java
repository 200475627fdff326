/*
 * Opens a system picker for any image, decodes the chosen content into the image field, and
 * enables the crop button once a bitmap is shown. Cropping works from that field and writes a PNG
 * to the cache folder under CROPPED_IMAGE_FILE_NAME. It then opens the result screen by its nx
 * URL, and that screen reads the same file back, so the file is the only link between the two
 * screens.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The image cropper prototype (nx://imageCropperPrototype): the user chooses an image, it is
 * cropped to the largest centred square and kept in the cache folder, and the result screen
 * (nx://imageCropperPrototypeResult) shows it.
 */
public class DebugImageCropperPrototype extends Fragment {

    /** The cropped image, in the app's cache folder; DebugImageCropperResultFragment reads it. */
    static final String CROPPED_IMAGE_FILE_NAME = "debug_cropped_image.png";

    /**
     * Request code that ties the picker's result back to onActivityResult; results carrying any
     * other code are ignored.
     */
    private static final int REQUEST_CHOOSE_IMAGE = 1;

    private Bitmap image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_image_cropper_fragment, container, false);
        view.findViewById(R.id.debug_cropper_choose_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Intent choose = new Intent(Intent.ACTION_GET_CONTENT);
                choose.setType("image/*");
                startActivityForResult(choose, REQUEST_CHOOSE_IMAGE);
            }
        });
        view.findViewById(R.id.debug_cropper_crop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                cropAndShowResult();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns when the picker is cancelled or hands back no content URI, leaving any
        // earlier image in place.
        if (requestCode != REQUEST_CHOOSE_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // try-with-resources closes the stream. An unreadable URI ends in an IOException, while
        // data BitmapFactory cannot decode gives null, and both lead to the toast below.
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            Toast.makeText(getActivity(), R.string.debug_cropper_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        ((ImageView) getView().findViewById(R.id.debug_cropper_image)).setImageBitmap(image);
        getView().findViewById(R.id.debug_cropper_crop_button).setEnabled(true);
    }

    private void cropAndShowResult() {
        // The square's side is the shorter edge, and the offsets centre it. A 1200x800 image gives
        // side 800, x offset (1200-800)/2 = 200 and y offset 0. With an odd difference, such as
        // 801x800, integer division gives offset 0, so the extra column is cut from the right.
        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        File file = new File(getActivity().getCacheDir(), CROPPED_IMAGE_FILE_NAME);
        // FileOutputStream replaces any earlier crop in the same file. PNG is lossless, so the
        // quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.debug_cropper_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after the file is written; a failed write shows the toast and stays on this
        // screen.
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), "nx://imageCropperPrototypeResult"));
    }
}
