package com.pelnenix.bearing.client.global.controller.list;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;

import java.lang.ref.WeakReference;

/**
 * A list adapter whose rows are the items of a model ({@link IModel}); subclasses make the rows'
 * views. Registered as the model's delegate, it refreshes the list whenever a load starts,
 * finishes or is cancelled.
 */
public abstract class ADataSourceAdapter extends BaseAdapter implements IModelDelegate {
    private IModel model;
    /**
     * Held weakly so the adapter, which the model keeps as its delegate, does not keep a detached
     * fragment alive.
     */
    private WeakReference<Fragment> delegateRef;

    public ADataSourceAdapter() {
    }

    public IModel getModel() {
        return model;
    }

    /** Shows the items of the model; null empties the list. */
    public void setModel(IModel model) {
        // This does not register the adapter as the model's delegate; onDetach only removes it.
        this.model = model;
        notifyDataSetChanged();
    }

    /**
     * The fragment showing the list, held weakly; once it is no longer added, model changes no
     * longer refresh the list.
     */
    public void setDelegate(Fragment delegate) {
        this.delegateRef = new WeakReference<Fragment>(delegate);
    }

    /** True without a delegate fragment, else while that fragment is added. */
    private boolean isShown() {
        // Without a delegate, every model callback refreshes the list.
        if (delegateRef == null) {
            return true;
        }
        Fragment delegate = delegateRef.get();
        // A collected fragment counts as not shown, as does one not yet added or already removed.
        return delegate != null && delegate.isAdded();
    }

    /**
     * Called when the fragment showing the list goes away: the adapter stops listening to its
     * model.
     */
    public void onDetach() {
        if (model != null) {
            model.removeDelegate(this);
        }
    }

    @Override
    public int getCount() {
        // Without a model the list is empty rather than failing.
        return model != null ? model.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return model != null ? model.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable when the model's items change.
        return position;
    }

    /* IModelDelegate */

    @Override
    public void modelDidStartLoad(IModel model) {
        if (isShown()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        if (isShown()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        if (isShown()) {
            notifyDataSetChanged();
        }
    }
}
