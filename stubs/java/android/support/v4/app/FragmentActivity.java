// Stand-in for android.support.v4.app.FragmentActivity (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * An activity hosting support fragments and loaders: its lifecycle drives its
 * {@link FragmentManager}, and it routes menus, activity results and permission results to them.
 */
public class FragmentActivity extends Activity {
    private static final String TAG = "FragmentActivity";
    private static final String REQUEST_INDICES_TAG = "android:support:request_indicies";
    private static final String REQUEST_WHOS_TAG = "android:support:request_fragment_who";

    final FragmentManager mFragments = new FragmentManager(this, null);
    private LoaderManagerImpl mLoaderManager;
    private boolean mCreated;
    private boolean mStarted;
    /** Fragments waiting for an activity or permission result, by request index. */
    private final SparseArray<String> mPendingFragmentRequests = new SparseArray<>();
    private int mNextRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    public LoaderManager getSupportLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManagerImpl();
            if (mStarted) {
                mLoaderManager.doStart();
            }
        }
        return mLoaderManager;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** Called when a fragment is attached to this activity's own manager. */
    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.noteStateNotSaved();
        if (savedInstanceState != null) {
            Bundle fragments = savedInstanceState.getBundle(Fragment.FRAGMENTS_TAG);
            if (fragments != null) {
                fragments.setClassLoader(getClassLoader());
                mFragments.restoreAllState(fragments);
            }
            int[] indices = savedInstanceState.getIntArray(REQUEST_INDICES_TAG);
            String[] whos = savedInstanceState.getStringArray(REQUEST_WHOS_TAG);
            if (indices != null && whos != null && indices.length == whos.length) {
                for (int i = 0; i < indices.length; i++) {
                    mPendingFragmentRequests.put(indices[i], whos[i]);
                }
            }
        }
        mFragments.moveHostState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        mFragments.noteStateNotSaved();
        if (!mCreated) {
            mCreated = true;
            mFragments.moveHostState(Fragment.ACTIVITY_CREATED);
        }
        mFragments.execPendingActions();
        mFragments.moveHostState(Fragment.STARTED);
        if (mLoaderManager != null) {
            mLoaderManager.doStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments.noteStateNotSaved();
        mFragments.execPendingActions();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.moveHostState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.moveHostState(Fragment.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(Fragment.FRAGMENTS_TAG, mFragments.saveAllState());
        mFragments.noteStateSaved();
        // The support library also saves the next candidate request index in the bundle; this stub
        // does not, so after recreation mNextRequestIndex starts again at zero, and
        // allocRequestIndex then steps past any index restored in onCreate.
        if (mPendingFragmentRequests.size() > 0) {
            int[] indices = new int[mPendingFragmentRequests.size()];
            String[] whos = new String[mPendingFragmentRequests.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = mPendingFragmentRequests.keyAt(i);
                whos[i] = mPendingFragmentRequests.valueAt(i);
            }
            outState.putIntArray(REQUEST_INDICES_TAG, indices);
            outState.putStringArray(REQUEST_WHOS_TAG, whos);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
        mFragments.noteStateSaved();
        mFragments.moveHostState(Fragment.ACTIVITY_CREATED);
        if (mLoaderManager != null) {
            mLoaderManager.doStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.moveHostState(Fragment.INITIALIZING);
        if (mLoaderManager != null) {
            mLoaderManager.doDestroy();
        }
    }

    /** Pops the fragment back stack first; finishes the activity only when it is empty. */
    @Override
    public void onBackPressed() {
        if (mFragments.isStateSaved() || !mFragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- menus

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            boolean show = super.onCreatePanelMenu(featureId, menu);
            show |= mFragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
            return show;
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL && menu != null) {
            boolean show = onPrepareOptionsMenu(menu);
            show |= mFragments.dispatchPrepareOptionsMenu(menu);
            return show;
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        switch (featureId) {
            case Window.FEATURE_OPTIONS_PANEL:
                return mFragments.dispatchOptionsItemSelected(item);
            case Window.FEATURE_CONTEXT_MENU:
                return mFragments.dispatchContextItemSelected(item);
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- results for fragments

    private int allocRequestIndex(Fragment fragment) {
        // The support library throws IllegalStateException once 0xfffe fragment requests are
        // pending; this stub has no such limit check before searching for a free index.
        while (mPendingFragmentRequests.indexOfKey(mNextRequestIndex) >= 0) {
            mNextRequestIndex = (mNextRequestIndex + 1) % 0xfffe;
        }
        int index = mNextRequestIndex;
        mPendingFragmentRequests.put(index, fragment.mWho);
        mNextRequestIndex = (mNextRequestIndex + 1) % 0xfffe;
        return index;
    }

    private static void checkForValidRequestCode(int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1, options);
            return;
        }
        checkForValidRequestCode(requestCode);
        int index = allocRequestIndex(fragment);
        startActivityForResult(intent, ((index + 1) << 16) + (requestCode & 0xffff), options);
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        if (requestCode == -1) {
            requestPermissions(permissions, requestCode);
            return;
        }
        checkForValidRequestCode(requestCode);
        int index = allocRequestIndex(fragment);
        requestPermissions(permissions, ((index + 1) << 16) + (requestCode & 0xffff));
    }

    private Fragment takeRequestFragment(int requestCode) {
        int index = (requestCode >> 16) - 1;
        String who = mPendingFragmentRequests.get(index);
        mPendingFragmentRequests.remove(index);
        if (who == null) {
            Log.w(TAG, "Activity result delivered for unknown Fragment.");
            return null;
        }
        Fragment fragment = mFragments.findFragmentByWho(who);
        if (fragment == null) {
            Log.w(TAG, "Activity result no fragment exists for who: " + who);
        }
        return fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFragments.noteStateNotSaved();
        if ((requestCode >> 16) != 0) {
            Fragment fragment = takeRequestFragment(requestCode);
            if (fragment != null) {
                fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike the support library, this stub does not call mFragments.noteStateNotSaved before
        // routing a permission result to its fragment.
        if ((requestCode >> 16) != 0) {
            Fragment fragment = takeRequestFragment(requestCode);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
            }
        }
    }
}
