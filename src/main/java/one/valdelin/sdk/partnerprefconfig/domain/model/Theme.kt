/*
 * Four color values kept as strings: button background, button text, screen background and text.
 */
package one.valdelin.sdk.partnerprefconfig.domain.model

import com.google.gson.annotations.SerializedName

class Theme(
    @SerializedName("btnBgColor") val btnBgColor: String,
    @SerializedName("btnTextColor") val btnTextColor: String,
    @SerializedName("background") val background: String,
    @SerializedName("textColor") val textColor: String
)
