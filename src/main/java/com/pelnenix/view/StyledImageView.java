package com.pelnenix.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * ImageView whose background and tint are theme colours: setTint names the colour resource, and
 * each refresh reads it from the view's resources, where the event theme's colour overrides the
 * app's. With a tint target as well, the image's pixels of the tint colour are turned into the
 * target colour (and the rest shifted alike) instead of the whole image being filled with the
 * tint.
 */
public class StyledImageView extends ImageView implements IThemeable
{
    /**
     * StyleConstants keys mapped to resource ids, read again on every refresh.
     */
    protected SparseArray<Integer> styleValues = new SparseArray<>();
    /**
     * Colour resource id. 0 means no target, and the plain tint is used.
     */
    private int tintTarget;

    public StyledImageView(Context context)
    {
        super(context);
    }

    public StyledImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StyledImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /** The colour resource the image is tinted with from the next refresh on. */
    public void setTint(int colorRes)
    {
        // Nothing changes on screen until refreshThemeValues runs.
        styleValues.put(StyleConstants.TINT_COLOR, colorRes);
    }

    /** The colour resource that pixels of the tint colour become, from the next refresh on. */
    public void setTintTarget(int colorRes)
    {
        tintTarget = colorRes;
    }

    /** Drops the tint and tint target and shows the image in its own colours. */
    public void clearTintAndColorFilter()
    {
        styleValues.remove(StyleConstants.TINT_COLOR);
        tintTarget = 0;
        // The filter is cleared here because a refresh without a tint leaves any earlier filter in
        // place.
        clearColorFilter();
    }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode())
        {
            return;
        }
        StyleManager.refreshBackgroundForView(this, styleValues);
        Integer tint = styleValues.get(StyleConstants.TINT_COLOR);
        // A tint target counts only together with a tint. A target alone is ignored.
        if (tint != null && tintTarget != 0)
        {
            setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(
                    getResources().getColor(tint), getResources().getColor(tintTarget))));
        }
        else if (tint != null)
        {
            // SRC_IN keeps the image's alpha and paints every visible pixel in the tint colour.
            setColorFilter(getResources().getColor(tint), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void setThemedImage(Drawable image)
    {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage()
    {
        return getDrawable();
    }
}
