/*
 * Shows a location detail header as one row with the location name, an embedded Google map centred
 * on the location with a marker, and, when My Stuff is enabled, note and bookmark buttons. The map
 * view is started when the holder is created, and the map arrives asynchronously through
 * onMapReady. Binding stores the coordinates and URL in the holder and draws the map immediately
 * only if a GoogleMap is already present. The map is therefore configured by whichever of bind and
 * onMapReady runs last, and it uses the coordinates and URL stored at that moment. Button clicks
 * are forwarded to the section's callback.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.map.GoogleMapInitializer;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.view.StyledCustomToggleButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationDetailMainSectionDataBinder extends RecyclerViewDataBinder<LocationDetailMainSectionDataBinder.ViewHolder> {

    private final LocationDetailMainSection data;

    public LocationDetailMainSectionDataBinder(RecyclerViewDataBindAdapter addable, LocationDetailMainSection data) {
        super(addable);
        this.data = data;
    }

    @Override
    public LocationDetailMainSectionDataBinder.ViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_location_detail_main_section, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Done once per holder at creation, so recycling a holder does not restart the map.
        viewHolder.initializeMapView();
        return viewHolder;
    }

    @Override
    public void bindViewHolder(LocationDetailMainSectionDataBinder.ViewHolder viewHolder, int position) {
        if (data == null) {
            return;
        }

        setupTextView(viewHolder.name, data.getName());
        // Must run before setupMap, which reads these holder fields, as does a later onMapReady.
        viewHolder.setupMapData(data.getLatitude(), data.getLongitude(), data.getUrl());

        // If the map is not ready yet, onMapReady calls setupMap once it arrives.
        if (viewHolder.googleMap != null) {
            viewHolder.setupMap();
        }

        // Add note and bookmark if My Stuff is enabled, otherwise hide both the buttons and the divider
        if (new OpenedEvent().isMyStuffEnabled()) {
            viewHolder.buttonArea.setVisibility(View.VISIBLE);
            viewHolder.divider.setVisibility(View.VISIBLE);
            setupNoteButton(viewHolder.noteButton);
            setupBookmarkButton(viewHolder.bookmarkButton);
        } else {
            viewHolder.buttonArea.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The section is always exactly one row.
        return 1;
    }

    private void setupTextView(TextView textView, String text) {
        // A null or empty name hides the view instead of showing blank text.
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(StyledCustomToggleButton noteButton) {
        // The button mirrors whether a note exists. The callback is fetched at click time, so one
        // set after binding is still used, and a null callback ignores the click. Index 0 means
        // note.
        noteButton.setCheckedState(data.hasNote());
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupBookmarkButton(StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());

        // The label follows the button's selected state right after its checked state is set: the
        // bookmarked text when selected, the plain bookmark text otherwise.
        int resId = bookmarkButton.isSelected() ? R.string.detail_page_action_bar_bookmarked : R.string.detail_page_action_bar_bookmark;
        bookmarkButton.setText(bookmarkButton.getContext().getString(resId));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    // Index 1 identifies the bookmark button to the callback.
                    callback.bottomButtonClicked(1);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        final TextView name;
        final MapView mapView;
        final StyledCustomToggleButton noteButton;
        final StyledCustomToggleButton bookmarkButton;
        /**
         * Null until onMapReady delivers the map; setupMap returns early while it is null.
         */
        GoogleMap googleMap;
        /**
         * Boxed coordinates are unboxed into a LatLng in setupMap, so they must be set before the
         * map is configured.
         */
        Double latitude;
        Double longitude;
        String url;
        public final View buttonArea;
        public final View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.view_location_detail_name);
            mapView = (MapView) itemView.findViewById(R.id.map);
            noteButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            buttonArea = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            divider = itemView.findViewById(R.id.view_location_detail_divider);
        }

        public void setupMapData(Double latitude, Double longitude, String url) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.url = url;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initialises the Maps SDK with this context before the map is configured.
            MapsInitializer.initialize(itemView.getContext());

            this.googleMap = googleMap;
            setupMap();
        }

        public void setupMap() {
            if (googleMap == null) {
                return;
            }

            // Centres the camera on the stored coordinates at zoom level 12 and places a marker at
            // the same point.
            CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 12);
            GoogleMapInitializer googleMapInitializer = new GoogleMapInitializer(false);
            googleMapInitializer.init(googleMap);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // A tap opens the stored url through an intent built from the nx URL. The field is
            // read at tap time, so the most recently bound URL wins.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Context context = mapView.getContext();
                    context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, url));
                }
            });
        }

        public void initializeMapView(){
            if (mapView != null) {
                // The holder drives the MapView lifecycle itself: onCreate with no saved state,
                // immediate onResume, then getMapAsync, which reports back to onMapReady.
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(this);

                ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                Context context = itemView.getContext();
                // For example, a screen 1920 pixels high gives a map 576 pixels high.
                layoutParams.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.3); // 3/10 of the screen height
                mapView.setLayoutParams(layoutParams);
            }
        }
    }
}
