package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;

import org.json.JSONObject;

/**
 * Shows a model whose items are JSON objects, as {@link JSONListAdapter} does, and ends the list
 * with a pending row while the model loads.
 */
public class JSONListWithPendingViewAdapter extends AListWithPendingViewAdapter {
    private final LayoutInflater inflater;
    private final JSONViewBinder viewBinder;

    /**
     * @param model may be null, to be set when it has loaded
     */
    public JSONListWithPendingViewAdapter(Context context, IModel model, int layoutResource, String[] from, int[] to, ImageBinder imageBinder) {
        this.inflater = LayoutInflater.from(context);
        this.viewBinder = new JSONViewBinder(layoutResource, from, to, imageBinder);
        setModel(model);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Checked before getItem because the pending row has no item. It always gets a fresh
        // loading view; its ignored view type means no recycled view comes back for it.
        if (isPendingPosition(position)) {
            return getPendingView(parent);
        }
        Object item = getItem(position);
        // Same empty-object fallback as JSONListAdapter, but no bookmark star is bound here.
        return viewBinder.bindView(inflater, item instanceof JSONObject ? (JSONObject) item : new JSONObject(), convertView, parent);
    }
}
