// Stand-in for android.support.v7.app.AppCompatActivity (support library appcompat-v7), written from this project's callers.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;

/**
 * A {@link FragmentActivity} with a support action bar. A toolbar given to
 * {@link #setSupportActionBar} becomes the activity's action bar (title, home button, options menu);
 * as with the real library, the theme must then have no window action bar of its own.
 */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = null;
        invalidateOptionsMenu();
    }

    /** The action bar this activity shows, or null when its theme has none and no toolbar was set. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.framework() != bar) {
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }

    /**
     * Requests a window feature before the content is set. The progress features are accepted
     * without effect, as AppCompat shows no progress in its bar; others go to the framework window.
     */
    public boolean supportRequestWindowFeature(int featureId) {
        if (featureId == Window.FEATURE_INDETERMINATE_PROGRESS || featureId == Window.FEATURE_PROGRESS) {
            return true;
        }
        return requestWindowFeature(featureId);
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
