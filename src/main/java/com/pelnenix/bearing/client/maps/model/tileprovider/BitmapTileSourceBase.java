/*
 * Turns tile image files into drawables and records each source's tile pixel size and file-name
 * ending. A failed decode yields no drawable, and files that cannot be decoded are removed.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

public abstract class BitmapTileSourceBase {

  private final int _tileSizePixels;

  public String imageFilenameEnding() {
    return _imageFilenameEnding;
  }

  protected final String _imageFilenameEnding;

  public BitmapTileSourceBase(int tileSizePixels, String imageFilenameEnding) {
    _tileSizePixels = tileSizePixels;
    _imageFilenameEnding = imageFilenameEnding;
  }

  public int getTileSizePixels() {
    return _tileSizePixels;
  }

  /**
   * Returns null when decoding fails or memory runs out. An undecodable file is deleted so it is
   * not read again, and any error while deleting is ignored.
   */
  public Drawable getDrawable(final String aFilePath) {
    try {
      Bitmap b = BitmapFactoryInstrumentation.decodeFile(aFilePath);
      if (b != null) {
        return new BitmapDrawable(ApplicationDelegate.getContext().getResources(), b);
      } else {
        // an undecodable tile file is deleted
        try {
          new File(aFilePath).delete();
        } catch (final Throwable e) {
        }
        return null;
      }
    } catch (final OutOfMemoryError e) {
      // On OutOfMemoryError it requests garbage collection and returns null, so the caller just
      // gets no tile.
      System.gc();
      return null;
    }
  }
}
