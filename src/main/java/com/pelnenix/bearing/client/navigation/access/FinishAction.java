package com.pelnenix.bearing.client.navigation.access;

/**
 * What an {@link AccessDialogBuilder} was given to do once the user is through its dialog. The
 * builders take it and keep it; none of them carries one out yet.
 */
public interface FinishAction {
}
