/*
 * Shows the banners BannerService rotates through. The fragment binds to the service in onStart
 * and unbinds in onStop. Once connected, it registers itself as the service's delegate and shows
 * the current banner at once. The service then calls bannerTimerFired on each change. onResume and
 * onPause resume and pause the rotation only while a connection exists.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The event's banner strip: binds to BannerService, shows each banner it rotates to (hidden while
 * there is none) and opens the banner's url when tapped. Rotation pauses while the screen is not
 * in front.
 */
public class BannerFragment extends Fragment implements IBannerServiceDelegate {

    /**
     * Public tag under which this fragment can be found.
     */
    public static final String BANNER_TAG = "banner_fragment";

    private ImageView bannerImage;
    private BannerService bannerService;
    /**
     * True only when bindService succeeded, so onStop unbinds just a binding that was made.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Works only with the service's local binder, so the service must run in this process.
            bannerService = ((BannerService.BannerServiceBinder) binder).getService();
            bannerService.setDelegate(BannerFragment.this);
            // Shows a banner right away instead of waiting for the first timer tick.
            bannerTimerFired();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bannerService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_banner, container, false);
        bannerImage = (ImageView) view.findViewById(R.id.banner_image);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the url of the banner getNextBanner returns at the moment of the
                // tap.
                Banner banner = bannerService != null ? bannerService.getNextBanner() : null;
                if (banner != null && !TextUtils.isEmpty(banner.getUrl()) && getActivity() != null) {
                    new NavigatorUrl().launchURLIntent(getActivity(), banner.getUrl());
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        if (context != null) {
            // Binding here and unbinding in onStop keeps the connection to the time the fragment
            // is started.
            bound = context.bindService(new Intent(context, BannerService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the connection is not yet made, nothing is resumed here; onServiceConnected then only
        // shows the current banner.
        if (bannerService != null) {
            bannerService.resumeBannerRotation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerService != null) {
            bannerService.pauseBannerRotation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bannerService != null) {
            // The delegate is cleared before the reference is dropped, so the service stops
            // calling a stopped fragment.
            bannerService.setDelegate(null);
            bannerService = null;
        }
        // Unbinding needs the activity, so without one the binding is left as it is.
        if (bound && getActivity() != null) {
            getActivity().unbindService(connection);
            bound = false;
        }
    }

    /** Shows the service's current banner, and counts it as seen on this page. */
    @Override
    public void bannerTimerFired() {
        // Does nothing before the view exists or while there is no connection.
        if (bannerImage == null || bannerService == null) {
            return;
        }
        Banner banner = bannerService.getNextBanner();
        if (banner == null) {
            // With no banner, the strip is hidden rather than left showing the previous image.
            bannerImage.setVisibility(View.GONE);
            return;
        }
        bannerImage.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(bannerImage, banner.getBannerAssetUrl());
        bannerImage.setContentDescription(banner.getCaption());
        // One view is logged for each time a banner is shown.
        AnalyticsEngine.logBannerOid(banner.getOid());
    }
}
