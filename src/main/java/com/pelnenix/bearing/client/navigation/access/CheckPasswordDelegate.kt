package com.pelnenix.bearing.client.navigation.access

import android.content.Intent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext

/**
 * Receives the steps of [checkEventPassword]: progress while the check runs, then the intent
 * that opens or downloads the event, or the server's refusal.
 */
interface CheckPasswordDelegate {

    /**
     * The context logged with the check; null when the check has none.
     */
    val metricContext: TrackedParameterContext?

    fun startProgress()

    fun stopProgress()

    fun onError(response: ErrorHttpResult)

    /**
     * Given the intent to start once the code is accepted; the delegate starts it.
     */
    fun onSucess(intent: Intent)
}
