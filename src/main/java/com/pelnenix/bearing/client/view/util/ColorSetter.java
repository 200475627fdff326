package com.pelnenix.bearing.client.view.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.RGBColor;

/**
 * Lets us keep track of the different colors of the UI and eventually
 * helps us construct them into other colors or adjust them
 */
public class ColorSetter
{
    /**
     * This is read once, when the class loads, so the application context must already be
     * available by then.
     */
    public static final int COLOR_DARK = ApplicationDelegate.getContext().getResources().getColor( R.color.cc_dark_grey );

    private int iconLabelColor = COLOR_DARK;
    /**
     * Opaque white is the default, and hasDarkBackground starts false to match it until
     * setBackgroundColor is called.
     */
    private int backgroundColor = 0xffffffff;
    private ColorSetterListener listener;
    private boolean hasDarkBackground;
    
    public void setListener( ColorSetterListener listener )
    {
        this.listener = listener;
    }

    public void notifyListener()
    {
        if( listener != null )
        {
            listener.notifyColorsUpdated();
        }
    }
    
    public void setIconLabelColor( int iconLabelColor )
    {
        this.iconLabelColor = iconLabelColor;
    }

    public int getIconLabelColor()
    {
        return this.iconLabelColor;
    }
    
    public void setBackgroundColor( int backgroundColor )
    {
        this.backgroundColor = backgroundColor;
        // The darkness flag is only kept in sync when the color goes through this setter.
        this.hasDarkBackground = RGBColor.isDark( backgroundColor );
    }

    public int getBackgroundColor()
    {
        return this.backgroundColor;
    }

    //
    // "Tint" icons and other drawables
    //
    public void tintWithIconLabelColor( Drawable drawable )
    {
        if( drawable == null ) return;

        // MULTIPLY keeps the drawable's shading and tints it by the label color. Pure white areas
        // take on that color exactly.
        drawable.setColorFilter( this.iconLabelColor, PorterDuff.Mode.MULTIPLY );
    }
    
    public void tintForBackground( Drawable drawable )
    {
        if( drawable == null ) return;
        
        int defaultColor = getBackgroundDependentColor();
        drawable.setColorFilter( defaultColor, PorterDuff.Mode.MULTIPLY );
    }

    public interface ColorSetterListener {
        public void notifyColorsUpdated();
    }

    /**
     * Adds pressed and focused states to allow the user to see which cell is selected.
     *
     * @param parent The view that needs a selector background.
     */
    public void setSelectorBackground(View parent) {
        StateListDrawable selectorDrawable = new StateListDrawable();

        // Pressed and focused states use the highlight color
        Drawable highlightDrawable =
                ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight);
        // The order of addState matters: the first matching state wins. The empty catch-all state
        // must stay last.
        selectorDrawable.addState(new int[]{android.R.attr.state_pressed}, highlightDrawable);
        selectorDrawable.addState(new int[]{android.R.attr.state_focused}, highlightDrawable);
        // All other states use the background color with its alpha bits cleared
        selectorDrawable.addState(new int[]{}, new ColorDrawable(this.getBackgroundColor() & 0xFFFFFF));
        parent.setBackground(selectorDrawable);
    }

    /**
     * Based off of the luminance of the background color of the ColorSetter, give a contrasting color.
     * @return White for dark colored backgrounds and dark for light backgrounds.
     */
    public int getBackgroundDependentColor() {
        return getBackgroundDependentColor(true);
    }

    /**
     * Based off of the luminance of the background color of the ColorSetter, give a matching or contrasting color.
     * @param inverse true to get the opposite color(white on dark) or false to get the same type of color(dark on dark).
     * @return White or dark, depending on the background and the inverse flag.
     */
    public int getBackgroundDependentColor(final boolean inverse) {
        // inverse=true gives white on dark and dark on light. inverse=false gives the reverse.
        if (inverse) {
            if (this.hasDarkBackground) {
                return Color.WHITE;
            }
        } else {
            if (!this.hasDarkBackground) {
                return Color.WHITE;
            }
        }
        return COLOR_DARK;
    }
}
