/*
 * Shows Asset images in a ViewPager on a black background, one full-size LoadableImageView per
 * page. newInstance packs the images and the starting index into the arguments. onCreateView reads
 * them back to build the pager, and the inner adapter creates and removes page views as the user
 * swipes. All pages share one bitmap handler factory, made on the first page.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos shown one at a time over the whole screen, swiped through in a pager, starting at the
 * given one. Subclasses that supply their own view keep only the fragment behaviour.
 */
public class FullScreenImageFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read by onCreateView, so both must use the same
     * constants.
     */
    private static final String ARG_IMAGES = "full_screen_images";
    private static final String ARG_POSITION = "full_screen_position";

    /** Holds the bitmap handler, which the image views only reference softly. */
    private BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * position is the index in images of the page shown first.
     */
    static FullScreenImageFragment newInstance(ArrayList<Asset> images, int position) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_IMAGES, images);
        args.putInt(ARG_POSITION, position);
        FullScreenImageFragment fragment = new FullScreenImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(getActivity());
        pager.setBackgroundColor(Color.BLACK);
        // Taps stay on the photo instead of reaching the screen underneath.
        pager.setClickable(true);

        Bundle args = getArguments();
        // With no arguments or no images, the pager gets no adapter and shows only the black
        // background.
        List<Asset> images = args != null ? args.<Asset>getParcelableArrayList(ARG_IMAGES) : null;
        if (images != null) {
            pager.setAdapter(new ImagePagerAdapter(images));
            // The current item is set after the adapter, so the pager has pages to move to.
            pager.setCurrentItem(args.getInt(ARG_POSITION));
        }
        return pager;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private final List<Asset> images;

        ImagePagerAdapter(List<Asset> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, the one instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The factory is created on the first page rather than in onCreateView, then reused by
            // every later page.
            if (bitmapHandlerFactory == null) {
                bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            }
            Asset image = images.get(position);
            LoadableImageView view = new LoadableImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription(image.getCaption());
            view.setBitmapHandler(bitmapHandlerFactory.getBitmapHandler());
            view.setLoadable(new ThemedLoadable(image.getAssetPath(), image.getAssetUrl()));
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view the pager no longer keeps, because the view is its own
            // key.
            container.removeView((View) object);
        }
    }
}
