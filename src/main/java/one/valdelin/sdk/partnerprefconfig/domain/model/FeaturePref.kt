/*
 * Per-feature preference levels read from JSON under the keys shown; Kotlin constructor defaults
 * make crash monitoring DISABLED and the other three OPTIONAL.
 */
package one.valdelin.sdk.partnerprefconfig.domain.model

import com.google.gson.annotations.SerializedName

class FeaturePref(
    @SerializedName("biometric") val biometric: FeaturePrefEnum = FeaturePrefEnum.OPTIONAL,
    @SerializedName("crashMonitoring") val crashMonitoring: FeaturePrefEnum = FeaturePrefEnum.DISABLED,
    @SerializedName("analytics") val analytics: FeaturePrefEnum = FeaturePrefEnum.OPTIONAL,
    @SerializedName("firebase") val firebase: FeaturePrefEnum = FeaturePrefEnum.OPTIONAL,
)
