package com.pelnenix.util;

import android.graphics.Color;

/**
 * RGBColor is a simple class to create an Android-usable color value (integer) given a C-style string containing red, green, and blue values.
 *
 */
public class RGBColor {

    private static final String TAG = RGBColor.class.getSimpleName();

    int _red;
	int _green;
	int _blue;
	int _color;
	
	
	public static int colorFromString(String rgbString) {
		
		// A null string gives TRANSPARENT, but the constructor turns "" into white.
		if (rgbString == null) {
			return Color.TRANSPARENT;
		}
		
		return new RGBColor(rgbString).colorValue();
	}
	
	public RGBColor(String rgbString) {
		// Empty input defaults to white, "255,255,255".
		if (rgbString == null || rgbString.equals("")){ rgbString = "255,255,255"; }
		String[] components = rgbString.split(",");
		// With fewer than three parts the channels stay 0, so the result is opaque black.
		// Non-numeric parts throw NumberFormatException.
		if (components.length < 3) {
			CCLogger.warn(TAG, "RGBColor: invalid rgb value rgbString=" + rgbString);		
		}
		else
		{
			_red = Integer.parseInt(components[0].trim());
			_green = Integer.parseInt(components[1].trim());
			_blue = Integer.parseInt(components[2].trim());
			
		}
		
		_color = Color.rgb(_red, _green, _blue);
	}
	
	public int colorValue() {
		return _color;
	}
	
	/**
	 * <p>Given a colour find out if it's dark or not</p>
	 *
	 * @param androidColour colour value (Important: not RGBA color values, TRANSPARENT-WHITE only)
	 * @return {@code true} dark colour
	 */
	public static boolean isDark(int androidColour) {
		final int red = Color.red(androidColour);
		final int blue = Color.blue(androidColour);
		final int green = Color.green(androidColour);
		// Weighted luminance, e.g. pure red gives 1 - 0.299 = 0.701, which counts as dark. Alpha
		// is ignored.
		final double darkness = 1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
		return (darkness < 0.5) ? false : true;
	}
	
	/**
	 * Darkens a colour by reducing its HSV value to 80%.
	 */
	public static int darken(int color)
	{
	    float[] hsv = new float[3];
	    Color.colorToHSV( color, hsv );
	    // Value 1.0 becomes 0.8; hue and saturation are kept.
	    hsv[2] *= 0.8f;
	    return Color.HSVToColor(hsv);
	}
	
	public static int adjustAlpha(int color, float factor) {
	    // Only alpha is scaled, e.g. 255 * 0.5 rounds to 128.
	    final int alpha = Math.round(Color.alpha(color) * factor);
	    final int red = Color.red(color);
	    final int green = Color.green(color);
	    final int blue = Color.blue(color);
	    return Color.argb(alpha, red, green, blue);
	}
	
	public static boolean matches(int color1, int color2)
	{
		final int alpha1 = Color.alpha(color1);
	    final int red1 = Color.red(color1);
	    final int green1 = Color.green(color1);
	    final int blue1 = Color.blue(color1);
	    final int alpha2 = Color.alpha(color2);
	    final int red2 = Color.red(color2);
	    final int green2 = Color.green(color2);
	    final int blue2 = Color.blue(color2);
	    
	    return ( (alpha1 == alpha2) && (red1 == red2) && (green1 == green2) && (blue1 == blue2) );
	}
}
