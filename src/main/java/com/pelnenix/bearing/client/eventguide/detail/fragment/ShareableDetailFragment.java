package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * A detail page whose record users can post about (e.g. a photo taken at a session) to the
 * event's own feed.
 */
public abstract class ShareableDetailFragment<T extends SyncObject> extends DetailFragment<T> {

    /** Social features are on for the selected event (not a limited-content event). */
    protected boolean isSocialSharingEnabledForEvent() {
        return Event.getSelectedEvent() != null && new OpenedEvent().isAllSocialEnabled();
    }

    /**
     * Asks for a caption and posts the item to the event's feed; the post's callback announces
     * when it is done.
     */
    protected void showShareDialog(final SharedItem sharedItem) {
        // Without a host activity there is no context to build the dialog on, and a null item has
        // nothing to post; both return without showing anything.
        if (getActivity() == null || sharedItem == null) {
            return;
        }
        // The click listener captures this field and reads the caption only when Share is tapped.
        final EditText caption = new EditText(getActivity());
        caption.setHint(R.string.detail_share_photo_hint);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.detail_share_photo_title)
                .setView(caption)
                .setPositiveButton(R.string.detail_share_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocialNetworkSelectionHandler networks = new SocialNetworkSelectionHandler();
                        // The selection holds only the event's own feed. The name is upper-cased
                        // with the fixed server locale, so it does not change with the device's
                        // language.
                        networks.addNetwork(SocialNetwork.COMPASS.name().toUpperCase(ApplicationDelegate.SERVER_LOCALE));
                        sharedItem.setSocialNetworkSelection(networks);
                        // The caption is trimmed; a blank caption is posted as an empty message.
                        sharedItem.setMessage(caption.getText().toString().trim());
                        // The callback is told whether the item carries an image.
                        new SocialSharingHandler().share(sharedItem, new SocialPostCallback(sharedItem.getImagePath() != null),
                                TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .show();
    }
}
