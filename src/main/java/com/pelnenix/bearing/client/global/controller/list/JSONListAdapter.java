package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import org.json.JSONObject;

/**
 * Shows a model whose items are JSON objects: each row is the layout with the values of the
 * "from" keys in the "to" text views, the image the image binder finds in the item, and, with a
 * bookmark helper, the item's bookmark star. A position whose item is not a JSON object gets an
 * empty row.
 */
public class JSONListAdapter extends ADataSourceAdapter {
    private final LayoutInflater inflater;
    private final JSONViewBinder viewBinder;
    private BookmarkHelper bookmarkHelper;

    /**
     * @param model may be null, to be set when it has loaded
     */
    public JSONListAdapter(Context context, IModel model, int layoutResource, String[] from, int[] to, ImageBinder imageBinder) {
        this.inflater = LayoutInflater.from(context);
        this.viewBinder = new JSONViewBinder(layoutResource, from, to, imageBinder);
        // setModel also notifies the list; with a null model the list stays empty until setModel
        // is called again.
        setModel(model);
    }

    /** The handler that loads the rows' images. */
    public void setBitmapHandler(ILoadableHandler bitmapHandler) {
        // Set on the binder that all rows share.
        viewBinder.setBitmapHandler(bitmapHandler);
    }

    public void setBookmarkHelper(BookmarkHelper bookmarkHelper) {
        this.bookmarkHelper = bookmarkHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // A null item (no model) or an item of another type binds as an empty object, so a row is
        // still made rather than the call failing.
        JSONObject json = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
        View view = viewBinder.bindView(inflater, json, convertView, parent);
        if (bookmarkHelper != null) {
            // The star is bound after the binder has filled the view, and against the same JSON,
            // so it follows the row's item.
            bookmarkHelper.bindView(view, json);
        }
        return view;
    }
}
