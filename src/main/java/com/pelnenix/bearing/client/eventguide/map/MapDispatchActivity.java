/*
 * Works out which map an incoming intent refers to and shows it in a map fragment. onCreate first
 * fills the oid and locationOids fields from the intent extras or URL query parameters, then
 * either looks up the GEO map in the background or goes straight to openMap. openMap resolves the
 * map by oid, or through the first location, and swaps in a GeoMapFragment or CustomMapFragment.
 * Lookup failures end in a toast rather than a fragment.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Hashtable;

/**
 * Activity that displays the map for an event
 *
 */
public class MapDispatchActivity extends GuideActivity {

    static final Map.MapType DEFAULT_MODE = Map.MapType.GEO;
    private static final String TAG = "MapDispatchActivity";

    String[] locationOids;
    String oid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before either path, since openMap and openGeoMap rely on the oid and
        // locationOids fields it sets.
        parseParameters();

        // Dispatch to the geo map if the intent asks for it, otherwise to the requested map.
        Uri uri = getIntent().getData();
        // An intent whose host matches the geo-map string opens the event's map of type GEO.
        if (uri != null && getString(R.string.cc_data_host_geo_map).equals(uri.getHost())) {
            openGeoMap();
        } else {
            openMap();
        }
    }

    private void openGeoMap() {
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Map>() {
            @Override
            protected Map doInBackground(Void... params) {
                // Runs off the main thread; only the first map whose map_type is GEO is used.
                return Map.findFirstByCriteria(Map.class, "map_type = ?", Map.MapType.GEO.name());
            }

            @Override
            protected void onPostExecute(Map map) {
                // When no GEO map exists, nothing is shown and no message appears.
                if (map != null) {
                    // Setting oid first makes openMap skip the location lookup and load this map
                    // directly.
                    oid = map.getOid();
                    openMap();
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void openMap() {
        Map map;
        try {
            if (oid == null) {
                // Without an oid, the map is taken from the first location in locationOids; any
                // other locations are not consulted here.
                map = getMapForLocation(locationOids[0]);
                // Keeping the resolved oid lets it be handed to the fragment below.
                oid = map.getOid();
            } else {
                map = getMapForOid(oid);
            }
        } catch (NoLocationException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            String message = getString(R.string.no_locations_no_map);
            dismissWithErrorMessage(message);
            return;
        } catch (NoMapException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            String message = getString(R.string.map_not_found);
            dismissWithErrorMessage(message);
            return;
        }

        // Pass the arguments (as read above from the intent) off to the mode of this map.
        Bundle args = getIntent().getExtras();
        // The fragment loads the map named by this oid, which may have come from a location rather
        // than the intent.
        args.putString("oid", oid);

        final Map.MapType mapType = map.getType();
        // Only IMAGE and GEO maps have a fragment; any other type is reported as map not found.
        if (mapType == Map.MapType.IMAGE || mapType == Map.MapType.GEO) {
            navigateWithoutBackstack(getSupportFragmentManager(), args, mapType);
        } else {
            String message = getString(R.string.map_not_found);
            dismissWithErrorMessage(message);
        }
    }

    protected void navigateWithoutBackstack(FragmentManager fragmentMgr, Bundle args, Map.MapType mapType) {
        // The top back-stack entry is popped, and the replace below is not added to the back
        // stack, so map fragments do not pile up.
        fragmentMgr.popBackStack();
        if (mapType == null) {
            // A null type falls back to GEO.
            mapType = DEFAULT_MODE;
        }
        FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
        Fragment mapFragment;
        if (Map.MapType.GEO == mapType) {
            mapFragment = new GeoMapFragment();
        } else {
            // Every non-GEO type, IMAGE included, gets CustomMapFragment.
            mapFragment = new CustomMapFragment();
        }
        mapFragment.setArguments(args);

        fragmentTransaction.replace(R.id.container, mapFragment, "centerFragment");
        fragmentTransaction.commit();
    }

    public static Map getMapForOid(final String mapOid) throws NoMapException {
        Map map = Map.findFirstByOid(Map.class, mapOid);
        // A failed lookup becomes NoMapException, so callers handle a missing map in one catch.
        if (map == null) {
        	throw new NoMapException(mapOid);
        }
        return map;
    }

    public static Map getMapForLocation(final String locationOid) throws NoLocationException, NoMapException {
        // get a map from the locationOid
        Location location = Location.findFirstByOid(Location.class, locationOid);
        if (location == null) {
        	throw new NoLocationException(locationOid);
        }
        String mapOid = location.getMapOid();
		// A location whose map oid does not resolve raises NoMapException, not
		// NoLocationException.
		return getMapForOid(mapOid);
    }

    protected void parseParameters() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
            getIntent().putExtras(extras);
        }
        // Query parameters are read only when the extras lack a non-empty oid; for the same key,
        // the URL value overwrites the extra.
        if (TextUtils.isEmpty(extras.getString("oid"))) {
            Hashtable<String, String> params = NavigatorUrl.parseQueryParameters(getIntent().getDataString());
            for (String key : params.keySet()) {
                extras.putString(key, params.get(key));
            }
        }
        if (extras.containsKey("locationOids")) {
            locationOids = extras.getStringArray("locationOids");
            // A URL query gives locationOids as one string rather than an array; getStringArray
            // then returns null, so the single value is wrapped in a one-element array.
            if (locationOids == null) locationOids = new String[]{extras.getString("locationOids")};
        }
        oid = extras.getString("oid");
    }

    /**
     * Show an error message that occurred.
     * @param errorMessage String error message for some exception that occurred
     */
    protected void dismissWithErrorMessage(final String errorMessage) {
        CCLogger.error(TAG, "onCreate " + errorMessage);
        // The activity stays open; only a long toast near the top of the screen is shown.
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }
    
    static class NoMapException extends Exception {
		NoMapException(String mapOid) {
			// The message names the oid that failed to resolve, and openMap logs it.
			super(String.format("No map with oid = %s found", mapOid));
		}
    }
    
    static class NoLocationException extends Exception {
		NoLocationException(String locationOid) {
			super(String.format("No location with oid = %s found", locationOid));
		}
    }
}
