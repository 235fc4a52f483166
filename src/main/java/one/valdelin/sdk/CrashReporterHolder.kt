/*
 * Picks the Sentry reporter or a no-op logger from FeatureRegistry. The choice is made eagerly at
 * construction, not on first use as in AnalyticsHolder.
 */
package one.valdelin.sdk

import android.content.Context

internal class CrashReporterHolder(private val context: Context) {

    companion object Factory : LazyValue<CrashReporterHolder, Context>(::CrashReporterHolder)

    val crashReporter: Logger = run {
        val featureRegistry = FeatureRegistry(context)
        if (featureRegistry.crashMonitoringFeature.isEnabled()) {
            SentryCrashReporter(context.applicationContext)
        } else {
            NoOpLogger()
        }
    }
}
