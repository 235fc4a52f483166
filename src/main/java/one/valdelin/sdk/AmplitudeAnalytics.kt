/*
 * Sends SDK analytics events to Amplitude. The client is built once, at construction. track adds
 * the platform, the SDK release and a timestamp to the caller's values and sends them all under
 * one fixed event type.
 */
package one.valdelin.sdk

import android.content.Context
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.amplitude.android.DefaultTrackingOptions
import com.amplitude.android.events.BaseEvent

class AmplitudeAnalytics(private val context: Context) : AnalyticsSink {
    private lateinit var amplitude: Amplitude

    init {
        initAmplitude()
    }

    /**
     * Exceptions thrown while building the client are caught, so construction never fails from
     * here. In that case amplitude stays uninitialised.
     */
    private fun initAmplitude() {
        try {
            val defaultTrackingOptions = DefaultTrackingOptions(true, false, true, true)
            val config = Configuration(
                apiKey = "YOUR_AMPLITUDE_API_KEY",
                context = context.applicationContext,
                defaultTracking = defaultTrackingOptions
            )

            // Initialize Amplitude instance with the configuration
            amplitude = Amplitude(config)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Every call uses the same event type, whatever the step, and the step is stored under
     * "precedence". If amplitude was never initialised, reading it throws inside the try, and the
     * event is dropped.
     */
    override fun track(customerId: String, guestSessionToken: String, status: String, step: String) {
        val eventProperties = mutableMapOf<String, Any?>(
            "ici" to customerId,
            "gst" to guestSessionToken,
            "precedence" to step,
            "status" to status
        )

        try {
            eventProperties["platform"] = "Android"
            eventProperties["release"] = getValdelinSdkVersion()
            eventProperties["timestampMillis"] = System.currentTimeMillis()
            val event = BaseEvent().apply {
                eventType = "INITIATE CUSTOMER API CALL"
                this.eventProperties = eventProperties
            }
            amplitude.track(event)
        } catch (e: Exception) {
            e.message
        }
    }
}
