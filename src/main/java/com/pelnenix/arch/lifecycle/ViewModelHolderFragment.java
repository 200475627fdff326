package com.pelnenix.arch.lifecycle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A retained fragment without a view that keeps a screen's view models (one per class) while the
 * screen is recreated, and clears them when the screen goes away for good.
 */
public class ViewModelHolderFragment extends Fragment {

    /**
     * One holder per fragment manager, found again by this tag.
     */
    static final String TAG = "com.pelnenix.arch.lifecycle.ViewModelHolderFragment";

    private final Map<Class<?>, ViewModel> viewModels = new HashMap<Class<?>, ViewModel>();

    public ViewModelHolderFragment() {
        // Retained, so the holder and its models outlive the activity's recreation, and onDestroy
        // comes only when the screen goes for good.
        setRetainInstance(true);
    }

    /**
     * The view model of that class held for the fragment manager's screen; made (with its no-arg
     * constructor) the first time.
     */
    public static <T extends ViewModel> T getViewModel(FragmentManager fragmentManager, Class<T> viewModelClass) {
        ViewModelHolderFragment holder = (ViewModelHolderFragment) fragmentManager.findFragmentByTag(TAG);
        if (holder == null) {
            holder = new ViewModelHolderFragment();
            // commitNow adds it at once, so the next lookup finds it by tag instead of adding a
            // second holder.
            fragmentManager.beginTransaction().add(holder, TAG).commitNow();
        }
        return holder.get(viewModelClass);
    }

    <T extends ViewModel> T get(Class<T> viewModelClass) {
        ViewModel viewModel = viewModels.get(viewModelClass);
        if (viewModel == null) {
            try {
                // The class needs an accessible no-arg constructor; otherwise a RuntimeException
                // is thrown.
                viewModel = viewModelClass.newInstance();
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Cannot create " + viewModelClass.getName(), e);
            }
            viewModels.put(viewModelClass, viewModel);
        }
        // Keyed by exact class, so a subclass gets an instance of its own.
        return viewModelClass.cast(viewModel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each model is cleared once, then dropped with the holder.
        for (ViewModel viewModel : viewModels.values()) {
            viewModel.onCleared();
        }
        viewModels.clear();
    }
}
