package com.pelnenix.bearing.net;

import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * Utility for creating simple offline dialogs.
 */
public final class OfflineDialogBuilder extends AccessDialogBuilder {
    
    private int title;
    private int message;
    
    public OfflineDialogBuilder(final int title, final int message) {
        // The three nulls are never read by build(), which passes only the stored title and
        // message to buildDialog.
        super(null, null, null);
        this.title = title;
        this.message = message;
    }
    
    /**
     * Creates a simple AlertDialog with the default offline device message 
     * (universal_device_offline_check_again).
     * 
     * @param fragmentManager     The FragmentManager to use for the Dialog
     * @return An AlertDialogFragment with the offline message
     */
    public static AlertDialogFragment defaultOfflineAlert(final FragmentManager fragmentManager) {
        // Uses the default offline header as the title, through the two-argument overload.
        return offlineAlert(fragmentManager, R.string.universal_device_offline_check_again);
    }
    
    /**
     * Creates a simple AlertDialog with the default Offline header with a custom message.
     * (universal_device_offline_header)
     * 
     * @param fragmentManager     The FragmentManager to use for the Dialog
     * @param messageId           A string resource ID of the message to display in the dialog
     * @return An AlertDialogFragment with the offline header and custom message
     */
    public static AlertDialogFragment offlineAlert(final FragmentManager fragmentManager,
                                                   final int messageId) {
        return offlineAlert(fragmentManager, R.string.universal_device_offline_header, messageId);
    }
    
    /**
     * Creates a simple AlertDialog with a customizable title and message.
     * 
     * @param fragmentManager     The FragmentManager to use for the Dialog
     * @param titleId             A string resource ID of the title text to display in the dialog
     * @param messageId           A string resource ID of the message to display in the dialog
     * @return An AlertDialogFragment with the given header and custom message
     */
    public static AlertDialogFragment offlineAlert(final FragmentManager fragmentManager,
                                                   final int titleId,
                                                   final int messageId) {
        final OfflineDialogBuilder dialogBuilder = new OfflineDialogBuilder(titleId, messageId);
        final AlertDialogFragment dialog = dialogBuilder.build();
        // The dialog is shown before it is returned, so callers must not show it again under the
        // same tag.
        dialog.show(fragmentManager, "alertDialog");
        return dialog;
    }
    
    @Override
    public AlertDialogFragment build() {
        // Only an OK button is shown; -1 means no second button and null means no click listener,
        // so the dialog can only be dismissed.
        return buildDialog(title, message, R.string.universal_ok, -1, null);
    }
}
