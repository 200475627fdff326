/*
 * Shows an event map as a Google Maps tile overlay built from image tiles stored on the device,
 * downloading the tiles first when they are missing. setupGoogleMap is the entry point: it creates
 * the helper, tile source and tile provider once, adds the overlay, and installs a camera listener
 * that keeps the view over the image and at or above the minimum zoom. While tiles are missing, it
 * starts or joins a download in MapInflateManager. It also registers a local broadcast receiver
 * whose READY, PROGRESS and FAILED intents drive the single tagged dialog and, on success, run
 * setupGoogleMap again. The receiver is dropped on completion, on failure or in onStop, and the
 * tile cache is emptied in onDestroyView.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A class to handle displaying Maps to the user. Uses the Google Maps API.
 */
public class CustomMapFragment extends BaseExtendedMapFragment implements CCMapConstants, ISuccessFailure, ManagedPermissionActivity {

    private static final String TAG = "CustomMapFragment";

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog; any other id yields no
     * dialog.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int ONLINE_ONLY_DIALOG = 2;
    private static final int ERROR_DIALOG = 3;

    /**
     * Created once from the current map and reused on later setup passes; supplies the map center,
     * the bounds and the overscroll listener that the camera listener relies on.
     */
    private ImageMapHelper mapHelper;
    private CustomTileProvider tileProvider;
    private FilesystemTileSource tileSource;
    /**
     * Non-null only while a registration made by registerMapInflaterReceiver is active;
     * unregisterReceiver sets it back to null.
     */
    private BroadcastReceiver mapReadyReceiver;

    @Override
    protected void setupGoogleMap()
    {
        super.setupGoogleMap();

        final GoogleMap gMap = getExtendedMap();
        // getMap returns null if Google Play Services is misconfigured, disabled, the location is unknown, etc.
        if (gMap != null) {
            Map currentMap = getTheMap();
            if(currentMap != null) {
                if(mapHelper == null) {
                    mapHelper = new ImageMapHelper(currentMap);
                }

                final Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
                // The tiles for this map and the active event are not on the device, so they must
                // be downloaded before the overlay can show them.
                if(activeEvent != null && !mapHelper.tilesExistLocally(activeEvent.getOid()))
                {
                    // Without a network the download cannot start; returning here leaves the map
                    // with no overlay and no camera listener, and the alert's button backs out of
                    // the screen.
                    if(!NetworkAvailabilityCheck.isNetworkAvailable())
                    {
                        showDialog(ONLINE_ONLY_DIALOG);
                        return;
                    }

                    // The receiver is registered before the load is started or joined, so the
                    // progress and completion broadcasts for this map reach this fragment.
                    registerMapInflaterReceiver();
                    // A download of this same map that is already running is joined rather than
                    // restarted; only the progress dialog is shown.
                    if(MapInflateManager.getInstance().isWorking() && MapInflateManager.getInstance().isUpdating(getTheMap()))
                    {
                        showDialog(PROGRESS_DIALOG);
                    }
                    else
                    {
                        MapInflateManager inflater = MapInflateManager.getInstance();
                        inflater.setContext(getActivity());
                        inflater.loadSingleMap(getTheMap(), null);
                        // Any dialog already under the shared tag is dismissed before the fresh
                        // progress dialog is requested.
                        DialogFragment dialogFragment = getDialogFragment();
                        if(dialogFragment != null)
                            dialogFragment.dismiss();
                        showDialog(PROGRESS_DIALOG);
                    }
                }

                // The overlay setup continues even while a download runs. The tile source and
                // provider are built once and kept for later calls, such as the rerun after
                // MAP_READY. The base path is set only when an active event exists, from the map's
                // tile directory for that event.
                if (tileSource == null)
                {
                    tileSource = new FilesystemTileSource(256, ".png");
                    if(activeEvent != null)
                        tileSource.setBasePath(FilesystemUtil.getFullLocalPathFor(currentMap.getFullTileBaseDir(activeEvent.getOid())));
                }

                if ( tileProvider == null )
                {
                    tileProvider = new CustomTileProvider( tileSource );
                }

                // After a 100 ms delay on this thread's looper, the camera either returns to the
                // position saved by the camera listener or, on first display, fits the whole map
                // bounds.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(cameraPosition == null) // this will happen if this is the first zoom user sees it
                            resetToCenter(gMap);
                        else
                            gMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }, 100);

                // need to set to MAP_TYPE_NONE not MAP_TYPE_NORMAL
                // MAP_TYPE_NORMAL will cause google to load the normal map layer in addition to the overlay
                gMap.setMapType( GoogleMap.MAP_TYPE_NONE );
                gMap.addTileOverlay( new TileOverlayOptions().tileProvider( tileProvider ) );

                // Rotation and tilt stay off, which keeps the view north-up and flat over the
                // image tiles.
                gMap.getUiSettings().setRotateGesturesEnabled(false);
                gMap.getUiSettings().setTiltGesturesEnabled(false);

                // Keeps the camera over the map image. Each change is either accepted and saved to
                // cameraPosition, or corrected with an animation, and that animation fires this
                // listener again with the corrected position.
                gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
                {
                    @Override
                    public void onCameraChange(CameraPosition position)
                    {
                        CameraUpdate update = null;
                        GoogleMap map = gMap;   // gMap is final to use for asynch zooms

                        // if they've zoomed out past the min zoom level, snap back to the center
                        if(position.zoom < tileProvider.getMinZoom())
                        {
                            // Example: with a minimum zoom of 20, pinching out to 19.5 animates
                            // the camera to the helper's center at zoom 20, and that target is
                            // saved.
                            LatLng center = mapHelper.getCenter();
                            update = CameraUpdateFactory.newLatLngZoom(center, tileProvider.getMinZoom());
                            cameraPosition = CameraPosition.fromLatLngZoom(center, tileProvider.getMinZoom());
                        }
                        else
                        {
                            // The overscroll listener is refreshed with the current visible region
                            // before it decides whether the view is still over the image.
                            VisibleRegion region = map.getProjection().getVisibleRegion();
                            ImageMapHelper.MapOverScrollListener scrollListener = mapHelper.getOverscrollListener();
                            scrollListener.initWithGoogleMap(region, map);

                            if(scrollListener.locationInsideMapBounds())
                            {
                                cameraPosition = position;
                                return;
                            }

                            LatLng newPosition = scrollListener.getScrollToMapPosition(map);
                            // When there is no correction target, the position is accepted as it
                            // is.
                            if(newPosition == null)
                            {
                                cameraPosition = position;
                                return;
                            }

                            // The saved position uses the minimum zoom, while the animation only
                            // pans and so keeps the current zoom.
                            cameraPosition = CameraPosition.fromLatLngZoom(newPosition, tileProvider.getMinZoom());
                            update = CameraUpdateFactory.newLatLng(newPosition);
                        }

                        map.animateCamera(update);
                    }
                });

                // Primary locations are set before markers are built, because markerOptions asks
                // the same data source which icon to use.
                getMapMarkerManager().getDataSource().setPrimaryLocations(getPrimaryLocationOids());
                Map map = getTheMap();
                getActivity().setTitle( map.getName() );
            }
        }
    }

    /**
     * Fits the overscroll listener's bounds into the map model's width and height with 10 pixels
     * of padding; used when no camera position has been saved.
     */
    private void resetToCenter(GoogleMap gMap)
    {
        LatLngBounds bounds = mapHelper.getOverscrollListener().getBounds();
        Map theMap = getTheMap();
        gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, theMap.getWidth(), theMap.getHeight(), 10));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Only the provider's bitmap cache is emptied; the provider object is kept and reused if
        // setupGoogleMap runs again.
        if (tileProvider != null)
        {
            tileProvider.shutdown();
        }
    }

    /**
     * Primary locations get marker_b and all others get marker; both are anchored at their center
     * so the icon sits over the point.
     */
    @Override
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation location){

        MarkerOptions markerOptions = super.markerOptions(location);

        boolean isPrimary = getMapMarkerManager().getDataSource().isPrimaryLocation(location);
        int drawableResource = isPrimary?R.drawable.marker_b:R.drawable.marker;
        markerOptions.icon(BitmapDescriptorFactory.fromResource(drawableResource));
        markerOptions.anchor(0.5f, 0.5f);

        return markerOptions;
    }

    private void registerMapInflaterReceiver() {
        // Acts only on intents whose "oid" extra equals this fragment's map oid. Broadcasts about
        // other maps only retitle the progress dialog to say this download has not started yet.
        mapReadyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                DialogFragment fragment = getDialogFragment();
                if(mapMatchesIntent(intent)) {
                    if("com.pelnenix.MAP_FAILED".equals(intent.getAction())) {
                        if(getDialogFragment() != null) {
                            getDialogFragment().dismiss();
                        }
                        showDialog(ERROR_DIALOG);
                        if(fragment != null)
                            fragment.dismiss();
                        // No longer need the receiver
                        unregisterReceiver();
                    } else if("com.pelnenix.MAP_PROGRESS".equals(intent.getAction())) {
                        if(fragment instanceof ThemedProgressDialogFragment) {
                            // A missing "progress" extra reads as 0; the values are applied only
                            // when the current tagged dialog is the progress dialog.
                            int count = intent.getIntExtra("progress",0);
                            String title = intent.getStringExtra("title");

                            ThemedProgressDialogFragment pfragment = (ThemedProgressDialogFragment) fragment;
                            pfragment.setProgress(count);
                            pfragment.setTitle(title);

                        }
                    } else if("com.pelnenix.MAP_READY".equals(intent.getAction())) {
                        // On ready, the dialog is dismissed and the receiver removed, then the
                        // markers are cleared and setupGoogleMap runs again so the overlay and
                        // markers are rebuilt.
                        if(fragment != null)
                            fragment.dismiss();

                        unregisterReceiver();
                        clearGoogleMapMarkers();
                        setupGoogleMap();
                        reloadMarkers(null);
                    }
                } else if (fragment instanceof ThemedProgressDialogFragment){
                    ((ThemedProgressDialogFragment) fragment).setTitle(getString(R.string.waiting_for_download_to_start));
                }
            }

            private boolean mapMatchesIntent(Intent intent){
                return intent.hasExtra("oid") && getMapOid().equals(intent.getStringExtra("oid"));
            }
        };
        // Only these three actions reach the receiver, which is registered on the
        // LocalBroadcastManager of the application context.
        IntentFilter filter = new IntentFilter("com.pelnenix.MAP_READY");
        filter.addAction("com.pelnenix.MAP_PROGRESS");
        filter.addAction("com.pelnenix.MAP_FAILED");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(mapReadyReceiver, filter);
    }

    /**
     * Does nothing when no receiver is registered, so both onStop and the broadcast handlers can
     * call it.
     */
    private void unregisterReceiver() {
        if(mapReadyReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(mapReadyReceiver);
            mapReadyReceiver = null;
        }
    }

    /**
     * Returns the dialog under the shared tag, or null when there is no fragment manager or no
     * such fragment; the cast assumes only dialogs are added under this tag.
     */
    protected DialogFragment getDialogFragment() {
        FragmentManager manager = getFragmentManager();
        Fragment frag = null;
        if(manager!=null){
            frag = manager.findFragmentByTag(DOWNLOAD_MAP_DIALOG);
        }
        if(frag != null)
        	return (DialogFragment) frag;
        else
            return null;
    }

    /**
     * One tag is shared by every dialog this fragment shows, so getDialogFragment finds whichever
     * one is current.
     */
    private static final String DOWNLOAD_MAP_DIALOG = "map_dialog";

    /**
     * An existing dialog only causes a warning. The new dialog is still shown unless
     * onCreateDialog returns null, which happens for a second progress dialog or an unknown id.
     */
    private void showDialog(int dialogType){
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(DOWNLOAD_MAP_DIALOG);
        if(fragment!=null) {
            CCLogger.warn(TAG, "showDialog dialog already visible");
        }

        DialogFragment dialog = onCreateDialog(dialogType);

        if( dialog != null) {
            dialog.show(fragmentManager,DOWNLOAD_MAP_DIALOG);
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		// Broadcasts sent after this point are not received here unless setupGoogleMap registers
		// the receiver again.
		unregisterReceiver();
	}

    protected DialogFragment onCreateDialog(int id) {
		// Either button of the online-only alert leaves the screen through the activity's back
		// action; the null check covers a fragment that is already detached.
		AlertDialogFragment.DialogOnClickListener alertDialogListener = new AlertDialogFragment.DialogOnClickListener() {

			@Override
			public void doNegativeClick(AlertDialogFragment dialog) {
				if(getActivity()!=null)
					getActivity().onBackPressed();
			}

			@Override
			public void doPositiveClick(AlertDialogFragment dialog) {
				if(getActivity()!=null)
					getActivity().onBackPressed();
			}
		};

		// Progress Dialog
		if(PROGRESS_DIALOG == id) {

            // Returns null while a progress dialog is already shown, so a joined download does not
            // stack a second one.
            if(getDialogFragment() != null && getDialogFragment() instanceof ThemedProgressDialogFragment)
                return null;

            // Determinate progress that starts at 0 under the downloading title; PROGRESS
            // broadcasts update it.
            DialogFragment fragment = new ThemedProgressDialogFragment();
            ((ThemedProgressDialogFragment) fragment).setType(ThemedProgressDialogFragment.Type.DETERMINATE);
            ((ThemedProgressDialogFragment) fragment).setTitle(getString(R.string.map_downloading_to_device));
            ((ThemedProgressDialogFragment) fragment).setProgress(0);
			return fragment;
		} else if(ONLINE_ONLY_DIALOG == id) {
            return AlertDialogFragment.buildDialog(R.string.map_not_ready,
                    R.string.map_not_available_without_connection,
                    R.string.universal_ok,
                    -1, // negative button string res
                    alertDialogListener);
		} else if(ERROR_DIALOG == id) {

		    final AlertDialogFragment.DialogOnClickListener clickListener = new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doNegativeClick(AlertDialogFragment dialog) {
                    if(getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void doPositiveClick(AlertDialogFragment dialog) {
                    if(getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            };

            // Error alert shown after a failed download, built with its own listener that also
            // backs out on either button.
            return AlertDialogFragment.buildDialog(R.string.map_not_ready,
                    R.string.map_download_failed,
                    R.string.universal_ok,
                    -1, // negative button string res
                    clickListener);
		}

        // Unknown ids produce no dialog, and showDialog then shows nothing.
        return null;
	}
}
