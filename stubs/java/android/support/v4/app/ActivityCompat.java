// Stand-in for android.support.v4.app.ActivityCompat (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/** Activity helpers, handed to the framework. */
public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    /** Has the options menu built again; always possible here, so returns true. */
    public static boolean invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        return true;
    }
}
