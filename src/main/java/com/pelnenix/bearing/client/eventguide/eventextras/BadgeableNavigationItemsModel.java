package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collapsible section of the side navigation whose rows can carry a count badge ("badge_text",
 * which {@link NavigationItemViewBinder} shows). A {@link BadgeUpdateTask} counts in the background
 * and puts its count on the rows of its page; the counts are kept across reloads of the rows.
 * The section watches content uris and local broadcasts (to refresh its badges or rows) until
 * {@link #onStop}.
 */
abstract class BadgeableNavigationItemsModel extends NavigationItemsModel {

    private static final String TAG = BadgeableNavigationItemsModel.class.getSimpleName();

    private final UriChangeObserver uriChangeObserver;
    /**
     * Every registered observer is kept so onStop can unregister each one.
     */
    private final List<ContentObserver> contentObservers = new ArrayList<ContentObserver>();
    private final LocalBroadcastManager localBroadcastManager;
    private final List<BroadcastReceiver> broadcastReceivers = new ArrayList<BroadcastReceiver>();
    /** The badge text of each page, by its nx url. */
    private final Map<String, String> badgeTexts = new HashMap<String, String>();

    BadgeableNavigationItemsModel(Resources resources, Event event, UriChangeObserver uriChangeObserver,
                                  LocalBroadcastManager localBroadcastManager) {
        super(resources, event);
        this.uriChangeObserver = uriChangeObserver;
        this.localBroadcastManager = localBroadcastManager;
    }

    /** Calls the observer when content at (or below) the uri changes, until onStop. */
    protected void addUriObserver(Uri uri, UriChangeObserver.ChangeObserver observer) {
        // Without a UriChangeObserver, the uri is not watched at all.
        if (uriChangeObserver != null) {
            contentObservers.add(uriChangeObserver.register(uri, observer));
        }
    }

    /** Gives the receiver the local broadcasts of the action, until onStop. */
    protected void addBroadcastReceiver(LocalBroadcastManager manager, String action, BroadcastReceiver receiver) {
        if (manager != null) {
            manager.registerReceiver(receiver, new IntentFilter(action));
            broadcastReceivers.add(receiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (uriChangeObserver != null) {
            for (ContentObserver contentObserver : contentObservers) {
                uriChangeObserver.unregister(contentObserver);
            }
        }
        // Cleared even without an observer, so a second onStop has nothing left to do.
        contentObservers.clear();
        if (localBroadcastManager != null) {
            for (BroadcastReceiver receiver : broadcastReceivers) {
                localBroadcastManager.unregisterReceiver(receiver);
            }
        }
        broadcastReceivers.clear();
    }

    /** New rows get the badges already counted, then all badges are counted again. */
    @Override
    protected void finishLoading(Builder builder) {
        if (builder == null) {
            return;
        }
        // Badges counted before this reload go on the new rows first, so they show without waiting
        // for the recount.
        for (Map.Entry<String, String> badge : badgeTexts.entrySet()) {
            putBadgeText(builder.build(), badge.getKey(), badge.getValue());
        }
        super.finishLoading(builder);
        // The recount runs after the rows are in place, so each task's result lands on these rows.
        updateAllBadges();
    }

    /** Counts every badge of the section; this base has none of its own. */
    protected void updateAllBadges() {
    }

    /** Counts the badge of the page at nxUrl in the background and shows it on its rows. */
    protected abstract class BadgeUpdateTask extends AsyncTask<Void, Void, Integer> {
        private final String nxUrl;

        protected BadgeUpdateTask(String nxUrl) {
            this.nxUrl = nxUrl;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // A null result counts as 0.
            setBadge(nxUrl, count == null ? 0 : count);
        }
    }

    private void setBadge(String nxUrl, int count) {
        String text = BadgeCounter.getCountString(count);
        // The text is remembered even when no row matches now, so rows loaded later get it in
        // finishLoading.
        badgeTexts.put(nxUrl, text);
        boolean changed = false;
        // Every item is checked, so each row that opens the page gets the text.
        for (int i = 0; i < getCount(); i++) {
            changed |= putBadgeText(getItem(i), nxUrl, text);
        }
        // Observers are told only when some row's text actually changed, so an unchanged count
        // redraws nothing.
        if (changed) {
            setChanged();
            notifyObservers();
        }
    }

    private static boolean putBadgeText(org.json.JSONArray items, String nxUrl, String text) {
        boolean changed = false;
        for (int i = 0; i < items.length(); i++) {
            changed |= putBadgeText(items.optJSONObject(i), nxUrl, text);
        }
        return changed;
    }

    /** Puts the text on the row when the row opens the page (same nx host). */
    private static boolean putBadgeText(JSONObject item, String nxUrl, String text) {
        // optJSONObject gives null for an entry that is not an object, and such an entry is
        // skipped. Rows match on the nx url's authority, not the whole url. A row that already
        // shows the text does not count as changed.
        if (item == null || !NavigationType.isSameAuthorityUrl(nxUrl, item.optString("nxurl"))
                || text.equals(item.optString("badge_text"))) {
            return false;
        }
        try {
            item.put("badge_text", text);
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "putBadgeText", "encountered exception " + e.getMessage());
            return false;
        }
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_header;
    }

    /** The section's title with an arrow that tells whether it is open, in the menu's label color. */
    @Override
    public View bindHeaderView(LayoutInflater inflater, View header, ViewGroup parent, ColorSetter colorSetter,
                               boolean isExpanded) {
        // A recycled header is reused, and a new one is inflated only when there is none.
        View view = header;
        if (view == null) {
            view = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }
        StyledTextView titleView = (StyledTextView) view.findViewById(R.id.list_header_title);
        titleView.setText(getSectionTitle());
        titleView.setTextColor(colorSetter.getIconLabelColor());

        ImageView indicator = (ImageView) view.findViewById(R.id.list_header_indicator);
        // mutate() makes the tint apply only to this arrow, not to the shared drawable used
        // elsewhere.
        Drawable arrow = getResources().getDrawable(isExpanded ? R.drawable.arrow_expanded : R.drawable.arrow_collapsed).mutate();
        colorSetter.tintWithIconLabelColor(arrow);
        indicator.setImageDrawable(arrow);
        return view;
    }
}
