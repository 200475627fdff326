package com.pelnenix.view.util;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores references to assets (either themed or unthemed) for an image. If an icon name is set, the themed asset
 * for that name is looked up; otherwise the plain asset URL is used.
 * For example:
 * ImageSource source = new ImageSource.Builder().iconName(iconName).build();
 * String url = source.getAssetUrl();
 */
public class ImageSource {
  private String iconName;
  private String assetUrl;

  private ImageSource(Builder builder) {
    this.iconName = builder.iconName;
    this.assetUrl = builder.assetUrl;
  }

  /**
   * Returns the image's asset URL within the bucket, unthemed or themed.
   * If an icon name is set, the themed asset URL for that name takes precedence, or null if there is none.
   * Otherwise the asset URL is returned.
   * @return the asset's URL within the bucket
   */
  public String getAssetUrl() {
    // With no icon name, the plain asset URL is used even if it is null or empty.
    if (TextUtils.isEmpty(iconName)) {
      return BucketUtil.parseBucketFlag(assetUrl);
    }

    JSONObject obj = ResourceProxy.getThemedImageJsonForKey(iconName);
    String url = null;

    try {
      if (obj != null) {
        // A themed entry with no "uri" throws JSONException and leaves url null.
        url = BucketUtil.parseBucketFlag(obj.getString("uri"));
      }
    }
    catch (JSONException e) {
      // do nothing; url is already null
    }
    return url;
  }

  /**
   * Returns true if the image is tintable. This only has relevance for themable assets
   * @return whether or not the image is [potentially] themable
   */
  public boolean isTintable() {
    // Only named icons can be themed, so a plain asset URL is never tinted.
    if (TextUtils.isEmpty(iconName))
      return false;

    JSONObject obj = ResourceProxy.getThemedImageJsonForKey(iconName);

    // optBoolean returns false when the key is missing or is not a boolean.
    return obj != null && obj.optBoolean("tintable");
  }

  public static class Builder {
    private String iconName;
    private String assetUrl;

    public Builder() {
    }

    public Builder iconName(String iconName) {
      this.iconName = iconName;
      return this;
    }

    public Builder assetUrl(String assetUrl) {
      this.assetUrl = assetUrl;
      return this;
    }

    public ImageSource build() {
      return new ImageSource(this);
    }
  }
}
