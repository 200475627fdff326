/*
 * Fills placeholders in web URLs with the current user's details and opens the result. decorateUrl
 * swaps each placeholder for the matching User field, URI-encoded. navigateToUrl uses the
 * decorated URL only for an authenticated user, building an intent and starting it from the
 * AccessHandler's activity. Otherwise it shows a login dialog.
 */
package com.pelnenix.bearing.client.navigation

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NullIntentException

class DynamicLinkHelper {
    companion object {

        /**
         * Placeholders are filled in this order, and replace swaps every occurrence of each one.
         */
        private val keys = listOf("<attendee_id>", "<first_name>", "<last_name>", "<email>")

        // Returns null when the url is not a web url, there is no user, or a placeholder has no value
        @JvmStatic
        fun decorateUrl(url: String) = when {
            NavigationType.isWebUrl(url) -> {
                // With no User instance, the result is null.
                User.getInstance()?.run {
                    var decoratedUrl: String? = url
                    for (key in keys) {
                        // Only placeholders that actually appear in the URL are looked up.
                        if (decoratedUrl?.contains(key) == true) {
                            val value = when (key) {
                                "<attendee_id>" -> invitationExtRef
                                "<first_name>" -> firstName
                                "<last_name>" -> lastName
                                "<email>" -> registrationEmail
                                else -> null
                            }
                            decoratedUrl = when {
                                value.isNullOrEmpty() -> return@run null
                                else -> decoratedUrl?.replace(key, Uri.encode(value))
                            }
                        }
                    }
                    decoratedUrl
                }
            }
            else -> null
        }

        fun navigateToUrl(context: Context, url: String) {
            // An empty url does nothing at all.
            if (TextUtils.isEmpty(url)) return

            val accessHandler = AccessHandler.get(context)
            val activity = accessHandler?.activity

            if (AuthenticationHelper.isAuthenticated()) {
                val decoratedUrl = decorateUrl(url)
                // A null result, from a non-web url, no user or a missing value, shows the generic
                // error toast.
                if (!decoratedUrl.isNullOrEmpty()) {
                    try {
                        // A NullIntentException from the builder is ignored, so nothing opens.
                        val intent = IntentBuilder().buildIntentFromUrl(context, decoratedUrl)
                        activity?.startActivity(intent)
                    } catch (e: NullIntentException) {
                        /* nop */
                    }
                } else {
                    AccessHandler.showGenericErrorToast()
                }
            } else {
                // Without an AccessHandler or activity, no dialog is shown.
                val dialog: AlertDialogFragment? = accessHandler?.getLoginDialog("nx://home")?.build()
                dialog?.show(activity?.supportFragmentManager, "alertDialog")
            }
        }
    }
}
