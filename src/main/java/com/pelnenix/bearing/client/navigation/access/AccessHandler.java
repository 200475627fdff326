package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.util.CCLogger;

/**
 * The screen's gatekeeper for navigation (a fragment without a view, tagged "access_handler").
 * It asks {@link NavigationAccessController} what the user needs before a page opens and acts on
 * it: opens the page, or asks the user to log in, register, join the attendee list or request
 * access. The page waiting on a login is kept and opened once the user is back logged in.
 */
public class AccessHandler extends Fragment {

    private static final String TAG = AccessHandler.class.getSimpleName();

    /** A user's access token is needed for the request and there is none. */
    public static class TokenRequiredException extends Exception {
        public TokenRequiredException(String message) {
            super(message);
        }
    }

    private String lastUrl;
    private LaunchItem lastItem;
    /** The kept page waits for the login (it did not open): it opens once the user is back logged in. */
    private boolean lastWaitsForLogin;

    /** The handler of the screen behind the context, or null when it has none. */
    public static AccessHandler get(Context context) {
        if (context instanceof FragmentActivity) {
            // Returns null when the screen never added a handler under this tag.
            return (AccessHandler) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("access_handler");
        }
        return null;
    }

    public static void showGenericErrorToast() {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.access_generic_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the kept page so it can still open after the screen is recreated during the
        // login.
        if (savedInstanceState != null) {
            lastUrl = savedInstanceState.getString("access_last_url");
            lastItem = savedInstanceState.getParcelable("access_last_item");
            lastWaitsForLogin = savedInstanceState.getBoolean("access_last_waits_for_login");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("access_last_url", lastUrl);
        outState.putParcelable("access_last_item", lastItem);
        outState.putBoolean("access_last_waits_for_login", lastWaitsForLogin);
    }

    /** Back from the login page: the page that waited on it opens if the user logged in. */
    @Override
    public void onResume() {
        super.onResume();
        // Clears the kept page before handling it so it does not open again on the next resume. A
        // new redirect from handleAccessToView keeps it again.
        if (lastUrl != null && lastWaitsForLogin && AuthenticationHelper.isAuthenticated()) {
            String url = lastUrl;
            LaunchItem item = lastItem;
            clear();
            handleAccessToView(url, item);
        }
    }

    /**
     * Keeping a page does not make it wait: only redirectToLoginPage marks it to open on resume.
     */
    public void saveLastItem(String url, LaunchItem item) {
        lastUrl = url;
        lastItem = item;
        lastWaitsForLogin = false;
    }

    public void clear() {
        lastUrl = null;
        lastItem = null;
        lastWaitsForLogin = false;
    }

    /**
     * Works out what the user needs before the page at url opens, and acts on it. Returns that
     * action, or null when the page cannot be opened here.
     */
    public NavigationAccessController.AuthenticationAction handleAccessToView(final String url, final LaunchItem item) {
        // Without a context the fragment is detached, and the call answers null.
        if (getContext() == null || url == null) {
            return null;
        }
        NavigationAccessController.AuthenticationAction action =
                new NavigationAccessController().getAuthenticationAction(url, getContext(), item);
        // Actions not listed here are only returned, with nothing shown.
        switch (action) {
            case PROCEED_TO_CONTENT:
                open(url);
                break;
            case OPTIONALLY_REGISTER_TO_PROCEED:
                // Declining still opens the page. Joining goes to the login page with the page
                // kept for the return.
                showJoinAttendeeListDialog(url, null, new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        redirectToLoginPage(true, item, url, null);
                    }

                    @Override
                    public void doNegativeClick(AlertDialogFragment dialog) {
                        open(url);
                    }
                });
                break;
            case MUST_LOGIN_TO_PROCEED:
            case SIGN_UP_TO_PROCEED:
                AccessDialogBuilder login = new AccessDialogBuilder.Login(url);
                login.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        // Forced, so the login page opens even when the selected event does not
                        // require a login.
                        redirectToLoginPage(true, item, url, null);
                    }
                });
                show(login.build(), "access_login_dialog");
                break;
            case MUST_REGISTER_TO_PROCEED:
            case MUST_BE_INVITED_TO_PROCEED:
                // The user is signed in (only a signed-in user must register) but not registered.
                showIWasInvitedOrRequestAccessDialog();
                break;
            case REMOVED_FROM_EVENT:
                show(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build(),
                        "access_revoked_dialog");
                break;
        }
        return action;
    }

    /**
     * Sends the user to the login page, then to nextUrl (kept here until the user is back). Unless
     * forced, only when the selected event needs a login and the user has none.
     */
    public void redirectToLoginPage(boolean force, LaunchItem item, String nextUrl, Bundle extras) {
        if (getActivity() == null) {
            return;
        }
        // An unforced call does nothing when the user is logged in or the event needs no login.
        if (!force && (AuthenticationHelper.isAuthenticated()
                || !AuthenticationHelper.isUserRequiredToLogInForSelectedEvent())) {
            return;
        }
        // Without nextUrl, whatever page was kept before is left as it is.
        if (nextUrl != null) {
            saveLastItem(nextUrl, item);
            // Set after saveLastItem, because saveLastItem resets the flag.
            lastWaitsForLogin = true;
        }
        AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
    }

    /**
     * The "log in to continue" dialog for the page at url: logging in sends the user to the login
     * page, and the page opens once the user is back logged in.
     */
    public AccessDialogBuilder getLoginDialog(final String url) {
        AccessDialogBuilder login = new AccessDialogBuilder.Login(url);
        login.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                redirectToLoginPage(true, null, url, null);
            }
        });
        return login;
    }

    /** The event is invite-only: the user may register for it (sign up) or leave it. */
    public void showIWasInvitedOrRequestAccessDialog() {
        AccessDialogBuilder builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // The dialog's button can be pressed after the handler is detached; the press then
                // does nothing.
                if (getActivity() != null) {
                    AuthenticationHelper.redirectToLoginPage(getActivity(), true, false);
                }
            }
        });
        show(builder.build(), "access_invited_dialog");
    }

    /** Offers to join the event's attendee list before the page at nxUrl opens. */
    public void showJoinAttendeeListDialog(String nxUrl, Bundle extras, AlertDialogFragment.DialogOnClickListener delegate) {
        AccessDialogBuilder builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.OPTIONALLY_REGISTER);
        builder.setOnClickDelegate(delegate);
        AlertDialogFragment dialog = builder.build();
        // Extras are merged over the builder's arguments, replacing keys of the same name.
        if (extras != null && dialog != null) {
            Bundle arguments = dialog.getArguments() != null ? dialog.getArguments() : new Bundle();
            arguments.putAll(extras);
            dialog.setArguments(arguments);
        }
        show(dialog, "access_join_attendee_list_dialog");
    }

    private void open(String url) {
        try {
            // An nx url names a page of this app, opened under the app's own scheme.
            Intent intent = NavigationType.isNXUrl(url)
                    ? new IntentBuilder().buildBaseActivityIntentFromNxUrl(getContext(), url)
                    : new IntentBuilder().buildIntentFromUrl(getContext(), url);
            startActivity(intent);
        } catch (NullIntentException e) {
            // Nothing to start: the url's work is done another way, or nothing handles it.
        } catch (RuntimeException e) {
            // Covers start failures such as ActivityNotFoundException: they are logged and shown
            // as a toast, and the page does not open.
            CCLogger.error(TAG, "open", "opening " + url, e);
            showGenericErrorToast();
        }
    }

    private void show(AlertDialogFragment dialog, String tag) {
        // Showing a dialog after the state is saved would throw, so it is dropped. A null dialog
        // from a builder is dropped as well.
        if (dialog != null && getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
            dialog.show(getFragmentManager(), tag);
        }
    }
}
