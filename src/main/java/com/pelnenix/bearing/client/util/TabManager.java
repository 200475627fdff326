/*
 * Themes every tab of a TabWidget with the colours given at construction. theme() colours the
 * widget, then gives each tab view its own state-list background and colours its title text. The
 * background shows a plain fill normally and adds a title-coloured bottom strip when the tab is
 * selected.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Paints a tab bar in the event's theme: each tab on the action bar's background colour, its
 * title in the action bar's title colour, and the selected tab marked by a strip of the title
 * colour along its bottom.
 */
public class TabManager {

    /**
     * In density-independent pixels; converted per screen in tabBackground.
     */
    static final int INDICATOR_HEIGHT_DP = 3;

    private final int backgroundColor;
    private final int titleColor;
    private final Resources resources;

    public TabManager(int backgroundColor, int titleColor, Resources resources) {
        this.backgroundColor = backgroundColor;
        this.titleColor = titleColor;
        this.resources = resources;
    }

    public void theme(TabWidget tabWidget) {
        tabWidget.setBackgroundColor(backgroundColor);
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            View tab = tabWidget.getChildTabViewAt(i);
            // Indexes with no tab view are skipped instead of failing.
            if (tab == null) {
                continue;
            }
            // A new drawable is built for each tab, so no two tabs hold the same Drawable
            // instance.
            tab.setBackground(tabBackground());
            TextView title = (TextView) tab.findViewById(android.R.id.title);
            // Tabs with a custom indicator view may have no android.R.id.title child, so their
            // text colour is left alone.
            if (title != null) {
                title.setTextColor(titleColor);
            }
        }
    }

    private Drawable tabBackground() {
        // At density 2.0, 3dp becomes 6px; at 1.5 it is 4.5, which Math.round makes 5.
        int indicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                INDICATOR_HEIGHT_DP, resources.getDisplayMetrics()));
        LayerDrawable selected = new LayerDrawable(new Drawable[]{
                new ColorDrawable(backgroundColor), new ColorDrawable(titleColor)});
        selected.setLayerGravity(1, android.view.Gravity.BOTTOM | android.view.Gravity.FILL_HORIZONTAL);
        selected.setLayerHeight(1, indicatorHeight);

        StateListDrawable background = new StateListDrawable();
        // The first matching state wins and an empty set matches any state, so the selected entry
        // must be added first or it is never used.
        background.addState(new int[]{android.R.attr.state_selected}, selected);
        background.addState(new int[0], new ColorDrawable(backgroundColor));
        return background;
    }
}
