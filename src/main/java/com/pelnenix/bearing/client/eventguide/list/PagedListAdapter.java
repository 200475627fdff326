/*
 * Extends the sectioned list adapter with one extra trailing row that shows a loading view.
 * getCount adds this row when there is no model or a PagedModel reports more data. getItemViewType
 * marks that position as ITEM_VIEW_TYPE_IGNORE when the model is loading or has more, and getView
 * inflates the loading layout for it. Drawing the last real row asks the PagedModel to broadcast a
 * page load. getItem and isEnabled keep the extra position out of the parent's item range.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A variant of SectionedListDataSourceAdapter adding a "loading" footer when the list backed by a PagedModel is capable of paging
 * (and the model is currently loading or has more data to load)
 */
@Deprecated
public class PagedListAdapter extends SectionedListDataSourceAdapter {
    private static final String TAG = "PagedListAdapter";

    public PagedListAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel sectionedModel, int style, int dividerStyle) {
        super(context, adapter, sectionedModel, style, dividerStyle);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The footer branch does not check for paging. Every other position first checks whether
        // it is the last real row and then renders through the parent.
        if (getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_IGNORE && (isLoading() || hasMore())) {
            return getPendingView(parent);
        } else {
            checkAndLoadNextPage(position);
        }
        return super.getView(position, convertView, parent);
    }

    private void checkAndLoadNextPage(int position) {
        // Only the last real row triggers paging: with 10 real rows, drawing position 9 broadcasts
        // a page load. The cast is covered by hasMore, which is only true for a PagedModel.
        if (hasMore() && position == super.getCount() - 1) {
            PagedListLoader.PagedModel pm = (PagedListLoader.PagedModel) getModel();
            pm.broadcastPageLoad();
        }
    }

    private View getPendingView(ViewGroup parent) {
        Context context = parent.getContext();
        // With no context the loading row cannot be inflated, and null is returned as the view.
        if (context == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_loading, parent, false);

        return view;
    }

    @Override
    public Object getItem(int position) {
        // The footer position, equal to the parent's count, yields null instead of reaching past
        // the parent's data.
        if (position >= super.getCount()) return null;
        return super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // The footer row is never enabled, so it cannot be selected or clicked.
        return position < super.getCount() && super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // This returns false because the footer row is disabled, which makes the list ask
        // isEnabled for each position.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        if ((isLoading() || hasMore()) && position == super.getCount()) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        Model model = (Model) getModel();

        // Models that are not PagedModel never report more, so they get no paging and no footer
        // from this check.
        return model instanceof PagedListLoader.PagedModel && model.hasMore();
    }

    private boolean isLoading() {
        Model model = (Model) getModel();

        // A missing model counts as loading, as do the loading and needsReload states.
        return model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // With 10 real rows and more pages to load, this returns 11, and position 10 is the
        // loading footer. With a model and no more pages, it returns exactly 10.
        if (getModel() != null && !hasMore()) {
            return count;
        } else {
            return count + 1;
        }
    }
}
