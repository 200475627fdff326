package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.fragment.LocationDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.OrganizationDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.AttendeeDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Opens the detail page an intent names (nx://detail?tableName=..&oid=..) in a detail screen.
 * {@link #handleIntent} runs off the main thread: it looks the record up, and when it exists and
 * the user's groups may see it, puts the table's detail fragment in the screen's container (tag
 * "detail_fragment_tag") with the intent's extras as its arguments. A later, different record goes
 * on the back stack, so back returns to the previous one. {@link #exitStartupScreen}, called after
 * it on the same thread, leaves a screen that has nothing to show.
 */
public class NavigationManager {

    private static final String DETAIL_FRAGMENT_TAG = "detail_fragment_tag";
    private static final String ARG_DETAIL_URI = "detail_uri";

    /** The screen the last handleIntent on this thread worked for, and whether it had a page. */
    private static final ThreadLocal<Handled> lastHandled = new ThreadLocal<Handled>();

    private static class Handled {
        final FragmentActivity activity;
        final boolean found;

        Handled(FragmentActivity activity, boolean found) {
            this.activity = activity;
            this.found = found;
        }
    }

    /**
     * Runs off the main thread: it does the record lookups here and posts all screen work to the
     * UI thread. Every path that gets past the map check sets lastHandled, so exitStartupScreen
     * can judge the result.
     */
    public static void handleIntent(Intent intent, final FragmentActivity activity) {
        Uri uri = intent.getData();
        String tableName = parameter(intent, uri, "tableName");
        String oid = parameter(intent, uri, "oid");

        // A map link (NavigatorUrl.detailMapUrlWithTableNameAndOid) opens the map screen with its
        // locations; a detail screen opened only for it closes.
        if ("maps".equals(tableName)) {
            // Counted as found so exitStartupScreen neither toasts nor closes the screen; the
            // posted runnable decides whether to close it.
            lastHandled.set(new Handled(activity, true));
            final Intent map = new Intent(Intent.ACTION_VIEW, uri, activity, MapDispatchActivity.class);
            map.putExtras(intent.getExtras() != null ? intent.getExtras() : new Bundle());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(map);
                    // Checked on the UI thread after the map starts: a screen already showing a
                    // detail stays open.
                    if (activity.getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                        activity.finish();
                    }
                }
            });
            return;
        }

        Fragment fragment = null;
        // A custom schedule item has no detail page: it opens in its edit screen, whose return
        // (request 2937) closes this empty one.
        if ("schedule_items".equals(tableName) && !TextUtils.isEmpty(oid)
                && SyncObject.findFirstByOid(ScheduleItem.class, oid) != null) {
            lastHandled.set(new Handled(activity, true));
            openScheduleItem(activity, oid);
            return;
        }
        // A record the user's groups may not see is not shown, as if it did not exist.
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(oid)
                && GroupRestriction.isUserAllowedToViewEntity(tableName, oid)) {
            Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName, false);
            if (modelClass != null && SyncObject.findFirstByOid(modelClass, oid) != null) {
                fragment = detailFragmentFor(tableName);
            }
        }
        // Set before the early return, so a missing, hidden or unmapped record reaches
        // exitStartupScreen as not found.
        lastHandled.set(new Handled(activity, fragment != null));
        if (fragment == null) {
            return;
        }

        // The extras become the fragment's arguments, and tableName and oid override extras of the
        // same name, since they may have come from the uri.
        Bundle arguments = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        arguments.putString("tableName", tableName);
        arguments.putString("oid", oid);
        // This key identifies the record for the same-record check in show. Without a data uri,
        // tableName "people" and oid "42" give "people/42".
        final String detailUri = uri == null ? tableName + "/" + oid : uri.toString();
        arguments.putString(ARG_DETAIL_URI, detailUri);
        fragment.setArguments(arguments);

        final Fragment detailFragment = fragment;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, detailFragment, detailUri);
            }
        });
    }

    /**
     * Must run on the thread that called handleIntent, because lastHandled is thread-local. It is
     * removed first, so a second call does nothing.
     */
    public static void exitStartupScreen() {
        Handled handled = lastHandled.get();
        lastHandled.remove();
        if (handled == null || handled.found) {
            return;
        }
        final FragmentActivity activity = handled.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen may have started closing between the post and this run.
                if (activity.isFinishing()) {
                    return;
                }
                Toast.makeText(activity, R.string.universal_error_not_found, Toast.LENGTH_SHORT).show();
                // A screen still showing an earlier detail stays; an empty one closes.
                if (activity.getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                    activity.finish();
                }
            }
        });
    }

    private static void show(FragmentActivity activity, Fragment fragment, String detailUri) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // A commit after the state is saved throws IllegalStateException, so the record is dropped
        // instead.
        if (activity.isFinishing() || manager.isDestroyed() || manager.isStateSaved()) {
            return;
        }
        Fragment current = manager.findFragmentById(R.id.container);
        String currentUri = current == null || current.getArguments() == null
                ? null : current.getArguments().getString(ARG_DETAIL_URI);
        // The same record is already shown (e.g. the screen was recreated): nothing to do.
        if (detailUri.equals(currentUri)) {
            return;
        }
        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, fragment, DETAIL_FRAGMENT_TAG);
        // The first detail is not put on the back stack, so back from it leaves the screen. Later
        // records are pushed under their uri.
        if (current != null) {
            transaction.addToBackStack(detailUri);
        }
        transaction.commit();
    }

    private static void openScheduleItem(final FragmentActivity activity, final String oid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent())
                        .scheduleItem(oid).build(activity);
                if (intent != null) {
                    activity.startActivityForResult(intent, 2937);
                }
            }
        });
    }

    /**
     * Returns null for any other table, and handleIntent then treats the record as not found.
     */
    private static Fragment detailFragmentFor(String tableName) {
        switch (tableName) {
            case "activities":
                return new SessionDetailFragment();
            case "people":
                return new PersonDetailFragment();
            case "organizations":
                return new OrganizationDetailFragment();
            case "locations":
                return new LocationDetailFragment();
            case "pages":
                return new PageDetailFragment();
            case "attendees":
                return new AttendeeDetailFragment();
            default:
                return null;
        }
    }

    /** The intent's extra, else the query parameter of its data uri. */
    private static String parameter(Intent intent, Uri uri, String name) {
        // A non-empty extra wins over the query. Opaque uris are skipped because getQueryParameter
        // throws on them.
        String value = intent.getStringExtra(name);
        if (TextUtils.isEmpty(value) && uri != null && uri.isHierarchical()) {
            value = uri.getQueryParameter(name);
        }
        return value;
    }
}
