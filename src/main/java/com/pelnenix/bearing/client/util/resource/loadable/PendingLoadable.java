/*
 * Wraps a themed loadable together with a fallback loadable and presents the themed one as itself.
 * Id, asset path, url, existence, bundled and icon queries and the three load callbacks are
 * forwarded to the themed loadable, with null, false or 0 answers when it is null. The fallback is
 * only stored, flagged and returned by getFallback. Equality uses the forwarded path and url plus
 * tintability, so two wrappers whose themed loadables share a path and url compare equal whatever
 * their fallbacks are.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

public class PendingLoadable extends BaseLoadable
{
    ILoadable _fallback;
    ILoadable _themed;

/*
***********************************************************************************************************************
* Constructors
***********************************************************************************************************************
*/

    public PendingLoadable(ILoadable themed, ILoadable backup)
    {
        setThemed(themed);
        setFallback(backup);
    }


/*
***********************************************************************************************************************
* Interface Methods
***********************************************************************************************************************
*/

    @Override
    public int getId() {
        // With no themed loadable the id is 0, the same value a ThemedLoadable reports before
        // setId is called.
        return _themed != null ? _themed.getId() : 0;
    }

/*
***********************************************************************************************************************
* Public Methods
***********************************************************************************************************************
*/

    public void setFallback(ILoadable loadable)
    {
        _fallback = loadable;
        // Only a BaseLoadable can carry the fallback flag; other implementations and null are
        // stored unmarked.
        if( _fallback instanceof BaseLoadable ) ((BaseLoadable)_fallback).setIsFallback(true);
    }
/*
***********************************************************************************************************************
* Getters/Setters
***********************************************************************************************************************
*/

    public ILoadable getFallback()
    {
        return _fallback;
    }


    public void setThemed(ILoadable loadable)
    {
        _themed = loadable;
    }


    public ILoadable getThemed()
    {
        return _themed;
    }

/*
***********************************************************************************************************************
* Inherited Methods
***********************************************************************************************************************
*/

    @Override
    public String getAssetPath()
    {
        return _themed != null ? _themed.getAssetPath() : null;
    }


    @Override
    public String getAssetUrl()
    {
        return _themed != null ? _themed.getAssetUrl() : null;
    }


    @Override
    public boolean exists()
    {
        return (_themed != null && _themed.exists());
    }


    @Override
    public boolean isBundled()
    {
        return (_themed != null && _themed.isBundled());
    }

    @Override
    public boolean isIcon() {
        return getThemed() != null && getThemed().isIcon();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Other types, including null, fall to the identity check inherited from Object; a
        // SizedLoadable passes this test, so it can equal a plain PendingLoadable.
        if (!(obj instanceof PendingLoadable))
        {
            return super.equals(obj);
        }

        PendingLoadable other = ((PendingLoadable) obj);

        if (other.getAssetPath() == null) {
            if (getAssetPath() != null) {
                return false;
            }
        } else if (!other.getAssetPath().equals(getAssetPath())) {
            return false;
        }

        if (other.getAssetUrl() == null)
        {
            if (getAssetUrl() != null)
            {
                return false;
            }
        }
        else if (!other.getAssetUrl().equals(getAssetUrl()))
        {
            return false;
        }

        // A plain PendingLoadable inherits false here while a SizedLoadable asks its themed
        // loadable; the fallback and tint color are never compared.
        return isTintable() == other.isTintable();
    }

    @Override
    public void didStartLoad(boolean success)
    {
        // Only the themed loadable hears load events; with none set they are dropped.
        if (getThemed() != null) getThemed().didStartLoad(success);
    }

    @Override
    public void didFinishLoad(boolean success)
    {
        if (getThemed() != null) getThemed().didFinishLoad(success);
    }

    @Override
    public void didFailLoad(boolean success)
    {
        if (getThemed() != null) getThemed().didFailLoad(success);
    }
}
