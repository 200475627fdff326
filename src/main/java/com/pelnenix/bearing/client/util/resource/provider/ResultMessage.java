package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;

/** A finished download sent back to the UI thread, with its decoded bitmap if one was asked for. */
class ResultMessage {
    LoadableRequest request;
    Bitmap bitmap;
    /**
     * Starts true, so a bitmap is expected unless this is cleared.
     */
    boolean bitmapExpected = true;
}
