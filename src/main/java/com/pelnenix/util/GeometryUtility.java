package com.pelnenix.util;

import android.graphics.Rect;

/**
 * Geometry of map locations.
 */
public class GeometryUtility {

    /**
     * Parses a rectangle written as "left,top,right,bottom" (numbers, spaces allowed; decimals
     * are rounded). Returns null when the string is missing or does not hold four numbers.
     */
    public Rect rectangleFromString(String coordinates) {
        if (coordinates == null) {
            return null;
        }
        String[] parts = coordinates.split(",");
        if (parts.length != 4) {
            CCLogger.warn(GeometryUtility.class, "rectangleFromString", "expected 4 numbers, got: " + coordinates);
            return null;
        }
        int[] values = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                // Spaces around a number are trimmed first. Values are rounded half up, e.g.
                // "10.5" gives 11 and "-0.5" gives 0.
                values[i] = (int) Math.round(Double.parseDouble(parts[i].trim()));
            }
        } catch (NumberFormatException e) {
            CCLogger.warn(GeometryUtility.class, "rectangleFromString", "not a number in: " + coordinates);
            return null;
        }
        Rect rect = new Rect(values[0], values[1], values[2], values[3]);
        // sort swaps the edges so that left <= right and top <= bottom, e.g. "10,20,5,8" becomes
        // left 5, top 8, right 10, bottom 20.
        rect.sort();
        return rect;
    }
}
