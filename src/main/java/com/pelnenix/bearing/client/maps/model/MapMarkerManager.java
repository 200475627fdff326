/*
 * Coordinates marker display for one Map. It lazily creates a MapMarkerDataSource, receives that
 * source's results as its delegate, and forwards them to a weakly held MapMarkerManagerDelegate
 * that draws or removes markers. Three footer buttons (all locations, bookmarks, reminders) act as
 * mutually exclusive filter toggles, and the id of the selected button is kept in _selected, with
 * 0 meaning none. Parceling saves the map, the data source and that id but no views. initViews
 * must run after construction or restore, before any method that touches the button fields.
 */
package com.pelnenix.bearing.client.maps.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class MapMarkerManager implements Parcelable,
        CCMapConstants, MapMarkerDataSource.MapMarkerDataSourceDelegate {

    private static final String TAG = MapMarkerManager.class.getSimpleName();

    public static interface MapMarkerManagerDelegate {

        public void onNoResultsForSearch();

        public void onNoMoreResults(boolean isEmpty);

        public void clearSearch(View view);

        public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locs);

        public void removeAllMarkers();
    }

    /**
     * Held weakly so the manager does not keep its delegate alive; callbacks re-read it on each
     * call and skip it once it has been collected.
     */
    WeakReference<MapMarkerManagerDelegate> _delegate;

    Map _map;
    MapMarkerDataSource _dataSource;

    View _allLocations;
    View _bookmarks;
    View _reminders;

    final Set<View> _buttons;
    /**
     * Id of the highlighted footer button, or 0 for none; it survives parceling and initViews
     * re-applies it.
     */
    int _selected;

    LocationWrapperFactory.BaseLocation currentCalloutLocation;

    public MapMarkerManager(Map map, MapMarkerManagerDelegate delegate) {
        _map = map;
        _buttons = new HashSet<View>();
        setDelegate(delegate);
    }

    /**
     * After reading, getDataSource attaches this manager as delegate of the restored data source,
     * or creates a new one if none was written. The manager's own delegate is not parceled and
     * stays empty until setDelegate is called.
     */
    public MapMarkerManager(Parcel in) {
        readFromParcel(in);
        getDataSource().setDelegate(this);
        _buttons = new HashSet<View>();
    }

    /**
     * Created on first use from the current _map, so restore or construction must set _map before
     * this runs.
     */
    public MapMarkerDataSource getDataSource() {
        if (_dataSource == null) {
            _dataSource = new MapMarkerDataSource(_map);
            _dataSource.setDelegate(this);
        }
        return _dataSource;
    }

    public void setDelegate(MapMarkerManagerDelegate delegate) {
        _delegate = new WeakReference<MapMarkerManagerDelegate>(delegate);
    }

    public MapMarkerManagerDelegate getDelegate() {
        return ((_delegate != null) ? _delegate.get() : null);
    }

    @Override
    public void onReceiveResults(LocationWrapperFactory.BaseLocation... locations) {
        MapMarkerManagerDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.showMarkersAtLocations(locations);
        }
    }

    @Override
    public void onNoMoreResults(boolean isEmpty) {
        if (getDelegate() != null) {
            getDelegate().onNoMoreResults(isEmpty);
        }
    }

    @Override
    public void onNoResults() {
        if (getDelegate() != null) {
            getDelegate().onNoResultsForSearch();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel: map, data source, selected id. It writes the
     * _dataSource field directly, so a source that was never created is written as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_map, flags);
        dest.writeParcelable(_dataSource, flags);
        dest.writeInt(_selected);
    }

    public static final Parcelable.Creator<MapMarkerManager> CREATOR = new Parcelable.Creator<MapMarkerManager>() {
        public MapMarkerManager createFromParcel(Parcel in) {
            return new MapMarkerManager(in);
        }

        public MapMarkerManager[] newArray(int size) {
            return new MapMarkerManager[size];
        }
    };

    void readFromParcel(Parcel in) {
        _map = in.readParcelable(Map.class.getClassLoader());
        _dataSource = in.readParcelable(MapMarkerDataSource.class.getClassLoader());
        _selected = in.readInt();
    }

    // Region Controller lifecycle methods.
    public void initViews(View rootView) {
        if (rootView == null) {
            return;
        }

        // Clearing first lets initViews run again on a new view hierarchy without keeping buttons
        // from the old one.
        _buttons.clear();
        _allLocations = rootView.findViewById(R.id.cc_event_map_footer_location);
        _bookmarks = rootView.findViewById(R.id.cc_event_map_footer_bookmark);
        _reminders = rootView.findViewById(R.id.cc_event_map_footer_reminder);
        _buttons.add(_allLocations);
        _buttons.add(_bookmarks);
        _buttons.add(_reminders);

        // Restores the highlight of the button whose id was saved in _selected.
        for (View button : _buttons) {
            if (button.getId() == _selected) {
                button.setSelected(true);
            }
        }

        initButtonClickAction(rootView);
    }

    /**
     * Example: bookmarks is highlighted and reminders is tapped. _selected becomes the reminders
     * id, markers are cleared, the search for that view is cleared, the reminder filter loads, and
     * bookmarks is deselected. Tapping the highlighted button instead turns it off, resets
     * _selected to 0 and loads only persistent markers.
     */
    protected synchronized void updateSelectedState(View view) {
        _selected = view.getId();
        clearMarkers();
        if (view.isSelected()) {
            view.setSelected(false);
            _selected = 0;
            showPersistentOnly();
        } else {
            getDelegate().clearSearch(view);
            // The tag must be a String; "allLocations", "bookmarks" or "reminders" loads that
            // filter and highlights the button, while any other String loads nothing.
            showMarkersForView((String) view.getTag());
            // Deselect the other buttons.
            for (View b : _buttons) {
                if (b.getId() != _selected) {
                    b.setSelected(false);
                }
            }
        }
    }

    /**
     * One listener is shared by every button; it is attached only to views already in _buttons, so
     * initViews fills the set before calling this.
     */
    protected void initButtonClickAction(View rootView) {
        if (rootView == null) {
            return;
        }

        // Map location and tabs
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateSelectedState(view);
            }
        };

        for (View button : _buttons) {
            button.setOnClickListener(listener);
        }
    }

    protected void showMarkersForView(String viewTag) {
        if ("allLocations".equals(viewTag)) {
            showAllMarkers();
        } else if ("bookmarks".equals(viewTag)) {
            showBookmarkedMarkers();
        } else if ("reminders".equals(viewTag)) {
            showReminderMarkers();
        }
    }

    // Region Public methods
    public void clearButtonStates() {
        for (View button : _buttons) {
            button.setSelected(false);
        }
        _selected = 0;
    }

    public void showPersistentOnly() {
        // applyFilter's result is loaded right away, so the markers for the new filter are
        // requested in the same call.
        getDataSource().applyFilter(MapFilterMode.NONE).load();
    }

    public void showAllMarkers() {
        getDataSource().applyFilter(MapFilterMode.ALL).load();
        _allLocations.setSelected(true);
        _selected = _allLocations.getId();
    }

    public void reload() {
        // Markers are removed before reloading so the delegate does not show stale markers
        // alongside the new results.
        clearMarkers();
        getDataSource().reload();
    }

    public void showBookmarkedMarkers() {
        getDataSource().applyFilter(MapFilterMode.BOOKMARKS).load();
        _bookmarks.setSelected(true);
        _selected = _bookmarks.getId();
    }

    public void showReminderMarkers() {
        getDataSource().applyFilter(MapFilterMode.REMINDERS).load();
        _reminders.setSelected(true);
        _selected = _reminders.getId();
    }

    public void searchForMarkers(String query) {
        clearMarkers();
        // Clearing the highlights keeps any filter button from looking active while search results
        // are shown.
        clearButtonStates();
        getDataSource().search(query);
    }

    public void searchForMarkers(Object[] query) {
        // A null or empty query returns at once, keeping the current markers and selection.
        if ((query != null) && (query.length > 0)) {
            clearMarkers();
            clearButtonStates();
            getDataSource().search(query);
        }
    }

    public void clearMarkers() {
        if (getDelegate() != null) {
            getDelegate().removeAllMarkers();
        }
    }

    public void selectDefaultButton() {
        // An existing nonzero selection is kept, but the all-locations button is always
        // highlighted.
        if (_selected == 0) {
            _selected = _allLocations.getId();
        }
        _allLocations.setSelected(true);
    }

    /**
     * @param currentCalloutLocation the currentCalloutLocation to set
     */
    @Override
    public void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation currentCalloutLocation) {
        this.currentCalloutLocation = currentCalloutLocation;
    }

    /**
     * @return the currentCalloutLocation
     */
    public LocationWrapperFactory.BaseLocation getCurrentCalloutLocation() {
        return this.currentCalloutLocation;
    }
}
