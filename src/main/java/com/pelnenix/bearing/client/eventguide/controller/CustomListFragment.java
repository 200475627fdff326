/*
 * Shows a custom list backed by a JSON adapter that a loader fills. onCreate installs the adapter,
 * onViewCreated starts a ModelLoader for a CustomListModel built from the fragment parameters, and
 * the loader callbacks pass the loaded model to the adapter or clear it. onStart sets the title
 * and logs a page view. A tapped item is opened through its dynamic link, its app url or a url
 * built from the item, in that order of preference, and navigateToUrl opens http(s) urls through
 * IntentBuilder and all other urls as nx urls.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

public class CustomListFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDataSource(getParameters());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A loader with this id can outlive the view, for example across a configuration change.
        Loader<?> loader = getLoaderManager().getLoader(R.id.cc_custom_list_loader);

        // initLoader keeps an existing loader and its data, which is right only when it loads the
        // list named in the arguments; otherwise restartLoader replaces it so another list's data
        // is not shown.
        if (matches(loader)) {
            getLoaderManager().initLoader(R.id.cc_custom_list_loader, null, this);
        } else {
            getLoaderManager().restartLoader(R.id.cc_custom_list_loader, null, this);
        }
    }

    // Whether the existing loader already loads the list named in the arguments.
    private boolean matches(Loader<?> loader) {
        boolean matches = false;
        if (loader instanceof ModelLoader) {
            ModelLoader modelLoader = (ModelLoader) loader;
            CursorModel<?> model = modelLoader.getOngoingModel();
            if (model instanceof CustomListModel) {
                CustomListModel customListModel = (CustomListModel) model;
                Uri uri = customListModel.getContentUri();

                // The expected Uri is the active event's list Uri plus "custom-lists" plus the
                // listName argument; it is compared with the content Uri of the loader's ongoing
                // model. Any other loader type, a null loader or another model type gives false.
                Uri.Builder builder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this),
                        "custom-lists");
                builder.appendPath(getArguments().getString("listName"));

                matches = builder.build().equals(uri);
            }
        }

        return matches;
    }

    /**
     * Builds "title { listName: name }"; with activity title "Sponsors" and listName "sponsors"
     * the result is "Sponsors { listName: sponsors }". The activity title is preferred, and
     * listName is used only when there is none.
     */
    private String getMetricsTitle() {
        StringBuilder sb = new StringBuilder();
        String title = null;
        if (getActivity() != null && getActivity().getTitle() != null) {
            title = getActivity().getTitle().toString();
        }

        if (title == null) {
            title = getParameters().getString("listName");
        }

        sb.append(title).append(" { ")
                .append("listName").append(": ").append(getParameters().getString("listName"))
                .append(" }");

        return sb.toString();
    }

    @Override
    public void onStart() {
        super.onStart();

        String title = getArguments().getString("title");

        // The title argument may be stored as a string array; {"A", "B"} is joined to "A,B".
        if (title == null) {
            String[] titleArray = getArguments().getStringArray("title");
            if (titleArray != null) {
                title = TextUtils.join(",", titleArray);
            }
        }

        // An empty or missing title falls back to listName, or to "" when that is also missing.
        setTitle(TextUtils.isEmpty(title) ? getArguments().getString("listName", "") : title);

        TrackedParameterMap parameters = getMetricsStringValues();
        parameters.put(TrackedParameterType.VIEW_TITLE, getMetricsTitle());
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_CUSTOM_LIST,
                null, getArguments(), parameters);
    }

    @Override
    public ModelLoader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the model is built from the fragment parameters each time a
        // loader is created.
        CustomListModel model = new CustomListModel(getParameters());
        return new ModelLoader(getActivity(), model);
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
        ListAdapter adapter = getListAdapter();
        // The model is only handed on when the installed adapter is an ADataSourceAdapter; with no
        // adapter the result is dropped.
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(null);
        }
    }

    @Override
    public void setupDataSourceWithParameters() {
        // not used by custom lists
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // Without parameters no adapter is installed, and the loader callbacks then have nothing
        // to update.
        if (parameters == null) {
            return;
        }

        // The binder loads the image named by each item's "imageSrc" field into the row's async
        // image view.
        final RemoteImageBinder binder = new RemoteImageBinder(R.id.list_item_async_image, null, "imageSrc");

        // The adapter starts with no data and maps each item's "list_item_name" to the row title;
        // its rows are filled once onLoadFinished hands it a model.
        JSONListWithPendingViewAdapter adapter =
                new JSONListWithPendingViewAdapter(getActivity(), null, R.layout.list_item_guide_no_image,
                        new String[]{"list_item_name"}, new int[]{R.id.list_item_title}, binder);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l == null) {
            return;
        }

        JSONObject obj = (JSONObject) l.getItemAtPosition(position);

        if (obj == null) {
            return;
        }

        // optString returns "" for a missing key, so the TextUtils.isEmpty checks below treat
        // missing and empty fields alike.
        String appUrl = obj.optString("app_url");
        String dynamicLink = obj.optString("dynamic_url");
        String url = ListUrlBuilder.customListNextUrl(obj);

        // A dynamic link takes priority over the built url; if decorating it yields nothing, an
        // error toast is shown and no navigation happens.
        if (!TextUtils.isEmpty(dynamicLink)) {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_LIST, "", dynamicLink);
            url = DynamicLinkHelper.decorateUrl(dynamicLink);
            if (TextUtils.isEmpty(url)) {
                AccessHandler.showGenericErrorToast();
                return;
            }
        } else {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_LIST, appUrl, url);
        }

        // The app url is tried first; if no intent can be built from it, the url chosen above is
        // opened instead.
        if (!TextUtils.isEmpty(appUrl)) {
            try {
                IntentBuilder builder = new IntentBuilder();
                Intent intent = builder.buildIntentFromUrl(getActivity(), appUrl);
                getActivity().startActivity(intent);
                return;
            } catch (NullIntentException e) {
                // could not build an intent from the app url; fall back to the next url
            }
        }

        navigateToUrl(url, getActivity());
    }

    @Override
    protected void navigateToUrl(String url, Activity activity) {
        // A url that IntentBuilder cannot turn into an intent is ignored here, so nothing opens.
        IntentBuilder builder = new IntentBuilder();
        // http and https urls go through the regular intent builder, everything else is treated as an nx url
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            try {
                Intent intent = builder.buildIntentFromUrl(activity, url);
                startActivity(intent);
            } catch (NullIntentException e) {
                // nothing to open
            }
        } else {
            startActivity(builder.buildBaseActivityIntentFromNxUrl(activity, url));
        }
    }
}
