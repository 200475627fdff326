/*
 * Checks that styled views read their colours through their context's Resources and pick up new
 * values when the theme changes. ThemeResources overrides getColor with a per-id table, so a test
 * can play the part of an event theme, and ThemedContext hands those resources to every view built
 * from it. The tests change the table and then call refreshThemeValues or
 * StyleManager.refreshColorValues to see the views take the new value. The last test goes through
 * ResourceProxy: it writes a theme.json for a selected event, then restores the selected event and
 * the cached theme afterwards.
 */
package com.pelnenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.SparseIntArray;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileWriter;

import org.robolectric.RuntimeEnvironment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Styled views take their colours from their resources, where an event's theme overrides the
 * app's colours (as ResourceProxy does), and take the new colours when the theme changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemedViewTest {

    /** App resources with some colours replaced by the event theme's. */
    static class ThemeResources extends Resources {
        /**
         * Colour overrides keyed by resource id.
         */
        final SparseIntArray themeColors = new SparseIntArray();

        ThemeResources(Resources app) {
            // Shares the app's assets, metrics and configuration, so every lookup other than an
            // overridden colour answers as the app's would.
            super(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration());
        }

        @Override
        public int getColor(int id) {
            // SparseIntArray.get returns 0 for a missing id, so 0 means not themed and the app
            // colour is used; an override of 0 therefore cannot be expressed.
            int themed = themeColors.get(id);
            return themed != 0 ? themed : super.getColor(id);
        }
    }

    static class ThemedContext extends ContextWrapper {
        final ThemeResources resources;

        ThemedContext(Context base) {
            super(base);
            // The resources are built once per context, so later changes to themeColors are seen
            // by every view made from it.
            resources = new ThemeResources(base.getResources());
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void viewsTakeTheEventThemeColourAndItsChanges() {
        ThemedContext context = new ThemedContext(app);
        // An opaque green override for the section-header colour.
        context.resources.themeColors.put(R.color.list_section_header_base, 0xFF2E7D32);

        FrameLayout screen = new FrameLayout(context);
        StyledView divider = new StyledView(context, null);
        screen.addView(divider);
        // Attaches the layout to a set-up activity, so the view is in a window before it is
        // refreshed.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(screen);
        // The refresh calls getColor again, which here returns the override.
        divider.refreshThemeValues();
        assertEquals(0xFF2E7D32, ((ColorDrawable) divider.getBackground()).getColor());

        // The theme is updated: refreshing the screen recolours its themed views.
        context.resources.themeColors.put(R.color.list_section_header_base, 0xFFAD1457);
        // Walks the view tree; idling the main looper then lets any work queued there run before
        // the background is checked.
        StyleManager.refreshColorValues(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFAD1457, ((ColorDrawable) divider.getBackground()).getColor());
    }

    @Test
    public void withoutAThemeColourTheAppColourIsUsed() {
        // There is no override entry, so getColor falls through to the app's colour.
        StyledView divider = new StyledView(new ThemedContext(app), null);
        divider.refreshThemeValues();
        assertEquals(app.getResources().getColor(R.color.list_section_header_base),
                ((ColorDrawable) divider.getBackground()).getColor());
    }

    @Test
    public void imageTintFollowsTheThemeAndCanBeCleared() {
        ThemedContext context = new ThemedContext(app);
        context.resources.themeColors.put(R.color.app_button_color, 0xFF6A1B9A);
        StyledImageView icon = new StyledImageView(context);

        // setTint takes a colour resource id, not a colour value.
        icon.setTint(R.color.app_button_color);
        icon.refreshThemeValues();
        // A plain tint becomes a SRC_IN filter in the themed colour.
        assertEquals(new PorterDuffColorFilter(0xFF6A1B9A, PorterDuff.Mode.SRC_IN), icon.getColorFilter());

        // With a tint target the tint colour is mapped onto the target by a colour matrix.
        icon.setTintTarget(R.color.schedule_remove_from_schedule_base);
        icon.refreshThemeValues();
        // Only the type of the filter is checked.
        assertTrue(icon.getColorFilter() instanceof android.graphics.ColorMatrixColorFilter);

        // After clearing, a refresh leaves no filter at all.
        icon.clearTintAndColorFilter();
        icon.refreshThemeValues();
        assertEquals(null, icon.getColorFilter());
    }

    /** Through ResourceProxy: the selected event's theme.json names the colour, the rest stay the app's. */
    @Test
    public void theSelectedEventsThemeColoursItsViews() throws Exception {
        // The event is selected first, and the theme file is then written under the event asset
        // path.
        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", "evt-theme").put("name", "Harbour Summit")));
        File themeFile = new File(FileManager.getEventAssetAbsolutePath(), "theme.json");
        // Creates the asset directory if it does not exist yet.
        themeFile.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(themeFile)) {
            // The colour is named by key as an RGB triple; 46, 125, 50 is 0x2E, 0x7D, 0x32,
            // matching the 0xFF2E7D32 asserted below.
            out.write("{\"theme\": {\"colors\": {\"list_section_header_base\": {\"rgb\": \"46, 125, 50\"}}, \"images\": {}}}");
        }
        // Clears any cached theme context for this event, so the file just written is the one
        // read.
        ApplicationDelegate.clearEventThemeContext("evt-theme", app);
        try {
            final Resources real = app.getResources();
            final ResourceProxy eventResources = new ResourceProxy(real.getAssets(), real.getDisplayMetrics(),
                    real.getConfiguration(), app, DBContext.DBContextType.EVENT);
            // The proxy falls back to these resources for colours that the theme does not name.
            eventResources.setRealResources(real);
            Context eventContext = new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return eventResources;
                }
            };

            StyledView divider = new StyledView(eventContext, null);
            divider.refreshThemeValues();
            assertEquals(0xFF2E7D32, ((ColorDrawable) divider.getBackground()).getColor());
            // app_button_color is absent from theme.json, so the proxy returns the app's value.
            assertEquals(real.getColor(R.color.app_button_color), eventResources.getColor(R.color.app_button_color));
        } finally {
            // Cleanup restores the global selected event and the cached theme, so later tests
            // start unthemed.
            themeFile.delete();
            Event.setSelectedEvent((Event) null);
            // The theme JSON is kept in a static: read it again, now that there is none.
            Theme.refreshCachedThemeJson();
            ApplicationDelegate.clearEventThemeContext("evt-theme", app);
        }
    }
}
