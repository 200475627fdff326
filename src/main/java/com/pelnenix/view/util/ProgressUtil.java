package com.pelnenix.view.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;

public class ProgressUtil {
  private final static String TAG = ProgressUtil.class.getSimpleName();

  /** Theming methods: Use these when you already have the color. */

  /**
   * Applies the given color to the given indeterminate progress bar.
   * For determinate progress bars, use themeDeterminateProgressBar.
   * @param progressBar the progressBar to be themed
   * @param color the color to apply to the progressBar
   */
  public static void themeIndeterminateProgressBar(ProgressBar progressBar, int color) {
    Drawable progressDrawable;

    if (progressBar != null && (progressDrawable = progressBar.getIndeterminateDrawable()) != null) {
      // mutate() keeps the filter from spreading to other bars that share the same drawable state.
      progressDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    } else {
      CCLogger.error(TAG, "Unable to get indeterminate drawable, unable to set color on progress bar");
    }
  }

  /** Theming methods: Use convenience methods below to get color themes */

  /**
   * Applies the event theme color to the given progress bar drawable
   * @param progressBar ProgressBar to apply the event theme color to
   */
  public static void themeIndeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
    if (!verifyProgressBarResources(progressBar)) {
      return;
    }

    // Event theme colors come from ResourceProxy, which verifyProgressBarResources requires.
    themeIndeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.list_section_header_base));
  }

  /**
   * Applies the app theme color to the given progress bar drawable
   * @param progressBar ProgressBar to apply the app theme color to
   */
  public static void themeIndeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
    if (!verifyProgressBarResources(progressBar)) {
      return;
    }

    themeIndeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.app_button_color));
  }

  /**
   * Applies the given color to the given determinate progress bar drawable
   * @param progressBar the progressBar to be themed
   * @param color the color to apply to the progressBar
   */
  public static void themeDeterminateProgressBar(ProgressBar progressBar, int color) {
    // No null check here; a null progressBar throws. The background is always the medium grey, and
    // only the progress layer takes the given color.
    progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(progressBar.getResources().getColor(R.color.cc_medium_grey)));
    progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
    progressBar.setProgressTintList(ColorStateList.valueOf(color));
    progressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies the event theme color to the given progress bar drawable
   * @param progressBar ProgressBar to apply the event theme color to
   */
  public static void themeDeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
    if (!verifyProgressBarResources(progressBar)) {
      return;
    }

    themeDeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.list_section_header_base));
  }

  /**
   * Applies the app theme color to the given progress bar drawable
   * @param progressBar ProgressBar to apply the app theme color to
   */
  public static void themeDeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
    if (!verifyProgressBarResources(progressBar)) {
      return;
    }

    themeDeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.app_button_color));
  }

  /**
   * Themed colors resolve only through ResourceProxy. Any other Resources type is rejected with a
   * log entry rather than themed.
   */
  private static boolean verifyProgressBarResources(ProgressBar progressBar) {
    if (progressBar == null || progressBar.getResources() == null) {
      CCLogger.error(TAG, "ProgressBar or resources is null, unable to theme");
      return false;
    }
    if (!(progressBar.getResources() instanceof ResourceProxy)) {
      CCLogger.error(TAG, "getResources() did not return a supported type");
      return false;
    }

    return true;
  }
}
