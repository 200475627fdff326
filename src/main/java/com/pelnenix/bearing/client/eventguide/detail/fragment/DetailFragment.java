package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Base of the detail pages. The arguments are the parameters of the page's nx://detail link;
 * "oid" names the record of getTableName() to show. Once the view exists the record is read and
 * the subclass builds its other objects (buildOtherObjects, with the arguments) on a background
 * thread; then, on the main thread, the title is set, onFinishFetchingAllRelatedObjects shows
 * them and the page view is logged. Nothing is shown once the fragment has left its activity.
 */
public abstract class DetailFragment<T extends SyncObject> extends Fragment {

    /** Request code of the note editor, whose result reloads the page (e.g. its note button). */
    static final int REQUEST_EDIT_NOTE = 3001;

    /**
     * volatile because it is written on the load task's thread and read on the main thread.
     */
    private volatile T dataModel;
    /**
     * The newest load; set and cleared on the main thread only.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    protected abstract String getTableName();

    abstract Class<T> getDataModelClass();

    /** Sets the activity's title from the data model; returns the title, or null without an activity. */
    protected abstract String setupTitleBarText();

    /** The record's name, for metrics and the note editor's title. */
    protected abstract String getDetailContentTitle();

    /**
     * Builds what the page shows besides the record itself; runs on a background thread after the
     * record is read, so it may query the database. The record may be missing.
     */
    protected void buildOtherObjects(Bundle args) {
    }

    /** Runs on the main thread after buildOtherObjects, while the fragment is added. */
    protected void onFinishFetchingAllRelatedObjects() {
    }

    public T getDataModel() {
        return dataModel;
    }

    public String getOid() {
        Bundle args = getArguments();
        return args != null ? args.getString("oid") : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // cancel(false) lets a running doInBackground finish but keeps onPostExecute from
            // running.
            loadTask.cancel(false);
            loadTask = null;
        }
        super.onDestroy();
    }

    /** Reads the record and rebuilds the page; a load already running is left to finish unseen. */
    protected void loadData() {
        // The old task is not interrupted; cancellation and the identity check in onPostExecute
        // keep it from showing anything.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // A missing argument bundle becomes an empty one; a missing oid gives a null record.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Class<T> modelClass = getDataModelClass();
        final String oid = getOid();
        loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Null when there is no oid or no matching row, so subclasses must cope with a
                // null data model.
                dataModel = oid != null ? SyncObject.findFirstByOid(modelClass, oid) : null;
                // Runs even when the record is missing.
                buildOtherObjects(args);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Skips a superseded task and a fragment that is no longer added.
                if (loadTask != this || !isAdded()) {
                    return;
                }
                // Cleared before the callbacks. If one of them calls loadData, clearing afterwards
                // would drop the new task, and its results would never be shown.
                loadTask = null;
                setupTitleBarText();
                onFinishFetchingAllRelatedObjects();
                // Logged after every load, so a reload (for example after a note is saved) logs
                // the page view again.
                logPageViewedMetric();
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void logPageViewedMetric() {
        TrackedParameterMap parameters = new TrackedParameterMap();
        // The title may be null when the record is missing.
        parameters.put(TrackedParameterType.VIEW_TITLE, getDetailContentTitle());
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, getTableName());
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, getOid());
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL,
                getTableName(), getArguments(), parameters);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the note editor's result reloads the page, and only while the fragment is added.
        if (requestCode == REQUEST_EDIT_NOTE && resultCode == Activity.RESULT_OK && isAdded()) {
            loadData();
        }
    }

    /** Opens the editor of the user's note on this record. */
    protected void showDetailEditNotesFragment() {
        if (!isAdded()) {
            return;
        }
        DetailEditNotesFragment editor = DetailEditNotesFragment.newInstance(getTableName(), getOid(), getDetailContentTitle());
        // This lets the editor report back through onActivityResult with REQUEST_EDIT_NOTE.
        editor.setTargetFragment(this, REQUEST_EDIT_NOTE);
        editor.show(getFragmentManager(), DetailEditNotesFragment.TAG);
    }

    /**
     * Offers a signed-out user to log in before an action whose result would only be kept on the
     * device. The offer is made once per app setting key; the dialog's arguments carry
     * "optionalLoginDialogType" = dialogType, and turning it down goes to
     * {@link DetailOptionallyLoginCallback#onOptionalLoginIgnored}.
     */
    protected void showLoginOptionDialog(String settingKey, int dialogType) {
        if (!isAdded()) {
            return;
        }
        AlertDialogFragment dialog = new AccessDialogBuilder.LoginToSync(settingKey, getDetailUrl(), new LoginDelegate() {
            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                if (DetailFragment.this instanceof DetailOptionallyLoginCallback) {
                    ((DetailOptionallyLoginCallback) DetailFragment.this).onOptionalLoginIgnored(dialog);
                }
            }
        }).build();
        // Null when the offer for this key was made before.
        if (dialog == null) {
            return;
        }
        // The builder may leave the dialog without arguments; a bundle is created so the type can
        // be attached.
        Bundle args = dialog.getArguments();
        if (args == null) {
            args = new Bundle();
            dialog.setArguments(args);
        }
        args.putInt("optionalLoginDialogType", dialogType);
        dialog.show(getFragmentManager(), AlertDialogFragment.TAG);
    }

    /**
     * Whether the action was turned into a login offer instead of being done. A signed-in user
     * does it at once. A signed-out user must log in for an action that requires it; otherwise
     * login is offered once (under the action's setting key), and going on without it does the
     * action.
     */
    protected boolean actionRedirected(final SyncableAction action) {
        // Also false when the fragment is not added, so the caller goes on with the action itself.
        if (AuthenticationHelper.isAuthenticated() || !isAdded()) {
            return false;
        }
        AlertDialogFragment dialog;
        if (action.isLoginRequired()) {
            AccessDialogBuilder.Login builder = new AccessDialogBuilder.Login(getDetailUrl());
            builder.setOnClickDelegate(new LoginDelegate());
            dialog = builder.build();
        } else {
            // Once the key's setting is on, the action is done without an offer.
            if (AppSetting.settingEnabledForKey(action.getSettingKey())) {
                return false;
            }
            dialog = new AccessDialogBuilder.LoginToSync(action.getSettingKey(), getDetailUrl(), new LoginDelegate() {
                @Override
                public void doNegativeClick(AlertDialogFragment dialog) {
                    // Only the note action goes on after login is turned down; other actions are
                    // dropped.
                    if (action == SyncableAction.NOTE) {
                        showDetailEditNotesFragment();
                    }
                }
            }).build();
        }
        // With no dialog built, the action is done instead of being blocked.
        if (dialog == null) {
            return false;
        }
        dialog.show(getFragmentManager(), AlertDialogFragment.TAG);
        // The caller must not act; the dialog carries the action on.
        return true;
    }

    /** This page's link, where login comes back to. */
    private String getDetailUrl() {
        return NavigatorUrl.detailUrlWithTableNameAndOid(getTableName(), getOid());
    }

    /** The positive button of a login offer opens the login page, then comes back to this page. */
    private class LoginDelegate extends AlertDialogFragment.DialogOnClickListener {
        @Override
        public void doPositiveClick(AlertDialogFragment dialog) {
            if (getActivity() != null) {
                AuthenticationHelper.redirectToLoginPage(getActivity(), getDetailUrl());
            }
        }
    }
}
