package com.pelnenix.view.util;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The app's action bar toolbar, recoloured with the (event) theme's navigation bar colours.
 */
public class CCToolbar extends Toolbar {

  public CCToolbar(Context context) {
    super(context);
  }

  public CCToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CCToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Fills the toolbar with backgroundColor and draws its title, subtitle, navigation icon,
   * overflow icon and menu icons in titleColor.
   */
  public void updateTheme(Context context, int titleColor, int backgroundColor) {
    setBackgroundColor(backgroundColor);
    setTitleTextColor(titleColor);
    setSubtitleTextColor(titleColor);
    MenuStyleHelper.tintDrawerUpButton(this, titleColor);
    // Only icons present now are tinted. Menu items added later keep their own colours.
    MenuStyleHelper.tintMenu(this, titleColor);
  }
}
