package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

/**
 * Loader of a model that is not paged: it loads the whole model once, and again from a clean
 * duplicate whenever the model's content uri changes.
 */
public class ModelLoader extends BaseModelLoader {

    public ModelLoader(Context context, CursorModel<?> model) {
        super(context, model);
    }

    /** Once the loader is reset nothing shows its model any more, so the model's cursor is closed. */
    @Override
    protected void onReset() {
        super.onReset();
        // Stops loading before the cursor is closed, so no load runs on after the reset.
        onStopLoading();

        CursorModel<?> model = getOngoingModel();
        // Closes only a cursor that is still open, so a second reset leaves it alone.
        if (model != null && model.hasCursor() && !model.isClosed()) {
            model.closeCursor();
        }
        // With no model and NOT_STARTED, a later start loads from scratch.
        setOngoingModel(null);
        setState(LoaderState.NOT_STARTED);
    }
}
