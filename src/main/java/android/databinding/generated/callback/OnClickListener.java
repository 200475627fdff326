package android.databinding.generated.callback;

/**
 * A click listener that a binding creates once per clickable view. It forwards the click to the
 * binding with the source id given at construction, so one binding method can serve every
 * clickable view of its layout.
 */
public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    final int mSourceId;

    /**
     * listener is told every click with sourceId, so one callback method can tell the clickable
     * views of a layout apart.
     */
    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View callbackArg_0) {
        // The source id was fixed at construction; the clicked view is passed along as well.
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0);
    }
}
