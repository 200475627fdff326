package com.pelnenix.bearing.client.eventguide.dialog;

/**
 * Explains why the app asks for a permission before the system prompt; its one button goes on to
 * the request.
 */
public class PermissionExplanationDialog extends AlertDialogFragment {

    /**
     * The delegate gets the button's click. With cancelable false, Back and taps outside do not
     * dismiss the dialog, so the button is the only way on.
     */
    public static PermissionExplanationDialog buildPermissionDialog(String explanation, String buttonText,
                                                                    DialogOnClickListener delegate, boolean cancelable) {
        PermissionExplanationDialog dialog = new PermissionExplanationDialog();
        dialog.setArguments(null, explanation, buttonText);
        dialog.setDelegate(delegate);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
