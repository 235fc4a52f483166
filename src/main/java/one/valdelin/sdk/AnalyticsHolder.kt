/*
 * Chooses the analytics sink once, on first access to analytics. It is Amplitude when
 * FeatureRegistry enables that feature and a no-op sink otherwise. Instances come from the Factory
 * companion.
 */
package one.valdelin.sdk

import android.content.Context
import kotlin.Lazy

internal class AnalyticsHolder(private val context: Context) {

    companion object Factory : LazyValue<AnalyticsHolder, Context>(::AnalyticsHolder)

    val analytics: AnalyticsSink
        get() = analyticsLazy.value

    private val analyticsLazy: Lazy<AnalyticsSink> = lazy {
        val featureRegistry = FeatureRegistry(context)
        if (featureRegistry.amplitudeFeature.isEnabled()) {
            AmplitudeAnalytics(context.applicationContext)
        } else {
            NoOpAnalyticsSink()
        }
    }
}
