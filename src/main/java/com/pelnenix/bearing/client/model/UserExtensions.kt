/*
 * Puts the current user's access token into a "user_tokens" cookie for baseUrl. The cookie value
 * is a JSON object holding one entry, which maps eventOid to the token.
 */
package com.pelnenix.bearing.client.model

import android.webkit.CookieManager
import com.pelnenix.util.CCLogger
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class UserExtensions {

    companion object {
        private val TAG = UserExtensions::class.simpleName
        @JvmStatic
        fun addAccessTokenToCookies(eventOid: String, baseUrl: String) {
            try {
                val json = JSONObject()
                json.put(eventOid, User.getInstance().accessToken)

                CookieManager.getInstance().setCookie(baseUrl, "user_tokens=$json")
            } catch (e: JSONException) {
                // A JSON failure is only logged, and no cookie is set.
                CCLogger.error(TAG, "onStartup", "Error setting cookie", e)
            }
        }
    }
}
