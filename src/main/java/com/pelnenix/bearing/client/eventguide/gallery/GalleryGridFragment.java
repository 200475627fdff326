/*
 * Splits the detail images from the base gallery fragment into two lists: user uploads (asset type
 * "IMAGE_USER") and organizer images (everything else). It then fills one grid with organizer
 * thumbnails and, when any exist, a second grid with user thumbnails. Each thumbnail carries its
 * asset as a view tag and is registered with one shared full-screen loader, so tapping it opens
 * that asset full screen. The lists are filled in onCreate and the loader is built in
 * onViewCreated, and both must be ready before initializeGrid runs.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;

public class GalleryGridFragment extends BaseGalleryFragment {
    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    private final ArrayList<Asset> userImages = new ArrayList<>();
    private final ArrayList<Asset> organizerImages = new ArrayList<>();
    private FullScreenImageLoader loader;
    private BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * Creates the factory from the activity on the first call and reuses it afterwards, so every
     * thumbnail in both grids gets its handler from the same factory.
     */
    public ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            this.bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return this.bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());
        initializeGrid((GridLayout) view.findViewById(R.id.cc_event_guide_detail_photos), organizerImages);
        // With no user images, both the user section header and the user grid are hidden, so only
        // the organizer grid shows.
        if (userImages.isEmpty()) {
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        } else {
            initializeGrid((GridLayout) view.findViewById(R.id.cc_event_guide_detail_photos_user), userImages);
        }
    }

    private void splitUserImages() {
        for (Asset asset : getDetailImages()) {
            if ("IMAGE_USER".equals(asset.getAssetType())) {
                userImages.add(asset);
            } else {
                organizerImages.add(asset);
            }
        }
    }

    private void sizeThumbnailsToScreenWidth(GridLayout grid) {
        if (grid == null) {
            return;
        }
        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        Resources resources = getActivity().getResources();
        int fullPhotoSize = resources.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        // Integer division gives how many padded cells fit across the screen, and one is taken off
        // for spare room; for example, width 1080 with photo 200 and padding 16 gives 1080 / 232 =
        // 4, so 3 columns.
        int roughColumns = screenWidth / (fullPhotoSize + resources.getDimensionPixelSize(R.dimen.padding_standard) * 2) - 1;
        grid.setColumnCount(roughColumns);
    }

    private void initializeGrid(GridLayout grid, ArrayList<Asset> photoList) {
        int fullPhotoSize = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        for (Asset asset : photoList) {
            // Requests a square thumbnail at the same size the column calculation assumes.
            SizedLoadable thumbnail = asset.getThumbnailLoadable(fullPhotoSize, fullPhotoSize);

            LoadableImageView photoView = (LoadableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            photoView.setBitmapHandler(getBitmapHandler());
            photoView.setLoadable(thumbnail);
            // The tag lets the click listener recover the asset from the clicked view itself.
            photoView.setTag(asset);
            grid.addView(photoView);

            // Assets are added in the order they are laid out, organizer grid first and then user
            // grid.
            loader.addAsset(asset);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Asset asset = (Asset) view.getTag();
                    loader.show(asset);
                }
            });
        }

        // Columns are sized only after all thumbnails have been added.
        sizeThumbnailsToScreenWidth(grid);
    }
}
