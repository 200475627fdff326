package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCUserActionFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;

/**
 * View model for SocialPostActivity that holds the state of what the user has entered
 * into the comment and photo fields.
 */
public class SocialPostActivityViewModel extends BaseObservable {

    private int charCountLimit;
    private String text;
    private SocialPostPhotoFragmentViewModel fragmentViewModel;
    private String entityTableName;
    private String entityOid;
    private String metricsContext;

    public SocialPostActivityViewModel(int charCountLimit, String context) {
        this.charCountLimit = charCountLimit;
        this.metricsContext = context;
    }

    /**
     * The share is started before the screen closes; the loop walks ContextWrapper layers to find
     * the hosting Activity.
     */
    public void onShareButtonClicked(Context context) {
        share(metricsContext);

        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper)context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity)context).finish();
        }
    }

    private void share(String feature) {
        // Requires setFragmentViewModel to have been called; a null fragment view model throws
        // here.
        SocialPostCallback callback = new SocialPostCallback(this.getFragmentViewModel().hasPhoto());
        new SocialSharingHandler().share(getSharedItem(), callback, feature);

        // analytics
        CCAnalyticsExtentions.trackFact(() -> new CCUserActionFact("share",
                "post",
                "post",
                "list", getSharedItem().getEntityOid(), null, null));
    }

    public SharedItem getSharedItem() {
        SocialNetworkSelectionHandler networkSelection = new SocialNetworkSelectionHandler();
        // Posts always target only the COMPASS network, upper-cased with the server locale.
        networkSelection.addNetwork(SocialNetwork.COMPASS.name().toUpperCase(ApplicationDelegate.SERVER_LOCALE));

        SharedItem item;
        // A photo makes this a PHOTO share carrying the uri and thumbnail; otherwise it is an
        // ENTITY share with text only.
        if (hasPhoto()) {
            item = SharedItem.build(CompassItem.ShareType.PHOTO);
            item.setImagePath(getPhotoUri());
            item.setImageThumbnail(getThumbnail());
        } else {
            item = SharedItem.build(CompassItem.ShareType.ENTITY);
        }
        item.setSocialNetworkSelection(networkSelection);
        item.setMessage(getText());
        item.setEntityTableName(entityTableName);
        item.setEntityOid(entityOid);
        return item;
    }

    public void setFragmentViewModel(SocialPostPhotoFragmentViewModel fragmentViewModel) {
        this.fragmentViewModel = fragmentViewModel;
        // Photo presence affects the submit button state, so it is refreshed when the fragment
        // view model arrives.
        notifySubmitButtonChanged();
    }

    public SocialPostPhotoFragmentViewModel getFragmentViewModel() {
        return fragmentViewModel;
    }

    /**
     * Returns the user inputted text.  Use this method to bind to whatever views are
     * necessary.
     */
    public String getText() {
        return text;
    }

    /**
     * Set the user inputted text.  This will update the way the submit button looks.
     */
    public void setText(String text) {
        // Unchanged text triggers no notifications, which avoids update loops with two-way
        // binding.
        if (!TextUtils.equals(text, this.text)) {
            this.text = text;
            notifyCharCountChanged();
            notifySubmitButtonChanged();
        }
    }

    /**
     * The entity table name of the thing to which the user is posting to.
     * @param entityTableName - entity table name
     */
    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    /**
     * Returns the appropriate color resource id that the character count TextView should
     * be depending on the text length.
     */
    public int getCharCountTextColor() {
        // Zero remaining is still valid: a text of exactly charCountLimit characters shows grey.
        return getCharCount() >= 0 ?
                R.color.cc_medium_dark_grey :
                R.color.cc_error_red;
    }

    /**
     * Returns true if the submit button should be enabled.  State is determined by whether the
     * user has entered any text or takes a photo.
     */
    public boolean isSubmitButtonEnabled() {
        boolean hasMessage = this.hasText() || this.hasPhoto();
        // A photo alone enables submit, but over-limit text disables it even with a photo.
        return hasMessage && !this.textExceedsLimit();
    }

    /**
     * Returns the color resource id that describes how the submit button background
     * should look like.
     */
    public int getSubmitButtonBackgroundColor() {
        return isSubmitButtonEnabled() ?
                R.color.list_section_header_base :
                R.color.session_detail_checkin_disabled;
    }

    /**
     * Returns the color resource id that describes how the text of the submit button
     * should look like.
     */
    public int getSubmitButtonTextColor() {
        return isSubmitButtonEnabled() ?
                R.color.list_section_header_text :
                R.color.session_detail_checked_in_text;
    }

    /**
     * Returns URI of photo the user has taken or selected.
     */
    private Uri getPhotoUri() {
        return fragmentViewModel.getUri();
    }

    /**
     * Returns thumbnail of photo the user has taken or selected.
     */
    private Bitmap getThumbnail() {
        return fragmentViewModel.getThumbnail();
    }

    /**
     * Returns true if the user has taken a photo.
     */
    private boolean hasPhoto() {
        return fragmentViewModel != null && fragmentViewModel.getUri() != null;
    }

    /**
     * Returns true if the user has entered text to post.
     */
    private boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Returns the number of remaining characters that the user can still enter.  If the text
     * exceeds the limit, then this number will be negative.
     * @return number of remaining characters that the user can enter
     */
    public int getCharCount() {
        // Counts UTF-16 chars, so e.g. limit 140 with 150 chars gives -10.
        int count = text != null ? text.length() : 0;
        return charCountLimit - count;
    }

    /**
     * Returns true if the user has entered text that exceeds the character limit.
     */
    private boolean textExceedsLimit() {
        return getCharCount() < 0;
    }

    /**
     * Notify the widgets tracking the char count that it has changed.
     */
    private void notifyCharCountChanged() {
        // data binding property ids for the char count properties
        notifyPropertyChanged(6);
        notifyPropertyChanged(7);
    }

    /**
     * Notify the widgets tracking the submit button that it has changed.
     */
    private void notifySubmitButtonChanged() {
        // data binding property ids for the submit button properties
        notifyPropertyChanged(37);
        notifyPropertyChanged(38);
        notifyPropertyChanged(39);
    }
}
