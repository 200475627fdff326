/*
 * A button whose compound drawables are tinted by selection state. setCheckedState marks it
 * selected and applies a colour filter with the checked colour, with the unchecked colour, or with
 * no filter when the XML flag says to ignore the unchecked colour. refreshThemeValues reapplies
 * this for the current selection.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.R;

public class StyledCustomToggleButton extends Button implements IThemeable{
    private boolean ignoreUncheckedColor;

    /**
     * checkedColor and uncheckedColor hold colour resource ids, resolved each time setCheckedState
     * runs.
     */
    int checkedColor;
    int uncheckedColor;
    private PorterDuff.Mode porterDuffMode;

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StyledCustomToggleButton,
                0, 0);

        // Index 0 of the styleable sets ignoreUncheckedColor, false by default.
        ignoreUncheckedColor = a.getBoolean(0, false);

        setCheckedColor(R.color.list_section_header_base);
        setUncheckedColor(R.color.cc_dark_grey);
        // SRC_ATOP tints only the drawable's opaque pixels, keeping its shape.
        porterDuffMode = PorterDuff.Mode.SRC_ATOP;
        setTextColor(getResources().getColor(R.color.cc_medium_dark_grey));
    }

    /** Update the drawables to reflect the selected state and make sure we also indicate that state being set. */
    public void setCheckedState(boolean checked){
        setSelected(checked);
        Drawable[] drawables = getCompoundDrawables();
        // getCompoundDrawables returns the four slots left, top, right and bottom; empty slots are
        // null and skipped.
        for(Drawable drawable : drawables){
            if(drawable != null){
                if(checked){
                    drawable.setColorFilter(getResources().getColor(checkedColor), porterDuffMode);
                }else if(!ignoreUncheckedColor){
                    drawable.setColorFilter(getResources().getColor(uncheckedColor), porterDuffMode);
                } else {
                    drawable.setColorFilter(null);
                }

            }
        }
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
    }

    public void setUncheckedColor(int uncheckedColor) {
        this.uncheckedColor = uncheckedColor;
    }

    @Override
    public void refreshThemeValues() {
        setCheckedState(isSelected());
    }

    @Override
    public void setThemedImage(Drawable drawable) {

    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
