/*
 * Reports messages and exceptions to Sentry. Construction initialises the Sentry Android SDK. It
 * reads the partner code, the device id and the guest session token once, through
 * SecurePreferences, and sets them as tags. A before-send callback drops DEBUG-level events and
 * stamps every other event with the token as a tag and user id. Each reporting method catches
 * exceptions, so logging does not throw to the caller.
 */
package one.valdelin.sdk

import android.content.Context
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User
import java.util.Locale
import java.util.Objects

internal class SentryCrashReporter(private val context: Context) : Logger {

    init {
        initSentry()
    }

    private fun initSentry() {
        try {
            // The preferences are needed here because the partner code and the guest token are
            // read while Sentry is being configured.
            val securePreferences = SecurePreferences.getValue(context.applicationContext)

            // Initialize Sentry with error filter
            SentryAndroid.init(context.applicationContext) { options ->
                configureSentry(this, securePreferences, options)
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The token is captured when Sentry is configured, so events never see later changes to it in
     * the preferences.
     */
    private fun createBeforeSendCallback(gst: String): SentryOptions.BeforeSendCallback {
        return SentryOptions.BeforeSendCallback { event, hint ->
            scrubEvent(this, gst, event, hint)
        }
    }

    /**
     * Sends the fixed message "Device is rooted" to Sentry; nothing is cleared.
     */
    override fun clear() {
        try {
            Sentry.captureMessage("Device is rooted")
        } catch (e: Exception) {
            e.message
        }
    }

    override fun logMessage(message: String) {
        try {
            Sentry.captureMessage(message)
        } catch (e: Exception) {
            e.message
        }
    }

    override fun logError(throwable: Throwable) {
        try {
            Sentry.captureException(throwable)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Closes the Sentry SDK, so reports made afterwards are not sent unless Sentry is initialised
     * again.
     */
    override fun flush() {
        try {
            Sentry.close()
        } catch (e: Exception) {
            e.message
        }
    }

    companion object {
        private fun configureSentry(
            reporter: SentryCrashReporter,
            prefs: PartnerPrefStore,
            options: SentryAndroidOptions,
        ) {
            options.dsn = "YOUR_SENTRY_DSN"
            options.environment = "prodWithTink".uppercase(Locale.ROOT)
            options.isAttachScreenshot = true
            options.isEnableUserInteractionBreadcrumbs = true // Enables breadcrumbs for user interactions
            options.isAttachViewHierarchy = true
            // Every transaction is traced, and about one in ten of them is profiled.
            options.tracesSampleRate = 1.0
            options.profilesSampleRate = 0.1
            options.setTag("PARTNER_CODE", prefs.getPartnerCode() ?: "NA")
            options.setTag("DEVICE_ID", DeviceInfo(reporter.context).getDeviceId())
            options.release = getValdelinSdkVersion()
            options.setBeforeSend(reporter.createBeforeSendCallback(prefs.getGuestSessionToken()))
        }

        /**
         * Returning null tells Sentry to discard the event. For example, a DEBUG event is dropped,
         * while an ERROR event gets an ICI tag and a user whose id is the captured guest session
         * token.
         */
        private fun scrubEvent(
            reporter: SentryCrashReporter,
            ici: String,
            event: SentryEvent,
            hint: Hint?,
        ): SentryEvent? {
            return if (event.level != SentryLevel.DEBUG &&
                "prodWithTink".uppercase(Locale.ROOT) != "STAGE"
            ) {
                Objects.toString(event.exceptions)

                //add ici to the event
                event.setTag("ICI", ici)

                //Setting the user to ICI
                val user = User()
                user.id = ici
                event.user = user

                event
            } else {
                null  // simply ignore the event
            }
        }
    }
}
