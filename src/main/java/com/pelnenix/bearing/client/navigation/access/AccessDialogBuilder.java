/*
 * Builds the alert dialogs that gate navigation on login, registration, revoked access or lost
 * connectivity. Each concrete subclass implements build() by choosing a Type and passing it, with
 * the stored click delegate, to the static buildDialog. That method maps the Type to title,
 * message and button string resources and stamps the Type onto the resulting AccessDialog. The
 * builder also holds a destination URL and an optional FinishAction for its callers, and can
 * broadcast app-local start and finish signals for a network progress indicator. The delegate
 * comes from the three-argument constructor or from setOnClickDelegate, and must be set before
 * build() runs, because build() reads it at that moment.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

public abstract class AccessDialogBuilder {

    /**
     * Every one of the nine Type values has a case here, so the result is null only if
     * AccessDialog.buildDialog itself returns null. A null type throws NullPointerException at the
     * switch, as switching on a null enum always does. Arguments go in the order title, message,
     * affirmative label, negative label, delegate, then a flag.
     */
    protected static AccessDialog buildDialog(final Type type, final AlertDialogFragment.DialogOnClickListener delegate) {

        AccessDialog dialog = null;

        switch (type) {
            case OPTIONALLY_REGISTER:
                dialog = AccessDialog.buildDialog(
                    R.string.attendees_join_dialog_title,
                    R.string.attendees_join_dialog_message,
                    R.string.attendees_join_dialog_affirmative_button,
                    R.string.universal_no_thank_you,
                    delegate,
                    true);
                break;
            // The three revoked-access types and the connection-failure type pass -1 where the
            // others pass a negative label resource. ACCESS_REVOKED_PREVIEW and ACCESS_REVOKED are
            // the only types that pass false as the final flag.
            case ACCESS_REVOKED_PREVIEW:
                dialog = AccessDialog.buildDialog(
                    R.string.notify_user_update_title,
                    R.string.notify_user_update_for_preview_event,
                    R.string.universal_continue,
                    -1,
                    delegate,
                    false);
                break;
            case ACCESS_REVOKED:
                dialog = AccessDialog.buildDialog(
                    R.string.notify_user_update_title,
                    R.string.notify_user_update_for_published_event,
                    R.string.universal_continue,
                    -1,
                    delegate,
                    false);
                break;
            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                dialog = AccessDialog.buildDialog(
                    R.string.restricted_access_dialog_title,
                    R.string.access_removed_contact_planner_dialog_message,
                    R.string.universal_close,
                    -1,
                    delegate,
                    true);
                break;
            case SIGN_UP_OR_LOGIN_WITH_CC_USER:
                dialog = AccessDialog.buildDialog(
                    R.string.login_or_signup_dialog_title,
                    R.string.login_or_signup_dialog_message,
                    R.string.login_or_signup_dialog_positive_button,
                    R.string.universal_login_action,
                    delegate,
                    true);
                break;
            case WAS_INVITED_OR_REQUEST_ACCESS:
                dialog = AccessDialog.buildDialog(
                    R.string.not_registered_for_event_dialog_title,
                    R.string.not_registered_for_event_dialog_message,
                    R.string.not_registered_for_event_dialog_positive_button,
                    R.string.not_registered_for_event_dialog_negative_button,
                    delegate,
                    true);
                break;
            case LOGIN:
                dialog = AccessDialog.buildDialog(
                    R.string.universal_must_be_logged_in,
                    R.string.universal_log_in_to_continue,
                    R.string.universal_login_action,
                    R.string.universal_close,
                    delegate,
                    true);
                break;
            case NETWORK_CONNECTION_FAILURE:
                dialog = AccessDialog.buildDialog(
                    R.string.universal_connection_failure,
                    R.string.universal_check_connectivity,
                    R.string.universal_ok,
                    -1,
                    delegate,
                    true);
                break;
            // As the last case this needs no break, but any case added after it would need one to
            // avoid falling through.
            case LOGIN_TO_SYNC:
                dialog = AccessDialog.buildDialog(
                    R.string.optional_login_dialog_title,
                    R.string.optional_login_dialog_body,
                    R.string.universal_login_action,
                    R.string.universal_continue,
                    delegate,
                    true);
        }

        if (dialog != null) {
            dialog.setType(type);
        }

        return dialog;
    }

    /**
     * Represents the different demands that can be configured for Access Dialogs.
     */
    public enum Type {
        LOGIN,
        LOGIN_TO_SYNC,
        WAS_INVITED_OR_REQUEST_ACCESS,
        SIGN_UP_OR_LOGIN_WITH_CC_USER,
        OPTIONALLY_REGISTER,
        ACCESS_REVOKED_PREVIEW,
        ACCESS_REVOKED_RESTRICTED_ACCESS,
        ACCESS_REVOKED,
        NETWORK_CONNECTION_FAILURE
    }

    /**
     * Demands 'login to continue'.
     */
    public static class Login extends AccessDialogBuilder {
        /**
         * Login passes a null FinishAction and no delegate, so the delegate must be supplied
         * through setOnClickDelegate before build(); otherwise build() hands null to the dialog.
         */
        public Login(String destinationUrl) {
            super(destinationUrl, null);
        }

        @Override
        public AlertDialogFragment build() {
            AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
            return buildDialog(Type.LOGIN, delegate);
        }
    }

    /**
     * Handles a syncable action with a destination url that may be a valid scheme
     * or url.
     */
    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {

        /**
         * Name of the AppSetting flag that records whether this prompt was already shown; each
         * distinct key gets its own prompt.
         */
        private String syncSettingKey;

        /**
         * Requires that a setting key be specified.
         */
        public LoginToSync(String settingKey, String url, final AlertDialogFragment.DialogOnClickListener delegate) {
            // Unlike Login, this constructor takes the delegate directly, together with a null
            // FinishAction.
            super(url, null, delegate);
            syncSettingKey = settingKey;
        }

        @Override
        public AlertDialogFragment build() {

            // Stays null when the flag is already enabled, so callers must handle a null result
            // instead of always showing a dialog.
            AccessDialog dialog = null;

            // If it returns true, then already seen the alert for this particular login to sync, and move on
            // If false, then not seen the dialog; show the dialog
            if(!AppSetting.settingEnabledForKey(syncSettingKey)) {
                // The flag is saved as the string "true" before the dialog is even built, so the
                // prompt counts as seen even if it is never displayed.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncSettingKey);

                AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
                dialog = buildDialog(Type.LOGIN_TO_SYNC, delegate);
            }
            return dialog;
        }
    }

    /**
     * Builds the dialog for the {@link AccessDialogBuilder.Type} given in its
     * constructor, using the {@link AlertDialogFragment.DialogOnClickListener} provided.
     */
    public static class Simple extends AccessDialogBuilder {

        /**
         * Chosen at construction and fixed for the life of this builder.
         */
        private final Type type;

        public Simple(Type type) {
            // Goes through the private no-argument constructor, which leaves the destination URL
            // and FinishAction null; a Simple builder has a delegate only if setOnClickDelegate is
            // called.
            super();
            this.type = type;
        }

        @Override
        public AlertDialogFragment build() {
            AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
            return buildDialog(type, delegate);
        }
    }
    
    public interface SyncableActionHandler {
        public boolean onPositiveButtonClick();
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return onClickDelegate;
    }

    public void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener onClickDelegate) {
        this.onClickDelegate = onClickDelegate;
    }

    /**
     * Listener handed to every dialog that build() creates; it stays null until the three-argument
     * constructor or setOnClickDelegate sets it.
     */
    private AlertDialogFragment.DialogOnClickListener onClickDelegate;

    private final FinishAction finishAction;

    /**
     * Not final, unlike finishAction, because subclasses may replace it through setUrl.
     */
    private String destinationUrl;

    /**
     * Constructor with a destination URL and a finish action.
     * @param url The URL the dialog should hold for how to handle positive
     * button clicks.
     */
    public AccessDialogBuilder(String url, FinishAction finishAction) {
        this(url, finishAction, null);
    }

    /**
     * Constructor with a destination URL, a finish action and a click delegate.
     * @param url The URL the dialog should hold for how to handle positive
     * button clicks.
     * @param delegate The delegate for the dialog's button clicks; ignored if null.
     */
    public AccessDialogBuilder(String url, FinishAction finishAction, AlertDialogFragment.DialogOnClickListener delegate) {
        destinationUrl = url;
        this.finishAction = finishAction;
        // A null delegate leaves the current listener in place instead of clearing it; on a new
        // object that listener is still null.
        if (delegate != null) {
            setOnClickDelegate(delegate);
        }
    }

    /**
     * Reachable only from the nested subclasses such as Simple. It must assign the final
     * finishAction, and it leaves destinationUrl and onClickDelegate null.
     */
    private AccessDialogBuilder() {
        super();

        finishAction = null;
    }

    /**
     * Builds an {@link AlertDialogFragment} that should be shown to the user.
     * @return The desired AlertDialogFragment.
     */
    public abstract AlertDialogFragment build();

    FinishAction getFinishAction() {
        return finishAction;
    }

    String getDestinationUrl() {
        return destinationUrl;
    }

    protected void setUrl(String url) {
        destinationUrl = url;
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * process for this action see it; each start should be paired with stopProgressDialog.
     */
    void startProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                new Intent("com.pelnenix.networkActionStarted"));
    }

    void stopProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                new Intent("com.pelnenix.networkActionFinished"));
    }

    /**
     * Instance overload that builds a plain AlertDialogFragment from raw resource ids, with no
     * Type and no trailing flag. Calls such as buildDialog(Type.LOGIN, delegate) resolve to the
     * static overload because of their argument types.
     */
    protected AlertDialogFragment buildDialog(int titleId, int messageId, int affirmativeLabelId, int negativeLabelId,
        AlertDialogFragment.DialogOnClickListener delegate) {

        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate(delegate);
        dialog.setArguments(titleId, messageId, affirmativeLabelId, negativeLabelId);
        return dialog;
    }
}
