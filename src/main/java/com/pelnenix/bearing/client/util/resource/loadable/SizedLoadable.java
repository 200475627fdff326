/*
 * Extends the themed/fallback wrapper with an optional pixel size and reroutes load events to a
 * LoadableListener instead of the themed loadable. The size is kept as a Rect anchored at the
 * origin, so width and height read back exactly what was set, and a loadable with no size reports
 * 0 for both. Tintability is taken from the themed loadable rather than the base class default.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.graphics.Rect;

/**
 * An ILoadable with an optional size that reports load events
 * to its callback.
 *
 */
public class SizedLoadable extends PendingLoadable
{
    private static final String TAG = SizedLoadable.class.getSimpleName();
    Rect size = null;
    LoadableListener _callback = null;

/*
***********************************************************************************************************************
* Constructors
***********************************************************************************************************************
*/
    public SizedLoadable(ILoadable loadable, ILoadable backup)
    {
        super(loadable, backup);
    }

    public SizedLoadable(ILoadable icon, ILoadable fallback, int width, int height){
        this(icon, fallback);
        setSize(width, height);
    }


/*
***********************************************************************************************************************
* Public Methods
***********************************************************************************************************************
*/
    public void setSize(int width, int height)
    {
        // Anchoring at (0, 0) makes width() and height() equal the arguments, e.g. setSize(32, 48)
        // gives getWidth 32 and getHeight 48; each call replaces the previous size.
        size = new Rect(0, 0, width, height);
    }


/*
***********************************************************************************************************************
* Getters/Setters
***********************************************************************************************************************
*/


    public int getHeight()
    {
        return size == null ? 0 : size.height();
    }


    public int getWidth()
    {
        return size == null ? 0 : size.width();
    }


    public LoadableListener getLoadableCallBack()
    {
        return _callback;
    }

/*
***********************************************************************************************************************
* Inherited Methods
***********************************************************************************************************************
*/

    @Override
    public void didStartLoad(boolean success)
    {
        // Replaces the parent's forwarding, so the themed loadable no longer receives load events;
        // the success flag is ignored and the event is dropped when no callback is held.
        if (getLoadableCallBack() != null) getLoadableCallBack().didStartLoading(this);
    }


    @Override
    public void didFinishLoad(boolean success)
    {
        if (getLoadableCallBack() != null) getLoadableCallBack().didFinishLoading(this);
    }


    @Override
    public void didFailLoad(boolean success)
    {
        if (getLoadableCallBack() != null) getLoadableCallBack().didFailLoading(this);
    }

    @Override
    public boolean isTintable()
    {
        // Unlike PendingLoadable, which inherits false, this answers from the themed loadable, so
        // equals compares real tintability between wrappers.
        return _themed != null && _themed.isTintable();
    }
}
