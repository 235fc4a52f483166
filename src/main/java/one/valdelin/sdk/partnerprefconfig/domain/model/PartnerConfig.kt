/*
 * Per-partner settings parsed by Gson: device-lock flag (JSON key isDeviceLock), theme color sets
 * and feature levels.
 */
package one.valdelin.sdk.partnerprefconfig.domain.model

import com.google.gson.annotations.SerializedName

class PartnerConfig(

    @SerializedName("isDeviceLock") val isDeviceLockEnabled: Boolean,

    @SerializedName("theme") val partnerTheme: PartnerTheme,

    @SerializedName("featurePref") val featurePref: FeaturePref

)
