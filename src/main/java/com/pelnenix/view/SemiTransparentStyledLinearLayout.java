/*
 * Themes a linear layout from its style values: the background colour comes from the BACKGROUND
 * entry, else TINT_COLOR, else ColorSetter.COLOR_DARK, and the text colour from TEXT_COLOR, else
 * white. Both colours go to a lazily created ColorSetter, which then notifies its listener, and
 * the layout's own background uses the background colour with 0.95 alpha.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class SemiTransparentStyledLinearLayout extends StyledLinearLayout {
    
    private ColorSetter colorSetter;

    public SemiTransparentStyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshThemeValues() {
        // In the layout editor nothing is themed.
        if (isInEditMode()) {
            return;
        }

        // Dark background unless the style supplies a background or tint colour
        int backgroundColor = ColorSetter.COLOR_DARK;

        if (styleValues.get(StyleConstants.BACKGROUND) != null) {
            backgroundColor = getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
        } else if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
            backgroundColor = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));
        }

        int textColor = Color.WHITE;
        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            textColor = getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
        }

        getColorSetter().setBackgroundColor(backgroundColor);
        getColorSetter().setIconLabelColor(textColor);
        getColorSetter().notifyListener();
        // The ColorSetter gets the colour unchanged; only the layout's own background is made
        // semi-transparent.
        setBackgroundColor(StyleManager.applyAlpha(backgroundColor, 0.95f));

    }

    /**
     * Created on first use and reused by every later refresh.
     */
    public ColorSetter getColorSetter() {
        if (colorSetter == null) {
            colorSetter = new ColorSetter();
        }
        return colorSetter;
    }
}
