/*
 * Applies styled theme resources to views. initializeStyle reads a TypedArray into a map from
 * style constant keys, such as StyleConstants.BACKGROUND, to resource IDs, and the other methods
 * consume that map. refreshBackgroundForView and loadTheme set background colors, while getImage,
 * loadThemedStates and loadThemedRatingBar build drawables only when the view's Resources
 * implement IThemedResources. refreshColorValues walks a view tree so it redraws and IThemeable
 * views re-read their theme values, and applyAlpha is a standalone color helper.
 */
package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

public class StyleManager {
  /**
   * Invalidates every ViewGroup in the tree depth-first. Each IThemeable refresh is posted to the
   * view's queue, so it runs after this traversal returns. A ViewGroup that is also IThemeable
   * gets both.
   */
  public static void refreshColorValues(View toRefresh) {
    if (toRefresh instanceof ViewGroup) {
      toRefresh.invalidate();
      ViewGroup viewGroup = (ViewGroup) toRefresh;
      int childCount = viewGroup.getChildCount();
      for (int i = 0; i < childCount; i++) {
        refreshColorValues(viewGroup.getChildAt(i));
      }
    }
    if (toRefresh instanceof  IThemeable) {
      final View view = toRefresh;
      toRefresh.post(new Runnable() {
        @Override
        public void run() {
        ((IThemeable) view).refreshThemeValues();
        }
      });
    }
  }

  /**
   * @param styledInflatedView Must be non-null when context and styles are set
   * @param attrsToResources Maps styleable attribute indexes to style constant keys
   */
  public static SparseArray<Integer> initializeStyle(Context context, TypedArray styles, View styledInflatedView, SparseArray<Integer> attrsToResources) {
    SparseArray<Integer> resourceMap = null;
    int key, resourceId, attr;

    // Returns null when context or styles is null or in layout-editor mode. styledInflatedView is
    // dereferenced only once both of those are non-null.
    if (context != null && styles != null && !styledInflatedView.isInEditMode()) {
      resourceMap = new SparseArray<>();

      for (int i = 0; i < attrsToResources.size(); i++) {
        key = attrsToResources.keyAt(i);
        // -1 marks an attribute that the styles did not set, so only attributes that are present
        // enter the map. For example, entry {5 -> BACKGROUND} with a resource at index 5 yields
        // BACKGROUND -> that resource ID.
        resourceId = styles.getResourceId(key, -1);
  
        if (resourceId != -1) {
          attr = attrsToResources.get(key);
          resourceMap.put(attr, resourceId);
        }
      }
  
      // The TypedArray is recycled here, so callers must not read styles after this call.
      styles.recycle();
    }

    return resourceMap;
  }

  public static void refreshBackgroundForView(View view, SparseArray<Integer> resources) {
    if (view == null || resources == null) {
      return;
    }

    if (view.isInEditMode()) {
      return;
    }
    
    // Nothing changes unless a background resource is mapped. A highlightable StyledLinearLayout
    // gets a pressed/selected state list instead of a flat color.
    if (resources.get(StyleConstants.BACKGROUND) != null) {
      if ((view instanceof StyledLinearLayout && ((StyledLinearLayout)view).getHighlightable())) {
        view.setBackground(generateHighlightStateList(resources.get(StyleConstants.BACKGROUND), view.getResources()));
      }
      else {
        int background = view.getResources().getColor(resources.get(StyleConstants.BACKGROUND));
        Drawable curBackground = view.getBackground();

        // A GradientDrawable is recolored in place, which keeps its shape. setBackgroundColor
        // would replace the whole drawable.
        if (curBackground != null && curBackground instanceof GradientDrawable) {
          ((GradientDrawable) curBackground).setColor(background);
        }
        else {
          view.setBackgroundColor(background);
        }
      }
    }
  }
  
  /**
   * StateListDrawable uses the first entry that matches, so the empty state set must come last to
   * act as the default. Placed first, it would match every state and hide the highlight.
   */
  public static Drawable generateHighlightStateList(int colorResourceId, Resources resources) {
    StateListDrawable stateListDrawable = new StateListDrawable();
    ColorDrawable backgroundDrawable = new ColorDrawable(resources.getColor(colorResourceId));
    ColorDrawable selectedDrawable = new ColorDrawable(resources.getColor(R.color.button_highlight));

    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
    stateListDrawable.addState(new int[]{}, backgroundDrawable);
    return stateListDrawable;
  }

  public static void loadTheme(View styledInflatedParentView, SparseArray<Integer> resources) {
    // The background is refreshed only for ViewGroups, but the themed image is applied to any
    // IThemeable view that has IMAGE_KEY mapped.
    if (styledInflatedParentView instanceof ViewGroup) {
      refreshBackgroundForView(styledInflatedParentView, resources);
    }
    // If we are currently applying a theme and have an image key and this is a themeable view, set the themed image
    if (resources != null && resources.get(StyleConstants.IMAGE_KEY) != null && styledInflatedParentView instanceof IThemeable) {
      ((IThemeable) styledInflatedParentView).setThemedImage(getImage(StyleConstants.IMAGE_KEY, styledInflatedParentView, resources));
    }
  }

  public static Drawable getImage(int key, View view, SparseArray<Integer> attrsToResources) {
    IThemedResources themedResources;
    Drawable image = null;

    // Returns null unless the key is mapped, the view is non-null and its Resources implement
    // IThemedResources.
    if (attrsToResources != null && attrsToResources.get(key) != null && view != null && view.getResources() instanceof IThemedResources) {
      themedResources = (IThemedResources) view.getResources();
      ILoadable loadable = themedResources.getLoadable(attrsToResources.get(key));
      // Prefer the themed loadable when it exists, otherwise fall back to the raw resource
      if (loadable.exists()) {
        image = themedResources.getDrawable(loadable, null);
      } else {
        image = themedResources.getDrawable(attrsToResources.get(key), view);
      }
    }

    return image;
  }

  public static Drawable loadThemedStates(View view, SparseArray<Integer> attrsToResources) {
    IThemedResources themedResources;
    ILoadable selectedLoadable;
    ILoadable unselectedLoadable;
    Drawable drawable = null;
    Integer selected;
    Integer unselected;

    if (attrsToResources == null) {
      return null;
    }

    selected = attrsToResources.get(StyleConstants.STATE_SELECTED);
    unselected = attrsToResources.get(StyleConstants.STATE_UNSELECTED);

    // Returns null unless at least one state is mapped, the Resources implement IThemedResources
    // and the view is IThemeable.
    if (selected != null || unselected != null) {
      if (view != null && view.getResources() instanceof IThemedResources) {
        themedResources = (IThemedResources) view.getResources();
        selectedLoadable = selected != null ? themedResources.getLoadable(selected) : null;
        unselectedLoadable = themedResources.getLoadable(unselected);
        // We should never have a null loadable, but just in case, create one with the
        // raw unselected resource ID to be safe.
        if (unselectedLoadable == null) {
          unselectedLoadable = new ResLoadable(unselected);
        }
        if (view instanceof IThemeable) {
          StateListDrawableProcessor processor = new StateListDrawableProcessor();
          // The processor receives the unselected loadable first and the selected one second, and
          // the selected one may be null.
          ILoadable[] loadables = {unselectedLoadable, selectedLoadable};
          drawable = themedResources.getDrawable(loadables, view, processor);
        }
      }
    }

    return drawable;
  }

  /**
   * Unlike the other loaders, attrsToResources must be non-null because it is read before any
   * check. useProgress chooses DRAWABLE_PROGRESS or DRAWABLE_AVERAGE_PROGRESS as the second layer.
   */
  public static Drawable loadThemedRatingBar(View view, SparseArray<Integer> attrsToResources, boolean useProgress) {
    IThemedResources themedResources;
    Drawable drawable = null;
    ILoadable backgroundLoadable;
    ILoadable progressLoadable;
    Integer background = attrsToResources.get(StyleConstants.DRAWABLE_BACKGROUND);
    Integer progress = useProgress ? attrsToResources.get(StyleConstants.DRAWABLE_PROGRESS) : attrsToResources.get(StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

    if (background != null || progress != null) {
      if (view != null && view.getResources() instanceof IThemedResources) {
        themedResources = (IThemedResources) view.getResources();
        backgroundLoadable = null;
        progressLoadable = null;

        if (background != null) {
          backgroundLoadable = themedResources.getLoadable(background);
        }
        if (progress != null) {
          progressLoadable = themedResources.getLoadable(progress);
        }
        
        if (view instanceof IThemeable) {
          // The background is the first layer and the progress the second, and either may be null
          // when its key is unmapped.
          ILoadable[] loadables = {backgroundLoadable, progressLoadable};
          drawable = themedResources.getDrawable(loadables, view, new LayerDrawableProcessor());
        }
      }
    }

    return drawable;
  }
  
  /**
   * Clamps alpha to 0..1 and scales it to 0..255, replacing the color's own alpha while keeping
   * RGB. For example, 0.5 gives round(127.5) = 128, and 1.7 is clamped to 255.
   */
  public static int applyAlpha(int color, float alpha) {
    if (alpha > 1.0f) {
      alpha = 1;
    }
    else if (alpha < 0.0f) {
      alpha = 0;
    }
    return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
  }
}
