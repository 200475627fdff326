/*
 * Wraps the messaging endpoints. Each public method builds its URL through one of the private
 * builders, sends a GET, PUT or POST with a JSON body or query parameters, and uses the result
 * returned by waitForResponse directly. getSubscriptions and requestChannel turn a successful JSON
 * reply into a model object, while block and carbonCopy only report success as a Boolean. Every
 * failure is logged and returned as null or false rather than thrown, including a JSONException
 * raised while building a body. The class keeps no state between calls, so the methods need no
 * particular order.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

import android.text.TextUtils
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * API class for the messaging feature
 */
class MessagingAPI {

    /**
     * Returns null when the network is unavailable, when the status is anything but 200, or when
     * the reply holds no parsed JSON. Only a 200 JsonHttpResult with non-null json builds
     * MessagingSubscriptions.
     */
    fun getSubscriptions(): MessagingSubscriptions? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }
        val url = buildRequestSubscriptionsUrl()
        val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()
        if (result.statusCode != HttpURLConnection.HTTP_OK) {
            CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions, status = " + result.statusCode)
            return null
        }
        // A 200 reply without usable JSON is logged as a warning rather than an error, unlike a
        // bad status.
        if (result is JsonHttpResult && result.json != null) {
            return MessagingSubscriptions(result.json)
        }
        CCLogger.warn(TAG, "getSubscriptions", "Failed to request subscriptions, result = $result")
        return null
    }

    /**
     * Both oids must be non-empty and are put into "user_oids" in argument order, so user1 "a" and
     * user2 "b" send {"user_oids":["a","b"],"device_id":...} in a PUT body.
     */
    fun requestChannel(user1: String, user2: String): MessagingChannel? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }
        if (TextUtils.isEmpty(user1) || TextUtils.isEmpty(user2)) {
            CCLogger.error(TAG, "requestChannel", "User oid must not be null or empty, user1 = $user1, user2 = $user2")
            return null
        }
        // Declared outside the try so the status checks after the catch can read it. The catch
        // returns, so the value is always assigned by the time it is read.
        var result: HttpResult
        val url = buildRequestChannelUrl()
        try {
            val json = JSONObject()
            val userOids = JSONArray()
            userOids.put(user1)
            userOids.put(user2)
            json.put("user_oids", userOids)
            json.put("device_id", PreferencesHelper.getDeviceId())
            result = CompassHttpClient.getInstance().put(url, json, null).waitForResponse()
        } catch (e: JSONException) {
            CCLogger.error(TAG, "requestChannel", "Failed to request channel. Unable to post user oids.", e)
            return null
        }

        if (result.statusCode != HttpURLConnection.HTTP_OK) {
            CCLogger.error(TAG, "requestChannel", "Failed to request channel, status = " + result.statusCode)
            return null
        }

        if (result is JsonHttpResult && result.json != null) {
            return MessagingChannel(result.json)
        }

        // A 200 reply without JSON is logged only when it is an ErrorHttpResult. Any other result
        // type returns null without a log entry.
        if (result is ErrorHttpResult) {
            CCLogger.warn(TAG, "requestChannel", "Failed to request channel, result = $result")
        }

        return null
    }

    /**
     * Handles the blocking or unblocking of a conversation between users.
     */
    fun block(channelOid: String, userOid: String, on: Boolean): Boolean {
        // Unlike the two methods above, there is no network check here. The "block" flag is the on
        // argument, so one endpoint both blocks (true) and unblocks (false).
        val url = buildBlockUrl()
        try {
            val json = JSONObject()
            json.put("channel_oid", channelOid)
            json.put("user_oid", userOid)
            json.put("block", on)
            json.put("device_id", PreferencesHelper.getDeviceId())
            val result = CompassHttpClient.getInstance().put(url, json, null).waitForResponse()
            // Success needs status 200 and a result that is not an ErrorHttpResult. Both
            // conditions must hold.
            if (result.statusCode == HttpURLConnection.HTTP_OK && result !is ErrorHttpResult) {
                return true
            }
            CCLogger.error(TAG, "block", "Failed to block user = $userOid for channelOid = $channelOid, status = " + result.statusCode)
        } catch (e: JSONException) {
            CCLogger.error(TAG, "block", "Failed to block user = $userOid for channelOid = $channelOid", e)
        }
        return false
    }

    /**
     * Posts a copy of a sent message to the carbon copy endpoint.
     */
    fun carbonCopy(text: String, senderOid: String, senderName: String, receiverOid: String, receiverName: String, sendDate: String): Boolean {
        // The URL is built inside the try. Success is judged on status 200 alone, and the body
        // carries no device_id.
        try {
            val url = buildCarbonCopyUrl()
            val json = JSONObject()
            json.put("text", text)
            json.put("sender_oid", senderOid)
            json.put("sender_name", senderName)
            json.put("receiver_oid", receiverOid)
            json.put("receiver_name", receiverName)
            json.put("send_date", sendDate)
            val result = CompassHttpClient.getInstance().post(url, json, null).waitForResponse()
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                return true
            }
            CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message, status = " + result.statusCode)
        } catch (e: JSONException) {
            CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message", e)
        }
        return false
    }

    private fun buildRequestChannelUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS).toString()
    }

    private fun buildRequestSubscriptionsUrl(): String {
        // Here the device id travels as a query parameter, whereas requestChannel and block send
        // it inside the JSON body.
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_SUBSCRIPTIONS).appendQueryParameter("device_id", PreferencesHelper.getDeviceId()).toString()
    }

    private fun buildBlockUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK).toString()
    }

    private fun buildCarbonCopyUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CARBON_COPY).toString()
    }

    companion object {
        private val TAG = "MessagingAPI"
    }
}
