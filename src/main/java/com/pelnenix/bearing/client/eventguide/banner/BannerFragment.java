package com.pelnenix.bearing.client.eventguide.banner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.LoadableImageView;

/**
 * Shows the banner {@link BannerService} rotates; a tap opens the banner's url. The rotation is
 * paused while the fragment is not resumed. Hidden while there is no banner.
 */
public class BannerFragment extends Fragment implements IBannerServiceDelegate, ServiceConnection {

    public static final String BANNER_TAG = "banner";

    private LoadableImageView bannerView;
    private BannerService service;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bannerView = new LoadableImageView(getActivity());
        bannerView.setVisibility(View.GONE);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Banner banner = (service != null) ? service.getNextBanner() : null;
                AccessHandler handler = AccessHandler.get(getActivity());
                if (banner != null && banner.getUrl() != null && handler != null) {
                    handler.handleAccessToView(banner.getUrl(), null);
                }
            }
        });
        return bannerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().bindService(new Intent(getActivity(), BannerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (service != null) {
            service.resumeBannerRotation();
        }
    }

    @Override
    public void onPause() {
        if (service != null) {
            service.pauseBannerRotation();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (service != null) {
            service.setDelegate(null);
            service = null;
        }
        getActivity().unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((BannerService.BannerServiceBinder) binder).getService();
        service.setDelegate(this);
        bannerTimerFired();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void bannerTimerFired() {
        Banner banner = (service != null) ? service.getNextBanner() : null;
        if (bannerView == null) {
            return;
        }
        bannerView.setVisibility(banner != null ? View.VISIBLE : View.GONE);
        if (banner != null) {
            bannerView.load(new ListLoadable(banner.getAssetPath(), banner.getBannerAssetUrl(), DBContext.DBContextType.EVENT));
        }
    }
}
