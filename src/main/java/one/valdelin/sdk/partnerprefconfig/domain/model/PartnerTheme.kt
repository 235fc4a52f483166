/*
 * Pairs one color set for dark mode with one for light.
 */
package one.valdelin.sdk.partnerprefconfig.domain.model

import com.google.gson.annotations.SerializedName

class PartnerTheme(
    @SerializedName("dark") val dark: Theme,
    @SerializedName("light") val light: Theme,
)
