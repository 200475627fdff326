package com.pelnenix.view.util;

/**
 * Keys of the style map that StyleManager.initializeStyle builds for a styled view: each key
 * stands for one themed property and holds the resource id that supplies it.
 */
public final class StyleConstants {
  /**
   * The values serve only as map keys, so each must stay unique. Two equal keys would share one
   * resource entry.
   */
  public static final int BACKGROUND = 1;
  public static final int TEXT_COLOR = 2;
  public static final int LINK_COLOR = 3;
  public static final int TINT_COLOR = 4;
  public static final int IMAGE_KEY = 5;
  public static final int DRAWABLE_LEFT = 6;
  public static final int DRAWABLE_TOP = 7;
  public static final int DRAWABLE_RIGHT = 8;
  public static final int DRAWABLE_BOTTOM = 9;
  public static final int DRAWABLE_CURSOR = 10;
  public static final int TAB_INDICATOR_COLOR = 11;
  public static final int STATE_SELECTED = 12;
  public static final int STATE_UNSELECTED = 13;
  public static final int DRAWABLE_BACKGROUND = 14;
  public static final int DRAWABLE_PROGRESS = 15;
  public static final int DRAWABLE_AVERAGE_PROGRESS = 16;

  private StyleConstants() {
  }
}
