/*
 * Picks the light or dark palette of a partner theme, then returns the colour string for the
 * requested field.
 */
package one.valdelin.sdk

import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.partnerprefconfig.domain.model.PartnerTheme

internal object ThemeColorMapper {
    fun resolveThemeColor(config: PartnerTheme, theme: ValdelinTheme, colorType: ThemeColorField): String {
        // Themes other than LIGHT and DARK fall back to the light palette.
        val colors = when (theme) {
            ValdelinTheme.LIGHT -> config.light
            ValdelinTheme.DARK -> config.dark
            else -> config.light
        }
        return when(colorType) {
            ThemeColorField.BtnBgColor -> colors.btnBgColor
            ThemeColorField.BtnTextColor -> colors.btnTextColor
            ThemeColorField.Background -> colors.background
            ThemeColorField.TextColor -> colors.textColor
        }
    }
}
