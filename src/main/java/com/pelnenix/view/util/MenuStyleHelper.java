package com.pelnenix.view.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.support.v7.widget.Toolbar;

/**
 * Colours a toolbar's icons with the action bar's title colour.
 */
public class MenuStyleHelper {

  /** Tints the toolbar's navigation (up, close or drawer) icon. */
  public static void tintDrawerUpButton(Toolbar toolbar, int color) {
    if (toolbar == null) {
      return;
    }
    Drawable icon = toolbar.getNavigationIcon();
    if (icon != null) {
      icon = icon.mutate();
      icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      toolbar.setNavigationIcon(icon);
    }
  }

  /** Tints the overflow icon and every menu item's icon. */
  static void tintMenu(Toolbar toolbar, int color) {
    Drawable overflow = toolbar.getOverflowIcon();
    if (overflow != null) {
      overflow.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    Menu menu = toolbar.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      Drawable icon = menu.getItem(i).getIcon();
      if (icon != null) {
        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      }
    }
  }
}
