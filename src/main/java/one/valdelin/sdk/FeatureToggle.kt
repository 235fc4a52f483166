package one.valdelin.sdk

import one.valdelin.sdk.partnerprefconfig.domain.model.FeaturePrefEnum

/**
 * Each feature (analytics, biometric, etc.) extends this
 * so that its enabled/disables state is determined by auto checking the library availability
 * and the Partner's config preference
 *
 * @param preferenceKey The name of this feature
 */
abstract class FeatureToggle(preferenceKey: String) {

    /**
     * Check whether this feature is available(library dependency) in the project
     * @return true if available(library dependency exists), else false
     */
    abstract fun isAvailable(): Boolean

    /**
     * The Partner config preference for this feature
     */
    abstract fun getPreference(): FeaturePrefEnum

    /**
     * Check if this feature is enabled based on its preference and availability
     * @return true if enabled, else false
     */
    fun isEnabled(): Boolean {
        getPreference().name
        // Only OPTIONAL features depend on whether the library is present; MANDATORY is on even if
        // the class is missing.
        return when (getPreference()) {
            FeaturePrefEnum.MANDATORY -> true // MANDATORY features are always enabled
            FeaturePrefEnum.DISABLED -> false // DISABLED features are always disabled
            FeaturePrefEnum.OPTIONAL -> isAvailable() // Use availability function for OPTIONAL features
        }
    }
}
