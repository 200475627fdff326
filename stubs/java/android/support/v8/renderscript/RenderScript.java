// Stand-in for android.support.v8.renderscript.RenderScript of the support library (not served by
// any reachable registry). The context that Allocations and scripts belong to; scripts here run as
// Java on the calling thread, so it holds no native state.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context mContext;
    private boolean mDestroyed;

    private RenderScript(Context context) {
        mContext = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public final Context getApplicationContext() {
        return mContext;
    }

    /** Ends the context; it may not be used afterwards. */
    public void destroy() {
        mDestroyed = true;
    }

    void validate() {
        if (mDestroyed) {
            // The library throws RSInvalidStateException here.
            throw new IllegalStateException("RenderScript context has been destroyed");
        }
    }
}
