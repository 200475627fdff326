/*
 * Hosts a Google Maps MapView inside a map fragment, forwarding the fragment lifecycle to the view
 * and turning location callbacks from the base class into markers and info windows. onViewCreated
 * checks Play Services, starts the MapView and asks for the map asynchronously. onMapReady then
 * stores the GoogleMap, and setupGoogleMap positions the camera, creates the MapOverlay that links
 * markers to locations, and wires the click, info-window and camera listeners. The camera position
 * and the oid of a location whose popup was open are kept across pause and saved state, so the
 * popup can be reopened when its marker is added again. An info window is opened only after the
 * map reports it has loaded, polling every 100 ms until then.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Base map view that uses the extended Google Maps framework.
 */
abstract public class BaseExtendedMapFragment extends BaseMapFragment implements CCMapConstants, ManagedPermissionActivity, OnMapLoadedCallback, OnMapReadyCallback {
    
    /**
     * Set only by onMapLoaded and reset to false by each setupGoogleMap;
     * showCurrentCalloutInfoWindow waits on it before opening an info window.
     */
    private boolean               isMapLoaded                    = false;                  // Is the callback OnMapLoadedCallback
                                                                                            // done
    private Runnable              mapLoadedCheck;                                          // Timer task to wait until the map is loaded
    /**
     * Created lazily by getInitializer, so code here reads it through the getter rather than the
     * field.
     */
    private GoogleMapInitializer  initializer;                           // helper to initialize the map
    /**
     * Holds the result of the Play Services check in onViewCreated; the permission callback in
     * onResume sets it to true when services have become available since then.
     */
    private boolean               playServicesAvailable;
    /**
     * Makes the permission request happen once per fragment instance rather than on every resume.
     */
    private boolean               hasAskedPermission             = false;

    //============================================================================================
    // Getters / setters
    //============================================================================================

	public GoogleMapInitializer getInitializer() {
		if (initializer == null) {
			initializer = new GoogleMapInitializer(true);
		}
		return initializer;
	}    

    /**
     * Null until onMapReady delivers the map, so each method here that uses getExtendedMap checks
     * it for null first.
     */
    private GoogleMap extendedMap;

    // For subclasses
    public GoogleMap getExtendedMap() {
        return extendedMap;
    }

    /**
     * Replaced on each setupGoogleMap; its marker-to-location mapping backs popups, the saved
     * popup oid and clearing markers.
     */
    protected MapOverlay          itemizedOverlay;        // Set up for clicks on individual markers
    /**
     * Restored in onCreate, updated on every camera change, saved in onSaveInstanceState and
     * applied to the map in setupGoogleMap.
     */
    protected CameraPosition cameraPosition;

    private MapView mapView;
    
    /**
     * Bound to the looper of the thread that constructs the fragment; used only for the map-loaded
     * polling in showCurrentCalloutInfoWindow.
     */
    Handler handler = new Handler();

    //============================================================================================
    // Fragment overrides
    //============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Uses the same key that onSaveInstanceState writes, and that write happens only when
            // a map and an overlay existed.
            if (savedInstanceState.containsKey("CameraPosition")) {
                cameraPosition = savedInstanceState.getParcelable("CameraPosition");
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null when the inflated layout has no view with this id; each later MapView call
        // checks for that.
        mapView = (MapView)view.findViewById(R.id.map);
        
        // Check availability of Google Play Services
        playServicesAvailable = getInitializer().checkAndShowPlayServicesDialog(getActivity(), new DialogInterface.OnCancelListener() {
            // Canceling the Play Services error dialog leaves the fragment through onBackPressed.
            public void onCancel(DialogInterface dialog) {

                // Play Services error dialog was canceled
                // return to the map list page
                onBackPressed();

            }
        });

        // Without Play Services no map view is started and no markers are requested here; the
        // permission callback in onResume can retry the load later.
        if (playServicesAvailable) {

	        if (mapView != null) {
	        	// The MapView gets a null bundle, so camera state comes from cameraPosition
	        	// instead; it is resumed at once, and getMapAsync later calls onMapReady.
	        	mapView.onCreate(null);
				mapView.onResume();
	        	mapView.getMapAsync(this);
	        }


			if (getTheMap() != null) {
	            // The popup branch is taken only when rotationState exists and has not rotated,
	            // there is no search or specified location, no saved popup oid, and the configured
	            // overlap ratio is above 0.5.
	            if ((rotationState == null || rotationState.hasRotated())   // Not empty if rotation back to view
	                    // ToDo: Why do we care and why require
	                    // it to be "rotationState" ?
	                    || isSearchingOrHasSpecifiedLocation()              // Specified locations override popups
	                    || !TextUtils.isEmpty(popupLocationOid)             // Popup saved already
	                    || !isOverlapRatioLargerThenThreshold()) {          // Auto-popup if markers overlap
	
	                // Normal case
	                Bundle args = new Bundle();
	
                    // A submitted search takes precedence; otherwise the primary location oids are
                    // passed.
                    if (!TextUtils.isEmpty(submittedSearchString)) {
                        args.putString("search", submittedSearchString);
                    } else {
                        args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
				    }
					// The args go to doSearch first, and the marker manager reloads only if
					// doSearch returns false.
					reloadMarkers(args);
	            } else {
	
	                // Show popup for number 1 if possible instead of first search page
	                view.findViewById(R.id.cc_event_map_footer_location).performClick();
	
	            }
	        }
        } // if requiredPlayServices
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so returning to the fragment counts as another page view.
        logMetricPageViewed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
        	// Forwarded so the MapView follows the fragment lifecycle.
        	mapView.onResume();
        }

        if(!hasAskedPermission) {
            hasAskedPermission = true;
            // On grant, the map is reloaded only if Play Services were missing at view creation
            // but are available now.
            PermissionDelegate requestPermissionsCallback = new PermissionDelegate(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                @Override
                public void onPermissionGranted() {
                    // Calls BaseMapFragment's onResume again before reloading; unlike
                    // onViewCreated, a search string and the primary oids are both put into the
                    // bundle.
                    if (!BaseExtendedMapFragment.this.playServicesAvailable
                            && BaseExtendedMapFragment.this.getInitializer().playServicesAvailable(BaseExtendedMapFragment.this.getActivity())) {

                        // now we have permission and Play Services
                        BaseExtendedMapFragment.super.onResume();
                        BaseExtendedMapFragment.this.playServicesAvailable = true;
                        // reload the map
                        if (getTheMap() != null) {
                            Bundle reloadArgs = new Bundle();
                            if (!TextUtils.isEmpty(submittedSearchString)) {
                                reloadArgs.putString("search", submittedSearchString);
                            }
							reloadArgs.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                            reloadMarkers(reloadArgs);
                        }
                    }
                }

                @Override
                public void onPermissionDenied() {
                    // No permissions, no map
                    String message = BaseExtendedMapFragment.this.getActivity().getString(R.string.map_storage_permission_denial_toast);
                    // On denial only a toast is shown; the map is not set up.
                    Toast.makeText(BaseExtendedMapFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            };

            // The request is made only when the host activity supplies the permission manager;
            // otherwise neither callback runs, and hasAskedPermission, already set, stops any
            // retry.
            if (getActivity() instanceof ManagedPermissionActivity) {
                ManagedPermissionActivity activity = (ManagedPermissionActivity)getActivity();
                activity.getPermissionManager().requestPermission(34, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestPermissionsCallback);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
        	mapView.onPause();
        }
        // Records the oid of a location whose info window is open so that addMarker can reopen it
        // after markers are rebuilt; if several are shown, the last one iterated wins.
        if (getExtendedMap() != null && itemizedOverlay != null) {
            
            // Save only the info window, the rest of the state is handled elsewhere
            for (Marker m : itemizedOverlay.getMarkers()) {
                if (m.isInfoWindowShown()) {
                    if (itemizedOverlay != null) {
                        BaseLocation loc = itemizedOverlay.getLocationForMarker(m);
                        popupLocationOid = loc.getLocationOid();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The MapView writes its state into the same bundle before the base class adds its own.
        if (mapView != null) {
        	mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
        if (getExtendedMap() != null && itemizedOverlay != null) {
            
            // Written only while a map and an overlay exist; onCreate reads it back.
            outState.putParcelable("CameraPosition", cameraPosition);

            // The popup oid is saved only while one is pending, that is, recorded in onPause and
            // not yet consumed by addMarker.
            if (!TextUtils.isEmpty(popupLocationOid)) {
                outState.putString("popup_location", popupLocationOid);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getExtendedMap() != null) {
            // Clears everything drawn on the map before the MapView itself is destroyed.
            getExtendedMap().clear();
        }
        if (mapView != null) {
        	mapView.onDestroy();
        }
    }

    //============================================================================================
    // Utils
    //============================================================================================

    private boolean isOverlapRatioLargerThenThreshold() {
        // A missing or empty setting becomes "0" and gives false; for example "0.7" parses to 0.7F
        // and gives true, while "0.5" gives false, and a non-numeric value throws
        // NumberFormatException.
        String thresholdRatioAsString = (String) getMapSettings().get("map.areaMarkerOverlapRatio");
        float thresholdRatio = Float.parseFloat(TextUtils.isEmpty(thresholdRatioAsString) ? "0" : thresholdRatioAsString);
        return thresholdRatio > 0.5F;
    }

    //============================================================================================
    // Maps
    //============================================================================================

    public void onMapLoaded() {
        // Invoked by the map once it has finished rendering; this flag ends the polling in
        // showCurrentCalloutInfoWindow.
        isMapLoaded = true;
    }
    
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored first because setupGoogleMap reads the map through getExtendedMap.
        extendedMap = map;
        setupGoogleMap();
    }

    @Override
    public void onNoMoreResults(boolean done) {
        // Once no more results arrive, the current callout is shown, possibly after waiting for
        // the map to load.
        showCurrentCalloutInfoWindow();
    }
    
    @Override
    public void onNoResultsForSearch() {
        // runOnUiThread lets this callback be invoked from any thread while the Toast is still
        // shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.search_returned_no_results, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void removeAllMarkers() {
        clearGoogleMapMarkers();
    }

    @Override
    public void showMarkersAtLocations(BaseLocation... locations) {
        addMarkers(locations);
    }

    @Override
    public int getLayoutId() {
        // Without a map model a not-found layout is used instead of the map layout.
        return getTheMap() == null ? R.layout.view_map_notfound : R.layout.view_map_geo;
    }

    /**
     * Removes each marker from the map and then empties the overlay's bookkeeping; synchronized on
     * the fragment so two clears cannot interleave.
     */
    protected synchronized void clearGoogleMapMarkers() {
        if (getExtendedMap() != null && itemizedOverlay != null) {
            for (Marker m : itemizedOverlay.getMarkers()) {
                m.remove();
            }
            itemizedOverlay.clearAllMarkers();
        }
    }

    /**
     * Call after the map has been set
     */
    @SuppressWarnings("deprecation")
    protected void setupGoogleMap() {
        final GoogleMap map = getExtendedMap();
        if (map == null) {
            return;
        }
        // Reset so that a newly set up map has to report loaded again before info windows are
        // opened.
        isMapLoaded = false;

        map.setOnMapLoadedCallback(this);

        getInitializer().init(map);

        // With no restored or tracked camera, the start position comes from map settings, and only
        // when all three keys exist; for example latitude "40.0", longitude "-75.0" and minZoom
        // "12" give a camera at 40.0, -75.0 with zoom 12.
        if (cameraPosition == null) {

            // Init center
            if (getMapSettings().get("map.coverage.center.latitude") != null
                    && getMapSettings().get("map.coverage.center.longitude") != null
                    && getMapSettings().get("map.minZoom") != null) {

                final double latitude = Double.valueOf((String) getMapSettings().get("map.coverage.center.latitude"));
                final double longitude = Double.valueOf((String) getMapSettings().get("map.coverage.center.longitude"));
                final float zoom = Float.parseFloat((String) getMapSettings().get("map.minZoom"));

                cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom);
            }
        }

        if (cameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // A fresh overlay replaces any earlier mapping, so markers added before this point are no
        // longer tracked.
        itemizedOverlay = new MapOverlay(getMapOid());

        // Tapping an info window opens the location's detail through the overlay's popup helper,
        // and does nothing when either is missing.
        map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                if (itemizedOverlay == null) {
                    return;
                }
                PopupHelper popupHelper = itemizedOverlay.getPopupHelper();
                if (popupHelper == null) {
                    return;
                }
                popupHelper.navigateToDetail();
            }
        });

        map.setInfoWindowAdapter(new InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null falls back to the default window; getInfoContents also returns
                // null, so the default contents are used as well.
                if (itemizedOverlay == null) {
                    return null;
                }
                final View v = getView();
                if (v == null) {
                    return null;
                }
                BaseLocation location = itemizedOverlay.getLocationForMarker(marker);
                if(location != null) {
                    // Logged each time the window is built, so every opening of a popup logs a
                    // navigation event.
                    AnalyticsEngine.logEventLocationNavigated(Map.getMapTypeStringForMetrics(getTheMap()), location.getLocationOid(), location.getTitle());
                }
                return itemizedOverlay.showMarker(marker, getActivity(), v.findViewById(R.id.map));
            }

            @Override
            public View getInfoContents(Marker marker) {
                // use default info contents
                return null;
            }

        });

        // Keeps cameraPosition current so it can be saved and reapplied on the next setup.
        map.setOnCameraChangeListener(new OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition camera) {
                cameraPosition = camera;
            }
        });

        Map theMap = getTheMap();
        if (theMap != null) {
            // The activity title follows the map's name.
            getActivity().setTitle(theMap.getName());
        }
    }

    protected void reloadMarkers(Bundle args) {
        // Calls doSearch first; the marker manager reloads only when doSearch reports it did not
        // handle the args.
        if (!doSearch(args)) {
            getMapMarkerManager().reload();
        }
    }

    /**
     * Used right after locations are added or after search is completed
     */
    private void showCurrentCalloutInfoWindow() {

        // InfoWindow must be displayed once the map is loaded, so poll until then
        if (!isMapLoaded && mapLoadedCheck == null) {
            // Only one poll chain exists at a time, because the field is set before posting and
            // checked for null; the chain reposts itself every 100 ms until onMapLoaded fires, and
            // stops if the fragment is no longer added.
            mapLoadedCheck = new Runnable(){
                @Override
                public void run() {
                    if(!isAdded()) {
                        return;
                    }
                    if (!isMapLoaded) {
                        handler.postDelayed(mapLoadedCheck, 100);
                    } else {
                        showCurrentCalloutInfoWindow();
                    }
                }
            };
            handler.postDelayed(mapLoadedCheck, 100);
            return;
        }
        // Nothing is shown unless the map, the overlay and a current callout location all exist.
        final GoogleMap map = getExtendedMap();
        if (map == null) {
            return;
        }

        if (itemizedOverlay == null) {
            return;
        }

        if (getMapMarkerManager().getCurrentCalloutLocation() == null) {
            return;
        }
        // Each visible marker whose location equals the callout location has the camera moved to
        // it and its window opened; with several matches, the last one iterated keeps the open
        // window.
        for (Marker m : itemizedOverlay.getMarkers()) {
            if (getMapMarkerManager().getCurrentCalloutLocation().equals(itemizedOverlay.getLocationForMarker(m))
                    && m.isVisible()) {
                map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                m.showInfoWindow();
            }
        }
    }

    private void addMarkers(BaseLocation... locations) {
        // A null or empty array adds nothing.
        if (locations == null || locations.length == 0) {
            return;
        }
        for (BaseLocation loc : locations) {
            addMarker(loc);
        }
    }

    /**
     * Use to change the icon for a searched location
     */
    protected MarkerOptions markerOptions(BaseLocation location) {
        // Subclasses override this to style markers, for example the icon of a searched location;
        // the base sets only the position.
        MarkerOptions options = new MarkerOptions();

        // Common options
        options.position(location.getPoint());
        return options;
    }
    
    private void addMarker(BaseLocation location) {
        if (location == null) {
            return;
        }
        if (itemizedOverlay == null) {
            return;
        }
        final GoogleMap map = getExtendedMap();
        if (map == null) {
            return;
        }
        // Markers are placed only once setupGoogleMap has created the overlay and the map exists;
        // a null result is skipped without being recorded.
        final Marker marker = map.addMarker(markerOptions(location));
        // there are conditions where addMarker didn't work
        if(marker != null) {
            itemizedOverlay.setLocationForMarker(marker, location);
            // A location matching the pending popup oid becomes the current callout and is shown;
            // clearing the oid stops later reloads from reopening it.
            if (!TextUtils.isEmpty(popupLocationOid)) {
                if (location.getLocationOid().equals(popupLocationOid)) {
                    getMapMarkerManager().setCurrentCalloutLocation(location);
                    showCurrentCalloutInfoWindow();
                    popupLocationOid = null; // Show only once
                }
            }
        }
    }

    public void logMetricPageViewed() {

        TrackedParameterMap parameters = new TrackedParameterMap();
        if (getTheMap() != null) {
            // For example, a type string "T" and a map name "N" give the view title "T: N".
            parameters.put(TrackedParameterType.VIEW_TITLE, String.format("%s: %s", Map.getMapTypeStringForMetrics(getTheMap()), getTheMap().getName()));
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), parameters);
    }

	@Override
	public PermissionManager getPermissionManager() {
		// Returns null; the request in onResume goes through the host activity's manager instead.
		return null;
	}

}
