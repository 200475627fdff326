package com.pelnenix.view.util;

import android.view.View;

/**
 * A list row that may be swiped; ItemTouchCallback moves its content view under the finger.
 */
public interface ISwipable {
  /**
   * False keeps the row in place whatever the gesture.
   */
  boolean isSwipable();

  View getContentView();
}
