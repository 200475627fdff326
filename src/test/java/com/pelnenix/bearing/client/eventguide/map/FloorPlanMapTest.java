package com.pelnenix.bearing.client.eventguide.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.pelnenix.bearing.client.eventguide.EventDatabases;
import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;


/**
 * An event's floor plan (an IMAGE map) on the map screen: its tiles come from the backend's tile
 * package, its rooms are its markers, and a room with several things lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanMapTest {
    private static final String EVENT_OID = "evt-map";

    @Rule
    public TemporaryFolder backendData = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void eventWithAFloorPlan() throws Exception {
        // The plan image goes under events/EVENT_OID/maps in the folder the backend is started on.
        File plan = new File(backendData.getRoot(), "events/" + EVENT_OID + "/maps/map-1.png");
        plan.getParentFile().mkdirs();
        // The blank image's size matches the map.width and map.height settings inserted below.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", plan);
        BackendStandIn.start(backendData.getRoot());

        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("time_zone", "America/New_York").put("features", new JSONArray())));
        // map-1 has two rooms, L1 and L2, and one organization and one activity are both at L1,
        // which gives the two rows the location list must show; L3 is on the GEO map only.
        EventDatabases.openAsDownloaded(EVENT_OID,
                "INSERT INTO maps (oid, name, map_type, tile_package_url, image_updated_at) VALUES ('map-1', 'Hall level', 'IMAGE',"
                + " 'https://localhost:8085/e/" + EVENT_OID + "/maps/map-1/tiles.zip', '2026-12-01 08:00:00.000')",
                "INSERT INTO map_settings (oid, map_oid, name, value) VALUES ('ms-1', 'map-1', 'map.width', '600'),"
                + " ('ms-2', 'map-1', 'map.height', '400'), ('ms-3', 'map-1', 'map.tileSideLength', '256')",
                "INSERT INTO locations (oid, name, map_oid, coordinates) VALUES ('L1', 'Hall A', 'map-1', '40,40,240,200'),"
                + " ('L2', 'Hall B', 'map-1', '320,40,560,360')",
                "INSERT INTO maps (oid, name, map_type) VALUES ('geo-1', 'Oslo', 'GEO')",
                "INSERT INTO locations (oid, name, map_oid, latitude, longitude) VALUES ('L3', 'Town Hall', 'geo-1', 59.91, 10.73)",
                "INSERT INTO organizations (oid, organization_name, location_oid) VALUES ('o1', 'Acme', 'L1')",
                "INSERT INTO activities (oid, name, location_oid, start_datetime, end_datetime) VALUES "
                + "('a1', 'Keynote', 'L1', '2026-12-10 09:00:00.000', '2026-12-10 10:00:00.000')");
    }

    @After
    public void closeEvent() {
        // The backend is stopped first, then the database and selection are cleared as in the
        // other event tests.
        BackendStandIn.stop();
        StorageManager.getInstance().closeEventDatabase(StorageManager.getEventDBName(EVENT_OID));
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void floorPlanShowsItsRoomsAndARoomListsWhatHappensThere() {
        // The map oid is given both in the data URI and as the "oid" extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://map?oid=map-1"));
        intent.putExtra("oid", "map-1");
        MapDispatchActivity activity = Robolectric.buildActivity(MapDispatchActivity.class, intent).setup().get();
        CustomMapFragment map = (CustomMapFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment");

        // The floor plan's tiles are downloaded and unpacked where the map reads them.
        assertTrue(waitFor(() -> ImageMapHelper.tilesExistLocallyForMap(SyncObject.findFirstByOid(Map.class, "map-1"), EVENT_OID)));
        // Only the two rooms of map-1 are expected as markers; the place on the GEO map is not on
        // this map.
        assertTrue(waitFor(() -> map.itemizedOverlay != null && map.itemizedOverlay.getMarkers().size() == 2));
        List<String> rooms = new ArrayList<>();
        Marker hallA = null;
        // Each marker's room name is collected, and the marker whose location oid is L1 is kept;
        // if none matched, hallA would stay null and the tap below would throw.
        for (Marker marker : map.itemizedOverlay.getMarkers()) {
            rooms.add(map.itemizedOverlay.getLocationForMarker(marker).getName());
            hallA = "L1".equals(map.itemizedOverlay.getLocationForMarker(marker).getLocationOid()) ? marker : hallA;
        }
        assertTrue(rooms.toString(), rooms.contains("Hall A") && rooms.contains("Hall B"));

        // Tapping Hall A's window lists the organization and the session there.
        hallA.showInfoWindow();
        // Navigation is triggered after the info window is shown, and the activity it starts is
        // read from the shadow next.
        map.itemizedOverlay.getPopupHelper().navigateToDetail();
        Intent list = shadowOf(activity).getNextStartedActivity();
        // The list link carries both the room's location oid and the map oid.
        assertEquals("bearing://itemsAtLocation?location_oid=L1&map_oid=map-1", list.getDataString());
        CustomListActivity items = Robolectric.buildActivity(CustomListActivity.class, list).setup().get();
        // Two rows are expected for L1: the organization and the activity placed there.
        assertTrue(waitFor(() -> {
            ListView rows = items.findViewById(android.R.id.list);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
        }));
    }

    /** bearing://geoMap opens the event's map of type GEO with its markers. */
    @Test
    public void geoMapOpensTheEventsGeographicMap() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://geoMap"));
        // The selected event is passed under the activity's extra key along with the link.
        intent.putExtra("com.pelnenix.activeEvent", Event.getSelectedEvent());
        MapDispatchActivity activity = Robolectric.buildActivity(MapDispatchActivity.class, intent).setup().get();

        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof GeoMapFragment));
        GeoMapFragment map = (GeoMapFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        // geo-1 is the only GEO map in the database, so it is the one this link is expected to
        // open.
        assertEquals("geo-1", map.getMapOid());
        // One marker for the single place on that map.
        assertTrue(waitFor(() -> map.itemizedOverlay != null && map.itemizedOverlay.getMarkers().size() == 1));
    }

    /** A map link that comes with no extras at all, only its data URI, opens the map too. */
    @Test
    public void geoMapLinkWithoutExtrasOpensTheGeographicMap() {
        // Only the data URI is set here, so the map must be found from the link and the selected
        // event.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://geoMap"));
        MapDispatchActivity activity = Robolectric.buildActivity(MapDispatchActivity.class, intent).setup().get();

        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof GeoMapFragment));
        assertEquals("geo-1", ((GeoMapFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment")).getMapOid());
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // Returns the condition's final result after at most 1000 ms; each caller wraps it in
        // assertTrue.
        return Screens.waitFor(condition, 1000);
    }
}
