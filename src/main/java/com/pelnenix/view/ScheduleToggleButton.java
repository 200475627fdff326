/*
 * A checkbox-like button built from a base image and a checkmark image inflated from a layout.
 * setState marks and tints the base and shows the checkmark, optionally through an animated
 * drawable, or hides the checkmark when deselected. isSelected reads the state back from the base.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnenix.bearing.R;

public class ScheduleToggleButton extends FrameLayout{

    private StyledImageView base;
    private StyledImageView checkmark;

    public ScheduleToggleButton(Context context) {
        // Inflate the child views so base and checkmark are available.
        super(context);
        init();
    }

    public ScheduleToggleButton(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so init runs through the three-argument constructor.
        this(context, attrs, 0);
    }

    public ScheduleToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Inflates the layout into this frame, which must happen before the two lookups below.
        inflate(getContext(), R.layout.schedule_toggle_button, this);
        //Set background colour explicitly
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        base = (StyledImageView) findViewById(R.id.toggle_base);
        checkmark = (StyledImageView) findViewById(R.id.toggle_checkmark);

    }

    public void setState(boolean selected){
        setState(selected, false);
    }

    public void setState(boolean selected, boolean animate){
        // views only exist once init() has run
        if(base == null || checkmark == null){
            return;
        }

        // The base is cleared first on each call and only the selected branch tints it again.
        base.clearTintAndColorFilter();
        base.setSelected(selected);

        if(selected){
            // tint the base for the selected state
            base.setTint(R.color.list_section_header_base);
            base.setTintTarget(R.color.schedule_remove_from_schedule_base);
            base.refreshThemeValues();

            if(animate) {
                checkmark.setImageResource(R.drawable.cc_animated_checkmark);
                // The cast requires the animated checkmark drawable to be Animatable; start plays
                // it once the image is set.
                Animatable animation = (Animatable) checkmark.getDrawable();
                animation.start();
            }else {
                checkmark.setImageResource(R.drawable.cc_checkmark);
            }
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.GONE);
        }
    }

    public void setImageResource(int drawbleId){
        base.setImageResource(drawbleId);
    }

    /**
     * Selection lives on the base view, where setState puts it, not on this frame.
     */
    @Override
    public boolean isSelected() {
        return base.isSelected();
    }
}
