/*
 * Groups several loadables so that one processor can draw them as one drawable. Presence and
 * bundling are judged over the non-null slots only, and each load event is passed on to every
 * non-null slot in array order. The group has no id, path or url of its own.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Several loadables drawn as one drawable by a processor (state lists, layers); the slots keep
 * their order and may be null.
 */
public class ArrayLoadable extends BaseLoadable
{
    private final IDrawableProcessor processor;
    private final ILoadable[] loadables;

    public ArrayLoadable(IDrawableProcessor processor, ILoadable[] loadables)
    {
        this.processor = processor;
        // A null array becomes an empty one, so the loops below never meet null; with no slots,
        // exists and isBundled both return true.
        this.loadables = loadables != null ? loadables : new ILoadable[0];
    }

    public ILoadable[] getLoadables()
    {
        return loadables;
    }

    public IDrawableProcessor getProcessor()
    {
        return processor;
    }

    @Override
    public int getId()
    {
        // The group has no single resource id, so it reports 0, which means none.
        return 0;
    }

    @Override
    public String getAssetPath()
    {
        return null;
    }

    @Override
    public String getAssetUrl()
    {
        return null;
    }

    /** Present when every non-null slot is. */
    @Override
    public boolean exists()
    {
        for (ILoadable l : loadables)
        {
            if (l != null && !l.exists()) return false;
        }
        return true;
    }

    @Override
    public boolean isBundled()
    {
        for (ILoadable l : loadables)
        {
            // Null slots are skipped, so only a non-null slot that is not bundled makes the whole
            // group unbundled.
            if (l != null && !l.isBundled()) return false;
        }
        return true;
    }

    @Override
    public boolean isIcon()
    {
        return false;
    }

    @Override
    public void didStartLoad(boolean success)
    {
        for (ILoadable l : loadables) if (l != null) l.didStartLoad(success);
    }

    @Override
    public void didFinishLoad(boolean success)
    {
        for (ILoadable l : loadables) if (l != null) l.didFinishLoad(success);
    }

    @Override
    public void didFailLoad(boolean success)
    {
        for (ILoadable l : loadables) if (l != null) l.didFailLoad(success);
    }
}
