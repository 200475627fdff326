/*
 * Abstract base for one section of the navigation list; it holds a JSON array of item objects and
 * tells observers when that array is replaced. asyncLoadWithMore runs the subclass's loadWithMore
 * on a background task, then finishLoading on the main thread stores the built array and notifies.
 * Builder collects item objects with "title", "nxurl" and "res_id" keys. Subclasses supply the
 * header view and layout, and the expand, collapse and stop hooks do nothing unless overridden.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides model support to populate items and headers in the {@link Menu}.
 */
public abstract class NavigationItemsModel extends Observable {
    private static final String TAG = NavigationItemsModel.class.getSimpleName();

    private Resources resources;
    private Event event;
    /**
     * Null until the first non-null builder arrives; getCount treats null as 0 items.
     */
    private JSONArray data;
    
    protected Event getEvent() {
        return event;
    }

    protected Resources getResources() {
        return resources;
    }

    public NavigationItemsModel(Resources res, Event event) {
        this.resources = res;
        this.event = event;
    }

    void asyncLoadWithMore() {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
        // array is replaced and observers are told on the main thread.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Builder>() {
            @Override
            protected Builder doInBackground(Void... params) {
                return loadWithMore();
            }

            @Override
            protected void onPostExecute(Builder result) {
                finishLoading(result);
            }
        }, new Void[0]);
    }

    protected abstract Builder loadWithMore();

    protected void finishLoading(Builder builder) {
        // A null builder leaves the current data in place and notifies nobody.
        if (builder != null) {
            data = builder.build();
            // setChanged is needed first, since Observable ignores notifyObservers when it is not
            // marked changed.
            setChanged();
            notifyObservers();
        }
    }

    static class Builder {
        JSONArray data = new JSONArray();

        /**
         * The object is returned whether or not it is appended; add only controls appending. An
         * empty or null nxUrl is stored as "".
         */
        protected JSONObject createListItem(String name, String nxUrl, boolean add) {
            JSONObject json = new JSONObject();
            try {
                json.put("title", name);
                if (!TextUtils.isEmpty(nxUrl)) {
                    CompassUriBuilder nxBuilder = new CompassUriBuilder();
                    // The URL is set as an already-encoded path.
                    nxBuilder.encodedPath(nxUrl);
                    json.put("nxurl", nxBuilder.toString());
                } else {
                    json.put("nxurl", "");
                }
            } catch (JSONException e) {
                CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }
            if (add) {
                data.put(json);
            }
            return json;
        }
        
        void buildListItem(String name, int resId, String nxUrl) {
            this.buildListItem(name, resId, nxUrl, true);
        }
        
        /**
         * res_id is set after createListItem, and because the same object was already appended
         * when add is true, the value also shows up in the array.
         */
        JSONObject buildListItem(String name, int resId, String nxUrl, boolean add) {
            JSONObject json = createListItem(name, nxUrl, add);
            try {
                json.put("res_id", resId);
            } catch (JSONException e) {
                CCLogger.error(TAG, "buildListItem", "encountered exception " + e.getMessage());
            }
            return json;
        }

        public JSONArray build() {
            // Returns the builder's own array object.
            return data;
        }

    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public int getCount() {
        int result = 0;
        if (data != null) {
            result = data.length();
        }
        return result;
    }

    public JSONObject getItem(int position) {
        JSONObject result = null;
        if (data != null) {
            try {
                // An out-of-range position throws JSONException, which is logged, and null is
                // returned.
                result = data.getJSONObject(position);
            } catch (JSONException e) {
                CCLogger.error(getClass(), "getItem", "encountered exception " + e.getMessage());
            }
        }
        return result;
    }

    public abstract View bindHeaderView(
            LayoutInflater inflater, View header, ViewGroup parent, ColorSetter colorSetter, boolean isExpanded);

    public abstract int getHeaderViewLayoutRes();

    public String getSectionTitle() {
        return null;
    }

    public boolean getExpandedState() {
        // Sections report expanded by default.
        return true;
    }

    public void onExpanded(){}
    public void onCollapsed(){}
    public void onStop(){}
}
