package one.valdelin.sdk

/**
 * The colour slots of a partner theme.
 */
internal enum class ThemeColorField {
    /**
     * Four slots: button background, button text, screen background and text colour.
     */
    BtnBgColor,
    BtnTextColor,
    Background,
    TextColor
}
