package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * The alert that asks the user for what a page demands (log in, register, request access, ...),
 * tagged with the {@link AccessDialogBuilder.Type} it was built for. Whether the user may back out
 * of it is fixed when it is built: the access-revoked notices must be answered.
 */
public class AccessDialog extends AlertDialogFragment {

    /**
     * The type is only stored; it is set after buildDialog, which does not take it.
     */
    private AccessDialogBuilder.Type type;

    /**
     * A label id of -1 leaves that button out.
     */
    public static AccessDialog buildDialog(int titleId, int messageId, int positiveId, int negativeId,
                                           DialogOnClickListener delegate, boolean cancelable) {
        AccessDialog dialog = new AccessDialog();
        dialog.setArguments(titleId, messageId, positiveId, negativeId);
        dialog.setDelegate(delegate);
        // Not cancelable means back and outside taps do nothing, so the user must press a button.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setType(AccessDialogBuilder.Type type) {
        this.type = type;
    }
}
