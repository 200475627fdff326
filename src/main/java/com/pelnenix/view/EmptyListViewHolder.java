/*
 * Binds the four empty-state views of a list and records what they show in an EmptyListItem, so
 * the state can be parcelled with the screen and replayed later. Each setter writes the item first
 * and then updates its view, so a holder built on a null root still collects the state. The
 * restoring constructor first hides every part, then calls the setters only for the parts the item
 * holds, so the parts it lacks stay hidden.
 */
package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * The empty state of a list inside a screen's view: an icon, a title, a description and an action
 * button (ids empty_list_icon, empty_list_title, empty_list_description,
 * empty_list_action_button). Each part shows once it is given content. What is shown is kept in
 * an EmptyListItem, which a screen saves and restores with its state.
 */
public class EmptyListViewHolder
{
    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final Button actionButton;

    /**
     * hideAllElements replaces this object rather than clearing it, so an item fetched earlier
     * through getEmptyListItem keeps its old content.
     */
    private EmptyListItem emptyListItem = new EmptyListItem();

    public EmptyListViewHolder(View root)
    {
        // With a null root all four views are null; every later method checks for null, so such a
        // holder only records state.
        icon = root != null ? (ImageView) root.findViewById(R.id.empty_list_icon) : null;
        title = root != null ? (TextView) root.findViewById(R.id.empty_list_title) : null;
        description = root != null ? (TextView) root.findViewById(R.id.empty_list_description) : null;
        actionButton = root != null ? (Button) root.findViewById(R.id.empty_list_action_button) : null;
    }

    /** Shows the saved empty state again. */
    public EmptyListViewHolder(View root, EmptyListItem item)
    {
        this(root);
        hideAllElements();
        if (item != null)
        {
            // Zero and null mean "not set" and are skipped, leaving those parts hidden; an empty
            // string still goes through, is stored, and keeps its view hidden.
            if (item.iconDrawableRes != 0) setIconDrawableRes(item.iconDrawableRes);
            if (item.titleText != null) setTitleText(item.titleText);
            if (item.descriptionText != null) setDescriptionText(item.descriptionText);
            if (item.actionButtonText != null) setActionButtonText(item.actionButtonText);
        }
    }

    public EmptyListItem getEmptyListItem()
    {
        // Returns the live item, not a copy: later setter calls change it until hideAllElements
        // replaces it.
        return emptyListItem;
    }

    /** Hides every part and forgets what was shown. */
    public void hideAllElements()
    {
        emptyListItem = new EmptyListItem();
        if (icon != null) icon.setVisibility(View.GONE);
        if (title != null) title.setVisibility(View.GONE);
        if (description != null) description.setVisibility(View.GONE);
        if (actionButton != null) actionButton.setVisibility(View.GONE);
    }

    public void setIconDrawableRes(int drawableRes)
    {
        emptyListItem.iconDrawableRes = drawableRes;
        if (icon != null)
        {
            // Unlike the texts, the icon becomes visible for any resource passed, including 0;
            // only the restoring constructor skips 0.
            icon.setImageResource(drawableRes);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String text)
    {
        emptyListItem.titleText = text;
        show(title, text);
    }

    public void setDescriptionText(String text)
    {
        emptyListItem.descriptionText = text;
        show(description, text);
    }

    public void setActionButtonText(String text)
    {
        emptyListItem.actionButtonText = text;
        show(actionButton, text);
    }

    public void setActionButtonOnClickListener(View.OnClickListener listener)
    {
        // The listener is not stored in the EmptyListItem, so after a restore it has to be set
        // again.
        if (actionButton != null) actionButton.setOnClickListener(listener);
    }

    private static void show(TextView view, String text)
    {
        if (view != null)
        {
            view.setText(text);
            // An empty or null text is stored in the item but hides the view, e.g.
            // setTitleText("") records "" and makes the title GONE.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /** What the empty state shows: icon resource (0 for none) and texts (null for none). */
    public static class EmptyListItem implements Parcelable
    {
        int iconDrawableRes;
        String titleText;
        String descriptionText;
        String actionButtonText;

        public EmptyListItem()
        {
        }

        /**
         * Reads in the order writeToParcel writes: the int first, then the title, description and
         * button texts; changing one order without the other puts each text in the wrong field.
         */
        EmptyListItem(Parcel in)
        {
            iconDrawableRes = in.readInt();
            titleText = in.readString();
            descriptionText = in.readString();
            actionButtonText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(iconDrawableRes);
            dest.writeString(titleText);
            dest.writeString(descriptionText);
            dest.writeString(actionButtonText);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<EmptyListItem> CREATOR = new Creator<EmptyListItem>()
        {
            @Override
            public EmptyListItem createFromParcel(Parcel in)
            {
                return new EmptyListItem(in);
            }

            @Override
            public EmptyListItem[] newArray(int size)
            {
                return new EmptyListItem[size];
            }
        };
    }
}
