/*
 * Connects a multi-level list screen to Android loaders and switches it between a list mode and a
 * full-text search mode. The constructor looks up the list template from the intent extras and
 * builds an MLLLoaderHandler, whose model supplies the table name. startSearch and clearSearch
 * swap the handler through toggleCallback, and generateAdapter builds an adapter that matches the
 * current mode. restartLoader and onRestore give the current handler to the LoaderManager. Results
 * come back through onLoaderResult, which passes them to whichever adapter type is held, so
 * nothing is delivered until generateAdapter has run.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.QueryJSONArray;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

public class MLLAdapterFetcher implements Parcelable, FTSCallback
{
    private static final String TAG = "MLLAdapterFetcher";

    /**
     * Kept so that a handler rebuilt by toggleCallback or initCallback gets the same bind
     * variables, such as listName and listLevel.
     */
    private final Bundle intentExtras;

    // model
    private final ListTemplate template;
    private final String tableName;

    /**
     * The current loader handler, which is either an MLLLoaderHandler (list mode) or a
     * FullTextSearchLoaderHandler (search mode); isSearching tells the two apart by type.
     */
    private BaseLoaderHandler callback;

    /**
     * Set only by generateAdapter; onLoaderResult and onLoaderReset do nothing while it is null.
     */
    private ListAdapter adapter;

    /**
     * Zero means no search timing is pending; onSearch sets it and the first cursor result clears
     * it.
     */
    private long ftsStartTime;

    public MLLAdapterFetcher(Bundle inIntentExtras, Context context)
    {
        String listName = inIntentExtras.getString("listName");
        this.template = ListTemplate.findByListName(listName,  inIntentExtras.getString("listLevel"));
        this.intentExtras = inIntentExtras;

        if (this.template == null)
            CCLogger.warn(TAG, "setupDataSource: no list template found for name=" + listName);

        // The handler must exist before the next line, because the table name comes from the
        // handler's model.
        initCallback(context, false);

        this.tableName = ((MLLLoaderHandler)callback).getTableName();
    }

    /**
     * A null context leaves the current handler in place; nuke is passed on so the handler
     * rebuilds its model even if it already has one.
     */
    public void initCallback(Context context, boolean nuke)
    {
        if (context != null)
        {
            this.callback = new MLLLoaderHandler(context, this, this.intentExtras, this.template, nuke);
        }
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so the two methods must
     * change together.
     */
    public MLLAdapterFetcher(Parcel in)
    {
        template = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        callback = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        tableName = in.readString();
        intentExtras = in.readBundle();
        
        // Points the restored handler back at this new fetcher so that its results reach this
        // instance's onLoaderResult.
        if (callback != null)
            callback.setCallback(this);
    }

    public String getTitle()
    {
        // Returns null in search mode, because only the list handler carries a title.
        return (callback != null && callback instanceof MLLLoaderHandler) ? ((MLLLoaderHandler)callback).getListTitle() : null;
    }

    public ListTemplate getListTemplate()
    {
        return this.template;
    }

    public String getTableName()
    {
        return tableName;
    }

    public boolean isSearching()
    {
        return (this.callback instanceof FullTextSearchLoaderHandler);
    }

    /* FTSCallback */

    @Override
    public void onLoaderResult(Object data)
    {
        // Each branch runs only when both the adapter and the data have the matching types; any
        // other pairing is ignored without notice.
        if (adapter instanceof SimpleCursorAdapter && data instanceof Cursor)
        {
            // search mode

            ((SimpleCursorAdapter) adapter).swapCursor((Cursor) data);

            // Logs the time from onSearch to the first cursor, then resets it so later reloads of
            // the same query are not timed.
            if (ftsStartTime != 0)
            {
                long duration = System.currentTimeMillis() - ftsStartTime;
                CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + duration);
                ftsStartTime = 0;
            }
        }
        else if (adapter instanceof ADataSourceAdapter && data instanceof CursorModel)
        {
            ((ADataSourceAdapter)adapter).setModel((CursorModel)data);
        }
        else if (adapter instanceof SectionedListDataSourceAdapter && data instanceof ISectionedModel)
        {
            ((SectionedListDataSourceAdapter)adapter).setSectionedModel((ISectionedModel) data);
        }
    }

    @Override
    public void onLoaderReset()
    {
        // Only model-backed adapters are cleared here; the search adapter is not changed.
        if (adapter instanceof ADataSourceAdapter)
        {
            ((ADataSourceAdapter) adapter).setModel(null);
        }
        else if (adapter instanceof SectionedListDataSourceAdapter)
        {
            ((SectionedListDataSourceAdapter) adapter).setSectionedModel(null);
        }
    }

    /* Parcelable */

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the Parcel constructor.
        dest.writeParcelable(template, flags);
        dest.writeParcelable(callback, flags);
        dest.writeString(tableName);
        dest.writeBundle(intentExtras);
    }

    public void onSearch(String query, FragmentActivity context)
    {
        // The query is set only when a search handler is active, but the loader is restarted in
        // both modes.
        if (isSearching())
        {
            ftsStartTime = System.currentTimeMillis();
            ((FullTextSearchLoaderHandler) callback).setQuery(query);
        }
        restartLoader(context);
    }

    public boolean searchEnabled()
    {
        // A null table name means search is unavailable.
        if (tableName != null)
        {
            String baseTableName = EntityMetadata.baseTableNameFor(tableName);

            // Lists each distinct table that has full-text search rows, and compares each one with
            // the base name of this list's table.
            QueryJSONArray jsonArray = StorageManager.getInstance().getDatabaseQueryHelper()
                    .jsonResultsForQuery("SELECT distinct(entity_table_name) as table_name FROM full_text_search");

            try
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (null != jsonObject)
                    {
                        // optString returns an empty string for a missing column, so equals never
                        // sees a null.
                        String table_name = jsonObject.optString("table_name");
                        if (table_name.equals(baseTableName))
                            return true;
                    }
                }
            }
            finally
            {
                // Closes the result set on every path, including the early return true inside the
                // loop.
                jsonArray.close();
            }
        }

        return false;
    }

    /**
     * Switching to list mode builds a fresh handler, which generates its model from the template;
     * switching to search filters the search handler to this list's base table.
     */
    protected void toggleCallback(FragmentActivity context)
    {
        if (this.isSearching())
        {
            callback = new MLLLoaderHandler(context, this, this.intentExtras, this.template);
        }
        else
        {
            FullTextSearchLoaderHandler ftsCallback = new FullTextSearchLoaderHandler(context, this);
            ftsCallback.setFilter(EntityMetadata.baseTableNameFor(tableName));
            callback = ftsCallback;
        }
    }

    /**
     * Does nothing outside search mode; otherwise it returns to list mode and reloads.
     */
    public void clearSearch(FragmentActivity context)
    {
        if (this.isSearching())
        {
            toggleCallback(context);
            restartLoader(context);
        }
    }

    public String getSearchHint()
    {
        String pluralName = EntityMetadata.pluralDisplayNameForTableName(tableName);
        return ApplicationDelegate.getContext().getString(R.string.universal_search_by_model_place_holder_text, pluralName);
    }

    /**
     * Only swaps the handler, without starting a load; the loader first runs when onSearch calls
     * restartLoader.
     */
    public void startSearch(FragmentActivity context)
    {
        if (!isSearching())
        {
            toggleCallback(context);
        }
    }

    /**
     * The handler gets the new activity's context before it is given to the LoaderManager.
     */
    public void onRestore(FragmentActivity context, Bundle bundle)
    {
        callback.setContext(context);

        LoaderManager loaderManager = context.getSupportLoaderManager();
        Loader loader = loaderManager.getLoader(callback.getLoaderID());

        boolean canUseExisting = false;

        if (loader instanceof BaseModelLoader)
        {
            // Only a BaseModelLoader can be checked; any other loader, or no loader, leads to a
            // restart.
            canUseExisting = callback.restoreLoader((BaseModelLoader)loader);
        }
        // initLoader keeps the existing loader and its data, while restartLoader discards it and
        // loads again.
        if (canUseExisting)
        {
            loaderManager.initLoader(callback.getLoaderID(), null, callback);
        }
        else
        {
            loaderManager.restartLoader(callback.getLoaderID(), null, callback);
        }
    }

    public ListAdapter generateAdapter(final FragmentActivity context)
    {
        return generateAdapter(context, false);
    }

    /**
     * Call this again after a mode switch, because the adapter type has to match the data that
     * onLoaderResult will receive.
     */
    public ListAdapter generateAdapter(final FragmentActivity context, boolean forceNew)
    {
        if (isSearching())
        {
            // Starts with no cursor; onLoaderResult swaps in each search result.
            adapter = new SimpleCursorAdapter(context, R.layout.list_item_simple, null,
                    new String[]{ "title" }, new int[]{ R.id.list_item_title }, 0);
        }
        else
        {
            adapter = ((MLLLoaderHandler) callback).getAdapter(context, forceNew);
        }
        return adapter;
    }

    /**
     * Uses the handler's own loader id, so list mode and search mode each restart their own
     * loader.
     */
    public void restartLoader(FragmentActivity context)
    {
        LoaderManager loaderManager = context.getSupportLoaderManager();
        loaderManager.restartLoader(callback.getLoaderID(), null, callback);
    }

    public static final Parcelable.Creator<MLLAdapterFetcher> CREATOR =
            new Parcelable.Creator<MLLAdapterFetcher>()
            {
                public MLLAdapterFetcher createFromParcel(Parcel in)
                {
                    return new MLLAdapterFetcher(in);
                }

                public MLLAdapterFetcher[] newArray(int size)
                {
                    return new MLLAdapterFetcher[size];
                }
            };
}
