/*
 * Recolors drawables with a color-matrix filter that maps a reference color onto a tint color, one
 * RGB channel at a time, and leaves alpha unchanged. generateColorMatrix builds the matrix from
 * the per-channel scale and offset helpers, and tintDrawable installs it as a
 * ColorMatrixColorFilter. The ILoadable overload acts only for tintable loadables: it first clears
 * any earlier filter and then tints with MIDDLE_GRAY as the reference.
 */
package com.pelnenix.view.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

public class DrawableTintingUtil {
  /**
   * The reference color that the ILoadable overload of tintDrawable passes as primaryColor, so
   * artwork drawn in this gray lands exactly on the tint.
   */
  public static int MIDDLE_GRAY = Color.parseColor("#838383");

  /**
   * Scale chosen so the reference channel lands on the tint channel while black stays fixed when
   * lightening and white stays fixed when darkening. For example, with reference 100 and tint 200
   * the ratio is 2 and the offset is 0, so 100 becomes 200 and 0 stays 0. With tint 50 the ratio
   * is 205/155, about 1.32.
   */
  private static float getColorChannelRatio(int middleGrayColorChannel, int tintColorChannel) {
    // Conversion is only needed for colors: 1-254
    if (middleGrayColorChannel <= 0 || middleGrayColorChannel >= 255) {
      return 1f;
    }

    float numerator;
    int denominator;
    if (tintColorChannel >= middleGrayColorChannel) {
      numerator = tintColorChannel;
      denominator = middleGrayColorChannel;
    }
    else {
      numerator = 255 - tintColorChannel;
      denominator = 255 - middleGrayColorChannel;
    }

    return numerator/denominator;
  }

  /**
   * Negative shift that pairs with the darkening ratio. With reference 100 and tint 50 it is
   * 255*(-50)/155, about -82.3, so 100 maps to 50 and 255 stays at 255. A reference of 0 or 255
   * gets a plain shift with ratio 1 instead.
   */
  private static float getColorChannelOffset(int middleGrayColorChannel, int tintColorChannel) {
    // Conversion is only needed for colors: 1-254
    if (middleGrayColorChannel <= 0 || middleGrayColorChannel >= 255) {
      return tintColorChannel - middleGrayColorChannel;
    }

    return tintColorChannel < middleGrayColorChannel ? 255 * ((float)(tintColorChannel - middleGrayColorChannel)/(255 - middleGrayColorChannel)) : 0;
  }

  public static ColorMatrix generateColorMatrix(int primaryColor, int tintColor) {
    int red = Color.red(tintColor);
    int green = Color.green(tintColor);
    int blue = Color.blue(tintColor);

    int middleRed = Color.red(primaryColor);
    int middleGreen = Color.green(primaryColor);
    int middleBlue = Color.blue(primaryColor);

    float[] rColors = new float[]{getColorChannelRatio(middleRed, red), 0, 0, 0, getColorChannelOffset(middleRed, red)};
    float[] gColors = new float[]{0, getColorChannelRatio(middleGreen, green), 0, 0, getColorChannelOffset(middleGreen, green)};
    float[] bColors = new float[]{0, 0, getColorChannelRatio(middleBlue, blue), 0, getColorChannelOffset(middleBlue, blue)};

    float[] allChannels = new float[20];
    System.arraycopy(rColors, 0, allChannels, 0, rColors.length);
    System.arraycopy(gColors, 0, allChannels, rColors.length, gColors.length);
    System.arraycopy(bColors, 0, allChannels, rColors.length + gColors.length, bColors.length);

    // The alpha row of the 4x5 row-major matrix copies source alpha unchanged.
    float[] colorsForRemainingCells = new float[]{0, 0, 0, 1f, 0};
    System.arraycopy(colorsForRemainingCells, 0, allChannels, rColors.length + gColors.length + bColors.length, colorsForRemainingCells.length);

    ColorMatrix cm = new ColorMatrix();
    cm.set(allChannels);

    return cm;
  }

  public static void tintDrawable(Drawable drawable, int primaryColor, int tintColor) {
    if (drawable == null) {
      return;
    }
    drawable.setColorFilter(new ColorMatrixColorFilter(generateColorMatrix(primaryColor, tintColor)));
  }

  public static Drawable tintDrawable(ILoadable loadable, Drawable drawable) {
    if (drawable != null && loadable != null && loadable.isTintable()) {
      drawable.clearColorFilter();
      DrawableTintingUtil.tintDrawable(drawable, DrawableTintingUtil.MIDDLE_GRAY, loadable.getThemedTintColor());
    }
    return drawable;
  }
}
