/*
 * Models the home section of the navigation list, whose header is titled with the event name and
 * shows a tinted house icon. The section has no child rows: loadWithMore returns null and the
 * asynchronous load is overridden to do nothing. bindHeaderView reuses or inflates the header
 * layout and takes its icon from the JSON produced by getHomeButtonItem.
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

/* package */ class HomeItemsModel extends NavigationItemsModel
{
    private String homeButtonTitle;

    HomeItemsModel(Resources resources, Event event)
    {
        super(resources, event);
        // With no event the title stays null, and so does the header text.
        if(event != null)
        {
            homeButtonTitle = event.getName();
        }
    }

    @Override
    protected Builder loadWithMore()
    {
        // A null builder means the section contributes no list items.
        return null;
    }

    @Override
    void asyncLoadWithMore()
    {
        //Overriding so parent doesn't load list items for the home section.
    }

    @Override
    public String getSectionTitle()
    {
        return homeButtonTitle;
    }

    JSONObject getHomeButtonItem()
    {
        // Also the source of the header icon, since bindHeaderView reads this item's "res_id".
        return new Builder().buildListItem(homeButtonTitle, R.drawable.house_icon,
                                           "nx://home", false);
    }

    @Override
    public int getHeaderViewLayoutRes()
    {
        return R.layout.list_item_expandable_event_extras_home_header;
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View view, ViewGroup parent, ColorSetter colorSetter, boolean isExpanded)
    {
        if (null == view)
        {
            // An existing view is reused as given; a new one is inflated only when none is passed.
            view = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }

        StyledTextView titleView = (StyledTextView) view.findViewById(R.id.list_header_title);
        titleView.setText(getSectionTitle());

        ImageView imageView = (ImageView) view.findViewById(R.id.list_header_icon);
        // The icon view is optional in the layout, and without it only the title is bound.
        if (null != imageView)
        {
            JSONObject homeButton = getHomeButtonItem();
            Drawable drawable;
            try
            {
                drawable = getResources().getDrawable(homeButton.getInt("res_id"));
            }
            catch (JSONException e)
            {
                // A missing "res_id" falls back to the same house icon, so the header always gets
                // a drawable to tint.
                drawable = getResources().getDrawable(R.drawable.house_icon);
            }
            colorSetter.tintWithIconLabelColor(drawable);
            imageView.setImageDrawable(drawable);
        }

        return view;
    }
}
