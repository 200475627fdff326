// Stand-in for android.support.v4.app.Fragment (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

/**
 * A piece of an activity's screen with its own lifecycle, run by a {@link FragmentManager}. The
 * manager moves it through the states below, calling the lifecycle methods on the way.
 */
public class Fragment implements ComponentCallbacks, View.OnCreateContextMenuListener {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;
    static final String VIEW_STATE_KEY = "android:view_state";
    static final String FRAGMENTS_TAG = "android:support:fragments";

    int mState = INITIALIZING;
    /** Identity that survives in request codes sent out on the fragment's behalf. */
    String mWho = UUID.randomUUID().toString();
    Bundle mArguments;
    Bundle mSavedFragmentState;

    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;

    int mFragmentId;
    int mContainerId;
    String mTag;

    boolean mAdded;
    boolean mRemoving;
    boolean mHidden;
    boolean mDetached;
    boolean mInLayout;
    boolean mRetainInstance;
    boolean mHasMenu;
    boolean mMenuVisible = true;
    boolean mUserVisibleHint = true;
    boolean mCalled;
    int mBackStackNesting;

    View mView;
    ViewGroup mContainer;
    LoaderManagerImpl mLoaderManager;

    Fragment mTarget;
    int mTargetRequestCode;

    /** State kept by {@link FragmentManager#saveFragmentInstanceState} to build a page again later. */
    public static class SavedState implements Parcelable {
        final Bundle mState;

        SavedState(Bundle state) {
            mState = state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(mState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in.readBundle(SavedState.class.getClassLoader()));
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public Fragment() {
    }

    public static Fragment instantiate(Context context, String fname) {
        return instantiate(context, fname, null);
    }

    public static Fragment instantiate(Context context, String fname, Bundle args) {
        try {
            ClassLoader loader = context != null ? context.getClassLoader() : Fragment.class.getClassLoader();
            Fragment f = (Fragment) Class.forName(fname, true, loader).getConstructor().newInstance();
            if (args != null) {
                args.setClassLoader(f.getClass().getClassLoader());
                f.setArguments(args);
            }
            return f;
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname
                    + ": make sure class name exists, is public, and has an empty constructor that is public", e);
        }
    }

    // ---------------------------------------------------------------- identity and state

    public final int getId() {
        return mFragmentId;
    }

    public final String getTag() {
        return mTag;
    }

    public void setArguments(Bundle args) {
        if (mFragmentManager != null && mFragmentManager.isStateSaved()) {
            throw new IllegalStateException("Fragment already added and state has been saved");
        }
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public void setInitialSavedState(SavedState state) {
        if (mFragmentManager != null) {
            throw new IllegalStateException("Fragment already active");
        }
        mSavedFragmentState = state != null ? state.mState : null;
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        mTarget = fragment;
        mTargetRequestCode = requestCode;
    }

    public final Fragment getTargetFragment() {
        return mTarget;
    }

    public final int getTargetRequestCode() {
        return mTargetRequestCode;
    }

    public Context getContext() {
        return mActivity;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public final Object getHost() {
        return mActivity;
    }

    public final Context requireContext() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return mActivity;
    }

    public final FragmentActivity requireActivity() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return mActivity;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            if (mActivity == null) {
                throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
            }
            mChildFragmentManager = new FragmentManager(mActivity, this);
            mChildFragmentManager.moveHostState(mState);
        }
        return mChildFragmentManager;
    }

    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    public final boolean isAdded() {
        return mActivity != null && mAdded;
    }

    public final boolean isDetached() {
        return mDetached;
    }

    public final boolean isRemoving() {
        return mRemoving;
    }

    public final boolean isInLayout() {
        return mInLayout;
    }

    public final boolean isResumed() {
        return mState >= RESUMED;
    }

    public final boolean isVisible() {
        return isAdded() && !isHidden() && mView != null && mView.getWindowToken() != null
                && mView.getVisibility() == View.VISIBLE;
    }

    public final boolean isHidden() {
        return mHidden;
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void setRetainInstance(boolean retain) {
        mRetainInstance = retain;
    }

    public final boolean getRetainInstance() {
        return mRetainInstance;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (mHasMenu != hasMenu) {
            mHasMenu = hasMenu;
            if (isAdded() && !isHidden()) {
                mActivity.supportInvalidateOptionsMenu();
            }
        }
    }

    public void setMenuVisibility(boolean menuVisible) {
        if (mMenuVisible != menuVisible) {
            mMenuVisible = menuVisible;
            if (mHasMenu && isAdded() && !isHidden()) {
                mActivity.supportInvalidateOptionsMenu();
            }
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This stub only records the hint, while the support library also uses it, through the
        // fragment's manager, to hold back or release the start of a fragment whose state is still
        // below STARTED.
        mUserVisibleHint = isVisibleToUser;
    }

    public boolean getUserVisibleHint() {
        return mUserVisibleHint;
    }

    public LoaderManager getLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManagerImpl();
            if (mState >= STARTED) {
                mLoaderManager.doStart();
            }
        }
        return mLoaderManager;
    }

    // ---------------------------------------------------------------- reaching out through the activity

    public void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    public void startActivity(Intent intent, Bundle options) {
        requireActivity().startActivityFromFragment(this, intent, -1, options);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, null);
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        requireActivity().startActivityFromFragment(this, intent, requestCode, options);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        requireActivity().requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return mActivity != null && mActivity.shouldShowRequestPermissionRationale(permission);
    }

    public final LayoutInflater getLayoutInflater() {
        // Returns the host activity's inflater directly and never goes through
        // onGetLayoutInflater, so an override of that method does not change this result here; the
        // support library builds this inflater through onGetLayoutInflater and caches it.
        return requireActivity().getLayoutInflater();
    }

    public View getView() {
        return mView;
    }

    public void registerForContextMenu(View view) {
        view.setOnCreateContextMenuListener(this);
    }

    public void unregisterForContextMenu(View view) {
        view.setOnCreateContextMenuListener(null);
    }

    // ---------------------------------------------------------------- lifecycle callbacks

    public void onAttach(Context context) {
        mCalled = true;
        if (mActivity != null) {
            mCalled = false;
            onAttach((Activity) mActivity);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
        mCalled = true;
    }

    /** A child fragment was attached to this one. */
    public void onAttachFragment(Fragment childFragment) {
    }

    public void onCreate(Bundle savedInstanceState) {
        mCalled = true;
        Bundle children = savedInstanceState != null ? savedInstanceState.getBundle(FRAGMENTS_TAG) : null;
        if (children != null) {
            getChildFragmentManager().restoreAllState(children);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        mCalled = true;
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        mCalled = true;
    }

    public void onStart() {
        mCalled = true;
    }

    public void onResume() {
        mCalled = true;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mCalled = true;
    }

    public void onPause() {
        mCalled = true;
    }

    public void onStop() {
        mCalled = true;
    }

    @Override
    public void onLowMemory() {
        mCalled = true;
    }

    public void onDestroyView() {
        mCalled = true;
    }

    public void onDestroy() {
        mCalled = true;
    }

    public void onDetach() {
        mCalled = true;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public void onDestroyOptionsMenu() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onOptionsMenuClosed(Menu menu) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        requireActivity().onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    // ---------------------------------------------------------------- driven by the FragmentManager

    private void checkCalled(String method) {
        // Throws IllegalStateException in this stub, where the support library throws
        // SuperNotCalledException when a lifecycle override did not call through to its super
        // method.
        if (!mCalled) {
            throw new IllegalStateException("Fragment " + this + " did not call through to super." + method + "()");
        }
    }

    void performAttach(FragmentActivity activity, FragmentManager fm, Fragment parent) {
        mActivity = activity;
        mFragmentManager = fm;
        mParentFragment = parent;
        mCalled = false;
        onAttach((Context) activity);
        checkCalled("onAttach");
    }

    void performCreate(Bundle savedInstanceState) {
        mState = CREATED;
        mCalled = false;
        onCreate(savedInstanceState);
        checkCalled("onCreate");
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(CREATED);
        }
    }

    /** Older name of {@link #onGetLayoutInflater}: the inflater for this fragment's views. */
    @Deprecated
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        return onGetLayoutInflater(savedInstanceState);
    }

    /** The inflater handed to {@link #onCreateView}; the host activity's by default. */
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // The support library returns a clone of the activity's inflater with a factory from the
        // child fragment manager installed, creating that manager if needed; this stub returns the
        // activity's own inflater unchanged and creates no child manager.
        return requireActivity().getLayoutInflater();
    }

    View performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    void performActivityCreated(Bundle savedInstanceState) {
        mState = ACTIVITY_CREATED;
        mCalled = false;
        onActivityCreated(savedInstanceState);
        checkCalled("onActivityCreated");
        if (mView != null) {
            SparseArray<Parcelable> viewState = savedInstanceState != null
                    ? savedInstanceState.getSparseParcelableArray(VIEW_STATE_KEY) : null;
            if (viewState != null) {
                mView.restoreHierarchyState(viewState);
            }
            mCalled = false;
            onViewStateRestored(savedInstanceState);
            checkCalled("onViewStateRestored");
        }
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(ACTIVITY_CREATED);
        }
    }

    void performStart() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.execPendingActions();
        }
        mState = STARTED;
        mCalled = false;
        onStart();
        checkCalled("onStart");
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(STARTED);
        }
        if (mLoaderManager != null) {
            mLoaderManager.doStart();
        }
    }

    void performResume() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.execPendingActions();
        }
        mState = RESUMED;
        mCalled = false;
        onResume();
        checkCalled("onResume");
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(RESUMED);
        }
    }

    void performPause() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(STARTED);
        }
        mState = STARTED;
        mCalled = false;
        onPause();
        checkCalled("onPause");
    }

    void performStop() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(ACTIVITY_CREATED);
        }
        mState = ACTIVITY_CREATED;
        mCalled = false;
        onStop();
        checkCalled("onStop");
        if (mLoaderManager != null) {
            mLoaderManager.doStop();
        }
    }

    void performDestroyView() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(CREATED);
        }
        mState = CREATED;
        mCalled = false;
        onDestroyView();
        checkCalled("onDestroyView");
    }

    void performDestroy() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveHostState(INITIALIZING);
        }
        mState = INITIALIZING;
        mCalled = false;
        onDestroy();
        checkCalled("onDestroy");
        if (mLoaderManager != null) {
            mLoaderManager.doDestroy();
            mLoaderManager = null;
        }
    }

    void performDetach() {
        mCalled = false;
        onDetach();
        checkCalled("onDetach");
        mChildFragmentManager = null;
        mActivity = null;
        mFragmentManager = null;
        mParentFragment = null;
    }

    void performSaveInstanceState(Bundle outState) {
        onSaveInstanceState(outState);
        if (mChildFragmentManager != null) {
            outState.putBundle(FRAGMENTS_TAG, mChildFragmentManager.saveAllState());
        }
    }

    boolean performCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        if (!mHidden) {
            if (mHasMenu && mMenuVisible) {
                show = true;
                onCreateOptionsMenu(menu, inflater);
            }
            if (mChildFragmentManager != null) {
                show |= mChildFragmentManager.dispatchCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean performPrepareOptionsMenu(Menu menu) {
        boolean show = false;
        if (!mHidden) {
            if (mHasMenu && mMenuVisible) {
                show = true;
                onPrepareOptionsMenu(menu);
            }
            if (mChildFragmentManager != null) {
                show |= mChildFragmentManager.dispatchPrepareOptionsMenu(menu);
            }
        }
        return show;
    }

    boolean performOptionsItemSelected(MenuItem item) {
        if (!mHidden) {
            if (mHasMenu && mMenuVisible && onOptionsItemSelected(item)) {
                return true;
            }
            if (mChildFragmentManager != null && mChildFragmentManager.dispatchOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    boolean performContextItemSelected(MenuItem item) {
        if (!mHidden) {
            if (onContextItemSelected(item)) {
                return true;
            }
            if (mChildFragmentManager != null && mChildFragmentManager.dispatchContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{')
                .append(Integer.toHexString(System.identityHashCode(this)));
        if (mFragmentId != 0) {
            sb.append(" id=0x").append(Integer.toHexString(mFragmentId));
        }
        if (mTag != null) {
            sb.append(' ').append(mTag);
        }
        return sb.append('}').toString();
    }
}
