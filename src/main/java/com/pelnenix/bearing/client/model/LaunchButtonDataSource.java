/*
 * Supplies launch buttons: it lazily loads and caches the viewable launch items and inflates one
 * data-bound button view per item. The cached list is shared state guarded by the instance lock,
 * and clear() drops it so the next getLaunchItems() call reloads it from storage. inflateItem()
 * works on any single item and takes its click handling from the parent's context.
 */
package com.pelnenix.bearing.client.model;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel;
import com.pelnenix.bearing.databinding.ViewLaunchButtonBinding;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class LaunchButtonDataSource {
    private static final String TAG = LaunchButtonDataSource.class.getSimpleName();

    /**
     * Cached result of LaunchItem.getAllViewableItems(), where null means not loaded yet; it is
     * read and written only inside the synchronized methods.
     */
    List<?> launchItems;

    /**
     * Synchronized with getLaunchItems, so a clear cannot null the list during a load; getLaunchItems
     * turns a NullPointerException from loading into an empty list.
     */
    public synchronized void clear() {
        launchItems = null;
    }

    public synchronized List<?> getLaunchItems() {
        // Load lazily; clear() resets the list so it is reloaded on the next access.
        try {
            if (launchItems == null) {
                launchItems = LaunchItem.getAllViewableItems();
            }
        } catch (NullPointerException e) {
            CCLogger.warn(TAG, "Launch items have been cleared and are likely being updated during sync. To prevent an error further up the calling stack, returning an empty list.");
            return new ArrayList<>();
        }

        // The same cached list is returned on every call until clear(), so a caller that changes
        // it changes what later callers see.
        return launchItems;
    }

    public View inflateItem(LaunchItem item, ViewGroup parent) {
        View retval = null;

        if (item != null) {
            if (parent == null) {
                return null;
            }
            // attachToParent is false: the parent only supplies the context and layout params, and
            // the caller must add the returned view itself.
            ViewLaunchButtonBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.view_launch_button, parent, false);
            StyledLaunchButtonViewModel viewModel = new StyledLaunchButtonViewModel(item);
            if (parent.getContext() instanceof View.OnClickListener) {
                viewModel.setOnClickListener((View.OnClickListener) parent.getContext());
            } else {
                String name = null;
                if(parent.getContext() != null) {
                    name = parent.getContext().getClass().toString();
                }

                CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + name);
            }
            binding.setViewModel(viewModel);

            retval = binding.getRoot();
        }

        return retval;
    }


}
