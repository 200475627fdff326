/*
 * Supplies the loader and adapter for list mode of a multi-level list. It copies the bind
 * variables and turns their string and string-array values into a map that builds a
 * JavaScriptListQueryCursorModel. The same model backs a cached paged adapter and each
 * PagedListLoader this handler creates. getLoaderID gives each list level and selected event its
 * own id, and restoreLoader decides whether a loader that survived a restart still belongs to this
 * model.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.widget.ListAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.util.HashMap;

public class MLLLoaderHandler extends BaseLoaderHandler
{
    private static final String TAG = "MLLLoaderHandler";

    /**
     * Shared by the adapter, the loaders and the table name and title getters; restoreLoader can
     * replace it with a surviving loader's model.
     */
    private JavaScriptListQueryCursorModel model;
    private Bundle bindVariables;

    // adapter
    private ListAdapter adapter;

    public MLLLoaderHandler(Context context, FTSCallback callback, Bundle bindVariables, ListTemplate template)
    {
        this(context, callback, bindVariables, template, false);
    }

    public MLLLoaderHandler(Context context, FTSCallback callback, Bundle bindVariables, ListTemplate template, boolean nuke)
    {
        super(context, callback);

        // Copies the bundle so that keys the caller later adds or removes do not change this
        // handler; a null bundle becomes an empty one.
        this.bindVariables = (bindVariables != null) ? new Bundle(bindVariables) : new Bundle();

        // With no template there is no model, so getTableName, getListTitle and getAdapter return
        // null.
        if (template != null)
            this.generateModel(template, nuke);
    }

    public MLLLoaderHandler(Parcel in)
    {
        super(in);
        bindVariables = in.readBundle();
    }

    public String getTableName()
    {
        return (getModel() != null) ? getModel().getTableName() : null;
    }

    public String getListTitle()
    {
        return (getModel() != null) ? getModel().getListTitle() : null;
    }

    public JavaScriptListQueryCursorModel getModel()
    {
        return this.model;
    }

    /**
     * Keeps an existing model unless nuke is true; a new model is built from the current bind
     * variables.
     */
    public void generateModel(ListTemplate template, boolean nuke)
    {
        if (this.model == null || nuke)
        {
            HashMap<String, Object> hash = bundleToMap();
            this.model = new JavaScriptListQueryCursorModel(template, hash);
        }
    }

    public ListAdapter getAdapter(FragmentActivity context, boolean forceNew)
    {
        // Returns the cached adapter unless forceNew is set; it stays null while there is no
        // model.
        if (adapter == null || forceNew)
        {
            if (getModel() != null)
            {
                RemoteImageBinder imageBinder = new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl");
                JSONListAdapter builder = new JSONListAdapter(context, null, R.layout.list_item_guide_left_image,
                        new String[]{ "title", "subtitle" },
                        new int[]{ R.id.list_item_title, R.id.list_item_subtitle }, imageBinder);

                // init handler
                ListBitmapHandler handler = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
                // The context must be an AViewController, because the local bitmap provider uses
                // its shared bitmap cache.
                handler.addProvider(new LocalLoadableProvider((AViewController) context, ((AViewController) context).getSharedBitmapsCache()));
                handler.addProvider(new RemoteLoadableProvider(context));
                builder.setBitmapHandler(handler);

                OpenedEvent openedEvent = new OpenedEvent();
                // Bookmark buttons appear only when My Stuff is enabled and the list parameters
                // turn on cellFavoriting.
                if (openedEvent.isMyStuffEnabled() && getModel().getJavaScriptQueryCursor() != null && getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting") != null) {
                    // Accepts cellFavoriting given either as the integer 1 or as the string "1".
                    if (getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals(1) || getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals("1")) {
                        builder.setBookmarkHelper(new BookmarkHelper(context, getModel().getTableName(), R.id.cc_event_guide_list_bookmark));
                    }
                }

                // Wraps the JSON adapter in a paged adapter that adds section headers; it starts
                // with no data until a model is set.
                PagedListAdapter pagingAdapter =
                        new PagedListAdapter(context, builder, null,
                                R.layout.list_event_guide_header, R.id.list_header_title);
                pagingAdapter.setNotifyDataSetChanged(true);

                this.adapter = pagingAdapter;
            }
        }
        return this.adapter;
    }

    /* LoaderHandler */

    @Override
    public boolean restoreLoader(BaseModelLoader loader)
    {
        boolean canUseExisting = false;
        // A loader that was built over a different model is never reused.
        if (loader != null && loader.isUsingModel(model))
        {
            if (loader instanceof PagedListLoader)
            {
                // Takes the paging model from the loader, so this handler reads the pages that
                // have already been loaded instead of an empty model.
                model = (JavaScriptListQueryCursorModel) ((PagedListLoader) loader).getPagingModel();
                canUseExisting = true;
            }
            else
            {
                canUseExisting = true;
            }
        }
        return canUseExisting;
    }

    @Override
    public int getLoaderID()
    {
        // list level plus selected event id, offset by a fixed base
        Object obj = bindVariables.get("listLevel");
        // listLevel can be stored as an Integer or as a String; if it is missing or of another
        // type, level is 0.
        int level = (obj instanceof Integer) ? (Integer) obj : (obj instanceof String) ? Integer.valueOf((String) obj) : 0;
        Event event = Event.getSelectedEvent();
        // For example, level "2" with selected event id 5 gives 2 + 50 plus the fixed base; each
        // event spans ten ids, so two events collide only once a level reaches 10.
        int eventId = (event != null) ? (int) event.getId() * 10 : 0;

        // make sure this is different from other loaders
        return level + eventId + 2131886127;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Each new loader shares this handler's model instead of copying it.
        return new PagedListLoader(getContext(), this.model);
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
        // Only the bind variables are written.
        dest.writeBundle(bindVariables);
    }

    /* Helper */

    protected HashMap<String, Object> bundleToMap()
    {
        HashMap<String, Object> hash = new HashMap<String, Object>();
        for (String key : bindVariables.keySet())
        {
            // getString returns null for a key that does not hold a String, so such keys fall
            // through to the string-array check.
            if (bindVariables.getString(key) == null)
            {
                // Values that are neither strings nor string arrays are dropped; for example,
                // {listName:"a", ids:["x","y"], n:3} gives a map with listName and ids only.
                String[] strArr = bindVariables.getStringArray(key);
                if (strArr != null)
                    hash.put(key, strArr);
            }
            else
            {
                hash.put(key, bindVariables.getString(key));
            }
        }
        return hash;
    }

    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR =
            new Parcelable.Creator<MLLLoaderHandler>()
            {
                public MLLLoaderHandler createFromParcel(Parcel in)
                {
                    return new MLLLoaderHandler(in);
                }

                public MLLLoaderHandler[] newArray(int size)
                {
                    return new MLLLoaderHandler[size];
                }
            };
}
