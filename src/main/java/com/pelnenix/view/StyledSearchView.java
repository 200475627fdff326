/*
 * Extends the support SearchView so that its query text, hint, close button and cursor all follow
 * one themed tint color read from XML attributes. The constructor fills styleValues via
 * StyleManager.initializeStyle and attaches mTextWatcher to the inner search text field.
 * refreshThemeValues then recolors the text and hint, tints the close button and swaps the cursor
 * drawable. It runs after inflation and again whenever the view is expanded as an action view, and
 * the watcher reapplies the colors as the user types.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

import java.lang.reflect.Field;

public class StyledSearchView extends SearchView implements IThemeable {
    private static final String TAG = "StyledSearchView";

    /**
     * Maps style keys to resource ids: TINT_COLOR is used as a color resource and DRAWABLE_CURSOR
     * as a drawable resource id.
     */
    protected SparseArray<Integer> styleValues;

    public StyledSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute index 1 supplies the tint color and index 0 the cursor drawable.
        SparseArray<Integer> defaultKeys = new SparseArray<>();
        defaultKeys.put(1, StyleConstants.TINT_COLOR);
        defaultKeys.put(0, StyleConstants.DRAWABLE_CURSOR);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StyledSearchView);

        styleValues = StyleManager.initializeStyle(getContext(), typedArray, this, defaultKeys);

        // mTextWatcher is a field initializer and has already run by this point in the
        // constructor, so the listener attached here is non-null.
        initializeOnTextChangeListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        // Expanding the action view reapplies theming to the inner views.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode()) {
            return;
        }
        if (styleValues == null) {
            return;
        }
        updateSearchTextColor();
        updateCloseButton();
        updateCursorDrawable();
    }

    private void updateCloseButton() {
        Resources resources = getResources();
        if (resources != null) {
            if (styleValues != null) {
                Integer colorRes = styleValues.get(StyleConstants.TINT_COLOR);
                if (colorRes != null) {
                    int color = resources.getColor(colorRes.intValue());
                    ImageView closeButton = (ImageView) findViewById(com.cvent.analytics.R.id.search_close_btn);
                    // SRC_ATOP paints the color over the icon's opaque pixels and keeps its alpha,
                    // so the icon keeps its shape but takes the tint.
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    if (closeButton.getDrawable() != null) {
                        closeButton.getDrawable().setColorFilter(colorFilter);
                    }
                }
            }
        }
    }

    private void updateSearchTextColor() {
        Resources resources = getResources();
        if (resources != null) {
            if (styleValues != null) {
                Integer colorRes = styleValues.get(StyleConstants.TINT_COLOR);
                if (colorRes != null) {
                    int color = resources.getColor(colorRes.intValue());
                    SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) findViewById(com.cvent.analytics.R.id.search_src_text);
                    // Text and hint share the tint color. Each setter is skipped when the color
                    // already matches, because this method runs on every text change.
                    if (searchEditText.getCurrentHintTextColor() != color) {
                        searchEditText.setHintTextColor(color);
                    }
                    if (searchEditText.getCurrentTextColor() != color) {
                        searchEditText.setTextColor(color);
                    }
                }
            }
        }
    }

    private void updateCursorDrawable() {
        if (styleValues == null) {
            return;
        }

        Integer cursorDrawableRes = styleValues.get(StyleConstants.DRAWABLE_CURSOR);
        // A missing or non-positive id means the cursor is not overridden.
        if (cursorDrawableRes == null || cursorDrawableRes <= 0) {
            return;
        }

        // There is no public API to change the cursor drawable, so set the private TextView
        // mCursorDrawableRes field through reflection.
        try {
            SearchView.SearchAutoComplete editText = (SearchView.SearchAutoComplete) findViewById(com.cvent.analytics.R.id.search_src_text);

            // Access the private field
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            // Any failure, such as the field not existing on the running platform, is only logged
            // and the default cursor stays.
            field.set(editText, cursorDrawableRes);
        }
        catch (Exception e) {
            CCLogger.warn(TAG, "updateCursorDrawable", "Failed to set cursor drawable using reflection.");
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        // Starts true so the first non-empty text recolors the close button; the flag is shared
        // across every change to this view's text field.
        boolean needsUpdate = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                // Text is empty - the close button needs recoloring on the next non-empty change.
                needsUpdate = true;
            }
            else if (needsUpdate) {
                // Text is not empty - recolor the close button once until the text is cleared again.
                updateCloseButton();
                needsUpdate = false;
            }

            // Reapply the text and hint color on every change.
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void initializeOnTextChangeListener() {
        SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) findViewById(com.cvent.analytics.R.id.search_src_text);
        searchEditText.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void setThemedImage(Drawable drawable) {

    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
