package one.valdelin.sdk

import android.content.Context

import one.valdelin.sdk.partnerprefconfig.domain.model.FeaturePrefEnum

/**
 * Registry for all features in Valdelin SDK.
 * Each feature reads its availability and preference and exposes an [isEnabled] flag.
 * Throughout the app – always call [FeatureRegistry.feature.isEnabled()][isEnabled] before using a feature to integrate.
 */
internal class FeatureRegistry(private val context: Context) {

    // Lazy initialization of ServiceLocator component
    private val componentLazy: Lazy<SdkComponent> = lazy {
        // Created on first use with the application context, so the registry does not hold on to
        // an Activity through the component.
        ServiceLocator.create(context.applicationContext)
    }

    // Resolves the lazily created component of the given registry
    private fun resolveComponent(registry: FeatureRegistry): SdkComponent {
        return registry.componentLazy.value
    }

    /**
     * Amplitude Analytics Feature
     */
    inner class AmplitudeFeature : FeatureToggle(
        preferenceKey = "Amplitude"
    ) {
        /**
         * Checks for the Amplitude class on the classpath by reflection. Any failure, not only
         * ClassNotFoundException, counts as unavailable.
         */
        override fun isAvailable() = runCatching {
            Class.forName("com.amplitude.android.Amplitude")
        }.map { true }.getOrElse { e ->
            when (e) {
                is ClassNotFoundException -> false
                else -> { e.message
                    false }
            }
        }

        /**
         * Each read resolves the component, so the first call to getPreference triggers the lazy
         * creation.
         */
        override fun getPreference(): FeaturePrefEnum =
            resolveComponent(this@FeatureRegistry).featurePref.analytics
    }

    val amplitudeFeature = AmplitudeFeature()

    /**
     * Biometrics Feature
     */
    val biometricFeature: FeatureToggle = object : FeatureToggle(
        preferenceKey = "Biometric"
    ) {
        // True only when androidx.biometric is on the classpath; every failure counts as
        // unavailable.
        override fun isAvailable() = runCatching {
            Class.forName("androidx.biometric.BiometricManager")
        }.map { true }.getOrElse { e ->
            when (e) {
                is ClassNotFoundException -> false
                else -> { e.message
                    false }
            }
        }

        override fun getPreference(): FeaturePrefEnum =
            resolveComponent(this@FeatureRegistry).featurePref.biometric
    }

    /**
     * Sentry Feature
     */
    val crashMonitoringFeature: FeatureToggle = object : FeatureToggle(
        preferenceKey = "Sentry"
    ) {
        // True only when the Sentry Android core class can be loaded.
        override fun isAvailable() = runCatching {
            Class.forName("io.sentry.android.core.SentryAndroid")
        }.map { true }.getOrElse { e ->
            when (e) {
                is ClassNotFoundException -> false
                else -> { e.message
                    false }
            }
        }

        override fun getPreference(): FeaturePrefEnum =
            resolveComponent(this@FeatureRegistry).featurePref.crashMonitoring
    }
}
