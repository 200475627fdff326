/*
 * Maps an Android screen density to the pixel edge length used for icon bitmaps, so callers can
 * size icons for the device. The sizes scale a 48-pixel medium-density base by density over 160,
 * and the hires flag leaves the result unchanged because the modifier is 1.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.util.DisplayMetrics;

public class LoadableDisplayMetrics
{

/*
***********************************************************************************************************************
* Public Methods
***********************************************************************************************************************
*/

    public static int iconDimension(boolean isHires, int density)
    {
        int densityBase = 0;
        // A density with no case of its own, such as 400, falls to the default and gets the medium
        // size of 48.
        switch(density)
        {
            case DisplayMetrics.DENSITY_XXHIGH:
                densityBase = 144;
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                densityBase = 96;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                densityBase = 72;
                break;

            case DisplayMetrics.DENSITY_TV:
                densityBase = 48;
                break;

            case DisplayMetrics.DENSITY_LOW:
                densityBase = 36;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
            default:
                densityBase = 48;
        }

        // Example: DENSITY_XHIGH (320) gives a base of 96, times modifier 1, so 96 pixels.
        return densityBase*modifier(isHires);
    }

    /**
     * Both hires and non-hires give the plain base size in pixels.
     */
    private static int modifier(boolean isHires)
    {
        return 1;
    }
}
