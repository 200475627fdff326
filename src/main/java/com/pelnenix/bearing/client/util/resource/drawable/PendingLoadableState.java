package com.pelnenix.bearing.client.util.resource.drawable;

import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

import java.lang.ref.WeakReference;

/**
 * What a placeholder waits for: the loadable being downloaded, the view to fill and the processor
 * that makes the drawable.
 */
public class PendingLoadableState
{
    public ILoadable loadable;
    /**
     * Weak so a pending download does not keep a closed screen's view alive. It may read null once
     * the view is gone.
     */
    public WeakReference<View> viewRef;
    public IDrawableProcessor processor;
}
