/*
 * A header-only section whose title and icon lead back to the events list. It never has child
 * items: loadWithMore returns null and asyncLoadWithMore does nothing, so data stays null and
 * getCount stays 0.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

class SwitchEventItemsModel extends NavigationItemsModel {
    private String title;

    SwitchEventItemsModel(Resources res, Event event) {
        super(res, event);
        // The title is read once from resources and used as both the header text and the item
        // name.
        title = getResources().getString(R.string.settings_menu_back_to_events);
    }

    @Override
    public String getSectionTitle() {
        return title;
    }

    JSONObject getSwitchEventButtonItem() {
        NavigationItemsModel.Builder builder = new NavigationItemsModel.Builder();
        // Passing false keeps the item out of any array; it is built only so the header can read
        // its icon id.
        return builder.buildListItem(title, R.drawable.icon_switch_event, "nx://home", false);
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View header, ViewGroup parent,
            ColorSetter colorSetter, boolean isExpanded) {
        // A recycled header is reused; a new one is inflated only when none is given.
        View result = header;
        if (result == null) {
            result = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }

        ((StyledTextView)result.findViewById(R.id.list_header_title)).setText(getSectionTitle());

        ImageView iconView = (ImageView)result.findViewById(R.id.list_header_icon);
        if (iconView != null) {
            JSONObject itemJson = getSwitchEventButtonItem();
            Drawable drawable = null;
            try {
                // Reads back the icon id from the built item, falling back to the switch-event
                // drawable if the key cannot be read.
                drawable = getResources().getDrawable(itemJson.getInt("res_id"));
            } catch (JSONException e) {
                drawable = getResources().getDrawable(R.drawable.icon_switch_event);
            }
            // Needs a non-null color setter; the adapter always passes its default or a
            // replacement.
            colorSetter.tintWithIconLabelColor(drawable);
            iconView.setImageDrawable(drawable);
        }
        return result;
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_home_header;
    }

    @Override
    protected Builder loadWithMore() {
        return null;
    }

    @Override    
    void asyncLoadWithMore() {
        return;
    }
}
